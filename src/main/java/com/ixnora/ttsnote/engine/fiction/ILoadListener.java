package com.ixnora.ttsnote.engine.fiction;

/**
 * Outcome of loading a text file. The calls come from the loading thread, not the UI thread.
 */
public interface ILoadListener {

    void onSuccess(TxtReaderContext readerContext);

    void onFail(TxtMsg txtMsg);

    void onMessage(String message);
}
