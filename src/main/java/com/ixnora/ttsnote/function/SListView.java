package com.ixnora.ttsnote.function;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of stored functions in LorleRixMain (layout id FuncListView).
 */
public class SListView extends ListView {
    public SListView(Context context) {
        super(context);
    }

    public SListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
