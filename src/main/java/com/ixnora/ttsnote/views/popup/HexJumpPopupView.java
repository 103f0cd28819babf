/*
 * Shows a centered dialog for jumping to a byte offset, in which a hex text field and a seek bar
 * edit the same value and are kept in step. The chained setters must run before the popup is
 * created, because onCreate reads the bounds and starting value once to fill the label, slider and
 * field. The shared updating flag stops each widget's programmatic change from echoing back
 * through the other's listener. Go parses the field as hex, checks the range, hands the value to
 * OnJumpListener and dismisses.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.xpopup.core.CenterPopupView;

import java.util.Locale;

/**
 * 十六进制定位弹窗：
 * - 支持输入十六进制偏移地址
 * - 支持滑块快速定位
 */
public class HexJumpPopupView extends CenterPopupView {

    /**
     * Receives an offset that onGoClick has already checked to lie between 0 and maxOffset, both
     * inclusive.
     */
    public interface OnJumpListener {
        void onJump(long offset);
    }

    /**
     * Largest offset that can be entered, never negative, and also the seek bar maximum up to
     * Integer.MAX_VALUE.
     */
    private long maxOffset = 0L;
    private long currentOffset = 0L;

    private OnJumpListener listener;

    private EditText offsetInput;
    private AppCompatSeekBar seekBar;
    private TextView rangeLabel;
    /**
     * Set while code writes to the field or the seek bar, so the listeners ignore those writes
     * instead of reacting in a loop.
     */
    private boolean updating = false;

    public HexJumpPopupView(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_hex_jump;
    }

    public HexJumpPopupView setCurrentOffset(long offset) {
        // Clamped against whatever maxOffset holds at call time, so setMaxOffset must run first;
        // with the default maximum of 0, every offset becomes 0.
        this.currentOffset = Math.max(0, Math.min(maxOffset, offset));
        return this;
    }

    public HexJumpPopupView setMaxOffset(long maxOffset) {
        this.maxOffset = Math.max(0, maxOffset);
        return this;
    }

    public HexJumpPopupView setOnJumpListener(OnJumpListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        initPopupStyle();

        offsetInput = findViewById(R.id.edit_hex_offset);
        seekBar = findViewById(R.id.seek_offset);
        rangeLabel = findViewById(R.id.text_hex_range);
        TextView closeButton = findViewById(R.id.text_cancel);
        TextView goButton = findViewById(R.id.text_ok);

        // Computed once and reused by the range label, the over-limit toast and the Go range
        // message, so all three show the same upper-case hex maximum.
        String maxHex = Long.toHexString(maxOffset).toUpperCase(Locale.US);

        if (rangeLabel != null) {
            // 显示可定位的地址范围
            rangeLabel.setText(String.format(Locale.US, "范围: 0x0 - 0x%s", maxHex));
        }

        // SeekBar takes only int, so a larger maximum is cut to Integer.MAX_VALUE; the slider then
        // covers only offsets up to that value, while the text field can still address the rest.
        int max = (int) Math.min(Integer.MAX_VALUE, maxOffset);
        if (seekBar != null) {
            seekBar.setMax(max);
            seekBar.setProgress((int) Math.min(currentOffset, max));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are copied into the field, with 255 shown as "FF"; updating
                    // stops the resulting setText from being parsed again by the watcher.
                    if (fromUser && !updating) {
                        // 滑块变化时更新文本框
                        updating = true;
                        if (offsetInput != null) {
                            offsetInput.setText(Integer.toHexString(progress).toUpperCase(Locale.US));
                            offsetInput.setSelection(offsetInput.getText().length());
                        }
                        updating = false;
                    }
                }

                @Override
                public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                }
            });
        }

        if (offsetInput != null) {
            // 初始化十六进制输入框
            updating = true;
            // Writes the starting offset, so 4096 appears as "1000"; the watcher is attached only
            // after this, so it never sees this value.
            offsetInput.setText(Long.toHexString(currentOffset).toUpperCase(Locale.US));
            offsetInput.setSelection(offsetInput.getText().length());
            updating = false;

            // 实时校验地址输入，禁止超出总字节数
            offsetInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field moves the slider to 0 without touching the text, a hex value
                    // above maxOffset is replaced by maxOffset with a toast, and any other
                    // parsable value only moves the slider.
                    if (!updating) {
                        String text = s.toString().trim();
                        if (text.isEmpty()) {
                            // 输入为空，滑块置 0
                            updating = true;
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            updating = false;
                            return;
                        }
                        try {
                            // Example with maxOffset 500 (0x1F4): typing "200" gives 512, so the
                            // field becomes "1F4" and the slider 500; typing "1F" gives 31 and
                            // only moves the slider.
                            long value = Long.parseLong(text, 16);
                            if (value > maxOffset) {
                                // 超过最大总字节数，强制替换为最大地址
                                updating = true;
                                long displayMax = maxOffset;
                                offsetInput.setText(Long.toHexString(displayMax).toUpperCase(Locale.US));
                                offsetInput.setSelection(offsetInput.getText().length());
                                if (seekBar != null) {
                                    seekBar.setProgress((int) Math.min(displayMax, Integer.MAX_VALUE));
                                }
                                updating = false;
                                ToastUtil.showToast(String.format(Locale.US,
                                        "地址不能超过最大值 0x%s", maxHex));
                            } else {
                                // 同步滑块位置
                                updating = true;
                                if (seekBar != null) {
                                    seekBar.setProgress((int) Math.min(value, Integer.MAX_VALUE));
                                }
                                updating = false;
                            }
                        } catch (NumberFormatException e) {
                            // 非法十六进制，回退为最大值
                            updating = true;
                            // Text that is not hex, or is too long for a long, is replaced by the
                            // maximum without a toast, unlike the over-limit branch.
                            long displayMax = maxOffset;
                            offsetInput.setText(Long.toHexString(displayMax).toUpperCase(Locale.US));
                            offsetInput.setSelection(offsetInput.getText().length());
                            if (seekBar != null) {
                                seekBar.setProgress((int) Math.min(displayMax, Integer.MAX_VALUE));
                            }
                            updating = false;
                        }
                    }
                }
            });
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClick);
        }
        if (goButton != null) {
            goButton.setOnClickListener(v -> onGoClick(maxHex, v));
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onGoClick(String maxHex, View v) {
        // Stays 0 when the field is empty, so Go with no text jumps to offset 0.
        long target = 0;
        String text = offsetInput == null ? "" : offsetInput.getText().toString().trim();

        if (!text.isEmpty()) {
            try {
                // 按十六进制解析
                target = Long.parseLong(text, 16);
            } catch (NumberFormatException e) {
                ToastUtil.showToast("请输入有效的十六进制地址");
                return;
            }
        }

        // Checked again because the field can still hold text the watcher keeps, such as a number
        // typed with a minus sign.
        if (target < 0 || target > maxOffset) {
            ToastUtil.showToast(String.format(Locale.US, "地址超出范围(0x0 - 0x%s)", maxHex));
            return;
        }

        if (listener != null) {
            listener.onJump(target);
        }
        dismiss();
    }
}
