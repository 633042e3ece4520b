/*
 * Signs in to Twitter and posts statuses through twitter4j's AsyncTwitter. The shared mTwitter
 * instance carries the stored or newly obtained access token. Each sign-in uses its own fresh
 * instance to exchange the request token for an access token. One listener on mTwitter turns
 * twitter4j's callbacks into per-post results by polling mPosts, so postMessage must queue its
 * listener before calling updateStatus, and each status update answered takes one queued entry.
 */
package com.cynovel.sociallib.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynovel.sociallib.common.AuthListener;
import com.cynovel.sociallib.common.PostResultListener;
import com.cynovel.utilslib.Utils;

import java.util.concurrent.ConcurrentLinkedQueue;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in and status posting through twitter4j, whose own configuration names the endpoints. Sign-in
 * is OAuth in a browser dialog; the token is kept by TwitterSessionStore and reused on later runs. Post results
 * come back on the UI thread.
 */
public class TwitterFacade {

	/**
	 * The sign-in page redirects here. showSignIn spots this URL by its prefix in onPageStarted
	 * and reads oauth_verifier from its query.
	 */
	static final String CALLBACK_URL = "irtwitter://callback";

	private final Context mContext;
	private final String mConsumerKey;
	private final String mConsumerSecret;
	private final AsyncTwitter mTwitter;
	/**
	 * Listener results are posted through this handler so they run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Posts waiting for their result; twitter4j's one dispatcher thread answers them in order. */
	private final ConcurrentLinkedQueue<TwitterListener> mPosts = new ConcurrentLinkedQueue<TwitterListener>();

	private TwitterFacade(Context context, String consumerKey, String consumerSecret) {
		mContext = context;
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mTwitter = newTwitter();
		// Puts any saved token back on mTwitter so posts work without a new sign-in.
		TwitterSessionStore.restore(mTwitter, context);
		mTwitter.addListener(new TwitterAdapter() {
			@Override
			public void updatedStatus(Status status) {
				// Takes the oldest waiting post, relying on answers coming in request order. The
				// result is null when no post is waiting.
				TwitterListener l = mPosts.poll();
				if (l != null) {
					l.onStatusUpdateComplete(status.getId());
				}
			}

			@Override
			public void onException(TwitterException te, TwitterMethod method) {
				// Failures of other methods leave the queue alone so they can't take a waiting
				// post's listener.
				TwitterListener l = TwitterMethod.UPDATE_STATUS.equals(method) ? mPosts.poll() : null;
				if (l == null) {
					return;
				}
				// A code other than -1 carries Twitter's own error code and message. Otherwise the
				// exception is passed on whole and is reported with code 0.
				if (te.getErrorCode() != -1) {
					l.onStatusUpdateFailed(te.getErrorCode(), te.getErrorMessage());
				} else {
					l.onStatusUpdateFailed(te);
				}
			}
		});
	}

	private AsyncTwitter newTwitter() {
		// Each call builds a new instance from twitter4j's configuration and sets the consumer key
		// and secret on it.
		AsyncTwitter twitter = new AsyncTwitterFactory().getInstance();
		twitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
		return twitter;
	}

	public static TwitterFacade createTwitterFacade(Context context, String consumerKey, String consumerSecret) {
		return new TwitterFacade(context, consumerKey, consumerSecret);
	}

	/** A null context stands for the application's. */
	public static boolean isAuthorized(Context context) {
		return TwitterSessionStore.isValidSession(context != null ? context : Utils.getApplicationContext());
	}

	public String getAccessToken(Context context) {
		return TwitterSessionStore.getAccessToken(context);
	}

	public String getAccessTokenSecret(Context context) {
		return TwitterSessionStore.getAccessTokenSecret(context);
	}

	public void logout(Context context) {
		TwitterSessionStore.clear(context);
	}

	/**
	 * Gets a request token, lets the user sign in on Twitter's page and trades the verifier for an access
	 * token. The listener gets the screen name, or "cancel" when the user closes or denies the sign-in.
	 */
	public void authorize(final AuthListener listener) {
		// This sign-in's request token lives on a fresh instance, apart from mTwitter.
		final AsyncTwitter signIn = newTwitter();
		new Thread() {
			@Override
			public void run() {
				try {
					// The network call runs on this worker thread. The dialog is then built on the
					// main thread through the handler.
					final RequestToken requestToken = signIn.getOAuthRequestToken(CALLBACK_URL);
					mHandler.post(new Runnable() {
						public void run() {
							showSignIn(signIn, requestToken, listener);
						}
					});
				} catch (TwitterException e) {
					// This failure reaches the listener on the worker thread, not through
					// mHandler.
					listener.onAuthFail(e.getMessage());
				}
			}
		}.start();
	}

	private void showSignIn(final AsyncTwitter signIn, final RequestToken requestToken, final AuthListener listener) {
		final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView browser = new WebView(mContext);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (url == null || !url.startsWith(CALLBACK_URL)) {
					return;
				}
				// The cancel listener is removed before the dialog closes, so from here on only
				// the outcome below is reported.
				dialog.setOnCancelListener(null);
				dialog.dismiss();
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					// the user denied access
					listener.onAuthFail("cancel");
					return;
				}
				new Thread() {
					@Override
					public void run() {
						try {
							// Trades the verifier for an access token, stores it and hands it to
							// mTwitter, so later posts are signed with it.
							final AccessToken accessToken = signIn.getOAuthAccessToken(requestToken, verifier);
							TwitterSessionStore.save(accessToken, mContext);
							mTwitter.setOAuthAccessToken(accessToken);
							mHandler.post(new Runnable() {
								public void run() {
									listener.onAuthSucceed(accessToken.getScreenName());
								}
							});
						} catch (TwitterException e) {
							listener.onAuthFail(e.getMessage());
						}
					}
				}.start();
			}
		});
		// Closing the dialog before the callback URL loads is reported as "cancel".
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onAuthFail("cancel");
			}
		});
		dialog.setContentView(browser);
		dialog.show();
		// Opens Twitter's authentication page for this request token.
		browser.loadUrl(requestToken.getAuthenticationURL());
	}

	/**
	 * Posts a status; the listener gets the new status id, or Twitter's error code and message.
	 */
	public void postMessage(String message, final PostResultListener listener) {
		// Queued before updateStatus, so the listener is already waiting when twitter4j answers.
		mPosts.add(new TwitterListener() {
			public void onStatusUpdateComplete(long statusId) {
				succeeded(String.valueOf(statusId));
			}

			public void onStatusUpdateComplete() {
				succeeded("");
			}

			public void onStatusUpdateFailed(int errorCode, String errorMessage) {
				failed(new PostResultListener.Error(errorCode, errorMessage));
			}

			public void onStatusUpdateFailed(Exception twitterException) {
				// Errors without a Twitter code are reported with code 0 and the exception's
				// message.
				failed(new PostResultListener.Error(0L, twitterException.getMessage()));
			}

			private void succeeded(final String id) {
				mHandler.post(new Runnable() {
					public void run() {
						listener.succeded(id);
					}
				});
			}

			private void failed(final PostResultListener.Error error) {
				mHandler.post(new Runnable() {
					public void run() {
						listener.failed(error);
					}
				});
			}
		});
		// Returns at once. The result arrives through the listener set up in the constructor.
		mTwitter.updateStatus(message);
	}
}
