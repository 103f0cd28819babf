/*
 * A plain ListView subclass whose three constructors only pass their arguments to ListView, so it
 * can be created in code or inflated from layout XML.
 */
package com.ixnora.ttsnote.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list of the list screens. */
public class MyListView extends ListView {

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
