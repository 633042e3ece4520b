/*
 * Shows a one-line text input and passes the trimmed text to a Listener. The listener either
 * returns an error message, which is toasted while the dialog stays open, or returns null to close
 * it. The Cancel button and a system cancel both report onCanceled. A listener must be set with
 * listen() before showing, or the dialog dismisses itself at once. Text set with text() is
 * prefilled and fully selected.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.ImeHandler;
import com.cynovel.indoorroute.utils.Tools;

public class DialogSimpleInput extends DialogBase {
    private String mPositive;
    private String mTitle;

    public interface Listener {
        void onCanceled();

        String onInputDone(String text);
    }

    EditText textEdit = null;
    private DialogSimpleInput.Listener mListener = null;
    private String mPrevInput = null;

    public DialogSimpleInput title(int str) {
        return title(Tools.getString(str));
    }

    public DialogSimpleInput positive(int str) {
        return positive(Tools.getString(str));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);

        View dialogView = View.inflate(getActivity(), R.layout.dialog_fragment_simple_input, null);

        // Without a listener, neither button could report anything, so the dialog closes
        // immediately.
        if (mListener == null) {
            this.dismiss();
            return new Dialog(getActivity());
        }

        textEdit = (EditText) dialogView.findViewById(R.id.et_bookmark_comment);
        if (mPrevInput != null) {
            textEdit.setText(mPrevInput);
            // Selecting the whole prefilled text lets typing replace it in one go.
            textEdit.setSelection(0, textEdit.getText().length());
        }

        dialogView.findViewById(R.id.bt_bookmark_comment_send).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String input = textEdit.getText().toString().trim();
                        // A non-null result is treated as a validation error. The toast shows it,
                        // and the dialog stays open for another try.
                        String errorDesc = mListener.onInputDone(input);
                        if (errorDesc != null) {
                            Tools.toast(errorDesc);
                            return;
                        }

                        dismiss();
                    }
                });

        dialogView.findViewById(R.id.bt_bookmark_comment_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is called here because dismiss() on its own does not count
                        // as a cancel and would not reach onCancel.
                        _doCancel();
                        dismiss();
                    }
                });

        TextView titleText = (TextView) dialogView.findViewById(R.id.tv_input_title);
        if (Tools.iss(mTitle)) {
            titleText.setText(mTitle);
            Tools.showv(titleText);
        } else
            Tools.gonev(titleText);
        if (Tools.iss(mPositive)) {
            ((Button) dialogView.findViewById(R.id.bt_bookmark_comment_send)).setText(mPositive);
        }

        ImeHandler.focus(textEdit);

        return new AlertDialog.Builder(getActivity()).setView(dialogView).create();
    }

    private void _doCancel() {
        if (mListener != null) {
            mListener.onCanceled();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        _doCancel();

        super.onCancel(dialog);
    }

    public DialogSimpleInput listen(Listener listener) {
        this.mListener = listener;
        return this;
    }

    public DialogSimpleInput positive(String pos) {
        mPositive = pos;
        return this;
    }

    public DialogSimpleInput text(String prevInput) {
        this.mPrevInput = prevInput;
        return this;
    }

    public DialogSimpleInput title(String s) {
        mTitle = s;
        return this;
    }
}
