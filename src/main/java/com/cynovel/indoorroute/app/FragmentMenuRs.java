/*
 * Adds a wifi button to the main menu and hosts wifi screens as child fragments in the
 * fr_main_menu_stub container with their own back stack. The button chooses the start screen from
 * Config.wifiType. A back-stack listener registered in onViewCreated and removed in onDestroyView
 * shows the stub while any child entry exists. When the stack empties, it hides the stub and calls
 * onResume. While children are stacked, tuneActionBar leaves the action bar untouched, and Back
 * pops a child only when the top one implements IPopup.
 */
package com.cynovel.indoorroute.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrera.indoorroute.Config;
import com.cynovel.indoorroute.app.openwifi.FragmentFreeWifiStart;
import com.cynovel.indoorroute.app.openwifi.FragmentOpenWifiBase;
import com.cynovel.indoorroute.app.openwifi.FragmentOpenWifiStart;

public class FragmentMenuRs extends FragmentMenu
{
    public static final String BACK_STACK_TAG_START = "BACK_STACK_TAG_START";

    /**
     * Kept in a field so the same instance can be removed in onDestroyView, because removal
     * matches by instance.
     */
    private FragmentManager.OnBackStackChangedListener _backStackListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View button = view.findViewById(R.id.bt_open_wifi);
        if(button!=null)
        {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Config config = Config.getConfig();
                    // A missing config or wifiType makes the click do nothing, as does any
                    // wifiType other than "free" or "open".
                    if(config==null || config.wifiType==null)
                        return;
                    if(config.wifiType.equals("free"))
                        transactChildFragment(FragmentFreeWifiStart.create(), true);
                    else if(Config.getConfig().wifiType.equals("open"))
                        transactChildFragment(FragmentOpenWifiStart.create(), true);
                }
            });
        }

        _backStackListener = new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getChildFragmentManager();
                // A count of 0 is used when no manager is available, so that case is handled like
                // an empty stack.
                int backStackEntryCount = manager == null ? 0 : manager.getBackStackEntryCount();
                View view = getView();
                View frTopShadow = view == null ? null : view.findViewById(R.id.fr_main_menu_stub);

                // At least one entry means a wifi child is on screen, so the stub container is
                // shown and nothing else happens.
                if (backStackEntryCount >= 1) // some fragment
                {
                    if (frTopShadow != null)
                        frTopShadow.setVisibility(View.VISIBLE);
                    return;
                }

                if (frTopShadow != null)
                    frTopShadow.setVisibility(View.GONE);
                // Calls this fragment's onResume directly, so whatever it does on resume runs
                // again when the last child is popped.
                onResume();
            }
        };
        // Registered on the child manager, so only child transactions such as those from
        // transactChildFragment and clearChildBackStack trigger it.
        getChildFragmentManager().addOnBackStackChangedListener(_backStackListener);

        _showWifiButton(true);
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view destroyed before onViewCreated set the listener.
        if(_backStackListener!=null)
            getChildFragmentManager().removeOnBackStackChangedListener(_backStackListener);
        super.onDestroyView();
    }

    public void clearChildBackStack()
    {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if(childFragmentManager==null)
            return;

        // Each current child is removed in its own committed transaction. All back-stack entries
        // are then popped, because a null name with POP_BACK_STACK_INCLUSIVE pops the whole stack.
        for(Fragment fragment: childFragmentManager.getFragments())
            childFragmentManager.beginTransaction().remove(fragment).commit();
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public  void transactChildFragment(FragmentOpenWifiBase fragment)
    {
        transactChildFragment(fragment, false);
    }

    public  void transactChildFragment(FragmentOpenWifiBase fragment, boolean start)
    {
        // Returns without any transaction while isStopped() is true.
        if(isStopped())
            return;

        FragmentManager childFragmentManager = getChildFragmentManager();

        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // A start screen gets only an enter animation; later screens get slide animations for
        // enter, exit, pop enter and pop exit.
        if(start)
            transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, 0);
        else
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Each call replaces the stub content and pushes an unnamed entry, which fires the
        // back-stack listener and makes the stub visible.
        transaction.replace(R.id.fr_main_menu_stub, fragment).addToBackStack(null).commit();
    }


    @Override
    public boolean onBackPressed()
    {
        FragmentManager childFragmentManager = getChildFragmentManager();

        Fragment topLevelFragment = childFragmentManager==null ? null : childFragmentManager.findFragmentById(R.id.fr_main_menu_stub);
        // instanceof is false for null, so an empty stub falls through to the parent's handling.
        // Children that are not IPopup also leave Back to the parent.
        if( topLevelFragment instanceof IPopup)
        {
            childFragmentManager.popBackStack();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void tuneActionBar()
    {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // While any child entry exists, the parent's search view is not installed in the action
        // bar.
        if(childFragmentManager!=null && childFragmentManager.getBackStackEntryCount()>=1)
            return;
        super.tuneActionBar();
    }

    private void _showWifiButton(boolean visible)
    {
        View view = getView();
        View wifiButton = view == null ? null : view.findViewById(R.id.bt_open_wifi);
        if(wifiButton!=null)
            wifiButton.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Marker interface with no members; a child fragment implementing it is popped by Back inside
     * this menu.
     */
    public interface IPopup
    {

    }
}
