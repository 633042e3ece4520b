/*
 * Receives the local refresh-progress broadcast and hands the flag to at most one listener through
 * the main handler. getInstance creates and registers the single shared receiver on first use, and
 * listen replaces the listener and returns the receiver so calls can be chained. The listener is
 * held weakly, so a screen that has gone away is not kept alive and simply stops being called.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cynovel.indoorroute.utils.Tools;

import java.lang.ref.WeakReference;

class RefreshReceiver extends BroadcastReceiver {

    //======================================================================
    public static RefreshReceiver getInstance() {
        if (s_instance == null) {// Singleton
            s_instance = new RefreshReceiver();
            // Registration happens only together with creation, so later calls return the same
            // registered object.
            Tools.registerLocalBroadcastReceiver(s_instance, new IntentFilter("IK_REFRESH_ACTION_IN_PROGRESS"));
        }
        return s_instance;
    }

    //======================================================================
    public RefreshReceiver listen( Listener _listener) {
        // Replaces any earlier listener; only the most recent one is notified.
        listener = new WeakReference<Listener>(_listener);
        return this;
    }

    //======================================================================
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if( !action.equals("IK_REFRESH_ACTION_IN_PROGRESS"))
            throw new IllegalStateException("unknown action received");
        // A broadcast without the extra counts as false.
        final Boolean show = intent.getBooleanExtra("IK_REFRESH_ACTION_IN_PROGRESS", false);
        Tools.getMainHandler().post(new Runnable(){

            @Override
            public void run() {
                // The weak reference is read when the posted task runs, not when the broadcast
                // arrives, so whichever listener is current then gets the value, and a collected
                // one is skipped.
                Listener l = listener == null ? null : listener.get();
                if( l == null)
                    return;
                l.switchProgress(show);
            }});
    }

    //======================================================================
    protected interface Listener {
        public void switchProgress(boolean show);
    }

    //======================================================================
    private WeakReference<Listener> listener;

    //======================================================================
    private static RefreshReceiver s_instance;

    //======================================================================
    public RefreshReceiver(){}
}
