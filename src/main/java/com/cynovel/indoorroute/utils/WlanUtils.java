package com.cynovel.indoorroute.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.cynovel.indoorroute.app.WlanChecker;

public class WlanUtils
{
	/**
	 * The SSID of the Wi-Fi network the device is on and its channel (from the frequency); null
	 * when it is on none.
	 */
	public static Pair<String, Integer> getConnectedSSIDAndChannel(Activity activity)
	{
		String ssid = WlanChecker.getConnectedWlanSSID(activity);
		if (ssid == null)
			return null;
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		return new Pair<>(ssid, info == null ? -1 : channelOfFrequency(info.getFrequency()));
	}

	/** 2.4 GHz channels 1-14, 5 GHz channels from 5000 MHz in steps of 5 MHz; -1 when unknown. */
	static int channelOfFrequency(int mhz)
	{
		if (mhz == 2484)
			return 14;
		if (mhz >= 2412 && mhz < 2484)
			return (mhz - 2407) / 5;
		if (mhz >= 5000 && mhz <= 5900)
			return (mhz - 5000) / 5;
		return -1;
	}
}
