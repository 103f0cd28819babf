/*
 * Shows a centred popup with two date fields that hold a start and an end time in epoch
 * milliseconds, where -1 means unset. Tapping a field opens a DatePickerDialog that starts on the
 * stored value. The picked day is stored as its first millisecond for the start and its last
 * millisecond for the end. Confirm hands both values to OnApplyListener, whose result decides
 * whether the popup closes.
 */
package com.ixnora.ttsnote.views.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.ixnora.ttsnote.R;

import common.ThemeUtil;
import common.ToastUtil;

import com.ixnora.xpopup.core.CenterPopupView;

import java.util.Calendar;
import java.util.Locale;

public class FileDateRangePopupView extends CenterPopupView implements View.OnClickListener {
    private OnApplyListener applyListener;
    /**
     * Epoch milliseconds; -1 means no bound, shown as an empty field and passed on as -1 at
     * confirm.
     */
    private long        startTime      = -1L;
    private long        endTime        = -1L;
    private EditText    startDateInput;
    private EditText    endDateInput;

    public FileDateRangePopupView(Context context) {
        super(context);
    }

    private void bindDateField(EditText input, boolean endBoundary) {
        if (input == null) {
            return;
        }

        input.setText(formatDate(endBoundary ? endTime : startTime, endBoundary));
        // The lambda captures the flag and the field, so one click path serves both date inputs.
        input.setOnClickListener(v -> onDateFieldClick(endBoundary, input, v));
    }

    private String formatDate(long timeMillis, boolean endBoundary) {
        // Any negative value, including the -1 default, counts as unset and shows an empty field.
        if (timeMillis < 0L) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // End values are moved back one millisecond before formatting. The last millisecond of a
        // day stays on that day, while a value exactly at midnight shows as the previous day.
        if (endBoundary) {
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return String.format(Locale.US, "%04d-%02d-%02d",
                calendar.get( Calendar.YEAR ),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void applyPickedDate(boolean endBoundary, EditText input, long pickedTime) {
        if (endBoundary) {
            endTime = pickedTime;
            input.setText(formatDate(pickedTime, true));
            return;
        }

        startTime = pickedTime;
        input.setText(formatDate(pickedTime, false));
    }

    private void onDateFieldClick(boolean endBoundary, EditText input, View view) {
        String pickerTitle = getContext().getString(endBoundary
                ? 2131953386
                : 2131953387);
        // The picker opens on the field's current value, or on today when the field is unset.
        long timeMillis = endBoundary ? endTime : startTime;
        showDatePicker(pickerTitle, timeMillis, endBoundary, picked -> applyPickedDate(endBoundary, input, picked));
    }

    private void showDatePicker(
            String title,
            long currentTime,
            boolean endBoundary,
            OnDatePickedListener listener
    ) {
        Calendar calendar = Calendar.getInstance();
        // For an unset value the calendar keeps the current time. End values are moved back one
        // millisecond, clamped at 0, so an end stored at midnight opens on the previous day.
        if (currentTime >= 0L) {
            calendar.setTimeInMillis( endBoundary
                    ? Math.max(0L, currentTime - 1L)
                    : currentTime);
        }

        DatePickerDialog pickerDialog = new DatePickerDialog(
                getContext(),
                (view, year, month, dayOfMonth) -> {
                    Calendar pickedCalendar = Calendar.getInstance();
                    // Non-lenient, so out-of-range fields would throw when the time is computed
                    // instead of rolling into the next unit.
                    pickedCalendar.setLenient(false);
                    pickedCalendar.set(year, month, dayOfMonth, 0, 0, 0);
                    pickedCalendar.set(Calendar.MILLISECOND, 0);
                    long pickedTime = pickedCalendar.getTimeInMillis();
                    // For the end, one day is added to local midnight and one millisecond removed,
                    // giving the day's last millisecond so the whole day is included. Adding
                    // through Calendar carries over month and year ends.
                    if (endBoundary) {
                        pickedCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        pickedTime = pickedCalendar.getTimeInMillis() - 1L;
                    }
                    listener.onDatePicked(pickedTime);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        pickerDialog.setTitle(title);
        // The dialog's buttons exist only once it is shown, so the colours are applied after
        // show().
        pickerDialog.show();
        if (getContext() instanceof Activity) {
            int color = ToastUtil.resolveColor((Activity) getContext(), 2131099733);
            if (pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            }

            if (pickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                pickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
            }
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            dismiss();
        } else if (id == R.id.tv_confirm) {
            // Returning false keeps the popup open. Without a listener, confirm just closes it.
            // Both values are passed as stored, with no check against each other.
            if (applyListener == null || applyListener.onApply(startTime, endTime)) {
                dismiss();
            }
        }
    }
    @Override
    protected void onCreate() {
        super.onCreate();
        initPopupStyle();

        startDateInput = findViewById(R.id.input_start_date);
        endDateInput = findViewById(R.id.input_end_date);
        View tvCancel  = findViewById(R.id.tv_cancel);
        View tvConfirm = findViewById(R.id.tv_confirm);

        // Filling the fields here reads startTime and endTime, so setInitialValues must run before
        // onCreate to show in the text.
        bindDateField(startDateInput, false);
        bindDateField(endDateInput, true);

        if (tvCancel != null) {
            tvCancel.setOnClickListener(this);
        }
        if (tvConfirm != null) {
            tvConfirm.setOnClickListener(this);
        }

        ThemeUtil.applyEditTextTheme( popupInfo.isDarkTheme, startDateInput, endDateInput);
    }

    public FileDateRangePopupView setInitialValues(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime   = endTime;
        return this;
    }

    public FileDateRangePopupView setOnApplyListener(OnApplyListener applyListener) {
        this.applyListener = applyListener;
        return this;
    }

    @Override
    protected int getImplLayoutId() {
        return 2131493564;
    }

    public interface OnApplyListener {
        boolean onApply(long startTime, long endTime);
    }

    private interface OnDatePickedListener {
        void onDatePicked(long timeMillis);
    }
}
