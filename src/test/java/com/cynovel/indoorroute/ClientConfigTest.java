/*
 * Checks that ClientConfig gives the server address, object and group from BuildConfig until a
 * stored setting replaces them. It also checks that IRouteApplication.resetSettings drops stored
 * values while ClientConfig.initialize keeps them. Robolectric supplies the Android preferences
 * that Tools.setSetting writes to.
 */
package com.cynovel.indoorroute;

import static org.junit.Assert.assertEquals;

import com.cynovel.indoorroute.app.BuildConfig;
import com.cynovel.indoorroute.utils.Tools;
import com.indoorroute.redsquare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest {

    @Test
    public void buildDefaultsUntilASettingOverridesThemAndResetRestoresThem() {
        assertEquals(BuildConfig.PREF_SERVER_IP, ClientConfig.getServerIP());
        assertEquals(BuildConfig.PREF_OBJECT_ID, ClientConfig.getCurrentObjectID());
        assertEquals(BuildConfig.PREF_GROUP_ID, ClientConfig.getObjectGroup());

        // The address is written through Tools' generic setting under setting_ip rather than a
        // ClientConfig setter, so getServerIP must read that same preference.
        Tools.setSetting(R.string.setting_ip, "127.0.0.1:8443");
        ClientConfig.setCurrentObjectID("office");
        assertEquals("127.0.0.1:8443", ClientConfig.getServerIP());
        assertEquals("office", ClientConfig.getCurrentObjectID());

        // The reset must clear both the address and the object stored above, so each getter falls
        // back to its BuildConfig value.
        IRouteApplication.resetSettings();
        assertEquals(BuildConfig.PREF_SERVER_IP, ClientConfig.getServerIP());
        assertEquals(BuildConfig.PREF_OBJECT_ID, ClientConfig.getCurrentObjectID());
    }

    @Test
    public void startingAgainKeepsAServerAddressSetBefore() {
        Tools.setSetting(R.string.setting_ip, "localhost:9443");
        // initialize must keep a stored address rather than write the build default over it, while
        // the group, never set, still comes from BuildConfig.
        ClientConfig.initialize();
        assertEquals("localhost:9443", ClientConfig.getServerIP());
        assertEquals(BuildConfig.PREF_GROUP_ID, ClientConfig.getObjectGroup());
    }
}
