package com.ixnora.ttsnote.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line text that scrolls sideways (marquee) while its row is the one being read. */
public class TextViewScroll extends TextView {

    /** Scroll type 3: scroll without end while active. */
    public static final int SCROLL_FOREVER = 3;

    private int mScrollType;

    public TextViewScroll(Context context) {
        super(context);
    }

    public TextViewScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollType(int type) {
        mScrollType = type;
        setSingleLine(true);
        setMarqueeRepeatLimit(type == SCROLL_FOREVER ? -1 : 1);
    }

    public void setScrollStatus(boolean scrolling) {
        setEllipsize(scrolling ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        setSelected(scrolling);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /** Marquee runs only on a focused or selected view; this keeps it running while selected. */
    @Override
    public boolean isFocused() {
        return isSelected() && mScrollType == SCROLL_FOREVER || super.isFocused();
    }
}
