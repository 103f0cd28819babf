package com.ixnora.ttsnote.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/** A dialog showing a given view in a given theme. */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, View content, int themeResId) {
        super(context, themeResId);
        setContentView(content);
    }
}
