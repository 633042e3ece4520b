/*
 * Collects a bookmark comment in a dialog and passes the trimmed text to an OnCommentListener. The
 * listener is either set by the caller or, failing that, taken from the fragment in R.id.stub if
 * it implements the interface. Any text given to setComment beforehand is shown for editing. Send
 * rejects blank input with a toast. Cancelling the dialog reports null, while the cancel button
 * goes straight to dismiss() without calling the listener.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.ImeHandler;
import com.cynovel.indoorroute.utils.Tools;

public class FragmentDialogBookmarkComment extends DialogBase implements View.OnClickListener{
	public interface OnCommentListener{
		void onCommentDone(final String result);
	}

	EditText 			mEditTextComment = null;
	private OnCommentListener		mListener = null;
	/**
	 * Text to prefill, set through setComment before the dialog is created.
	 */
	private String		mPrevComment = null;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_bookmark_comment_send){
			final String description = mEditTextComment.getText().toString().trim();
			if (description == null || description.isEmpty()){
				Tools.toast(R.string.bookmark_empty_description);
				return;
			}
			if (mListener != null){
				mListener.onCommentDone(description);
			}
		}
		dismiss();
	}

	/**
	 * Without a listener, the dialog dismisses itself at once and returns a bare Dialog so the
	 * framework still gets a non-null result.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = null; 
		final View view;
		
		setCancelable(true);
		view = View.inflate(getActivity(), R.layout.dialog_fragment_bookmark_comment, null);
		final Fragment fragment = getFragmentManager().findFragmentById(R.id.stub);
		if (mListener == null && fragment != null){
			if (fragment instanceof OnCommentListener)
				setListener((OnCommentListener)fragment);
		}
		if (mListener == null){
			dismiss();
			return new Dialog(getActivity());
		}

		mEditTextComment = (EditText)view.findViewById(R.id.et_bookmark_comment);
		// Moves the cursor to the end of the restored text, for example position 5 for "hello".
		if (mPrevComment != null){
			mEditTextComment.setText(mPrevComment);
			mEditTextComment.setSelection(mEditTextComment.getText().length());
		}
		view.findViewById(R.id.bt_bookmark_comment_send).setOnClickListener(this);
		view.findViewById(R.id.bt_bookmark_comment_cancel).setOnClickListener(this);

		builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		
		ImeHandler.focus(mEditTextComment);
		
		return builder.create();
	}
	

	/**
	 * Cancelling by back press or outside touch reports null, so the listener can tell a cancel
	 * apart from a real comment.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (mListener != null){
			mListener.onCommentDone(null);
		}
		super.onCancel(dialog);
	}

	public void setComment(final String comment){
		mPrevComment = comment;
	}
	
	public void setListener(OnCommentListener listener){
		mListener = listener;
	}
}
