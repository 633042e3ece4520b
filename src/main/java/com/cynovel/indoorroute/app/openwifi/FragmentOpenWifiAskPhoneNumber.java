/*
 * Asks for the user's phone number, checks it, stores it in shared preferences and requests an SMS
 * code for it, then moves on to the authorization screen. A number stored on an earlier visit
 * pre-fills the field when the view is created. The next button and the keyboard's Done action
 * both go through doNext. doNext saves the number first, reads it back from preferences, starts
 * the SMS request asynchronously and pushes the authorization screen into the parent menu fragment
 * at once, without waiting for the request's result. The previous button pops one entry off the
 * fragment back stack.
 */
package com.cynovel.indoorroute.app.openwifi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.FragmentMenuRs;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.WlanAuthorizer;
import com.cynovel.indoorroute.app.ui.ImeHandler;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;

public class FragmentOpenWifiAskPhoneNumber extends FragmentOpenWifiBase {

    /**
     * Preference key under which the last accepted number is kept between visits to this screen.
     */
    private static final String PREF_KEY_PHONE = "PREF_KEY_PHONE";

    public static FragmentOpenWifiAskPhoneNumber create() {
        return new FragmentOpenWifiAskPhoneNumber();
    }

    public FragmentOpenWifiAskPhoneNumber() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setupAvCustomView(null);
        return inflater.inflate(R.layout.fragment_openwifi_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AQuery q = new AQuery(view);
        q.id(R.id.bt_open_wifi_next).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNext();
            }
        });
        q.id(R.id.bt_open_wifi_prev).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                if (fm!=null) {
                    fm.popBackStack();
                }
            }
        });
        String phone = getPhoneNumber();
        if (!Tools.isEmpty(phone)) {
            q.id(R.id.et_open_wifi_phone_number).text(phone);
        }

        EditText num = q.id(R.id.et_open_wifi_phone_number).getEditText();
        if (num != null) {
            num.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // doNext's result tells the editor whether the Done action was handled; an
                    // invalid number returns false, so the action counts as unhandled.
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        return doNext();
                    }
                    return false;
                }
            });
        }
    }

    private String getPhoneNumber() {
        return Tools.getSharedPreferences().getString(PREF_KEY_PHONE, null);
    }

    /**
     * Saves the number only when it matches the pattern. For example, 9123456789 is stored and
     * true is returned, while 8123456789 or 912345678 returns false and leaves the stored value as
     * it was.
     */
    private boolean setPhoneNumber(String phone) {
        // ten digits starting with 9
        String pattern = "^9[0-9]{9}$";
        if (Tools.isEmpty(phone) || !phone.matches(pattern)) {
            return false;
        }
        Tools.getSharedPreferences().edit().putString(PREF_KEY_PHONE, phone).apply();
        return true;
    }

    private boolean doNext() {
        AQuery q = new AQuery(getView());
        String newPhone = q.id(R.id.et_open_wifi_phone_number).getText().toString();
        if (!setPhoneNumber(newPhone)) {
            Tools.toast(R.string.open_wifi_phone_number_wrong_format);
            return false;
        }
        ImeHandler.hideIme(getView());

        // The number is read back from preferences rather than from the field, so the request uses
        // exactly the value that was just saved.
        String phone = getPhoneNumber();
        FragmentActivity a = getActivity();
        FragmentMenuRs menuFragment = getParentMenuFragment();
        if (menuFragment == null || a == null || isStopped() || TextUtils.isEmpty(phone)) {
            Logger.logWrongState();
            return false;
        }

        // The SMS request runs asynchronously. Its listener only reports failures by toast and
        // does not hold back the screen change below, so the next screen appears even when the
        // request fails.
        WlanAuthorizer.requestSmsCode(a, phone, new WlanAuthorizer.Listener() {
            @Override
            public void onResult(int code, boolean success, String message) {
                if (DEBUG) Logger.log("onResult() called with: code = [" + code + "], success = [" + success + "], message = [" + message + "]");
                if (!success && !TextUtils.isEmpty(message)) {
                    Tools.toast(message);
                }
            }
        });
        menuFragment.transactChildFragment(FragmentOpenWifiAuthorize.create(phone));

        return true;
    }
}
