package com.ixnora.ttsnote.views.remote;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import prefs.PreferenceStore;
import util.Logger;

/**
 * The Windows remote-desktop connections, kept as a JSON array in the preferences, and the
 * checks and the aFreeRDP link of the screen that edits them.
 */
public final class WindowsRemoteDesktopStore {

    public static final String PREF_WINDOWS_REMOTE_DESKTOP_ITEMS = "pref_windows_remote_desktop_items";

    public static final class ConnectionItem {
        public final String id;
        public final String name;
        public final String host;
        public final int port;
        public final String username;
        public final String domain;

        public ConnectionItem(String id, String name, String host, int port, String username, String domain) {
            this.id = id;
            this.name = name;
            this.host = host;
            this.port = port;
            this.username = username;
            this.domain = domain;
        }

        public String getDisplayAddress() {
            return host + ":" + port;
        }

        /** "DOMAIN\\user", the user alone, or "" when there is no user. */
        public String getAccountLabel() {
            if (TextUtils.isEmpty(username)) {
                return "";
            }
            return TextUtils.isEmpty(domain) ? username : domain + "\\" + username;
        }
    }

    /** The stored connections in their order; entries without a host are skipped. */
    public static ArrayList<ConnectionItem> readItems() {
        ArrayList<ConnectionItem> items = new ArrayList<>();
        String raw = PreferenceStore.getString(PREF_WINDOWS_REMOTE_DESKTOP_ITEMS, "");
        if (TextUtils.isEmpty(raw)) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null || TextUtils.isEmpty(object.optString("host", ""))) {
                    continue;
                }
                items.add(new ConnectionItem(
                        object.optString("id", ""),
                        object.optString("name", ""),
                        object.optString("host", ""),
                        object.optInt("port", 3389),
                        object.optString("username", ""),
                        object.optString("domain", "")));
            }
        } catch (Exception e) {
            Logger.d("parse windows rdp items failed: " + e.getMessage());
        }
        return items;
    }

    public static void writeItems(List<ConnectionItem> items) {
        JSONArray array = new JSONArray();
        for (ConnectionItem item : items) {
            try {
                JSONObject object = new JSONObject();
                object.put("id", item.id);
                object.put("name", item.name);
                object.put("host", item.host);
                object.put("port", item.port);
                object.put("username", item.username);
                object.put("domain", item.domain);
                array.put(object);
            } catch (Exception e) {
                Logger.d("save windows rdp item failed: " + e.getMessage());
            }
        }
        PreferenceStore.putString(PREF_WINDOWS_REMOTE_DESKTOP_ITEMS, array.toString());
    }

    /** aFreeRDP's link: freerdp://[user@]host:port/connect, with the domain as a parameter. */
    public static Uri buildConnectionUri(ConnectionItem item) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("freerdp")
                .encodedAuthority((TextUtils.isEmpty(item.username) ? "" : Uri.encode(item.username) + "@")
                        + item.getDisplayAddress())
                .path("connect");
        if (!TextUtils.isEmpty(item.domain)) {
            builder.appendQueryParameter("domain", item.domain);
        }
        return builder.build();
    }

    public static String normalizeHost(String host) {
        return host == null ? "" : host.trim();
    }

    /** A name or an address: not empty, and no spaces, slashes or '@'. */
    public static boolean isValidHost(String host) {
        return !TextUtils.isEmpty(host) && host.matches("[^\\s/@]+");
    }

    /** The port typed, or -1 when it is not a number from 1 to 65535. */
    public static int parsePort(String text) {
        try {
            int port = Integer.parseInt(text.trim());
            return port > 0 && port <= 65535 ? port : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Whether another row than the one at index (-1 for a new entry) already has this host (case
     * ignored), port, user and domain.
     */
    public static boolean hasDuplicate(List<ConnectionItem> items, int index, String host, int port,
                                       String username, String domain) {
        for (int i = 0; i < items.size(); i++) {
            ConnectionItem item = items.get(i);
            if (i != index && item.host.equalsIgnoreCase(host) && item.port == port
                    && TextUtils.equals(item.username, username) && TextUtils.equals(item.domain, domain)) {
                return true;
            }
        }
        return false;
    }
}
