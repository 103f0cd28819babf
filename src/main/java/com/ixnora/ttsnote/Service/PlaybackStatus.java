package com.ixnora.ttsnote.Service;

/**
 * Enum representing the current playback state.
 */
public enum PlaybackStatus {
    /**
     * Only two states exist, with no stopped or idle value.
     */
    PLAYING,
    PAUSED
}
