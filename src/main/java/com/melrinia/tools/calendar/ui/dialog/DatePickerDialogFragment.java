/*
 * Shows a platform date picker seeded from the fragment arguments and reports the chosen date to a
 * host only when the fragment detaches. onCreateDialog reads the title, year, one-based month and
 * day, and its set listener keeps a reference to the picker. onAttach finds the receiver, and
 * onDetach compares the picker with the seed values, calling back on any change.
 */
package com.melrinia.tools.calendar.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Callers put ARG_MONTH as one-based, because the dialog is built with the month minus one.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_YEAR = "year";
    public static final String ARG_MONTH = "month";
    public static final String ARG_DAY = "day";

    private Callback callback;

    private String title;
    private int year;
    private int month;
    private int day;

    /**
     * This is set only after the user confirms the dialog while a host is attached. It stays null
     * on cancel, so onDetach then reports nothing.
     */
    private DatePicker datePicker;

    public interface Callback{
        void onDateSet(int year, int month, int day, String tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Bundle args = getArguments();
        if(args != null) {
            this.title = args.getString(ARG_TITLE);
            this.year  = args.getInt(ARG_YEAR);
            this.month = args.getInt(ARG_MONTH);
            this.day   = args.getInt(ARG_DAY);
        }

        final DatePickerDialog.OnDateSetListener onDateSetListener
                = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                if (callback != null) {
                    DatePickerDialogFragment.this.datePicker = datePicker;
                }
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(
                getContext(),
                android.R.style.Theme_Holo_Light_Dialog,
                onDateSetListener, this.year, this.month - 1, this.day
        );
        dialog.setTitle(this.title);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity wins over a parent or target fragment. If none of them implements
        // Callback, attaching throws.
        if(context instanceof Callback) {
            callback = (Callback)context;
        } else if (getParentFragment() instanceof Callback) {
            callback = (Callback)getParentFragment();
        } else if (getTargetFragment() instanceof Callback) {
            callback = (Callback)getTargetFragment();
        } else {
            throw new ClassCastException("Don't implement DatePickerDialogFragment.Callback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(callback != null && this.datePicker != null) {
            // The month check undoes the offset, so a seed month of 3 against picker month 2
            // counts as unchanged. The callback receives the picker's zero-based month.
            if(this.datePicker.getYear() != this.year || this.datePicker.getMonth() != this.month - 1 || this.datePicker.getDayOfMonth() != this.day) {
                callback.onDateSet(
                        this.datePicker.getYear(),
                        this.datePicker.getMonth(),
                        this.datePicker.getDayOfMonth(),
                        getTag()
                );
            }
        }
        // Cleared so the fragment does not keep a reference to the host after detach.
        callback = null;
    }
}
