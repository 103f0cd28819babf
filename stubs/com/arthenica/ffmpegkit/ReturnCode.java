// Stand-in for FFmpegKit's ReturnCode: the exit code of an FFmpeg run (0 is success).
package com.arthenica.ffmpegkit;

public class ReturnCode {
    public static final int SUCCESS = 0;
    /** Used by the stand-in: FFmpeg could not be run at all. */
    static final int NOT_AVAILABLE = 1;

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
