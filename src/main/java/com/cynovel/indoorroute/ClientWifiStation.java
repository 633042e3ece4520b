package com.cynovel.indoorroute;

import android.content.Context;

import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.zenrera.indoorroute.WifiStation;

/**
 * A position from the API server; a friend's also names its owner in a social network (SocN,
 * SocID), by which it is known instead of by its MAC.
 */
public class ClientWifiStation extends WifiStation
{
	public String socialNetwork;
	public String socialID;

	/** The key of a friend's position: network and id, as the friends list from the server has them. */
	public static String getKey(IRSocialAccountInfo accountInfo)
	{
		return key(String.valueOf(accountInfo.social), accountInfo.id);
	}

	private static String key(String social, String id)
	{
		return social + "_" + id;
	}

	private boolean hasSocialInfo()
	{
		return socialNetwork != null && !socialNetwork.isEmpty() && socialID != null && !socialID.isEmpty();
	}

	public String getKey()
	{
		return hasSocialInfo() ? key(socialNetwork, socialID) : mac.toLowerCase();
	}

	/** The friend this position belongs to, from the friends the app knows; null for anyone else. */
	public IRSocialAccountInfo getInfo(Context context)
	{
		if (!hasSocialInfo())
			return null;
		IRSocialManager.SOCIAL social;
		try {
			social = IRSocialManager.SOCIAL.valueOf(socialNetwork.toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
		return IRSocialManager.sharedManager().getAccountInfo(social, socialID);
	}
}
