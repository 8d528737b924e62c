/*
 * Shows a single-choice alert whose OK button turns the checked row into one of three delete
 * callbacks. The cancel button and a dismissal by back or an outside touch both report canceled.
 * onAttach must bind the host as the callback before any button can fire.
 */
package com.melrinia.tools.calendar.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.melrinia.tools.calendar.R;

/**
 * Asks how much of a repeating event to delete: all of it, this and the following occurrences,
 * or only this one. The host activity implements Callback and keeps the event itself.
 */
public class SelectDeleteRepetitionEventDialogFragment extends DialogFragment {

    public interface Callback {
        void deleteAll();

        void deleteHereafterRepetition();

        void deleteThisRepetition();

        void canceled();
    }

    private Callback callback;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that doesn't implement Callback fails when the fragment attaches, not later when
        // a button is pressed.
        if (context instanceof Callback) {
            callback = (Callback) context;
        } else {
            throw new ClassCastException("Don't implement SelectDeleteRepetitionEventDialogFragment.Callback.");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positions of event_update_choices_entries: all, this and later ones, only this one.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.event_delete_dialog_title);
        // Row 0 starts checked and no item listener is set, so the choice is read only when OK is
        // pressed.
        builder.setSingleChoiceItems(R.array.event_update_choices_entries, 0, null);
        builder.setPositiveButton(R.string.okbutton_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the list's current check at the moment OK is pressed, for example 2 after
                // the third row was tapped.
                int choice = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                switch (choice) {
                    case 0:
                        callback.deleteAll();
                        break;
                    case 1:
                        callback.deleteHereafterRepetition();
                        break;
                    // Position 2, and any other value, deletes only this occurrence.
                    default:
                        callback.deleteThisRepetition();
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.canceled();
            }
        });
        return builder.create();
    }

    /**
     * Back or a touch outside cancels the dialog without going through a button, so canceled has
     * to be sent from here as well.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        callback.canceled();
    }
}
