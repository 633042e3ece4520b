// Stand-in for Google Cloud Messaging's client com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm is
// served in no usable form, and GCM is a push service this machine can't reach). register hands out the app's
// registration token for the sender ids, made on the device: a digest of the package, this installation's id (kept
// in the library's own preferences) and the sender ids, so the same app and senders get the same token. As the
// library does, it refuses to block the main thread.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFS = "gcm-stand-in";
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IOException("MAIN_THREAD");
        String installation = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("installation", null);
        if (installation == null) {
            installation = UUID.randomUUID().toString();
            mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("installation", installation).commit();
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((mContext.getPackageName() + "|" + installation + "|"
                    + String.join(",", senderIds)).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
