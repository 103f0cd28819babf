package com.ixnora.ttsnote.engine.filepicker.controller;

/**
 * Receives the paths the user picked in a file picker.
 */
public interface DialogSelectionListener {

    void onSelectedFilePaths(String[] files);
}
