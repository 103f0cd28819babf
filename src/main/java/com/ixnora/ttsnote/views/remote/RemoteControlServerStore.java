/*
 * Persists remote control server entries as one JSON array string under PREF_REMOTE_CONTROL_ITEMS
 * and passes single entries between screens as intent extras. Each query or update starts from
 * readItems, which parses the whole string, skips entries without a name or host, and repairs
 * ports and indexes. The mutators then change that list and hand it to writeItems, which rewrites
 * the whole string. Entries are identified by their host:port address, so lookup, delete, traffic
 * updates and duplicate checks all compare getAddress strings. The remaining helpers turn entries
 * into display text and list notes.
 */
package com.ixnora.ttsnote.views.remote;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.models.Note;

import prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import util.SpeechFilter;
import util.Logger;

public final class RemoteControlServerStore {

    /**
     * Preference key holding the JSON array; an absent or empty value reads as no entries.
     */
    public static final String PREF_REMOTE_CONTROL_ITEMS = "pref_remote_control_items";

    /**
     * Carries the host:port key of the entry being edited; the config screen keeps it as the
     * original address.
     */
    public static final String EXTRA_SERVER_ADDRESS = "remote_server_address";
    public static final String EXTRA_SERVER_NAME = "remote_server_name";
    public static final String EXTRA_SERVER_HOST = "remote_server_host";
    public static final String EXTRA_SERVER_PORT = "remote_server_port";
    public static final String EXTRA_NO_CONTROL = "remote_server_no_control";
    public static final String EXTRA_SHOW_NAV = "remote_server_show_nav";
    public static final String EXTRA_SAVE_TRAFFIC = "remote_server_save_traffic";
    public static final String EXTRA_RESOLUTION_INDEX = "remote_server_resolution_index";
    public static final String EXTRA_BITRATE_INDEX = "remote_server_bitrate_index";
    public static final String EXTRA_DELAY_INDEX = "remote_server_delay_index";

    public static final class RemoteServerItem {
        /**
         * Not set by the constructor and not carried in intent extras; only readItems,
         * saveLastTraffic and upsertItem assign it.
         */
        public long lastTrafficBytes;
        public String name;
        public String host;
        public int port;
        public boolean noControl;
        public boolean showNav;
        public boolean saveTraffic;
        public int resolutionIndex;
        public int bitrateIndex;
        public int delayIndex;

        public RemoteServerItem() {
        }

        public RemoteServerItem(String name, String host, int port, boolean noControl, boolean showNav,
                                boolean saveTraffic, int resolutionIndex, int bitrateIndex, int delayIndex) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.noControl = noControl;
            this.showNav = showNav;
            this.saveTraffic = saveTraffic;
            this.resolutionIndex = resolutionIndex;
            this.bitrateIndex = bitrateIndex;
            this.delayIndex = delayIndex;
        }

        /**
         * The key used in every address comparison in this class; host "tv" with port 5555 gives
         * "tv:5555".
         */
        public String getAddress() {
            return host + ":" + port;
        }
    }

    /**
     * Builds a new list on each call, so callers may change it; changes persist only through
     * writeItems.
     */
    public static ArrayList<RemoteServerItem> readItems() {
        ArrayList<RemoteServerItem> items = new ArrayList<>();
        String raw = PreferenceStore.getString(PREF_REMOTE_CONTROL_ITEMS, "");
        if (TextUtils.isEmpty(raw)) {
            return items;
        }
        // Text that is not a JSON array is logged and yields an empty list rather than an
        // exception.
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                String host = object.optString("host", "").trim();
                int port = object.optInt("port", 5555);
                String name = object.optString("name", "").trim();
                // Entries missing a name or host are skipped, so they disappear from storage at
                // the next writeItems.
                if (TextUtils.isEmpty(host) || TextUtils.isEmpty(name)) {
                    continue;
                }
                RemoteServerItem item = new RemoteServerItem(
                        name,
                        host,
                        normalizePort(port),
                        object.optBoolean("noControl", false),
                        object.optBoolean("showNav", false),
                        object.optBoolean("saveTraffic", false),
                        clampIndex(object.optInt("resolutionIndex", 0), 7),
                        clampIndex(object.optInt("bitrateIndex", 0), 4),
                        clampIndex(object.optInt("delayIndex", 1), 3)
                );
                item.lastTrafficBytes = object.optLong("lastTrafficBytes", 0L);
                items.add(item);
            }
        } catch (Exception e) {
            Logger.d("parse remote control items failed: " + e.getMessage());
        }
        return items;
    }

    /**
     * Formats the port with %d under the default locale, so its digits follow that locale, unlike
     * getAddress.
     */
    public static String getAddressLabel(RemoteServerItem item) {
        return String.format(Locale.getDefault(), "%s:%d", item.host, item.port);
    }

    /**
     * Joins up to three parts with " · ": the no-control label when set, the resolution label
     * always, and the save-traffic label when set; with only saveTraffic set, the result is the
     * resolution text followed by the save-traffic text.
     */
    public static String buildSummary(Context context, RemoteServerItem item) {
        ArrayList<String> parts = new ArrayList<>();
        if (item.noControl) {
            parts.add(context.getString(R.string.remote_control_no_control));
        }
        String[] resolutionItems = context.getResources().getStringArray(R.array.remote_control_resolution_items);
        parts.add(context.getString(
                R.string.remote_control_resolution_value,
                resolutionItems[clampIndex(item.resolutionIndex, resolutionItems.length)]
        ));
        if (item.saveTraffic) {
            parts.add(context.getString(R.string.remote_control_save_traffic));
        }
        return TextUtils.join(" · ", parts);
    }

    public static String formatTrafficAmount(long totalBytes) {
        // Zero or negative totals give an empty string.
        if (totalBytes <= 0L) {
            return "";
        }
        return SpeechFilter.formatNumber(String.valueOf(totalBytes));
    }

    /**
     * Updates only the first entry with a matching address and writes only when one matched; an
     * empty address or a non-positive total does nothing.
     */
    public static void saveLastTraffic(String address, long totalBytes) {
        if (TextUtils.isEmpty(address) || totalBytes <= 0L) {
            return;
        }
        ArrayList<RemoteServerItem> items = readItems();
        for (RemoteServerItem item : items) {
            if (address.equals(item.getAddress())) {
                item.lastTrafficBytes = totalBytes;
                writeItems(items);
                return;
            }
        }
    }

    public static String getLastTrafficDisplay(Context context, String address) {
        RemoteServerItem item = getItem(address);
        if (item == null || item.lastTrafficBytes <= 0L) {
            return "";
        }
        return formatTrafficAmount(item.lastTrafficBytes);
    }

    /**
     * Removes every entry with this address, then rewrites the list even if nothing matched.
     */
    public static void deleteItem(String address) {
        ArrayList<RemoteServerItem> items = readItems();
        items.removeIf(item -> address.equals(item.getAddress()));
        writeItems(items);
    }

    /**
     * Replaces the first stored entry whose address equals either the original or the new address,
     * in place, so an edit keeps its list position and its traffic count. When neither matches, the
     * item is added at the front. The whole list is then rewritten.
     */
    public static void upsertItem(String originalAddress, RemoteServerItem item) {
        ArrayList<RemoteServerItem> items = readItems();
        boolean replaced = false;
        String newAddress = item.getAddress();
        for (int i = 0; i < items.size(); i++) {
            RemoteServerItem current = items.get(i);
            // originalAddress is tested only when non-empty, so a new entry can replace a stored
            // one only by matching its new address.
            if ((!TextUtils.isEmpty(originalAddress) && originalAddress.equals(current.getAddress()))
                    || newAddress.equals(current.getAddress())) {
                if (item.lastTrafficBytes <= 0L) {
                    item.lastTrafficBytes = current.lastTrafficBytes;
                }
                items.set(i, item);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            items.add(0, item);
        }
        writeItems(items);
    }

    public static RemoteServerItem getItem(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        for (RemoteServerItem item : readItems()) {
            if (address.equals(item.getAddress())) {
                return item;
            }
        }
        return null;
    }

    /**
     * A match counts only when the new address differs from originalAddress: saving an edit with
     * unchanged host and port passes, while moving to another stored entry's address fails.
     */
    public static boolean hasDuplicate(String originalAddress, String host, int port) {
        String newAddress = host + ":" + port;
        for (RemoteServerItem item : readItems()) {
            if (newAddress.equals(item.getAddress()) && !newAddress.equals(originalAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each note takes the name as its title, host:port as its content and buildSummary's text as
     * its third string, in stored order.
     */
    public static ArrayList<Note> buildNotes(Context context) {
        ArrayList<Note> notes = new ArrayList<>();
        for (RemoteServerItem item : readItems()) {
            Note note = new Note();
            note.setTitle(item.name);
            note.setContent(item.getAddress());
            note.setThirdString(buildSummary(context, item));
            notes.add(note);
        }
        return notes;
    }

    /**
     * Writes each persisted setting except lastTrafficBytes, plus the computed address under
     * EXTRA_SERVER_ADDRESS; fromIntent reads these back.
     */
    public static void fillIntent(Intent intent, RemoteServerItem item) {
        intent.putExtra(EXTRA_SERVER_ADDRESS, item.getAddress());
        intent.putExtra(EXTRA_SERVER_NAME, item.name);
        intent.putExtra(EXTRA_SERVER_HOST, item.host);
        intent.putExtra(EXTRA_SERVER_PORT, item.port);
        intent.putExtra(EXTRA_NO_CONTROL, item.noControl);
        intent.putExtra(EXTRA_SHOW_NAV, item.showNav);
        intent.putExtra(EXTRA_SAVE_TRAFFIC, item.saveTraffic);
        intent.putExtra(EXTRA_RESOLUTION_INDEX, item.resolutionIndex);
        intent.putExtra(EXTRA_BITRATE_INDEX, item.bitrateIndex);
        intent.putExtra(EXTRA_DELAY_INDEX, item.delayIndex);
    }

    /**
     * Applies the same defaults and clamping as readItems; returns null when the name or host
     * extra is missing or empty.
     */
    public static RemoteServerItem fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String name = intent.getStringExtra(EXTRA_SERVER_NAME);
        String host = intent.getStringExtra(EXTRA_SERVER_HOST);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(host)) {
            return null;
        }
        return new RemoteServerItem(
                name,
                host,
                normalizePort(intent.getIntExtra(EXTRA_SERVER_PORT, 5555)),
                intent.getBooleanExtra(EXTRA_NO_CONTROL, false),
                intent.getBooleanExtra(EXTRA_SHOW_NAV, false),
                intent.getBooleanExtra(EXTRA_SAVE_TRAFFIC, false),
                clampIndex(intent.getIntExtra(EXTRA_RESOLUTION_INDEX, 0), 7),
                clampIndex(intent.getIntExtra(EXTRA_BITRATE_INDEX, 0), 4),
                clampIndex(intent.getIntExtra(EXTRA_DELAY_INDEX, 1), 3)
        );
    }

    /**
     * Rewrites the whole preference from the given list; an item that fails to serialize is logged
     * and left out, which drops it from storage.
     */
    public static void writeItems(List<RemoteServerItem> items) {
        JSONArray array = new JSONArray();
        for (RemoteServerItem item : items) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", item.name);
                object.put("host", item.host);
                // A non-positive port is stored as 5555, the same fallback that readItems and
                // fromIntent apply.
                object.put("port", normalizePort(item.port));
                object.put("noControl", item.noControl);
                object.put("showNav", item.showNav);
                object.put("saveTraffic", item.saveTraffic);
                object.put("resolutionIndex", item.resolutionIndex);
                object.put("bitrateIndex", item.bitrateIndex);
                object.put("delayIndex", item.delayIndex);
                object.put("lastTrafficBytes", item.lastTrafficBytes);
                array.put(object);
            } catch (Exception e) {
                Logger.d("save remote control item failed: " + e.getMessage());
            }
        }
        PreferenceStore.putString(PREF_REMOTE_CONTROL_ITEMS, array.toString());
    }

    /**
     * Only zero and negative ports are replaced; values above 65535 pass through unchanged.
     */
    private static int normalizePort(int port) {
        return port > 0 ? port : 5555;
    }

    // Keeps an index inside [0, length - 1]; negative values become 0.
    private static int clampIndex(int index, int length) {
        if (index < 0) {
            return 0;
        }
        int max = Math.max(0, length - 1);
        return Math.min(index, max);
    }
}
