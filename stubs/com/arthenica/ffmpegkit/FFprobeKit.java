// Stand-in for FFmpegKit's FFprobeKit. FFprobe is not part of this build, so no media
// information is ever found.
package com.arthenica.ffmpegkit;

public final class FFprobeKit {
    private FFprobeKit() {
    }

    public static MediaInformationSession getMediaInformation(String path) {
        return new MediaInformationSession();
    }
}
