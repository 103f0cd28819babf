/*
 * Stand-in for the popup library's drawable helper, renamed into graphics.ShapeUtil: solid
 * rounded-rectangle backgrounds.
 */
package graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class ShapeUtil {
    private ShapeUtil() {
    }

    /** A solid rectangle of the colour with every corner rounded by radius px. */
    public static Drawable createDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** Same, with each corner's radius given: top-left, top-right, bottom-right, bottom-left. */
    public static Drawable createRoundRectDrawable(int color, float tl, float tr, float br, float bl) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        return drawable;
    }
}
