package com.sp.ispeecher.Audio;

/**
 * Sample format of recorded PCM.
 */
public enum PCMFormat {
    PCM_16BIT
}
