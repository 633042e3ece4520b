/*
 * Exercises the social features under Robolectric against the HTTPS API server at
 * AppLauncher.host. The tests cover the map's friends layer, the friends list and its dialog, VK
 * sign-in from settings, and a VK-signed rating comment in the catalog. Each test starts from
 * MapJobsTest's device setup with the social singletons cleared. friendUsesTheApp posts another
 * device's friends list and position straight to the server through call(), so the app's own
 * requests find them there. The sign-in helpers click through the network chooser and then the
 * network's confirmation dialog or sign-in page, and screens are reached through helpers borrowed
 * from ContentTest and MapJobsTest.
 */
package com.cynovel.indoorroute.app;

import static com.cynovel.indoorroute.app.AppLauncher.api;
import static com.cynovel.indoorroute.app.AppLauncher.await;
import static com.cynovel.indoorroute.app.AppLauncher.idle;
import static com.cynovel.indoorroute.app.ContentTest.menu;
import static com.cynovel.indoorroute.app.ContentTest.open;
import static com.cynovel.indoorroute.app.ContentTest.page;
import static com.cynovel.indoorroute.app.ContentTest.shown;
import static com.cynovel.indoorroute.app.ContentTest.tap;
import static com.cynovel.indoorroute.app.ContentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.MapOverlayFriends;
import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.FriendsWatcher;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;
import com.perm.kate.api.Auth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import ru.ok.android.sdk.Odnoklassniki;

/**
 * The social jobs against the API stand-in and the VK and OK stand-ins. This device (MapJobsTest's MAC) signs in to OK as
 * Elena Kuznetsova, whose friends are Sergey Volkov, Maria Popova and Dmitry Lebedev; the test puts on the API stand-in what
 * Sergey's and Dmitry's devices would send (their friends lists, their positions), so they use the app and Maria does not.
 * In VK it signs in as Anna Smirnova.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialJobsTest {
    /**
     * MAC addresses of the two friend devices; each also serves as that device's uuid in the
     * friends list.
     */
    static final String SERGEY = "02:00:00:5e:00:02", DMITRY = "02:00:00:5e:00:04";

    @Before
    public void device() throws Exception {
        // Runs the map test's device setup first, then clears the social singletons so no sign-in
        // from an earlier test carries over.
        new MapJobsTest().device();
        signedOut();
    }

    /** Signed out of every network: the social manager and the OK client live as long as the process, which outlives a test here. */
    @After
    public void signedOut() throws Exception {
        // Both private static fields are nulled by reflection; a renamed field makes
        // getDeclaredField throw, and setup then fails.
        for (Field f : new Field[] {IRSocialManager.class.getDeclaredField("sSharedInstance"), Odnoklassniki.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A friend's device, as the app and the positioning server send it: its OK list (it is uid, Elena its friend), its position on floor 1. */
    static void friendUsesTheApp(String mac, String uid, String first, String last, int x, int y) throws Exception {
        // "me" is the friend's own OK account, and "friends" holds one entry whose id is the
        // signed-in user's OK id, which makes the friendship mutual.
        JSONObject list = new JSONObject().put("social", "OK").put("uuid", mac)
                .put("me", new JSONObject().put("id", uid).put("firstName", first).put("lastName", last).put("mac", mac).put("uuid", mac))
                .put("friends", new JSONArray().put(new JSONObject().put("id", "510000000001").put("firstName", "Elena").put("lastName", "Kuznetsova")));
        // putFriends must answer 201 and setPos 200; the map test later expects the position
        // (3000, 5000) at the fractions (0.3, 0.5) of floor 1.
        assertEquals(201, call("putFriends?id=office", list.toString()));
        assertEquals(200, call("setPos?id=office&mac=" + mac + "&x=" + x + "&y=" + y + "&z=1&r=300", null));
    }

    static int call(String path, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + AppLauncher.host + "/api_v1/" + path).openConnection();
        // The request carries the same Authorization value the app's adapters use for "office".
        c.setRequestProperty("Authorization", AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty("office"));
        if (body != null) {
            // With a body, setDoOutput turns the default GET into a POST; without one, the request
            // stays a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and returns the HTTP status without reading the body.
        return c.getResponseCode();
    }

    /** The social chooser's OK, then OK's confirmation. */
    static void signInWithOk() {
        // The chooser must be the latest dialog; its OK button then brings up an AlertDialog,
        // whose positive button confirms the sign-in.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_chooser_ok).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The social chooser's VK; on VK's sign-in page (the VK client's dialog) member 1 signs in, and the page goes on to the redirect with her token. */
    static void signInWithVk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_chooser_vk).performClick();
        idle();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The VK dialog must have loaded VK's OAuth authorize page.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize?"));
        // Calling onPageStarted with the redirect URL hands the client the token "vk-token-1" and
        // user_id 1, as if VK had redirected there.
        shadowOf(page).getWebViewClient().onPageStarted(page, Auth.redirect_url + "#access_token=vk-token-1&expires_in=0&user_id=1", null);
        idle();
    }

    static WebView webView(View v) {
        // Depth-first search through the view tree; returns the first WebView found, or null when
        // the subtree has none.
        if (v instanceof WebView)
            return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (webView(((ViewGroup) v).getChildAt(i)) != null)
                return webView(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /** Whether the overlay has a marker at (x, y) of floor 1. */
    static boolean shownAt(MapView map, MapOverlayFriends overlay, double x, double y) {
        // Scans each marker and compares its point with the geo position of the fractions (x, y)
        // on floor 1.
        for (int i = 0; i < overlay.size(); i++)
            if (MapTools.equal(MapTools.geo(map, x, y, 1), overlay.getItem(i).getPoint()))
                return true;
        return false;
    }

    @Test
    public void theFriendsLayerShowsTheFriendsWhoUseTheAppWhereTheirDevicesAre() throws Exception {
        MainActivity main = MapJobsTest.main(MapJobsTest.openMap());
        friendUsesTheApp(SERGEY, "510000000002", "Sergey", "Volkov", 3000, 5000);
        friendUsesTheApp(DMITRY, "510000000004", "Dmitry", "Lebedev", 7000, 5000);
        menu(main).performIdentifierAction(R.id.ab_menu_dialog_overlays, 0);
        idle();
        ListView layers = shown(main).getView().findViewById(R.id.lv_map_overlays_list);
        int friends = 0;
        // Finds the row holding the friends layer; if that layer were missing, the loop would run
        // past the end and throw.
        while (layers.getAdapter().getItem(friends) != LAYER.FRIENDS)
            friends++;
        shadowOf(layers).performItemClick(friends);
        idle();
        // Turning on the layer first requires an OK sign-in, which this call completes.
        signInWithOk(); // the layer asks for a sign-in
        // A copy of the row index, because the lambda below needs an effectively final variable.
        int row = friends;
        await(() -> layers.isItemChecked(row) && api.friendLists.containsKey(MapJobsTest.MAC)); // on, and this device's friends are on the server
        // Back closes the overlays list and returns to the map for floor 1.
        main.onBackPressed();
        idle();
        MapView map = MapJobsTest.map(main, 1);
        // A one-element array lets the lambda read the overlay found in the loop; if several
        // match, the last one wins.
        MapOverlayFriends[] overlay = new MapOverlayFriends[1];
        for (Overlay o : map.getOverlays())
            if (o instanceof MapOverlayFriends)
                overlay[0] = (MapOverlayFriends) o;
        // Two markers are expected: the friend without a device position is not shown.
        await(() -> overlay[0].size() == 2);
        assertTrue(shownAt(map, overlay[0], 0.3, 0.5) && shownAt(map, overlay[0], 0.7, 0.5));
    }

    /** Opens the friend dialog of the list's row with this name. */
    static Dialog friend(ListView list, String name) {
        // Clicks the row whose friend text equals the name and returns the dialog that the click
        // shows.
        shadowOf(list).performItemClick(texts(list, R.id.tv_friend_text).indexOf(name));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFriendDialogShowsAFriendWhoUsesTheAppOnTheMapAndOneWithoutItNot() throws Exception {
        MainActivity main = open(R.id.bt_friends);
        friendUsesTheApp(SERGEY, "510000000002", "Sergey", "Volkov", 3000, 5000);
        // Only Sergey's device has posted here, so he alone among the three friends can be shown
        // on the map.
        main.findViewById(R.id.bt_social_login).performClick(); // the Friends screen signs in to OK
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = shown(main).getView().findViewById(R.id.lst_social_friends);
        // The rows are sorted as "Last First"; the wait lasts until the third row, Volkov, is also
        // marked as on the map.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3
                && FriendsWatcher.isFriendOnMap((IRSocialAccountInfo) list.getAdapter().getItem(2)));
        assertEquals(List.of("Lebedev Dmitry", "Popova Maria", "Volkov Sergey"), texts(list, R.id.tv_friend_text));

        Dialog maria = friend(list, "Popova Maria");
        // A friend without a known position gets no show-on-map button.
        assertEquals(View.GONE, maria.findViewById(R.id.bt_friend_show_on_map).getVisibility());
        maria.dismiss();
        idle();
        View showOnMap = friend(list, "Volkov Sergey").findViewById(R.id.bt_friend_show_on_map);
        assertEquals(View.VISIBLE, showOnMap.getVisibility());
        showOnMap.performClick();
        idle();
        MapView map = MapJobsTest.map(main, 1);
        // Show-on-map opens floor 1 with a tooltip bound to the friend's marker at (0.3, 0.5).
        await(() -> map.getCurrentTooltip() != null);
        InfoWindow tip = map.getCurrentTooltip();
        assertEquals("Volkov Sergey", ((TextView) tip.getView().findViewById(R.id.tv_pin_descr)).getText().toString());
        assertTrue(MapTools.equal(MapTools.geo(map, 0.3, 0.5, 1), tip.getBoundMarker().getPoint()));
    }

    @Test
    public void signingInWithVkFromSettingsShowsTheAccountAndLogout() throws Exception {
        MainActivity main = open(R.id.iv_main_menu_settings);
        // Pressing login in the profile section of settings opens the social chooser.
        main.findViewById(R.id.bt_profile_login).performClick();
        idle();
        signInWithVk();
        TextView name = main.findViewById(R.id.tv_profile_name);
        await(() -> name.getText().toString().equals("Anna Smirnova"));
        // After the VK sign-in, the profile shows the account name and the VK label, and login is
        // swapped for logout.
        assertEquals(main.getString(R.string.social_vk), ((TextView) main.findViewById(R.id.tv_profile_logined_from)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_profile_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bt_profile_login).getVisibility());

        MainActivity again = open(R.id.iv_main_menu_settings); // no e-mail given: the account shows on the next visit all the same
        TextView nameAgain = again.findViewById(R.id.tv_profile_name);
        await(() -> nameAgain.getText().toString().equals("Anna Smirnova"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.bt_profile_logout).getVisibility());
    }

    @Test
    public void aRatingsCommentIsSentAsVkAfterSigningInWithVk() throws Exception {
        MainActivity main = open(R.id.bt_catalog);
        // Walks the catalog: "Shops" on page 2, then "Map Corner" on page 5, which opens the item
        // on page 3.
        tap(page(main, 2), "Shops");
        tap(page(main, 5), "Map Corner");
        ListView item = page(main, 3);
        // Row 1 of the item page holds the buttons; pressing comments switches the list to its
        // rating rows.
        item.getAdapter().getView(1, null, item).findViewById(R.id.bt_page_comments).performClick();
        idle();
        await(() -> item.getAdapter().getCount() == 3); // photo, buttons, my stars: no comments yet
        RatingBar mine = item.getAdapter().getView(2, null, item).findViewById(R.id.rb_whole_item_stars);
        // A user-made rating of 5 stars asks for a sign-in first; the comment dialog only appears
        // after VK sign-in.
        mine.getOnRatingBarChangeListener().onRatingChanged(mine, 5, true);
        idle();
        signInWithVk();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_comment) != null);
        Dialog comment = ShadowDialog.getLatestDialog();
        ((TextView) comment.findViewById(R.id.et_comment)).setText("Lovely old globes.");
        comment.findViewById(R.id.bt_comment_send).performClick();
        // The sent comment adds a fourth row, whose author must be the VK account's name.
        await(() -> item.getAdapter().getCount() == 4);
        assertEquals(main.getString(R.string.comment_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("Anna Smirnova", texts(item, R.id.tv_author).get(3));
        // The first comment the server stored under "office/15" must name VK as the network and
        // carry VK's user_id 1 as socialId.
        org.jsonIR.JSONObject sent = api.comments.get("office/15").get(0);
        assertEquals("VK", sent.getString("social"));
        assertEquals("1", sent.getString("socialId"));
    }
}
