/*
 * First screen of the Wi-Fi opening flow. While the fragment is started, a WlanChecker reports
 * success or failure through this fragment's listener methods. Until success the screen shows a
 * loading state with the next button disabled, and failure clears the flow with an error toast.
 * Next checks the Wi-Fi state permission, then that the connected network name equals the
 * configured target, then asks the server for availability. Only code 200 moves on to the phone
 * number screen; any other code clears the flow.
 */
package com.cynovel.indoorroute.app.openwifi;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.Config;
import com.cynovel.indoorroute.app.FragmentMenuRs;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.WlanAuthorizer;
import com.cynovel.indoorroute.app.WlanChecker;
import com.cynovel.indoorroute.app.dialog.DialogBase;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.PermissionsHandler;

public class FragmentOpenWifiStart extends FragmentOpenWifiBase implements WlanChecker.Listener {

    /**
     * Created on the first onStart and kept across stop and start, so the same checker is stopped
     * and resumed rather than rebuilt.
     */
    private WlanChecker targetWlanChecker;

    public static FragmentOpenWifiStart create() {
        return new FragmentOpenWifiStart();
    }

    public FragmentOpenWifiStart() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setupAvCustomView(null);
        return inflater.inflate(R.layout.fragment_openwifi_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AQuery q = new AQuery(view);

        q.id(R.id.bt_open_wifi_next).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoNext(v.getContext());
            }
        });
        q.id(R.id.bt_open_wifi_cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentMenuRs menuFragment = getParentMenuFragment();
                if (menuFragment!=null) {
                    menuFragment.clearChildBackStack();
                }
            }
        });

        // The screen starts in the loading state; onSuccess switches it to the content.
        showLoading(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The checker is paused while the fragment is not started and resumed again in onStart.
        if (targetWlanChecker!=null) {
            targetWlanChecker.stop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (targetWlanChecker == null) {
            targetWlanChecker = WlanChecker.newInstance(getActivity(), this);
        }
        targetWlanChecker.resume();
    }

    @Override
    public void onSuccess() {
        // The checker is stopped before the stopped check, so it stops running even when the view
        // is not updated.
        if (targetWlanChecker != null) {
            targetWlanChecker.stop();
        }
        if (isStopped()) {
            return;
        }

        AQuery q = new AQuery(getView());
        Config config = Config.getConfig();
        String targetWlan = config == null ? null : config.targetWlan;
        q.find(R.id.tv_open_wifi_start_text).text(R.string.open_wifi_start_message, targetWlan);
        showLoading(false);
    }

    @Override
    public void onFailed() {
        if (targetWlanChecker != null) {
            targetWlanChecker.stop();
        }
        showToastAndExit(R.string.message_error_common);
    }

    /**
     * Switches between the loading indicator and the content: true shows only the loading frame
     * and disables next, false shows the logo and text and enables next.
     */
    private void showLoading(boolean b) {
        AQuery q = new AQuery(getView());
        if (b) {
            q.find(R.id.fr_loading).visible();
            q.find(R.id.iv_open_wifi_logo).gone();
            q.find(R.id.tv_open_wifi_start_text).gone();
            q.find(R.id.bt_open_wifi_next).enabled(false);
        } else {
            q.find(R.id.fr_loading).gone();
            q.find(R.id.iv_open_wifi_logo).visible();
            q.find(R.id.tv_open_wifi_start_text).visible();
            q.find(R.id.bt_open_wifi_next).enabled(true);
        }
        q.find(R.id.bt_open_wifi_next).enabled(!b);
    }

    private void tryGoNext(final Context context) {
        // The activity is cast to the permission provider, so the hosting activity must implement
        // PermissionsHandler.Provider.
        PermissionsHandler.check(context, (PermissionsHandler.Provider) getActivity(), Manifest.permission.ACCESS_WIFI_STATE, new PermissionsHandler.Listener() {
            @Override
            public void onPermissionsReqResult(boolean granted) {
                if (!granted) {
                    showToastAndExit(R.string.message_access_denied_wifi_iface);
                    return;
                }

                String wlanConnectedSsid = WlanChecker.getConnectedWlanSSID(context);
                Config config = Config.getConfig();
                final String targetWlan = config == null ? null : config.targetWlan;

                // A missing target name is treated as a wrong state and ends the flow, since there
                // is nothing to compare the connected network with.
                if (TextUtils.isEmpty(targetWlan)) {
                    Logger.logWrongState();
                    showToastAndExit(R.string.message_error_common);
                    return;
                }
                // Calling equals on the non-empty target means a null connected SSID does not
                // throw; it just counts as the wrong network.
                if (!targetWlan.equals(wlanConnectedSsid)) {
                    Logger.log("wrong wlan  targetWlan[" + targetWlan + "] connectedWlanSSID[" + wlanConnectedSsid + "]");
                    showToastAndExit(getString(R.string.message_error_open_wifi_wrong_wlan, targetWlan));
                    return;
                }

                final DialogBase dialogProgress = new DialogProgress().cancelable(true).show(FragmentOpenWifiStart.this);

                WlanAuthorizer.checkAvailability(context, new WlanAuthorizer.Listener() {
                    @Override
                    public void onResult(int code, boolean success, String message) {
                        if (DEBUG) Logger.log("onResult() called with: code = [" + code + "], success = [" + success + "], message = [" + message + "]");

                        if (dialogProgress != null) {
                            dialogProgress.dismiss();
                        }
                        // The dialog is dismissed before the stopped check, so it is closed even
                        // when the fragment has stopped and no navigation follows.
                        if (isStopped()) {
                            return;
                        }

                        FragmentMenuRs menuFragment = getParentMenuFragment();
                        if (menuFragment == null) {
                            Logger.logWrongState();
                            return;
                        }
                        // Only code 200 moves on. Any other code, such as 500, clears the flow and
                        // toasts the required network name, using an empty name when there is no
                        // config.
                        if (code == 200) {
                            menuFragment.transactChildFragment(FragmentOpenWifiAskPhoneNumber.create());
                        } else {
                            menuFragment.clearChildBackStack();
                            Config config = Config.getConfig();
                            String wlanName = config == null ? "" : config.targetWlan;
                            Tools.toast(getString(R.string.response_required_wifi_connection, wlanName));
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends the flow after a toast; with no menu parent it only logs and shows no toast.
     */
    private void showToastAndExit(String s) {
        FragmentMenuRs menuFragment = this.getParentMenuFragment();
        if (menuFragment == null) {
            Logger.logWrongState();
            return;
        }
        Tools.toast(s);
        menuFragment.clearChildBackStack();
    }

    private void showToastAndExit(int resourceId) {
        showToastAndExit(getString(resourceId));
    }

}
