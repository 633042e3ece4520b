/*
 * Drives the app from its launcher through AppLauncher against the ApiServer on loopback,
 * following what a new user meets. The path runs through the object chooser, its location request,
 * saved state and empty group, then the agreement overlay. It continues through the menu tiles and
 * the ways back to the menu, device registration, and a list screen's refresh. Tests that need the
 * agreement out of the way call accepted(true) before launching. shown idles the main looper
 * before reading the screen, so a click's queued fragment transactions have committed.
 */
package com.cynovel.indoorroute.app;

import static com.cynovel.indoorroute.app.AppLauncher.api;
import static com.cynovel.indoorroute.app.AppLauncher.await;
import static com.cynovel.indoorroute.app.AppLauncher.follow;
import static com.cynovel.indoorroute.app.AppLauncher.idle;
import static com.cynovel.indoorroute.app.AppLauncher.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListFragment;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.dialog.DialogSimple;
import com.cynovel.indoorroute.utils.MacHandler;
import com.cynovel.indoorroute.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app from its launcher against the API stand-in, as a new user meets it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStartTest {

    /**
     * Returns the simple class name of the support fragment in the stub container, or null if it
     * holds none.
     */
    static String shown(FragmentActivity a) {
        idle();
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.stub);
        return f == null ? null : f.getClass().getSimpleName();
    }

    static void accepted(boolean yes) {
        // Writes the agreement flag straight into shared preferences under the
        // setting_agreement_accepted key, so a later launch shows or skips the overlay without any
        // clicks.
        Tools.getSharedPreferences().edit().putBoolean(Tools.getString(R.string.setting_agreement_accepted), yes).apply();
    }

    @Test
    public void withoutAnObjectTheChooserAsksForLocationThenListsTheObjectsOrTakesTheOneThere() throws Exception {
        Activity chooser = launch("");
        ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
        // Launched without an object, the launcher ends on the chooser, whose first request is for
        // coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // Robolectric shows no prompt, so both steps are needed: the grant makes later permission
        // checks pass, and calling onRequestPermissionsResult by hand is the only way the activity
        // hears the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ListView list = ((ListFragment) chooser.getFragmentManager().findFragmentById(R.id.stub)).getListView();
        // The object list loads in the background; await polls the adapter every 50 ms and fails
        // after 400 tries.
        await(() -> list.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        // containsAll lets the server list more objects than these two; the failure message prints
        // the names found.
        assertTrue(names + "", names.containsAll(List.of("Office", "Mall")));
        // Clicking Mall must start MainActivity and store the id mall in ClientConfig.
        shadowOf(list).performItemClick(names.indexOf("Mall"));
        assertTrue(follow(shadowOf(chooser).getNextStartedActivity()) instanceof MainActivity);
        assertEquals("mall", ClientConfig.getCurrentObjectID());

        // A last known GPS location set before the second launch lets the chooser pick the object
        // by itself, with no list click; for this point the test expects office.
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(55.7540);
        there.setLongitude(37.6205);
        shadowOf(chooser.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, there);
        Activity second = launch("");
        // peekNextStartedActivity waits without consuming the intent, leaving
        // getNextStartedActivity to take it for follow.
        await(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertTrue(follow(shadowOf(second).getNextStartedActivity()) instanceof MainActivity);
        assertEquals("office", ClientConfig.getCurrentObjectID());
        // With an object given, launch ends directly on MainActivity.
        assertTrue(launch("office") instanceof MainActivity);
    }

    /** The chooser's saved state, parcelled as Android keeps it for a process it ends in the background, makes a new chooser. */
    @Test
    public void theChooserComesBackFromItsParcelledState() throws Exception {
        Activity chooser = launch("");
        Bundle saved = new Bundle();
        // Pending fragment transactions run first, so the chooser fragment is attached when its
        // state is saved.
        chooser.getFragmentManager().executePendingTransactions();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(chooser, saved);
        // Writing the bundle to a Parcel and reading it back from position 0 sends every saved
        // value through real parcelling. The chooser's class loader is passed so its own
        // Parcelable classes can be rebuilt.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(chooser.getClassLoader());
        // setup(restored) takes a new ObjectChooserActivity through create to resume with the
        // restored bundle, as after a process restart.
        Activity again = Robolectric.buildActivity(ObjectChooserActivity.class).setup(restored).get();
        idle();
        assertTrue(again.getFragmentManager().findFragmentById(R.id.stub) instanceof ObjectChooserFragment);
    }

    @Test
    public void anInterruptedLocationRequestCountsAsRefused() throws Exception {
        Activity chooser = launch("");
        ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
        // An interrupted prompt delivers empty permission and result arrays; the chooser must
        // answer with the same toast as for a refusal.
        chooser.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]); // the prompt was interrupted
        idle();
        assertEquals("Permissions required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupWithoutObjectsShowsTheEmptyListInsteadOfWaitingOn() throws Exception {
        // A group for which the ApiServer's data holds no objects, so the object list comes back
        // empty.
        Tools.setSetting(R.string.setting_group, "nowhere");
        Activity chooser = launch("");
        ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Waits for the empty_list toast, which appears once the empty answer has been handled.
        await(() -> chooser.getString(R.string.empty_list).equals(ShadowToast.getTextOfLatestToast()));
        ListView list = ((ListFragment) chooser.getFragmentManager().findFragmentById(R.id.stub)).getListView();
        // In a ListFragment the list's parent is its list container; it must be visible, so the
        // empty list shows instead of a loading state.
        assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
    }

    @Test
    public void theAgreementIsAskedUntilAcceptedAndRefusingClosesTheApp() throws Exception {
        // With the agreement not yet accepted, a launch with an object places the agreement
        // fragment in the overlay container.
        MainActivity main = (MainActivity) launch("office");
        android.app.Fragment overlay = main.getFragmentManager().findFragmentById(R.id.overlay);
        String url = shadowOf((WebView) overlay.getView().findViewById(R.id.wv_agreement)).getLastLoadedUrl();
        // The WebView must have loaded the url_agreement string. The same path is then fetched
        // over HTTPS from the ApiServer's host to check that it serves the agreement page.
        assertEquals(main.getString(R.string.url_agreement), url);
        try (InputStream page = new URL("https://" + AppLauncher.host + Uri.parse(url).getPath()).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Licence agreement"));
        }
        // Accepting removes the overlay once the looper idles, and a fresh launch shows none,
        // which proves the acceptance was stored.
        overlay.getView().findViewById(R.id.bt_agreement_accept).performClick();
        idle();
        assertNull(main.getFragmentManager().findFragmentById(R.id.overlay));
        assertNull(((MainActivity) launch("office")).getFragmentManager().findFragmentById(R.id.overlay));

        // Clearing the flag brings the overlay back; its refuse button must finish the activity.
        accepted(false);
        main = (MainActivity) launch("office");
        main.getFragmentManager().findFragmentById(R.id.overlay).getView().findViewById(R.id.bt_agreement_refuse).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachMenuTileOpensItsScreenBackAndHomeReturnAndBackAtTheRootAsksToExit() throws Exception {
        // Accepting first keeps the agreement overlay from covering the menu tiles.
        accepted(true);
        MainActivity main = (MainActivity) launch("office");
        // Lists the expected screen for each tile, in the order getTouchables returns them once
        // the Wi-Fi button is removed; a class repeats where two tiles open the same screen.
        String[] screens = {"FragmentWebView", "FragmentCatalog", "FragmentActions", "FragmentActions", "FragmentMap",
                "FragmentFriends", "FragmentCatalog", "FragmentNewsfeed", "FragmentBusinessProgram", "FragmentProfileSettings"};
        List<View> tiles = main.getSupportFragmentManager().findFragmentById(R.id.stub).getView().getTouchables();
        tiles.remove(main.findViewById(R.id.bt_open_wifi)); // its screens open inside the menu
        // Each pass returns by one of three ways, chosen by i mod 3: 0 is the action bar's back
        // button, 1 is onBackPressed, 2 is the home handler. For example, tile 4 (FragmentMap)
        // uses onBackPressed, since 4 mod 3 is 1.
        for (int i = 0; i < screens.length; i++) {
            tiles.get(i).performClick();
            assertEquals(screens[i], shown(main));
            if (i % 3 == 0)
                main.getActionBar().getCustomView().findViewById(R.id.fr_ab_back_button).performClick();
            else if (i % 3 == 1)
                main.onBackPressed();
            else
                main.onClickedHomeMenuButton(null); // the "go home" menu item's handler
            // Every way back must land on the menu fragment.
            assertEquals("FragmentMenuRs", shown(main));
        }
        // Back at the menu root must not finish the activity. Instead it shows a DialogSimple,
        // found by its class name as tag, and only that dialog's yes button finishes the app.
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        DialogFragment exit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(DialogSimple.class.getName());
        exit.getDialog().findViewById(R.id.bt_yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDeviceIsRegisteredOnceUnderAnIdItKeeps() throws Exception {
        accepted(true);
        AppLauncher.startServer();
        // The per-object registration list is created if absent; before marks where this test's
        // first entry will be added.
        List<String> registered = api.registrations.computeIfAbsent("office", k -> new ArrayList<>());
        int before = registered.size();
        // The static selfMac field is nulled before each launch, so only stored data can supply
        // the id and the assertions test what was persisted.
        Field inMemory = MacHandler.class.getDeclaredField("selfMac"); // cleared as a new process starts
        inMemory.setAccessible(true);
        inMemory.set(null, null);
        Activity first = launch("office");
        // Waits until the registration preferences hold registerDeice as true.
        await(() -> first.getSharedPreferences("registration", 0).getBoolean("registerDeice", false));
        first.finish();
        // The entry the first launch added is the id the server received.
        String id = registered.get(before);
        inMemory.set(null, null);
        launch("office");
        // The second launch gets half a second and an idle to send any request. Exactly one new
        // registration must exist, and Tools.myMac must still return the first id.
        Thread.sleep(500);
        idle();
        assertEquals(before + 1, registered.size());
        assertEquals(id, Tools.myMac());
    }

    @Test
    public void aListScreensRefreshShowsProgressWhileItRuns() throws Exception {
        accepted(true);
        MainActivity main = (MainActivity) launch("office");
        // Opens the catalog, a list screen whose options menu carries the refresh item.
        main.findViewById(R.id.bt_catalog).performClick();
        idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        View action = menu.findItem(R.id.ab_menu_refresh).getActionView();
        // The refresh button lives inside the menu item's action view, so it is clicked there.
        action.findViewById(R.id.ab_bt_refresh).performClick();
        idle();
        // Right after the click the progress indicator must be visible. The await then needs the
        // background refresh to finish and hide it, or fails after about 20 seconds.
        assertEquals(View.VISIBLE, action.findViewById(R.id.ab_progress_refresh).getVisibility());
        await(() -> action.findViewById(R.id.ab_progress_refresh).getVisibility() == View.GONE);
    }
}
