/*
 * Adapts VkontakteFacade to IRSocialHelperBase. The factory reads the app id from resources, and
 * the helper turns authorization, profile, friends, wall posts and invites into
 * IRSocialAccountInfo and IRError values for listeners. Most calls give the facade a callback and
 * pass its outcome straight on; inviteFriend is the one method that runs the facade call on its
 * own thread and reports on the UI thread. Loading the profile also stores the current user in the
 * inherited mMe field.
 */
package com.cynovel.indoorroute.social;

import android.app.Activity;
import android.content.Context;

import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.sociallib.common.AuthListener;
import com.cynovel.sociallib.common.PostResultListener;
import com.cynovel.sociallib.vkontakte.VkontakteFacade;
import com.cynovel.utilslib.Preconditions;
import com.indoorroute.redsquare.R;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.HashMap;

public class IRSocialVkHelper extends IRSocialHelperBase
{

        /**
         * Profile fields requested when getAccountInfo receives null; getFriends sends the same
         * list written out literally.
         */
        private final String DEFAULT_PROFILE_FIELDS = "first_name, last_name, photo_200, city";
        private VkontakteFacade mVkontakte;
        
        /**
         * Throws IllegalStateException when the app id resource is empty; otherwise wraps a newly
         * created facade.
         */
        public static IRSocialVkHelper createIRSocialVkHelper(Context applicationContext)
        {
                Preconditions.checkNotNull(applicationContext);
                String appId = applicationContext.getString(R.string.social_vk_app_id);
                
                if (Tools.isEmpty(appId))
                {
                    throw new IllegalStateException("vk.ru is not properly configured for this project: com.indoorroute.redsquare");
                }
                VkontakteFacade vk = VkontakteFacade.createVkontakteFacade(applicationContext, appId);
                return new IRSocialVkHelper(vk);
        }

        /**
         * Takes the facade as given without a null check, so a caller that skips the factory also
         * skips its configuration check.
         */
        public IRSocialVkHelper(VkontakteFacade vkontakte)
        {
                mVkontakte = vkontakte;
        }

        /**
         * When authorized, returns the token with no secret and the VK user id as the third value;
         * otherwise returns null. The context is not used.
         */
        @Override
        public IRSocialAccessToken accessToken(Context context)
        {
                IRSocialAccessToken accessToken = null;

                if (mVkontakte.isAuthorized())
                {
                        accessToken = new IRSocialAccessToken(mVkontakte.getAccessToken(), null, mVkontakte.getUserId());
                }

                return accessToken;
        }

        /**
         * Both success callbacks report true and read the token back through accessToken(),
         * ignoring the token string the facade passes in. With a null completion, authorization
         * still starts but the callbacks report nothing.
         */
        @Override
        public void takeAccessToken(Activity currentActivity, final IRSocialHelperBase.AuthCompletionListener completion)
        {
                mVkontakte.authorize(new AuthListener()
                {
                        @Override
                        public void onAuthSucceed()
                        {
                                if (completion != null)
                                {
                                        completion.completed(true, IRSocialManager.SOCIAL.VK, accessToken(null), new IRError(IRError.ERR_OK, ""));
                                }
                        }

                        @Override
                        public void onAuthSucceed(String accessToken)
                        {
                                if (completion != null)
                                {
                                        completion.completed(true, IRSocialManager.SOCIAL.VK, accessToken(null), new IRError(IRError.ERR_OK, ""));
                                }
                        }

                        @Override
                        public void onAuthFail(String errorMessage)
                        {
                                if (completion != null)
                                {
                                        // Counts as cancellation when the message is exactly
                                        // "cancel" or contains the access_denied and user_denied
                                        // pair. A message carrying
                                        // "error=access_denied&error_reason=user_denied" therefore
                                        // gives ERR_CANCELED, while any other text, or a null or
                                        // empty message, gives ERR_UNKNOWN.
                                        boolean isCanceled = !Tools.isEmpty(errorMessage)
                                                        && (errorMessage.equals("cancel") 
                                                                || errorMessage.contains("error=access_denied&error_reason=user_denied"));
                                        
                                        IRError error = new IRError( isCanceled ? IRError.ERR_CANCELED : IRError.ERR_UNKNOWN, errorMessage);
                                        completion.completed(false, IRSocialManager.SOCIAL.VK, null, error);
                                }
                        }
                });
        }

        /**
         * Requests the given fields, or the defaults when fields is null, and turns the facade's
         * user into an account record. On success the record also becomes mMe, with mac and uuid
         * set to the device MAC. On failure the completion gets neither an account nor an error.
         */
        @Override
        public void getAccountInfo(String fields, final IRSocialHelperBase.GetAccountInfoCompletionListener completion)
        {
                final String resultFields = (fields == null) ? DEFAULT_PROFILE_FIELDS : fields;

                mVkontakte.getProfile(resultFields, new VkontakteFacade.GetProfileCommandListener()
                {
                        @Override
                        public void succeded(User user)
                        {
                                // The form without a city delegates here with a null city, so both
                                // paths build the record the same way.
                                succeded(user, null);
                        }

                        @Override
                        public void succeded(User user, String city)
                        {
                                IRSocialAccountInfo accInfo = new IRSocialAccountInfo(IRSocialManager.SOCIAL.VK);
                                _UserToIRSocialAccountInfo(accInfo, user);
                                accInfo.city = city;
                                mMe = accInfo;
                                mMe.mac = Tools.myMac();
                                mMe.uuid = mMe.mac;
                                if (completion != null)
                                {
                                        completion.completed(accInfo, null);
                                }
                        }

                        @Override
                        public void failed()
                        {
                                if (completion != null)
                                {
                                        completion.completed(null, null);
                                }
                        }
                });

        }

        /**
         * Copies the name, photo, phone, gender and id from a facade User into the record, and
         * does nothing if either argument is null. The id and sex become strings by concatenation,
         * so uid 12345 becomes "12345". Gender stays unset when sex is null.
         */
        private void _UserToIRSocialAccountInfo(IRSocialAccountInfo accInfo, User user)
        {
                if (user == null || accInfo == null)
                {
                        return;
                }
                accInfo.firstName = user.first_name;
                accInfo.lastName = user.last_name;
                accInfo.avatarUrl = user.photo_200;
                accInfo.phone = user.phone;
                if (user.sex != null)
                {
                        accInfo.gender = "" + user.sex;
                }
                accInfo.id = "" + user.uid;
        }

        @Override
        public void logout(Context context)
        {
                mVkontakte.logout(context);
        }

        @Override
        public void getFriends(final IRSocialHelperBase.GetFriendsCompletionListener completion)
        {
                // Maps each returned user into a new record. City is "" for a user without one;
                // otherwise it is the name looked up in citiesById, which is null when the map
                // lacks that id. Success reports the list with ERR_OK, and failure reports a null
                // list with ERR_UNKNOWN.
                mVkontakte.getFriends("first_name, last_name, photo_200, city", new VkontakteFacade.GetFriendsCommandListener()
                {

                        @Override
                        public void succeeded(ArrayList<User> friends, HashMap<Integer, String> citiesById)
                        {
                                ArrayList<IRSocialAccountInfo> result = new ArrayList<IRSocialAccountInfo>();
                                for (User curUser : friends)
                                {
                                        IRSocialAccountInfo curAcc = new IRSocialAccountInfo(IRSocialManager.SOCIAL.VK);
                                        curAcc.avatarUrl = curUser.photo_200;
                                        curAcc.city = (curUser.city == null) ? "" : citiesById.get(curUser.city);
                                        curAcc.firstName = curUser.first_name;
                                        curAcc.lastName = curUser.last_name;
                                        curAcc.phone = curUser.phone;
                                        if (curUser.sex != null)
                                        {
                                                curAcc.gender = "" + curUser.sex;
                                        }
                                        curAcc.id = "" + curUser.uid;
                                        result.add(curAcc);
                                }
                                completion.completed(result, new IRError(IRError.ERR_OK, ""));
                        }

                        @Override
                        public void failed()
                        {
                                completion.completed(null, new IRError(IRError.ERR_UNKNOWN, "something gonev wrong"));
                        }
                });
        }

        @Override
        public void shareUrl(Context context, String url, String description, final IRSocialHelperBase.ShareCompletionListener listener)
        {
                // Sends the description and link to the wall through the facade. Every facade
                // failure maps to ERR_UNKNOWN whatever its message, with no separate code for
                // duplicates as the Twitter helper uses.
                mVkontakte.postToWall(description, -1.0d, -1.0d, url, null, new PostResultListener()
                {
                        @Override
                        public void succeded(String message)
                        {
                                listener.completed(new IRError(IRError.ERR_OK, ""));
                        }

                        @Override
                        public void failed(Error error)
                        {
                                listener.completed(new IRError(IRError.ERR_UNKNOWN, ""));
                        }

                });

        }

        /**
         * Reads the friend's id on the calling thread, then runs the facade's invite, which
         * returns its result directly, on a new thread and reports on the UI thread. Any non-null
         * result counts as ERR_OK and null as ERR_UNKNOWN.
         */
        @Override
        public void inviteFriend(IRSocialAccountInfo friend, final String comment, final InviteFriendListener completion)
        {
                final String uid = friend.id;
                new Thread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                final String result = mVkontakte.inviteFriend(uid, comment);
                                Tools.runOnUiThread(new Runnable()
                                {
                                        @Override
                                        public void run()
                                        {
                                                completion.completed(new IRError((result != null) ? IRError.ERR_OK : IRError.ERR_UNKNOWN, ""));
                                        }
                                });

                        }
                }).start();
        }

}
