/*
 * Builds the profile settings screen: it inflates the layout into a ViewHolder, sends every button
 * to one click handler and shows the logged-in social account or a logged-out state. The email and
 * phone fields are saved to the default shared preferences in onPause and read back in onStart.
 * Two fields are shared state. mMe caches the shown account and is set to null on logout so it is
 * looked up again. vh is null outside the view's lifetime, so fillAccountInfo and onClick return
 * early while it is null.
 */
package com.cynovel.indoorroute.app.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.FragmentSettingsSupport;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.dialog.DialogSimple;
import com.cynovel.indoorroute.app.messages.FragmentMessages;
import com.cynovel.indoorroute.social.AuthorizationProcessor;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.social.ShareInfoHelper;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.PermissionsHandler;
import com.cynovel.utilslib.Utils;

public class FragmentProfileSettings
		extends FragmentBase
		implements View.OnClickListener
{
	/**
	 * Account shown in the header; null means nobody is logged in or the account has not been
	 * loaded yet.
	 */
	IRSocialAccountInfo mMe = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		vh = new ViewHolder();
		View convertView = inflater.inflate(R.layout.fragment_profile_settings, null);
		vh.mAvatarImage = (ImageView) convertView.findViewById(R.id.iv_profile_avatar);
		vh.mTextViewName = (TextView) convertView.findViewById(R.id.tv_profile_name);
		vh.mTextViewLoggedFrom = (TextView) convertView.findViewById(R.id.tv_profile_logined_from);
		vh.mEditTextEmail = (EditText) convertView.findViewById(R.id.et_profile_email);
		vh.mEditTextPhone = (EditText) convertView.findViewById(R.id.et_profile_phone);
		vh.mButtonChat = (Button) convertView.findViewById(R.id.bt_profile_messenger);
		vh.mButtonShare = (Button) convertView.findViewById(R.id.bt_profile_share);
		vh.mButtonUserAgreement = (Button) convertView.findViewById(R.id.bt_profile_user_agreement);
		vh.mButtonInfoAboutMall = (Button) convertView.findViewById(R.id.bt_profile_info_about_mall);
		vh.mButtonInfoAboutApp = (Button) convertView.findViewById(R.id.bt_profile_info_about_asd);
		vh.mButtonLogout = (Button) convertView.findViewById(R.id.bt_profile_logout);
		vh.mButtonLogin = (Button) convertView.findViewById(R.id.bt_profile_login);
		vh.mButtonDebug = (Button) convertView.findViewById(R.id.bt_profile_debug);
		vh.mButtonResetSettings = (Button) convertView.findViewById(R.id.bt_profile_reset_settings);

		// The debug button is hidden here but still gets the shared click listener below.
		vh.mButtonDebug.setVisibility(View.GONE);


		vh.mButtonChat.setOnClickListener(this);
		vh.mButtonShare.setOnClickListener(this);
		vh.mButtonUserAgreement.setOnClickListener(this);
		vh.mButtonInfoAboutMall.setOnClickListener(this);
		vh.mButtonInfoAboutApp.setOnClickListener(this);
		vh.mButtonLogout.setOnClickListener(this);
		vh.mButtonLogin.setOnClickListener(this);
		vh.mButtonDebug.setOnClickListener(this);
		vh.mButtonResetSettings.setOnClickListener(this);

		//the "about app" button is shown only when enabled in resources
		if(!Tools.getBoolean(R.bool.bo_app_about_available))
			vh.mButtonInfoAboutApp.setVisibility(View.GONE);

		resetAbTitle(R.string.drawer_menu_profile);

		return convertView;
	}

	@Override
	public void onDestroyView()
	{
		// Setting the holder to null lets late callbacks, such as an auth result arriving after
		// the view is gone, detect that there are no views to fill.
		vh = null;
		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		//save phone and email
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(Utils.getApplicationContext()).edit();
		String phone_str = vh.mEditTextPhone.getText().toString();
		// Blank input is not written, so clearing a field keeps the value saved before. For
		// example, "  " is skipped and " 555 " is stored as "555".
		if(!phone_str.trim().isEmpty())
			prefs.putString(PREF_KEY_PHONE, phone_str.trim());
		String email_str = vh.mEditTextEmail.getText().toString();
		if(!email_str.trim().isEmpty())
			prefs.putString(PREF_KEY_EMAIL, email_str.trim());
		prefs.apply();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		String saved_email_str = PreferenceManager.getDefaultSharedPreferences(Utils.getApplicationContext()).getString(PREF_KEY_EMAIL, null);
		FragmentActivity activity = getActivity();
		// Initial state is filled only when an email is already saved or the activity is not a
		// permissions provider; otherwise the fields are left empty at start and only the account
		// info is filled.
		if(saved_email_str != null || !(activity instanceof PermissionsHandler.Provider))
			_setInitialState(saved_email_str);
		else
			fillAccountInfo();
	}

	/**
	 * Puts the saved email in its field and restores the phone only when one was saved, then fills
	 * the account header.
	 */
	private void _setInitialState(String email_str)
	{
		vh.mEditTextEmail.setText(email_str);
		String phone_str = PreferenceManager.getDefaultSharedPreferences(Utils.getApplicationContext()).getString(PREF_KEY_PHONE, null);
		if(phone_str != null)
			vh.mEditTextPhone.setText(phone_str);

		fillAccountInfo();
	}

	private void fillAccountInfo()
	{
		fillAccountInfo(true);
	}

	/**
	 * When no account is held, asks the social manager which network is authorized and takes its
	 * cached account info. If that cache is empty, it starts an auth flow and fills the header at
	 * once with the current mMe, which shows the logged-out state until the callback arrives.
	 */
	private void fillAccountInfo(boolean flash)
	{
		if(vh == null)
			return;
		if(mMe == null)
		{
			IRSocialManager sm = IRSocialManager.sharedManager();
			IRSocialManager.SOCIAL social = sm.authorizedSocial(getActivity());
			if(social != IRSocialManager.SOCIAL.UNKNOWN)
			{
				mMe = sm.getCachedAccountInfo(getActivity(), social);
				if(mMe == null)
				{
					AuthorizationProcessor.doAuthAction(getActivity(), true, new AuthorizationProcessor.Listener()
					{
						@Override
						public void onAuthComplete(IRSocialAccountInfo _me, String token, String secret)
						{
							mMe = _me;
							// Calls this method again with the result; since mMe is now set, the
							// lookup block is skipped and no second auth request starts.
							fillAccountInfo(false);
						}

						@Override
						public void onFail()
						{

						}

						@Override
						public void onCanceled()
						{

						}
					});
				}
			}
		}

		// Two UI states: logged out shows the placeholder avatar and the login button, while
		// logged in shows name, service, avatar and the logout button.
		if(mMe == null)
		{
			vh.mTextViewName.setText(R.string.profile_unknown);
			vh.mTextViewLoggedFrom.setText(R.string.profile_not_logined);
			vh.mButtonLogout.setVisibility(View.GONE);
			vh.mButtonLogin.setVisibility(View.VISIBLE);
			vh.mAvatarImage.setImageResource(R.drawable.friend_placeholder);
		}
		else
		{
			vh.mTextViewName.setText(mMe.fullName());
			// Any social other than OK is labelled as VK.
			String strFromService = getString(mMe.social == IRSocialManager.SOCIAL.OK ? R.string.social_ok : R.string.social_vk);
			vh.mTextViewLoggedFrom.setText(strFromService);
			FragmentActivity activity = getActivity();
			// Returning here, with no activity, skips the avatar load and leaves the login and
			// logout buttons as they were.
			if(activity == null)
				return;
			// Loads the avatar at the thumb_100 pixel width and falls back to the centre-cropped
			// placeholder if loading fails.
			AQuery aq = new AQuery(activity);
			(new AQueryHelper(aq, vh.mAvatarImage, mMe.avatarUrl))
					.width(Tools.getResources().getDimensionPixelSize(R.dimen.thumb_100))
					.failDrawable(R.drawable.friend_placeholder)
					.failScale(ImageView.ScaleType.CENTER_CROP)
					.loadImage();
			vh.mButtonLogin.setVisibility(View.GONE);
			vh.mButtonLogout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Clicks that arrive after the view is destroyed are ignored.
		if (vh == null)
			return;

		// Finds the clicked button by comparing references with the held buttons.
		if (v == vh.mButtonLogin)
		{
			login();
		} else
		if (v == vh.mButtonShare)
		{
			// Anonymous helper that supplies the invite texts; the email body and the social text
			// both put the app name and the first link into a string resource.
			new ShareInfoHelper(getActivity())
			{
				@Override
				protected String emailSubject(String link)
				{
					return Tools.getString(R.string.email_invite_subject);
				}

				@Override
				protected String emailText(String link, String link2)
				{
					return FragmentProfileSettings.this.getResources().getString(
							R.string.email_invite_text,
							Tools.getString(R.string.app_name),
							link);
				}

				@Override
				protected String getSocialText(IRSocialManager.SOCIAL social, String link, String name)
				{
					return FragmentProfileSettings.this.getResources().getString(R.string.share_invite,
							Tools.getString(R.string.app_name),
							link);
				}

				@Override
				protected String getShareUrl()
				{
					return Tools.getCurrentApplicationLoadingUrl();
				}
			}.showDialog();
		} else
		if (v == vh.mButtonUserAgreement)
		{
			FragmentWebView.launch(getActivity(), R.string.profile_user_agreement, R.string.url_agreement);
		} else
		if (v == vh.mButtonInfoAboutMall)
		{
			FragmentWebView.launch(getActivity(), R.string.profile_info_about_mall, R.string.url_about_object);
		} else
		if (v == vh.mButtonInfoAboutApp)
		{
			// The title resource is formatted with a fixed version string.
			FragmentWebView.launch(getActivity(), String.format(getString(R.string.profile_info_about_asd_ab_title), "1.17.40"), getString(R.string.url_about_app));
		} else
		if (v == vh.mButtonLogout)
		{
			// Logout happens only after the user confirms. Clearing mMe afterwards makes
			// fillAccountInfo ask the manager again, which then shows the logged-out state.
			new DialogSimple().yesNo()
					.title(R.string.social_auth_title)
					.descr(R.string.social_logout_question)
					.confirmed(new Runnable()
					{
						@Override
						public void run()
						{
							IRSocialManager sm = IRSocialManager.sharedManager();
							sm.logout(getActivity());
							mMe = null;
							fillAccountInfo();
						}
					}).show(getActivity());
		} else
		if (v == vh.mButtonDebug)
		{
			startFragment(new FragmentSettingsSupport());
		} else
		if (v == vh.mButtonChat)
		{
			FragmentMessages.launch(this);
		}
		else
		if (v == vh.mButtonResetSettings)
		{
			// After confirmation, clears every entry in the preferences returned by
			// Tools.getSharedPreferences and shows a toast.
			new DialogSimple()
					.confirmed(new Runnable()
					{
						@Override public void run()
						{
							Tools.getSharedPreferences().edit().clear().apply();
							Tools.toast(R.string.dlg_title_settings_reseted);
						}
					})
					.title(R.string.dlg_areyousure)
					.show(getActivity());
		}


	}

	/**
	 * On success it does not store the account passed to the listener. Instead it refreshes
	 * through fillAccountInfo, which reads the account from the social manager.
	 */
	private void login()
	{
		AuthorizationProcessor.doAuthAction(getActivity(), true, new AuthorizationProcessor.Listener()
		{
			@Override
			public void onAuthComplete(IRSocialAccountInfo me, String token, String secret)
			{
				fillAccountInfo();
			}

			@Override
			public void onFail()
			{

			}

			@Override
			public void onCanceled()
			{

			}
		});
	}

	/**
	 * Replaces the content of R.id.stub with slide animations and adds the change to the back
	 * stack, so Back returns to this screen.
	 */
	private void startFragment(Fragment f)
	{
		getFragmentManager().beginTransaction()
				.setCustomAnimations(
						R.anim.slide_in_right, R.anim.slide_out_left,
						R.anim.slide_in_left, R.anim.slide_out_right)
				.replace(R.id.stub, f)
				.addToBackStack(null)
				.commit();
	}

	/**
	 * Keys under which onPause stores the trimmed email and phone in the default shared
	 * preferences.
	 */
	public static final String PREF_KEY_EMAIL = "PREF_KEY_EMAIL";
	public static final String PREF_KEY_PHONE = "PREF_KEY_PHONE";

	private static class ViewHolder
	{
		ImageView mAvatarImage = null;
		TextView mTextViewName = null;
		TextView mTextViewLoggedFrom = null;
		EditText mEditTextEmail = null;
		EditText mEditTextPhone = null;
		Button mButtonShare = null;
		Button mButtonUserAgreement = null;
		Button mButtonInfoAboutMall = null;
		Button mButtonInfoAboutApp = null;
		Button mButtonLogout = null;
		Button mButtonLogin = null;
		Button mButtonChat = null;
		Button mButtonDebug = null;
		Button mButtonResetSettings = null;
	}
	/**
	 * Null before onCreateView and after onDestroyView.
	 */
	ViewHolder vh;
}
