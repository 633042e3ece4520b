/*
 * Base class for sharing a link from an activity's share menu or a choice dialog, where subclasses
 * supply the link and the message texts. A selection reaches share(), which shows a progress
 * dialog and shortens the share link and then the app link. It then either sends an email or posts
 * through IRSocialManager, asking for an access token first when none has been requested yet.
 * _socialShare skips a share whose hash matches the last successful one, which is kept in shared
 * preferences under LAST_SOCIAL_SHARE.
 */
package com.cynovel.indoorroute.social;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.app.dialog.DialogBase;
import com.cynovel.indoorroute.app.dialog.DialogChooseSocial;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.social.IRSocialManager.SOCIAL;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.indoorroute.utils.UrlShortener;
import com.cynovel.utilslib.Logger;
import com.indoorroute.redsquare.R;

import static com.cynovel.indoorroute.social.IRSocialManager.SOCIAL.OK;
import static com.cynovel.indoorroute.social.IRSocialManager.SOCIAL.TWITTER;
import static com.cynovel.indoorroute.social.IRSocialManager.SOCIAL.UNKNOWN;
import static com.cynovel.indoorroute.social.IRSocialManager.SOCIAL.VK;
import static com.cynovel.indoorroute.utils.Tools.checkUiThread;
import static com.cynovel.indoorroute.utils.Tools.getSharedPreferences;
import static com.cynovel.indoorroute.utils.Tools.intentEmail;
import static com.cynovel.indoorroute.utils.Tools.isEmpty;
import static com.cynovel.indoorroute.utils.Tools.post;
import static com.cynovel.indoorroute.utils.Tools.stubMenuItem;
import static com.cynovel.indoorroute.utils.Tools.toast;

public abstract class ShareInfoHelper implements MenuItem.OnMenuItemClickListener {

  /**
   * Preference key holding the int hash of the last share reported as sent. Its value includes the
   * full class name.
   */
  public static final String LAST_SOCIAL_SHARE = "last_social_share_" + ShareInfoHelper.class
      .getName();

  private final FragmentActivity m_activity;
  /**
   * Set only by attachMenu; findItem tolerates it still being null.
   */
  private       Menu             m_menu;

  protected ShareInfoHelper(FragmentActivity activity) {
    m_activity = activity;
  }

  /**
   * Wires this object as the click listener for the four share items. It does nothing when the
   * menu or the activity is null.
   */
  public void attachMenu(Menu menu) {
    if (null == menu || null == m_activity) {
      return;
    }
    m_menu = menu;
    findItem(R.id.menu_share_vk).setOnMenuItemClickListener(this);
    findItem(R.id.menu_share_ok).setOnMenuItemClickListener(this);
    findItem(R.id.menu_share_twitter).setOnMenuItemClickListener(this);
    findItem(R.id.menu_share_more).setOnMenuItemClickListener(this);
  }

  /**
   * Routes the dialog's choice through the same onSocialSelected path as a menu click. Cancelling
   * the dialog does nothing.
   */
  public void showDialog() {
    new DialogChooseSocial()
        .listen(new DialogChooseSocial.Listener() {
          @Override
          public void onSocialChosen(SOCIAL social) {
            onSocialSelected(social);
          }

          @Override
          public void onCanceled() {

          }
        })
        .show(m_activity);
  }

  /**
   * Falls back to Tools.stubMenuItem() instead of returning null, so the listener calls in
   * attachMenu need no null checks when the menu or an item is missing.
   */
  private MenuItem findItem(int id) {
    final MenuItem menuItem = null == m_menu ? null : m_menu.findItem(id);
    return null == menuItem ? stubMenuItem() : menuItem;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {

    // A click is still consumed here, with an error toast, when there is no activity to share
    // from.
    if (null == m_activity) {
      onError();
      return true;
    }

    final SOCIAL social;
    // menu_share_more maps to UNKNOWN, which share() treats as the email path. Ids not listed
    // return false, leaving the click unhandled for other listeners.
    switch (item.getItemId()) {
      case R.id.menu_share_more:
        social = UNKNOWN;
        break;
      case R.id.menu_share_ok:
        social = OK;
        break;
      case R.id.menu_share_twitter:
        social = TWITTER;
        break;
      case R.id.menu_share_vk:
        social = VK;
        break;
      default:
        return false;
    }

    onSocialSelected(social);
    return true;
  }

  protected static void onError() {
    Tools.toast(R.string.share_error);
  }

  /**
   * Overridable hook between a selection and share(). The default shares straight away.
   */
  protected void onSocialSelected(SOCIAL social) {
    share(social);
  }

  protected abstract String getShareUrl();

  protected abstract String getSocialText(SOCIAL social, String urlApp, String urlShare);

  protected abstract String emailText(String urlApp, String urlShare);

  protected abstract String emailSubject(String urlApp);

  /**
   * Works through nested callbacks. Both links must be shortened before the branch is chosen, and
   * the progress dialog is dismissed on every branch that finishes.
   */
  public void share(final SOCIAL finalSocial) {

    final DialogBase dialogProgress = new DialogProgress().cancelable(true).show(m_activity);

    // The unshortened link is kept separately. The social post receives this original URL, while
    // the shortened one is only handed to the text builders.
    final String urlShareOrig = getShareUrl();

    UrlShortener.shorten(urlShareOrig, true, new UrlShortener.Listener() {
      @Override
      public void completed(final String urlShare) {

        UrlShortener.shorten(Tools.getCurrentApplicationLoadingUrl(), true,
                             new UrlShortener.Listener() {
                               @Override
                               public void completed(final String urlApp) {

                                 // UNKNOWN takes the email path and never touches the social
                                 // manager or its tokens.
                                 if (finalSocial == SOCIAL.UNKNOWN) {
                                   dialogProgress.dismiss();
                                   _emailShare(urlApp, urlShare);
                                   return;
                                 }

                                 final IRSocialManager socialManager = IRSocialManager
                                     .sharedManager();

                                 // When a token has already been requested for this network, the
                                 // share proceeds at once. Otherwise a token is requested first.
                                 if (socialManager.isAccessTokenRequestedForSocial(m_activity,
                                                                                   finalSocial)) {
                                   dialogProgress.dismiss();
                                   _socialShare(finalSocial, urlShareOrig, getSocialText(
                                       finalSocial,
                                       urlApp,
                                       urlShare),
                                                m_activity);
                                   return;
                                 }

                                 // The token request is queued through Tools.post instead of being
                                 // called directly from the shortener callback.
                                 post(new Runnable() {
                                   @Override
                                   public void run() {
                                     socialManager.takeAccessTokenForSocial(
                                         m_activity,
                                         finalSocial,
                                         new IRSocialHelperBase.AuthCompletionListener() {
                                           @Override
                                           public void completed(
                                               boolean success,
                                               SOCIAL social,
                                               IRSocialAccessToken accessToken,
                                               IRError error) {
                                             checkUiThread();
                                             dialogProgress.dismiss();
                                             if (success) {
                                               // Uses the social value reported by the auth
                                               // callback, not finalSocial.
                                               _socialShare(social, urlShareOrig, getSocialText(
                                                   social,
                                                   urlApp,
                                                   urlShare),
                                                            m_activity);
                                               return;
                                             }
                                             // A cancelled login ends quietly. Any other failure
                                             // shows the generic error toast.
                                             if (error.code != IRError.ERR_CANCELED) {
                                               onError();
                                             }
                                           }
                                         });
                                   }
                                 });

                               }
                             });
      }
    });
  }

  /**
   * Both shortened links must be non-empty, otherwise an error toast is shown and no email intent
   * is started.
   */
  private void _emailShare(String urlApp, String urlShare) {

    if (isEmpty(urlApp) || isEmpty(urlShare)) {
      onError();
      return;
    }

    final String text = emailText(urlApp, urlShare);
    final String subject = emailSubject(urlApp);

    Logger.log("subject[" + subject + "] text[" + text + "] ");

    intentEmail(text, subject, null);
  }

  private static void _socialShare(SOCIAL social, String url, String descr,
                                   FragmentActivity activity) {

    // Identifies a share by String.hashCode of the social name, url and text joined together.
    // Sharing the same text and link to the same network twice gives the same int, so the second
    // attempt stops at the duplicate check below.
    final int hash = (social.toString() + url + descr).hashCode();

    Logger.log("descr[" + descr + "] " +
           "url[" + url + "]  " +
           "hash[ " + hash + " ] ");

    final SharedPreferences sharedPref = getSharedPreferences();

    // The duplicate check runs before the empty-input check. An unchanged repeat therefore shows
    // the duplicate toast even when it would otherwise fail.
    if (sharedPref.getInt(LAST_SOCIAL_SHARE, 0) == hash) {
      toast(R.string.social_sharing_duplicate);
      return;
    }

    final IRSocialManager socialManager = IRSocialManager.sharedManager();

    if (isEmpty(url) || isEmpty(descr) || null == socialManager) {
      onError();
      return;
    }

    socialManager.shareUrl(
        activity,
        social,
        social == TWITTER ? "" : url,
        descr,
        new IRSocialHelperBase.ShareCompletionListener() {
          @Override
          public void completed(IRError error) {
            int res;
            if (null == error) {
              res = R.string.social_sharing_sent;
            }
            else {
              // Code 2 is shown as a duplicate, and code 3 also logs the user out of this network.
              // Any unlisted code is treated as sent, which means its hash is stored too.
              switch (error.code) {
                case 2:
                  res = R.string.social_sharing_duplicate;
                  break;
                case 3:
                  socialManager.logout(activity);
                  res = R.string.social_sharing_error;
                  break;
                case 1:
                  res = R.string.social_sharing_error;
                  break;
                default:
                  res = R.string.social_sharing_sent;
                  break;
              }
            }
            // The hash is stored only once the share is reported as sent, so a failed or aborted
            // share does not block an identical retry.
            if (res == R.string.social_sharing_sent) {
              sharedPref
                  .edit()
                  .putInt(LAST_SOCIAL_SHARE, hash)
                  .apply();
            }
            toast(res);
          }
        });
  }


}
