/*
 * Drives the Wi-Fi tile of the main menu under Robolectric, for an object whose config asks for
 * sign-in and for one that only names a network. Each test fakes the connected SSID, launches the
 * object and follows the child fragments that the tile places in the menu's fr_main_menu_stub. top
 * drains the looper before each lookup, so the latest transaction has run. The PIN service on port
 * 8090 is kept in a static field, and the tests read the PINs and request records it holds to
 * enter a code and to show that no code was asked for.
 */
package com.cynovel.indoorroute.app;

import static com.cynovel.indoorroute.app.AppLauncher.await;
import static com.cynovel.indoorroute.app.AppLauncher.idle;
import static com.cynovel.indoorroute.app.AppLauncher.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.cynovel.indoorroute.app.openwifi.FragmentFreeWifiStart;
import com.cynovel.indoorroute.app.openwifi.FragmentOpenWifiAskPhoneNumber;
import com.cynovel.indoorroute.app.openwifi.FragmentOpenWifiAuthorize;
import com.cynovel.indoorroute.app.openwifi.FragmentOpenWifiFinal;
import com.cynovel.indoorroute.app.openwifi.FragmentOpenWifiStart;
import com.indoorroute.stubs.WifiPinService;
import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.ConfigFetcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collection;
import java.util.List;

/**
 * The menu's Wi-Fi tile against the stand-ins: "open" (office, target_wlan office-guest) signs in by phone number and
 * PIN at the hotspot's PIN service, the one its wifi_auth_endpoint names (127.0.0.1:8090); "free" (mall) only says
 * which network to join.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OpenWifiTest {
    static WifiPinService pins;

    @Before
    public void pinServiceAndDevice() throws Exception {
        // The service is started only in the first test and reused after, so its recorded requests
        // accumulate across tests.
        if (pins == null)
            pins = new WifiPinService().start(8090);
        AppStartTest.accepted(true);
        // Grants ACCESS_WIFI_STATE, which reading the Wi-Fi connection the tests fake requires.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
    }

    /**
     * Only the SSID is set; the info is installed on the application's WifiManager shadow.
     */
    static void connectTo(String ssid) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** The menu after a tap on its Wi-Fi tile; the tile's screens open inside it. */
    static FragmentMenuRs wifiTile(String object) throws Exception {
        MainActivity main = (MainActivity) launch(object);
        main.findViewById(R.id.bt_open_wifi).performClick();
        // The tile's screens open as children of the menu fragment shown in the stub.
        return (FragmentMenuRs) main.getSupportFragmentManager().findFragmentById(R.id.stub);
    }

    static Fragment top(FragmentMenuRs menu) {
        idle();
        return menu.getChildFragmentManager().findFragmentById(R.id.fr_main_menu_stub);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    /** The start screen, once the app has read its config, names the network; its Next. */
    static void start(FragmentMenuRs menu) throws Exception {
        Fragment start = top(menu);
        assertTrue(start instanceof FragmentOpenWifiStart);
        View next = start.getView().findViewById(R.id.bt_open_wifi_next);
        // The test waits for Next to become enabled before reading the message and clicking it.
        await(next::isEnabled);
        assertEquals(menu.getString(R.string.open_wifi_start_message, "office-guest"), text(start, R.id.tv_open_wifi_start_text));
        next.performClick();
    }

    @Test
    public void openWifiSignsInByPhoneNumberAndThePinSentToIt() throws Exception {
        connectTo("office-guest");
        // The whole flow runs once per number, each time from a fresh launch.
        for (String phone : List.of("9161234567", "9035550011")) {
            FragmentMenuRs menu = wifiTile("office");
            start(menu);
            await(() -> top(menu) instanceof FragmentOpenWifiAskPhoneNumber);
            Fragment ask = top(menu);
            ((TextView) ask.getView().findViewById(R.id.et_open_wifi_phone_number)).setText("8" + phone.substring(1));
            // The number with its first digit replaced by 8, such as 8161234567 for 9161234567, is
            // rejected with a format toast, and the ask screen stays on top.
            click(ask, R.id.bt_open_wifi_next);
            assertEquals(menu.getString(R.string.open_wifi_phone_number_wrong_format), ShadowToast.getTextOfLatestToast());
            assertSame(ask, top(menu));

            ((TextView) ask.getView().findViewById(R.id.et_open_wifi_phone_number)).setText(phone);
            click(ask, R.id.bt_open_wifi_next);
            Fragment authorize = top(menu);
            assertTrue(authorize instanceof FragmentOpenWifiAuthorize);
            // The PIN service records the PIN it issued for each phone number, and the test reads
            // it from there.
            await(() -> pins.pins.containsKey(phone));
            String pin = pins.pins.get(phone);
            TextView code = authorize.getView().findViewById(R.id.et_open_wifi_sms_code);
            // A code that differs from the PIN: one is added, modulo 10000, and padded to four
            // digits, so 9999 becomes 0000.
            code.setText(String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
            click(authorize, R.id.bt_no_social_auth);
            await(() -> menu.getString(R.string.response_required_wrong_sms_code).equals(ShadowToast.getTextOfLatestToast()));
            assertSame(authorize, top(menu));

            code.setText(pin);
            click(authorize, R.id.bt_no_social_auth);
            await(() -> top(menu) instanceof FragmentOpenWifiFinal);
            // Activities resumed before recreate are noted, so the new instance can be told apart
            // as the one resumed only afterwards.
            Collection<Activity> before = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
            menu.getActivity().recreate(); // a rotation keeps the final screen
            idle();
            Activity main = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                    .filter(a -> !before.contains(a)).findFirst().get();
            // The recreated activity's menu fragment must again show the final screen.
            FragmentMenuRs again = (FragmentMenuRs) ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.stub);
            assertTrue(top(again) instanceof FragmentOpenWifiFinal);
            click(top(again), R.id.bt_open_wifi_ok);
            // OK closes the flow, leaving no fragment in the menu's stub.
            assertNull(top(again));
        }
    }

    @Test
    public void onAnotherNetworkOpenWifiSaysWhichToJoinAndAsksNothing() throws Exception {
        connectTo("cafe");
        // Requests so far are counted because the service and its records outlive each test.
        int asked = pins.requests.size();
        FragmentMenuRs menu = wifiTile("office");
        start(menu);
        // The check is that nothing is requested, so there is no state to await; real time passes
        // before the looper is drained.
        Thread.sleep(300);
        idle();
        assertEquals(menu.getString(R.string.message_error_open_wifi_wrong_wlan, "office-guest"), ShadowToast.getTextOfLatestToast());
        // No screen stays open, and the service got no new request.
        assertNull(top(menu));
        assertEquals(asked, pins.requests.size());
    }

    /**
     * The app reads its object's config once per process; a process started for mall reads mall's, which this test
     * fetches as the app does, and puts back the one read before.
     */
    @Test
    public void freeWifiOnlySaysWhichNetworkToJoin() throws Exception {
        launch("office");
        // Waits until the office config has loaded, then keeps it to restore.
        await(() -> Config.getConfig().wifiType != null);
        Config before = Config.getConfig();
        try {
            // Fetches mall's config from the test server as the app does, making it the current
            // config for the launch that follows.
            assertTrue(new ConfigFetcher().getConfig(AppLauncher.host, "mall", false, null));
            FragmentMenuRs menu = wifiTile("mall");
            Fragment free = top(menu);
            assertTrue(free instanceof FragmentFreeWifiStart);
            assertEquals(menu.getString(R.string.free_wifi_start_message, "mall-free"), text(free, R.id.tv_free_wifi_start_text));
            click(free, R.id.bt_open_wifi_cancel);
            assertNull(top(menu));
        } finally {
            Config.setConfig(before);
            Config.setAPIid(before.apiObjectID);
        }
    }
}
