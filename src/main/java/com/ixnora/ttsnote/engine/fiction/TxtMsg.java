package com.ixnora.ttsnote.engine.fiction;

/**
 * Why loading a text file failed.
 */
public class TxtMsg {
    private final String mMessage;

    public TxtMsg(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
