/*
 * Second step of the flow. It takes the SMS code the user typed and sends it with the phone number
 * from the arguments. On success it either finishes or first links a social account. Each social
 * button, and the button for going on without one, calls doAuthorize with the chosen network, and
 * the authorizationInProgress flag stops a second tap from starting a parallel request. A progress
 * dialog covers the server round trip and the optional social login, and success on either path
 * pushes the final screen into the parent menu fragment.
 */
package com.cynovel.indoorroute.app.openwifi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.FragmentMenuRs;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.WlanAuthorizer;
import com.cynovel.indoorroute.app.dialog.DialogBase;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.social.AuthorizationProcessor;
import com.cynovel.indoorroute.social.IRError;
import com.cynovel.indoorroute.social.IRSocialAccessToken;
import com.cynovel.indoorroute.social.IRSocialHelperBase;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;

public class FragmentOpenWifiAuthorize extends FragmentOpenWifiBase {

    /**
     * Argument key that holds the phone number; create puts it there and doAuthorize reads it back
     * when sending the code.
     */
    public static final String ARG = "ARG";

    /**
     * Set when doAuthorize starts and cleared by closeProgress or on an empty code, so taps in
     * between are logged and ignored.
     */
    private boolean authorizationInProgress = false;

    public static FragmentOpenWifiAuthorize create(String phone) {
        Preconditions.checkArgument(phone);

        Bundle args = new Bundle();
        args.putString(ARG, phone);

        FragmentOpenWifiAuthorize f = new FragmentOpenWifiAuthorize();
        f.setArguments(args);
        return f;
    }

    public FragmentOpenWifiAuthorize() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setupAvCustomView(null);
        return inflater.inflate(R.layout.fragment_openwifi_authorize, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AQuery q = new AQuery(view);

        q.id(R.id.bt_chooser_vk).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAuthorize(IRSocialManager.SOCIAL.VK);
            }
        });
        q.id(R.id.bt_chooser_ok).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAuthorize(IRSocialManager.SOCIAL.OK);
            }
        });
        q.id(R.id.bt_chooser_tw).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAuthorize(IRSocialManager.SOCIAL.TWITTER);
            }
        });
        q.id(R.id.bt_no_social_auth).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAuthorize(IRSocialManager.SOCIAL.UNKNOWN);
            }
        });

        // Next skips the remaining steps and ends the flow by clearing the menu's child back
        // stack.
        q.id(R.id.bt_open_wifi_next).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentMenuRs menuFragment = getParentMenuFragment();
                if (menuFragment!=null) {
                    menuFragment.clearChildBackStack();
                }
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

        // When any social account is already linked, the social prompts and the button container
        // are hidden.
        boolean authorizedAny = AuthorizationProcessor.isAuthorizedAny(getActivity());
        if (authorizedAny) {
            q.id(R.id.tv_auth_social_title1).gone();
            q.id(R.id.tv_auth_social_title2).gone();
            q.id(R.id.fr_social_buttons).gone();
        }
    }


    private void doAuthorize(final IRSocialManager.SOCIAL social) {
        Logger.log("doAuthorize() called with: social = [" + social + "] authorizationInProgress[" + authorizationInProgress + "]");
        if (authorizationInProgress) {
            Logger.logWrongState();
            return;
        }
        authorizationInProgress = true;

        View v = getView();
        TextView tv = v == null ? null : (TextView) v.findViewById(R.id.et_open_wifi_sms_code);
        Preconditions.checkState(tv != null);

        String code = tv.getText().toString();
        // An empty code clears the flag before returning, because no request or dialog was started
        // that would clear it later.
        if (TextUtils.isEmpty(code)) {
            authorizationInProgress = false;
            Tools.toast(R.string.message_error_sms_code_required);
            return;
        }

        FragmentActivity a = getActivity();
        Preconditions.checkState(a);
        Bundle args = getArguments();
        String phone = args == null ? null : args.getString(ARG);
        Preconditions.checkState(phone);

        // The dialog can be cancelled, so the user may dismiss it while the request goes on; the
        // flag stays set until the listener calls closeProgress.
        final DialogBase dialogProgress = new DialogProgress().cancelable(true).show(this);
        WlanAuthorizer.sendSmsCode(a, phone, code, new WlanAuthorizer.Listener() {
            @Override
            public void onResult(int code, boolean success, String message) {
                if (DEBUG) Logger.log("onResult() called with: code = [" + code + "], success = [" + success + "], message = [" + message + "]");
                // If the fragment stopped while waiting, the dialog is closed and the flag reset,
                // but no toast or navigation follows.
                if (isStopped()) {
                    closeProgress();
                    return;
                }
                if (success) {
                    if (!TextUtils.isEmpty(message)) {
                        Tools.toast(message);
                    }
                } else {
                    Tools.toast(!TextUtils.isEmpty(message) ? message : getString(R.string.message_error_common));
                }

                final FragmentMenuRs fm = getParentMenuFragment();
                if (fm == null) {
                    Logger.logWrongState();
                    return;
                }
                // Failure or the no-social choice ends here. Failure leaves the user on this
                // screen to try again, while success without a social network goes straight to the
                // final screen.
                if (!success || social == IRSocialManager.SOCIAL.UNKNOWN) {
                    closeProgress();
                    if (success) {
                        fm.transactChildFragment(FragmentOpenWifiFinal.newInstance());
                    }
                    return;
                }
                // For a social choice the dialog stays up through the login. A failed login shows
                // an error and clears the whole flow instead of returning to this screen, even
                // though the SMS code was accepted.
                IRSocialManager.sharedManager().takeAccessTokenForSocial(getActivity(), social, new IRSocialHelperBase.AuthCompletionListener() {
                    @Override
                    public void completed(boolean authorized, IRSocialManager.SOCIAL social, IRSocialAccessToken accessToken, IRError error) {
                        closeProgress();
                        if (authorized) {
                            fm.transactChildFragment(FragmentOpenWifiFinal.newInstance());
                        } else {
                            Tools.toast(R.string.message_error_social);
                            fm.clearChildBackStack();
                        }
                    }
                });
            }
            // Used by the listener's exits that end the request: it resets the flag so another tap
            // can start a new attempt, and it dismisses the dialog.
            private void closeProgress() {
                authorizationInProgress = false;
                if (dialogProgress != null) {
                    dialogProgress.dismiss();
                }
            }
        });
    }


}
