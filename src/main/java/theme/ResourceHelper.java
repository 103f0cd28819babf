/*
 * Looks up colours and drawables by resource id through SkinCompatResources, so callers get the
 * value of the skin in use.
 */
package theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

import skin.support.content.res.SkinCompatResources;

/** Colours and drawables of the current skin. */
public class ResourceHelper {

    public static int getColor(Context context, int colorRes) {
        return SkinCompatResources.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return SkinCompatResources.getDrawable(context, drawableRes);
    }
}
