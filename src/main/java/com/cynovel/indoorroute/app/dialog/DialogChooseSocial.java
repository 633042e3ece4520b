/*
 * Dialog that asks the user to pick a social network, reports the choice to a Listener and then
 * dismisses. Without a listener it dismisses at once and returns an empty Dialog. In short mode
 * only the OK and VK buttons are shown; otherwise Twitter and a More button are wired too, and
 * More reports SOCIAL.UNKNOWN.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.utils.Tools;

public class DialogChooseSocial extends DialogBase {
	private String mTitle;
	DialogChooseSocial.Listener mListener;
	private boolean mShortMode;

	public interface Listener {
		void onSocialChosen(IRSocialManager.SOCIAL social);
		void onCanceled();
	}
	
	public DialogChooseSocial title(int titleId){
		// A zero id clears the title, and onCreateDialog then hides the title view.
		mTitle = titleId == 0 ? null : Tools.getString(titleId);
		return this;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		FragmentActivity activity = getActivity();
		if (mListener == null){
			dismiss();
			return new Dialog (activity);
		}
		
		View v = View.inflate(activity, R.layout.dialog_social_chooser, null);
		AQuery aq = new AQuery(v);
		
		if (!Tools.isEmpty(mTitle)){
			aq.id(R.id.tv_chooser_title).text(mTitle);
		}else {
			aq.id(R.id.tv_chooser_title).gone();
		}

		
		
		
		aq.id(R.id.bt_chooser_ok).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_onSocialChosen(IRSocialManager.SOCIAL.OK);
			}
		});
		
		aq.id(R.id.bt_chooser_vk).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_onSocialChosen(IRSocialManager.SOCIAL.VK);
			}
		});
		
		if (mShortMode){
			aq.id(R.id.bt_chooser_tw).gone();
			aq.id(R.id.bt_chooser_more).gone();
		}else {
			aq.id(R.id.bt_chooser_tw).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_onSocialChosen(IRSocialManager.SOCIAL.TWITTER);
				}
			});
			
			aq.id(R.id.bt_chooser_more).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_onSocialChosen(IRSocialManager.SOCIAL.UNKNOWN);
				}
			});
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				
		return builder
		.setView(v)
		.create();
	}
	
	/**
	 * The listener is called before dismissal starts, for every button alike.
	 */
	private void _onSocialChosen (IRSocialManager.SOCIAL chosen){
		if (mListener != null){
			mListener.onSocialChosen(chosen);
		}
		dismiss();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    makeDialogTransparent(getDialog());
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Back presses and outside taps report onCanceled; picking a network goes through
		// _onSocialChosen instead.
		if ((mListener != null)){
			mListener.onCanceled();
		}
		super.onCancel(dialog);
	}
	
	public DialogChooseSocial listen (DialogChooseSocial.Listener listener){
		mListener = listener;
		return this;
	}
	
	/**
	 * Read only in onCreateDialog, so it has to be set before show to take effect.
	 */
	public DialogChooseSocial shortMode(boolean shortMode){
		mShortMode = shortMode;
		return this;
	}
	
}
