/*
 * Runs the OAuth login in a full-screen translucent dialog that hosts a WebView, asking for a
 * token returned in the redirect URL. The page loaded by show() is followed by
 * VkontakteWebViewClient, which passes each starting URL to parseUrl. When a URL begins with the
 * redirect address, parseUrl either writes the token and user id into the shared session store and
 * notifies both listeners, or reports the error URL, and then dismisses the dialog. Cancelling the
 * dialog reports "cancel" to the auth listener.
 */
package com.cynovel.sociallib.vkontakte;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynovel.sociallib.common.AuthListener;
import com.perm.kate.api.Auth;

class VkontakteDialog extends Dialog {	
	
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	private AuthListener authListener;
	private LocalAuthListener localAuthListener;
	private WebView browser;
	private FrameLayout content;
	private String appId;
	private VkontakteSessionStore mSession;
	private String requestUrl;
	public static final String TAG = "vkontakte";

	/**
	 * Reads the URL at page start, so the redirect is caught before its page is rendered.
	 */
	class VkontakteWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			super.onPageStarted(view, url, favicon);
			parseUrl(url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {			
			super.onPageFinished(view, url);
			// The browser stays hidden until a page has finished loading.
			browser.setVisibility(View.VISIBLE);
		}
	}

	public VkontakteDialog(Context context, String appId, VkontakteSessionStore mSession) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.appId = appId;
		this.mSession = mSession;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		content = new FrameLayout(getContext());
		// Builds the browser and adds it to content before the content view is attached.
		setUpWebView(0);
		addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		OnCancelListener cancelListener = new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if(authListener != null) {
					authListener.onAuthFail("cancel");
				}
			}
		};
		setOnCancelListener(cancelListener);
	}

	public void show() {
		// super.show() comes first because it triggers onCreate on the first show, which creates
		// browser; loading before that would hit a null browser.
		super.show();
		requestUrl = "https://oauth.vk.com/authorize?client_id="+appId+
				"&scope=wall,friends,offline,messages&redirect_uri=https://oauth.vk.com/blank.html&display=touch&response_type=token";
		
		browser.loadUrl(requestUrl);			
	}

	private void setUpWebView(int padding) {
		
		LinearLayout webViewContainer = new LinearLayout(getContext());
		browser = new WebView(getContext());
		browser.setVerticalScrollBarEnabled(false);
		browser.setHorizontalScrollBarEnabled(false);
		
		WebSettings webSettings = browser.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Clearing the cache and, below, all cookies means the authorize page cannot reuse an
		// earlier login held by the WebView.
		browser.clearCache(true);
		
		browser.setWebViewClient(new VkontakteWebViewClient());		
		browser.setVisibility(View.INVISIBLE);
		
		CookieSyncManager.createInstance(getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
		browser.setLayoutParams(FILL);
		webViewContainer.setPadding(padding, padding, padding, padding);
		webViewContainer.addView(browser);
		content.addView(webViewContainer);
	}


	/**
	 * Ignores URLs that do not start with the redirect address, so the dialog stays open through
	 * the login pages. A redirect containing "error=" goes to onAuthFail with the whole URL.
	 * Otherwise element 0 of the parsed result is the token and element 1 the user id.
	 */
	private void parseUrl(String url) {
		if (url == null) {
			return;
		}
		try {
			// the fragment carries the access token, so it is kept out of the log
			int fragmentStart = url.indexOf('#');
			Log.i(TAG, "url=" + (fragmentStart >= 0 ? url.substring(0, fragmentStart) : url));
			if (url.startsWith(Auth.redirect_url)) {
				if (!url.contains("error=")) {
					String[] auth_params = Auth.parseRedirectUrl(url);
					mSession.access_token = auth_params[0];
					mSession.user_id = Long.parseLong(auth_params[1]);
					mSession.save(getContext());
					// The local listener runs before the public one, so the facade has rebuilt its
					// Api client by the time the caller is told of success.
					if (localAuthListener != null) {
						localAuthListener.authSucceeded();
					}
					if (authListener != null) {
						authListener.onAuthSucceed(mSession.access_token);
					}			
				}
				else {
					if (authListener != null) {
						authListener.onAuthFail(url);
					}
				}
				
				// Dismisses after both success and error redirects.
				dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setAuthListener(AuthListener authListener) {
		this.authListener = authListener;
	}

	public void setLocalAuthListener(LocalAuthListener localAuthListener) {
		this.localAuthListener = localAuthListener;
	}
	
	public interface LocalAuthListener {
		void authSucceeded();
	}
}
