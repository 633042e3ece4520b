/*
 * Comment-and-rating dialog: it fills a text box and star bar from the values given to preset,
 * selects the text and focuses it, and on send hands the trimmed comment and a whole-star rating
 * to a Listener. The listener comes from listen or, failing that, from the fragment in the stub
 * container when it implements Listener; with neither, the dialog dismisses itself through
 * emergencyDissmis.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.ImeHandler;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.utils.Tools;

public final class DialogCatalogComment extends DialogBase {
	public interface Listener {
		void onCommentCommit(String comment, int rating);
		void onCanceled();
	}
	
	EditText mEditTextComment = null;
	RatingBar mRatingBar = null;
	private Listener mListener = null;
	private float mPresetRating;
	private String mPresetText;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(true);
		Fragment fragment = getFragmentManager().findFragmentById(R.id.stub);
		if ((mListener == null) && (fragment != null) && (fragment instanceof Listener)){
			listen((Listener)fragment);
		}
		if (mListener == null){
			return emergencyDissmis();
		}
		
		View v = View.inflate(getActivity(), R.layout.dialog_fragment_goods_comment, null);

		mRatingBar = (RatingBar)v.findViewById(R.id.rb_stars);
		mEditTextComment = (EditText)v.findViewById(R.id.et_comment);
		mRatingBar.setRating(mPresetRating);
		mEditTextComment.setText(mPresetText == null ? "" : mPresetText);
		
		// Selecting the whole preset text means typing replaces it rather than appending.
		Tools.post(new Runnable() {
			
			@Override
			public void run() {
				int len = mEditTextComment.getText().length();
				mEditTextComment.setSelection(0, len);
			}
		});
		
		v.findViewById(R.id.bt_comment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mEditTextComment.getText().toString().trim();
				// A blank or whitespace-only comment keeps the dialog open and only shows a toast.
				if (Tools.isEmpty(text)) {
					Tools.toast(R.string.comment_empty);
					return;
				}
				
				dismiss();
				
				if (mListener == null)
					return;
				// The float rating is truncated, so 3.5 stars is sent as 3.
				int rating = (int)mRatingBar.getRating();
				mListener.onCommentCommit(text, rating);
			}
		});
		
		v.findViewById(R.id.bt_comment_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel button reports onCanceled itself; back presses and outside taps reach
				// onCancel below instead.
				if(mListener != null)
					mListener.onCanceled();
				dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		
		ImeHandler.focus(mEditTextComment);
		
		return builder.create();
	}
	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if ((mListener != null)){
			mListener.onCanceled();
		}
		super.onCancel(dialog);
	}
	
	public DialogCatalogComment listen (Listener listener){
		mListener = listener;
		return this;
	}
	
	public DialogCatalogComment preset(IRSocialAccountInfo accountInfo, String presetComment, float presetRanging){
		mPresetRating = presetRanging;
		mPresetText = presetComment;
		return this;
	}
	
}
