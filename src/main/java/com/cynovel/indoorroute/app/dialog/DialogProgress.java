/*
 * Shows a progress dialog and reports its start and cancellation to a Listener. The listener comes
 * from listen(), but onCreateDialog replaces it with the fragment at R.id.stub when that fragment
 * implements Listener. A cancel sets a flag that callers can poll through isCanceled() and then
 * notifies the listener. Cancellation is disabled unless cancelable(true) is called before the
 * dialog is created.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cynovel.indoorroute.app.R;

public final class DialogProgress extends DialogBase {
    public interface Listener {
        void onStarted();
        void onCancel();
    }

    private boolean isCanceled = false;
    private Listener mListener = null;
    private boolean isCancelForced = false;
    private boolean isCancelable = false;

    public void onCancel(DialogInterface dialog) {
        _doCancel();

        super.onCancel(dialog);
    }

    /**
     * The flag is set before the callback, so the listener already sees isCanceled() return true.
     */
    private void _doCancel() {
        isCanceled = true;
        if (mListener != null) mListener.onCancel();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read at creation time, so cancelable() has to be called before the dialog is shown.
        setCancelable(isCancelable);

        View dialogView = View.inflate(getActivity(), R.layout.dialog_fragment_progress, null);

        Fragment f = this.getFragmentManager().findFragmentById(R.id.stub);
        if (f != null) {
            if (f instanceof Listener) mListener = (Listener) f;
        }

        return
            new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart, so the listener can be told more than once if the dialog
        // restarts.
        if (mListener != null) mListener.onStarted();
    }

    public DialogProgress cancelable(boolean val) { isCancelable = val; return this; }
    public boolean isCanceled() { return isCanceled; }
    public DialogProgress listen(Listener listener) { this.mListener = listener; return this; }
}
