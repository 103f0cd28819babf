/*
 * Stand-in for the popup library that the app renamed into com.ixnora.xpopup (no registry serves
 * it under that name): the common base of its popups. show() lays a full-screen overlay over the
 * Activity's content: a dim backdrop that swallows touches, holding the popup's content. A tap on
 * the backdrop or the back key dismisses it, when popupInfo allows.
 */
package com.ixnora.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import graphics.ShapeUtil;

public abstract class BasePopupView extends FrameLayout {
    private static final int DARK_BACKGROUND = 0xFF2B2B2B;
    private static final int LIGHT_BACKGROUND = 0xFFFFFFFF;

    /** Set by ListDialog.DialogBuilder before show(); a popup shown directly keeps the defaults. */
    public PopupInfo popupInfo;

    /** Holds the impl view; it is what gets positioned, bounded in width and themed. */
    private final FrameLayout contentView;
    private View implView;
    private OnBackPressedCallback backCallback;
    private boolean touchStartedOutside;

    public BasePopupView(Context context) {
        super(context);
        popupInfo = new PopupInfo(context);
        setBackgroundColor(0x7F000000);
        // Above any raised view of the Activity, so it is drawn and touched first; no shadow.
        setOutlineProvider(null);
        setTranslationZ(10000f);
        setFocusable(true);
        setFocusableInTouchMode(true);
        contentView = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int mode = MeasureSpec.getMode(widthMeasureSpec);
                int maxWidth = BasePopupView.this.getMaxWidth();
                if (maxWidth > 0 && width > maxWidth) {
                    width = maxWidth;
                }
                // A content layout asking for match_parent gets the whole bounded width.
                View child = getChildCount() > 0 ? getChildAt(0) : null;
                if (child != null && child.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
                    mode = MeasureSpec.EXACTLY;
                }
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, mode), heightMeasureSpec);
            }
        };
        addView(contentView);
    }

    /** The layout of the popup's content. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Inflates getImplLayoutId(); popups built in code override this. */
    protected View createImplView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(getImplLayoutId(), parent, false);
    }

    /** Where the content sits in the overlay: centred unless a subclass says otherwise. */
    protected FrameLayout.LayoutParams createContentParams() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /** Creation step, run once the content is inflated. */
    protected void onCreate() {
    }

    /** Theming step, run after creation. */
    protected void initPopupStyle() {
        applyPopupTheme();
    }

    private void applyPopupTheme() {
        if (popupInfo.isDarkTheme) {
            applyDarkTheme();
        } else {
            applyLightTheme();
        }
    }

    /** Dark theme: a dark rounded background behind the content. */
    protected void applyDarkTheme() {
        contentView.setBackground(createBackground(DARK_BACKGROUND));
    }

    /** Light theme: a white rounded background behind the content. */
    protected void applyLightTheme() {
        contentView.setBackground(createBackground(LIGHT_BACKGROUND));
    }

    Drawable createBackground(int color) {
        return ShapeUtil.createDrawable(color, popupInfo.borderRadius);
    }

    /** Text colour for content built in code, following the theme. */
    protected int getThemeTextColor() {
        return popupInfo.isDarkTheme ? 0xFFEEEEEE : 0xFF333333;
    }

    protected int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Widest the content may be, in px; 0 means no limit. */
    protected int getMaxWidth() {
        return popupInfo.maxWidth;
    }

    /** Called once the popup has been taken off the screen. */
    protected void onDismiss() {
    }

    /** The content inflated from getImplLayoutId(), or null before the first show(). */
    public View getPopupImplView() {
        return implView;
    }

    /** The holder of the impl view inside the overlay. */
    protected View getPopupContentView() {
        return contentView;
    }

    /** Builds the content on first use and lays the popup over the Activity the context belongs to. */
    public BasePopupView show() {
        if (getParent() != null) {
            return this;
        }
        Activity activity = findActivity(getContext());
        if (activity == null) {
            throw new IllegalStateException("A popup needs an Activity context");
        }
        if (activity.isFinishing()) {
            return this;
        }
        if (implView == null) {
            implView = createImplView(contentView);
            contentView.addView(implView);
            onCreate();
            initPopupStyle();
        }
        contentView.setLayoutParams(createContentParams());
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestFocus();
        if (activity instanceof ComponentActivity) {
            // Back reaches the Activity when focus is outside the popup; the newest popup answers.
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onBackKey();
                }
            };
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(backCallback);
        }
        if (popupInfo.autoShowKeyboard) {
            showKeyboard();
        }
        return this;
    }

    /** Takes the popup off the screen; does nothing when it is not showing. */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        View focused = findFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        parent.removeView(this);
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        if (popupInfo.destroyOnDismiss) {
            contentView.removeAllViews();
            implView = null;
        }
        onDismiss();
    }

    private void onBackKey() {
        if (popupInfo.dismissOnBack) {
            dismiss();
        }
    }

    /** Back keys stop here while focus is inside the popup, so the Activity never sees them. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                onBackKey();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Gets every touch the content does not take, so nothing behind the popup reacts. A tap that
     * starts and ends outside the content dismisses, when allowed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean outside = event.getX() < contentView.getX() || event.getX() >= contentView.getX() + contentView.getWidth()
                || event.getY() < contentView.getY() || event.getY() >= contentView.getY() + contentView.getHeight();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchStartedOutside = outside;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (touchStartedOutside && outside && popupInfo.dismissOnOutside) {
                dismiss();
            }
            touchStartedOutside = false;
        }
        return true;
    }

    private void showKeyboard() {
        EditText input = findEditText(implView);
        if (input == null) {
            return;
        }
        input.requestFocus();
        input.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
