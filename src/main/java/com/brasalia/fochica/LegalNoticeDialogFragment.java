/*
 * Builds a non-cancellable alert with accept and exit buttons and reports the choice to the
 * hosting activity, which must implement Listener. The fragment only forwards the click; what
 * accepting or exiting does is up to the host.
 */
package com.brasalia.fochica;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The legal notice, which the user accepts or leaves the app from. It cannot be cancelled.
 */
public class LegalNoticeDialogFragment extends DialogFragment {
    public interface Listener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host context does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With cancelling off, back presses and outside touches do not dismiss it, so only a
        // button closes it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.legal_notice_title)
                .setMessage(R.string.legal_notice)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogPositiveClick(LegalNoticeDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogNegativeClick(LegalNoticeDialogFragment.this);
                    }
                })
                .create();
    }
}
