/*
 * Turns a social-network sign-in into a profile handed to a caller's Listener. doAuthAction either
 * runs the interactive flow or answers at once from cached account data with fallbacks. In the
 * interactive flow, execute uses the already authorized social or lets the user pick one, waits
 * for an access token behind a cancelable progress dialog, then hands off to fetchAccountInfo.
 * fetchAccountInfo prefers the manager's cached profile and otherwise requests it, restarting
 * execute after logout when the fetch reports an expired session. Results go through mListener,
 * which a canceled progress dialog clears so late callbacks stay silent.
 */
package com.cynovel.indoorroute.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cynovel.indoorroute.app.dialog.DialogChooseSocial;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.social.IRSocialManager.SOCIAL;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;

public class AuthorizationProcessor
{
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Listener
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected interface AuthorizationProcessListener
	{
		public void onAuthorizationComplete(IRSocialAccountInfo profile, DialogProgress dlg);
		
		public void onFailed();
		
		public void onCanceled();
	}
	
	/**
	 * Public result callback; onAuthComplete gets a null account whenever doAuthAction answers
	 * without authorizing.
	 */
	public interface Listener
	{
		public void onAuthComplete(IRSocialAccountInfo acc, String name, String email);
		
		public void onFail();
		
		public void onCanceled();
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void doAuthAction(final FragmentActivity activity, boolean doAuthorization,
		final Listener listener)
	{
		// Without a listener there is nowhere to report, so neither flow is started.
		if (listener == null)
			return;
		
		if (doAuthorization)
		{
			AuthorizationProcessor proc = new AuthorizationProcessor(activity, true, new AuthorizationProcessListener()
			{
				@Override
				public void onFailed()
				{
					listener.onFail();
				}
				
				@Override
				public void onCanceled()
				{
					listener.onCanceled();
				}
				
				@Override
				public void onAuthorizationComplete(IRSocialAccountInfo profile, DialogProgress dlg)
				{
					// On a successful fetch fetchAccountInfo leaves its progress dialog open and
					// passes it here, so it is closed before the profile's firstName and lastName
					// fields are passed on as the name and email arguments.
					if (dlg != null)
						dlg.dismiss();
					
					if (profile == null)
						listener.onFail();
					else
						listener.onAuthComplete(profile, profile.firstName, profile.lastName);
				}
			});
			proc.execute();
		}
		else
		{
			IRSocialManager manager = IRSocialManager.sharedManager();
			// Non-interactive path: reuse the cached account of whichever social is already
			// authorized, showing no UI.
			SOCIAL social = manager.authorizedSocial(activity);
			
			String name = null;
			String email = null;
			
			if (social != SOCIAL.UNKNOWN)
			{
				IRSocialAccountInfo account = manager.getCachedAccountInfo(activity, social);
				
				name = (account == null ? null : account.firstName);
				email = (account == null ? null : account.lastName);
			}
			
			// With no cached name the device name stands in, and email is then read from
			// PREF_KEY_EMAIL only if still null; a missing device name turns the whole call into
			// onFail.
			if (name == null)
			{
				name = Utils.getDeviceName();
				if (name == null)
				{
					listener.onFail();
					return;
				}
				
				if (email == null)
				{
					SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Utils.getApplicationContext());
					email = prefs.getString("PREF_KEY_EMAIL", null);
				}
			}
			
			listener.onAuthComplete(null, name, email);
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Class Definition
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private FragmentActivity mActivity;
	private boolean mShowProgress;
	private AuthorizationProcessListener mListener;
	
	protected AuthorizationProcessor(FragmentActivity activity, boolean showProgressDialog,
		AuthorizationProcessListener listener)
	{
		mActivity = activity;
		mListener = listener;
		mShowProgress = showProgressDialog;
	}
	
	public static boolean isAuthorizedAny(Context context)
	{
		IRSocialManager manager = IRSocialManager.sharedManager();
		// A null shared manager counts as not authorized instead of throwing.
		return ((manager == null ? SOCIAL.UNKNOWN : manager.authorizedSocial(context)) != SOCIAL.UNKNOWN);
	}
	
	protected void execute()
	{
		SOCIAL social = IRSocialManager.sharedManager().authorizedSocial(mActivity);
		// Cleared so a cached-profile result from this run never carries a dialog left from an
		// earlier run.
		mProgressDialog = null;
		
		// if social authorized - fetch info or processing callback
		if (social != SOCIAL.UNKNOWN)
			fetchAccountInfo(social);
		else
		{
			// else select social for authorize
			new DialogChooseSocial().title(R.string.social_auth_title).shortMode(true)
				.listen(new DialogChooseSocial.Listener()
				{
					@Override
					public void onSocialChosen(final SOCIAL social)
					{
						// UNKNOWN from the chooser is treated as dismissing it; onCanceled here
						// resolves to the chooser listener's own method below, which forwards to
						// mListener.
						if (social == SOCIAL.UNKNOWN)
						{
							onCanceled();
							return;
						}
						
						final DialogProgress progress = new DialogProgress();
						progress.cancelable(true).listen(new DialogProgress.Listener()
						{
							@Override
							public void onStarted()
							{
								// if choosed social then try authorize
								IRSocialManager.sharedManager().takeAccessTokenForSocial(mActivity, social,
									new IRSocialHelperBase.AuthCompletionListener()
									{
										@Override
										public void completed(boolean result, SOCIAL socialRet,
											IRSocialAccessToken accToken, IRError error)
										{
											Tools.checkUiThread();
											progress.dismiss();
											
											// The progress dialog is closed before branching:
											// success continues to the profile fetch, an
											// ERR_CANCELED error reports cancel, and anything
											// else, including a null error, reports failure.
											if (result)
												fetchAccountInfo(socialRet);
											else if (error != null && error.code == IRError.ERR_CANCELED)
											{
												if (mListener != null)
													mListener.onCanceled();
											}
											else
											{
												if (mListener != null)
													mListener.onFailed();
											}
										}
									});
							}
							
							@Override
							public void onCancel()
							{
								if (mListener != null)
									mListener.onCanceled();
								// Clearing the listener makes token and fetch callbacks that
								// arrive after the user canceled report nothing.
								mListener = null;
							}
						}).show(mActivity);
					}
					
					@Override
					public void onCanceled()
					{
						if (mListener != null)
							mListener.onCanceled();
					}
				}).show(mActivity.getSupportFragmentManager());
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	private IRSocialAccountInfo mProfile = null;
	private DialogProgress mProgressDialog = null;
	
	/**
	 * Reports the manager's cached profile at once when present; otherwise optionally shows a
	 * progress dialog and requests the profile. Returns silently if the activity gives no fragment
	 * manager.
	 */
	protected void fetchAccountInfo(final SOCIAL social)
	{
		final FragmentManager fm = mActivity.getSupportFragmentManager();
		if (fm == null)
			return;
		
		// after, try fetch profile
		mProfile = IRSocialManager.sharedManager().getCachedAccountInfo(mActivity, social);
		
		// if profile not fetched then get it
		if (mProfile == null)
		{
			// get profile
			if (mShowProgress)
			{
				mProgressDialog = new DialogProgress();
				mProgressDialog.show(fm);
			}
			IRSocialManager.sharedManager().getAccountInfo(mActivity, social,
				new IRSocialHelperBase.GetAccountInfoCompletionListener()
				{
					@Override
					public void completed(IRSocialAccountInfo account, IRError error)
					{
						if (account == null)
						{
							if (mProgressDialog != null)
							{
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
							
							if (error != null && error.code == IRError.ERR_EXPIRED)
							{
								// An expired session is logged out and the flow restarted from
								// execute, which looks up the authorized social again; the dialog
								// was already dismissed so the restart can show its own.
								IRSocialManager.sharedManager().logout(mActivity);
								execute();
								return;
							}
						}
						else
							mProfile = account;
						
						// On success the open dialog goes to the listener rather than being
						// dismissed here, so the receiver owns closing it.
						if (mListener != null)
						{
							if (mProfile == null)
								mListener.onFailed();
							else
								mListener.onAuthorizationComplete(mProfile, mProgressDialog);
						}
					}
				});
		}
		else if (mListener != null)
			mListener.onAuthorizationComplete(mProfile, mProgressDialog);
	}
}
