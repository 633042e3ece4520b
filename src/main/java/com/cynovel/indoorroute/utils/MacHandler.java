/*
 * Gives the device a stable identifier based on its MAC address. myMac returns the cached value,
 * else one saved in shared preferences, else one detected in turn by three methods. These are the
 * Wi-Fi manager on API 22 or lower, a sysfs address file, and the network interface list. A
 * detected value is lowercased and saved, so later runs reuse it. When nothing is found, a
 * time-based placeholder is saved instead.
 */
package com.cynovel.indoorroute.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.StreamsHandler;
import com.cynovel.utilslib.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MacHandler
{
	static final String SELF_MAC_KEY = "SELF_MAC_KEY";

	static volatile String selfMac;

	public static synchronized String myMac ()
	{
		if (selfMac != null) return selfMac;
		// a previously stored value takes precedence over the detected one
		if (Tools.getSharedPreferences().contains(SELF_MAC_KEY)) selfMac = Tools.getSharedPreferences().getString(SELF_MAC_KEY, null);
		if (selfMac == null)
		{
			selfMac = extractLocalMac ();
			if (TextUtils.isEmpty(selfMac)) {
				// The millisecond suffix makes each generated placeholder distinct, and saving it
				// below keeps it fixed across calls and restarts.
				selfMac = "macunknown_" + System.currentTimeMillis();
			}
			selfMac = selfMac.toLowerCase();
			Tools.getSharedPreferences().edit().putString(SELF_MAC_KEY, selfMac).apply();
		}
		Logger.log("mac address " + " selfMac[" + selfMac + "]");
		return selfMac;
	}

	public static String extractLocalMac () {
		String mac = extractLocalMac22();
		if (TextUtils.isEmpty(mac)) mac = extractLocalMacSys();
		if (TextUtils.isEmpty(mac)) mac = extractLocalMac23();
		return mac;
	}

	private static String extractLocalMac22 () {
		int version = Build.VERSION.SDK_INT;
		if (version > 22) return null;

		String mac = null;
		try {
			WifiManager wManager = (WifiManager) Utils.getApplicationContext().getSystemService (Context.WIFI_SERVICE);
			// Wi-Fi is switched on briefly if it is off, and the finally block turns it off again
			// even when reading the address throws.
			boolean bDisable = !wManager.isWifiEnabled ();
			if (bDisable) wManager.setWifiEnabled (true);
			try {
				mac = wManager.getConnectionInfo ().getMacAddress().toLowerCase();
			}
			finally {
				if (bDisable) wManager.setWifiEnabled (false);
			}
		}
		catch (Exception e) {
			Logger.log(e);
		}
		return mac;
	}

	private static String extractLocalMacSys () {
		BufferedReader br = null;
		try {
			File file = new File("/sys/class/net/wlan0/address");
			// Falls back from the wlan0 file to the eth1 file; the file's first line is returned
			// as it is, without lowercasing.
			if (!file.exists()) file = new File ("/sys/class/net/eth1/address");
			if (!file.exists()) throw new IllegalStateException ("Gathering mac. Files /sys/class/net/wlan0/address and /sys/class/net/eth1/address are not exist.");
			br = new BufferedReader(new FileReader(file));
			return br.readLine();
		}
		catch (Exception e) {Logger.log(e); }
		finally {
			StreamsHandler.closeQuietly(br);
		}
		return null;
	}

	public static String extractLocalMac23() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			String nameWlan = "wlan0", nameEth = "eth1";
			for (NetworkInterface nif : all) {
				if (!nameWlan.equalsIgnoreCase(nif.getName()) && !nameEth.equalsIgnoreCase(nif.getName())) continue;

				byte[] macBytes = nif.getHardwareAddress();
				// The first matching interface decides the result; if it has no hardware address,
				// no later interface is tried.
				if (macBytes == null) {
					return null;
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two uppercase hex digits and a colon, and the trailing
					// colon is removed below, so six bytes give 17 characters.
					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception e) {
			Logger.log(e);
		}
		return null;
	}

}
