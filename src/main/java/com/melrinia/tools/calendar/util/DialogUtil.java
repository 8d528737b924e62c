/*
 * Offers two ways to show an alert. confirmAlert builds and shows an OK/cancel dialog directly on
 * a context. alertDialog puts string resource ids into the arguments of a DialogFragment, which
 * builds its OK-only dialog when the fragment manager shows it.
 */
package com.melrinia.tools.calendar.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melrinia.tools.calendar.R;

public class DialogUtil {

    /**
     * Shows an OK / cancel dialog at once and returns it. negative may be null.
     */
    public static Dialog confirmAlert(Context context, int titleId, int messageId,
                                      DialogInterface.OnClickListener positive,
                                      DialogInterface.OnClickListener negative) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.okbutton_label, positive)
                .setNegativeButton(R.string.cancel, negative)
                .show();
    }

    /**
     * A message with an OK button, built when the returned fragment is shown.
     */
    public static AlertDialogFragment alertDialog(int titleId, int messageId) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        // Only resource ids go into the bundle, so the fragment can rebuild its dialog from its
        // arguments when it is recreated.
        args.putInt(AlertDialogFragment.ARG_TITLE, titleId);
        args.putInt(AlertDialogFragment.ARG_MESSAGE_ID, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    public static class AlertDialogFragment extends DialogFragment {

        static final String ARG_TITLE = "title";
        static final String ARG_MESSAGE_ID = "message";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // getArguments is used without a null check, so the fragment has to be created through
            // alertDialog. The null listener on OK just closes the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(args.getInt(ARG_TITLE))
                    .setMessage(args.getInt(ARG_MESSAGE_ID))
                    .setPositiveButton(R.string.okbutton_label, null)
                    .create();
        }

    }

}
