/*
 * Lists the direct children of one directory with their recursive sizes, largest first, while the
 * sizes are worked out on a background thread. loadPath resolves and checks the directory, resets
 * the header, footer and list, then starts a thread. On that thread, scanChildren sizes each child
 * with computeSize and posts addEntry, then postSummary, to the main thread. The scanToken and
 * destroyed fields are shared across threads: each scan step and each posted callback checks
 * isScanCurrent, so results from a superseded scan or a destroyed activity are dropped. The header
 * is a clickable breadcrumb plus the running total; a crumb reloads this screen in place, while a
 * directory row opens a new instance.
 */
package com.ixnora.ttsnote.views.filemanager;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

import prefs.PreferenceStore;

import theme.ThemeColors;

import data.StorageRoot;

import util.Logger;
import util.SpeechFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class StorageAnalysisActivity extends BaseActivity {
    /**
     * Intent extra holding the path to analyze; a file path is replaced by its parent, and a
     * missing or empty value falls back to StorageRoot.rootPath.
     */
    public static final String EXTRA_ANALYSIS_PATH = "storage_analysis_path";

    /**
     * The scan thread must not touch views or entries, so every UI update it produces is posted
     * through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Backing list for the adapter; it is changed only on the main thread and kept sorted by size,
     * largest first.
     */
    private final ArrayList<AnalysisEntry> entries = new ArrayList<>();
    private final AnalysisAdapter adapter = new AnalysisAdapter();

    private TextView pathView;
    private TextView summaryView;
    private TextView countView;
    private String currentPath;
    private long totalSize;
    /**
     * Scan generation counter, written only on the main thread and read by the scan thread, hence
     * volatile; a scan whose captured token no longer equals this value is stale.
     */
    private volatile int scanToken;
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_analysis);
        initTitleBar();
        initViews();
        // getIntent() is null-checked so a missing intent falls back to the root like an absent
        // extra.
        String path = resolveDirectory(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_ANALYSIS_PATH));
        loadPath(path);
    }

    @Override
    protected void onDestroy() {
        // Setting destroyed and bumping the token together make a running scan stop at its next
        // check and turn already-posted callbacks into no-ops.
        destroyed = true;
        scanToken++;
        super.onDestroy();
    }

    private void initTitleBar() {
        mCommonTitle = new CommonTitle(this);
        // One listener is shared by the CommonTitle callback and the button's own listener, so
        // either route ends in finish().
        View.OnClickListener backClickListener = v -> onBackClicked(v);
        // Only clicks from btn_back are forwarded; any other id from the title bar is ignored.
        mCommonTitle.SetOnClickListener(v -> {
            int buttonId = v.getId();
            if (buttonId == R.id.btn_back) {
                backClickListener.onClick(v);
            }
        });
        ConstraintLayout bg_layout = findViewById(R.id.clay_title);
        mCommonTitle.InitViews(bg_layout);
        mCommonTitle.SetBackVisible(true);
        ImageButton btn_back = findViewById(R.id.btn_back);
        if (btn_back != null) {
            btn_back.setClickable(true);
            btn_back.setEnabled(true);
            btn_back.setOnClickListener(backClickListener);
        }
        // This screen has no extra title action, so the extend button is hidden and its listener
        // cleared.
        ImageButton btn_extend = findViewById(R.id.btn_extend);
        if (btn_extend != null) {
            btn_extend.setVisibility(View.GONE);
            btn_extend.setOnClickListener(null);
        }
    }

    private void initViews() {
        pathView = findViewById(R.id.tv_analysis_path);
        summaryView = findViewById(R.id.tv_summary);
        countView = findViewById(R.id.tv_count);
        RecyclerView recyclerView = findViewById(R.id.rv_analysis);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // LinkMovementMethod is what lets the ClickableSpan crumbs in pathView receive taps; a
        // transparent highlight stops the tapped span from being painted.
        pathView.setMovementMethod(LinkMovementMethod.getInstance());
        pathView.setHighlightColor(Color.TRANSPARENT);
    }

    private void onBackClicked(View v) {
        Logger.info("StorageAnalysisActivity title back clicked");
        finish();
    }

    /**
     * A file path resolves to its parent directory, and an empty path resolves to
     * StorageRoot.rootPath. Both onCreate and loadPath pass through here.
     */
    private String resolveDirectory(String path) {
        // Example: if /x/a.txt is an existing file, it becomes its parent /x, which then goes
        // through withTrailingSlash.
        String resolved = TextUtils.isEmpty(path) ? StorageRoot.rootPath : path;
        File file = new File(resolved);
        if (file.isFile()) {
            File parent = file.getParentFile();
            // getParentFile() is null for a bare name with no parent, in which case the file path
            // itself is kept.
            resolved = parent == null ? resolved : parent.getAbsolutePath();
        }
        resolved = TextUtils.isEmpty(resolved) ? StorageRoot.rootPath : resolved;
        return withTrailingSlash(resolved);
    }

    private void loadPath(String path) {
        String resolved = resolveDirectory(path);
        File directory = new File(resolved);
        // A missing path or non-directory closes the screen; this also applies when a breadcrumb
        // leads to a directory that has since vanished.
        if (!directory.exists() || !directory.isDirectory()) {
            ToastUtil.showToast(R.string.storage_analysis_error);
            finish();
            return;
        }
        // The UI is reset before the scan starts: the header shows a size of 0, the footer shows
        // the empty label because the total is 0, the summary is hidden and the list is emptied.
        currentPath = resolved;
        updateTitle();
        updateSizeHeader(0);
        setFooterVisible(true);
        updateCountText(0, 0);
        summaryView.setVisibility(View.GONE);
        entries.clear();
        adapter.notifyDataSetChanged();
        // Incrementing before capture makes every earlier scan stale. The old thread is not
        // interrupted; it exits at its next isScanCurrent check.
        int token = ++scanToken;
        new Thread(() -> runScan(token, directory), "storage-analysis").start();
    }

    private void updateTitle() {
        String title = resolveTitle(currentPath);
        mCommonTitle.SetTitle(title);
    }

    private String resolveTitle(String path) {
        if (TextUtils.isEmpty(path)) {
            return getString(R.string.storage_analysis_unknown_title);
        }
        String normalized = path.replace('\\', '/');
        String current = withTrailingSlash(StorageRoot.rootPath).replace('\\', '/');
        // Both the configured root and the standard emulated-storage path are titled with the
        // root-directory label.
        if (SpeechFilter.matchesPrefix(normalized, current) || SpeechFilter.matchesPrefix(normalized, "/storage/emulated/0/")) {
            return getString(R.string.label_root_directory);
        }
        String displayName = SpeechFilter.displayName(normalized);
        // Falls back to the whole normalized path when SpeechFilter gives no display name.
        return TextUtils.isEmpty(displayName) ? normalized : displayName;
    }

    private void runScan(int token, File directory) {
        scanChildren(token, directory);
    }

    private void scanChildren(int token, File directory) {
        // listFiles() returns null on an I/O or permission failure; a zero summary is then posted,
        // which shows the empty message.
        File[] files = directory.listFiles();
        long total = 0;
        if (files == null) {
            postSummary(token, 0, 0);
            return;
        }
        ArrayList<File> fileList = new ArrayList<>();
        Collections.addAll(fileList, files);
        // Children are scanned in case-insensitive name order, but addEntry re-sorts by size, so
        // rows appear one at a time and move into size order.
        fileList.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        int visibleCount = 0;
        int totalCount = fileList.size();
        for (File file : fileList) {
            // Checked once per child, so a superseded scan stops between entries; a partially
            // computed size is dropped by addEntry's own check.
            if (!isScanCurrent(token)) {
                return;
            }
            long size = computeSize(file, token);
            AnalysisEntry entry = new AnalysisEntry(
                    file.getName(),
                    file.getAbsolutePath(),
                    file.isDirectory(),
                    size,
                    file.lastModified(),
                    file.isDirectory() ? countChildren(file) : 0);
            total += size;
            visibleCount++;
            // Effectively-final copies for the lambda. Each post carries progress; for example,
            // the third of five children posts the sum of the first three sizes, 3 and 5.
            int finalVisibleCount = visibleCount;
            int finalTotalCount = totalCount;
            long finalTotal = total;
            mainHandler.post(() -> addEntry(token, entry, finalTotal, finalVisibleCount, finalTotalCount));
        }
        // The final summary passes the child count as both shown and total, so the footer ends as
        // count/count.
        postSummary(token, total, fileList.size());
    }

    /**
     * Sums file lengths recursively. A missing file or unreadable directory adds 0, and a stale
     * token returns the partial sum so far. Recursion depth follows directory depth.
     */
    private long computeSize(File file, int token) {
        if (!isScanCurrent(token) || file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        File[] files = file.listFiles();
        if (files == null) {
            return 0;
        }
        long size = 0;
        for (File child : files) {
            if (!isScanCurrent(token)) {
                return size;
            }
            size += computeSize(child, token);
        }
        return size;
    }

    private int countChildren(File directory) {
        File[] files = directory.listFiles();
        return files == null ? 0 : files.length;
    }

    // A scan stays valid until the activity is destroyed or a newer scan is started.
    private boolean isScanCurrent(int token) {
        return !destroyed && token == scanToken;
    }

    /**
     * Runs on the main thread. The whole list is re-sorted and refreshed on every add; List.sort
     * is stable, so equal sizes keep their scan order, which is name order.
     */
    private void addEntry(int token, AnalysisEntry entry, long total, int finished, int all) {
        if (!isScanCurrent(token)) {
            return;
        }
        entries.add(entry);
        // Comparing right to left gives descending size.
        entries.sort((left, right) -> Long.compare(right.size, left.size));
        adapter.notifyDataSetChanged();
        totalSize = total;
        updateSizeHeader(total);
        updateCountText(finished, all);
    }

    private void postSummary(int token, long total, int count) {
        mainHandler.post(() -> showSummary(token, total, count));
    }

    /**
     * Replaces the running progress with the final totals; a count of 0 shows the empty message
     * instead of the count and size summary.
     */
    private void showSummary(int token, long total, int count) {
        if (!isScanCurrent(token)) {
            return;
        }
        totalSize = total;
        updateSizeHeader(total);
        setFooterVisible(true);
        updateCountText(count, count);
        summaryView.setVisibility(View.VISIBLE);
        if (count == 0) {
            summaryView.setText(getString(R.string.storage_analysis_empty));
        } else {
            summaryView.setText(getString(R.string.storage_analysis_summary, count, Formatter.formatFileSize(this, total)));
        }
    }

    private void updateSizeHeader(long total) {
        if (pathView == null) {
            return;
        }
        SpannableStringBuilder builder = buildBreadcrumb(currentPath);
        // Two spaces separate the breadcrumb from the size; with an empty breadcrumb the text
        // starts with the size.
        if (builder.length() > 0) {
            builder.append("  ");
        }
        int sizeStart = builder.length();
        builder.append(Formatter.formatFileSize(this, total));
        // The bold style covers only the size, not the crumbs.
        builder.setSpan(new StyleSpan(Typeface.BOLD), sizeStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pathView.setText(builder);
    }

    private SpannableStringBuilder buildBreadcrumb(String path) {
        ArrayList<FilePathJumpItem> pathItems = splitPathItems(path);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Dark mode uses a fixed light color for the links; otherwise a theme color is used.
        int clickableColor = PreferenceStore.isDarkMode(this) ? 0xFF9FB0C4 : ThemeColors.getColor(this, R.color.tts_panel_play_enable);
        for (int i = 0; i < pathItems.size(); i++) {
            FilePathJumpItem item = pathItems.get(i);
            // Labels are cumulative, for example rootLabel/a/b, so only the final segment b is
            // shown for each crumb.
            String labelText = lastSegment(item.label);
            if (i > 0) {
                builder.append("/");
            }
            int start = builder.length();
            builder.append(labelText);
            int end = builder.length();
            // The last crumb is the current directory and is left unclickable.
            if (i < pathItems.size() - 1) {
                builder.setSpan(
                        new FilePathBreadcrumbClickSpan(item.path, clickableColor),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * Example with root /r/ and path /r/a/b/: the items are (rootLabel, /r/), (rootLabel/a, /r/a/)
     * and (rootLabel/a/b, /r/a/b/).
     */
    private ArrayList<FilePathJumpItem> splitPathItems(String path) {
        ArrayList<FilePathJumpItem> pathItems = new ArrayList<>();
        if (TextUtils.isEmpty(path)) {
            return pathItems;
        }
        String normalized = path.replace('\\', '/');
        // A null root falls back to the standard emulated-storage path.
        String initPath = StorageRoot.rootPath == null
                ? "/storage/emulated/0/"
                : StorageRoot.rootPath.replace('\\', '/');
        if (!initPath.endsWith("/")) {
            initPath += "/";
        }
        // A path outside the root becomes one unclickable item. With a trailing slash, lastSegment
        // leaves it whole, so the full path is shown.
        if (!normalized.startsWith(initPath) && !SpeechFilter.matchesPrefix(normalized, initPath)) {
            pathItems.add(new FilePathJumpItem(normalized, normalized));
            return pathItems;
        }
        String rootLabelForPage = getString(R.string.label_root_directory);
        pathItems.add(new FilePathJumpItem(rootLabelForPage, initPath));
        // If the path is shorter than the root, which can only happen when it passes
        // matchesPrefix, only the root crumb remains.
        String relativePath = normalized.length() >= initPath.length() ? normalized.substring(initPath.length()) : "";
        String[] relativeSegments = relativePath.split("/");
        String currentPath = initPath;
        StringBuilder currentLabel = new StringBuilder(rootLabelForPage);
        for (String segment : relativeSegments) {
            // Empty segments from doubled slashes are skipped, so no crumb has an empty label.
            if (!TextUtils.isEmpty(segment)) {
                currentPath += segment + "/";
                currentLabel.append("/").append(segment);
                pathItems.add(new FilePathJumpItem(currentLabel.toString(), currentPath));
            }
        }
        return pathItems;
    }

    /**
     * For example, a/b gives b. A slash as the last character, as in a/b/, leaves the text
     * unchanged, and empty or null gives an empty string.
     */
    private String lastSegment(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String result = text;
        int index = result.lastIndexOf('/');
        if (index >= 0 && index < result.length() - 1) {
            result = result.substring(index + 1);
        }
        return result;
    }

    private String withTrailingSlash(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        // When SpeechFilter.matchesPrefix accepts the path against StorageRoot.rootPath, rootPath
        // is returned exactly as stored instead of the path with a slash appended.
        if (SpeechFilter.matchesPrefix(path, StorageRoot.rootPath)) {
            return StorageRoot.rootPath;
        }
        return path.endsWith("/") ? path : path + "/";
    }

    private void navigateTo(String path) {
        // Tapping toward the current directory is ignored, so the running scan is not restarted.
        if (TextUtils.isEmpty(path) || SpeechFilter.matchesPrefix(path, currentPath)) {
            return;
        }
        loadPath(path);
    }

    private void updateCountText(int shown, int total) {
        if (countView == null) {
            return;
        }
        // Any total of 0 or less shows the empty label, whatever shown is.
        if (total <= 0) {
            countView.setText(R.string.count_label_empty);
            return;
        }
        countView.setText(getString(R.string.count_label_loaded_total, shown, total));
    }

    private void setFooterVisible(boolean visible) {
        if (countView != null) {
            countView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An immutable snapshot built on the scan thread and handed to the main thread through a
     * posted lambda.
     */
    private static class AnalysisEntry {
        final String name;
        final String path;
        final boolean isDirectory;
        final long size;
        final long lastModified;
        final int childCount;

        AnalysisEntry(String name, String path, boolean isDirectory, long size, long lastModified, int childCount) {
            this.name = name;
            this.path = path;
            this.isDirectory = isDirectory;
            this.size = size;
            this.lastModified = lastModified;
            this.childCount = childCount;
        }
    }

    private class AnalysisAdapter extends RecyclerView.Adapter<AnalysisAdapter.Holder> {
        /**
         * SimpleDateFormat is not thread-safe, but it is only used in onBindViewHolder, on the
         * main thread.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(StorageAnalysisActivity.this).inflate(R.layout.item_storage_analysis, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            AnalysisEntry entry = entries.get(position);
            holder.nameView.setText(entry.name);
            holder.sizeView.setText(Formatter.formatFileSize(StorageAnalysisActivity.this, entry.size));
            String info = entry.isDirectory
                    ? getString(R.string.storage_analysis_view_children, entry.childCount)
                    : getString(R.string.storage_analysis_view_size);
            holder.infoView.setText(info + "  " + dateFormat.format(new Date(entry.lastModified)));
            holder.iconView.setImageDrawable(ToastUtil.getDrawable(StorageAnalysisActivity.this, entry.isDirectory ? R.drawable.ic_directory : R.drawable.ic_file));
            // The listener captures the entry bound at this moment; after a re-sort,
            // notifyDataSetChanged rebinds each row, which replaces it.
            holder.itemView.setOnClickListener(v -> onItemClicked(entry, v));
        }

        private void onItemClicked(AnalysisEntry entry, View view) {
            if (entry.isDirectory) {
                // A directory opens a new stacked instance instead of reloading this one, so Back
                // returns to the parent analysis.
                Intent intent = new Intent(StorageAnalysisActivity.this, StorageAnalysisActivity.class);
                intent.putExtra(EXTRA_ANALYSIS_PATH, entry.path);
                startActivity(intent);
            } else {
                ToastUtil.showToast(R.string.storage_analysis_file_size);
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView iconView;
            final TextView nameView;
            final TextView infoView;
            final TextView sizeView;

            Holder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iv_entry_icon);
                nameView = itemView.findViewById(R.id.tv_entry_name);
                infoView = itemView.findViewById(R.id.tv_entry_info);
                sizeView = itemView.findViewById(R.id.tv_entry_size);
            }
        }
    }

    private class FilePathBreadcrumbClickSpan extends ClickableSpan {
        private final String path;
        private final int color;

        FilePathBreadcrumbClickSpan(String path, int color) {
            this.path = path;
            this.color = color;
        }

        /**
         * Reloads this activity in place through navigateTo, unlike a row tap, which starts a new
         * activity.
         */
        @Override
        public void onClick(View widget) {
            navigateTo(path);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

    /**
     * label is the cumulative display path used for the crumb text, and path is the directory with
     * a trailing slash that the crumb loads.
     */
    private static class FilePathJumpItem {
        final String label;
        final String path;

        FilePathJumpItem(String label, String path) {
            this.label = label;
            this.path = path;
        }
    }
}
