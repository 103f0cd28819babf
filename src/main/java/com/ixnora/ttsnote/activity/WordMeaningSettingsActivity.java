/*
 * Shows and saves the user's word-meaning bubble preferences: window mode and bubble visibility
 * switches, the speak switch, size, opacity and index-label position radio groups, and background
 * and text colors, all with a live preview bubble. onCreate loads the layout, then runs
 * initToolbar and initViews. initViews reads PreferenceStore, snaps stored size and opacity to the
 * nearest offered step, checks the matching controls and only afterwards attaches listeners. Each
 * listener writes one PreferenceStore key and then updates the preview: size rebuilds the bubble
 * through refreshBubble, opacity refreshes the existing bubble, and colors flow through
 * applyColors, which repaints both swatches and the preview's override colors.
 */
package com.ixnora.ttsnote.activity;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.CompoundButtonCompat;

import common.ToastUtil;
import prefs.PreferenceStore;
import util.Logger;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.views.LorleRixActivity;
import com.ixnora.ttsnote.views.wordmeaning.WordMeaningBubble;

/**
 * 单词释义设置页。
 *
 * <p>负责展示和保存单词释义气泡的显示、语音、颜色、样式等用户偏好设置。</p>
 */
public class WordMeaningSettingsActivity extends AppCompatActivity {
    /**
     * Parent of the preview; refreshBubble empties it and adds a fresh bubble each time, and does
     * nothing while it is null.
     */
    private FrameLayout bubbleContainer;
    /**
     * Current preview bubble, null until refreshBubble first runs and replaced on every size
     * change, so callers check it for null.
     */
    private WordMeaningBubble bubble;
    /**
     * Round color samples painted by paintColorSwatch; either may be null if findViewById finds no
     * such view, which paintColorSwatch tolerates.
     */
    private View bgColorSwatch;
    private View textColorSwatch;

    /** 释义气泡透明度档位（百分比）。 */
    private static final int[] ALPHA_STEPS = {0, 25, 50, 75, 100};
    /** 释义气泡尺寸档位（百分比）。 */
    private static final int[] WIDTH_STEPS = {80, 90, 100, 120, 140};

    /**
     * 恢复已保存的释义气泡尺寸档位。
     */
    private void checkWidthOption(RadioGroup radioGroup, int percent) {
        if (radioGroup == null) {
            return;
        }
        // Any value other than 80, 90, 120 or 140 falls back to the 100 option, so initViews
        // passes a value already snapped by nearestWidthStep.
        if (percent == 80) {
            radioGroup.check(R.id.radio_mm_w_80);
        } else if (percent == 90) {
            radioGroup.check(R.id.radio_mm_w_90);
        } else if (percent == 120) {
            radioGroup.check(R.id.radio_mm_w_120);
        } else if (percent == 140) {
            radioGroup.check(R.id.radio_mm_w_140);
        } else {
            radioGroup.check(R.id.radio_mm_w_100);
        }
    }

    /**
     * 恢复上次设置的释义气泡透明度档位。
     */
    private void checkAlphaOption(RadioGroup radioGroup, int percent) {
        if (radioGroup == null) {
            return;
        }
        // Values other than 0, 25, 50 or 100 select 75, the same fallback onAlphaOptionChanged
        // uses.
        if (percent == 0) {
            radioGroup.check(R.id.radio_mm_a_0);
        } else if (percent == 25) {
            radioGroup.check(R.id.radio_mm_a_25);
        } else if (percent == 50) {
            radioGroup.check(R.id.radio_mm_a_50);
        } else if (percent == 100) {
            radioGroup.check(R.id.radio_mm_a_100);
        } else {
            radioGroup.check(R.id.radio_mm_a_75);
        }
    }

    /**
     * 恢复气泡单词索引标签显示位置。
     */
    private void checkIndexOption(RadioGroup radioGroup, int position) {
        if (radioGroup == null) {
            return;
        }
        // Codes 1 to 4 match the codes written by the index listener in initViews; anything else,
        // including the default 0, selects the none option.
        if (position == 1) {
            radioGroup.check(R.id.radio_mm_idx_tl);
        } else if (position == 2) {
            radioGroup.check(R.id.radio_mm_idx_tr);
        } else if (position == 3) {
            radioGroup.check(R.id.radio_mm_idx_bl);
        } else if (position == 4) {
            radioGroup.check(R.id.radio_mm_idx_br);
        } else {
            radioGroup.check(R.id.radio_mm_idx_none);
        }
    }

    /**
     * 关闭当前页面。
     */
    private void onBackClicked(View view) {
        finish();
    }

    /**
     * 保存释义气泡是否朗读设置。
     */
    private void onSpeakSwitchChanged(CompoundButton compoundButton, boolean checked) {
        setSpeakEnabled(checked);
    }

    /**
     * 选择气泡背景颜色。
     */
    private void onBgColorClicked(View view) {
        pickColor(true);
    }

    /**
     * 选择气泡文字颜色。
     */
    private void onTextColorClicked(View view) {
        pickColor(false);
    }

    /**
     * 保存释义气泡尺寸档位。
     */
    private void onWidthOptionChanged(RadioGroup radioGroup, int checkedId) {
        int percent;
        // Inverse of checkWidthOption: an unrecognised id, including -1 when the group is cleared,
        // saves 100.
        if (checkedId == R.id.radio_mm_w_80) {
            percent = 80;
        } else if (checkedId == R.id.radio_mm_w_90) {
            percent = 90;
        } else if (checkedId == R.id.radio_mm_w_120) {
            percent = 120;
        } else if (checkedId == R.id.radio_mm_w_140) {
            percent = 140;
        } else {
            percent = 100;
        }
        PreferenceStore.putInt(PreferenceStore.KEY_WORD_MEANING_SIZE, percent);
        // Size changes rebuild the preview through refreshBubble rather than updating the existing
        // bubble, unlike the opacity handler.
        refreshBubble();
    }

    /**
     * 保存释义气泡透明度百分比。
     */
    private void onAlphaOptionChanged(RadioGroup radioGroup, int checkedId) {
        int percent;
        // Unknown ids save 75, the same fallback checkAlphaOption uses.
        if (checkedId == R.id.radio_mm_a_0) {
            percent = 0;
        } else if (checkedId == R.id.radio_mm_a_25) {
            percent = 25;
        } else if (checkedId == R.id.radio_mm_a_50) {
            percent = 50;
        } else if (checkedId == R.id.radio_mm_a_100) {
            percent = 100;
        } else {
            percent = 75;
        }
        PreferenceStore.putInt(PreferenceStore.KEY_WORD_MEANING_ALPHA, percent);
        // Only the existing bubble is told to reload its alpha; no rebuild happens here.
        if (bubble != null) {
            bubble.refreshConfiguredAlpha();
        }
    }

    /**
     * 按气泡尺寸设置预览气泡的锚点。
     */
    private void anchorBubble() {
        // Needs a laid-out bubble, which is why refreshBubble defers this through post. Example: a
        // 200 by 80 px bubble gets an anchor of (100, 110), centred horizontally and 30 px below
        // its bottom edge.
        int bubbleWidth = bubble.getWidth();
        int bubbleHeight = bubble.getHeight();
        bubble.setAnchorPoint(bubbleWidth / 2f, bubbleHeight + 30f, 0f, 0f);
    }

    /**
     * 把配置的不透明度百分比对齐到最近的档位（ALPHA_STEPS）。
     */
    private int nearestAlphaStep(int raw) {
        // Scans every step and keeps the first with the smallest distance; ties cannot occur
        // because the steps are 25 apart and inputs are integers. Example: the initViews default
        // of 92 is 17 from 75 and 8 from 100, so 100 is returned.
        int best = ALPHA_STEPS[3];
        int bestDiff = Integer.MAX_VALUE;
        for (int step : ALPHA_STEPS) {
            int diff = Math.abs(step - raw);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = step;
            }
        }
        return best;
    }

    /**
     * 把配置的尺寸百分比对齐到最近的档位（WIDTH_STEPS）。
     */
    private int nearestWidthStep(int raw) {
        // Strict less-than means a tie keeps the smaller step: 85 is 5 from both 80 and 90 and
        // returns 80, and 110 returns 100.
        int best = WIDTH_STEPS[2];
        int bestDiff = Integer.MAX_VALUE;
        for (int step : WIDTH_STEPS) {
            int diff = Math.abs(step - raw);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = step;
            }
        }
        return best;
    }

    /**
     * 打开颜色选择器，实时预览并保存背景或文字颜色。
     */
    private void pickColor(boolean isBackground) {
        // The saved color is the picker's starting point and the default color backs its reset
        // choice; the listener below captures isBackground to route every callback to the matching
        // preference key.
        int current = isBackground
                ? WordMeaningBubble.getConfiguredBgColor(this)
                : WordMeaningBubble.getConfiguredTextColor(this);
        int defaultColor = isBackground
                ? WordMeaningBubble.getDefaultBgColor(this)
                : WordMeaningBubble.getDefaultTextColor(this);
        LorleRixActivity.showLineColorPickerDialog(
                this,
                current,
                defaultColor,
                new LorleRixActivity.OnLineColorSelectedListener() {
                    /**
                     * 用户取消颜色选择时恢复已保存颜色。
                     */
                    @Override
                    public void onCancel() {
                        applyColors(null, null);
                    }

                    /**
                     * 颜色选择过程中实时预览气泡背景或文字。
                     */
                    @Override
                    public void onColorPreview(int color) {
                        if (isBackground) {
                            // Only one side is previewed and the other stays null, so the
                            // unchanged color is still read from preferences.
                            applyColors(color, null);
                        } else {
                            applyColors(null, color);
                        }
                    }

                    /**
                     * 确认颜色并保存到对应偏好项。
                     */
                    @Override
                    public void onColorSelected(int color) {
                        if (isBackground) {
                            PreferenceStore.putInt(PreferenceStore.KEY_WORD_MEANING_BG_COLOR, color);
                        } else {
                            PreferenceStore.putInt(PreferenceStore.KEY_WORD_MEANING_TEXT_COLOR, color);
                        }
                        // Runs after the write so applyColors reads back the newly saved value and
                        // passes nulls to the bubble's overrides.
                        applyColors(null, null);
                    }

                    /**
                     * 用户选择恢复默认颜色时把自定义颜色置为 0。
                     */
                    @Override
                    public void onDefaultSelected() {
                        if (isBackground) {
                            PreferenceStore.putInt(PreferenceStore.KEY_WORD_MEANING_BG_COLOR, 0);
                        } else {
                            PreferenceStore.putInt(PreferenceStore.KEY_WORD_MEANING_TEXT_COLOR, 0);
                        }
                        applyColors(null, null);
                    }
                }
        );
    }

    /**
     * 同步颜色色块和预览气泡颜色。
     */
    private void applyColors(Integer bgColor, Integer textColor) {
        // A null argument means use the saved color, so the swatches always receive a concrete
        // color.
        int effectiveBg = bgColor != null ? bgColor : WordMeaningBubble.getConfiguredBgColor(this);
        int effectiveText = textColor != null ? textColor : WordMeaningBubble.getConfiguredTextColor(this);
        paintColorSwatch(bgColorSwatch, effectiveBg);
        paintColorSwatch(textColorSwatch, effectiveText);
        if (bubble != null) {
            // The raw arguments, not the resolved ones, go to the bubble, so null reaches
            // setOverrideColors whenever no preview color is given.
            bubble.setOverrideColors(bgColor, textColor);
        }
    }

    /**
     * 在夜间模式下统一单选按钮的着色。
     */
    private void tintRadioButtons(RadioGroup... groups) {
        // Outside night mode the buttons keep their default tint.
        if (!PreferenceStore.isNightMode(this)) {
            return;
        }
        if (groups == null) {
            return;
        }
        ColorStateList tintList = ColorStateList.valueOf(ToastUtil.getColor(this, R.color.colorAccentDark));
        for (ViewGroup group : groups) {
            if (group == null) {
                continue;
            }
            // Only direct RadioButton children are tinted; buttons nested inside inner layouts are
            // skipped.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof RadioButton) {
                    CompoundButtonCompat.setButtonTintList((RadioButton) child, tintList);
                }
            }
        }
    }

    /**
     * 重新创建预览气泡并应用当前颜色配置。
     */
    private void refreshBubble() {
        if (bubbleContainer == null) {
            return;
        }
        // Removing old views first keeps a single preview bubble in the container.
        bubbleContainer.removeAllViews();
        bubble = new WordMeaningBubble(this);
        bubble.setMeaningText(getString(R.string.c_9_function_word_meaning_desc));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        bubbleContainer.addView(bubble, params);
        // 等气泡完成测量后再设置锚点。
        bubble.post(() -> anchorBubble());
        // Re-syncs the new bubble and both swatches with the saved colors.
        applyColors(null, null);
    }

    /**
     * 保存释义朗读开关并提示。
     */
    private void setSpeakEnabled(boolean enabled) {
        PreferenceStore.setWordMeaningSpeakEnabled(enabled);
        // A toast appears on every change; initViews sets the switch before attaching its
        // listener, so restoring the saved state stays silent.
        ToastUtil.showToast(enabled ? R.string.word_meaning_speak_enabled : R.string.word_meaning_speak_disabled);
    }

    /**
     * 给颜色样例 view 填充圆形背景色和描边。
     */
    private void paintColorSwatch(View swatch, int color) {
        if (swatch == null) {
            return;
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        // Stroke color depends on night mode; the width is 1.5 dp converted to pixels through
        // Logger.dpToPx.
        int strokeColor = PreferenceStore.isNightMode(this) ? 0x66FFFFFF : 0x33000000;
        shape.setStroke(Logger.dpToPx(this, 1.5f), strokeColor);
        swatch.setBackground(shape);
    }

    /**
     * 初始化页面标题栏。
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.word_meaning_settings_title);
        }
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        }
    }

    /**
     * 初始化各设置控件、预览气泡和颜色选择入口。
     */
    private void initViews() {
        SwitchCompat isWindowModeSwitch = (SwitchCompat) findViewById(R.id.switch_is_window_mode);
        SwitchCompat isShowBubbleSwitch = (SwitchCompat) findViewById(R.id.switch_is_show_bubble);
        SwitchCompat isSpeakSwitch = (SwitchCompat) findViewById(R.id.switch_is_speak);
        RadioGroup widthGroup = (RadioGroup) findViewById(R.id.radio_group_mm_size);
        RadioGroup alphaGroup = (RadioGroup) findViewById(R.id.radio_group_mm_alpha);
        RadioGroup indexGroup = (RadioGroup) findViewById(R.id.radio_group_mm_index);

        // 同步各开关和档位的初始状态。
        isWindowModeSwitch.setChecked(!"0".equals(PreferenceStore.getString(PreferenceStore.KEY_WORD_MEANING_WINDOW_MODE, "1")));
        // Window mode and bubble visibility are stored as strings with default "1", and anything
        // other than "0" counts as on.
        isShowBubbleSwitch.setChecked(!"0".equals(PreferenceStore.getString(PreferenceStore.KEY_WORD_MEANING_SHOW_BUBBLE, "1")));
        isSpeakSwitch.setChecked(PreferenceStore.isWordMeaningSpeakEnabled());
        // Stored size and opacity are snapped to an offered step before checking, so values saved
        // elsewhere still select a button; opacity defaults to 92, which snaps to 100.
        checkWidthOption(widthGroup, nearestWidthStep(PreferenceStore.getInt(PreferenceStore.KEY_WORD_MEANING_SIZE, 100)));
        checkAlphaOption(alphaGroup, nearestAlphaStep(PreferenceStore.getInt(PreferenceStore.KEY_WORD_MEANING_ALPHA, 92)));
        // Index position is not snapped; checkIndexOption maps unknown codes to none.
        checkIndexOption(indexGroup, PreferenceStore.getInt(PreferenceStore.KEY_WORD_MEANING_INDEX_POSITION, 0));

        tintRadioButtons(widthGroup, alphaGroup, indexGroup);

        // Swatches and container must be assigned before refreshBubble and the color callbacks use
        // them.
        bgColorSwatch = findViewById(R.id.view_mm_bg_swatch);
        textColorSwatch = findViewById(R.id.view_mm_text_swatch);
        bubbleContainer = (FrameLayout) findViewById(R.id.word_meaning_bubble_container);

        // Listeners are attached only after the initial setChecked calls, so restoring state
        // writes nothing and shows no toast.
        isWindowModeSwitch.setOnCheckedChangeListener((compoundButton, checked) ->
                PreferenceStore.putString(PreferenceStore.KEY_WORD_MEANING_WINDOW_MODE, checked ? "1" : "0"));
        isShowBubbleSwitch.setOnCheckedChangeListener((compoundButton, checked) ->
                PreferenceStore.putString(PreferenceStore.KEY_WORD_MEANING_SHOW_BUBBLE, checked ? "1" : "0"));
        isSpeakSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onSpeakSwitchChanged(compoundButton, checked));
        View bgColorButton = findViewById(R.id.btn_mm_bg_color);
        if (bgColorButton != null) {
            bgColorButton.setOnClickListener(v -> onBgColorClicked(v));
        }
        View textColorButton = findViewById(R.id.btn_mm_text_color);
        if (textColorButton != null) {
            textColorButton.setOnClickListener(v -> onTextColorClicked(v));
        }

        // Builds the first preview and paints the swatches; it must follow the swatch and
        // container lookups above.
        refreshBubble();

        // Radio listeners come after the initial check calls, so restoring the stored options
        // neither writes them back nor rebuilds the preview.
        widthGroup.setOnCheckedChangeListener((group, checkedId) -> onWidthOptionChanged(group, checkedId));
        alphaGroup.setOnCheckedChangeListener((group, checkedId) -> onAlphaOptionChanged(group, checkedId));
        indexGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Inverse of checkIndexOption: unmatched ids, such as the none option, save 0.
            int position = 0;
            if (checkedId == R.id.radio_mm_idx_tl) {
                position = 1;
            } else if (checkedId == R.id.radio_mm_idx_tr) {
                position = 2;
            } else if (checkedId == R.id.radio_mm_idx_bl) {
                position = 3;
            } else if (checkedId == R.id.radio_mm_idx_br) {
                position = 4;
            }
            PreferenceStore.putInt(PreferenceStore.KEY_WORD_MEANING_INDEX_POSITION, position);
        });
    }

    /**
     * 创建释义气泡设置页并初始化界面。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  // 执行父类初始化逻辑。
        setContentView(R.layout.activity_word_meaning_settings);  // 加载当前页面的布局文件。
        // Both init steps look up views, so they must follow setContentView; neither depends on
        // the other.
        initToolbar();
        initViews();
    }
}
