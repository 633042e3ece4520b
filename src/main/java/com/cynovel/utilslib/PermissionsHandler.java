/*
 * Asks for runtime permissions and reports one granted-or-not answer to a listener. check finds
 * the permissions not yet granted; if any remain, it registers a one-shot local broadcast receiver
 * keyed by a request code and asks the Provider to request them. The host must forward the
 * platform result to onRequestPermissionsResult, which rebroadcasts it locally so the matching
 * receiver can unregister and evaluate the grants. Before API 23 the answer comes straight from
 * PackageManager, and when nothing is missing the listener is called before check returns.
 */
package com.cynovel.utilslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PermissionsHandler
{
    private final static String PREFIX = PermissionsHandler.class.getName();
    private final static String EXTRA_DATA = PREFIX + ".extra_data";
    private final static String EXTRA_REQ_CODE = PREFIX + ".extra_req_code";
    private final static String INTENT_ACTION_PERMISSION = PREFIX + ".action_permission";
    /**
     * Next request code, cycling through 0 to 255.
     */
    private static int s_reqCode = 0; // kept within one byte


    public static void check(Context context, PermissionsHandler.Provider provider, String permission, PermissionsHandler.Listener listener)
    {
        check(context, provider, Collections.singletonList(permission), listener);
    }


    // listener - notifies about results asynchronously
    public static void check(final Context context, PermissionsHandler.Provider provider, Collection<String> permissions, final PermissionsHandler.Listener listener)
    {
        Logger.log("check() called with: " + context + "provider = [" + provider + "], permissions = [" + Logger.toJson(permissions) + "]");

        // Takes the current code, then advances and wraps after 255: with the counter at 255, this
        // call uses 255 and resets the counter to 0.
        final int reqCode = s_reqCode++;
        if (s_reqCode > 255)
            s_reqCode = 0;
        // Matches the 0xff mask applied in onRequestPermissionsResult, so the code sent out and
        // the code received back compare equal.
        Preconditions.checkState((reqCode & ~0xff) == 0, "incorrect value, only one byte allowed");

        PackageManager pm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            List<String> deniedPermissions = new ArrayList<>();
            for (String permission :permissions)
            {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    deniedPermissions.add(permission);
            }

            // The listener is invoked synchronously here, with no receiver registered.
            if (deniedPermissions.isEmpty())
            {
                Logger.log("all permissions are granted already, skipping ...");
                listener.onPermissionsReqResult(true);
                return;
            }

            // reg. receiver on receive permission's req. callback
            final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            lbm.registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context ctx, Intent intent)
                {
                    String action = intent.getAction();
                    // Each pending request has its own receiver on the same action, so each one
                    // ignores broadcasts that carry another request's code.
                    if (!INTENT_ACTION_PERMISSION.equals(action) ||
                            intent.getIntExtra(EXTRA_REQ_CODE, -1) != reqCode)
                    {
                        Logger.log("wrong receiver, skipping ...");
                        return;
                    }

                    // Unregistering before evaluating makes the receiver fire once for its
                    // request.
                    lbm.unregisterReceiver(this);
                    int[] grantResults = intent.getIntArrayExtra(EXTRA_DATA);
                    // An empty result array counts as denied; a null one throws here.
                    if (grantResults.length == 0)
                    {
                        listener.onPermissionsReqResult(false);
                        return;
                    }
                    // A single non-granted entry makes the whole result false.
                    for (int res : grantResults)
                    {
                        if (res != PackageManager.PERMISSION_GRANTED)
                        {
                            listener.onPermissionsReqResult(false);
                            return;
                        }
                    }
                    listener.onPermissionsReqResult(true);
                }
            }, new IntentFilter(INTENT_ACTION_PERMISSION));

            Logger.log("Start request for permissions "
                    + " deniedPermissions[" + Logger.toJson(deniedPermissions) + "]");
            // Only the denied permissions are requested, so grantResults covers just those.
            provider.requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), reqCode);
        } else
        {
            pm = context.getPackageManager();
            for (String permission : permissions)
            {
                // Stops at the first permission not granted and reports false.
                if (pm.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
                {
                    listener.onPermissionsReqResult(false);
                    return;
                }
            }
            listener.onPermissionsReqResult(true);
        }
    }

    public static void onRequestPermissionsResult(final Context context, int requestCode, String[] permissions, int[] grantResults)
    {
        Logger.log("onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + Logger.toJson(permissions) + "], grantResults = [" + Logger.toJson(grantResults) + "]");
        Intent intent = new Intent(INTENT_ACTION_PERMISSION);
        // Keeps only the low byte, e.g. 0x105 becomes 5, to match the one-byte codes issued by
        // check.
        intent.putExtra(EXTRA_REQ_CODE, requestCode & 0xff);
        intent.putExtra(EXTRA_DATA, grantResults);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public interface Listener
    {
        void onPermissionsReqResult(boolean granted);
    }

    public interface Provider
    {
        /**
         * Implemented by the host, which starts the platform request with reqCode and later passes
         * its outcome to onRequestPermissionsResult.
         */
        void requestPermissions(String[] permissions, int reqCode);
    }

}
