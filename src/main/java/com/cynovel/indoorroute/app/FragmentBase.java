/*
 * Common base for the app's screens. It passes lifecycle events and activity results on to
 * registered listeners, keeps the action bar title, custom view and options menu, tints submenu
 * icons with the theme color, and maps the hardware menu and back keys to actions. View-bound
 * state lives in a DataHolder that is dropped in onDestroyView and rebuilt on next use, so each
 * new view starts fresh. Only fragments without a parent update the activity background, soft
 * input mode and action bar.
 */
package com.cynovel.indoorroute.app;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynovel.indoorroute.utils.ListWeakReferences;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.WeakHashMap;

@SuppressWarnings("unused")
public class FragmentBase extends Fragment
{
    static private final boolean DEBUG = false;
    /**
     * Used as a weak-keyed set of icons that colorizeMenu must leave untouched; values are always
     * null, and entries disappear once an icon is no longer referenced.
     */
    static public WeakHashMap<Drawable, Object> m_mapExcludedColorize;
    public static void forbidColorize(MenuItem mi)
    {
        if(m_mapExcludedColorize == null)
            m_mapExcludedColorize = new WeakHashMap<>();
        m_mapExcludedColorize.put(mi.getIcon(), null);
    }
    /**
     * Created lazily by getDataHolder and cleared in onDestroyView, so any field read after the
     * view is gone comes back as its default.
     */
    private DataHolder m_dataHolder;
    /**
     * A set, so registering the same listener twice still delivers each result once.
     */
    HashSet<ActivityResultListener> m_lstActivityResultListener;
    ListWeakReferences<Listener> m_lstListeners;
    public int getBackgroundColor()
    {
         return Tools.getResources().getColor(R.color.white_background_main_activity);
    }
    private class DataHolder
    {
        private ViewGroup abContainer;
        private String strTitle = "";
        private Menu menu;
    }
    private DataHolder getDataHolder()
    {
        if(m_dataHolder == null)
            m_dataHolder = new DataHolder();
        return m_dataHolder;
    }
    /**
     * False from view creation or onStart until onStop; read through isStopped().
     */
    private boolean isStopped = false;
    @Override
    public void onDestroyView()
    {
        m_dataHolder = null;
        super.onDestroyView();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        isStopped = false;
        return null;
    }
    public static interface ActivityResultListener
    {
        void onResult(int requestCode, int resultCode, Intent data);
    }
    public void registerActivityResultListener(ActivityResultListener listener)
    {
        if(m_lstActivityResultListener == null)
            m_lstActivityResultListener = new HashSet<ActivityResultListener>();
        m_lstActivityResultListener.add(listener);
    }
    public void unregisterActivityResultListener(ActivityResultListener listener)
    {
        if(m_lstActivityResultListener == null)
            return;
        m_lstActivityResultListener.remove(listener);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(m_lstActivityResultListener == null)
            return;

        // Iterates a copy so a listener may register or unregister listeners from its callback;
        // the contains check skips one that an earlier callback removed.
        for(ActivityResultListener listener : new HashSet<>(m_lstActivityResultListener))
        {
            if(!m_lstActivityResultListener.contains(listener))
                continue;
            listener.onResult(requestCode, resultCode, data);
        }
    }
    public static interface Listener
    {
        void onStart();
        void onResume();
        void onPause();
        void onDestroy();
    }
    public void addFragmentListener(Listener lst)
    {
        if(m_lstListeners == null)
            m_lstListeners = new ListWeakReferences<>();
        m_lstListeners.add(lst);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Listeners get onStart once the view exists, not from the fragment's own onStart.
        if(m_lstListeners != null)
            m_lstListeners.enumItems(new ListWeakReferences.Enumerator<Listener>()
            {
                @Override
                public void enumerated(Listener lst)
                {
                    lst.onStart();
                }
            });
        tuneActionBar();
    }
    @Override
    public void onPause()
    {
        if(m_lstListeners != null)
            m_lstListeners.enumItems(new ListWeakReferences.Enumerator<Listener>()
            {
                @Override
                public void enumerated(Listener lst)
                {
                    lst.onPause();
                }
            });
        super.onPause();
    }
    @Override
    public void onResume()
    {
        Tools.gaTrackerPostScreen(getClass());
        if(m_lstListeners != null)
            m_lstListeners.enumItems(new ListWeakReferences.Enumerator<Listener>()
            {
                @Override
                public void enumerated(Listener lst)
                {
                    lst.onResume();
                }
            });
        // Nested fragments leave the activity's background and input mode to their top-level
        // parent.
        if(getParentFragment() == null)
            refreshActivityState();
        tuneActionBar();
        super.onResume();
    }
    protected void refreshActivityState()
    {
        ((MainActivity)getActivity()).setupWhiteBackground(getBackgroundColor());
        Window win = getActivity().getWindow();
        int softInputMode = getSoftInputMode();
        WindowManager.LayoutParams params = win.getAttributes();
        if (params.softInputMode != softInputMode)
            win.setSoftInputMode(softInputMode);
    }
    @Override
    public void onDestroy()
    {
        if(m_lstListeners != null)
            m_lstListeners.enumItems(new ListWeakReferences.Enumerator<Listener>()
            {
                @Override
                public void enumerated(Listener lst)
                {
                    lst.onDestroy();
                }
            });
        super.onDestroy();
    }
    @Override
    public void onStop()
    {
        isStopped = true;
        super.onStop();
    }
    @Override
    public void onStart()
    {
        isStopped = false;
        super.onStart();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        getDataHolder().menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        colorizeMenu(menu);
    }
    /**
     * Walks the menu tree breadth first: arrProcess grows as submenus are found, so the outer loop
     * also visits them. Items of the top-level menu are never tinted; only their submenus are
     * queued. For example, a top-level item whose submenu has three items is skipped at i == 0,
     * and the three items are tinted at i == 1.
     */
    static public void colorizeMenu(Menu menu)
    {
        int theme_color = Tools.getResources().getColor(R.color.theme_color);
        // A multiply of 0 clears each pixel's RGB and the add sets it to the theme color, so a
        // bitmap icon becomes a solid theme-colored shape that keeps its alpha.
        LightingColorFilter colorFilter = new LightingColorFilter(0, theme_color);
        ArrayList<Menu> arrProcess = new ArrayList<>();
        arrProcess.add(menu);
        for(int i = 0; i < arrProcess.size(); i++)
        {
            Menu current = arrProcess.get(i);
            for(int j = 0; j < current.size(); j++)
            {
                MenuItem item = current.getItem(j);
                SubMenu subMenu= item.getSubMenu();
                if(subMenu != null)
                    arrProcess.add(subMenu);
                if(i == 0)
                {
                    Preconditions.checkState(current == menu);
                    continue;
                }

                Drawable drawable = item.getIcon();
                // Icons registered through forbidColorize are skipped; only BitmapDrawable icons
                // are tinted, and other drawable types are left as they are.
                if(m_mapExcludedColorize != null && m_mapExcludedColorize.containsKey(drawable))
                    continue;
                if(drawable instanceof BitmapDrawable)
                {
                    BitmapDrawable bd = (BitmapDrawable) drawable;
                    bd.setColorFilter(colorFilter);
                    item.setIcon(bd);
                }
            }
        }

    }
    /**
     * Not a Fragment callback. It returns true when the key was consumed, and for the menu key
     * that is true even if the posted action later finds no menu.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                if(getDataHolder().menu == null)
                    break;
                // Posted so the action runs after the key event completes. The menu is read again
                // when it runs and the action is skipped if the view was destroyed in between.
                Tools.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Menu menu = getDataHolder().menu;
                        if(menu == null)
                            return;
                        menu.performIdentifierAction(R.id.ab_menu_show_more, 0);
                        Logger.log(" " + this);
                    }
                });
                return true;

            // Subclasses handle back by overriding onBackPressed; the default returns false and
            // lets the key fall through.
            case KeyEvent.KEYCODE_BACK:
                if(onBackPressed())
                    return true;
                break;
        }
        return false;
    }

    /**
     * Only a top-level fragment owns the bar, and passing null shows the stored title rather than
     * a custom view.
     */
    public void tuneActionBar()
    {
        if(getParentFragment() == null)
            setupAvCustomView(null);
    }
    /**
     * With null, the title view is shown and set from the stored title; otherwise the title is
     * hidden and vi is added to the shared container.
     */
    public void setupAvCustomView(View vi)
    {
        ActionBar ab = getActivity().getActionBar();
        if(ab == null)
            return;
        DataHolder dh = getDataHolder();

        ViewGroup container = getAbContainer();

        if(vi == null)
        {
            container.findViewById(R.id.tv_ab_title).setVisibility(View.VISIBLE);
            ((TextView) container.findViewById(R.id.tv_ab_title)).setText(dh.strTitle == null ? "" : dh.strTitle);
        }
        else
        {
            container.findViewById(R.id.tv_ab_title).setVisibility(View.GONE);
            // Drops the second child if there is one, so a later call replaces, rather than
            // appends to, a view added earlier in that slot.
            if(container.getChildCount() > 1)
                container.removeViewAt(1);
            // A view that still has a parent cannot be added to another ViewGroup, so it is
            // detached first.
            ViewParent parent = vi.getParent();
            if(parent instanceof ViewGroup )
                ((ViewGroup) parent).removeView(vi);
            container.addView(vi);
        }

        // Sets the custom view only when the bar shows a different one, for instance after another
        // fragment installed its own container.
        if(ab.getCustomView() != container)
            ab.setCustomView(container);

        MainActivity.tuneBackButton(getActivity());
    }

    public void resetAbTitle(int strId)
    {
        resetAbTitle(Tools.getString(strId));
    }
    /**
     * The title is kept in the DataHolder, so it is lost when the view is destroyed and must be
     * set again for the next view.
     */
    public void resetAbTitle(String str)
    {
        getDataHolder().strTitle = str;
        tuneActionBar();
    }
    /**
     * Inflated once per DataHolder and reused by every later setupAvCustomView call until the view
     * is destroyed.
     */
    private ViewGroup getAbContainer()
    {
        DataHolder dh = getDataHolder();
        if(dh.abContainer == null)
            dh.abContainer = (ViewGroup) View.inflate(getActivity(), R.layout.ab_base_container, null);
        return dh.abContainer;
    }
    /**
     * Subclasses override this to choose the window's soft input mode, which refreshActivityState
     * applies on resume.
     */
    public int getSoftInputMode()
    {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
    public boolean isStopped()
    {
        return isStopped;
    }
    public boolean onBackPressed()
    {
        return false;
    }
}
