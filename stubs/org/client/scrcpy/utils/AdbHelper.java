// Stand-in for the scrcpy client's AdbHelper (an adb client and server run on the device). No adb
// binary is part of this build: commands give no output (null), the server never runs, and only
// the plain TCP reachability check of a device address does real work.
package org.client.scrcpy.utils;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class AdbHelper {
    private static final int DEFAULT_PORT = 5555;
    private static final int CONNECT_TIMEOUT_MS = 2000;

    private AdbHelper() {
    }

    /** The combined output of an adb command, or null when it could not run (always, here). */
    public static String adbCmd(Context context, String... args) {
        return null;
    }

    /** The command output when it says something, otherwise the fallback text. */
    public static String describeAdbFailure(String output, String fallback) {
        if (output != null && !output.trim().isEmpty()) {
            return output.trim();
        }
        return fallback;
    }

    public static boolean isRunning() {
        return false;
    }

    public static boolean checkAdbServer() {
        return false;
    }

    public static void restartAdb() {
    }

    /** Waits for the adb server to come up; it never does here. */
    public static boolean waitForRunning(int seconds) {
        return false;
    }

    public static void killAdbProccess() {
    }

    /**
     * Opens and closes a TCP connection to "host:port" (port 5555 when none is given). Returns
     * null when it connects, otherwise the reason it did not.
     */
    public static String checkDeviceReachability(String address) {
        if (address == null || address.trim().isEmpty()) {
            return "设备地址为空";
        }
        String host = address.trim();
        int port = DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                return "端口无效: " + address;
            }
            host = host.substring(0, colon);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return null;
        } catch (IOException | IllegalArgumentException e) {
            return "无法连接 " + host + ":" + port + " (" + e.getMessage() + ")";
        }
    }
}
