/*
 * Centered popup that places a caller-supplied view under an optional title inside its layout's
 * container frame. The title is read only in onCreate, so setTitle must be called before the popup
 * is created for the title to show.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.core.CenterPopupView;

public class ViewPopup extends CenterPopupView {
    private final View contentView;
    private String title = "";

    public ViewPopup(Context context, View contentView) {
        super(context);
        this.contentView = contentView;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        TextView titleTv = findViewById(R.id.popup_title);
        FrameLayout contentContainer = findViewById(R.id.fl_popup_container);

        if (title.isEmpty()) titleTv.setVisibility(GONE);
        else {
            titleTv.setVisibility(VISIBLE);
            titleTv.setText(title);
        }

        // A view can have only one parent, so it is detached from any previous parent before
        // addView.
        if (contentView.getParent() instanceof ViewGroup)
            ((ViewGroup) contentView.getParent()).removeView(contentView);

        contentContainer.removeAllViews();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        contentContainer.addView(contentView, lp);
    }

    public void setTitle(String title) {
        // null is stored as an empty string, which hides the title view in onCreate.
        this.title = title == null ? "" : title;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.xpopup_view_center_impl_confirm;
    }
}
