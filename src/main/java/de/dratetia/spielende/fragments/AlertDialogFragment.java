/*
 * Shows an error dialog built from two string resource ids. The ids are kept in the arguments
 * bundle, so the dialog can be rebuilt after the fragment is recreated. Its retry button calls
 * back the fragment set as its target.
 */
package de.dratetia.spielende.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.dratetia.spielende.R;

/**
 * Shows a title and a message with a retry button, which asks the target fragment to repeat its request.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface OnRetryRequestListener {
        void onRetryRequest();
    }

    /**
     * @param title   the title's string resource id
     * @param message the message's string resource id
     */
    public static AlertDialogFragment newInstance(int title, int message) {
        // The ids travel in the arguments rather than in fields because the framework restores a
        // fragment's arguments when it recreates it.
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);

        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setMessage(getArguments().getInt("message"))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    // The caller must set the target with setTargetFragment before showing the
                    // dialog. With no target, or one that does not implement
                    // OnRetryRequestListener, the cast or the call throws.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnRetryRequestListener) getTargetFragment()).onRetryRequest();
                    }
                })
                .create();
    }
}
