/*
 * Robolectric tests of IRSocialTwitterHelper's sign-in and link sharing against a local TwitterApi
 * server. The server is created once and kept in a static field for all tests, and twitter4j is
 * configured for it in every setUp. Listener callbacks write the shared field result, and
 * awaitResult polls it while idling the main looper so that posted work runs. For sign-in,
 * signInPage drives the dialog's WebView. The sharing test instead seeds the preferences with a
 * token the server issued, so no sign-in page is involved.
 */
package com.cynovel.indoorroute.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cynovel.utilslib.Utils;
import com.indoorroute.stubs.TwitterApi;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Twitter sign-in and sharing through TwitterFacade and twitter4j, against the Twitter stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IRSocialTwitterHelperTest {
    private static TwitterApi twitter;
    private Activity activity;
    /**
     * Set only by the listeners and cleared to null before each awaited action, so a wait always
     * stops on a fresh result.
     */
    private IRError result;

    @Before
    public void setUp() throws Exception {
        if (twitter == null) {
            twitter = new TwitterApi().start(0);
        }
        twitter.configureTwitter4j();
        Utils.initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void signInDeniedIsACancelAndSignInAllowedKeepsTheToken() throws Exception {
        IRSocialTwitterHelper helper = IRSocialTwitterHelper.createIRSocialTwitterHelper(activity);
        // A one-element array lets the anonymous listener hand the token back, since it can only
        // capture effectively final locals.
        final IRSocialAccessToken[] token = new IRSocialAccessToken[1];
        IRSocialHelperBase.AuthCompletionListener completion = new IRSocialHelperBase.AuthCompletionListener() {
            public void completed(boolean isSucceed, IRSocialManager.SOCIAL social, IRSocialAccessToken t, IRError error) {
                token[0] = t;
                result = error;
            }
        };

        helper.takeAccessToken(activity, completion);
        signInPage("deny");
        // Following the deny link must report a cancel and leave no token stored in the helper.
        assertEquals(IRError.ERR_CANCELED, result.code);
        assertEquals(null, helper.accessToken(activity));

        result = null;
        helper.takeAccessToken(activity, completion);
        signInPage("allow");
        assertEquals(IRError.ERR_OK, result.code);
        // An allowed sign-in yields a token whose text starts with the server's USER_ID and a
        // dash, and the helper keeps that same token.
        assertTrue(token[0].accessToken.startsWith(TwitterApi.USER_ID + "-"));
        assertNotNull(token[0].accessTokenSecret);
        assertEquals(token[0].accessToken, helper.accessToken(activity).accessToken);
    }

    @Test
    public void shareTweetsTheLinkAndRefusesTheSameTweetAsDuplicate() throws Exception {
        String[] saved = twitter.issueAccessToken();
        // commit writes the token and secret before the helper is created below.
        activity.getSharedPreferences("twitter-session", Context.MODE_PRIVATE).edit()
                .putString("twitter_token", saved[0]).putString("twitter_token_secret", saved[1]).commit();
        IRSocialTwitterHelper helper = IRSocialTwitterHelper.createIRSocialTwitterHelper(activity);
        IRSocialHelperBase.ShareCompletionListener listener = new IRSocialHelperBase.ShareCompletionListener() {
            public void completed(IRError error) {
                result = error;
            }
        };

        helper.shareUrl(activity, "https://127.0.0.1/item/7", "Fresh coffee on the second floor", listener);
        awaitResult();
        assertEquals(IRError.ERR_OK, result.code);

        result = null;
        // Sending the identical URL and text a second time must come back as ERR_DUPLICATE, not
        // ERR_OK.
        helper.shareUrl(activity, "https://127.0.0.1/item/7", "Fresh coffee on the second floor", listener);
        awaitResult();
        assertEquals(IRError.ERR_DUPLICATE, result.code);
    }

    /** Waits for the sign-in page, follows its "allow" or "deny" link as the browser would, and waits for the result. */
    private void signInPage(String link) throws Exception {
        // The sign-in dialog appears asynchronously, so this waits until the latest dialog is
        // actually showing.
        await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            }
        });
        WebView browser = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = shadowOf(browser).getLastLoadedUrl();
        // The shadow WebView only records the URL it was asked to load, so the page is fetched
        // directly here.
        String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
        // Group 1 captures the href of the element whose id is the requested link, for example
        // id="allow" href="...".
        Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        // Reporting a page start for the link's target imitates the navigation the helper's
        // WebViewClient watches for.
        shadowOf(browser).getWebViewClient().onPageStarted(browser, m.group(1), null);
        awaitResult();
    }

    private void awaitResult() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return result != null;
            }
        });
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // With a 10 s deadline and 20 ms sleeps, the check runs roughly 500 times before the test
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            // Idling the main looper runs posted callbacks, which is where result is set.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search of the view tree; it returns the first WebView found, or null when there
     * is none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
