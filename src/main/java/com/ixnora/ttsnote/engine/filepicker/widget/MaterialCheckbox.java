package com.ixnora.ttsnote.engine.filepicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The check box of the file picker's rows.
 */
public class MaterialCheckbox extends CheckBox {

    public MaterialCheckbox(Context context) {
        super(context);
    }

    public MaterialCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
