// Stand-in for FFmpegKit's MediaInformation: what FFprobe found in a file. The stand-in never
// makes one; its duration would be unknown (null).
package com.arthenica.ffmpegkit;

public class MediaInformation {
    MediaInformation() {
    }

    /** Seconds as a decimal string, or null when unknown. */
    public String getDuration() {
        return null;
    }
}
