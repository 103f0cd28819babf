/*
 * Immutable event that bundles a play state code, a note position, the current fragment and the
 * next position to play; the constructor sets the values once and the getters only read them.
 */
package com.ixnora.ttsnote.engine.tts;

public class PlayTtsEvent {
    private int mState;
    private int mPosition;
    private int mCurrentfragment;
    private int mNextPlayPosition;

    public PlayTtsEvent(int nState, int nPos, int fragment, int nextPos) {
        mState = nState;
        mPosition = nPos;
        mCurrentfragment = fragment;
        mNextPlayPosition = nextPos;
    }

    public int GetState() {
        return mState;
    }

    public int GetPosition() {
        return mPosition;
    }

    public int GetNexPosition() {
        return mNextPlayPosition;
    }

    public int GetCurrentFragment() {
        return mCurrentfragment;
    }
}
