/*
 * A FrameLayout that shows a word's meaning in a TextView of at most two lines, drawn as a rounded
 * bubble with a triangular arrow above or below the body. Size, alpha and colours come from
 * PreferenceStore, with optional per-bubble colour overrides; size is fixed at construction, while
 * colours are reapplied by refreshConfiguredAlpha. Callers set the bubble's position and then call
 * setAnchorPoint, which picks the arrow side and clamps the arrow's x; the getters then report the
 * arrow tip, body bottom, occupied rect and placement height in parent coordinates for layout and
 * debug views. It also carries a key, a note, anchor values and a user-positioned flag on behalf
 * of callers.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnora.ttsnote.models.Note;

import prefs.PreferenceStore;

import util.Logger;

public final class WordMeaningBubble extends FrameLayout {
    /**
     * Defaults used when no preference is stored; preferences hold them as percents, here 92 and
     * 100.
     */
    public static final float DEFAULT_ALPHA = 0.92f;
    public static final float DEFAULT_SCALE = 1.00f;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrowPath = new Path();
    private final RectF bodyRect = new RectF();
    private final TextView textView;
    private final float cornerRadius;
    /**
     * Reserved as extra padding on both top and bottom, so the arrow can be drawn on either side
     * without changing the bubble's size.
     */
    private final float arrowHeight;
    private final float arrowHalfWidth;
    /**
     * Stored by setAnchor for callers through the getters only; drawing uses arrowCenterX from
     * setAnchorPoint instead.
     */
    private int anchorX;
    private int anchorY;
    private int anchorTopY;
    private String bubbleKey = "";
    private Note overlayNote;
    /**
     * True when the configured alpha is effectively zero; the body and arrow are then stroked
     * instead of filled.
     */
    private boolean outlineOnly;
    private boolean arrowOnTop;
    /**
     * Measured in this view's local coordinates.
     */
    private float arrowCenterX;
    private boolean userPositioned;
    private boolean activeState;
    private Integer overrideBgColor = null;
    private Integer overrideTextColor = null;

    public WordMeaningBubble(Context context) {
        super(context);
        setWillNotDraw(false);

        // The scale is read once, so later preference changes do not resize an existing bubble;
        // refreshConfiguredAlpha updates colours only.
        float scale = getConfiguredScale();
        int horizontalPadding = Logger.dpToPx(context, Math.round(4f * scale));
        int verticalPadding = Logger.dpToPx(context, Math.round(4f * scale));
        cornerRadius = Logger.dpToPx(context, Math.round(12f * scale));
        arrowHeight = Logger.dpToPx(context, Math.round(10f * scale));
        arrowHalfWidth = Logger.dpToPx(context, Math.round(9f * scale));
        // Top and bottom padding both include arrowHeight, so the body height is the same
        // whichever side the arrow is on.
        setPadding(horizontalPadding, verticalPadding + (int) arrowHeight, horizontalPadding, verticalPadding + (int) arrowHeight);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, Logger.dpToPx(context, 1f)));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * scale);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int minMaxWidth = Logger.dpToPx(context, Math.round(56f * scale));
        // The text width limit is a fifth of the screen width times the scale, but never below
        // 56dp scaled: a 1080px screen at scale 0.9 gives 194px when that exceeds the minimum.
        int maxMaxWidth = Math.max(minMaxWidth, Math.round((screenWidth * scale) / 5f));
        textView.setMaxWidth(maxMaxWidth);
        textView.setSingleLine(false);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        int textHorizontal = Logger.dpToPx(context, Math.round(6f * scale));
        int textVertical = Logger.dpToPx(context, Math.round(4f * scale));
        textView.setPadding(textHorizontal, textVertical, textHorizontal, textVertical);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Colours are applied only once the text view exists, since refreshConfiguredAlpha sets
        // its text colour.
        refreshConfiguredAlpha();
    }

    private int resolveTextColor(boolean darkMode, float alpha, boolean activeState) {
        // 0 means no colour is set, from either the override or the preference.
        int configuredColor = overrideTextColor != null ? overrideTextColor : PreferenceStore.getInt(PreferenceStore.KEY_BUBBLE_TEXT_COLOR, 0);
        // In outline mode the text sits on the page itself, so an unset colour falls back to white
        // on dark themes and black otherwise.
        if (alpha <= 0.001f) {
            if (configuredColor == 0) {
                return darkMode ? Color.WHITE : Color.BLACK;
            }
            return configuredColor;
        }

        // The active state replaces even a configured colour with a highlight blue chosen by
        // theme.
        if (configuredColor != 0) {
            return activeState ? (darkMode ? 0xFF1565C0 : 0xFF8FD3FF) : configuredColor;
        }

        // With no colour set, the inactive colours match getDefaultTextColor for each theme.
        if (darkMode) {
            return activeState ? 0xFF1565C0 : 0xFF000000;
        }

        return activeState ? 0xFF8FD3FF : 0xFFF4F7FB;
    }

    public static float getConfiguredAlpha() {
        int alphaPercent = PreferenceStore.getInt(PreferenceStore.KEY_BUBBLE_ALPHA, Math.round(DEFAULT_ALPHA * 100f));
        // Stored as a percent and clamped to 0..1, so 150 gives 1.
        return Math.max(0f, Math.min(alphaPercent / 100f, 1f));
    }

    public static int getConfiguredBgColor(Context context) {
        // 0 means no custom colour, so fully transparent black cannot be chosen as a custom
        // colour.
        int configGiven = PreferenceStore.getInt(PreferenceStore.KEY_BUBBLE_BG_COLOR, 0);
        if (configGiven != 0) {
            return configGiven;
        }
        return getDefaultBgColor(context);
    }

    public static float getConfiguredScale() {
        int scalePercent = PreferenceStore.getInt(PreferenceStore.KEY_BUBBLE_SCALE, Math.round(DEFAULT_SCALE * 100f));
        // The stored percent is multiplied by 0.9 and clamped to 0.7..1.6: the default 100 gives
        // 0.9, 60 gives 0.7, and 200 gives 1.6.
        float scale = Math.max(0.7f, Math.min((scalePercent / 100f) * 0.9f, 1.6f));
        return scale;
    }

    public static int getConfiguredTextColor(Context context) {
        int configGiven = PreferenceStore.getInt(PreferenceStore.KEY_BUBBLE_TEXT_COLOR, 0);
        if (configGiven != 0) {
            return configGiven;
        }

        return getDefaultTextColor(context);
    }

    public static int getDefaultBgColor(Context context) {
        // Dark themes get a light bubble and light themes a dark one.
        return PreferenceStore.isDarkTheme(context) ? 0xFFFFFFFF : 0xFF1F2A37;
    }

    public static int getDefaultTextColor(Context context) {
        return PreferenceStore.isDarkTheme(context) ? 0xFF000000 : 0xFFF4F7FB;
    }

    public static boolean hasCustomBgColor() {
        return PreferenceStore.getInt(PreferenceStore.KEY_BUBBLE_BG_COLOR, 0) != 0;
    }

    public static boolean hasCustomTextColor() {
        return PreferenceStore.getInt(PreferenceStore.KEY_BUBBLE_TEXT_COLOR, 0) != 0;
    }

    /**
     * Writes the body rect in parent coordinates, dropping the arrowHeight band on the arrow's
     * side only; the view's scale is ignored, and a null out leaves nothing written.
     */
    public void appendOccupiedRect(RectF out) {
        if (out == null) {
            return;
        }
        float left = getX();
        float top = getY();
        float right = left + getWidth();
        float bottom = top + getHeight();
        if (arrowOnTop) {
            top += arrowHeight;
        } else {
            bottom -= arrowHeight;
        }
        out.set(left, top, right, bottom);
    }

    public int getAnchorX() {
        return anchorX;
    }

    public float getArrowTipHostY() {
        // Falls back to the measured height before layout; with no height at all, the view top is
        // returned.
        int height = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        if (height <= 0) {
            return getY();
        }
        return arrowOnTop
                ? getY()
                : (getY() + height);
    }

    public float getVisibleBodyBottomHostY() {
        int height = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        if (height <= 0) {
            return getY();
        }
        // With the arrow on top the body reaches the view bottom; otherwise it ends arrowHeight
        // above it.
        return arrowOnTop
                ? (getY() + height)
                : (getY() + height - arrowHeight);
    }

    public int getAnchorY() {
        return anchorY;
    }

    public int getAnchorTopY() {
        return anchorTopY;
    }

    public boolean isArrowOnTop() {
        return arrowOnTop;
    }

    public float getMinArrowCenterX() {
        int inset = Logger.dpToPx(getContext(), 2f);
        // Keeps the whole arrow base at least 2dp inside the left padding: padding 10, half width
        // 9 and inset 2 give a minimum centre of 21.
        return getPaddingLeft() + arrowHalfWidth + inset;
    }

    public float getMaxArrowCenterX() {
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int inset = Logger.dpToPx(getContext(), 2f);
        // The right-hand counterpart of the minimum, which uses the measured width before layout.
        return width - getPaddingRight() - arrowHalfWidth - inset;
    }

    /**
     * Returns the height minus any padding on the word's side beyond an overlap of 4dp times the
     * scale, and never less than 24dp. With height 100, top padding 30 and overlap 4, placing
     * above gives 74. An unmeasured bubble reports 36dp.
     */
    public int getPlacementHeight(boolean placeAbove) {
        int height = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        if (height <= 0) {
            return Logger.dpToPx(getContext(), 36f);
        }
        float scale = getConfiguredScale();
        int overlap = Logger.dpToPx(getContext(), Math.round(4f * scale));
        int safeHeight = placeAbove
                ? height - Math.max(0, getPaddingTop() - overlap)
                : height - Math.max(0, getPaddingBottom() - overlap);
        return Math.max(safeHeight, Logger.dpToPx(getContext(), 24f));
    }

    public String getBubbleKey() {
        return bubbleKey;
    }

    public Note getOverlayNote() {
        return overlayNote;
    }

    public boolean isUserPositioned() {
        return userPositioned;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arrow side decides which arrowHeight band is left out of the body.
        float bodyTop = arrowOnTop ? arrowHeight : 0f;
        float bodyBottom = arrowOnTop ? getHeight() : (getHeight() - arrowHeight);
        bodyRect.set(0f, bodyTop, getWidth(), bodyBottom);
        if (outlineOnly) {
            canvas.drawRoundRect(bodyRect, cornerRadius, cornerRadius, strokePaint);
        } else {
            canvas.drawRoundRect(bodyRect, cornerRadius, cornerRadius, fillPaint);
        }

        // The arrow base starts one pixel inside the body, so the triangle and body overlap
        // instead of meeting exactly at an edge.
        float attachY = arrowOnTop ? (bodyRect.top + 1f) : (bodyRect.bottom - 1f);
        float tipY = arrowOnTop ? (bodyRect.top - arrowHeight) : (bodyRect.bottom + arrowHeight);
        arrowPath.reset();
        arrowPath.moveTo(arrowCenterX - arrowHalfWidth, attachY);
        arrowPath.lineTo(arrowCenterX, tipY);
        arrowPath.lineTo(arrowCenterX + arrowHalfWidth, attachY);
        arrowPath.close();
        canvas.drawPath(arrowPath, outlineOnly ? strokePaint : fillPaint);
    }

    public void refreshConfiguredAlpha() {
        boolean darkMode = PreferenceStore.isDarkTheme(getContext());
        float alpha = getConfiguredAlpha();
        // Alpha at or below 0.001 switches the bubble to outline mode.
        outlineOnly = alpha <= 0.001f;
        int fillAlpha = Math.max(0, Math.min(Math.round(alpha * 255f), 255));
        int bgColor = overrideBgColor != null ? overrideBgColor : getConfiguredBgColor(getContext());
        // The stroke uses the override if present, otherwise the custom background colour,
        // otherwise a theme grey or dark slate.
        int strokeColor = overrideBgColor != null
                ? overrideBgColor
                : hasCustomBgColor() ? getConfiguredBgColor(getContext()) : darkMode
                ? 0xFFB0B8C4
                : 0xFF1F2A37;
        fillPaint.setColor(bgColor);
        strokePaint.setColor(strokeColor);
        // Must follow setColor, which replaces the paint's alpha with the colour's own.
        fillPaint.setAlpha(fillAlpha);
        if (textView != null) {
            textView.setAlpha(1f);
            textView.setTextColor(resolveTextColor(darkMode, alpha, activeState));
        }
        // The view itself stays opaque, so translucency comes only from the fill and the text
        // stays fully visible.
        setAlpha(1f);
        invalidate();
    }

    public void setActiveState(boolean activeState) {
        // Does nothing when the state is unchanged; only the text colour depends on the active
        // state.
        if (this.activeState == activeState) {
            return;
        }

        this.activeState = activeState;

        float alpha = getConfiguredAlpha();

        boolean darkMode = PreferenceStore.isDarkTheme(getContext());
        textView.setTextColor(resolveTextColor(darkMode, alpha, activeState));
    }

    public void setAnchor(int anchorX, int anchorY) {
        setAnchor(anchorX, anchorY, anchorY);
    }

    public void setAnchor(int anchorX, int anchorY, int anchorTopY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        // Clamped so the top anchor never lies below anchorY.
        this.anchorTopY = Math.min(anchorTopY, anchorY);
    }

    /**
     * anchorX minus anchorOffsetX gives the arrow's local x. The arrow goes on top when anchorY is
     * no lower than arrowMaxY plus half the bubble's height. The x is clamped between the min and
     * max centres: with 20 and 180, a local 250 becomes 180. If the bubble is too narrow for that
     * range, the arrow is centred. The bubble should be measured before this call.
     */
    public void setAnchorPoint(float anchorX, float anchorY, float anchorOffsetX, float arrowMaxY) {
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int height = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        float localArrowX = anchorX - anchorOffsetX;
        float minArrowX = getMinArrowCenterX();
        float maxArrowX = getMaxArrowCenterX();
        arrowOnTop = anchorY <= (arrowMaxY + (height / 2f));
        if (maxArrowX <= minArrowX) {
            arrowCenterX = width / 2f;
        } else {
            arrowCenterX = Math.max(minArrowX, Math.min(localArrowX, maxArrowX));
        }
        invalidate();
    }

    public void setBubbleKey(String bubbleKey) {
        // A null key is stored as "", so getBubbleKey never returns null.
        this.bubbleKey = bubbleKey == null ? "" : bubbleKey;
    }

    public void setMeaningText(String text) {
        textView.setText(text);
    }

    public void setOverlayNote(Note overlayNote) {
        this.overlayNote = overlayNote;
    }

    public void setOverrideColors(Integer bgColor, Integer textColor) {
        overrideBgColor = bgColor;
        overrideTextColor = textColor;
        // Reapplies colours at once; passing null restores the preference colours for that part.
        refreshConfiguredAlpha();
    }

    public void setUserPositioned(boolean userPositioned) {
        this.userPositioned = userPositioned;
    }
}
