// Stand-in for FBReader's ColorProfile: the persistent wallpaper and colours of a named profile
// ("defaultLight" or "defaultDark"). Defaults: light grey page with black text, and black page
// with light grey text; no wallpaper.
package org.geometerplus.fbreader.fbreader.options;

import org.geometerplus.zlibrary.core.options.ZLColorOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.core.util.ZLColor;

import java.util.HashMap;
import java.util.Map;

public class ColorProfile {
    public static final String DAY = "defaultLight";
    public static final String NIGHT = "defaultDark";

    private static final Map<String, ColorProfile> profiles = new HashMap<>();

    public final ZLStringOption WallpaperOption;
    public final ZLColorOption BackgroundOption;
    public final ZLColorOption RegularTextOption;

    private ColorProfile(String name) {
        boolean night = NIGHT.equals(name);
        WallpaperOption = new ZLStringOption("Colors", name + ":Wallpaper", "");
        BackgroundOption = new ZLColorOption("Colors", name + ":Background",
                night ? new ZLColor(0, 0, 0) : new ZLColor(224, 224, 224));
        RegularTextOption = new ZLColorOption("Colors", name + ":Text",
                night ? new ZLColor(192, 192, 192) : new ZLColor(0, 0, 0));
    }

    public static synchronized ColorProfile get(String name) {
        ColorProfile profile = profiles.get(name);
        if (profile == null) {
            profile = new ColorProfile(name);
            profiles.put(name, profile);
        }
        return profile;
    }
}
