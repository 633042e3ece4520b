/*
 * Loads the settings screen from R.xml.preferences and handles two preference clicks by key. The
 * make-default key opens a yes/no dialog whose yes button calls IRouteApplication.resetSettings.
 * The send-logs key shares logs through Logger.
 */
package com.cynovel.indoorroute.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import androidx.core.preference.PreferenceFragment;

import com.cynovel.indoorroute.IRouteApplication;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;

public class FragmentSettingsSupport extends PreferenceFragment
{

	public FragmentSettingsSupport()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		String 	key 	= preference.getKey();
		
        // Keys are compared with string resources, so each key must match the android:key set in
        // the preferences XML. The reset runs only from the dialog's positive button; "no" just
        // closes the dialog.
        if (key.equals(Tools.getString(R.string.setting_make_default_key)))
        	new AlertDialog.Builder(getActivity())
        		.setTitle("Вы уверены?")
        			.setMessage("Будут изменены IP-адрес, Группа и Объект")
                       .setNegativeButton(R.string.no, null)
                      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
                      {
                            public void  onClick(DialogInterface dialog, int which) 
                            {
                    			IRouteApplication.resetSettings();
                            }
                      })
                      .show();
        else
        if (key.equals(Tools.getString(R.string.setting_send_logs_key)))
				Logger.shareLogs(preference.getContext(), BuildConfig.class);
		
		// The base call still runs after either action, so default handling for the clicked
		// preference is kept.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
