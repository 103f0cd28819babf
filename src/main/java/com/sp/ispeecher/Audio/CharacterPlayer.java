package com.sp.ispeecher.Audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays letter sounds while a word is spelled; the speech controller asks it whether a sound is
 * playing and stops it.
 */
public class CharacterPlayer {
    private final Context mContext;
    private MediaPlayer mPlayer = null;

    public CharacterPlayer(Context context) {
        mContext = context;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void StopPlay() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
