/*
 * Lets the user choose the current object when ClientConfig has none set, and runs the
 * API-selected listener once an object ID is stored. If an ID is already set when the view is
 * created, the listener runs at once and no view is built. Otherwise each onResume asks for coarse
 * location permission and starts an ObjectResolver lookup. The lookup's result goes through
 * chooseObject, which either lists the objects, picks the single one or reports an empty list. Two
 * flags are shared with the lookup callback: m_bObjectResolverRan stops duplicate lookups while
 * one is pending, and m_bActivityIsAlive, set between onResume and onPause, makes results that
 * arrive while paused be dropped.
 */
package com.cynovel.indoorroute.app;

import android.Manifest;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.ObjectResolver;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.PermissionsHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class ObjectChooserFragment extends ListFragment
{
    private ObjectResolver.onObjectDetect m_listenerObjectResolver;
    private Runnable              m_listenerApiSelected;
    private boolean               m_bActivityIsAlive;
    private boolean               m_bObjectResolverRan = false;

    private static final String TEXT_1 = "text1", TEXT_2 = "text2";

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // The argument must be a Parcelable object that also implements Runnable, or this cast
        // throws.
        m_listenerApiSelected = args == null ? null : (Runnable)args.getParcelable("KEY_API_LISTENER");
        if(!ClientConfig.getCurrentObjectID().isEmpty())
        {
            if(m_listenerApiSelected != null)
                m_listenerApiSelected.run();
            // Returning null gives the fragment no view; m_listenerObjectResolver stays null here,
            // and runObjectResolver returns early because an object ID is already set.
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        m_listenerObjectResolver = new ObjectResolver.onObjectDetect()
        {
            @Override
            public void onDetect(boolean bUserInteraction, HashMap<String, ObjectResolver.IRObject> objects)
            {
                Tools.checkUiThread();
                // Clears the pending flag before the alive check, so a result dropped while paused
                // still lets the next onResume start a new lookup.
                m_bObjectResolverRan = false;
                if(!m_bActivityIsAlive || !ClientConfig.getCurrentObjectID().isEmpty())
                    return;
                chooseObject(bUserInteraction, objects);
            }
        };
        return view;
    }

    // check permission, then run @ObjectResolver
    private void runObjectResolver()
    {
        // Skips the lookup when an object is already chosen or a previous lookup has not yet
        // delivered its result.
        if(!ClientConfig.getCurrentObjectID().isEmpty() || m_bObjectResolverRan)
            return;
        // The hosting activity must implement PermissionsHandler.Provider for this cast to
        // succeed.
        PermissionsHandler.check(
                getActivity(),
                (PermissionsHandler.Provider)getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION,
                new PermissionsHandler.Listener()
                {
                       @Override
                       public void onPermissionsReqResult(boolean bGranted)
                       {
                           if(!bGranted)
                           {
                               Tools.toast("Permissions required");
                               return;
                           }

                           // Shows the list's progress state until chooseObject sets the list
                           // shown again; the flag is set before the lookup is posted so a resume
                           // in between cannot start a second one.
                           setListShown(false);
                           m_bObjectResolverRan = true;
                           ObjectResolver.postFindOject(getActivity(), m_listenerObjectResolver);
                       }
                }
        );
    }

    @Override
    public void onResume()
    {
        runObjectResolver();
        m_bActivityIsAlive = true;
        super.onResume();
    }

    @Override
    public void onPause()
    {
        m_bActivityIsAlive = false;
        super.onPause();
    }

    protected void chooseObject(boolean bUserInteraction, HashMap<String, ObjectResolver.IRObject> objects)
    {
        Tools.checkUiThread();
        // A list is shown for any non-empty result not triggered by the user, or for more than one
        // object; for example, non-user with 1 object gives a one-row list, user-triggered with 1
        // object selects it directly, and 0 objects shows a toast.
        if((!bUserInteraction && objects.size() > 0) || objects.size() > 1)
        {
            String firstId = objects.keySet().iterator().next();
            ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
            for(ObjectResolver.IRObject object : objects.values())
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(TEXT_1, object.name);
                map.put(TEXT_2, object.id);
                data.add(map);
            }

            // Each row shows the object name over its id; the id in TEXT_2 is what the click
            // handler reads back.
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_2, new String[]{ TEXT_1, TEXT_2 }, new int[] { android.R.id.text1, android.R.id.text2 });
            setListAdapter(adapter);
            getListView().setOnItemClickListener(
                    new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> listView, View view, int itemPosition, long itemId)
                        {
                            // Rows are the HashMaps built above, so the unchecked cast matches the
                            // adapter's data.
                            HashMap<String, String> record = (HashMap<String, String>)listView.getAdapter().getItem(itemPosition);
                            String apiId = record.get(TEXT_2);
                            onApiIdSelected(apiId);
                        }
                    }
            );
            setListShown(true);
        }
        else if(objects.size() == 1)
            onApiIdSelected(objects.keySet().iterator().next());
        else
        {
            // Showing the list again after the toast replaces the progress state with the empty
            // list.
            Tools.toast(R.string.empty_list);
            setListShown(true);
        }
    }

    protected void onApiIdSelected(String id)
    {
        // A null id re-runs the lookup instead of storing it as the current object.
        if(id == null)
        {
            Logger.log("repeat ObjectChoosing");
            runObjectResolver();
            return;
        }
        // Once stored, the ID makes the guards in runObjectResolver and onDetect skip any further
        // lookup results.
        ClientConfig.setCurrentObjectID(id);
        if(m_listenerApiSelected != null)
            m_listenerApiSelected.run();
    }
}
