/*
 * Keeps a user-editable list of websites, each with a name, URL, selector, finalUrl and cookie,
 * stored as one JSON array string in PreferenceStore and shown in a ListView where rows can be
 * added, edited, removed or picked. Picking a row returns its url and selector to the caller as
 * RESULT_OK extras and finishes the activity. Static helpers read and rewrite the same stored
 * array for other code: exact-URL lookups, conversion to Note objects, and recording a page's
 * selector, finalUrl and cookie. Reads, the activity's removals and deleteWebsiteItem put back a
 * default entry when nothing is left.
 */
package com.ixnora.ttsnote.views;

import app.AppContextHolder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import common.ToastUtil;
import ui.FormDialog;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.models.Note;

import java.util.ArrayList;
import java.util.List;

import util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import prefs.PreferenceStore;

public class WebsiteListActivity extends BaseActivity {
    /**
     * Holds a JSON array of objects with keys name, url, selector, finalUrl and cookie;
     * writeWebsiteItems writes it and readWebsiteItems parses it.
     */
    public static final String PREF_WEBSITE_ITEMS = "pref_website_items";
    public static final String EXTRA_SELECTED_URL = "website_selected_url";
    public static final String EXTRA_SELECTED_SELECTOR = "website_selected_selector";
    public static final String DEFAULT_NAME = "动听说明书";
    public static final String DEFAULT_URL = "https://www.handbook-host.example//ttsnote/data/handbook/handbook.html";

    /**
     * Backs the adapter directly, and list positions are used as indexes into it by the click,
     * edit and delete handlers, so each change must be followed by notifyDataSetChanged.
     */
    private final List<WebsiteItem> items = new ArrayList<>();
    private WebsiteAdapter adapter;

    /**
     * Immutable record; the constructor turns a null selector, finalUrl or cookie into an empty
     * string, but name and url are kept as given.
     */
    public static class WebsiteItem {
        public final String name;
        public final String url;
        public final String selector;
        /**
         * When set, getWebsiteOpenUrl returns this address instead of url.
         */
        public final String finalUrl;
        public final String cookie;

        WebsiteItem(String name, String url, String selector, String finalUrl, String cookie) {
            this.name = name;
            this.url = url;
            this.selector = selector == null ? "" : selector;
            this.finalUrl = finalUrl == null ? "" : finalUrl;
            this.cookie = cookie == null ? "" : cookie;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website_list);
        initTitleBar();

        // Must run before the adapter is created, since the adapter reads items directly and
        // loadItems does not notify it.
        loadItems();

        ListView listView = findViewById(R.id.website_list);
        adapter = new WebsiteAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes items directly because each adapter row maps one-to-one to an entry
            // and no header views are added here.
            WebsiteItem item = items.get(position);
            Intent result = new Intent();
            result.putExtra(EXTRA_SELECTED_URL, item.url);
            result.putExtra(EXTRA_SELECTED_SELECTOR, item.selector);
            setResult(RESULT_OK, result);
            finish();
        });

        // A null target with index -1 makes showEditDialog insert a new entry at the top.
        findViewById(R.id.website_add).setOnClickListener(v -> showEditDialog(null, -1));
    }

    private void initTitleBar() {
        CommonTitle commonTitle = new CommonTitle(this);
        ConstraintLayout root = findViewById(R.id.root_layout);
        commonTitle.SetOnClickListener(this::onTitleBackClick);
        commonTitle.InitViews(root);
        commonTitle.SetTitle(getString(R.string.website_title));
        commonTitle.SetBackVisible(true);
    }

    private void onTitleBackClick(View view) {
        finish();
    }

    /**
     * Replaces the in-memory list with the stored one; readWebsiteItems already substitutes the
     * default entry, so the list shown is never empty.
     */
    private void loadItems() {
        items.clear();
        items.addAll(readWebsiteItems());
        if (items.isEmpty()) {
            items.add(new WebsiteItem(DEFAULT_NAME, DEFAULT_URL, "", "", ""));
            saveItems();
        }
    }

    private void saveItems() {
        writeWebsiteItems(items);
    }

    /**
     * index -1 adds a new entry at the top. Otherwise the entry at index is replaced; it keeps the
     * target's selector, finalUrl and cookie only if its URL was not changed.
     */
    private void showEditDialog(WebsiteItem target, int index) {
        // Fields are prefilled from the target when editing and left blank when adding.
        String name = target == null ? "" : target.name;
        String url = target == null ? "" : target.url;

        FormDialog dialog = new FormDialog(this);
        // The array alternates a label with its initial value, giving a name field and a URL
        // field.
        dialog.setItems(new String[]{getString(R.string.website_edit_name), name, getString(R.string.website_edit_url), url}, 2);
        dialog.setPositiveButton(getString(R.string.search), "", message -> {
            if (message == null) {
                return false;
            }
            int what = message.arg1;
            // Only SUBMIT saves. CANCEL and CLOSE return true without changing anything, and any
            // other value returns false.
            if (what == FormDialog.CANCEL || what == FormDialog.CLOSE) {
                return true;
            }
            if (what != FormDialog.SUBMIT) {
                return false;
            }

            // The dialog returns its fields joined by a separator
            String result = message.obj == null ? "" : String.valueOf(message.obj);
            // Limit -1 keeps trailing empty fields, so a blank URL still yields a second element
            // instead of a shorter array.
            String[] fields = result.split(FormDialog.SEPARATOR, -1);
            String newName = fields.length > 0 ? fields[0].trim() : "";
            String newUrl = fields.length > 1 ? normalizeUrl(fields[1].trim()) : null;

            // Nothing is saved when the URL is empty; the handler still returns true, as it does
            // for cancel.
            if (TextUtils.isEmpty(newUrl)) {
                ToastUtil.showToast(R.string.website_edit_url_empty);
                return true;
            }

            // What was captured for the target's page stays only while its URL does.
            boolean samePage = target != null && target.url.equals(newUrl);
            String selector = samePage ? target.selector : "";
            String finalUrl = samePage ? target.finalUrl : "";
            String cookie = samePage ? target.cookie : "";
            WebsiteItem item = new WebsiteItem(resolveName(newName, newUrl), newUrl, selector, finalUrl, cookie);
            if (index >= 0) {
                items.set(index, item);
            } else {
                items.add(0, item);
            }
            // Persists first and then refreshes, so storage and the view hold the same list.
            saveItems();
            adapter.notifyDataSetChanged();
            return true;
        });
        dialog.show();
    }

    private void removeItem(int index) {
        // Ignores positions outside the current list.
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.remove(index);
        // Removing the last entry puts the default entry back, the same never-empty rule
        // readWebsiteItems applies.
        if (items.isEmpty()) {
            items.add(new WebsiteItem(DEFAULT_NAME, DEFAULT_URL, "", "", ""));
        }
        saveItems();
        adapter.notifyDataSetChanged();
    }

    private static String resolveName(String name, String url) {
        return resolveItemName(name, url);
    }

    private static String resolveItemName(String name, String url) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (DEFAULT_URL.equals(url)) {
            return DEFAULT_NAME;
        }
        if (url != null && url.startsWith("file://")) {
            return "";
        }
        return url;
    }

    private static String normalizeUrl(String url) {
        return toFullUrl(url);
    }

    private static String toFullUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if ((url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) || "chrome://crash".equals(url)) {
            return url;
        }
        return "https://" + url;
    }

    /**
     * Each stored website becomes a Note with title = name, content = url and third string =
     * selector; finalUrl and cookie are not carried over.
     */
    public static ArrayList<Note> buildWebsiteNotes() {
        ArrayList<Note> notes = new ArrayList<>();
        for (WebsiteItem item : readWebsiteItems()) {
            Note note = new Note();
            note.setTitle(item.name);
            note.setContent(item.url);
            note.setThirdString(item.selector);
            notes.add(note);
        }
        return notes;
    }

    /**
     * Removes every entry whose stored URL equals targetUrl exactly, with no normalization,
     * restores the default entry if none remain, and deletes the preview image saved for that URL.
     */
    public static void deleteWebsiteItem(String targetUrl) {
        ArrayList<WebsiteItem> websiteItems = readWebsiteItems();
        websiteItems.removeIf(item -> item.url.equals(targetUrl));
        if (websiteItems.isEmpty()) {
            websiteItems.add(new WebsiteItem(DEFAULT_NAME, DEFAULT_URL, "", "", ""));
        }
        writeWebsiteItems(websiteItems);
        WebsitePreviewStore.deletePreview(AppContextHolder.context, targetUrl);
    }

    public static String getWebsiteCookie(String url) {
        WebsiteItem item = getWebsiteItem(url);
        // Returns an empty string when no entry matches or the URL is empty.
        return item != null && item.cookie != null ? item.cookie : "";
    }

    /**
     * Parses the stored JSON again on each call and returns the first entry whose url equals the
     * argument, or null for an empty argument or no match.
     */
    public static WebsiteItem getWebsiteItem(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        for (WebsiteItem item : readWebsiteItems()) {
            if (url.equals(item.url)) {
                return item;
            }
        }
        return null;
    }

    public static String getWebsiteOpenUrl(String url) {
        WebsiteItem item = getWebsiteItem(url);
        // Falls back to the given url when no entry matches or the entry has no finalUrl.
        return item == null || TextUtils.isEmpty(item.finalUrl) ? url : item.finalUrl;
    }

    public static String getWebsiteSelector(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        for (WebsiteItem item : readWebsiteItems()) {
            if (url.equals(item.url)) {
                return item.selector == null ? "" : item.selector;
            }
        }
        return "";
    }

    public static ArrayList<WebsiteItem> readWebsiteItems() {
        ArrayList<WebsiteItem> url_sites = new ArrayList<>();
        String json = PreferenceStore.getString(PREF_WEBSITE_ITEMS, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }
                    String name = object.optString("name", "");
                    String url = toFullUrl(object.optString("url", ""));
                    String selector = object.optString("selector", "");
                    // An empty finalUrl becomes null here and the WebsiteItem constructor turns it
                    // back into an empty string.
                    String finalUrl = toFullUrl(object.optString("finalUrl", ""));
                    String cookie = object.optString("cookie", "");
                    if (!TextUtils.isEmpty(url) && !url.startsWith("file://")) {
                        url_sites.add(new WebsiteItem(resolveItemName(name, url), url, selector, finalUrl, cookie));
                    }
                }
            } catch (Exception e) {
                Logger.log("parse website items failed: " + e.getMessage());
            }
        }
        if (url_sites.isEmpty()) {
            url_sites.add(new WebsiteItem(DEFAULT_NAME, DEFAULT_URL, "", "", ""));
        }
        return url_sites;
    }

    public static void updateWebsiteSelectionState(String targetUrl, String selector, String finalUrl, String cookie) {
        if (TextUtils.isEmpty(targetUrl) || targetUrl.startsWith("file://")) {
            return;
        }
        ArrayList<WebsiteItem> items = readWebsiteItems();
        boolean replaced = false;
        for (int i = 0; i < items.size(); i++) {
            WebsiteItem item = items.get(i);
            if (item.url.equals(targetUrl)) {
                String nextFinalUrl = TextUtils.isEmpty(finalUrl) ? item.finalUrl : finalUrl;
                String nextCookie = cookie == null ? item.cookie : cookie;
                items.set(i, new WebsiteItem(item.name, item.url, selector, nextFinalUrl, nextCookie));
                replaced = true;
                break;
            }
        }
        if (!replaced && !TextUtils.isEmpty(targetUrl)) {
            items.add(0, new WebsiteItem(resolveItemName("", targetUrl), targetUrl, selector, toFullUrl(finalUrl), cookie == null ? "" : cookie));
        }
        writeWebsiteItems(items);
    }

    public static void updateWebsiteSelector(String targetUrl, String selector) {
        // Null finalUrl and cookie keep both stored values, so only the selector changes.
        updateWebsiteSelectionState(targetUrl, selector, null, null);
    }

    /**
     * Matches the first entry whose url equals originalUrl (when given) or the new url. If that
     * entry already has the new url, the given selector replaces its own and finalUrl and cookie
     * stay; if the URL changed, selector, finalUrl and cookie are all cleared, discarding the
     * given selector. No match inserts at the top without finalUrl or cookie.
     */
    public static void upsertWebsiteItem(String originalUrl, String name, String url, String selector) {
        ArrayList<WebsiteItem> items = readWebsiteItems();
        boolean replaced = false;
        for (int i = 0; i < items.size(); i++) {
            WebsiteItem item = items.get(i);
            if ((!TextUtils.isEmpty(originalUrl) && item.url.equals(originalUrl)) || item.url.equals(url)) {
                boolean sameUrl = item.url.equals(url);
                String nextSelector = sameUrl ? selector : "";
                String nextFinalUrl = sameUrl ? item.finalUrl : "";
                String nextCookie = sameUrl ? item.cookie : "";
                items.set(i, new WebsiteItem(resolveItemName(name, url), url, nextSelector, nextFinalUrl, nextCookie));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            items.add(0, new WebsiteItem(resolveItemName(name, url), url, selector, "", ""));
        }
        writeWebsiteItems(items);
    }

    /**
     * Overwrites the whole stored array; an entry whose put throws is logged and left out, and the
     * remaining entries are still saved.
     */
    public static void writeWebsiteItems(List<WebsiteItem> items) {
        JSONArray array = new JSONArray();
        for (WebsiteItem item : items) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", item.name);
                object.put("url", item.url);
                object.put("selector", item.selector == null ? "" : item.selector);
                object.put("finalUrl", item.finalUrl == null ? "" : item.finalUrl);
                object.put("cookie", item.cookie == null ? "" : item.cookie);
                array.put(object);
            } catch (Exception e) {
                Logger.log("save website item failed: " + e.getMessage());
            }
        }
        PreferenceStore.putString(PREF_WEBSITE_ITEMS, array.toString());
    }

    private class WebsiteAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift whenever an entry is inserted at the top
            // or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(WebsiteListActivity.this).inflate(R.layout.item_website, parent, false);
            }

            WebsiteItem item = items.get(position);
            TextView name = view.findViewById(R.id.item_name);
            TextView url = view.findViewById(R.id.item_url);
            TextView edit = view.findViewById(R.id.item_edit);
            TextView delete = view.findViewById(R.id.item_delete);

            name.setText(item.name);
            url.setText(item.url);
            // Listeners are set again on every bind, so a recycled convertView never keeps the
            // previous row's item or position.
            edit.setOnClickListener(v -> showEditDialog(item, position));
            delete.setOnClickListener(v -> removeItem(position));
            return view;
        }
    }
}
