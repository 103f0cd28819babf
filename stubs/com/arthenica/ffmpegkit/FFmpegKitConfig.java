// Stand-in for FFmpegKit's FFmpegKitConfig. FFmpeg is not part of this build: executing a session
// sets a failing return code and an output that says so.
package com.arthenica.ffmpegkit;

public final class FFmpegKitConfig {
    private FFmpegKitConfig() {
    }

    public static void ffmpegExecute(FFmpegSession session) {
        session.fail(new ReturnCode(ReturnCode.NOT_AVAILABLE),
                "FFmpeg is not available in this build; not run: ffmpeg "
                        + String.join(" ", session.getArguments()));
    }
}
