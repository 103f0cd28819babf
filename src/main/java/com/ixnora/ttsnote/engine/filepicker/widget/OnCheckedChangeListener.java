package com.ixnora.ttsnote.engine.filepicker.widget;

/**
 * Listener interface to be notified when checked state of a {@link MaterialCheckbox} has changed.
 */
public interface OnCheckedChangeListener {

    /**
     * Called with the checkbox whose state changed and the new checked state.
     */
    void onCheckedChanged(MaterialCheckbox materialCheckBox, boolean isChecked);

}
