package com.sp.ispeecher.Audio;

/**
 * Audio helper shared by the speech controller.
 */
public class AudioUtil {
    private static AudioUtil sInstance;

    private AudioUtil() {
    }

    public static synchronized AudioUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AudioUtil();
        }
        return sInstance;
    }
}
