/*
 * Keeps a check box in step with a boolean entry in the app's shared preferences, whose key comes
 * from the view's XML attributes or from setPreferenceKey. Setting a key loads the stored value
 * into the box, and an internal change listener writes each later change back. A listener set by
 * callers is only stored, and the internal listener calls it first, so callers still see every
 * change.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

public class PreferenceAwareCheckBox extends CheckBox {

    //======================================================================
    public PreferenceAwareCheckBox(Context context) {
        super(context);
    }

    //======================================================================
    public PreferenceAwareCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    //======================================================================
    public PreferenceAwareCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    //======================================================================
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Skips layout editor previews, where neither the key attribute nor shared preferences are
        // read.
        if( isInEditMode())
            return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.extended, defStyle, 0);
        // Index 2 of the extended styleable holds the preference key; an absent attribute gives
        // null, which leaves the box unbound.
        String prefKey = a.getString(2);
        a.recycle();
        setPreferenceKey(prefKey);
        // Registered on the superclass directly because the override below only stores the
        // caller's listener; this one stays installed and does the saving.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( m_listener != null)
                    m_listener.onCheckedChanged(buttonView, isChecked);
                if( Tools.isEmpty(m_prefKey)) {
                    return;
                }
                SharedPreferences paf = Tools.getSharedPreferences();
                // apply writes in the background, so a click never waits on storage.
                paf.edit().putBoolean(m_prefKey, isChecked).apply();
            }
        });
    }

    //======================================================================
    public void setPreferenceKey(String key) {
        m_prefKey = key;
        if (!Tools.isEmpty(m_prefKey)) {
            SharedPreferences paf = Tools.getSharedPreferences();
            // An absent entry reads as false. Calls made after init has installed the internal
            // listener make this setChecked notify the caller's listener and write the loaded
            // value back whenever it differs from the current state.
            setChecked(paf.getBoolean(m_prefKey, false));
        }
    }

    //======================================================================
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Only stored; the internal listener forwards each change to it before saving, and null
        // just stops that forwarding.
        m_listener = listener;
    }

    //======================================================================
    private String m_prefKey;
    private OnCheckedChangeListener m_listener;
}
