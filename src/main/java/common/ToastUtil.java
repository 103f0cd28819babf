package common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.common.IconTextView;
import com.ixnora.ttsnote.views.WechatActivity;

import skin.support.content.res.SkinCompatResources;

/** Toasts and the skin-aware colour, drawable and icon look-ups the screens share. */
public class ToastUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Shows a real Toast on the main thread, whichever thread calls. */
    public static void showToast(final String text) {
        if (text == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TtsNoteApplication.APP_CONTEXT, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(String text) {
        showToast(text);
    }

    public static void showWarning(String text) {
        showToast(text);
    }

    public static void showSuccess(String text) {
        showToast(text);
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToastRes(int resId) {
        showToast(resId);
    }

    public static void show(int resId) {
        showToast(resId);
    }

    public static String getString(int resId) {
        return TtsNoteApplication.APP_CONTEXT.getString(resId);
    }

    public static void debugLog(String s) {
        CommonTools.Log(s);
    }

    /** An empty Intent, to carry a screen's result. */
    public static Intent createIntent(Context context) {
        return new Intent();
    }

    /** Opens the main screen. */
    public static Intent createMainIntent(Context context) {
        return new Intent(context, WechatActivity.class);
    }

    public static int getColor(Context context, int colorRes) {
        return SkinCompatResources.getColor(context, colorRes);
    }

    public static int resolveColor(Context context, int colorRes) {
        return getColor(context, colorRes);
    }

    public static int getThemeColor(Context context) {
        return getColor(context, R.color.colorPrimary);
    }

    public static int getAccentColor(Context context) {
        return getThemeColor(context);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return SkinCompatResources.getDrawable(context, drawableRes);
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        Drawable d = getDrawable(context, drawableRes);
        if (d != null) {
            d = d.mutate();
            d.setTint(getColor(context, colorRes));
        }
        return d;
    }

    /** A vector icon tinted with a colour resource. */
    public static VectorDrawableCompat loadTintedVector(Context context, int drawableRes, int colorRes) {
        return CommonTools.RenderSVG(context, drawableRes, getColor(context, colorRes));
    }

    /** A vector icon in the skin's button colour. */
    public static VectorDrawableCompat loadDrawable(Context context, int drawableRes) {
        return CommonTools.RenderSVG(context, drawableRes);
    }

    public static void setIcon(Context context, ImageButton button, int drawableRes) {
        CommonTools.SetSkinDrawable(context, button, drawableRes);
    }

    /** A tool icon, in the theme colour when selected. */
    public static void applyIcon(IconTextView view, int iconRes, Context context, boolean selected) {
        if (selected) {
            view.setIconTinted(iconRes, getThemeColor(context));
        } else {
            view.setIcon(iconRes);
        }
    }

    /** A rounded button in the theme colour with white text. */
    public static void applyButtonStyle(Button button, Context context) {
        applyThemeBackground(button, context);
    }

    public static void applyThemeBackground(TextView view, Context context) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getThemeColor(context));
        bg.setCornerRadius(CommonTools.dip2px(context, 6));
        view.setBackground(bg);
        view.setTextColor(Color.WHITE);
    }

    /** A type code written as text; 0 when it is not a number. */
    public static int parseType(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** Whether the audio of this text in this voice is already in the cache. */
    public static boolean isCached(int voiceCode, String text) {
        return CommonTools.hasAudioFile(voiceCode, text);
    }
}
