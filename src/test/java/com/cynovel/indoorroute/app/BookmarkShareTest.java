/*
 * Tests bookmarks and the area audio guide against the ApiServer. Bookmarks are put on the map,
 * given a photo, sent, and their link shared through OK after sign-in. Links are also opened
 * through a VIEW intent, both at start and over a running MainActivity. MediaGuide's audio is
 * checked as the location walks between areas and floors. Map helpers and device setup come from
 * MapJobsTest and screen lookup from ContentTest. Static singletons are nulled by reflection and
 * OK is signed out before and after each test. someoneSent fills the server's marker and photo
 * stores with the same numbering the sending test reads back.
 */
package com.cynovel.indoorroute.app;

import static com.cynovel.indoorroute.app.AppLauncher.api;
import static com.cynovel.indoorroute.app.AppLauncher.await;
import static com.cynovel.indoorroute.app.AppLauncher.idle;
import static com.cynovel.indoorroute.app.AppLauncher.launch;
import static com.cynovel.indoorroute.app.MapJobsTest.openMap;
import static com.cynovel.indoorroute.app.MapJobsTest.press;
import static com.cynovel.indoorroute.app.MapJobsTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cynovel.indoorroute.maps.MediaGuide;
import com.cynovel.indoorroute.maps.bookmarks.FragmentBookmarkProperties;
import com.cynovel.indoorroute.maps.bookmarks.MapBookmarksHandler;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.mapbox.mapboxsdk.views.MapView;

import org.jsonIR.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import ru.ok.android.sdk.Odnoklassniki;

/** Bookmarks sent as links and opened from them, and the map's area audio guide, against the API stand-in (object "office"). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BookmarkShareTest {

    @Before
    public void device() throws Exception {
        // Runs MapJobsTest's device setup before each test here too.
        new MapJobsTest().device();
    }

    /** Each test as in a new process: no location, route, audio guide or bookmark of another test's maps in the app's singletons, nor
     * OK's sign-in (its client keeps it), and none left. */
    @Before
    @After
    public void fresh() throws Exception {
        for (Field f : new Field[] {MapLocationProvider.class.getDeclaredField("m_sInstance"), MapBookmarksHandler.class.getDeclaredField("s_instance"),
                MediaGuide.class.getDeclaredField("mediaPlayer")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        IRSocialManager.sharedManager().logout(RuntimeEnvironment.getApplication(), IRSocialManager.SOCIAL.OK);
    }

    static File photo() throws Exception {
        // Writes an 8 by 8 RGB PNG to a temp file; a width of 8 is what the photo assertion later
        // looks for.
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void aBookmarkIsSentWithItsPhotoAndItsLinkSharedAfterSigningIn() throws Exception {
        MapView map = openMap();
        MainActivity main = MapJobsTest.main(map);
        tap(map, 0.15, 0.5); // a first bookmark, by the entrance
        press(map, R.id.bt_pin_put_bookmark);
        // Closing the first tooltip lets the next tap open a new one for the second bookmark; only
        // the second is sent.
        map.closeCurrentTooltip();
        tap(map, 0.4, 0.5); // the second, in the hall: its title from the hall's first shop
        press(map, R.id.bt_pin_put_bookmark);
        // The description is filled in asynchronously, so the test waits for it before going on.
        await(() -> "Books & Co".equals(text(map.getCurrentTooltip().getView(), R.id.tv_pin_descr)));
        File png = photo();
        press(map, R.id.bt_choose_photo); // the picker, answered with a photo
        // receiveResult answers the picker's startActivityForResult with RESULT_OK and a file URI
        // to the PNG.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        press(map, R.id.bt_send_bookmark);
        // bt_chooser_ok confirms the sharing choice; the AlertDialog awaited next is the one whose
        // positive button signs in to OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_chooser_ok).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK's sign-in
        // The social_sharing_sent toast marks the end of both the send and the share.
        await(() -> main.getString(R.string.social_sharing_sent).equals(ShadowToast.getTextOfLatestToast()));

        List<JSONObject> sent = api.markers.get("office");
        // The last marker stored for office is the one just sent; its number n is the list size,
        // which the photo key and the link both use.
        JSONObject bookmark = sent.get(sent.size() - 1);
        assertEquals("Books & Co", bookmark.getString("descr"));
        assertEquals(0.4, bookmark.getDouble("x"), 1e-6); // where it was put, as the map's projection gives it back
        assertEquals(0.5, bookmark.getDouble("y"), 1e-6);
        assertEquals(1, bookmark.getDouble("z"), 0);
        // The photo the server holds must equal the PNG's bytes exactly.
        assertArrayEquals(Files.readAllBytes(png.toPath()), api.photos.get("office/marker" + sent.size()));
        // The OK client keeps posted shares in its private mShares list, which is read by
        // reflection to see what was posted.
        Field shares = Odnoklassniki.class.getDeclaredField("mShares");
        shares.setAccessible(true);
        List<?> posted = (List<?>) shares.get(Odnoklassniki.createInstance(main, "", "", ""));
        String link = "irbookmark://" + AppLauncher.host + "/api_v1/marker?id=office&n=" + sent.size();
        // The share text must start with the link and a space, so the link's n must equal the
        // count of sent markers.
        assertTrue(posted + "", posted.get(posted.size() - 1).toString().startsWith(link + " "));
    }

    /** Opens a link as another app would hand it to this one: a VIEW intent to the activity the manifest names for it. */
    static void open(MainActivity main, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checks that the manifest routes a VIEW of this link to MainActivity; the intent is then
        // delivered to the running instance through onNewIntent.
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, view);
        idle();
    }

    /** A bookmark someone sent to the stand-in, with its photo (null for none); its link. */
    static String someoneSent(JSONObject bookmark, File photo) throws Exception {
        // Bookmarks are numbered by list position, counting from 1, so the link's n is the size
        // after adding. The photo path is built before the add, hence size plus one; for example,
        // with one already kept, the next gets n=2 and key office/marker2.
        List<JSONObject> kept = api.markers.computeIfAbsent("office", k -> new ArrayList<>());
        kept.add(photo == null ? bookmark : bookmark.put("photo", "/wk/api_v1/photo?id=office&n=marker" + (kept.size() + 1)));
        if (photo != null)
            api.photos.put("office/marker" + kept.size(), Files.readAllBytes(photo.toPath()));
        return "irbookmark://" + AppLauncher.host + "/api_v1/marker?id=office&n=" + kept.size();
    }

    @Test
    public void aBookmarksLinkStartsTheAppOnItsPropertiesALinkOverThemShowsItsOwnPhotoASecondOpenOffersToReplaceItAndAnUnknownLinkFails() throws Exception {
        // The server must run before someoneSent writes into its stores.
        AppLauncher.startServer();
        // door has no photo and lies on floor 2; desk has a photo and lies on floor 1.
        String door = someoneSent(new JSONObject().put("x", 0.2).put("y", 0.5).put("z", 2).put("t", 2000).put("descr", "Office door"), null);
        String desk = someoneSent(new JSONObject().put("x", 0.35).put("y", 0.45).put("z", 1).put("t", 1000).put("descr", "Desk by the window"), photo());

        // From a VIEW intent the app must open straight on the bookmark's properties and toast
        // bookmark_received.
        MainActivity main = (MainActivity) launch("office", new Intent(Intent.ACTION_VIEW, Uri.parse(door))); // tapped in another app
        await(() -> ContentTest.shown(main) instanceof FragmentBookmarkProperties);
        Fragment doorScreen = ContentTest.shown(main);
        // Without a photo, the no-photo label must become visible.
        await(() -> doorScreen.getView().findViewById(R.id.tv_bookmark_no_photo).getVisibility() == View.VISIBLE);
        assertEquals("Office door", text(main.getActionBar().getCustomView(), R.id.tv_ab_title));
        assertEquals(main.getString(R.string.bookmark_received), ShadowToast.getTextOfLatestToast());

        open(main, desk);
        // Opening desk over door must show a different fragment, compared by identity with
        // doorScreen.
        await(() -> ContentTest.shown(main) != doorScreen);
        Fragment properties = ContentTest.shown(main);
        MapBookmarksHandler.Place place = properties.getArguments().getParcelable(ARG.BOOKMARK_PLACE.toString());
        assertEquals("Desk by the window", text(main.getActionBar().getCustomView(), R.id.tv_ab_title));
        // The place in the fragment arguments must carry desk's values exactly; z and the
        // coordinates print as doubles, hence 1.0.
        assertEquals("0.35,0.45,1.0,1000", place.getIRPoint().x + "," + place.getIRPoint().y + "," + place.getIRPoint().z + "," + place.getTimestamp());
        ImageView photo = properties.getView().findViewById(R.id.iv_bookmark_photo); // on its own screen, not the one beneath
        // A bitmap 8 wide proves the image came from desk's downloaded photo.
        await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 8);

        // Opening the same link a second time must ask whether to replace the bookmark rather than
        // open it again.
        open(main, desk);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlg_title) != null
                && main.getString(R.string.bookmark_replace_dialog_title).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dlg_title)));

        // Dismissing the dialog and resetting toasts means the next await sees only a toast raised
        // after this point.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowToast.reset();
        // n=99 names no stored bookmark, so receiving must end in bookmark_receiving_error.
        open(main, desk.replaceFirst("n=\\d+$", "n=99"));
        await(() -> main.getString(R.string.bookmark_receiving_error).equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        // someoneSent stores this answer as the next bookmark, so the link resolves but carries no
        // coordinates.
        open(main, someoneSent(new JSONObject().put("error", "withdrawn"), null)); // an answer without a place
        await(() -> main.getString(R.string.bookmark_receiving_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void walkingIntoAnAreaWithAudioPlaysItOnceIntoOneWithoutPlaysNothingAndStraightBackFromAnotherFloorOnceMoreToItsEnd() throws Exception {
        MapJobsTest.onTheOfficeWifi();
        List<DataSource> played = new ArrayList<>();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The provider records the data source of each player prepared and reports ten minutes, so
        // playback never ends during the test. The create listener keeps each player's shadow so
        // its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(600000, 0); // ten minutes, longer than the walk
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MapView map = openMap();
        MainActivity main = MapJobsTest.main(map);

        MapJobsTest.walk(map, 4000, 5000, 1); // into the hall, which has audio
        MapJobsTest.walk(map, 7000, 4500, 1); // on through it
        // The hall's audio URL on the ApiServer's host.
        DataSource hall = DataSource.toDataSource("https://" + AppLauncher.host + "/office/media/1.mp3");
        // Walking on within the same area must not start the audio again, so exactly one source
        // has played.
        assertEquals(List.of(hall), played);
        MapJobsTest.walk(map, 2000, 5000, 2); // into the office upstairs, which has none
        assertEquals(List.of(hall), played);
        MapJobsTest.walk(MapJobsTest.map(main, 2), 4000, 5000, 1); // from there straight into the hall
        map = MapJobsTest.map(main, 1); // the floor switch has run
        // Entering the hall again from another floor plays it a second time, and the newest player
        // must be started.
        assertEquals(List.of(hall, hall), played);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        MapJobsTest.walk(map, 7000, 4500, 1); // on through it
        // Moving within the hall after re-entry adds no third play, and the player keeps running.
        assertEquals(List.of(hall, hall), played);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }
}
