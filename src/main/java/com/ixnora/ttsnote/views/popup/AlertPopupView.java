/*
 * Builds a centered popup whose layout and result depend on the type constant given at
 * construction. The types are a message (with an optional warning icon), a success tick, a radio
 * list, a checkbox list, or a length-limited text editor with undo and redo. Callers set texts,
 * items and callbacks through the setters before the popup is created, and onCreate binds the
 * views and applies those values in a fixed order. Confirm paths hand a string to
 * ActionCallback.onConfirm: the selected index, the adapter's selection mask, or the edited text.
 * Its return value decides whether the popup dismisses. On dismissal the callback gets onCancel
 * unless a confirm caused it, then onDismiss.
 */
package com.ixnora.ttsnote.views.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.engine.tts.VoiceType;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.MyListView;
import com.ixnora.ttsnote.views.SupportUndoRedo;
import com.ixnora.ttsnote.views.SweetAlert.SuccessTickView;
import com.ixnora.xpopup.core.CenterPopupView;

import ui.MarginImageSpan;
import ui.ListDataAdapter;

import theme.ResourceHelper;

import java.util.ArrayList;

import util.Logger;

public class AlertPopupView extends CenterPopupView implements View.OnClickListener {
    /**
     * The type is fixed per instance, and updateTypeVisibility turns on the one section that
     * matches it.
     */
    public static final int NORMAL_TYPE = 0;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int RADIO_TYPE = 6;
    public static final int CHECKBOX_TYPE = 7;
    public static final int EDITOR_TYPE = 8;
    private final Context context;
    private final int type;

    private String title = "";
    private String content = "";
    private String confirmText = "";
    private String cancelText = "";
    private boolean warningIconVisible = true;
    private CharSequence[] singleChoiceItems = null;
    /**
     * Holds one entry per radio item at the same index, and its entries are looked up through
     * VoiceType to pick a color swatch for that row.
     */
    private CharSequence[] itemsOrg = null;
    private CharSequence[] checkboxItems = null;
    private CharSequence[][] checkboxItemPairs = null;
    private OnListItemClickListener itemClickListener = null;
    private String prompt = null;
    private String editorText = null;
    private int editorPosition = -1;
    /**
     * Sets the initial radio selection, is updated whenever a radio button is checked, and is sent
     * as a decimal string when the confirm button is pressed outside checkbox mode.
     */
    private int singleChoiceIndex = 0;
    /**
     * Stores the last editor text that fitted within editorMaxLength and the caret position at
     * that point, so an over-limit edit can be rolled back to them.
     */
    private String editorLastText = "";
    private int editorCursor = 0;
    private int editorMaxLength = 200;
    /**
     * Set only when a confirm actually leads to dismissal, so onDismiss can tell a confirm from a
     * cancel.
     */
    private boolean confirmed = false;

    private TextView titleView;
    private TextView contentView;
    private ScrollView contentScroll;
    private Button confirmButton;
    private Button cancelButton;

    private CheckBox promptCheckBox;
    private RadioGroup radioGroup;
    private ScrollView radioScroll;
    private MyListView listView;
    private ListDataAdapter listAdapter;
    private EditText editText;
    private TextView counterView;
    private LinearLayout editorLayout;
    private FrameLayout successLayout;
    private FrameLayout warningLayout;
    private SuccessTickView tickView;
    private SupportUndoRedo undoRedo;
    private ActionCallback actionCallback;

    public AlertPopupView(Context context, int type) {
        super(context);
        this.context = context;
        this.type = type;
    }

    private void applyButtonStyle() {
        if (confirmButton != null) {
            ToastUtil.applyButtonStyle(confirmButton, context);
        }
    }

    /**
     * All type sections are hidden first so at most one ends up visible. A type without a case
     * shows none, and NORMAL_TYPE shares the warning branch but always resolves to hiding the
     * icon.
     */
    private void updateTypeVisibility() {
        successLayout.setVisibility(View.GONE);
        warningLayout.setVisibility(View.GONE);
        radioScroll.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        editorLayout.setVisibility(View.GONE);
        switch (type) {
            case SUCCESS_TYPE:
                successLayout.setVisibility(View.VISIBLE);
                if (tickView != null) {
                    tickView.startTickAnim();
                }
                break;
            case WARNING_TYPE:
            case NORMAL_TYPE:
                warningLayout.setVisibility(warningIconVisible && type == WARNING_TYPE ? View.VISIBLE : View.GONE);
                break;
            case RADIO_TYPE:
                radioScroll.setVisibility(View.VISIBLE);
                break;
            case CHECKBOX_TYPE:
                listView.setVisibility(View.VISIBLE);
                break;
            case EDITOR_TYPE:
                editorLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * An empty or null title or content hides its view entirely instead of leaving a blank area.
     */
    private void updateTexts() {
        if (title == null || title.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        if (content == null || content.isEmpty()) {
            contentScroll.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
        } else {
            contentScroll.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
            contentView.setGravity(isCenterAligned() ? Gravity.CENTER_HORIZONTAL : Gravity.START);
            // The two checks apply in sequence: a 30-character message ends at 16sp, a
            // 50-character one passes both and ends at 14sp, and 20 or fewer keeps the layout's
            // size.
            if (content.length() > 20) {
                contentView.setTextSize(16f);
            }
            if (content.length() > 40) {
                contentView.setTextSize(14f);
            }
        }
        // An empty confirmText keeps the label from the layout, while an empty cancelText hides
        // the cancel button altogether.
        if (confirmText != null && !confirmText.isEmpty()) {
            confirmButton.setText(confirmText);
        }
        if (cancelText != null && !cancelText.isEmpty()) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(cancelText);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after updateTypeVisibility, so a CHECKBOX_TYPE popup with no adapter still ends with
     * the list hidden.
     */
    private void setupListView() {
        if (listAdapter == null) {
            listView.setVisibility(View.GONE);
            return;
        }
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(parent, view, position, id));
    }

    /**
     * Does nothing unless setEditor supplied text. It hides the title, message and bottom confirm
     * button, which setupEditor runs after updateTexts to override, and turns the undo, redo and
     * update rows into buttons sharing one listener that onEditorButtonClick dispatches by id.
     */
    private void setupEditor() {
        if (editorText == null) {
            return;
        }
        titleView.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        counterView.setText(editorText.length() + "/" + editorMaxLength);
        String[] labels = {ToastUtil.getString(R.string.more_option_undo), ToastUtil.getString(R.string.more_option_redo), ToastUtil.getString(R.string.alert_button_update)};
        int[] icons = {R.drawable.ic_undo, R.drawable.ic_redo, R.drawable.ic_update};
        int[] layoutIds = {R.id.editorUndoLayout, R.id.editorRedoLayout, R.id.editorConfirmLayout};
        View.OnClickListener listener = v -> onEditorButtonClick(v);
        for (int i = 0; i < 3; i++) {
            ConstraintLayout row = findViewById(layoutIds[i]);
            TextView label = row.findViewById(R.id.itemTitle);
            ImageButton icon = row.findViewById(R.id.itemIcon);
            label.setText(labels[i]);
            ToastUtil.setIcon(context, icon, icons[i]);
            row.setOnClickListener(listener);
        }
        ConstraintLayout undoLayout = findViewById(R.id.editorUndoLayout);
        ConstraintLayout redoLayout = findViewById(R.id.editorRedoLayout);
        (undoRedo = new SupportUndoRedo(editText) {
            @Override
            protected void onTextUpdated(Editable editable) {
                // An edit that pushes the length past editorMaxLength is rolled back to the last
                // accepted text and caret. For example, pasting to 210 characters under a 200
                // limit restores the previous text, and the counter shows the length seen on each
                // update.
                super.onTextUpdated(editable);
                counterView.setText(editable.length() + "/" + editorMaxLength);
                // Reject edits beyond the limit by restoring the last accepted text
                if (editable.length() > editorMaxLength) {
                    int position = editorCursor;
                    editText.setText(editorLastText);
                    editText.setSelection(position);
                    editorCursor = position;
                } else {
                    editorLastText = editable.toString();
                    editorCursor = editText.getSelectionStart();
                    updateUndoRedoButtons();
                }
            }
        }).setDefaultText(editorText);
        // Sets the initial dimming of the undo and redo rows before any edit happens.
        updateUndoRedoButtons();
    }

    private void updatePrompt() {
        if (prompt == null || prompt.isEmpty()) {
            promptCheckBox.setVisibility(View.GONE);
            return;
        }
        promptCheckBox.setVisibility(View.VISIBLE);
        promptCheckBox.setText(prompt);
        // The prompt checkbox starts checked each time the popup is created, and the caller reads
        // it back through isPromptChecked.
        promptCheckBox.setChecked(true);
    }

    private void setupRadioItems() {
        if (singleChoiceItems == null || singleChoiceItems.length == 0) {
            return;
        }
        radioGroup.removeAllViews();
        // The listener is attached before check(selectedId), so the initial programmatic check
        // also goes through onRadioChecked.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onRadioChecked(group, checkedId));
        int selectedId = -1;
        for (int i = 0; i < singleChoiceItems.length; i++) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setId(View.generateViewId());
            radioButton.setGravity(Gravity.CENTER_VERTICAL);
            CharSequence itemTag = itemsOrg != null && i < itemsOrg.length ? itemsOrg[i] : null;
            // A color of -1 means no swatch, and the row falls back to plain text with fixed
            // padding.
            int color = itemTag != null ? VoiceType.getColor(itemTag.toString()) : -1;
            if (color != -1) {
                // A color with zero alpha would draw nothing, so it is forced opaque, for example
                // 0x00FF0000 becomes 0xFFFF0000.
                if (Color.alpha(color) == 0) {
                    color |= 0xFF000000;
                }
                radioButton.setPadding(Logger.dp2px(context, 32.0f), 0, 0, 0);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(color);
                drawable.setCornerRadius(Logger.dp2px(context, 4.0f));
                drawable.setBounds(0, 0, Logger.dp2px(context, 40.0f), Logger.dp2px(context, 30.0f));
                // The leading space is the character the image span covers, so the swatch is drawn
                // in its place ahead of the label.
                SpannableStringBuilder builder = new SpannableStringBuilder(" " + singleChoiceItems[i]);
                builder.setSpan(new MarginImageSpan(drawable, 0, Logger.dp2px(context, 10.0f)), 0, 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                radioButton.setText(builder);
            } else {
                radioButton.setPadding(80, 0, 0, 0);
                radioButton.setText(singleChoiceItems[i]);
            }
            radioButton.setButtonDrawable(ResourceHelper.getDrawable(context, R.drawable.selector_checkbox));
            radioButton.setTextColor(ResourceHelper.getColor(context, R.color.textSubColor));
            // The index tag is how onRadioChecked maps a generated view id back to an item
            // position.
            radioButton.setTag(i);
            // Each row is 40dp high, the same step scrollToChecked uses to compute the scroll
            // offset.
            radioGroup.addView(radioButton, -1, Logger.dp2px(context, 40.0f));
            if (i == singleChoiceIndex) {
                selectedId = radioButton.getId();
            }
        }
        // An index outside the item range matches no button, so nothing is checked.
        if (selectedId != -1) {
            radioGroup.check(selectedId);
        }
        // Posted so the scroll runs after the new buttons are laid out and the scroll view has
        // content height.
        radioGroup.post(() -> scrollToChecked());
    }

    private void confirm(String value, boolean checkboxMode) {
        // With no callback the popup always dismisses, and a callback returning false keeps it
        // open, for example to reject input.
        boolean shouldDismiss = actionCallback == null || actionCallback.onConfirm(value, checkboxMode);
        if (shouldDismiss) {
            confirmed = true;
            dismiss();
        }
    }

    private void onListItemClick(AdapterView parent, View view, int position, long id) {
        if (itemClickListener != null && itemClickListener.onItemClick(view, position)) {
            return;
        }
        // Runs only when no listener is set or the listener returns false, meaning it did not
        // handle the click.
        listAdapter.setItemState(position, 4, true);
    }

    private void onEditorButtonClick(View view) {
        int id = view.getId();
        if (id == R.id.editorUndoLayout) {
            undoRedo.undo();
            updateUndoRedoButtons();
        } else if (id == R.id.editorRedoLayout) {
            undoRedo.redo();
            updateUndoRedoButtons();
        } else if (id == R.id.editorConfirmLayout) {
            confirm(editText.getText().toString(), false);
        }
    }

    private void onRadioChecked(RadioGroup group, int checkedId) {
        View child = group.findViewById(checkedId);
        if (child != null && child.getTag() instanceof Integer) {
            singleChoiceIndex = (Integer) child.getTag();
        }
    }

    private void scrollToChecked() {
        int height = Logger.dp2px(context, 40.0f);
        // With 40dp rows at density 2 each step is 80px, so index 3 scrolls to y=240, and a
        // negative index is clamped to the top.
        radioScroll.scrollTo(0, Math.max(0, singleChoiceIndex) * height);
    }

    /**
     * Pads on the right only. For example "101" at length 5 becomes "10100", null becomes all
     * zeros, and a longer mask is left as is.
     */
    private String padWithZeros(String value, int length) {
        String text = value == null ? "" : value;
        while (text.length() < length) {
            text = text + "0";
        }
        return text;
    }

    /**
     * Warning and success popups center messages up to 80 characters. Other types center only when
     * there is no title and the message is at most 40 characters.
     */
    private boolean isCenterAligned() {
        if (type == WARNING_TYPE || type == SUCCESS_TYPE) {
            return content == null || content.length() <= 80;
        }
        return (title == null || title.isEmpty()) && (content == null || content.length() <= 40);
    }

    /**
     * Unavailable actions are dimmed to half alpha rather than disabled, and the row lookups are
     * null-checked.
     */
    private void updateUndoRedoButtons() {
        View undo = findViewById(R.id.editorUndoLayout);
        View redo = findViewById(R.id.editorRedoLayout);
        if (undo != null) {
            undo.setAlpha(undoRedo.canUndo() ? 1f : 0.5f);
        }
        if (redo != null) {
            redo.setAlpha(undoRedo.canRedo() ? 1f : 0.5f);
        }
    }

    public ListDataAdapter getListAdapter() {
        return listAdapter;
    }

    public boolean isPromptChecked() {
        // Returns false before onCreate has bound the checkbox.
        return promptCheckBox != null && promptCheckBox.isChecked();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel_button) {
            dismiss();
        } else if (id == R.id.confirm_button) {
            // Checkbox mode is chosen by which setCheckboxItems overload was called, and nothing
            // is confirmed if its adapter is missing.
            if (checkboxItems != null || checkboxItemPairs != null) {
                if (listAdapter != null) {
                    confirm(listAdapter.getSelectedMask(), true);
                }
            } else {
                confirm(String.valueOf(singleChoiceIndex), true);
            }
        }
    }

    @Override
    protected void onCreate() {
        // The order matters: texts first, then type visibility, then the sections that override
        // it. setupListView can hide the list, and setupEditor hides the title, message and
        // confirm button that updateTexts made visible.
        super.onCreate();
        // The empty click listener makes the card clickable, so taps on it are consumed by the
        // card.
        findViewById(R.id.alertCard).setOnClickListener(v -> {
        });
        titleView = findViewById(R.id.alertTitle);
        contentView = findViewById(R.id.alertContent);
        contentScroll = findViewById(R.id.contentScrollView);
        radioGroup = findViewById(R.id.radioOptionsGroup);
        radioScroll = findViewById(R.id.radioItemsScrollView);
        listView = findViewById(R.id.checkboxOptionsListView);
        editorLayout = findViewById(R.id.editorLayout);
        promptCheckBox = findViewById(R.id.alertPromptCheckBox);
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        editText = findViewById(R.id.alertEditText);
        counterView = findViewById(R.id.editorCharCounter);
        successLayout = findViewById(R.id.successIconLayout);
        warningLayout = findViewById(R.id.warningIconLayout);
        tickView = findViewById(R.id.successTickView);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        updateTexts();
        updateTypeVisibility();
        setupRadioItems();
        setupListView();
        setupEditor();
        updatePrompt();
        applyButtonStyle();
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        // onCancel fires only for dismissals without a successful confirm. onDismiss fires in both
        // cases.
        if (!confirmed && actionCallback != null) {
            actionCallback.onCancel();
        }
        if (actionCallback != null) {
            actionCallback.onDismiss();
        }
    }

    public void setActionCallback(ActionCallback callback) {
        actionCallback = callback;
    }

    public void setCancelText(String text) {
        cancelText = text;
    }

    /**
     * Items must be non-null and the context must be an Activity for the cast below. Rows whose
     * mask digit is "1" get type 8 and the rest get type 9.
     */
    public void setCheckboxItems(CharSequence[] items, String selectedMask) {
        checkboxItems = items;
        ArrayList<Note> notes = new ArrayList<>();
        String mask = padWithZeros(selectedMask, items.length);
        int selected = 0;
        // At most five items start out checked
        for (int i = 0; i < items.length; i++) {
            Note note = new Note();
            note.setTitle(items[i].toString());
            note.setContent(items[i].toString());
            // Checking is capped by count, so with seven items and mask "1111111" the first five
            // get type 8 and the last two get type 9.
            if ("1".equals(mask.substring(i, i + 1)) && selected < 5) {
                note.setType(8);
                selected++;
            } else {
                note.setType(9);
            }
            notes.add(note);
        }
        listAdapter = new ListDataAdapter((Activity) context, notes, "");
        listAdapter.setListType(10);
    }

    public void setConfirmText(String text) {
        confirmText = text;
    }

    public void setContentText(String text) {
        content = text;
    }

    public void setEditor(String text, int position) {
        editorText = text;
        editorPosition = position;
        editorLastText = text;
        // The limit never drops below the supplied text, so a 250-character text gets a limit of
        // 250 and is not rolled back on the first update. Text must be non-null.
        editorMaxLength = Math.max(200, text.length());
    }

    public void setItemsOrg(CharSequence[] items) {
        itemsOrg = items;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setPrompt(String text) {
        prompt = text;
    }

    public void setSingleChoiceItems(CharSequence[] items, int index) {
        singleChoiceItems = items;
        singleChoiceIndex = index;
    }

    public void setTitleText(String text) {
        title = text;
    }

    public void setWarningIconVisible(boolean visible) {
        warningIconVisible = visible;
    }

    /**
     * Each pair is a title and a type string. Only pairs that parse to type 8 take their state
     * from the mask, with no cap on the count, and other types are kept as parsed.
     */
    public void setCheckboxItems(CharSequence[][] items, String selectedMask) {
        checkboxItemPairs = items;
        ArrayList<Note> notes = new ArrayList<>();
        String mask = padWithZeros(selectedMask, items.length);
        for (int i = 0; i < items.length; i++) {
            Note note = new Note();
            note.setTitle(items[i][0].toString());
            int itemType = ToastUtil.parseType(items[i][1].toString());
            if (itemType == 8) {
                boolean unchecked = !"1".equals(mask.substring(i, i + 1));
                note.setType(unchecked ? 9 : 8);
            } else {
                note.setType(itemType);
            }
            note.setContent(items[i][1].toString());
            note.setThirdString(context.getString(R.string.tips_image));
            notes.add(note);
        }
        listAdapter = new ListDataAdapter((Activity) context, notes, "");
        listAdapter.setListType(10);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.alert_popup_view;
    }

    public interface ActionCallback {
        boolean onConfirm(String value, boolean checkboxMode);

        void onCancel();

        void onDismiss();
    }

    public interface OnListItemClickListener {
        boolean onItemClick(View view, int position);
    }
}
