/*
 * Lists the files in a restricted Android/data or Android/obb directory by trying three shell
 * channels in turn (a local ADB connection, then Shizuku, then su) and turns their `ls` output
 * into Note objects for the file manager. The first channel to return a non-null list wins; the
 * later ones run only when the earlier ones return null. Static volatile fields hold the shared
 * state of the USB-debugging consent flow. The explanation dialog sets them, the Activity's
 * onResume and the ADB attempt read them, and resetAuthWaiting or the end of each ADB attempt
 * clears them.
 */
package com.ixnora.ttsnote.views.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import common.ToastUtil;
import util.NoteLauncher;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.remote.RemoteAdbFileBridge;
import com.ixnora.ttsnote.views.remote.RemoteControlServerStore;

import prefs.PreferenceStore;

import theme.ColorHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.client.scrcpy.App;
import org.client.scrcpy.utils.AdbHelper;

import rikka.shizuku.Shizuku;

import util.SpeechFilter;
import util.Logger;

/**
 * 通过 ADB / Shizuku / su 作为补充，尝试读取 /storage/emulated/0/Android/data 下的受限目录，
 * 并将结果转换为 ArrayList<Note> 以便在 FileManager 中展示。
 */
public class RestrictedDirHelper {

    /**
     * Set to a readable message when the ADB channel finds no port or throws, and cleared to null
     * when any channel succeeds. Both failure notifiers show it, and each falls back to its own
     * default text when it is empty.
     */
    private static volatile String lastFailureReason;

    private static volatile long attemptTimeMillis = 0L;

    /**
     * The dialog most recently built by either show method. The explanation dialog will not open
     * while it is showing, and the failure dialog dismisses it before replacing it.
     */
    private static volatile AlertDialog currentDialog = null;
    /**
     * Bound to the main looper, so notifyRestrictedAccessFailed can show its toast when called
     * from a background thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shizuku 授权请求对应的请求码。
     */
    public static final int SHIZUKU_REQUEST_CODE = 1002;

    /**
     * 判断给定路径是否属于需要授权才能访问的受限目录：
     * 路径中包含 /Android/data 或 /Android/obb
     */
    public static boolean isRestrictedDir(String absPath) {
        // A null path counts as unrestricted, so callers go on to their ordinary listing.
        if (absPath == null) return false;
        // 统一使用 / 分隔符
        String p = absPath.replace('\\', '/');
        // Substring match anywhere in the path, after backslashes become slashes; for example
        // "/storage/emulated/0/Android/obb/pkg" gives true.
        return p.contains("/Android/data") || p.contains("/Android/obb");
    }

    /**
     * 尝试读取受限目录文件列表，返回转换后的 ArrayList<Note>；
     * 如果所有通道都失败或用户未授权，则返回 null。
     *
     * @param context       Android 上下文，可为 null
     * @param queue         当前队列，用于获取 jobdir、目录模式、过滤规则等
     * @param giveHidden    是否包含隐藏文件（文件名以 . 开头）
     */
    public static ArrayList<Note> tryListRestrictedFiles(Context context, FileQueue queue, boolean giveHidden) {
        // Missing arguments give the same null as a total channel failure, so the caller cannot
        // tell the two cases apart.
        if (context == null || queue == null) {
            return null;
        }

        String jobdir = queue.getJobdir();
        // An unrestricted jobdir returns at once without touching any channel.
        if (!isRestrictedDir(jobdir)) {
            return null;
        }

        // 统一规范化目录路径
        String dir = RemoteAdbFileBridge.normalizeDir(jobdir);

        // 1) 首选：通过本地 ADB 连接执行 ls
        ArrayList<Note> out = tryListViaAdb(context, queue, dir, giveHidden);
        // Any non-null result ends the chain, including an empty list; only null moves on to the
        // next channel.
        if (out != null) {
            lastFailureReason = null;
            Logger.d("tryListRestrictedFiles via ADB success, count=" + out.size() + ", path=" + jobdir);
            return out;
        }

        // 2) 其次：通过 Shizuku（需要应用先获取 Shizuku 授权）
        out = tryListViaShizuku(queue, dir, giveHidden);
        if (out != null) {
            lastFailureReason = null;
            Logger.d("tryListRestrictedFiles via Shizuku success, count=" + out.size() + ", path=" + jobdir);
            return out;
        }

        // 3) 再其次：尝试通过 su -c "ls" 直接执行（依赖设备本身已有 root）
        out = tryListViaSu(queue, dir, giveHidden);
        if (out != null) {
            lastFailureReason = null;
            Logger.d("tryListRestrictedFiles via su success, count=" + out.size() + ", path=" + jobdir);
            return out;
        }

        // Only the ADB channel writes lastFailureReason, so the reason logged here is whatever
        // that attempt, or an earlier call, left behind.
        Logger.d("tryListRestrictedFiles all channels failed for " + jobdir + ", reason=" + lastFailureReason);

        // 4) 所有通道都失败，返回 null，由上层决定是否给出提示
        return null;
    }
    /**
     * Null counts as an error. The lower-cased text is searched as a whole, so any one of these
     * phrases anywhere in the output rejects the entire listing.
     */
    private static boolean isAdbErrorOutput(String out) {
        if (out == null) {
            return true;
        }
        String t = out.toLowerCase(Locale.ROOT);
        return t.contains("permission denied")
                || t.contains("no such file")
                || t.contains("not found");
    }

    /** 以单引号包裹路径，避免 shell 解释其中的特殊字符。 */
    private static String shellQuote(String path) {
        // Closes the quote, emits an escaped quote and reopens it; for example a'b becomes
        // 'a'\''b', which the shell reads back as the literal a'b.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * 使用 su 直接通过 shell 执行的方式（依赖设备本身可用 su）
     */
    private static ArrayList<Note> tryListViaSu(FileQueue queue, String dir, boolean giveHidden) {
        // Two passes. A plain listing decides which entries exist, then an optional long listing
        // fills in their size and modification time.
        try {
            // -1 prints one name per line and -p appends a slash to directories;
            // parsePlainListLine relies on this form.
            String cmdList = "ls -1p " + shellQuote(dir);
            String out = runSuCommand(cmdList);
            // Empty or error-looking output returns null, and because su is the last channel this
            // makes the whole lookup fail.
            if (TextUtils.isEmpty(out) || isAdbErrorOutput(out)) {
                return null;
            }
            List<RemoteAdbFileBridge.RemoteFileEntry> entries = parsePlainListing(dir, out);
            // An empty directory gives an empty list, not null, and upstream treats that as
            // success.
            if (entries.isEmpty()) {
                return new ArrayList<>();
            }
            String cmdLong = "ls -l " + shellQuote(!dir.endsWith("/") ? dir + "/" : dir);
            String longOut = runSuCommand(cmdLong);
            // Failing here is not fatal: the entries then keep whatever size and time
            // parsePlainListLine gave them.
            if (!TextUtils.isEmpty(longOut) && !isAdbErrorOutput(longOut)) {
                applyLsLongInfo(entries, longOut);
            }
            return convertEntriesToNotes(queue, entries, giveHidden);
        } catch (Throwable ignore) {
        }
        // Any exception in this channel is swallowed and reported only as null.
        return null;
    }

    /**
     * 使用 Shizuku 的方式执行 ls 命令
     */
    private static ArrayList<Note> tryListViaShizuku(FileQueue queue, String dir, boolean giveHidden) {
        boolean ok = false;
        try {
            // A throw from pingBinder counts the same as an unreachable Shizuku service.
            ok = Shizuku.pingBinder();
        } catch (Throwable ignore) {
        }
        if (!ok) {
            return null;
        }
        try {
            // Any result other than 0 returns null; this method never asks for the permission
            // itself.
            if (Shizuku.checkSelfPermission() != 0) {
                return null;
            }
            // Same two-pass listing as the su channel, with each command run through Shizuku's
            // shell instead.
            String cmdList = "ls -1p " + shellQuote(dir);
            String out = runShizukuCommand(cmdList);
            if (TextUtils.isEmpty(out) || isAdbErrorOutput(out)) {
                return null;
            }
            List<RemoteAdbFileBridge.RemoteFileEntry> entries = parsePlainListing(dir, out);
            if (entries.isEmpty()) {
                return new ArrayList<>();
            }
            String cmdLong = "ls -l " + shellQuote(!dir.endsWith("/") ? dir + "/" : dir);
            String longOut = runShizukuCommand(cmdLong);
            if (!TextUtils.isEmpty(longOut) && !isAdbErrorOutput(longOut)) {
                applyLsLongInfo(entries, longOut);
            }
            return convertEntriesToNotes(queue, entries, giveHidden);
        } catch (Throwable t) {
            Logger.d("tryListViaShizuku exception: " + t.getMessage());
            // 任意异常，当作不可用
        }
        return null;
    }

    /**
     * 尝试通过本地 ADB 连接读取目录列表。
     */
    private static ArrayList<Note> tryListViaAdb(Context context, FileQueue queue, String dir, boolean giveHidden) {
        // The address comes from findLocalAdbAddress, which may run adb and probe a socket, so
        // this call can block.
        String serial = findLocalAdbAddress(context);
        if (TextUtils.isEmpty(serial)) {
            // No usable port: the reason is recorded for the later failure dialog or toast, and
            // any pending wait for system authorization is dropped.
            lastFailureReason = "未找到本机可用的 ADB 连接端口，请在开发者选项中开启 USB 调试";
            resetAuthWaiting();
            return null;
        }
        // Read before connecting. When the local connection is already authorized, the bridge
        // connects without showing its progress dialog.
        boolean authorizedBefore = isLocalAdbAuthorized(context);
        // While this is true, showUsbDebugExplanationDialog refuses to open, so a consent prompt
        // cannot stack on top of a connection that is running.
        adbConnecting = true;
        // 已授权时静默连接：不弹进度对话框
        RemoteAdbFileBridge.setSilentProgress(authorizedBefore);
        try {
            App.init(context.getApplicationContext());
            RemoteAdbFileBridge.prepareConnection(context, serial);
            List<RemoteAdbFileBridge.RemoteFileEntry> entries =
                    RemoteAdbFileBridge.listDirectory(context, serial, dir);
            // A null listing returns null without updating lastFailureReason.
            if (entries == null) {
                return null;
            }
            ArrayList<Note> out = convertEntriesToNotes(queue, entries, giveHidden);
            return out;
        } catch (Throwable t) {
            Logger.d("tryListViaAdb failed for " + dir + " (" + serial + "): " + t.getMessage());
            // Uses the exception message when there is one, else a generic connection-failure
            // text.
            lastFailureReason = t.getMessage() != null ? t.getMessage() : "连接本地 ADB 失败";
            return null;
        } finally {
            // The finally block runs on every return path. Consent given through the dialog
            // therefore covers only one attempt, and the waiting flags and silent-progress mode
            // never outlive it.
            adbConnecting = false;
            // 无论成功与否，都清理等待与授权状态
            resetAuthWaiting();
            setUserAgreedUsbDebug(context, false);
            RemoteAdbFileBridge.setSilentProgress(false);
        }
    }

    /**
     * 将 ls -1p 的输出逐行解析为 RemoteFileEntry。
     */
    private static List<RemoteAdbFileBridge.RemoteFileEntry> parsePlainListing(String dir, String stdout) {
        ArrayList<RemoteAdbFileBridge.RemoteFileEntry> list = new ArrayList<>();
        // Splitting on an optional carriage return handles both LF and CRLF output; lines the
        // bridge cannot parse come back null and are dropped.
        for (String line : stdout.split("\\r?\\n")) {
            RemoteAdbFileBridge.RemoteFileEntry e =
                    RemoteAdbFileBridge.parsePlainListLine(dir, line);
            if (e != null) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * 用 ls -l 的输出为已有条目补齐文件大小与修改时间。
     */
    private static void applyLsLongInfo(List<RemoteAdbFileBridge.RemoteFileEntry> entries, String stdout) {
        // Keyed by file name; if two rows share a name, the later one wins.
        HashMap<String, RemoteAdbFileBridge.LsLongRow> map = new HashMap<>();
        for (String line : stdout.split("\\r?\\n")) {
            RemoteAdbFileBridge.LsLongRow r = RemoteAdbFileBridge.parseLsLongDirLine(line);
            if (r != null) {
                map.put(r.name, r);
            }
        }
        // With no parsed rows the entries are left exactly as the plain listing produced them.
        if (map.isEmpty()) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            RemoteAdbFileBridge.RemoteFileEntry e = entries.get(i);
            RemoteAdbFileBridge.LsLongRow r = map.get(e.name);
            if (r != null) {
                // Name, path and directory flag come from the plain listing, and only size and
                // mtime come from the long row; entries with no matching row stay unchanged.
                entries.set(i, new RemoteAdbFileBridge.RemoteFileEntry(
                        e.name, e.path, e.directory, r.size, r.mtimeSec));
            }
        }
    }

    /**
     * Shared by all three channels. Titles are built from the queue's jobdir, not from the
     * normalized directory passed to the channels.
     */
    public static ArrayList<Note> convertEntriesToNotes(FileQueue q,
                                                        List<RemoteAdbFileBridge.RemoteFileEntry> entries,
                                                        boolean giveHidden) {
        ArrayList<Note> result = new ArrayList<>();

        String dir = q.getJobdir();
        // Guarantees a separator, so "…/Android/data" plus "com.app" gives
        // "…/Android/data/com.app".
        if (!dir.endsWith("/")) dir += "/";
        boolean folder = q.getFolderMode();
        String charset = q.getFilter();

        for (RemoteAdbFileBridge.RemoteFileEntry e : entries) {
            // Null entries and entries with an empty name are skipped rather than turned into
            // blank notes.
            if (e == null || TextUtils.isEmpty(e.name)) continue;
            boolean isHidden = e.name.startsWith(".");
            if (!giveHidden && isHidden) {
                continue;
            }
            // 文件：目录模式下跳过，否则需通过过滤规则
            if (!e.directory && (folder || !FileManager.checkFilters(e.name, charset))) {
                // Directories always pass. A file is dropped in folder mode, or when
                // FileManager.checkFilters rejects its name against the queue filter.
                continue;
            }
            Note n = new Note();
            String abs = dir + e.name;
            if (e.directory) {
                // Directories get a trailing slash in the title, for example
                // "…/Android/data/com.app/".
                abs += "/";
            }
            n.setTitle(abs);
            if (e.directory) {
                n.setContentLite(e.name);
            } else {
                // A file's content is element 0 of SpeechFilter.splitFileName, called with the
                // total entry count; a directory just shows its name.
                n.setContentLite(SpeechFilter.splitFileName(e.name, entries.size())[0]);
            }
            // The File drops the trailing slash that directory titles carry.
            n.setFile(new File(e.directory ? abs.substring(0, abs.length() - 1) : abs));
            // Base 2 for a directory or 1 for a file, plus 4 when hidden; for example a hidden
            // directory is 6 and a plain file is 1.
            n.setType((e.directory ? 2 : 1) + (isHidden ? 4 : 0));
            // The size is stored as its decimal string in the note's third string.
            n.setThirdString(String.valueOf(e.size));
            // Converts seconds to milliseconds, for example 1700000000 becomes 1700000000000,
            // while zero or a negative value gives 0. The listing has only one timestamp, so
            // creation and modification both get it.
            long ts = e.lastModifiedSec > 0 ? e.lastModifiedSec * 1000L : 0L;
            n.setCreation(ts);
            n.setLastModification(ts);
            result.add(n);
        }
        return result;
    }

    /**
     * 通过 su 执行一条 shell 命令，返回其标准输出。
     */
    private static String runSuCommand(String command) {
        try {
            String[] cmd;
            // The whole command goes to su as a single argument after -c, so the quoting from
            // shellQuote is read by the shell that su starts.
            cmd = new String[]{"su", "-c", command};
            return readOutput(Runtime.getRuntime().exec(cmd));
        } catch (Throwable ignore) {
        }
        // Any failure to start the process or read it gives null, which callers treat as empty
        // output.
        return null;
    }

    /**
     * The process's standard output, then the process is ended. Every line gets a trailing
     * newline, so no output gives an empty string rather than null.
     */
    private static String readOutput(Process p) throws IOException, InterruptedException {
        try {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
            // Waits only after stdout has reached EOF, so the process cannot block on a full
            // output pipe before it exits.
            p.waitFor();
            return sb.toString();
        } finally {
            // Runs on every path, including an interrupted wait, so no child process is left
            // running.
            p.destroy();
        }
    }

    /**
     * 使用反射触发 Shizuku 的命令执行。
     */
    private static String runShizukuCommand(String command) {
        try {
            // newProcess is looked up by reflection with a (command, env, dir) signature and made
            // accessible whatever its declared visibility.
            Method m = Shizuku.class.getDeclaredMethod("newProcess", String[].class, String[].class, String.class);
            m.setAccessible(true);
            // The command runs through sh -c, so the quoted path is read by a shell, as in the su
            // channel; env and dir are passed as null.
            Process p = (Process) m.invoke(null, new String[]{"sh", "-c", command}, null, null);
            if (p == null) {
                return null;
            }
            return readOutput(p);
        } catch (Throwable t) {
            // 仅记录日志，不影响主流程
            Logger.d("execShizukuCommand failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * 判断本地 ADB 是否已存在已授权（device 状态）的 127.0.0.1 / localhost 连接。
     */
    public static boolean isLocalAdbAuthorized(Context context) {
        try {
            // A null context or a missing application context gives false.
            Context app = context != null ? context.getApplicationContext() : null;
            if (app == null) return false;
            // When AdbHelper reports that adb is not running, no devices query is sent.
            if (!AdbHelper.isRunning()) return false;
            String devices = AdbHelper.adbCmd(app, "devices");
            if (devices == null) return false;
            for (String line : devices.split("\n")) {
                line = line.trim();
                if (line.endsWith("device")) {
                    String serial = line.split("\\s+")[0].trim();
                    if (serial.startsWith("127.0.0.1:") || serial.startsWith("localhost:")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignore) {}
        // Any exception from adb or the parsing also ends as false.
        return false;
    }

    // 标记当前是否处于“与系统 USB 调试授权交互”的等待阶段
    private static volatile boolean waitingSystemAuth = false;
    // 记录开始等待授权的时间
    private static volatile long authRequestedAt = 0L;
    // 记录 Activity 是否在授权对话弹出后发生 resume（代表对话已结束）
    private static volatile boolean activityResumedAfterAuth = false;
    // 标记当前是否正在进行本地 ADB 连接（真实 TCP 连接过程）
    private static volatile boolean adbConnecting = false;
    // 用户是否已在本次流程中选择“开启/授权”USB 调试
    private static volatile boolean userAgreedUsbDebug = false;

    public static void setUserAgreedUsbDebug(Context ctx, boolean agreed) {
        // Mirrored into PreferenceStore as "true" or "false"; hasUserAgreedUsbDebug reads only
        // this in-memory flag, not the stored string.
        userAgreedUsbDebug = agreed;
        try { PreferenceStore.putString("pref_usb_debug_user_agreed", String.valueOf(agreed)); } catch (Throwable ignore) {}
    }
    public static boolean hasUserAgreedUsbDebug(Context ctx) {
        return userAgreedUsbDebug;
    }

    /**
     * 查找本机 ADB 端口：
     * 优先使用真实 adb devices 的结果（包含 unauthorized/offline），
     * 其次检查系统属性与已保存的远端服务器列表，最后回退 5555。
     */
    public static String findLocalAdbAddress(Context context) {
        // 1. 直接进行一次本地 adb devices，查找当前仍存活的 127.0.0.1 设备
        try {
            Context app = context != null ? context.getApplicationContext() : null;
            if (app != null) {
                // Unlike isLocalAdbAuthorized, this does not check AdbHelper.isRunning before
                // querying.
                String devices = AdbHelper.adbCmd(app, "devices");
                if (devices != null) {
                    String[] lines = devices.split("\n");
                    // 先找已完全授权的 device 状态
                    for (String line : lines) {
                        line = line.trim();
                        // First pass: a fully authorized loopback serial is preferred over every
                        // other source.
                        if (line.endsWith("device")) {
                            String serial = line.split("\\s+")[0].trim();
                            if (serial.startsWith("127.0.0.1:") || serial.startsWith("localhost:")) {
                                return serial;
                            }
                        }
                    }
                    // 再找 unauthorized / offline，等价说明仍有 adb 连接
                    for (String line : lines) {
                        line = line.trim();
                        // Second pass uses contains rather than endsWith, so a loopback serial in
                        // unauthorized or offline state is still returned as a live connection.
                        if (line.contains("unauthorized") || line.contains("offline")) {
                            String serial = line.split("\\s+")[0].trim();
                            if (serial.startsWith("127.0.0.1:") || serial.startsWith("localhost:")) {
                                return serial;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        // 2. 读取系统属性确认真实 ADB 端口
        String tcpPort = getSystemProperty("service.adb.tcp.port");
        // System properties are tried next, TCP port before TLS port; both read as empty strings
        // when they are absent or cannot be read.
        if (isValidPort(tcpPort)) {
            return "127.0.0.1:" + tcpPort.trim();
        }
        String tlsPort = getSystemProperty("service.adb.tls.port");
        if (isValidPort(tlsPort)) {
            return "127.0.0.1:" + tlsPort.trim();
        }
        try {
            // Saved servers are checked in stored order. The first one whose host is loopback, or
            // whose name contains the local-device marker, is returned, and a read failure skips
            // this step.
            ArrayList<RemoteControlServerStore.RemoteServerItem> items = RemoteControlServerStore.readItems();
            for (RemoteControlServerStore.RemoteServerItem it : items) {
                if (it == null || TextUtils.isEmpty(it.host)) continue;
                String host = it.host.trim().toLowerCase(Locale.ROOT);
                if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                    return it.getAddress();
                }
                String nm = it.name;
                if (nm != null && nm.contains("本机")) {
                    return it.getAddress();
                }
            }
        } catch (Throwable ignore) {
        }
        // Last resort: a 60 ms TCP probe of port 5555 on loopback, run on the calling thread.
        if (isPortOpen(5555, 60)) {
            return "127.0.0.1:5555";
        }
        // Null means every source failed; tryListViaAdb turns that into its no-port failure
        // reason.
        return null;
    }

    private static boolean isPortOpen(int port, int timeoutMs) {
        // Try-with-resources closes the socket whether the connect succeeds or times out.
        try (Socket socket = new Socket()) {
            // 尝试在指定端口上建立 TCP 连接，成功则认为本地 adb 端口处于监听状态
            socket.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is reached by reflection and read with an empty default; any
            // failure also gives "", which isValidPort rejects.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = clz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static boolean isValidPort(String value) {
        if (TextUtils.isEmpty(value)) return false;
        try {
            // Surrounding spaces are allowed, so " 5555 " is valid, while "0", "70000" or
            // non-numeric text give false.
            int port = Integer.parseInt(value.trim());
            return port > 0 && port <= 65535;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * 标记系统授权对话已经被触发（并开始计时）。
     */
    public static void markAuthRequested() {
        // Called from the grant button before onAuthorizeClick runs. It stamps the time and clears
        // the resumed flag, so a resume from an earlier prompt cannot count for this one.
        authRequestedAt = System.currentTimeMillis();
        activityResumedAfterAuth = false;
        waitingSystemAuth = true;
    }

    public static boolean isWaitingSystemAuth() {
        return waitingSystemAuth;
    }

    public static boolean isAdbConnecting() {
        return adbConnecting;
    }

    public static void setAdbConnecting(boolean connecting) {
        adbConnecting = connecting;
    }

    public static boolean isActivityResumedAfterAuth() {
        return activityResumedAfterAuth;
    }

    /**
     * 由 Activity 在 onResume 中调用，用于检测系统授权对话是否已关闭。
     */
    public static void onActivityResumed() {
        // Only has an effect between markAuthRequested and the next reset. For example, a resume
        // 500 ms after the request is ignored, while one at 1200 ms sets the flag, which then
        // stays set until resetAuthWaiting.
        if (waitingSystemAuth && authRequestedAt > 0) {
            long delta = System.currentTimeMillis() - authRequestedAt;
            if (delta > 800) { // 弹框至少显示一小段时间再回来，避免误判
                activityResumedAfterAuth = true;
            }
        }
    }

    /**
     * 复位系统授权等待标记。
     */
    public static void resetAuthWaiting() {
        waitingSystemAuth = false;
        activityResumedAfterAuth = false;
        authRequestedAt = 0L;
    }

    /**
     * 系统授权失败/超时后的统一处理：
     *  - 清理等待与授权状态
     *  - 在主线程显示错误提示
     */
    public static void notifyRestrictedAccessFailed(final Context context) {
        // State is cleared even when context is null, and only the UI part is skipped.
        resetAuthWaiting();
        setUserAgreedUsbDebug(context, false);
        if (context == null) return;

        NoteLauncher.setReadingActive(false);
        NoteLauncher.setVideoVisible(false);

        // Shows the recorded failure reason when there is one, otherwise a generic authorization
        // message.
        final String hint = TextUtils.isEmpty(lastFailureReason)
                ? "未能获取 USB 调试授权"
                : lastFailureReason;
        mainHandler.post(() -> {
            ToastUtil.showToast(hint);
        });
    }

    public static String getLastFailureReason() {
        return lastFailureReason;
    }

    public static void setLastFailureReason(String lastFailureReason) {
        RestrictedDirHelper.lastFailureReason = lastFailureReason;
    }

    public static void setWaitingSystemAuth(boolean waiting) {
        waitingSystemAuth = waiting;
    }

    /**
     * 当需要访问受限目录但本地未开启/未配置 USB 调试时，弹出说明弹框
     */
    public static void showUsbDebugExplanationDialog(final Activity activity,
                                                     final Runnable onAuthorizeClick,
                                                     final Runnable onCancelClick) {
        // Opens only for a live Activity when no connection, no system authorization wait and no
        // other tracked dialog is in progress.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (adbConnecting) return; // 正在连接中不重复弹出
        if (waitingSystemAuth) return; // 系统授权交互进行中，避免重复弹框
        if (currentDialog != null && currentDialog.isShowing()) return;
        // Reading and video are switched off before the dialog appears.
        NoteLauncher.setReadingActive(false);
        NoteLauncher.setVideoVisible(false);

        try {
            View root = LayoutInflater.from(activity).inflate(R.layout.dialog_textual_view, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(root);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            currentDialog = dialog;

            TextView title = root.findViewById(R.id.dialog_title_high);
            TextView message = root.findViewById(R.id.dialog_message);
            Button btnNo = root.findViewById(R.id.dialog_yes);
            Button btnYes = root.findViewById(R.id.dialog_no);
            if (btnNo != null) {
                try {
                    // Falls back to a fixed grey when the theme color lookup throws.
                    btnNo.setTextColor(ColorHelper.getColor(activity, R.color.background_light_grey));
                } catch (Throwable ignore) {
                    btnNo.setTextColor(0xFF7D7D7D);
                }
            }
            if (btnYes != null) btnYes.setTextColor(0xFFFFFFFF);

            // Reads Settings.Global.ADB_ENABLED and picks one of two forms: send the user to
            // developer options, or explain the system consent prompt.
            boolean adbEnabled = isAdbEnabledOnDevice(activity);
            if (!adbEnabled) {
                // 一：引导开启开发者选项
                if (title != null) title.setText("开启 USB 调试");
                if (message != null) {
                    message.setText("访问 Android/data 目录受系统限制，需要通过 USB 调试权限读取文件列表。\n\n检测到当前系统尚未开启 USB 调试，请前往「开发者选项」开启「USB 调试」，开启后返回重试。");
                }
                if (btnYes != null) {
                    btnYes.setText("打开开发者选项");
                    // This branch only opens settings; it neither calls markAuthRequested nor
                    // records consent, so no authorization wait begins.
                    btnYes.setOnClickListener(v -> {
                        try { dialog.dismiss(); } catch (Throwable ignore) {}
                        openDevelopmentSettings(activity);
                    });
                }
            } else {
                // 二：说明 + 授权说明
                if (title != null) title.setText("USB 调试权限说明");
                if (message != null) {
                    message.setText("访问 Android/data 目录受系统限制，需要通过本地 USB 调试权限读取文件列表。\n\n点击「授予权限」后，系统将弹出「允许 USB 调试吗？」授权窗口，请勾选「一律允许」并点击「允许」。");
                }
                if (btnYes != null) {
                    btnYes.setText("授予权限");
                    btnYes.setOnClickListener(v -> {
                        try { dialog.dismiss(); } catch (Throwable ignore) {}
                        // 开始等待系统授权，由下一次 onResume 判断授权对话是否结束
                        markAuthRequested();
                        setUserAgreedUsbDebug(activity, true);
                        if (onAuthorizeClick != null) onAuthorizeClick.run();
                    });
                }
            }
            // 取消时复位状态并断开本地 adb 连接
            Runnable cancelAction = () -> {
                resetAuthWaiting();
                setUserAgreedUsbDebug(activity, false);
                // The disconnect runs on a new thread because findLocalAdbAddress can run adb and
                // probe a socket.
                new Thread(() -> {
                    try {
                        Context ctx = activity.getApplicationContext();
                        if (ctx != null) {
                            String addr = findLocalAdbAddress(ctx);
                            if (!TextUtils.isEmpty(addr)) {
                                AdbHelper.adbCmd(ctx, "disconnect", addr);
                            }
                        }
                    } catch (Throwable ignore) {}
                }).start();
                // The cancel callback runs at once and does not wait for the disconnect to finish.
                if (onCancelClick != null) onCancelClick.run();
            };
            if (btnNo != null) {
                btnNo.setText("取消");
                btnNo.setOnClickListener(v -> {
                    try { dialog.dismiss(); } catch (Throwable ignore) {}
                    // dismiss() does not fire the cancel listener, so a button tap runs the cancel
                    // flow once, and back or an outside tap runs it through setOnCancelListener.
                    cancelAction.run();
                });
            }
            // 点击弹框外部关闭时同样执行取消流程
            dialog.setOnCancelListener(d -> cancelAction.run());
            dialog.show();
        } catch (Throwable t) {
            // 弹框构造失败时，尽量不阻断主流程
            Logger.d("showUsbDebugExplanationDialog error: " + t.getMessage());
        }
    }

    /**
     * 检查设备是否允许USB调试
     */
    public static boolean isAdbEnabledOnDevice(Context context) {
        if (context == null) return false;
        try {
            // Only the value 1 counts as enabled; a missing setting reads as 0.
            int v = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            return v == 1;
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * 打开开发者选项页面
     */
    public static void openDevelopmentSettings(Context context) {
        if (context == null) return;
        try {
            Intent it = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK lets a non-Activity context start the settings screen; if that screen
            // cannot be opened, the general settings page is tried, and a second failure is
            // ignored.
            context.startActivity(it);
        } catch (Throwable ignore) {
            // 兜底尝试通用设置页
            try {
                Intent it2 = new Intent(Settings.ACTION_SETTINGS);
                it2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it2);
            } catch (Throwable ignore2) {}
        }
    }

    /**
     * 授权失败时，提示用户打开开发者选项
     */
    public static void showUsbDebugFailedDialog(final Activity activity) {
        // Unlike the explanation dialog, this one ignores the connecting and waiting flags and
        // closes any tracked dialog so it can replace it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        NoteLauncher.setReadingActive(false);
        NoteLauncher.setVideoVisible(false);
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        } catch (Throwable ignore) {}

        try {
            View root = LayoutInflater.from(activity).inflate(R.layout.dialog_textual_view, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(root);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            currentDialog = dialog;

            TextView title = root.findViewById(R.id.dialog_title_high);
            TextView message = root.findViewById(R.id.dialog_message);
            Button btnNo = root.findViewById(R.id.dialog_yes);
            Button btnYes = root.findViewById(R.id.dialog_no);
            if (btnNo != null) {
                try {
                    btnNo.setTextColor(ColorHelper.getColor(activity, R.color.background_light_grey));
                } catch (Throwable ignore) {
                    btnNo.setTextColor(0xFF7D7D7D);
                }
            }
            if (btnYes != null) btnYes.setTextColor(0xFFFFFFFF);

            if (title != null) {
                title.setText("未获取到 USB 调试权限");
            }
            if (message != null) {
                // Shows the recorded reason when there is one, otherwise fixed guidance about
                // enabling USB debugging.
                String reason = RestrictedDirHelper.getLastFailureReason();
                if (TextUtils.isEmpty(reason)) {
                    reason = "未能获取 USB 调试授权。请确保已在「开发者选项」中开启「USB 调试」，并在系统弹窗中允许授权。";
                }
                message.setText(reason);
            }
            if (btnNo != null) {
                btnNo.setText("知道了");
                // Only dismisses; it changes no flow state.
                btnNo.setOnClickListener(v -> {
                    try { dialog.dismiss(); } catch (Throwable ignore) {}
                });
            }
            if (btnYes != null) {
                btnYes.setText("打开开发者选项");
                btnYes.setOnClickListener(v -> {
                    try { dialog.dismiss(); } catch (Throwable ignore) {}
                    openDevelopmentSettings(activity);
                });
            }
            dialog.show();
        } catch (Throwable t) {
            Logger.d("showUsbDebugFailedDialog error: " + t.getMessage());
        }
    }
}
