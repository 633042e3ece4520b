/*
 * Forwards broadcasts to a receiver that it holds only weakly, so registering the wrapper does not
 * keep that receiver alive; once it is collected, the next broadcast unregisters the wrapper.
 */
package com.cynovel.indoorroute.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynovel.utilslib.Logger;

import java.lang.ref.WeakReference;

public class BroadcastReceiverWrapper extends BroadcastReceiver
{
	WeakReference<BroadcastReceiver> m_b;
	
	public BroadcastReceiverWrapper(BroadcastReceiver b)
	{
		m_b = new WeakReference<BroadcastReceiver>(b);
	}
	
	@Override
	public  void onReceive(Context context, Intent intent)
	{
		BroadcastReceiver b = m_b == null ? null : m_b.get();
		if (b == null) {
			Logger.log("try unregister [" + intent + "] ");
			Tools.getLocalBroadcastManager().unregisterReceiver(this);
			// With the reference cleared, any later delivery takes this branch again rather than
			// touching a stale reference.
			m_b = null;
		}
		else b.onReceive(context, intent);
	}
	
}
