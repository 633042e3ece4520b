/*
 * Shows an agreement web page in an overlay until the user accepts it, and stores the acceptance
 * in shared preferences. An activity calls checkAgreementAcceptance, which adds the fragment to
 * R.id.overlay only when acceptance is not yet stored and the resource flag asks for it, hiding a
 * visible action bar first. Accepting removes the fragment, shows the bar again and stores the
 * flag; refusing removes it and finishes the activity.
 */
package com.cynovel.indoorroute.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;

public class FragmentAgreement extends Fragment
{
    /**
     * Static so the value set by checkAgreementAcceptance is still there when the fragment
     * instance dismisses itself; true only if the bar was showing and was hidden.
     */
    private static boolean m_bRestoreAb = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View vi = View.inflate(getActivity(), R.layout.dialog_fragment_agreement, null);
        AQuery aq = new AQuery(vi);
        aq.id(R.id.bt_agreement_accept).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentAgreement.this.dismiss();
                // If the acceptance cannot be stored, the activity is finished rather than
                // continuing without it.
                try
                {
                    Tools.getSharedPreferences().edit().
                            putBoolean(getString(R.string.setting_agreement_accepted), true).
                            apply();
                }
                catch (Exception e)
                {
                    Logger.log(e);
                    FragmentAgreement.this.getActivity().finish();
                }
            }
        });
        aq.id(R.id.bt_agreement_refuse).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentAgreement.this.dismiss();
                FragmentAgreement.this.getActivity().finish();
            }
        });
        String url = Tools.getString(R.string.url_agreement);
        aq.id(R.id.wv_agreement).getWebView().loadUrl(url);
        return vi;
    }
    /**
     * Does nothing when the fragment has no manager; the bar is shown again only when the check
     * hid it.
     */
    private void dismiss()
    {
        FragmentManager manager = getFragmentManager();
        if(manager == null)
            return;
        manager.beginTransaction().remove(this).commit();
        if(!m_bRestoreAb)
            return;
        Activity act = getActivity();
        ActionBar ab = act == null ? null : act.getActionBar();
        if(ab == null)
            return;
        ab.show();
    }
    public static void checkAgreementAcceptance(FragmentActivity act)
    {
        try
        {
            SharedPreferences prefs = Tools.getSharedPreferences();
            // A missing preference reads as false, so a first launch counts as not accepted.
            if(!prefs.getBoolean(act.getString(R.string.setting_agreement_accepted), false) &&
                    Tools.getBoolean(R.bool.bo_ask_accept_agreement))
            {
                ActionBar ab = act.getActionBar();
                m_bRestoreAb = ab != null && ab.isShowing();
                if(m_bRestoreAb)
                    ab.hide();
                act.getFragmentManager().beginTransaction().replace(R.id.overlay, new FragmentAgreement()).commit();
            }
        }
        catch (Exception e)
        {
            Logger.log(e);
            act.finish();
        }
    }
}
