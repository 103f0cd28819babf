/*
 * Lets the user edit how books look: light or dark colour profile, one of six asset wallpapers or
 * none, text and background colours, and base font size. Every choice is written straight into the
 * shared ColorProfile and ViewOptions option objects, and refreshPreview redraws a sample text
 * view and two colour swatches from those stored values. The wallpaper radio buttons are gathered
 * by walking optionsContainer, and checkRadioButton keeps exactly one of them checked. Two flags,
 * ignoreThemeChanges and listenForChanges, stay off while the screen sets up or resets itself.
 * Listeners only act on changes while these flags are true.
 */
package com.ixnora.ttsnote.activity;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.CompoundButtonCompat;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.LorleRixActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import prefs.PreferenceStore;
import org.geometerplus.fbreader.fbreader.options.ColorProfile;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.ui.android.util.ZLAndroidColorUtil;
import util.Logger;

/**
 * 书籍主题设置界面。
 * 设置选项包括预览背景颜色、预览文字颜色、白天或夜间选项、预览壁纸图案。
 */
public class BookThemeSettingsActivity extends AppCompatActivity {

    /**
     * Pairs a wallpaper radio button id with the light and dark asset paths of the same pattern,
     * so a stored path can be swapped for the variant that matches the active profile.
     */
    private static final class WallpaperTheme {
        final int themeId;
        final String lightPath;
        final String darkPath;

        WallpaperTheme(int themeId, String lightPath, String darkPath) {
            this.themeId = themeId;
            this.lightPath = lightPath;
            this.darkPath = darkPath;
        }

        /**
         * Matches either variant, so a saved path is recognised whichever profile stored it.
         */
        boolean matchesWallpaper(String wallpaperPath) {
            return lightPath.equals(wallpaperPath) || darkPath.equals(wallpaperPath);
        }

        String getWallpaperPath(boolean dark) {
            return dark ? darkPath : lightPath;
        }
    }

    /**
     * Wallpaper table used by every lookup. A radio id missing from it, such as the no-wallpaper
     * button, makes findThemeById return null, and applyWallpaperById then stores an empty path.
     */
    private static final WallpaperTheme[] wallpaperThemes = new WallpaperTheme[] {
        new WallpaperTheme(R.id.opt_theme_parchment, "wallpapers/sepia.jpg", "wallpapers/sepia_dark.jpg"),
        new WallpaperTheme(R.id.opt_theme_graywool, "wallpapers/hardpaper.jpg", "wallpapers/hardpaper_dark.jpg"),
        new WallpaperTheme(R.id.opt_theme_metalbrush, "wallpapers/leather.jpg", "wallpapers/leather_dark.jpg"),
        new WallpaperTheme(R.id.opt_theme_bluesky, "wallpapers/sand.jpg", "wallpapers/sand_dark.jpg"),
        new WallpaperTheme(R.id.opt_theme_mossywet, "wallpapers/wood.jpg", "wallpapers/wood_dark.jpg"),
        new WallpaperTheme(R.id.opt_theme_noble_flow, "wallpapers/metal.jpg", "wallpapers/metal_dark.jpg")
    };

    private final ViewOptions viewOptions = new ViewOptions();
    /**
     * Name of the ColorProfile being edited. It starts as "defaultDark", and initViews replaces it
     * with the stored profile before any option is read.
     */
    private String colorProfileName = "defaultDark";
    private RadioGroup themeRadioGroup;
    private ViewGroup optionsContainer;
    private TextView previewText;
    private View backgroundPreview;
    private View textPreview;
    private AppCompatSeekBar fontSizeSeekBar;
    private TextView fontSizeValue;
    /**
     * Bitmap now shown behind previewText. It is kept so that clearWallpaperBitmap can recycle it
     * when it is replaced or when the activity is destroyed.
     */
    private Bitmap wallpaperBitmap;
    /**
     * Despite its name, true means theme radio changes are handled: onThemeGroupChanged returns
     * early while it is false.
     */
    private boolean ignoreThemeChanges;
    /**
     * Read by onThemeRadioClick before it applies a wallpaper. switchTheme and resetToDefaults
     * clear it while they re-check buttons in code.
     */
    private boolean listenForChanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_theme_settings);
        // Result code 2 is set up front, so the caller gets it however the screen is closed.
        setResult(2);
        setupToolbar();
        initViews();
        // Runs after initViews and only replaces the backgrounds of the cont_bg and cont_fg host
        // panels, not the swatch views that refreshPreview paints.
        setupPreviewBackgrounds();
    }

    @Override
    protected void onDestroy() {
        clearWallpaperBitmap();
        super.onDestroy();
    }

    private void setupPreviewBackgrounds() {
        View backgroundHost = findViewById(R.id.cont_bg);
        View textHost = findViewById(R.id.cont_fg);
        GradientDrawable panel = createPanelDrawable();

        if (backgroundHost != null) {
            backgroundHost.setBackground(panel);
            backgroundHost.setClipToOutline(true);
        }

        if (textHost != null) {
            // The second panel is a mutated copy from the constant state, so changes to one host's
            // drawable cannot show on the other. A fresh drawable is built if no constant state is
            // available.
            Drawable secondaryPanel = panel.getConstantState() != null
                ? panel.getConstantState().newDrawable().mutate()
                : createPanelDrawable();
            textHost.setBackground(secondaryPanel);
            textHost.setClipToOutline(true);
        }
    }

    private GradientDrawable createPanelDrawable() {
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setShape(GradientDrawable.RECTANGLE);
        // Panel colours follow the app's night-mode preference, not the colour profile chosen on
        // this screen.
        boolean darkTheme = PreferenceStore.isNightMode(this);
        panelBackground.setCornerRadius(Logger.dpToPx(this, 14.0f));
        if (darkTheme) {
            panelBackground.setColor(0xFF161E28);
            panelBackground.setStroke(Logger.dpToPx(this, 1.0f), 0xFF263241);
        } else {
            panelBackground.setColor(0xFFFFFFFF);
            panelBackground.setStroke(Logger.dpToPx(this, 1.0f), 0xFFDCE4EE);
        }
        return panelBackground;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.head_bar_toolbar);
        TextView titleView = findViewById(R.id.head_bar_title);

        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.visual_settings);
        }

        if (toolbar != null) {
            toolbar.setNavigationIcon(ToastUtil.getTintedDrawable(this, R.drawable.ic_nav_back_native, R.color.toolbar_tint));
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
            toolbar.inflateMenu(R.menu.menu_book_theme_settings);
                int menuTextColor = ToastUtil.resolveColor(this, R.color.toolbar_tint);
                for (int i = 0; i < toolbar.getMenu().size(); i++) {
                    MenuItem toolbarMenuItem = toolbar.getMenu().getItem(i);
                    // Each menu title is wrapped in a span so it takes the same tint as the
                    // navigation icon.
                    SpannableString menuTitle = new SpannableString(toolbarMenuItem.getTitle());
                    menuTitle.setSpan(new ForegroundColorSpan(menuTextColor), 0, menuTitle.length(), 0);
                    toolbarMenuItem.setTitle(menuTitle);
                }
            toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        }
    }

    private void initViews() {
        themeRadioGroup = findViewById(R.id.opt_theme_toggle);
        optionsContainer = findViewById(R.id.options_container);
        previewText = findViewById(R.id.text_preview);
        backgroundPreview = findViewById(R.id.bg_preview);
        textPreview = findViewById(R.id.fg_preview);
        fontSizeSeekBar = findViewById(R.id.font_seekbar);
        fontSizeValue = findViewById(R.id.font_value);
        View textColorPicker = findViewById(R.id.btn_pick_fg);
        RadioButton lightToggle = findViewById(R.id.opt_theme_light);
        RadioButton darkToggle = findViewById(R.id.opt_theme_dark);

        tintRadioGroup(themeRadioGroup);
        tintRadioButtons();
        bindRadioButtons();

        // Any stored profile name other than "defaultLight" is treated as dark. The group is
        // checked here before its change listener is attached and while ignoreThemeChanges is
        // still false, so no switchTheme runs.
        boolean lightSelected = "defaultLight".equals(viewOptions.ColorProfileName.getValue());
        colorProfileName = lightSelected ? "defaultLight" : "defaultDark";
        themeRadioGroup.check(lightSelected ? R.id.opt_theme_light : R.id.opt_theme_dark);
        // Swaps a stored wallpaper to the variant for the loaded profile before the radio buttons
        // are synced to it. For example, "wallpapers/sepia.jpg" becomes
        // "wallpapers/sepia_dark.jpg" under the dark profile.
        applyWallpaperForTheme();
        syncRadioWithWallpaper();
        setupFontSizeSeekBar();
        // Listeners are enabled only once the starting state is fully set.
        ignoreThemeChanges = true;
        listenForChanges = true;
        updateDimState();

        themeRadioGroup.setOnCheckedChangeListener(this::onThemeGroupChanged);
        // These click listeners only show a toast. The theme switch itself comes from the group's
        // checked-change listener.
        lightToggle.setOnClickListener(v -> {
            if (lightToggle.isChecked()) {
                ToastUtil.showToast(R.string.theme_light_selected);
            }
        });
        darkToggle.setOnClickListener(v -> {
            if (darkToggle.isChecked()) {
                ToastUtil.showToast(R.string.theme_dark_selected);
            }
        });

        textColorPicker.setOnClickListener(this::onTextColorClick);
        backgroundPreview.setOnClickListener(this::onBackgroundColorClick);
        refreshPreview();
    }

    private void bindRadioButtons() {
        View.OnClickListener listener = this::onThemeRadioClick;
        for (RadioButton radioButton : collectRadioButtons()) {
            radioButton.setOnClickListener(listener);
        }
    }

    private void setupFontSizeSeekBar() {
        ZLIntegerRangeOption fontSizeOption = getFontSizeOption();
        // Clamps the option's range to 40..140. For example, an option range of 5..200 gives
        // 40..140. If the intersection is empty, as with an option range of 150..300, the fixed
        // range 40..140 is used instead.
        final int minSize = Math.max(fontSizeOption.MinValue, 40);
        final int maxSize = Math.min(fontSizeOption.MaxValue, 140);
        int seekRangeMin = minSize;
        int seekRangeMax = maxSize;
        if (maxSize <= minSize) {
            seekRangeMin = 40;
            seekRangeMax = 140;
        }

        fontSizeSeekBar.setMax(seekRangeMax);
        // SeekBar.setMin exists only from API 26. On older devices the bar still starts at 0, and
        // the progress listener clamps it up to progressMin.
        if (Build.VERSION.SDK_INT >= 26) {
            fontSizeSeekBar.setMin(seekRangeMin);
        }

        int initialSize = Math.max(seekRangeMin, Math.min(seekRangeMax, fontSizeOption.getValue()));
        // Set before the change listener is attached, so this initial value is not written back to
        // the option.
        fontSizeSeekBar.setProgress(initialSize);
        fontSizeValue.setText(String.valueOf(initialSize));

        final int progressMin = seekRangeMin;
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Clamps below-minimum progress from pre-26 devices. For example, progress 10 is
                // shown and stored as 40.
                int validSize = Math.max(progressMin, progress);
                fontSizeValue.setText(String.valueOf(validSize));
                setPreviewTextSize(validSize);
                // Only drags by the user write the option. Calls to setProgress from code, as in
                // resetToDefaults, only update the label and preview.
                if (fromUser) {
                    fontSizeOption.setValue(validSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes the final position again when the drag ends, with the same clamp applied.
                fontSizeOption.setValue(Math.max(progressMin, seekBar.getProgress()));
            }
        });
        setPreviewTextSize(initialSize);
    }

    /**
     * Enforces single selection by hand across every radio button found under optionsContainer. An
     * id that matches none leaves all of them unchecked. listenForChanges is saved and restored
     * rather than set to true, so a caller that has cleared it keeps it cleared.
     */
    private void checkRadioButton(int radioId) {
        if (optionsContainer == null) {
            return;
        }

        boolean previousListenState = listenForChanges;
        listenForChanges = false;

        for (RadioButton radioButton : collectRadioButtons()) {
            radioButton.setChecked(radioButton.getId() == radioId);
        }

        listenForChanges = previousListenState;
    }

    private List<RadioButton> collectRadioButtons() {
        ArrayList<RadioButton> buttons = new ArrayList<>();
        collectRadioButtonsRecursive(optionsContainer, buttons);
        return buttons;
    }

    /**
     * Depth-first walk in child order. RadioButtons are collected, and other ViewGroups are
     * searched recursively.
     */
    private static void collectRadioButtonsRecursive(ViewGroup parent, List<RadioButton> buttons) {
        if (parent == null) {
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RadioButton) {
                buttons.add((RadioButton) child);
            } else if (child instanceof ViewGroup) {
                collectRadioButtonsRecursive((ViewGroup) child, buttons);
            }
        }
    }

    /**
     * The buttons are re-checked first so the single selection holds before the wallpaper is
     * stored.
     */
    private void onThemeRadioClick(View clickedView) {
        checkRadioButton(clickedView.getId());
        if (listenForChanges) {
            applyWallpaperById(clickedView.getId());
        }
    }

    private void onNavigationClick(View view) {
        finish();
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_reset_defaults) {
            resetToDefaults();
            return true;
        }
        return false;
    }

    private void onThemeGroupChanged(RadioGroup group, int checkedId) {
        if (!ignoreThemeChanges) {
            return;
        }
        // Any checked id other than the dark button selects the light profile.
        switchTheme(checkedId == R.id.opt_theme_dark);
    }

    private void onTextColorClick(View view) {
        showColorPicker(true);
    }

    private void onBackgroundColorClick(View unusedView) {
        // Selects the no-wallpaper button before the picker opens, because a chosen background
        // colour replaces any wallpaper. onCancel restores the radio from the stored wallpaper.
        if (!isDefaultWallpaperChecked()) {
            checkRadioButton(R.id.opt_no_wallpaper);
        }
        showColorPicker(false);
    }

    private int getBackgroundColor() {
        ZLColor color = getColorProfile().BackgroundOption.getValue();
        // Forces full opacity on the stored RGB value. A null colour falls back to the default for
        // the current profile.
        return color != null ? 0xFF000000 | ZLAndroidColorUtil.rgb(color) : getDefaultBackgroundColor();
    }

    private int getTextColor() {
        ZLColor color = getColorProfile().RegularTextOption.getValue();
        return color != null ? 0xFF000000 | ZLAndroidColorUtil.rgb(color) : getDefaultTextColor();
    }

    private int getDefaultBackgroundColor() {
        // These defaults match the values resetToDefaults writes: 224 is 0xE0 and 192 is 0xC0.
        return "defaultLight".equals(colorProfileName) ? 0xFFE0E0E0 : 0xFF000000;
    }

    private int getDefaultTextColor() {
        return "defaultLight".equals(colorProfileName) ? 0xFF000000 : 0xFFC0C0C0;
    }

    private int getDefaultFontSize() {
        // Scales 18 by screen density and clamps the result to 40..140. For example, 480 dpi gives
        // 18 * 480 / 160 = 54, while 160 dpi gives 18, which is raised to 40.
        int fallbackFontSize = 18 * getResources().getDisplayMetrics().densityDpi / 160;
        return Math.max(40, Math.min(140, fallbackFontSize));
    }

    /**
     * Decodes an image from the app assets. It returns null if opening or decoding fails, and the
     * stream is closed in every case.
     */
    private Bitmap loadWallpaperBitmap(String wallpaperPath) {
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open(wallpaperPath);
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static WallpaperTheme findThemeByWallpaper(String wallpaperPath) {
        // A null or empty path means no wallpaper.
        if (wallpaperPath == null || wallpaperPath.isEmpty()) {
            return null;
        }

        for (WallpaperTheme theme : wallpaperThemes) {
            if (theme.matchesWallpaper(wallpaperPath)) {
                return theme;
            }
        }
        return null;
    }

    private static WallpaperTheme findThemeById(int themeId) {
        for (WallpaperTheme theme : wallpaperThemes) {
            if (theme.themeId == themeId) {
                return theme;
            }
        }
        return null;
    }

    /**
     * Leaves paths that are not in the table unchanged.
     */
    private void applyWallpaperForTheme() {
        ColorProfile colorProfile = getColorProfile();
        WallpaperTheme currentTheme = findThemeByWallpaper(colorProfile.WallpaperOption.getValue());
        if (currentTheme != null) {
            colorProfile.WallpaperOption.setValue(currentTheme.getWallpaperPath(isDarkTheme()));
        }
    }

    /**
     * Both the light and dark variants are chosen by the profile currently being edited.
     */
    private void applyWallpaperById(int themeId) {
        ColorProfile colorProfile = getColorProfile();
        WallpaperTheme selectedTheme = findThemeById(themeId);
        if (selectedTheme != null) {
            colorProfile.WallpaperOption.setValue(selectedTheme.getWallpaperPath(isDarkTheme()));
        } else {
            colorProfile.WallpaperOption.setValue("");
        }
        updateDimState();
        refreshPreview();
    }

    /**
     * Each profile keeps its own wallpaper, so after switching, the stored path is converted to
     * the right variant and the radio buttons are re-synced. listenForChanges stays off during
     * this.
     */
    private void switchTheme(boolean darkTheme) {
        colorProfileName = darkTheme ? "defaultDark" : "defaultLight";
        viewOptions.ColorProfileName.setValue(colorProfileName);

        listenForChanges = false;
        applyWallpaperForTheme();
        syncRadioWithWallpaper();
        listenForChanges = true;

        updateDimState();
        refreshPreview();
    }

    /**
     * Tints only the direct RadioButton children of the group.
     */
    private void tintRadioGroup(RadioGroup radioGroup) {
        if (radioGroup == null) {
            return;
        }
        ColorStateList tint = ColorStateList.valueOf(ToastUtil.resolveColor(this, R.color.toolbar_tint));
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                CompoundButtonCompat.setButtonTintList((RadioButton) child, tint);
            }
        }
    }

    private void tintRadioButtons() {
        if (optionsContainer == null) {
            return;
        }
        ColorStateList tint = ColorStateList.valueOf(ToastUtil.resolveColor(this, R.color.toolbar_tint));
        for (RadioButton radioButton : collectRadioButtons()) {
            CompoundButtonCompat.setButtonTintList(radioButton, tint);
        }
    }

    private boolean isDarkTheme() {
        return "defaultDark".equals(colorProfileName);
    }

    private boolean isDefaultWallpaperChecked() {
        // Uses the first checked button in traversal order.
        return optionsContainer != null && getCheckedRadioId() == R.id.opt_no_wallpaper;
    }

    private int getCheckedRadioId() {
        for (RadioButton radioButton : collectRadioButtons()) {
            if (radioButton.isChecked()) {
                return radioButton.getId();
            }
        }
        return View.NO_ID;
    }

    private void syncRadioWithWallpaper() {
        WallpaperTheme matchedTheme = findThemeByWallpaper(getColorProfile().WallpaperOption.getValue());
        if (matchedTheme != null) {
            checkRadioButton(matchedTheme.themeId);
            return;
        }
        checkRadioButton(R.id.opt_no_wallpaper);
    }

    /**
     * The background swatch is dimmed to 45% opacity while a wallpaper is selected, because the
     * wallpaper hides the background colour.
     */
    private void updateDimState() {
        boolean enabled = isDefaultWallpaperChecked();
        backgroundPreview.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * The default colour is captured when the dialog opens, so "default" applies the value for the
     * profile that was active at that moment.
     */
    private void showColorPicker(boolean changeTextColor) {
        final int selectedColor = changeTextColor ? getTextColor() : getBackgroundColor();
        final int defaultColor = changeTextColor ? getDefaultTextColor() : getDefaultBackgroundColor();
        LorleRixActivity.showLineColorPickerDialog(
            this,
            selectedColor,
            defaultColor,
            new LorleRixActivity.OnLineColorSelectedListener() {
                @Override
                public void onColorPreview(int color) {
                    // Preview callbacks only repaint views and never touch the options. The choice
                    // is stored only by onColorSelected or onDefaultSelected.
                    if (changeTextColor) {
                        previewText.setTextColor(color);
                        applySwatch(textPreview, color);
                    } else {
                        // The wallpaper bitmap is removed first so the previewed colour is not
                        // hidden behind it.
                        clearWallpaperBitmap();
                        previewText.setBackgroundColor(color);
                        applySwatch(backgroundPreview, color);
                    }
                }

                @Override
                public void onColorSelected(int color) {
                    applyColor(changeTextColor, color);
                }

                @Override
                public void onDefaultSelected() {
                    applyColor(changeTextColor, defaultColor);
                }

                @Override
                public void onCancel() {
                    // A cancelled background change redraws from the stored options, so any
                    // previewed colour or cleared wallpaper disappears.
                    if (!changeTextColor) {
                        syncRadioWithWallpaper();
                        updateDimState();
                    }
                    refreshPreview();
                }
            }
        );
    }

    private ColorProfile getColorProfile() {
        return ColorProfile.get(colorProfileName);
    }

    private void applyColor(boolean changeTextColor, int color) {
        ColorProfile colorProfile = getColorProfile();
        if (changeTextColor) {
            colorProfile.RegularTextOption.setValue(new ZLColor(color));
        } else {
            // The wallpaper is cleared because applyWallpaperPreview shows a known wallpaper in
            // preference to the background colour.
            colorProfile.WallpaperOption.setValue("");
            colorProfile.BackgroundOption.setValue(new ZLColor(color));
            if (!isDefaultWallpaperChecked()) {
                checkRadioButton(R.id.opt_no_wallpaper);
            }
            updateDimState();
        }
        refreshPreview();
    }

    private void applyWallpaperPreview() {
        String wallpaperPath = getColorProfile().WallpaperOption.getValue();
        // Only paths from the wallpaper table are loaded. The old bitmap is recycled only after a
        // new one has decoded. Otherwise the preview falls back to the plain background colour.
        if (findThemeByWallpaper(wallpaperPath) != null) {
            Bitmap bitmap = loadWallpaperBitmap(wallpaperPath);
            if (bitmap != null) {
                clearWallpaperBitmap();
                wallpaperBitmap = bitmap;
                previewText.setBackground(new BitmapDrawable(getResources(), bitmap));
                return;
            }
        }

        clearWallpaperBitmap();
        previewText.setBackgroundColor(getBackgroundColor());
    }

    private void setPreviewTextSize(int textSize) {
        // The font size value is applied as raw pixels, not sp.
        previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private ZLIntegerRangeOption getFontSizeOption() {
        return viewOptions.getTextStyleCollection().getBaseStyle().FontSizeOption;
    }

    private void clearWallpaperBitmap() {
        // The view's background is detached before recycling, so the view never draws a recycled
        // bitmap.
        if (previewText != null) {
            previewText.setBackground(null);
        }
        if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
            wallpaperBitmap.recycle();
        }
        wallpaperBitmap = null;
    }

    private void refreshPreview() {
        int backgroundColor = getBackgroundColor();
        int textColor = getTextColor();
        applySwatch(backgroundPreview, backgroundColor);
        applySwatch(textPreview, textColor);
        previewText.setTextColor(textColor);
        applyWallpaperPreview();
        // Font size is read from the option, so the preview follows what is stored rather than the
        // seek bar position.
        setPreviewTextSize(getFontSizeOption().getValue());
    }

    private void applySwatch(View swatchView, int color) {
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.RECTANGLE);
        // The corner radius and stroke width are raw pixels, not dp.
        swatch.setCornerRadius(6);
        swatch.setColor(color);
        swatch.setStroke(2, 0xFF888888);
        swatchView.setBackground(swatch);
    }

    /**
     * Writes both profiles back to their defaults and resets the font size, then switches to the
     * light profile.
     */
    private void resetToDefaults() {
        ColorProfile lightProfile = ColorProfile.get("defaultLight");
        lightProfile.WallpaperOption.setValue("");
        lightProfile.BackgroundOption.setValue(new ZLColor(224, 224, 224));
        lightProfile.RegularTextOption.setValue(new ZLColor(0, 0, 0));

        ColorProfile darkProfile = ColorProfile.get("defaultDark");
        darkProfile.WallpaperOption.setValue("");
        darkProfile.BackgroundOption.setValue(new ZLColor(0, 0, 0));
        darkProfile.RegularTextOption.setValue(new ZLColor(192, 192, 192));

        ZLIntegerRangeOption fontSizeOption = getFontSizeOption();
        int defaultFontSize = getDefaultFontSize();
        fontSizeOption.setValue(defaultFontSize);

        viewOptions.ColorProfileName.setValue("defaultLight");
        colorProfileName = "defaultLight";
        // Both flags are cleared so that the checks below update the UI without running
        // switchTheme or writing a wallpaper.
        ignoreThemeChanges = false;
        listenForChanges = false;
        themeRadioGroup.check(R.id.opt_theme_light);
        syncRadioWithWallpaper();

        // The seek bar has no minimum before API 26, so 40 is used there.
        int minSize = Build.VERSION.SDK_INT >= 26 ? fontSizeSeekBar.getMin() : 40;
        int resetProgress = Math.max(minSize, Math.min(fontSizeSeekBar.getMax(), defaultFontSize));
        // This setProgress comes from code, so the listener only refreshes the label and preview
        // and does not store anything.
        fontSizeSeekBar.setProgress(resetProgress);
        fontSizeValue.setText(String.valueOf(resetProgress));

        ignoreThemeChanges = true;
        listenForChanges = true;
        updateDimState();
        refreshPreview();
        ToastUtil.showToast(R.string.settings_reset_done);
    }
}
