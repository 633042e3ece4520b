/*
 * Backs a ListView of check rows, one per preference key, whose checked state lives in
 * SharedPreferences rather than in the adapter. getView pushes each key's stored value into the
 * list's item-checked state, and a click flips and saves that value, after which
 * notifyDataSetChanged makes the list redraw from the preferences. Subclasses fill the key list
 * with reset or addPrefs and may override defaultValue for keys not yet stored.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public  class PreferencesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    
    //-----------------------------------------------------------------
    public PreferencesAdapter(SharedPreferences prefs) {
        mPrefs = prefs;
    }
    
    //-----------------------------------------------------------------
    protected void reset (List<String> prefsKeys) {
        // The list is kept as given, so addPrefs later adds to this same list and needs it to be
        // mutable.
        mPrefsKeys = prefsKeys;
        notifyDataSetChanged();
    }
    
    //-----------------------------------------------------------------
    protected void addPrefs (String keyToAdd, boolean isNotifyDataSetChanged) {
        if (mPrefsKeys==null) {
            mPrefsKeys = new ArrayList<>();
        }
        mPrefsKeys.add(keyToAdd);
        // Passing false lets a caller add many keys and notify once at the end. A key added twice
        // yields two rows backed by one preference.
        if (isNotifyDataSetChanged)
            notifyDataSetChanged();
    }

    //-----------------------------------------------------------------
    public void selectAll(Set<String> exceptionSet, boolean isSelected) {
        if (mPrefsKeys==null) {
            return;
        }
        // One editor and one apply for the whole batch. Example: keys a, b, c with exceptions {b}
        // and true set a and c to true and leave b as stored.
        SharedPreferences.Editor editor = mPrefs.edit();
        for( String key: mPrefsKeys) {
            if( exceptionSet != null && exceptionSet.contains( key))
                continue;
            editor.putBoolean(key, isSelected);
        }
        editor.apply();
        notifyDataSetChanged();
    }

    //-----------------------------------------------------------------
    public boolean isAllSelected(Set<String> exceptionSet) {
        if (mPrefsKeys==null) {
            return false;
        }
        // Missing keys read as false here, not through defaultValue. An empty key list returns
        // true, since nothing fails the check, while a null list returns false.
        for( String key: mPrefsKeys)
            if( (exceptionSet == null || !exceptionSet.contains( key)) && !mPrefs.getBoolean(key, false))
                return false;
        return true;
    }

    //-----------------------------------------------------------------
    @Override
    public int getCount() {
        return mPrefsKeys==null ? 0 : mPrefsKeys.size();
    }

    //-----------------------------------------------------------------
    @Override
    public Object getItem(int position) {
        return mPrefsKeys==null ? null : mPrefsKeys.get(position);
    }

    //-----------------------------------------------------------------
    @Override
    public long getItemId(int position) {
        return 0;
    }

    //-----------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ((ListView)parent).setItemChecked(position, isEnabledPref(position));
        return null;
    }

    //-----------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the current value, including defaultValue for an unsaved key, and stores its
        // inverse, so a first click on a key defaulting to true saves false.
        enablePref(position,  ! isEnabledPref(position) );
    }

    //-----------------------------------------------------------------
    public boolean isEnabledPref (int position) {
        if( mPrefsKeys==null)
            return false;
        // The subclass default applies only while the key has never been written.
        return mPrefs.getBoolean(mPrefsKeys.get(position), defaultValue( position));
    }

    //-----------------------------------------------------------------
    public void enablePref (int position, boolean enabled) {
        if (mPrefsKeys==null) {
            return;
        }
        String prefsKey = mPrefsKeys.get( position);
        // Saving then notifying makes getView re-read the value, which updates the row's checked
        // mark.
        mPrefs.edit().putBoolean(prefsKey, enabled).apply();
        notifyDataSetChanged();
    }

    //======================================================================
    private List<String>  mPrefsKeys;
    protected SharedPreferences mPrefs;

    //-----------------------------------------------------------------
    protected boolean defaultValue(int position) {
        // Value used for keys absent from the preferences; subclasses override it per position.
        return false;
    }
    //-----------------------------------------------------------------
}
