// Stand-in for FFmpegKit's MediaInformationSession: an FFprobe run. Nothing is probed here, so
// it holds no media information (null).
package com.arthenica.ffmpegkit;

public class MediaInformationSession {
    MediaInformationSession() {
    }

    public MediaInformation getMediaInformation() {
        return null;
    }
}
