package com.cynovel.indoorroute;

import android.app.Application;

import com.cynovel.indoorroute.app.BuildConfig;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;

import java.util.Collections;

/**
 * Sets up, before any screen, what the helpers rely on: the application context, the logger and
 * the server and object settings.
 */
public class IRouteApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		Utils.initialize(this);
		// Tools.logth passes through Tools; the caller's line is the one to log.
		Logger.initialize(BuildConfig.DEBUG, Collections.singletonList(Tools.class.getName()));
		Logger.logVersions(BuildConfig.class);
		ClientConfig.initialize();
	}

	/** Puts the server address, group and object back to the build's defaults. */
	public static void resetSettings()
	{
		ClientConfig.resetSettings();
	}
}
