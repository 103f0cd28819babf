/*
 * Builds a compound button from an icon and a text label, picking a vertical or horizontal layout
 * from XML attributes and then letting callers swap the icon, label and container background at
 * runtime. Every constructor funnels into the three-argument one, which stores the context and
 * calls initLayout to inflate the layout, look up the children and apply width and click settings.
 * The stored iconAlpha is shared state that the icon-loading methods reapply, so an alpha set once
 * persists across icon changes. The outer view is the click target, while the inner container only
 * mirrors its pressed state.
 */
package com.ixnora.ttsnote.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import common.ToastUtil;

import com.ixnora.ttsnote.R;

import util.DisplayUtil;

public class IconTextView extends LinearLayout {
    private ImageView icon;
    private TextView text;
    /**
     * Read by isChecked and, within this class, written only through setChecked.
     */
    boolean checked = false;
    private ConstraintLayout container;
    private int iconAlpha = 255;
    /**
     * Read by setSolidColorIcon; assigned in the constructor before initLayout runs.
     */
    private Context context;
    public IconTextView(Context context) {
        this(context, null);
    }

    private void initLayout(AttributeSet attrs) {
        // Zero means the attribute was not given: a text id of 0 hides the label and an icon id of
        // 0 hides the image.
        int iconResId = 0;
        int textResId = 0;
        int orientation = LinearLayout.VERTICAL;
        // MATCH_PARENT (-1) is only a sentinel default here; any value not above zero later
        // becomes WRAP_CONTENT.
        int widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
        if (attrs != null) {
            // 属性索引：0 宽度，1 图标，2 方向，3 文字
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
            // Any orientation value other than VERTICAL selects the horizontal layout, and
            // setOrientation below follows the same rule.
            orientation = ta.getInt(2, LinearLayout.VERTICAL);
            iconResId = ta.getResourceId(1, 0);
            textResId = ta.getResourceId(3, 0);
            widthPx = ta.getDimensionPixelSize(0, widthPx);
            ta.recycle();
        }
        if (orientation == LinearLayout.VERTICAL) {
            View.inflate(getContext(), R.layout.widget_icon_text_view_vertical, this);
        } else {
            View.inflate(getContext(), R.layout.widget_icon_text_view, this);
        }
        icon = findViewById(R.id.icon);
        text = findViewById(R.id.text);
        container = findViewById(R.id.container); // 获取容器

        // 清除图标背景（如果有）
        icon.setBackgroundColor(Color.TRANSPARENT);
        // The icon starts empty and transparent, so nothing from the inflated layout shows before
        // the attribute icon is applied.
        icon.setImageDrawable(null);
        String buttonText = "";
        if (textResId != 0) {
            buttonText = getContext().getString(textResId);
        } else {
            findViewById(R.id.text).setVisibility(GONE);
        }
        setOrientation(orientation == LinearLayout.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (iconResId != 0) {
            // The attribute icon is always loaded with the wxt_333 tint; a caller wanting another
            // tint must call setIconWithTint afterwards.
            VectorDrawableCompat drawable = ToastUtil.loadTintedVector(getContext(), iconResId, R.color.wxt_333);
            icon.setImageDrawable(drawable);
        } else {
            icon.setVisibility(GONE);
        }
        // When textResId is 0 the label is hidden and set to an empty string; setText alone will
        // not show it again, so setTextVisible(true) is needed.
        text.setText(buttonText);
        // ===== 容器无任何边距 =====
        setClipChildren(false);
        // With clipping off, children and their backgrounds may draw past this view's bounds and
        // padding.
        setClipToPadding(false);

        ViewGroup.LayoutParams clp = container.getLayoutParams();
        if (clp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) clp;
            mlp.leftMargin = 0;
            mlp.rightMargin = 0;
            mlp.topMargin = 0;
            mlp.bottomMargin = 0;
            mlp.setMarginStart(0);
            mlp.setMarginEnd(0);
        }
        // 宽度：传了就用传的；没传就按内容自适应（WRAP_CONTENT）
        if (widthPx > 0) {
            // Example: a width attribute resolving to 120px gives the container 120px, while an
            // absent attribute keeps -1 and the container wraps its content.
            clp.width = widthPx;
        } else {
            clp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        container.setLayoutParams(clp);

        // 子容器不处理点击态，只跟随父控件的 pressed 等状态
        container.setClickable(false);
        container.setFocusable(false);
        container.setDuplicateParentStateEnabled(true);
        // This outer layout is the click and focus target, so listeners must be registered on it
        // rather than on the container.
        setClickable(true);
        setFocusable(true);
    }

    public void setIconTinted(int drawableId, int color) {
        Drawable drawable = ToastUtil.loadDrawable(getContext(), drawableId);
        if (drawable != null) {
            // mutate gives this drawable its own state, so tinting it does not recolor other uses
            // of the same resource.
            Drawable mutable = drawable.mutate();
            mutable.setTint(color);
            icon.setImageDrawable(mutable);
        }
        // Even when the drawable fails to load, the icon is made visible and keeps its previous
        // image.
        icon.setBackgroundColor(Color.TRANSPARENT);

        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setVisibility(View.VISIBLE);
        icon.setImageAlpha(iconAlpha);
    }

    public void clearContainerBackground() {
        if (container != null) {
            container.setBackgroundResource(android.R.color.transparent);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setIconWithTint(int drawableId, int color) {
        VectorDrawableCompat vector = ToastUtil.loadTintedVector(getContext(), drawableId, color);
        icon.setImageDrawable(vector);
        icon.setBackgroundColor(Color.TRANSPARENT);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setVisibility(View.VISIBLE);
        icon.setImageAlpha(iconAlpha);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        VectorDrawableCompat drawable;
        if (checked) {
            drawable = ToastUtil.loadTintedVector(getContext(), R.drawable.ic_circle_check, R.color.wxt_333);
        } else {
            drawable = ToastUtil.loadTintedVector(getContext(), R.drawable.ic_circle_outline, R.color.wxt_333);
        }
        // Only the image, background and alpha change; visibility and scale type are untouched, so
        // an icon hidden during initLayout stays hidden.
        icon.setImageDrawable(drawable);
        icon.setBackgroundColor(Color.TRANSPARENT);
        icon.setImageAlpha(iconAlpha);
    }

    // 允许外部设置容器背景（可为 null = 透明）
    public void setContainerBackground(Drawable drawable) {
        if (container != null)
            container.setBackground(drawable);
    }

    public void setContainerBackgroundColor(@ColorInt int color) {
        if (container != null)
            container.setBackgroundColor(color);
    }

    public void setContainerBackgroundResource(@DrawableRes int resId) {
        // A resId of 0 is ignored and leaves the current background, unlike
        // setContainerBackground(null), which clears it.
        if (container != null && resId != 0)
            container.setBackgroundResource(resId);
    }

    /**
     * 代码里动态把容器宽度设为 px
     */
    public void setFullWidthPx(int px) {
        // Non-positive values are ignored, so MATCH_PARENT or WRAP_CONTENT cannot be applied here;
        // margins are zeroed the same way as in initLayout.
        if (container == null || px <= 0)
            return;
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.leftMargin = 0;
            mlp.rightMargin = 0;
            mlp.topMargin = 0;
            mlp.bottomMargin = 0;
            mlp.setMarginStart(0);
            mlp.setMarginEnd(0);
        }
        lp.width = px;
        container.setLayoutParams(lp);
    }

    public void setIcon(int resId) {
        setIconWithTint(resId,R.color.wxt_333);
    }

    /** Clears the icon's drawable, tint and background before a new icon is set. */
    public void resetIcon() {
        icon.setImageDrawable(null);
        // Clearing the tint list and background also removes the rectangle drawn by
        // setSolidColorIcon.
        icon.setImageTintList(null);
        icon.setBackground(null);
    }

    public void setIconAlpha(@FloatRange(from = 0.0, to = 1.0) float alpha) {
        // Example: 0.5 becomes round(127.5) = 128, 1.5 clamps to 255 and -0.2 to 0; the stored
        // value is reused by later icon setters.
        float clamped = Math.max(0f, Math.min(1f, alpha));
        iconAlpha = Math.round(clamped * 255f);
        if (icon != null) {
            icon.setImageAlpha(iconAlpha);
        }
    }

    public void setIconWithDefaultTint(int drawableId) {
        VectorDrawableCompat vector = ToastUtil.loadDrawable(getContext(), drawableId);
        icon.setImageDrawable(vector);
        icon.setBackgroundColor(Color.TRANSPARENT);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setVisibility(View.VISIBLE);
        icon.setImageAlpha(iconAlpha);
    }

    public void setSolidColorIcon(int colorRes) {
        if (icon == null)
            return;

        // Corner and stroke sizes come from DisplayUtil.getDimenPx with 3 and 1, and the stroke
        // colour is fixed to border_crimson whatever colorRes is.
        int cornerPx = DisplayUtil.getDimenPx(context, 3);
        int strokePx = DisplayUtil.getDimenPx(context, 1);
        int strokeColor = ContextCompat.getColor(context, R.color.border_crimson);

        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        // colorRes is a color resource id resolved here, not a packed ARGB value.
        d.setColor(ContextCompat.getColor(context, colorRes));

        d.setCornerRadius(cornerPx);
        d.setStroke(strokePx, strokeColor);
        // 清掉原图标，避免冲突
        icon.setImageDrawable(null);

        // The rectangle is the ImageView's background, so it fills the view bounds; iconAlpha
        // stays unchanged, and the next icon setter replaces this background with transparent and
        // restores the stored alpha.
        icon.setBackground(d);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setVisibility(View.VISIBLE);

        // 小矩形不要受全局 alpha 影响（保证看得见）
        icon.setImageAlpha(255);
    }

    public void setText(String txt_ok) {
        text.setText(txt_ok);
    }

    public void setTextColor(int color) {
        text.setTextColor(color);
    }
    public void setTextSize(float sizeSp) {
        // TextView.setTextSize(float) interprets the value in scaled pixels.
        text.setTextSize(sizeSp);
    }
    public void setTextVisible(boolean visible) {
        if (text != null) {
            text.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public IconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be stored before initLayout, because later setters such as
        // setSolidColorIcon read this field.
        this.context = context;
        initLayout(attrs);
    }
}
