/*
 * Wraps an inflated row holding a hint label, an input field and an action TextView into one
 * compound view, and forwards text, colour, focus, key and click calls to those children. The XML
 * hint is read once during construction. After that, callers drive everything through the setters,
 * several of which null-check the child they touch.
 */
package com.ixnora.ttsnote.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnora.ttsnote.R;

public class CustomRoundEditText extends LinearLayout {
    private EditText inputField;
    private TextView hintLabel;
    private TextView actionButton;
    private String hintText;

    public CustomRoundEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context,attrs);
    }

    private void initView( Context context ,AttributeSet attrs) {
        // Inflating with attachToRoot true adds the layout's views directly under this
        // LinearLayout, so the findViewById lookups that follow find the freshly inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.dialog_edit_account, this, true);

        hintLabel  = findViewById(R.id.hintLabel);
        inputField =  findViewById(R.id.inputField);
        actionButton =  findViewById(R.id.actionButton);

        // 从 XML 属性里取 hintText（索引 0）
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRoundEditText);
            String xmlHint = a.getString(0);
            // An absent or empty attribute leaves hintText unset and the label showing whatever
            // text the layout gave it.
            if (xmlHint != null && !xmlHint.isEmpty()) {
                hintText = xmlHint;
                hintLabel.setText(xmlHint);
            }
            // Recycling returns the TypedArray to the shared pool, so it must come after the last
            // read.
            a.recycle();
        }
    }
    public TextView getActionButton() {
        return actionButton;
    }
    public String getInputText() {
        // Leading and trailing whitespace is stripped, so "  abc " returns "abc" and an all-space
        // entry returns an empty string.
        return inputField.getText().toString().trim();
    }
    public void setActionButtonClickListener(OnClickListener l) {
        if (actionButton != null) {
            actionButton.setOnClickListener(l);
        }
    }


    /** 操作按钮是否隐藏但保留占位；不保留时，若当前不可见则彻底移除占位 */
    public void setActionButtonReserved(boolean reserved) {
        if (actionButton == null) return;
        if (reserved) {
            actionButton.setVisibility(INVISIBLE);
        } else {
            // A currently visible button is left untouched, so passing false only collapses a
            // button that is already hidden; use setActionButtonVisible to hide a shown one.
            if (actionButton.getVisibility() != VISIBLE) {
                actionButton.setVisibility(GONE);
            }
        }
    }
    public void setActionButtonText(String s) {
        if (actionButton != null) {
            actionButton.setText(s);
        }
    }
    public void setActionButtonVisible(boolean visible) {
        if (actionButton != null) {
            // GONE rather than INVISIBLE, so the hidden button stops taking room in the row;
            // compare setActionButtonReserved, which can keep the room.
            actionButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setHintColor(int color) {
        hintLabel.setTextColor(color);
        inputField.setHintTextColor(color);
    }

    public void setHintLabelVisible(boolean visible) {
        if (hintLabel != null) {
            hintLabel.setVisibility(visible ? VISIBLE : GONE);
        }
    }
    public void setHintText(String hint) {
        if (hintLabel == null) return;
        // A null or empty hint hides the label entirely instead of leaving a blank gap.
        if (hint != null && !hint.isEmpty()) {
            hintLabel.setText(hint);
            hintLabel.setVisibility(View.VISIBLE);
        } else {
            hintLabel.setText("");
            hintLabel.setVisibility(View.GONE);
        }
    }
    public void setInputBackground(Drawable background) {
        inputField.setBackground(background);
    }
    public void setInputEnabled(boolean enabled) {
        // Disabling alone would still let the field take focus and show a cursor; clearing
        // focusability and the cursor as well keeps a disabled field from being focused by touch
        // or keyboard.
        inputField.setEnabled(enabled);
        inputField.setFocusable(enabled);
        inputField.setFocusableInTouchMode(enabled);
        inputField.setCursorVisible(enabled);
    }
    public void setInputText(String text) {
        inputField.setText(text);
    }
    public void setInputType(int inputType) {
        inputField.setInputType(inputType);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Only the inner field gets the listener, so callers see focus changes of the EditText,
        // not of this container.
        inputField.setOnFocusChangeListener(l);
    }
    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // The listener goes on both this layout and the field, because key events are delivered to
        // whichever view holds focus; the null check skips the field if it was not found.
        super.setOnKeyListener(l);
        if (inputField != null) {
            inputField.setOnKeyListener(l);
        }
    }
    public void setTextColor(int color) {
        inputField.setTextColor(color);
    }
}
