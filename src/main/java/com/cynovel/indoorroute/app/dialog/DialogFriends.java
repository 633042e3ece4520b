/*
 * Action sheet for one social friend, passed as a parcelable argument under ARG.SOCIAL_FRIEND:
 * invite through the social network, show on the map, call, text or email. Invite, text and email
 * first shorten the app's current loading URL and put the short link into the message from the
 * shortener's callback, while the dialog dismisses without waiting for it. When the friend has no
 * stored phone or email, a contact picker is started and onActivityResult routes the picked value
 * by request code to the FragmentFriends in the stub container and on to the chosen action.
 */
package com.cynovel.indoorroute.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.FragmentFriends;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.social.IRError;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.social.IRSocialHelperBase;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.utils.FriendsWatcher;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.indoorroute.utils.UrlShortener;

public final class DialogFriends  extends DialogBase {
	
	private IRSocialAccountInfo m_friend;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(true);
		Bundle args = getArguments();
		// A missing bundle or friend dismisses the dialog through emergencyDissmis.
		IRSocialAccountInfo info = (args == null ? null : (IRSocialAccountInfo)args.getParcelable(ARG.SOCIAL_FRIEND.toString()));
		m_friend = info;
		if (info == null){
			return emergencyDissmis();
		}
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		View v = inflater.inflate(R.layout.dialog_fragment_friends_listitem, null);
		
		View b = v.findViewById(R.id.bt_friend_invite);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.i("ok", "user: " + m_friend.fullName() +  " uid: " + m_friend.id);
				
				UrlShortener.Listener URL_Listener = new UrlShortener.Listener() {
					@Override
					public void completed(String url) {
						// The format string gets the friend's full name, the app name and the
						// short URL, in that order.
						String invitationLong = 
								String.format(getString(R.string.social_invite),
										m_friend.fullName(),
										getString(R.string.app_name),
										url);

						IRSocialManager.sharedManager().inviteFriend(getActivity(), 
																	m_friend, 
																	invitationLong, 
																	new IRSocialHelperBase.InviteFriendListener() {
							@Override
							public void completed(IRError error) {
								// A null error counts as success, just like ERR_OK.
								int resId = ((error == null) || (error.code == IRError.ERR_OK)) ? R.string.social_message_sent : R.string.social_sharing_error;
								Tools.toast(resId);
							}
						});
					}
				};
				
				String loadedMapUrl = Tools.getCurrentApplicationLoadingUrl();
				
				UrlShortener.shorten(loadedMapUrl, true, URL_Listener);
					
				dismiss();
			}
		});
		// Invite is offered only to friends who don't have the app.
		b.setVisibility(m_friend.hasApplication() ? View.GONE : View.VISIBLE);
		
		
		b = v.findViewById(R.id.bt_friend_show_on_map);
		if (FriendsWatcher.isFriendOnMap(m_friend)){
			Tools.showv(b);
		}else {
			Tools.gonev(b);
		}
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first; a friend with no known position then gets only an error toast.
				dismiss();
				IRPoint pos = FriendsWatcher.getFriendPosition(m_friend);
				if (pos == null){
					Tools.toast(R.string.comment_error);
					return;
				}
				
				FragmentMap.launchWithHotpoint(DialogFriends.this, m_friend.formatPublicName(), pos, LAYER.FRIENDS.iconResource());
				
			}
		});
		
		b = v.findViewById(R.id.bt_friend_call);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((m_friend.phone == null) || (m_friend.phone.isEmpty())){
					// Request codes 2, 3 and 4 mean call, SMS and email; onActivityResult relies
					// on the same numbers.
					startActivityForResult(Tools.pickUpPhoneNumbers(), 2);
				}else {
					call(m_friend.phone);
				}
			}
		});
		
		
		b = v.findViewById(R.id.bt_friend_sms);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((m_friend.phone == null) || (m_friend.phone.isEmpty())){
					startActivityForResult(Tools.pickUpPhoneNumbers(), 3);
				}else {
					sms(m_friend.phone);
				}
			}
		});
		
		b = v.findViewById(R.id.bt_friend_email);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((m_friend.email == null) || (m_friend.email.isEmpty())){
					startActivityForResult(Tools.pickUpEmails(), 4);
				}else {
					email(m_friend.email);
				}
			}
		});

		return new AlertDialog.Builder(getActivity())
			.setView(v)
			.create();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String number;
		String email;
		
		if (requestCode == 2){
			number = Tools.getPhoneNumberFromPickerIntent(data);
			// The picked value is stored for this friend first, then used for the requested
			// action.
			registerPhone(number);
			call(number);
		}else if (requestCode == 3) {
			number = Tools.getPhoneNumberFromPickerIntent(data);
			registerPhone(number);
			sms(number);
		}else if (requestCode == 4){
			email = Tools.getEmailFromPickerIndent(data);
			registerEmail(email);
			email(email);
		}
	}
	
	
	private void registerPhone(String phone){
		// Stored only when the stub container currently holds a FragmentFriends; otherwise the
		// picked value is used once and not kept.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.stub);
		if((fragment != null) && (fragment instanceof FragmentFriends)){
			((FragmentFriends)fragment).registerPhone(m_friend, phone);
		}
	}
	
	private void registerEmail(String email){
		Fragment fragment = getFragmentManager().findFragmentById(R.id.stub);
		if((fragment != null) && (fragment instanceof FragmentFriends)){
			((FragmentFriends)fragment).registerEmail(m_friend, email);
		}
	}

	private void call(String phone){
		// A null number skips the call but still dismisses, while sms and email return on null
		// without dismissing.
		if (phone != null){
			Tools.makeCall(phone);
		}
		dismiss();
	}
	
	private void sms(final String phone){
		
		if (phone == null)
			return;
		
		// The body is built from email_invite_text with the app name and short URL, the same text
		// email uses below.
		UrlShortener.Listener URL_Listener = new UrlShortener.Listener() {
			@Override
			public void completed(String url) {
				Tools.sendSms(phone, 
						Tools.getResources().getString(R.string.email_invite_text, Tools.getString(R.string.app_name), url), 
						Tools.getString(R.string.bt_friend_sms));
			}
		};
		
		String loadedMapUrl = Tools.getCurrentApplicationLoadingUrl();
		
		UrlShortener.shorten(loadedMapUrl, true, URL_Listener);
		dismiss();
	}
	
	private void email(final String email){
		if (email == null)
			return;
		
		
		UrlShortener.Listener URL_Listener = new UrlShortener.Listener() {
			@Override
			public void completed(String url) {
				Tools.sendEmail(email, 
						Tools.getString(R.string.email_invite_subject), 
						Tools.getResources().getString(R.string.email_invite_text, Tools.getString(R.string.app_name), url), 
						Tools.getString(R.string.bt_friend_email));
			}
		};
		
		String loadedMapUrl = Tools.getCurrentApplicationLoadingUrl();
		
		UrlShortener.shorten(loadedMapUrl, true, URL_Listener);
		
		dismiss();
	}
}
