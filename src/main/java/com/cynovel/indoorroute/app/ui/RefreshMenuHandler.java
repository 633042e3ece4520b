/*
 * Puts a refresh action into a fragment's options menu and lets any code announce whether a
 * refresh is running. The constructor wraps the caller's Runnable in an ActionProviderRefresh
 * click listener, onCreateOptionsMenu inflates the menu item and attaches that provider, and
 * notify sends a local broadcast that RefreshReceiver in this package registers for.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

public class RefreshMenuHandler {

    //======================================================================
    public RefreshMenuHandler(final FragmentActivity act, final Runnable listener) {
        m_actionProviderRefresh = new ActionProviderRefresh(act, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null Runnable is allowed; the click then does nothing.
                if( listener != null)
                    listener.run();
            }
        });
        m_actionProviderRefresh.enableJitterFilter();
    }

    //======================================================================
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Checked before inflating: an empty menu means the refresh item will be its first entry,
        // and only then is enableRightPadding called.
        if( menu.size() == 0)
            m_actionProviderRefresh.enableRightPadding();
        inflater.inflate(R.menu.fragment_refresher_menu, menu);
        MenuItem item = menu.findItem(R.id.ab_menu_refresh);
        item.setActionProvider(m_actionProviderRefresh);
    }

    //======================================================================
    public static void notify(boolean shown) {
        Intent i = new Intent("IK_REFRESH_ACTION_IN_PROGRESS");
        // The extra uses the action string as its key; RefreshReceiver reads it back with false as
        // default.
        i.putExtra("IK_REFRESH_ACTION_IN_PROGRESS", Boolean.valueOf(shown));
        Tools.sendLocalBroadcast(i);
    }

    //======================================================================
    private ActionProviderRefresh m_actionProviderRefresh;

    //======================================================================
}
