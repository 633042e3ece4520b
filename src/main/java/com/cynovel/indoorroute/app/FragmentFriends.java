/*
 * Shows the user's friends from the selected social network, switching between OK and VK with two
 * buttons. Each network gets one FriendsAdapter, built on first use and cached in m_mapAdapters.
 * updateState reads the active adapter's login and loading state and decides which of the login
 * frame, status message, progress indicator and friend list are visible. The refresh handler and
 * switchSocial call updateState(true), which also asks the adapter for friends, while the
 * adapter's own data changes call updateState(false). Tapping a friend opens DialogFriends, and
 * registerPhone and registerEmail pass contact details to the active adapter.
 */
package com.cynovel.indoorroute.app;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.indoorroute.app.dialog.DialogFriends;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.social.FriendsAdapter;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.utils.FriendsWatcher;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;

import java.util.HashMap;

public class FragmentFriends extends FragmentBase implements AdapterView.OnItemClickListener
{
    /**
     * Overwritten by switchSocial(SOCIAL.OK) in onCreateView, so the first state shown is for OK.
     */
    IRSocialManager.SOCIAL m_activeSocial = IRSocialManager.SOCIAL.FACEBOOK;
    private RefreshMenuHandler m_refreshMenuHandler = null;
    /**
     * One adapter per network, so switching back reuses the adapter built earlier instead of
     * creating a new one.
     */
    HashMap<IRSocialManager.SOCIAL, FriendsAdapter> m_mapAdapters = new HashMap<>();
    private View m_frLogin, m_frLogged;
    private ListView m_lstFriends;
    private TextView m_tvMessage;
    private View m_btOk, m_btVk, m_prActivity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_refreshMenuHandler = new RefreshMenuHandler(getActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                updateState(true);
            }
        });

        FriendsWatcher.start(this);
        FriendsAdapter.initSocialSubsystem(getActivity());

        View view = inflater.inflate(R.layout.fragment_friends, null);
        m_frLogin = view.findViewById(R.id.frame_social_login);
        // m_frLogged and m_lstFriends are found with the same id, so both refer to the one list
        // view.
        m_frLogged = view.findViewById(R.id.lst_social_friends);
        m_tvMessage = (TextView)view.findViewById(R.id.tv_social_message);
        m_prActivity = view.findViewById(R.id.pr_social_activity);
        m_lstFriends = (ListView)view.findViewById(R.id.lst_social_friends);
        m_lstFriends.setOnItemClickListener(this);
        view.findViewById(R.id.bt_social_login).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _getAdapter().login();
            }
        });
        m_btOk = view.findViewById(R.id.bt_social_ok);
        m_btOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchSocial(IRSocialManager.SOCIAL.OK);
            }
        });
        m_btVk = view.findViewById(R.id.bt_social_vk);
        m_btVk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchSocial(IRSocialManager.SOCIAL.VK);
            }
        });
        // Runs only after every view field is assigned, because updateState reads the buttons,
        // list and message views.
        switchSocial(IRSocialManager.SOCIAL.OK);
        resetAbTitle(R.string.drawer_menu_friends);
        return view;
    }
    private FriendsAdapter _getAdapter()
    {
        FriendsAdapter adapter = m_mapAdapters.get(m_activeSocial);
        if(adapter == null)
        {
            adapter = new FriendsAdapter(m_activeSocial,
                    getActivity().getLayoutInflater(), getActivity());
            m_mapAdapters.put(m_activeSocial, adapter);
            // The observer is registered once, when the adapter is created; it passes false, so a
            // change reported by the adapter only redraws and does not request the friends again.
            adapter.registerDataSetObserver(new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    updateState(false);
                    super.onChanged();
                }
            });
        }
        return adapter;
    }
    public void switchSocial(IRSocialManager.SOCIAL social)
    {
        m_activeSocial = social;
        updateState(true);
    }
    private void updateState(boolean updateFriends)
    {
        // Both buttons are updated, so only the active network's button stays selected.
        m_btVk.setSelected(m_activeSocial == IRSocialManager.SOCIAL.VK);
        m_btOk.setSelected(m_activeSocial == IRSocialManager.SOCIAL.OK);

        FriendsAdapter adapter = _getAdapter();

        Logger.log("UpdateState");
        // Branch order sets priority: a logged-in adapter wins over login in progress, which wins
        // over friend gathering; anything else shows the login frame.
        if(adapter.isLogged() == true)
        {
            Logger.log("\tAuthorized!" +
                    " m_activeSocial[" + m_activeSocial + "]" +
                    " bUpdateFriends[" + updateFriends + "] ");
            // setAdapter resets a ListView, so it is called only when the list holds another
            // adapter.
            if(m_lstFriends.getAdapter() != adapter)
                m_lstFriends.setAdapter(adapter);
            Tools.gonev(m_frLogin);
            // With no friends, the list is hidden and the no-friends message is shown; if the
            // adapter later reports new data, the observer runs this check again.
            if(adapter.getCount() == 0)
            {
                Tools.gonev(m_frLogged);
                Tools.hidev(m_prActivity);
                Tools.showv(m_tvMessage);
                m_tvMessage.setText(R.string.social_no_friends);
            }
            else
            {
                Tools.showv(m_frLogged);
                Tools.gonev(m_tvMessage);
                Tools.gonev(m_prActivity);
            }
            // Requested after the views are set, so a non-empty list stays visible while friends
            // are fetched.
            if(updateFriends)
                adapter.updateFriends();
        }
        else if(adapter.isLoginInProgress())
        {
            Logger.log("\tSocial login in progress!" +
                    " m_activeSocial[" + m_activeSocial + "] ");
            // The list holds no adapter while the message and progress indicator are shown.
            m_lstFriends.setAdapter(null);
            Tools.gonev(m_frLogged);
            Tools.gonev(m_frLogin);
            Tools.showv(m_tvMessage);
            Tools.showv(m_prActivity);
            m_tvMessage.setText(R.string.please_wait);
        }
        else if(adapter.isFriendsGatheringInProgress())
        {
            Logger.log("\tSocial login in progress!" +
                    " m_activeSocial[" + m_activeSocial + "] ");
            m_lstFriends.setAdapter(null);
            Tools.gonev(m_frLogged);
            Tools.gonev(m_frLogin);
            Tools.showv(m_tvMessage);
            Tools.showv(m_prActivity);
            m_tvMessage.setText(R.string.social_friends_gathering);
        }
        else
        {
            Logger.log("\tSocial is not authorized!" +
                    " m_activeSocial[" + m_activeSocial + "] ");
            m_lstFriends.setAdapter(null);
            Tools.gonev(m_frLogged);
            Tools.showv(m_frLogin);
            Tools.gonev(m_prActivity);
            Tools.gonev(m_tvMessage);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Passes the tapped friend's account info to the dialog under the SOCIAL_FRIEND key; it is
        // null when the active network has no adapter.
        Bundle args = new Bundle();
        args.putParcelable(ARG.SOCIAL_FRIEND.toString(), _getAccountInfo(position));

        DialogFriends df = new DialogFriends();
        df.setArguments(args);
        df.show(getFragmentManager(), null);
    }
    private IRSocialAccountInfo _getAccountInfo(int position)
    {
        FriendsAdapter adapter = m_mapAdapters.get(m_activeSocial);
        return adapter == null ? null : (IRSocialAccountInfo)adapter.getItem(position);
    }

    /**
     * Goes to the adapter of whichever network is active at call time, and is dropped when that
     * network has no adapter yet.
     */
    public void registerPhone(IRSocialAccountInfo info, String ph)
    {
        FriendsAdapter adapter = m_mapAdapters.get(m_activeSocial);
        if(adapter != null)
            adapter.updatePhone(info, ph);
    }


    public void registerEmail(IRSocialAccountInfo info, String em)
    {
        FriendsAdapter adapter = m_mapAdapters.get(m_activeSocial);
        if(adapter != null)
            adapter.updateEmail(info, em);
    }
}
