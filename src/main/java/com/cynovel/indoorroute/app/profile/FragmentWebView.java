/*
 * Shows a page in a WebView, with an optional action-bar title. launch packs the title and URL
 * into an arguments Bundle keyed by the _ARG names and passes the fragment to
 * MainActivity.fragmentTransaction. onCreateView reads them back and loads the URL.
 */
package com.cynovel.indoorroute.app.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

public class FragmentWebView
		extends FragmentBase
{
	/**
	 * fragment initialization parameters
	 */
	public static enum _ARG
	{
		URL,
		TITLE
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// With no arguments, url stays "" and no view is created.
		String url = ""; if(args != null) url = args.getString(_ARG.URL.toString());
		String title = ""; if(args != null) title = args.getString(_ARG.TITLE.toString());


		// Returning null gives the fragment no UI.
		if(Tools.isEmpty(url))
			return null;

		if(!Tools.isEmpty(title))
			resetAbTitle(title);

		View vConvert = inflater.inflate(R.layout.fragment_web, null);

		{
			View v = vConvert.findViewById(R.id.wv_content);
			// The instanceof check skips loading if the view with that id is not a WebView.
			if(v instanceof WebView)
				((WebView)v).loadUrl(url);
		}


		return vConvert;
	}

	public static FragmentWebView launch(FragmentActivity self, int title, int url_id)
	{
		return launch(self, self.getString(title), self.getString(url_id));
	}

	public static FragmentWebView launch(FragmentActivity self, String title, String url)
	{
		// An empty URL launches nothing and returns null.
		if(Tools.isEmpty(url))
			return null;

		Bundle args = prepareArguments(title, url);

		FragmentWebView f = new FragmentWebView();
		MainActivity.fragmentTransaction(self.getSupportFragmentManager(), f, args, null);

		return f;
	}

	protected static Bundle prepareArguments(String title, String url)
	{
		Bundle args = new Bundle();
		args.putString(_ARG.URL.toString(), url);
		args.putString(_ARG.TITLE.toString(), title);
		return args;
	}

}
