/*
 * Waits after resume() for one of two outcomes and reports it through Listener. A change from the
 * position tracker counts as success, and reaching RESULT_TIME_OUT first counts as failure. Both
 * paths call stop before notifying, which cancels the timeout and drops the tracker runnable, so
 * only the first outcome reaches the listener. getConnectedWlanSSID is a standalone helper that
 * returns the current Wi-Fi SSID without surrounding quotes.
 */
package com.cynovel.indoorroute.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.utils.CallDelayer;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;

import java.util.List;

public class WlanChecker
{
    public interface Listener
    {
        public void onSuccess();
        public void onFailed();
    }

    /**
     * Timeout in milliseconds, i.e. 10 seconds.
     */
    public static final int RESULT_TIME_OUT = 10000;

    private final Context                 context;
    private final Listener                listener;

    private BroadcastReceiver             receiver;
    private CallDelayer                   timeoutWatcher;
    private List<ScanResult>              scanResults;
    private boolean                       online;
    private Runnable                      trackerConfigChangeListener;

    public static WlanChecker newInstance(Context ctx, Listener listener)
    {
        return new WlanChecker(ctx, listener);
    }

    private WlanChecker(Context ctx, Listener listener)
    {
        this.context = ctx;
        this.listener = listener;
    }

    public void stop()
    {
        if(timeoutWatcher != null)
        {
            timeoutWatcher.stop();
            timeoutWatcher = null;
        }
        // Clearing the field makes an already registered tracker runnable do nothing when it later
        // fires, because of its identity check.
        trackerConfigChangeListener = null;
        _releaseReceiver();
    }

    public void resume()
    {
        timeoutWatcher = CallDelayer.newInstance(RESULT_TIME_OUT, new Runnable()
        {
            @Override
            public void run()
            {
                Tools.gaTrackerPostEvent("auth_wifi", "WlanChecker timeout expired", null);
                Logger.logw("Timeout expired!");

                // stop comes before notifyFailed so a late tracker change cannot also report
                // success.
                stop();
                notifyFailed();
            }
        });
        timeoutWatcher.call();

        // The tracker runnable is registered only when none is pending, so resuming again before
        // an outcome reuses the existing one.
        if(trackerConfigChangeListener == null)
        {
            trackerConfigChangeListener = new Runnable() {
                @Override
                public void run()
                {
                    // The runnable acts only while it is still the current one and the timeout is
                    // still armed; after stop or replacement it is ignored.
                    if(trackerConfigChangeListener == this && timeoutWatcher != null)
                    {
                        trackerConfigChangeListener = null;
                        stop();
                        notifySuccess();
                    }
                }
            };
            PositionTrackerHandler.getInstance().setTrackerChangeListener(trackerConfigChangeListener);
        }
    }

    private void notifySuccess()
    {
        if(listener != null)
            listener.onSuccess();
    }

    private void notifyFailed()
    {
        if(listener != null)
            listener.onFailed();
    }

    private void _releaseReceiver()
    {
        if(receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static String getConnectedWlanSSID(Context context)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = wifi == null ? null : wifi.getSSID();
        if(Tools.isEmpty(ssid))
            return null;
        // SSIDs are usually returned in double quotes; for example "\"Office\"" becomes "Office",
        // while an unquoted value is returned unchanged.
        if(ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }
}
