/*
 * Registers the device for Google Cloud Messaging and caches the token in SharedPreferences. The
 * cache is keyed by the app versionCode and is valid only for the version that stored it. register
 * must be called first, because it sets m_activity, which names the preferences file. When no
 * valid cached token exists, a background thread gets a token, sends it to the server over HTTPS,
 * and stores it only if the server answers 200. A failed send therefore leaves the cache empty, so
 * the next register call tries again.
 */
package com.cynovel.indoorroute.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.utils.Tools;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class   IRgcmRegistrar
{
    final static           String TAG                             = "GCM";
    private static final   String PROPERTY_REG_ID                 = "registration_id";
    private static final   String PROPERTY_APP_VERSION            = "appVersion";
    private static final    int     PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    Activity                m_activity;

    /**
     * Saves the token together with the current versionCode, which getRegistrationId checks later.
     * commit() writes synchronously, which is acceptable here because it runs on the background
     * thread.
     */
    private void    storeRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    /**
     * Returns "" when no token is stored or when the stored versionCode differs from the current
     * one. Either case makes register start a new registration.
     */
    private String  getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty())
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    private  SharedPreferences  getGcmPreferences(Context context)
    {
        // The file name comes from the activity's class name, so it throws if register has not set
        // m_activity. Calls from different activity classes use separate caches.
        return context.getSharedPreferences(m_activity.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Looking up the app's own package is not expected to fail, so the failure is rethrown
            // unchecked rather than returned as a version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    private boolean sendRegistrationIdToBackend(String regid)
    {
        HttpURLConnection   connection  = null;
        // Builds a GET URL from the configured server, the current object id, the URL-encoded MAC
        // address, the token and os=A.
        String              sURL        = "https://" + ClientConfig.getServerIP() + "/api_v1/registerAPNS?"
                                            + "id=" + ClientConfig.getCurrentObjectID() + "&uuid=" + Uri.encode(Tools.myMac()) + "&device_token=" + regid + "&os=A"; 

        try
        {
            URL urlToRequest = new URL(sURL);
            connection = (HttpURLConnection) urlToRequest.openConnection();
            connection.connect();
            
            // Success means exactly HTTP 200; any IOException falls through to false. The
            // connection is disconnected in either case.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    
        return false;
    }
    private boolean     checkPlayServices()
    {
        return true;
    }
    private void        registerInBackground()
    {
        final Context context = m_activity.getApplicationContext();
        // GCM registration and the HTTP call block on the network, so they run off the main
        // thread. Android rejects network access on the main thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The sender id comes from the string resource gcm_defaultSenderId.
                    String regid = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_defaultSenderId));
                    // The token is saved only after the server accepts it, so an unconfirmed token
                    // is never cached.
                    if (sendRegistrationIdToBackend(regid))
                        storeRegistrationId(context, regid);
                }
                catch (IOException e)
                {
                    Log.i(TAG, "Error :" + e.getMessage());
                }
            }
        }).start();
    }
    public  void        register(Activity a)
    {
        m_activity = a;
        if (checkPlayServices() && getRegistrationId(a).isEmpty())
            registerInBackground();
    }
}
