/*
 * Lists friends of one social network from a database cursor and drives that network's login and
 * friend sync. The nested State tracks login progress and toggles the refresh indicator through
 * RefreshMenuHandler when entering or leaving a busy state. login requests an access token, then
 * updateFriends fetches the account and _internalUpdateFriends syncs friends, after which reQuery
 * swaps in a fresh cursor on the UI thread. Registering with FriendsWatcher in the constructor
 * keeps each row's map-pin state current.
 */
package com.cynovel.indoorroute.social;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.ClientWifiStation;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.social.IRSocialManager.SOCIAL;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.FriendsWatcher;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.indoorroute.redsquare.R;

public class FriendsAdapter extends BaseAdapter implements FriendsWatcher.Listener
{
	private final static int LOGIN_UNKNOWN = 0;
	private final static int LOGIN_OK = LOGIN_UNKNOWN + 1;
	private final static int LOGIN_NONE = LOGIN_OK + 1;
	private final static int LOGIN_IN_PROGRESS = LOGIN_NONE + 1;
	private final static int GATHERING_FRIENDS = LOGIN_IN_PROGRESS + 1;
	
	private final SOCIAL m_social;
	private final LayoutInflater m_inflater;
	
	private Cursor mCursor = null;
	private Cursor mTmpCursor = null;
	
	private Activity m_activity = null;
	
	State m_loginState = new State();
	
	/**
	 * Only crossings between the idle group (UNKNOWN, OK, NONE) and the busy group (IN_PROGRESS,
	 * GATHERING_FRIENDS) notify: login goes UNKNOWN to IN_PROGRESS (true), then OK (false),
	 * updateFriends goes to GATHERING_FRIENDS (true) and sync back to OK (false), while
	 * IN_PROGRESS to GATHERING_FRIENDS notifies nothing.
	 */
	private class State
	{
		private int m_loginState = LOGIN_UNKNOWN;
		
		void setState(int state)
		{
			if (m_loginState != state)
			{
				if ((m_loginState == LOGIN_IN_PROGRESS || m_loginState == GATHERING_FRIENDS)
					&& (state == LOGIN_OK || state == LOGIN_NONE || state == LOGIN_UNKNOWN))
					RefreshMenuHandler.notify(false);
				else if ((m_loginState == LOGIN_OK || m_loginState == LOGIN_NONE || m_loginState == LOGIN_UNKNOWN)
					&& (state == LOGIN_IN_PROGRESS || state == GATHERING_FRIENDS))
					RefreshMenuHandler.notify(true);
			}
			
			m_loginState = state;
		}
		
		int get()
		{
			return (m_loginState);
		}
	}
	
	public FriendsAdapter(SOCIAL social, LayoutInflater inflater, Activity activity)
	{
		super();
		
		m_social = social;
		m_inflater = inflater;
		m_activity = activity;
		
		FriendsWatcher.addListener(this);
	}
	
	@Override
	public int getCount()
	{
		// Until the first reQuery there is no cursor, so the list is empty.
		return mCursor == null ? 0 : mCursor.getCount();
	}
	
	@Override
	public Object getItem(int i)
	{
		if (mCursor == null || !mCursor.moveToPosition(i))
			return null;
		// Builds a new account object from the row on each call.
		return SocialMembersDatabase.getAccountInfoFromCursor(mCursor);
	}
	
	@Override
	public long getItemId(int i)
	{
		return i;
	}
	
	@Override
	public View getView(int itemNum, View view, ViewGroup viewGroup)
	{
		if (view == null)
			view = m_inflater.inflate(R.layout.fragment_friends_listitem, viewGroup, false);
		
		final IRSocialAccountInfo info = (IRSocialAccountInfo) getItem(itemNum);
		final AQuery query = new AQuery(view);
		
		int resMessage = 0;
		
		query.id(R.id.tv_friend_text).text(info.formatPublicName());
		
		final boolean hasApplication = info.hasApplication();
		// Three pin states: on the map, app installed but off the map, or no app, where the pin is
		// hidden and the click message id stays 0.
		if (FriendsWatcher.isFriendOnMap(info))
		{
			resMessage = R.string.friend_on_map;
			query.id(R.id.iv_friend_map_pin).image(R.drawable.friend_map_pin).visible();
		}
		else if (hasApplication)
		{
			resMessage = R.string.friend_off_map;
			query.id(R.id.iv_friend_map_pin).image(R.drawable.friend_no_map_pin).visible();
		}
		else
		{
			query.id(R.id.iv_friend_map_pin).image(R.drawable.friend_no_map_pin).gone();
		}
		
		final int finalResMessage = resMessage;
		query.id(R.id.iv_friend_map_pin).clickable(true).clicked(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Tools.toast(finalResMessage);
			}
		});
		
		Resources resources = Tools.getResources();
		
		AQueryHelper imgHelper = new AQueryHelper(query, query.id(R.id.iv_friend_avatar).getImageView(),
			info.avatarUrl)
			.width(resources.getDimensionPixelSize(R.dimen.thumb_catalog_list_item))
			.failDrawable(R.drawable.friend_placeholder).failScale(ImageView.ScaleType.FIT_CENTER);
		imgHelper.loadImage();
		return view;
	}
	
	public boolean isLogged()
	{
		// UNKNOWN is resolved lazily by asking the manager whether a token was requested for this
		// social; later calls use the stored state.
		if (m_loginState.get() == LOGIN_UNKNOWN)
			m_loginState.setState(isLogged(m_social, m_activity) ? LOGIN_OK : LOGIN_NONE);
		
		return m_loginState.get() == LOGIN_OK;
	}
	
	public boolean isLoginInProgress()
	{
		return m_loginState.get() == LOGIN_IN_PROGRESS;
	}
	
	public boolean isFriendsGatheringInProgress()
	{
		return m_loginState.get() == GATHERING_FRIENDS;
	}
	
	public static boolean isLogged(final SOCIAL social, final Activity activity)
	{
		return IRSocialManager.sharedManager().isAccessTokenRequestedForSocial(activity, social);
	}
	
	public void login()
	{
		Tools.checkUiThread();
		
		// When already logged in or busy, a second request would overlap, so it is ignored.
		if (m_loginState.get() == LOGIN_OK || m_loginState.get() == LOGIN_IN_PROGRESS
			|| m_loginState.get() == GATHERING_FRIENDS)
			return;
		
		m_loginState.setState(LOGIN_IN_PROGRESS);
		notifyDataSetChanged();
		
		Logger.log("Social auth start: m_social[" + m_social + "] ");
		
		IRSocialManager.sharedManager().takeAccessTokenForSocial(m_activity, m_social,
			new IRSocialHelperBase.AuthCompletionListener()
			{
				@Override
				public void completed(boolean result, SOCIAL social, IRSocialAccessToken token, IRError error)
				{
					Tools.checkUiThread();
					
					// LOGIN_NONE here means logout ran while the token request was pending, so the
					// result is discarded and logout forced again instead of overwriting that
					// state.
					if (m_loginState.get() == LOGIN_NONE)
					{
						logout(true);
						return;
					}
					
					m_loginState.setState(result ? LOGIN_OK : LOGIN_NONE);
					
					Logger.log("Social auth result: m_social[" + m_social + "] success[" + result + "] ");
					
					if (result)
						updateFriends();
					else
						notifyDataSetChanged();
				}
			});
	}
	
	public void logout(boolean force)
	{
		Tools.checkUiThread();
		
		// force lets login's completion repeat the manager logout even when the state already says
		// NONE.
		if (m_loginState.get() == LOGIN_NONE && force == false)
			return;
		
		IRSocialManager.sharedManager().logout(m_activity, m_social);
		
		Logger.log("Logout m_social[" + m_social + "] ");
		
		m_loginState.setState(LOGIN_NONE);
	}
	
	public static void initSocialSubsystem(FragmentActivity activity)
	{
		Tools.checkUiThread();
		IRSocialManager.sharedManager();
	}
	
	/**
	 * Returns false and does nothing when not logged in; otherwise marks GATHERING_FRIENDS and
	 * returns true before the asynchronous work finishes.
	 */
	public boolean updateFriends()
	{
		Logger.log("Friends gathering");
		
		if (!isLogged())
		{
			Logger.log("\tisn't logged breaking ...");
			return false;
		}
		
		m_loginState.setState(GATHERING_FRIENDS);
		notifyDataSetChanged();
		
		IRSocialManager.sharedManager().getAccountInfo(m_activity, m_social,
			new IRSocialHelperBase.GetAccountInfoCompletionListener()
			{
				@Override
				public void completed(IRSocialAccountInfo account, IRError error)
				{
					Tools.checkUiThread();
					
					// Friends are synced whatever the account result or error, and the fetched
					// flag is written only the first time.
					_internalUpdateFriends();
					
					SharedPreferences prefs = Tools.getSharedPreferences();
					String setting = Tools.getString(R.string.setting_friends_fetched);
					
					if (!prefs.getBoolean(setting, false))
						prefs.edit().putBoolean(setting, true).commit();
				}
			});
		
		return true;
	}
	
	private void _internalUpdateFriends()
	{
		IRSocialManager.sharedManager().getFriends(m_activity, m_social,
			new IRSocialManager.DatabaseSyncedListener()
			{
				@Override
				public void onDatabaseSynced(boolean updated)
				{
					m_loginState.setState(LOGIN_OK);
					
					// A new cursor is needed when the database changed or none exists yet;
					// otherwise redrawing is enough to refresh pins.
					if (updated || mCursor == null)
						reQuery();
					else
						Tools.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								notifyDataSetChanged();
							}
						});
				}
			});
	}
	
	private void reQuery()
	{
		// The query runs on the calling thread, a worker thread for updateEmail and updatePhone;
		// only the swap is posted to the UI thread, and a null cursor keeps the current one.
		final Cursor cursor = IRSocialManager.sharedManager().queryMembers(m_social);
		if (cursor != null)
			Tools.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The replaced cursor is closed on the UI thread, the same thread that reads
					// it in getView.
					if (mCursor != null)
						mCursor.close();
					mCursor = cursor;
					notifyDataSetChanged();
				}
			});
	}
	
	public void updateEmail(final IRSocialAccountInfo info, final String email)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Database write and requery run off the UI thread; info must be non-null since
				// its id is read.
				IRSocialManager.sharedManager().updateEmail(m_social, info.id, email);
				reQuery();
			}
		}).start();
	}
	
	public void updatePhone(final IRSocialAccountInfo info, final String phone)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IRSocialManager.sharedManager().updatePhone(m_social, info.id, phone);
				reQuery();
			}
		}).start();
	}
	
	@Override
	public void onFriendAppearedOnMap(ClientWifiStation friend)
	{
		notifyDataSetChanged();
	}
	
	@Override
	public void onFriendRemoved(String friendMac)
	{
		notifyDataSetChanged();
	}
}
