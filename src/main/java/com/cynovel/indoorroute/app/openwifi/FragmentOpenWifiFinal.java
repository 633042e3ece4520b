package com.cynovel.indoorroute.app.openwifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.cynovel.indoorroute.app.FragmentMenuRs;
import com.cynovel.indoorroute.app.R;

/**
 * Last screen of the flow. Confirming, pressing back or being destroyed (unless its state is
 * saved) all clear the menu's child back stack.
 */
public class FragmentOpenWifiFinal extends FragmentOpenWifiBase{

    public static FragmentOpenWifiFinal newInstance() {
        return new FragmentOpenWifiFinal();
    }

    public FragmentOpenWifiFinal() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_openwifi_final, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View btOk = view.findViewById(R.id.bt_open_wifi_ok);
        if (btOk != null) {
            btOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentMenuRs fm = getParentMenuFragment();
                    if (fm != null) {
                        fm.clearChildBackStack();
                    }
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        FragmentMenuRs f = getParentMenuFragment();
        if (f != null) {
            f.clearChildBackStack();
        }
        // Clears the stack and still defers to the base handler for the return value.
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the back handling on destroy too, so the flow is torn down however this screen goes
        // away. It may clear the stack a second time after OK or back. Not once the state is saved
        // (a rotation, or the activity or menu stopped first): the stack can't change then.
        if (!isStateSaved())
            onBackPressed();
    }
}
