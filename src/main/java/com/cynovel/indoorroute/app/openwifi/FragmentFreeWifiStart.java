/*
 * Shows the start screen of the free Wi-Fi flow. Its text is filled from the target network name
 * in the shared Config. Its cancel button ends the flow by clearing the parent menu fragment's
 * child back stack.
 */
package com.cynovel.indoorroute.app.openwifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.Config;
import com.cynovel.indoorroute.app.FragmentMenuRs;
import com.cynovel.indoorroute.app.R;

public class FragmentFreeWifiStart extends FragmentOpenWifiBase{

    public static FragmentFreeWifiStart create() {
        return new FragmentFreeWifiStart();
    }

    public FragmentFreeWifiStart() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setupAvCustomView(null);
        return inflater.inflate(R.layout.fragment_freewifi_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AQuery q = new AQuery(view);

        q.id(R.id.bt_open_wifi_cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no menu parent there is no flow stack to clear, so the tap does nothing.
                FragmentMenuRs menuFragment = getParentMenuFragment();
                if (menuFragment!=null) {
                    menuFragment.clearChildBackStack();
                }
            }
        });

        // A missing config gives a null network name, and that null is passed to the message
        // format as it is; the text is still set.
        Config config = Config.getConfig();
        String targetWlan = config == null ? null : config.targetWlan;

        q.find(R.id.tv_free_wifi_start_text).text(R.string.free_wifi_start_message, targetWlan);

    }
}
