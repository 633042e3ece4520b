package com.cynovel.indoorroute.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.utils.Tools;
import com.indoorroute.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The host's part of a start, as Android does it: the Application the manifest names (Robolectric makes it), then
 * the manifest's launcher activity and each activity it starts, against the API stand-in on loopback. The server
 * address goes in through ClientConfig's setting; -Dobject sets the object ("" for none). Run it with
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the stand-in through javax.net.ssl.trustStore
public class AppLauncher {
    static ApiServer api;
    static String host;

    /** Starts the stand-in once and trusts its certificate (the app's connections run in this JVM). */
    static void startServer() throws Exception {
        if (api != null)
            return;
        File work = Files.createTempDirectory("api").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        api = new ApiServer(new File("stubs/data/api"), work).start(port);
        host = "localhost:" + port; // the name its certificate holds: the app's Apache HttpClient checks no IP names
        System.setProperty("javax.net.ssl.trustStore", new File(work, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Points the app at the stand-in with this object (empty: none) and starts it from its launcher. */
    static Activity launch(String object) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return launch(object, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The same from the intent (such as a link another app hands on): its first activity is the one the manifest names for it. */
    static Activity launch(String object, Intent intent) throws Exception {
        startServer();
        Tools.setSetting(R.string.setting_ip, host);
        ClientConfig.setCurrentObjectID(object);
        ActivityInfo first = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        return follow(intent.setClassName(first.packageName, first.name));
    }

    /** Makes the activity the intent names, then the one it starts, while one is started; returns the last. */
    static Activity follow(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        idle();
        if (ApiServer.verbose)
            System.out.println("started " + a.getClass().getName() + (a.isFinishing() ? " (finished)" : ""));
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null || next.getComponent() == null ? a : follow(next); // a system prompt is no activity of the app
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work has made done true. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 400)
                throw new AssertionError("timed out");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Prints the requests the stand-in gets, the activities started and what the last one shows. */
    @Test
    public void start() throws Exception {
        ApiServer.verbose = true;
        System.out.println("application " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity a = launch(System.getProperty("object", "office"));
        System.out.println("server " + ClientConfig.getServerIP() + ", object " + ClientConfig.getCurrentObjectID());
        if (a instanceof FragmentActivity) {
            android.app.Fragment overlay = a.getFragmentManager().findFragmentById(R.id.overlay);
            View menu = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.stub).getView();
            StringBuilder tiles = new StringBuilder();
            for (View v : menu.getTouchables())
                tiles.append(v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription()).append(" | ");
            System.out.println("screen " + ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.stub).getClass().getName()
                    + ": " + tiles + (overlay == null ? "" : "\nover it " + overlay.getClass().getName() + " showing "
                    + shadowOf((WebView) overlay.getView().findViewById(R.id.wv_agreement)).getLastLoadedUrl()));
        } else if (shadowOf(a).getLastRequestedPermission() != null)
            System.out.println("asking for " + String.join(", ", shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }
}
