/*
 * Drives push handling end to end under Robolectric. start() marks the agreement accepted and
 * launches MainActivity for the "office" venue. deliver() sends the broadcast GCM would send, then
 * runs the service the receiver started on this thread. more() reads the push dialog that appears
 * and follows its button to the actions pager. The tests cover four cases: the device token is
 * registered once, a push in front shows a dialog, a push with the app stopped shows a
 * notification, and a push of unknown type shows nothing.
 */
package com.cynovel.indoorroute.app;

import static com.cynovel.indoorroute.app.AppLauncher.api;
import static com.cynovel.indoorroute.app.AppLauncher.await;
import static com.cynovel.indoorroute.app.AppLauncher.follow;
import static com.cynovel.indoorroute.app.AppLauncher.idle;
import static com.cynovel.indoorroute.app.AppLauncher.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.cynovel.indoorroute.app.actions.FragmentActions;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.indoorroute.utils.gcm.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Push registration and delivery against the API stand-in and the GCM stand-in, each push delivered as GCM does. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {

    static MainActivity start() throws Exception {
        // The setting is written before launch, so the launched activity already finds the
        // agreement accepted.
        Tools.getSharedPreferences().edit().putBoolean(Tools.getString(R.string.setting_agreement_accepted), true).apply();
        return (MainActivity) launch("office");
    }

    /** GCM's RECEIVE broadcast with the push's message and id (pushes.json), then the service the receiver starts. */
    static void deliver(String message, String pushId) {
        Application app = RuntimeEnvironment.getApplication();
        // The push text travels as "message" and the push id as "action"; idle() lets the receiver
        // run before the service it started is taken from the shadow.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", message).putExtra("action", pushId));
        idle();
        // getNextStartedService pops the intent the receiver started; the service is created,
        // handles that intent and is destroyed synchronously, so its dialog or notification is
        // posted once deliver returns.
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent().destroy();
    }

    static List<Notification> notifications() {
        // Every notification posted through the system NotificationManager so far, read from its
        // Robolectric shadow.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(Dialog d, int id) {
        // The view with this id must be a TextView inside the dialog, or the cast throws.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Awaits the push dialog and taps its "more": its title and text, then the title of the actions page that opens. */
    static String more(MainActivity main) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // The positive button must carry the "more" label, which confirms the dialog is a push
        // dialog and not some other one.
        assertEquals(main.getString(R.string.dlg_push_bt_more), text(d, R.id.bt_yes));
        String shown = text(d, R.id.tv_dlg_title) + ": " + text(d, R.id.tv_dlg_descr);
        d.findViewById(R.id.bt_yes).performClick();
        idle();
        // The tap must have put a FragmentActions into the stub container; any other fragment
        // fails the cast.
        FragmentActions actions = (FragmentActions) main.getSupportFragmentManager().findFragmentById(R.id.stub);
        ViewPager pager = actions.getView().findViewById(R.id.pager);
        // The pager fills asynchronously, so the test waits for pages before reading the current
        // item's title, e.g. "Actions: Every second coffee free. -> Coffee week".
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return shown + " -> " + actions.getTitle(pager.getCurrentItem());
    }

    @Test
    public void theFirstStartSendsTheDevicesTokenOnceAndALaterStartReusesIt() throws Exception {
        AppLauncher.startServer();
        // Tokens are kept per "office/" plus this device's MAC; computeIfAbsent makes the list
        // exist even before the first token arrives.
        List<String> sent = api.deviceTokens.computeIfAbsent("office/" + Tools.myMac(), k -> new ArrayList<>());
        // Counting from the current size keeps the assertion valid whatever earlier tests in this
        // process already sent.
        int before = sent.size();
        Activity first = start();
        // Registration is complete once the id is saved in the "MainActivity" preferences; that
        // saved id must be the token the server received.
        await(() -> first.getSharedPreferences("MainActivity", 0).contains("registration_id"));
        assertEquals(before + 1, sent.size());
        assertEquals(first.getSharedPreferences("MainActivity", 0).getString("registration_id", null), sent.get(before));
        start();
        // The second start gets half a second plus an idle loop for any resend to arrive; the
        // count must stay at one more than before.
        Thread.sleep(500);
        idle();
        assertEquals(before + 1, sent.size());
    }

    @Test
    public void inFrontAPushIsADialogWhoseMoreOpensItsActionOrEvent() throws Exception {
        MainActivity main = start();
        deliver("Coffee week has started", "8");
        // Push 8 opens an action and push 9 an event, as the drawer section in each dialog title
        // shows.
        assertEquals(main.getString(R.string.drawer_menu_actions) + ": Every second coffee free. -> Coffee week", more(main));
        deliver("Map reading evening tonight", "9");
        assertEquals(main.getString(R.string.drawer_menu_events) + ": Learn to read old maps. -> Map reading evening", more(main));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void outOfSightAPushIsANotificationThatOpensItsActionOrEventUnlessNotificationsAreOff() throws Exception {
        MainActivity main = start();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main); // the user leaves the app
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // With notifications off, push 7 must leave no trace; they are turned on again before
        // pushes 8 and 9.
        Tools.getSharedPreferences().edit().putBoolean(Tools.getString(R.string.setting_notify), false).apply();
        deliver("Welcome to the office", "7");
        Tools.getSharedPreferences().edit().putBoolean(Tools.getString(R.string.setting_notify), true).apply();
        deliver("Coffee week has started", "8");
        deliver("Map reading evening tonight", "9");
        // Exactly two notifications are expected: those for pushes 8 and 9.
        await(() -> notifications().size() == 2);
        List<String> opened = new ArrayList<>();
        for (Notification n : notifications()) {
            // Following each notification's saved content intent reopens MainActivity, whose push
            // dialog is then read through more().
            MainActivity reopened = (MainActivity) follow(shadowOf(n.contentIntent).getSavedIntent());
            opened.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " => " + more(reopened));
        }
        // Sorting removes any dependence on the order in which the shadow lists notifications.
        opened.sort(null);
        assertEquals(List.of("Coffee week has started => " + main.getString(R.string.drawer_menu_actions) + ": Every second coffee free. -> Coffee week",
                "Map reading evening tonight => " + main.getString(R.string.drawer_menu_events) + ": Learn to read old maps. -> Map reading evening"), opened);
    }

    @Test
    public void aPushOfAnUnknownTypeShowsNothing() throws Exception {
        MainActivity main = start();
        // Push 10 is of a type the app does not handle.
        deliver("Rate your visit", "10");
        deliver("Coffee week has started", "8"); // a known one after it
        more(main);
        // Only the dialog for push 8 was ever shown, so push 10 produced neither a dialog nor a
        // notification.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(notifications().isEmpty());
    }
}
