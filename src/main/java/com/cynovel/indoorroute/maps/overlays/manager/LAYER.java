/*
 * Enumerates the map layers a user can toggle. Each has a flag text resource, a title resource,
 * and either an icon or a list of POI keys paired with pin icons. Visibility lives in
 * SharedPreferences under a per-layer key; isVisible reads it, setVisible writes it, and the flag
 * text supplies the default. setVisibleAsync is the public way to change it: plain layers change
 * at once, social layers go through authorization, and WIFI goes through a MAC selection dialog
 * before becoming visible. tuneTracker turns the stored visibility of WIFI and FRIENDS into a
 * tracker mode.
 */
package com.cynovel.indoorroute.maps.overlays.manager;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.cynovel.indoorroute.PositionTracker;
import com.cynovel.indoorroute.app.MainActivityBase;
import com.cynovel.indoorroute.app.dialog.DialogMacSelector;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.social.AuthorizationProcessor;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.utilslib.Preconditions;
import com.indoorroute.redsquare.R;

import java.util.LinkedList;

public enum LAYER {
	NODES(
			R.string.menu_map_overlay_nodes,
			R.string.menu_map_nodes,
			R.drawable.map_pin_node),
	POINTS(
			R.string.menu_map_overlay_points,
			R.string.menu_map_points,
			R.color.transparent),
	MONITORS(
			R.string.menu_map_overlay_monitors,
			R.string.menu_map_monitors,
			R.drawable.map_pin_monitor_online),
	WIFI(
			R.string.menu_map_overlay_wifi,
			R.string.menu_map_wifi,
			R.drawable.map_pin_human_gray),
	BOOKMARKS(
			R.string.menu_map_overlay_bookmarks,
			R.string.menu_map_bookmarks,
			R.drawable.map_pin_bookmark),
	FRIENDS(
			R.string.menu_map_overlay_friends,
			R.string.menu_map_friends,
			R.drawable.map_pin_friend_item),
	/**
	 * TOILETS and ATM use the initializer constructor, so they have no fixed icon and count as POI
	 * layers; the string in each pair is their key.
	 */
	TOILETS(
			R.string.menu_map_overlay_toilets,
			R.string.menu_map_layer_toilets_title,
			new MapOverlayManagerAbstract.LastChanceInitializer() {

				@Override
				public void init(LAYER layer) {
					layer.m_urlsKey.add(new Pair<Integer, String>(
							R.drawable.map_pin_wc_item,
							"toilets"));
				}
			}),
	ATM(
			R.string.menu_map_overlay_atm,
			R.string.menu_map_layer_atm_title,
			new MapOverlayManagerAbstract.LastChanceInitializer() {

				@Override
				public void init(LAYER layer) {
					layer.m_urlsKey.add(new Pair<Integer, String>(
							R.drawable.map_pin_atm_item,
							"cash_machine"));
				}
			});

	public static final String PREF_LAYER_ID = "PREF_LAYER_ID_";

	private final int m_flags;
	private final int m_resIdTitle;
	private final int m_resIdIcon;
	/**
	 * Set only by the initializer constructor; null marks a non-POI layer, which isPoi relies on.
	 */
	private LinkedList<Pair<Integer, String>> m_urlsKey;

	static {
		// Runs after every constant is built, so values() is complete. A menu-listed, non-debug
		// social layer stored as visible is switched off while the friends-fetched setting is
		// false.
		boolean isFriendsFetched = com.cynovel.indoorroute.utils.Tools.getSharedPreferences()
				.getBoolean(com.cynovel.indoorroute.utils.Tools.getString(R.string.setting_friends_fetched), false);
		for (LAYER e : LAYER.values()) {
			if (!e.shouldBeFiltered()
					&& e.isSocialRequired()
					&& e.isVisible()
					&& !isFriendsFetched)
				e.setVisible(false);
		}
	}

	LAYER(int flags, int resIdTitle, int resIdIcon) {
		m_flags = flags;
		m_resIdTitle = resIdTitle;
		m_resIdIcon = resIdIcon;
	}

	LAYER(int flags, int resIdTitle, MapOverlayManagerAbstract.LastChanceInitializer initializer) {
		m_flags = flags;
		m_resIdTitle = resIdTitle;
		m_resIdIcon = 0;
		m_urlsKey = new LinkedList<>();
		initializer.init(this);
		// An initializer that adds no entry fails this state check; iconResource depends on the
		// first entry existing.
		Preconditions.checkState(!m_urlsKey.isEmpty());
	}

	public int iconResource() {
		// Icon id 0 marks a POI layer, whose icon is the drawable of its first key pair.
		return m_resIdIcon == 0 ?
				m_urlsKey.getFirst().first
				:
				m_resIdIcon;
	}

	public String menuTitle() {
		return com.cynovel.indoorroute.utils.Tools.getString(m_resIdTitle);
	}

	public String prefsId() {
		// An enum constant's toString is its name, as it is not overridden here, so NODES maps to
		// PREF_LAYER_ID_NODES.
		return PREF_LAYER_ID + toString();
	}

	public boolean isDebugOnly() {
		return _checkFlag(m_flags, "DEBUGONLY");
	}

	private static boolean _checkFlag(int fl, String fs) {
		// m_flags is a string resource id. A flag is set when that text contains the keyword
		// anywhere, and an empty text matches no keyword.
		String f = com.cynovel.indoorroute.utils.Tools.getString(fl);
		return (com.cynovel.indoorroute.utils.Tools.isEmpty(f) ? "" : f).contains(fs);
	}

	public boolean isVisible() {
		return com.cynovel.indoorroute.utils.Tools.getSharedPreferences()
				.getBoolean(prefsId(), isDefaultVisible());
	}

	private void setVisible(boolean bVisible) {
		SharedPreferences.Editor ed = com.cynovel.indoorroute.utils.Tools.getSharedPreferences().edit();
		ed.putBoolean(prefsId(), bVisible).apply();
	}

	public boolean shouldBeFiltered() {
		return isDebugOnly() || !isMenuItemVisible();
	}

	public boolean isSocialRequired() {
		return _checkFlag(m_flags, "SOCIAL");
	}

	public boolean isDefaultVisible() {
		return _checkFlag(m_flags, "VISIBLE");
	}

	public boolean isMenuItemVisible() {
		return _checkFlag(m_flags, "MENU");
	}

	public boolean setVisibleAsync(boolean bVisible, final Runnable resultListener) {
		return setVisibleAsync(bVisible, resultListener, false);
	}

	public boolean setVisibleAsync(boolean bVisible,
								   final Runnable resultListener,
								   boolean bForceOffSiteDialogs) {
		// Hiding a layer, and any change to a non-async layer, is applied at once and reported as
		// true.
		if (!isAsync() || !bVisible) {
			setVisible(bVisible);
			return true;
		}

		final MainActivityBase mainActivity = com.cynovel.indoorroute.app.MainActivity.getInstance();
		if (isSocialRequired()) {
			// With bForceOffSiteDialogs no login is started. An existing authorization lets the
			// listener run and the layer become visible; otherwise nothing changes.
			if (bForceOffSiteDialogs) {
				boolean bAuthorizedAny = AuthorizationProcessor.isAuthorizedAny(mainActivity);
				if (!bAuthorizedAny)
					return false;
				if (resultListener != null)
					resultListener.run();
				setVisible(bVisible);
				return true;
			}

			if (mainActivity == null) {
				return false;
			}
			// The answer comes later: onAuthComplete shows the layer and runs the listener, while
			// a failure or cancel hides it, and a null account counts as a failure. The call
			// itself returns false.
			AuthorizationProcessor.doAuthAction(mainActivity, true, new AuthorizationProcessor.Listener() {

				@Override
				public void onFail() {
					com.cynovel.indoorroute.utils.Tools.toast(R.string.social_auth_error);
					onCanceled();
				}

				@Override
				public void onCanceled() {
					setVisible(false);
				}

				@Override
				public void onAuthComplete(IRSocialAccountInfo accountInfo, String accessToken, String accessTokenSecret) {
					if (accountInfo == null) {
						onFail();
						return;
					}

					setVisible(true);
					if (resultListener != null)
						resultListener.run();
				}
			});

			return false;
		}

		// Only WIFI can reach this point. With bForceOffSiteDialogs it returns false without
		// changing anything; otherwise visibility is set when the dialog is dismissed.
		if (this == WIFI
				&& !bForceOffSiteDialogs) {
			new DialogMacSelector()
					.listenDismiss(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							setVisible(true);
							if (resultListener != null)
								resultListener.run();
						}
					}).show();
		}
		return false;
	}

	public boolean isAsync() {
		return isSocialRequired() || this == WIFI;
	}

	public static void tuneTracker(PositionTrackerHandler trackerHandler) {
		// WIFI takes priority over FRIENDS; when neither is visible, Self mode is used.
		if (LAYER.WIFI.isVisible())
			trackerHandler.setTrackerMode(PositionTracker.MODE.ALLStations);
		else if (LAYER.FRIENDS.isVisible())
			trackerHandler.setTrackerMode(PositionTracker.MODE.Friends);
		else
			trackerHandler.setTrackerMode(PositionTracker.MODE.Self);
	}

	public boolean isPoi() {
		return m_urlsKey != null;
	}

	public LinkedList<Pair<Integer, String>> urlsKey() {
		return m_urlsKey;
	}
}
