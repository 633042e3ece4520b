/*
 * Drives the map screen for object "office" under Robolectric: opening it from the menu, switching
 * floors, showing a position the test uploads to the positioning API, routing between floors, and
 * taps inside and outside the building. openMap and map wait until the map fragment shows an
 * online floor source for the wanted floor and a first 256-pixel tile has loaded. tap and press
 * act on plan coordinates in 0..1 and on the open tooltip. Before each test the device MAC is
 * fixed in preferences and its in-memory copy is cleared, so walk can upload a record keyed by
 * that same MAC.
 */
package com.cynovel.indoorroute.app;

import static com.cynovel.indoorroute.app.AppLauncher.await;
import static com.cynovel.indoorroute.app.AppLauncher.idle;
import static com.cynovel.indoorroute.app.AppLauncher.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.fragment.app.Fragment;

import com.cynovel.indoorroute.maps.FloorChooserView;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapOverlayMyLocation;
import com.cynovel.indoorroute.maps.sources.FloorsSourceOnline;
import com.cynovel.indoorroute.utils.MacHandler;
import com.cynovel.indoorroute.utils.Tools;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.zenrera.indoorroute.IRPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/** The map's jobs from the menu's map tile, against the API stand-in (object "office": two floors, a hall, a lift shaft). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MapJobsTest {
    /**
     * The MAC the app reads as its own; walk writes these six bytes at the start of each uploaded
     * record, so the uploaded position is the one "find me" returns.
     */
    static final String MAC = "02:00:00:0a:0b:0c";

    /** This device's Wi-Fi MAC, as the app stores it once read. */
    @Before
    public void device() throws Exception {
        // Nulls MacHandler's static selfMac through reflection, so the preference just written is
        // the value left for the app to find rather than one kept from an earlier test.
        Tools.getSharedPreferences().edit().putString("SELF_MAC_KEY", MAC).apply();
        Field inMemory = MacHandler.class.getDeclaredField("selfMac");
        inMemory.setAccessible(true);
        inMemory.set(null, null);
        AppStartTest.accepted(true);
    }

    /** Opens the map from the menu; the map view once its floor is shown and its tiles drawn. */
    static MapView openMap() throws Exception {
        MainActivity main = (MainActivity) launch("office");
        main.findViewById(R.id.bt_map).performClick();
        idle();
        return map(main, 1);
    }

    static MapView map(MainActivity main, int floor) throws Exception {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.stub);
        // A one-element array lets the polling lambda hand back the view it found.
        MapView[] map = new MapView[1];
        await(() -> {
            Fragment impl = f.getChildFragmentManager().findFragmentById(R.id.map_stub);
            map[0] = impl == null || impl.getView() == null ? null : impl.getView().findViewById(R.id.mapview);
            // Ready means the map fragment's view exists, its tiles come from FloorsSourceOnline
            // and it shows the wanted floor id.
            return map[0] != null && map[0].getTileProvider().getTileSource() instanceof FloorsSourceOnline && MapTools.getFloorId(map[0]) == floor;
        });
        List<Bitmap> tiles = new ArrayList<>();
        // The listener is set before the draw so tiles loaded by it are caught; it returns each
        // tile unchanged.
        map[0].setOnTileLoadedListener(tile -> {
            tiles.add(tile.getBitmap());
            return tile;
        });
        // Draws the view once onto an off-screen bitmap of its size, then waits for the first tile
        // and checks its 256-pixel width.
        map[0].draw(new Canvas(Bitmap.createBitmap(map[0].getWidth(), map[0].getHeight(), Bitmap.Config.ARGB_8888)));
        await(() -> !tiles.isEmpty());
        assertEquals(256, tiles.get(0).getWidth());
        return map[0];
    }

    /** A tap on the map at (x, y) of the current floor. */
    static void tap(MapView map, double x, double y) {
        // x and y are fractions of the plan, such as 0.2, 0.5, turned into a map position on the
        // floor shown.
        map.singleTapUpHelper(MapTools.geo(map, x, y, MapTools.getFloorId(map)));
        idle();
    }

    static void press(MapView map, int button) {
        // Clicks a button in the tooltip the last tap opened; with no tooltip open this throws.
        map.getCurrentTooltip().getView().findViewById(button).performClick();
        idle();
    }

    @Test
    public void theMapShowsTheFloorsPlanAndSwitchesFloors() throws Exception {
        MapView map = openMap();
        MainActivity main = (MainActivity) map.getContext();
        FloorChooserView floors = main.getActionBar().getCustomView().findViewById(R.id.floor_chooser);
        // The office has two floors, and the first, id 1, is selected on opening.
        assertEquals(2, floors.getCount());
        assertEquals(1, floors.getFloorId(floors.getSelectedItemPosition()));
        // Position 1 of the chooser is floor id 2, which map() then waits for.
        floors.setSelection(1);
        idle();
        map(main, 2);
    }

    /** Connected to the office's network, each uploaded position taken at once. */
    static void onTheOfficeWifi() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("office-guest");
        shadowOf(wifi).setFrequency(2437);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Tools.setSetting(R.string.prefs_map_user_positions_collecting_count, "1");
    }

    /** The device's position, as the positioning server uploads it (x, y in 0..10000), then found by "find me". */
    static void walk(MapView map, int x, int y, int z) throws Exception {
        // 24 bytes in little-endian order: six MAC bytes, then x, y and z, a short 300 and two
        // single bytes, then the time in ms; 6 + 8 + 2 + 8 = 24.
        ByteBuffer record = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        for (String b : MAC.split(":"))
            record.put((byte) Integer.parseInt(b, 16));
        record.putShort((short) x).putShort((short) y).putShort((short) z).putShort((short) 300).put((byte) 3).put((byte) 1).putLong(System.currentTimeMillis());
        // PUTs the record to the server's putData endpoint for object office and expects 200.
        HttpsURLConnection put = (HttpsURLConnection) new URL("https://" + AppLauncher.host + "/api_v1/putData?id=office").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(record.array());
        }
        assertEquals(200, put.getResponseCode());
        map.getRootView().findViewById(R.id.bt_track_me).performClick();
        // After "find me", waits until the provider's last location has x equal to x / 10000, so
        // 2500 gives 0.25, then drains the looper so the overlay has updated.
        await(() -> MapLocationProvider.getInstance().getLastLocation() != null && MapLocationProvider.getInstance().getLastLocation().x == x / 10000.0);
        idle();
    }

    @Test
    public void findMeShowsThePositionTheServerUploadedForThisDevice() throws Exception {
        onTheOfficeWifi();
        MapView map = openMap();

        // Uploads plan position 2500, 5000 on floor 1, so the location becomes 0.25, 0.5 on floor
        // 1.
        walk(map, 2500, 5000, 1);
        IRPoint me = MapLocationProvider.getInstance().getLastLocation();
        assertEquals(0.5, me.y, 1e-9);
        assertEquals(1, me.z, 0);
        // Every my-location overlay must sit at the map position of that point.
        for (Overlay o : map.getOverlays())
            if (o instanceof MapOverlayMyLocation)
                assertTrue(MapTools.equal(MapTools.geo(map, me), ((MapOverlayMyLocation) o).getMyLocation()));
    }

    @Test
    public void aRouteRunsAlongTheLinksFromWhereIAmToThePlaceTappedOnAnotherFloor() throws Exception {
        MapView map = openMap();
        List<String> route = new ArrayList<>();
        MapLocationProvider.IMyLocationListener listener = new MapLocationProvider.IMyLocationListener() {
            public void onMyLocationChanged(IRPoint pt, boolean onRoute) {}
            // Each route point is kept as x and y in hundredths of the plan, rounded, plus the
            // floor, so 0.2, 0.5 on floor 1 becomes "20,50,1".
            public void onRouteChanged(ArrayList<IRPoint> points, IRPoint to) {
                route.clear();
                for (IRPoint p : points)
                    route.add(Math.round(p.x * 100) + "," + Math.round(p.y * 100) + "," + (int) p.z);
            }
        };
        MapLocationProvider.getInstance().addUserLocationListener(listener);
        tap(map, 0.2, 0.5); // in the corridor between nodes 1 and 2
        // Marks the tapped spot as where the user is.
        press(map, R.id.bt_pin_im_here);
        FloorChooserView floors = main(map).getActionBar().getCustomView().findViewById(R.id.floor_chooser);
        floors.setSelection(1);
        idle();
        // The map view is looked up again for floor 2, and the later taps go to it.
        map = map(main(map), 2);
        tap(map, 0.8, 0.52); // by node 6
        // Asks for a route to the tapped spot, which the listener records; the route ends at
        // 80,50, not at the tapped 80,52.
        press(map, R.id.bt_pin_route_to);
        // from here on along the corridor, the stairs 2-5, and the link 5-6 through its two points
        assertEquals(List.of("20,50,1", "40,50,1", "20,50,2", "40,30,2", "60,30,2", "80,50,2"), route);
    }

    @Test
    public void aTapInsideTheBuildingOffersItsActionsAndElsewhereNothing() throws Exception {
        MapView map = openMap();
        // A tap in the corridor opens a tooltip; closing it lets the next checks see only what
        // later taps open.
        tap(map, 0.2, 0.5);
        assertNotNull(map.getCurrentTooltip());
        map.closeCurrentTooltip();
        tap(map, 0.55, 0.58); // the lift shaft, a hole
        assertNull(map.getCurrentTooltip());
        assertEquals(main(map).getString(R.string.map_nothing_here), ShadowToast.getTextOfLatestToast());
        // Clears the toast record, so the next check must see a new toast from the outside tap.
        ShadowToast.reset();
        tap(map, 0.5, 0.2); // outside
        assertNull(map.getCurrentTooltip());
        assertEquals(main(map).getString(R.string.map_nothing_here), ShadowToast.getTextOfLatestToast());
    }

    static MainActivity main(MapView map) {
        return (MainActivity) map.getContext();
    }
}
