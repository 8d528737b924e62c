/*
 * Shows a platform time picker built from the arguments set by newInstance and reports the chosen
 * time to a host when the fragment detaches. The set listener only keeps the picker. onDetach
 * compares the picker's hour and minute with the seed values and calls back with the fragment tag
 * when either differs. onAttach must find a receiver first, or it throws.
 */
package com.melrinia.tools.calendar.ui.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class TimePickerDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";
    private static final String ARG_24H = "24h";

    private Callback callback;

    private String title;
    private int hour;
    private int minute;
    private boolean is24Hour;

    /**
     * This is set only when the user confirms the dialog and stays null if the dialog is
     * dismissed, so nothing is reported.
     */
    private TimePicker timePicker;

    /**
     * Stores the values as fragment arguments, so they are read again whenever the dialog is
     * rebuilt. Callers must use this factory because the keys are private.
     */
    public static TimePickerDialogFragment newInstance(String title, int hour, int minute, boolean is24Hour) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        args.putBoolean(ARG_24H, is24Hour);

        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            title   = args.getString(ARG_TITLE);
            hour    = args.getInt(ARG_HOUR);
            minute  = args.getInt(ARG_MINUTE);
            is24Hour = args.getBoolean(ARG_24H);
        }

        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                TimePickerDialogFragment.this.timePicker = timePicker;
            }
        };

        TimePickerDialog dialog = new TimePickerDialog(
                getContext(),
                android.R.style.Theme_Holo_Light_Dialog,
                onTimeSetListener, hour, minute, is24Hour
        );
        dialog.setTitle(this.title);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The lookup order differs from the date dialog: parent fragment first, then target
        // fragment, then the hosting context.
        if(getParentFragment() instanceof Callback)
            callback = (Callback)getParentFragment();
        else if(getTargetFragment() instanceof Callback)
            callback = (Callback)getTargetFragment();
        else if(context instanceof Callback)
            callback = (Callback)context;
        else
            throw new ClassCastException("Don't implement TimePickerDialogFragment.Callback.");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(callback != null && timePicker != null) {
            // Picking the same hour and minute as the seed sends nothing. For example, a seed of
            // 9:30 and a pick of 9:45 calls onTimeSet(9, 45, tag).
            if(hour != timePicker.getHour() || minute != timePicker.getMinute())
                callback.onTimeSet(timePicker.getHour(), timePicker.getMinute(), getTag());
        }
        callback = null;
    }

    public interface Callback{
        void onTimeSet(int hour, int minute, String tag);
    }

}
