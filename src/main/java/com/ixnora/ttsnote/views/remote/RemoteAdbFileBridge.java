/*
 * Browses and edits a remote Android device's file system by running adb commands through
 * AdbHelper and parsing their text output. prepareConnection brings the device online first.
 * listDirectory then runs ls -1p. When nothing is listed, it checks the device and the path;
 * otherwise it adds size and mtime from one ls -l, or from per-path ls -ld, wc -c and stat calls,
 * and sorts directories first. The transfer and edit methods each issue one command and turn
 * output flagged by isAdbError into an IllegalStateException, and the static silentProgress flag,
 * shared by every call, suppresses progress messages.
 */
package com.ixnora.ttsnote.views.remote;

import android.content.Context;
import android.text.TextUtils;

import util.NoteLauncher;

import com.ixnora.ttsnote.views.filemanager.RestrictedDirHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.client.scrcpy.App;
import org.client.scrcpy.utils.AdbHelper;

import util.Logger;

/**
 * 通过 adb 命令浏览和操作远端设备上的文件。
 */
public final class RemoteAdbFileBridge {

    /** 为 true 时不显示进度提示。 */
    private static volatile boolean silentProgress;

    /**
     * Immutable listing row whose path is the base joined with name by joinPath; enrichment builds
     * a new instance instead of changing fields.
     */
    public static final class RemoteFileEntry {
        public final String name;
        public final String path;
        public final boolean directory;
        /** 文件大小（字节）；未补充元数据时为 0。 */
        public final long size;
        /** 最后修改时间：unix sec；0 表示未知。 */
        public final long lastModifiedSec;

        /**
         * Used for rows parsed from ls -1p, before any size or modification time is known.
         */
        public RemoteFileEntry(String name, String path, boolean directory) {
            this(name, path, directory, 0L, 0L);
        }

        public RemoteFileEntry(String name, String path, boolean directory, long size, long lastModifiedSec) {
            this.name = name;
            this.path = path;
            this.directory = directory;
            this.size = size;
            this.lastModifiedSec = lastModifiedSec;
        }
    }

    /**
     * Canonical form: trimmed, backslashes turned into slashes, repeated slashes collapsed, a
     * leading slash added and a trailing slash dropped except for root. Example: ' sdcard\Music//
     * ' becomes 'sdcard//Music//', then 'sdcard/Music/', then '/sdcard/Music/', and finally
     * '/sdcard/Music'. Null or blank input yields /sdcard.
     */
    public static String normalizeDir(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "/sdcard";
        }
        String value = raw.trim().replace('\\', '/');
        // This is a loop because a single replace pass turns '///' into '//' rather than '/'.
        while (value.contains("//")) {
            value = value.replace("//", "/");
        }
        if (!value.startsWith("/")) {
            value = "/" + value;
        }
        if (value.length() > 1 && value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Root is special-cased so that joining '/' and 'a' gives '/a' rather than '//a'; name is
     * appended as given, without normalizing.
     */
    public static String joinPath(String dir, String name) {
        String base = normalizeDir(dir);
        return "/".equals(base) ? "/" + name : base + "/" + name;
    }

    /**
     * Example: '/sdcard/Music' gives '/sdcard'. For '/sdcard' the only slash is at index 0, so idx
     * <= 0 returns '/'. Root is its own parent.
     */
    public static String parentPath(String dir) {
        String base = normalizeDir(dir);
        if ("/".equals(base)) {
            return base;
        }
        int idx = base.lastIndexOf('/');
        if (idx <= 0) {
            return "/";
        }
        return base.substring(0, idx);
    }

    /**
     * Wraps the value in double quotes and backslash-escapes backslash, double quote, dollar and
     * backtick, the characters a POSIX shell still interprets inside double quotes. For example,
     * a$b becomes "a\$b" and say "hi" becomes "say \"hi\"". Null or empty input yields an empty
     * quoted pair.
     */
    static String shellQuote(String s) {
        if (s == null || s.isEmpty()) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder(s.length() + 4);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    public static boolean isLocalAddress(String address) {
        if (address == null) {
            return false;
        }
        String lower = address.toLowerCase(Locale.ROOT);
        return lower.startsWith("127.0.0.1") || lower.startsWith("localhost");
    }

    /**
     * Keyword heuristic over the whole lowercased output. Blank output counts as success, so
     * callers that need content check emptiness themselves. Output that merely mentions one of
     * these words, such as inside a path, also matches, which is why pull and push strip their
     * paths before calling it.
     */
    static boolean isAdbError(String output) {
        if (output == null || output.trim().isEmpty()) {
            return false;
        }
        String lower = output.toLowerCase(Locale.ROOT);
        return lower.contains("cannot")
                || lower.contains("unable")
                || lower.contains("failed")
                || lower.contains("error")
                || lower.contains("refused")
                || lower.contains("unauthorized")
                || lower.contains("offline")
                || lower.contains("timed out")
                || lower.contains("permission denied")
                || lower.contains("no devices/emulators found")
                || lower.contains("device not found")
                || (lower.contains("device") && lower.contains("not found"))
                || lower.contains("no device");
    }

    /**
     * Authentication messages are excluded so a connect that reports them is not failed here; that
     * case proceeds to the polling in waitForDevice. Everything else defers to isAdbError.
     */
    static boolean isConnectError(String output) {
        if (output == null || output.trim().isEmpty()) {
            return false;
        }
        String lower = output.toLowerCase(Locale.ROOT);
        if (lower.contains("failed to authenticate") || lower.contains("unauthorized")) {
            return false;
        }
        return isAdbError(output);
    }

    static boolean isDeviceOnline(String devicesOutput, String address) {
        if (devicesOutput == null || devicesOutput.trim().isEmpty() || address == null || address.trim().isEmpty()) {
            return false;
        }
        for (String line : devicesOutput.split("\\r?\\n")) {
            if (line == null) {
                continue;
            }
            String t = line.trim();
            if (!t.startsWith(address)) {
                continue;
            }
            String lower = t.toLowerCase(Locale.ROOT);
            return lower.contains("\tdevice") || lower.endsWith(" device");
        }
        return false;
    }

    static boolean isLsError(String output) {
        if (output == null || output.trim().isEmpty()) {
            return false;
        }
        String t = output.trim();
        // Only the first line is tested for "ls:" or "adb:", and keywords only when the output is
        // a single line holding a ": " separator, as adb messages do. This keeps a listing that merely contains a file named, say,
        // "error" from counting as a failure. Empty output is an empty directory, not an error.
        String first = t.split("\\r?\\n")[0].trim().toLowerCase(Locale.ROOT);
        return first.startsWith("ls:") || first.startsWith("adb:")
                || (!t.contains("\n") && t.contains(": ") && isAdbError(t));
    }

    /**
     * 列出远端目录；结果为空时检查设备是否在线以及目录是否存在。
     */
    public static List<RemoteFileEntry> listDirectory(Context context, String address, String dir) {
        // Normalizing first means every child path built by joinPath shares one form of the base.
        final String base = normalizeDir(dir);
        // The message argument is the last path segment of base, or '/' for root.
        showMessage(context, 2131953063, baseName(base));
        ArrayList<RemoteFileEntry> entries = listPlainEntries(context, address, base);
        // An empty listing is ambiguous: ls prints nothing for an empty directory, but empty
        // output can also come from an unreachable device or a missing path. The device state and
        // the path are therefore checked, in that order, before an empty list is returned.
        if (entries.isEmpty()) {
            String devices = AdbHelper.adbCmd(context, "devices");
            if (!isDeviceOnline(devices, address)) {
                throw new IllegalStateException(AdbHelper.describeAdbFailure(devices,
                        "\u8fdc\u7aef\u8bbe\u5907\u672a\u8fde\u63a5\u6216\u672a\u6388\u6743"));
            }
            if (!exists(context, address, base)) {
                throw new IllegalStateException("\u76ee\u5f55\u4e0d\u5b58\u5728\u6216\u65e0\u6cd5\u8bbf\u95ee: " + base);
            }
            return entries;
        }
        // Enrichment returns a new list, so the reference is reassigned before sorting.
        entries = enrichEntries(context, address, base, entries);
        sortEntries(entries);
        return entries;
    }

    /**
     * 显示进度提示；静默模式下跳过。
     */
    private static void showMessage(Context context, int id, Object... args) {
        // A null context or silent mode skips formatting entirely. Formatting or display failures
        // are only logged, so a progress message can never abort an adb operation.
        if (context == null || silentProgress) {
            return;
        }
        try {
            // With no arguments the plain getString overload is used, so a '%' in the resource is
            // never treated as a format specifier.
            String text = args.length == 0
                    ? context.getString(id)
                    : context.getString(id, args);
            NoteLauncher.show(text);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Process-wide switch that showMessage reads from any thread, since the field is volatile. It
     * does not affect the authorization hint that waitForDevice shows directly through
     * NoteLauncher.
     */
    public static void setSilentProgress(boolean silent) {
        silentProgress = silent;
    }

    /**
     * Runs ls -ld on the quoted path so that a directory reports itself rather than its contents.
     * The result is true only for non-empty output that isLsError does not flag; a blank path
     * returns false without running a command.
     */
    public static boolean exists(Context context, String address, String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        String output = AdbHelper.adbCmd(context, "-s", address, "shell", "ls -ld " + shellQuote(path));
        return !isLsError(output) && !TextUtils.isEmpty(output);
    }

    /**
     * The trailing slash makes ls -l list a directory's children even when the path is a symbolic
     * link. Null, empty or root input gives '/'.
     */
    static String ensureTrailingSlash(String dir) {
        if (dir == null || dir.isEmpty() || "/".equals(dir)) {
            return "/";
        }
        return dir.endsWith("/") ? dir : dir + "/";
    }

    /**
     * ls -1p prints one name per line and appends '/' to directories, which parsePlainListLine
     * uses to set the directory flag. Output flagged as an error throws; empty output gives an
     * empty list that listDirectory then checks further.
     */
    private static ArrayList<RemoteFileEntry> listPlainEntries(Context context, String address, String base) {
        String output = AdbHelper.adbCmd(context, "-s", address, "shell", "ls", "-1p", shellQuote(base));
        if (isLsError(output)) {
            throw new IllegalStateException(AdbHelper.describeAdbFailure(output, "\u8bfb\u53d6\u76ee\u5f55\u5931\u8d25"));
        }
        ArrayList<RemoteFileEntry> entries = new ArrayList<>();
        if (TextUtils.isEmpty(output)) {
            return entries;
        }
        String[] lines = output.split("\\r?\\n");
        for (String line : lines) {
            RemoteFileEntry entry = parsePlainListLine(base, line);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /** 解析 ls -1p 的一行；目录以 / 结尾。 */
    public static RemoteFileEntry parsePlainListLine(String base, String line) {
        if (line == null) {
            return null;
        }
        String name = line.trim();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        boolean directory = name.endsWith("/");
        if (directory) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.isEmpty()) {
            return null;
        }
        return new RemoteFileEntry(name, joinPath(base, name), directory);
    }

    /** 条目数不超过此值时，才在 ls -l 失败后逐个 stat 补充元数据。 */
    private static final int ENRICH_MAX_PER_FILE_STAT = 120;

    /**
     * 为条目补充大小与修改时间：先整目录 {@code ls -l}，取不到时对少量条目逐个查询；
     * 都取不到时原样返回。
     */
    private static ArrayList<RemoteFileEntry> enrichEntries(
            Context context, String address, String base, ArrayList<RemoteFileEntry> entries
    ) {
        if (!entries.isEmpty()) {
            showMessage(context, 2131953064, entries.size());
        }
        // One ls -l call covers the whole directory, returning a map keyed by entry name with
        // {size, mtimeSec} values.
        Map<String, long[]> meta = fetchLsLongSizes(context, address, base);
        // The per-file fallback costs up to three adb calls per entry (ls -ld, possibly wc -c,
        // then stat), which is why it only runs when the entry count is within the cap.
        if (meta.isEmpty() && entries.size() <= ENRICH_MAX_PER_FILE_STAT) {
            showMessage(context, 2131953065, entries.size());
            meta = fetchPerFileStats(context, address, entries);
        }
        // With no metadata at all, entries keep size 0 and mtime 0 and the original list is
        // returned.
        if (meta.isEmpty()) {
            return entries;
        }
        ArrayList<RemoteFileEntry> enriched = new ArrayList<>(entries.size());
        for (RemoteFileEntry e : entries) {
            // Entries missing from the map are kept as they are, with zero size and mtime.
            long[] sz = meta.get(e.name);
            if (sz == null) {
                enriched.add(e);
            } else {
                enriched.add(new RemoteFileEntry(e.name, e.path, e.directory, sz[0], sz[1]));
            }
        }
        return enriched;
    }

    /** 用一次 {@code ls -l dir/} 读取目录下各项的 size 与 mtime。 */
    private static Map<String, long[]> fetchLsLongSizes(Context context, String address, String base) {
        String listPath = ensureTrailingSlash(base);
        // The path sits inside a single shell command string, so shellQuote's escaping is what
        // keeps spaces and shell characters in the name intact.
        String output = AdbHelper.adbCmd(
                context, "-s", address, "shell", "ls -l " + shellQuote(listPath)
        );
        // Error or empty output yields an immutable empty map, which sends enrichEntries to the
        // per-file fallback.
        if (isLsError(output) || TextUtils.isEmpty(output)) {
            Logger.d("remote_adb ls -l enrich skipped dir=" + base);
            return java.util.Collections.emptyMap();
        }
        HashMap<String, long[]> map = new HashMap<>();
        // Lines that parseLsLongDirLine rejects, such as the 'total' header, are skipped; a
        // repeated name keeps the last row.
        for (String line : output.split("\\r?\\n")) {
            LsLongRow row = parseLsLongDirLine(line);
            if (row != null) {
                map.put(row.name, new long[]{row.size, row.mtimeSec});
            }
        }
        if (!map.isEmpty()) {
            Logger.d("remote_adb ls -l enrich count=" + map.size() + " dir=" + base + " listPath=" + listPath);
        }
        return map;
    }

    /**
     * 解析 {@code ls -l} 的一行，得到名称、大小和修改时间；无法解析时返回 null。
     */
    public static LsLongRow parseLsLongDirLine(String line) {
        if (line == null) {
            return null;
        }
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("total ")) {
            return null;
        }
        char c0 = t.charAt(0);
        if (c0 != '-' && c0 != 'd' && c0 != 'l') {
            return null;
        }
        String[] p = t.split("\\s+");
        if (p.length < 6) {
            return null;
        }
        // 第 5 列含 ':' 时，大小列后移一位
        int sizeIdx = 4;
        if (sizeIdx < p.length && p[sizeIdx].contains(":")) {
            sizeIdx = 5;
        }
        if (sizeIdx >= p.length) {
            return null;
        }
        long size = parseLongOrDefault(p[sizeIdx], -1);
        if (size < 0) {
            return null;
        }
        int dateStart = sizeIdx + 1;
        // ISO 日期占 2 列（日期 + 时间），否则占 3 列（月 日 时间/年）
        int nameIdx;
        if (sizeIdx + 2 < p.length && p[dateStart].matches("\\d{4}-\\d{2}-\\d{2}")) {
            nameIdx = sizeIdx + 3;
        } else {
            // The three date columns need tokens up to sizeIdx+3 and the name at sizeIdx+4; with
            // fewer tokens the row has no name and is rejected.
            if (sizeIdx + 3 >= p.length) {
                return null;
            }
            nameIdx = sizeIdx + 4;
        }
        if (nameIdx >= p.length) {
            return null;
        }
        long mtime = parseLsDate(p, dateStart);
        // Names containing spaces were split by \s+, so the tokens are rejoined with single
        // spaces; runs of several spaces collapse to one.
        StringBuilder nameBuilder = new StringBuilder(p[nameIdx]);
        for (int i = nameIdx + 1; i < p.length; i++) {
            nameBuilder.append(' ').append(p[i]);
        }
        String name = nameBuilder.toString();
        // For symlinks the ' -> target' part is dropped so the key matches the name from ls -1p.
        int arrow = name.indexOf(" -> ");
        if (arrow >= 0) {
            name = name.substring(0, arrow);
        }
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        // Absolute names are rejected because they cannot match the child names that enrichEntries
        // looks up.
        if (name.isEmpty() || name.startsWith("/")) {
            return null;
        }
        return new LsLongRow(name, size, mtime);
    }

    /** 从 {@code ls -l} 行解析 unix timestamp（秒）；支持 ISO 和 MMM DD 两种日期列。 */
    static long parseLsDate(String[] p, int dateIdx) {
        if (p == null || dateIdx < 0 || dateIdx >= p.length) {
            return 0;
        }
        String col1 = p[dateIdx];
        if (col1 == null || col1.isEmpty()) {
            return 0;
        }
        try {
            SimpleDateFormat sdf;
            String dateStr;
            // ISO: YYYY-MM-DD  时刻在下一列
            if (col1.matches("\\d{4}-\\d{2}-\\d{2}") && dateIdx + 1 < p.length) {
                String col2 = p[dateIdx + 1];
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                dateStr = col1 + " " + col2;
            } else if (dateIdx + 2 < p.length) {
                String col2 = p[dateIdx + 1];
                String col3 = p[dateIdx + 2];
                if (col3.contains(":")) {
                    // MMM DD HH:MM carries no year; the year putting the time nearest to now is taken
                    sdf = new SimpleDateFormat("yyyy MMM dd HH:mm", Locale.US);
                    int year = Calendar.getInstance().get(Calendar.YEAR);
                    String rest = " " + col1 + " " + col2 + " " + col3;
                    Date cur = sdf.parse(year + rest);
                    Date prev = sdf.parse((year - 1) + rest);
                    long now = System.currentTimeMillis();
                    // For example, a row from late in the previous year, read early in the current
                    // year, is nearer to now with the previous year and takes it. Only the current
                    // and the previous year are compared.
                    Date best = Math.abs(cur.getTime() - now) <= Math.abs(prev.getTime() - now) ? cur : prev;
                    return best.getTime() / 1000;
                } else {
                    // MMM DD YYYY
                    sdf = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                    dateStr = col1 + " " + col2 + " " + col3;
                }
            } else {
                return 0;
            }
            Date d = sdf.parse(dateStr);
            // Dividing by 1000 truncates milliseconds to whole seconds.
            return d != null ? d.getTime() / 1000 : 0;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Queries each entry in turn, passing !directory so that only files get the wc -c fallback.
     * Entries whose size cannot be read are left out of the map, so enrichEntries keeps them
     * unchanged.
     */
    private static Map<String, long[]> fetchPerFileStats(Context context, String address, List<RemoteFileEntry> entries) {
        HashMap<String, long[]> map = new HashMap<>();
        for (RemoteFileEntry e : entries) {
            long[] sz = fetchStats(context, address, e.path, !e.directory);
            if (sz != null) {
                map.put(e.name, sz);
            }
        }
        if (!map.isEmpty()) {
            Logger.d("remote_adb stat enrich per-file count=" + map.size());
        }
        return map;
    }

    /**
     * A parsed ls -l row; size is never negative, because negative or non-numeric size columns are
     * rejected during parsing.
     */
    public static final class LsLongRow {
        public final String name;
        public final long size;
        /** unix timestamp（秒）；0 未知。 */
        public final long mtimeSec;

        public LsLongRow(String name, long size, long mtimeSec) {
            this.name = name;
            this.size = size;
            this.mtimeSec = mtimeSec;
        }
    }

    /** 取单个路径的 size 与 mtimeSec；取不到大小时返回 null。 */
    private static long[] fetchStats(Context context, String address, String path, boolean isFile) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        String quotedPath = quotePath(path);
        long size = fetchSize(context, address, path, quotedPath, isFile);
        if (size < 0) {
            return null;
        }
        long mtimeSec = fetchMtime(context, address, quotedPath);
        return new long[]{size, mtimeSec};
    }

    /** 先用 {@code ls -ld} 取大小，文件再回退到 {@code wc -c}；失败返回 -1。 */
    private static long fetchSize(Context context, String address, String path, String quotedPath, boolean isFile) {
        String ld = AdbHelper.adbCmd(context, "-s", address, "shell", "ls -ld " + quotedPath);
        Long fromLs = parseLsLdSize(ld);
        if (fromLs != null && fromLs >= 0) {
            return fromLs;
        }
        if (!isFile) {
            return -1;
        }
        String wc = AdbHelper.adbCmd(context, "-s", address, "shell", "wc -c < " + quotedPath + " 2>/dev/null");
        if (TextUtils.isEmpty(wc) || isAdbError(wc)) {
            return -1;
        }
        String[] parts = wc.trim().split("\\s+");
        if (parts.length == 0) {
            return -1;
        }
        return parseLongOrDefault(parts[0], -1);
    }

    /** 通过 {@code stat -c %Y} 取 unix 修改秒；未获取时返回 0。 */
    private static long fetchMtime(Context context, String address, String quotedPath) {
        // %Y is wrapped in single quotes inside the shell string. Output that is not numeric falls
        // back to 0 through parseLongOrDefault.
        String timeOutput = AdbHelper.adbCmd(context, "-s", address, "shell",
                "stat -c '%Y' " + quotedPath + " 2>/dev/null");
        if (timeOutput == null || timeOutput.trim().isEmpty() || isAdbError(timeOutput)) {
            return 0;
        }
        return parseLongOrDefault(timeOutput.trim(), 0);
    }

    /**
     * 解析 {@code ls -ld path} 输出第 5 列（size 列）；输出无效时返回 null。
     */
    static Long parseLsLdSize(String lsLdOutput) {
        if (lsLdOutput == null || lsLdOutput.trim().isEmpty() || isLsError(lsLdOutput)) {
            return null;
        }
        String line = lsLdOutput.trim().split("\\r?\\n")[0].trim();
        if (line.isEmpty() || (line.charAt(0) != '-' && line.charAt(0) != 'd')) {
            return null;
        }
        String[] p = line.split("\\s+");
        if (p.length < 6) {
            return null;
        }
        long size = parseLongOrDefault(p[4], -1);
        return size >= 0 ? size : null;
    }

    /**
     * Trims before parsing; null, blank or non-numeric text returns def. For example, ' 12 ' gives
     * 12, while '1.5' or '12K' gives def.
     */
    private static long parseLongOrDefault(String s, long def) {
        if (s == null || s.trim().isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException ignored) {
            return def;
        }
    }

    /**
     * Directories sort before files, and within each group names compare case-insensitively, so
     * 'b' follows 'A'. Collections.sort is stable, so names equal apart from case keep their ls
     * order.
     */
    private static void sortEntries(ArrayList<RemoteFileEntry> entries) {
        Collections.sort(entries, new Comparator<RemoteFileEntry>() {
            @Override
            public int compare(RemoteFileEntry a, RemoteFileEntry b) {
                if (a.directory != b.directory) {
                    return a.directory ? -1 : 1;
                }
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    /**
     * Success needs two things: no error keyword in the output, with both paths stripped so that a
     * name like error.log is not mistaken for a failure, and the local path existing when checked.
     */
    public static void pull(Context context, String address, String remotePath, String localPath) {
        String output = AdbHelper.adbCmd(context, "-s", address, "pull", remotePath, localPath);
        if (isAdbError(stripPaths(output, remotePath, localPath)) || !new File(localPath).exists()) {
            throw new IllegalStateException(AdbHelper.describeAdbFailure(output, "\u4e0b\u8f7d\u5931\u8d25"));
        }
    }

    /**
     * The local source is checked to be a regular file before any adb call is made. Success is
     * then judged only by error keywords in the push output, with both paths stripped.
     */
    public static void push(Context context, String address, String localPath, String remotePath) {
        File src = new File(localPath);
        if (!src.exists() || !src.isFile()) {
            throw new IllegalStateException("\u672c\u5730\u6587\u4ef6\u4e0d\u5b58\u5728");
        }
        String output = AdbHelper.adbCmd(context, "-s", address, "push", localPath, remotePath);
        if (isAdbError(stripPaths(output, localPath, remotePath))) {
            throw new IllegalStateException(AdbHelper.describeAdbFailure(output, "\u4e0a\u4f20\u5931\u8d25"));
        }
    }

    /**
     * rm -f reports nothing for a missing path, so success is confirmed by exists returning false
     * afterwards. Recursive removal is used only when the caller marks the path as a directory.
     */
    public static void deletePath(Context context, String address, String path, boolean directory) {
        String quoted = shellQuote(path);
        String command = directory ? "rm -rf " + quoted : "rm -f " + quoted;
        String output = AdbHelper.adbCmd(context, "-s", address, "shell", command);
        if (isAdbError(output)) {
            throw new IllegalStateException(AdbHelper.describeAdbFailure(output, "\u5220\u9664\u5931\u8d25"));
        }
        if (exists(context, address, path)) {
            throw new IllegalStateException("\u5220\u9664\u5931\u8d25");
        }
    }

    /**
     * Success is judged by the output of mv alone, with no existence check afterwards.
     */
    public static void renamePath(Context context, String address, String fromPath, String toPath) {
        String output = AdbHelper.adbCmd(context, "-s", address, "shell", "mv " + shellQuote(fromPath) + " " + shellQuote(toPath));
        if (isAdbError(output)) {
            throw new IllegalStateException(AdbHelper.describeAdbFailure(output, "\u91cd\u547d\u540d\u5931\u8d25"));
        }
    }

    /**
     * -p creates any missing parents and succeeds quietly when the directory already exists.
     */
    public static void mkdirPath(Context context, String address, String path) {
        String output = AdbHelper.adbCmd(context, "-s", address, "shell", "mkdir -p " + shellQuote(path));
        if (isAdbError(output)) {
            throw new IllegalStateException(AdbHelper.describeAdbFailure(output,
                    "\u521b\u5efa\u6587\u4ef6\u5939\u5931\u8d25"));
        }
    }

    /**
     * cp -rf copies from into toDir, recursing into directories and overwriting existing targets
     * without prompting.
     */
    public static void copyOnDevice(Context context, String address, String from, String toDir) {
        String output = AdbHelper.adbCmd(context, "-s", address, "shell",
                "cp -rf " + shellQuote(from) + " " + shellQuote(toDir));
        if (isAdbError(output)) {
            throw new IllegalStateException(AdbHelper.describeAdbFailure(output, "\u590d\u5236\u5931\u8d25"));
        }
    }

    private static String quotePath(String path) {
        return shellQuote(path);
    }

    /** Removes the given paths from adb output so file names are not read as error words. */
    private static String stripPaths(String output, String... paths) {
        // A null output stays null, which isAdbError treats as success.
        if (output == null) {
            return null;
        }
        String s = output;
        for (String p : paths) {
            if (p != null && !p.isEmpty()) {
                s = s.replace(p, "");
            }
        }
        return s;
    }

    /**
     * Example: '/sdcard/Music/' gives 'Music'. A value with no slash is returned whole, and null,
     * empty or root gives '/'.
     */
    private static String baseName(String dir) {
        if (dir == null || dir.isEmpty() || "/".equals(dir)) {
            return "/";
        }
        String value = dir;
        if (value.endsWith("/") && value.length() > 1) {
            value = value.substring(0, value.length() - 1);
        }
        int idx = value.lastIndexOf('/');
        return idx >= 0 ? value.substring(idx + 1) : value;
    }

    /**
     * 准备到指定地址的 adb 连接：已在线则直接复用；否则重置旧连接、
     * 确保 adb 服务运行、connect 后轮询等待设备就绪，未就绪时断开并抛出异常。
     */
    public static void prepareConnection(Context context, String address) throws InterruptedException {
        // All later adb calls and progress messages use this application context rather than the
        // caller's.
        final Context appContext = context.getApplicationContext();
        showMessage(appContext, 2131953062);
        App.init(appContext);

        showMessage(appContext, 2131953060);
        // Fast path: an address already listed in 'device' state is reused without touching the
        // server, the keys or the connection.
        String devices = AdbHelper.adbCmd(appContext, "devices");
        if (isDeviceOnline(devices, address)) {
            Logger.d("remote_adb prepareConnection reuse address=" + address);
            showMessage(appContext, 2131953066, address);
            return;
        }

        boolean local = isLocalAddress(address);
        // 本地地址：断开并停止 adb 服务、删除旧密钥以便重新授权；其它地址只断开旧连接
        try {
            if (local) {
                Logger.d("remote_adb prepareConnection resetting adb server & keys for local auth");
                AdbHelper.adbCmd(appContext, "disconnect", address);
                AdbHelper.killAdbProccess();
                AdbHelper.adbCmd(appContext, "kill-server");
                File keyDir = new File(appContext.getFilesDir().getAbsolutePath(), ".android");
                File privKey = new File(keyDir, "adbkey");
                File pubKey = new File(keyDir, "adbkey.pub");
                if (privKey.exists()) {
                    privKey.delete();
                }
                if (pubKey.exists()) {
                    pubKey.delete();
                }
                Thread.sleep(150);
            } else {
                Logger.d("remote_adb prepareConnection disconnect stale address=" + address);
                AdbHelper.adbCmd(appContext, "disconnect", address);
            }
        } catch (Throwable ignored) {
        }

        // Server recovery escalates step by step: restartAdb, then waitForRunning(5), then a
        // recheck, then an explicit start-server. Only error output from start-server aborts the
        // connection.
        boolean adbUp = AdbHelper.checkAdbServer();
        if (!adbUp) {
            showMessage(appContext, 2131953067);
            AdbHelper.restartAdb();
            if (!AdbHelper.waitForRunning(5)) {
                Logger.d("remote_adb waitForRunning timeout, continue start-server");
            }
            adbUp = AdbHelper.checkAdbServer();
            if (!adbUp) {
                String startOutput = AdbHelper.adbCmd(appContext, "start-server");
                if (isAdbError(startOutput)) {
                    throw new IllegalStateException(
                            AdbHelper.describeAdbFailure(startOutput, "\u542f\u52a8 ADB \u670d\u52a1\u5931\u8d25")
                    );
                }
            }
        }

        showMessage(appContext, 2131953061, address);
        // A non-null result from checkDeviceReachability is used directly as the failure message,
        // before any connect is attempted.
        String ping = AdbHelper.checkDeviceReachability(address);
        if (ping != null) {
            throw new IllegalStateException(ping);
        }

        String connectOutput = AdbHelper.adbCmd(appContext, "connect", address);
        if (isConnectError(connectOutput)) {
            throw new IllegalStateException(
                    AdbHelper.describeAdbFailure(connectOutput, "\u8fde\u63a5\u8fdc\u7aef\u8bbe\u5907\u5931\u8d25")
            );
        }

        // Local addresses get 60 polls 500 ms apart (about 30 s); other addresses get 20 polls 250
        // ms apart (about 5 s). waitForDevice forces 60 tries for local addresses regardless of
        // the count passed here.
        int tries = local ? 60 : 20;
        long intervalMs = local ? 500 : 250;
        String finalDevices = waitForDevice(appContext, address, tries, intervalMs);
        // On timeout the pending connection is dropped before throwing, so the next call starts
        // from a disconnected state. The exception message is built from the last devices output.
        if (!isDeviceOnline(finalDevices, address)) {
            Logger.d("remote_adb device not ready address=" + address + " devices=" + finalDevices);
            try {
                AdbHelper.adbCmd(appContext, "disconnect", address);
            } catch (Throwable ignored) {
            }
            String message = local
                    ? "\u8bbe\u5907\u672a\u5c31\u7eea\uff0c\u8bf7\u5728\u7cfb\u7edf\u5f39\u7a97\u4e2d\u5141\u8bb8 USB \u8c03\u8bd5"
                    : "\u8fdc\u7aef\u8bbe\u5907\u672a\u5c31\u7eea";
            throw new IllegalStateException(AdbHelper.describeAdbFailure(finalDevices, message));
        }
        Logger.d("remote_adb prepareConnection ready address=" + address);
    }

    /**
     * 轮询 {@code adb devices} 直到设备在线或次数用尽，返回最后一次输出；本地地址固定轮询 60 次。
     */
    private static String waitForDevice(Context context, String address, int tries, long intervalMs) throws InterruptedException {
        // Output starts empty, so a loop with zero tries returns '' and the caller reports the
        // device as not ready.
        String output = "";
        boolean local = isLocalAddress(address);
        int effectiveTries = local ? 60 : tries;
        int authReadyStep = 0;

        for (int i = 0; i < effectiveTries; i++) {
            output = AdbHelper.adbCmd(context, "devices");
            if (isDeviceOnline(output, address)) {
                return output;
            }
            // 本地地址：每隔一轮重新 connect 一次
            if (local && i % 2 == 0) {
                try {
                    AdbHelper.adbCmd(context, "connect", address);
                } catch (Throwable ignored) {
                }
            }
            // 用户处理过系统授权弹窗后，再等 8 轮即结束
            if (local && RestrictedDirHelper.isActivityResumedAfterAuth()) {
                // authReadyStep counts polls made after the flag was seen, not consecutive ones.
                // The eighth such poll ends the loop early and returns the last output, which is
                // not online.
                if (++authReadyStep >= 8) {
                    Logger.d("waitForDeviceReady: user dismissed system auth dialog, wait finished");
                    break;
                }
            }
            // For a local address in the 'unauthorized' state, a fixed hint is shown directly
            // through NoteLauncher, which bypasses silentProgress. Otherwise a counted progress
            // message shows i+1 of effectiveTries.
            if (local && output != null && output.contains("unauthorized")) {
                NoteLauncher.show("请勾选「一律允许」并点击「允许」...");
            } else {
                showMessage(context, 2131953068, i + 1, effectiveTries);
            }
            // There is no sleep after the last poll, so 60 local tries wait 59 intervals.
            if (i + 1 < effectiveTries) {
                Thread.sleep(intervalMs);
            }
        }
        return output;
    }

}
