/*
 * Shows a single PopupWindow listing the annotation stroke colors from NoteAnnotationView, marks
 * the one equal to the normalized current color with a check, and hands a tapped color to the
 * listener. The static popupWindow field tracks the open window: show first dismisses any earlier
 * one, and each window's dismiss listener clears the field only while it still refers to that
 * window. The popup opens below or above the anchor depending on how much screen space is above
 * it.
 */
package com.ixnora.ttsnote.views.popup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.NoteAnnotationView;

public final class AnnotationColorPalettePopup {
    private static PopupWindow popupWindow;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public static void show(Activity activity,
                            View anchorView,
                            int currentColor,
                            OnColorSelectedListener listener) {
        if (activity == null || anchorView == null || listener == null) return;
        dismiss();
        // The current color is normalized the same way as the palette entries, so the equality
        // test in the loop can mark the matching row.
        final int selectedColor = NoteAnnotationView.normalizeStrokeColor(currentColor);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
        content.setBackgroundResource(R.drawable.popup_note_function_menu_bg);
        content.setElevation(dp(activity, 8));

        int width = dp(activity, 148);
        int paletteSize = NoteAnnotationView.getPaletteSize();
        // Dividers go only between rows, so a palette of four colors gets three dividers.
        for (int i = 0; i < paletteSize; i++) {
            int color = NoteAnnotationView.getPaletteColor(i);
            LinearLayout item = createColorItem(activity,
                    activity.getString(NoteAnnotationView.getPaletteLabelRes(i)),
                    color,
                    color == selectedColor);
            // The popup is closed before the listener runs, so the listener may open another popup
            // without the two overlapping.
            item.setOnClickListener(v -> {
                dismiss();
                listener.onColorSelected(color);
            });
            content.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(activity, 46)));
            if (i < paletteSize - 1) {
                View divider = new View(activity);
                divider.setBackgroundColor(0x12000000);
                content.addView(divider, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1));
            }
        }

        // The width is capped at 148dp and the height is unbounded to get the content's natural
        // size. The popup then uses at least 148dp of width and exactly the measured height.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = Math.max(content.getMeasuredWidth(), width);
        int popupHeight = content.getMeasuredHeight();
        PopupWindow currentPopup = new PopupWindow(content, popupWidth, popupHeight, true);
        currentPopup.setOutsideTouchable(true);
        currentPopup.setFocusable(true);
        // A BitmapDrawable with no bitmap draws nothing, so only the content's own rounded
        // background is visible.
        currentPopup.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        currentPopup.setOnDismissListener(() -> {
            // Without this identity check a late dismiss callback from an older window could clear
            // the field while a newer popup is open.
            if (popupWindow == currentPopup) {
                popupWindow = null;
            }
        });
        popupWindow = currentPopup;

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // When the popup is wider than the anchor, the negative offset aligns their right edges.
        // For example a 100px anchor and 300px popup give -200, and a wider anchor gives 0.
        int xOffset = Math.min(0, anchorView.getWidth() - popupWidth);
        // Show below the anchor when there is no room above it
        int yOffset = location[1] < popupHeight + dp(activity, 24)
                ? dp(activity, 8)
                : -anchorView.getHeight() - popupHeight - dp(activity, 10);
        currentPopup.showAsDropDown(anchorView, xOffset, yOffset, Gravity.START);
    }

    public static void dismiss() {
        // The field is cleared before dismissing, and calling this with no popup open does
        // nothing.
        PopupWindow currentPopup = popupWindow;
        if (currentPopup == null) return;
        popupWindow = null;
        currentPopup.dismiss();
    }

    private static LinearLayout createColorItem(Activity activity, String label, int color, boolean selected) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);

        GradientDrawable background = new GradientDrawable();
        // A fully transparent fill with rounded corners gives the row a shape without a visible
        // color.
        background.setColor(0x00FFFFFF);
        background.setCornerRadius(dp(activity, 14));
        item.setBackground(background);

        View swatch = new View(activity);
        GradientDrawable swatchDrawable = new GradientDrawable();
        swatchDrawable.setShape(GradientDrawable.OVAL);
        swatchDrawable.setColor(color);
        swatchDrawable.setStroke(dp(activity, 1), 0x11FFFFFF);
        swatch.setBackground(swatchDrawable);
        item.addView(swatch, new LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)));

        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextSize(16);
        text.setTextColor(0xFF3A3A3A);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        textParams.leftMargin = dp(activity, 12);
        item.addView(text, textParams);

        TextView check = new TextView(activity);
        check.setText("\u2713");
        check.setTextSize(18);
        check.setTextColor(0xFFF1B82B);
        // INVISIBLE keeps the check's space in unselected rows, so labels line up across the list.
        check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        item.addView(check, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return item;
    }

    private static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel, for example 8dp at density 2.75 gives 22px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
