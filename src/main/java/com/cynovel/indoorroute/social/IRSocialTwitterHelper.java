/*
 * Adapts the TwitterFacade to IRSocialHelperBase. The factory reads the consumer key and secret
 * from resources and will not build a helper without them. Authorization and posting outcomes are
 * turned into IRError codes for the listeners, and the stored token and secret are read back
 * through accessToken(). Posting requires an authorized session, and both account info and friends
 * throw instead of doing any work.
 */
package com.cynovel.indoorroute.social;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.sociallib.common.AuthListener;
import com.cynovel.sociallib.common.PostResultListener;
import com.cynovel.sociallib.twitter.TwitterFacade;
import com.cynovel.utilslib.Preconditions;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;

public class IRSocialTwitterHelper extends IRSocialHelperBase
{

        /**
         * Set once in the constructor, which rejects null, so later calls can use it without
         * checks.
         */
        private TwitterFacade mTwitter = null;

        /**
         * Throws IllegalStateException when either credential resource is empty, so a
         * configuration error shows up as soon as the helper is created.
         */
        public static IRSocialTwitterHelper createIRSocialTwitterHelper(Context applicationContext)
        {
            Preconditions.checkNotNull(applicationContext);
            String consumerKey = applicationContext.getString(R.string.social_tw_consumer_key);
            String consumerSecret =applicationContext.getString(R.string.social_tw_consumer_secret);
            
            if (Tools.isEmpty(consumerKey) || Tools.isEmpty(consumerSecret))
            {
                throw new IllegalStateException("twitter.com is not properly configured for this project: com.indoorroute.redsquare");
            }
            
            TwitterFacade twitter = TwitterFacade.createTwitterFacade(applicationContext, consumerKey, consumerSecret);
            return new IRSocialTwitterHelper(twitter);
        }

        private IRSocialTwitterHelper(TwitterFacade twitter)
        {
                Preconditions.checkNotNull(twitter);
                mTwitter = twitter;
        }

        /**
         * Starts authorization and reports to the completion, which may be null. The two success
         * callbacks differ only in the first argument they pass to completed: false for the form
         * without arguments, true when a user name is supplied. Both read the token back through
         * accessToken(null).
         */
        @Override
        public void takeAccessToken(Activity currentActivity, final IRSocialHelperBase.AuthCompletionListener completion)
        {
                mTwitter.authorize(new AuthListener()
                {
                        @Override
                        public void onAuthSucceed()
                        {
                                if (completion != null)
                                {
                                        completion.completed(false, IRSocialManager.SOCIAL.TWITTER, accessToken(null), new IRError(IRError.ERR_OK, ""));
                                }
                        }

                        @Override
                        public void onAuthSucceed(String userName)
                        {
                                if (completion != null)
                                {
                                        completion.completed(true, IRSocialManager.SOCIAL.TWITTER, accessToken(null), new IRError(IRError.ERR_OK, ""));
                                }
                        }

                        @Override
                        public void onAuthFail(final String errorMessage)
                        {
                                // Failure is reported on the UI thread. A message exactly equal to
                                // "cancel" becomes ERR_CANCELED; any other message, including null
                                // or empty, becomes ERR_UNKNOWN with the message attached.
                                Tools.runOnUiThread(new Runnable()
                                {
                                        @Override
                                        public void run()
                                        {
                                                if (completion == null)
                                                {
                                                        return;
                                                }

                                                boolean isCanceled = !Tools.isEmpty(errorMessage) && errorMessage.equals("cancel");
                                                
                                                IRError error = new IRError(isCanceled ? IRError.ERR_CANCELED : IRError.ERR_UNKNOWN, errorMessage);
                                                completion.completed(false, IRSocialManager.SOCIAL.TWITTER, null, error);
                                        }
                                });
                        }
                });
        }

        /**
         * Not supported for this network; any call throws a RuntimeException.
         */
        @Override
        public void getAccountInfo(String fields, GetAccountInfoCompletionListener listener)
        {
                throw new RuntimeException("function must be implemented!");
        }

        /**
         * Returns the token together with its secret when the facade reports an authorized
         * session, and null otherwise. The check uses the given context, while both values are
         * read with the application context.
         */
        @Override
        public IRSocialAccessToken accessToken(Context context)
        {
                IRSocialAccessToken accessToken = null;

                if (TwitterFacade.isAuthorized(context))
                {
                        accessToken = new IRSocialAccessToken(mTwitter.getAccessToken(Utils.getApplicationContext()), 
                                mTwitter.getAccessTokenSecret(Utils.getApplicationContext()));
                }

                return accessToken;
        }

        /**
         * Posts one status made of the URL, a space and the description, so the description must
         * not be null. Without authorization nothing is posted and the listener gets ERR_UNKNOWN
         * at once.
         */
        @Override
        public void shareUrl(Context context, String url, String description, final IRSocialHelperBase.ShareCompletionListener listener)
        {
                Log.i("iroute", "shareUrl twitter");
                if (TwitterFacade.isAuthorized(context))
                {
                        url += " ";
                        // Keeps the appended text within 110 characters. For example, a
                        // 150-character description becomes its first 107 characters plus "...",
                        // 110 in all, while one of exactly 110 characters is used whole.
                        if (description.length() > 110)
                        {
                                url += description.substring(0, 107);
                                url += "...";
                        }
                        else
                        {
                                url += description;
                        }

                        mTwitter.postMessage(url, new PostResultListener()
                        {
                                @Override
                                public void succeded(String message)
                                {
                                        listener.completed(new IRError(IRError.ERR_OK, ""));
                                }

                                @Override
                                public void failed(Error error)
                                {
                                        // A failure whose message contains "Status is a duplicate"
                                        // is reported with code 2, and any other failure with code
                                        // 1, so a repeated post can be told apart from other
                                        // errors.
                                        int code = (error.errorMessage != null && error.errorMessage.contains("Status is a duplicate")) ? 2 : 1;
                                        listener.completed(new IRError(code, ""));
                                }

                        });
                }
                else
                {
                        listener.completed(new IRError(IRError.ERR_UNKNOWN, ""));
                }
        }

        /**
         * Hands the given context to the facade to end the stored session.
         */
        @Override
        public void logout(Context context)
        {
                mTwitter.logout(context);
        }

        /**
         * Also unsupported for this network; any call throws.
         */
        @Override
        public void getFriends(GetFriendsCompletionListener listener)
        {
                throw new RuntimeException("function must be implemented!");
        }

}
