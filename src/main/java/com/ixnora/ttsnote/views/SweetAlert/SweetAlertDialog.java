/*
 * Builds the whole dialog in code in onCreate, from the values stored by the chained setters.
 * Those setters must therefore be called before the dialog is first shown, because later calls
 * change nothing on screen. From top to bottom it lays out an icon for the type, the title, the
 * content, a scrolling body of editor, radio buttons or check boxes, an optional prompt box and
 * the buttons. onConfirm reads the body widgets back into the string it passes to the listener.
 */
package com.ixnora.ttsnote.views.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnora.ttsnote.common.CommonTools;

import java.util.ArrayList;

/**
 * The app's alert dialog. Types: 2 success (a tick), 3 warning (a mark), 6 one choice from a list,
 * 7 several choices, 8 a text editor. Its confirm button reports through the click listener: the
 * picked index, the checked mask ("1" per checked item), or "0" with confirm true; the editor's
 * text with confirm false.
 */
public class SweetAlertDialog extends Dialog {

    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int SINGLE_CHOICE_TYPE = 6;
    public static final int CHECKBOX_TYPE = 7;
    public static final int EDITOR_TYPE = 8;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog dialog, String which, boolean confirm);
    }

    private final int mType;
    private String mTitle;
    private String mContent;
    private String mConfirmText;
    private String mCancelText;
    private String mPrompt;
    private String[] mItems;
    /**
     * -1 means no item is picked at the start.
     */
    private int mChecked = -1;
    private String mCheckedMask;
    private String mEditorText;
    private OnSweetClickListener mConfirmListener;

    private CheckBox mPromptBox;
    private RadioGroup mRadioGroup;
    private final ArrayList<CheckBox> mBoxes = new ArrayList<>();
    private EditText mEditor;

    public SweetAlertDialog(Context context, int type) {
        super(context);
        mType = type;
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitle = text;
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContent = text;
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirmText = text;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        mCancelText = text;
        return this;
    }

    /** A check box under the content, e.g. "do not ask again"; empty for none. */
    public SweetAlertDialog setPrompt(String text) {
        mPrompt = text;
        return this;
    }

    public boolean isPromptChecked() {
        return mPromptBox != null && mPromptBox.isChecked();
    }

    /** The editor's starting text; position is where the text belongs in its list. */
    public SweetAlertDialog setEditor(String text, int position) {
        mEditorText = text;
        return this;
    }

    public SweetAlertDialog setCheckboxItems(String[] items, String checkedMask) {
        mItems = items;
        mCheckedMask = checkedMask;
        return this;
    }

    public SweetAlertDialog setSingleChoiceItems(String[] items, int checked, Object unused) {
        mItems = items;
        mChecked = checked;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        int pad = CommonTools.dip2px(c, 16);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setMinimumWidth(CommonTools.dip2px(c, 280));

        if (mType == SUCCESS_TYPE) {
            SuccessTickView tick = new SuccessTickView(c);
            int size = CommonTools.dip2px(c, 56);
            root.addView(tick, new LinearLayout.LayoutParams(size, size));
            // The animation starts as the view is built, so the tick is drawn while the dialog
            // appears.
            tick.startTickAnim();
        } else if (mType == WARNING_TYPE) {
            TextView mark = new TextView(c);
            mark.setText("!");
            mark.setTextSize(36);
            mark.setTextColor(0xFFF8BB86);
            root.addView(mark);
        }
        // addText skips a null or empty title or content.
        addText(root, mTitle, 20);
        addText(root, mContent, 15);

        View body = buildBody(c);
        if (body != null) {
            ScrollView scroll = new ScrollView(c);
            scroll.addView(body);
            // A height of 0 with weight 1 gives the scroll view the space left in the root, so a
            // long list scrolls inside it.
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        if (mPrompt != null && !mPrompt.isEmpty()) {
            mPromptBox = new CheckBox(c);
            mPromptBox.setText(mPrompt);
            root.addView(mPromptBox);
        }

        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.CENTER);
        // The cancel button appears only when cancel text is set. It calls Dialog.cancel and never
        // reaches the confirm listener.
        if (mCancelText != null) {
            Button cancel = new Button(c);
            cancel.setText(mCancelText);
            cancel.setOnClickListener(v -> cancel());
            buttons.addView(cancel);
        }
        Button confirm = new Button(c);
        confirm.setText(mConfirmText != null ? mConfirmText : c.getString(android.R.string.ok));
        confirm.setOnClickListener(v -> onConfirm());
        buttons.addView(confirm);
        root.addView(buttons);
        setContentView(root);
    }

    private View buildBody(Context c) {
        // The editor type ignores any items.
        if (mType == EDITOR_TYPE) {
            mEditor = new EditText(c);
            mEditor.setText(mEditorText);
            mEditor.setMinLines(3);
            return mEditor;
        }
        // Without items, no body is shown for any type other than the editor.
        if (mItems == null) {
            return null;
        }
        // Type 6 gets radio buttons. Any other type with items, including success and warning,
        // gets check boxes.
        if (mType == SINGLE_CHOICE_TYPE) {
            mRadioGroup = new RadioGroup(c);
            for (int i = 0; i < mItems.length; i++) {
                RadioButton button = new RadioButton(c);
                // Each radio button needs its own id for check and getCheckedRadioButtonId to
                // work.
                button.setId(View.generateViewId());
                button.setText(mItems[i]);
                mRadioGroup.addView(button);
                // A checked index outside the list leaves no button checked.
                if (i == mChecked) {
                    mRadioGroup.check(button.getId());
                }
            }
            return mRadioGroup;
        }
        LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < mItems.length; i++) {
            CheckBox box = new CheckBox(c);
            box.setText(mItems[i]);
            // Character i of the mask checks box i when it is '1'. A null or shorter mask leaves
            // the remaining boxes unchecked; for example, "101" with four items checks the first
            // and third.
            box.setChecked(mCheckedMask != null && i < mCheckedMask.length() && mCheckedMask.charAt(i) == '1');
            mBoxes.add(box);
            list.addView(box);
        }
        return list;
    }

    private static void addText(LinearLayout root, String text, int sizeSp) {
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView view = new TextView(root.getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        root.addView(view);
    }

    private void onConfirm() {
        // With no listener, confirm only dismisses. With a listener, the dialog stays open unless
        // the listener dismisses it.
        if (mConfirmListener == null) {
            dismiss();
            return;
        }
        if (mType == EDITOR_TYPE) {
            mConfirmListener.onClick(this, mEditor.getText().toString(), false);
        } else if (mRadioGroup != null) {
            // With nothing checked, the id is -1, findViewById returns null and indexOfChild
            // returns -1, which Math.max reports as "0".
            int checked = mRadioGroup.indexOfChild(mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId()));
            mConfirmListener.onClick(this, String.valueOf(Math.max(checked, 0)), true);
        } else if (!mBoxes.isEmpty()) {
            StringBuilder mask = new StringBuilder();
            for (CheckBox box : mBoxes) {
                mask.append(box.isChecked() ? '1' : '0');
            }
            mConfirmListener.onClick(this, mask.toString(), true);
        } else {
            // Success, warning and other types without a body report "0".
            mConfirmListener.onClick(this, "0", true);
        }
    }
}
