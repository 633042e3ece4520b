/*
 * Tests two parts of the action bar. BarCodeAwareSearchView's listener must receive typed changes,
 * scan requests and submitted searches in order. ActionProviderRefresh must swap its refresh
 * button for a spinner when RefreshMenuHandler.notify(true) is called, and keep the spinner
 * briefly after notify(false) once the jitter filter is on.
 */
package com.cynovel.indoorroute.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cynovel.indoorroute.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAndRefreshBarTest {

    @Test
    public void aScannedCodeIsSearchedAtOnceWhileTypedTextOnlyReportsChanges() {
        Context ctx = RuntimeEnvironment.getApplication();
        View bar = View.inflate(ctx, R.layout.ab_search_view, null);
        // The search view comes from the action bar search layout, as the app would inflate it.
        BarCodeAwareSearchView search = (BarCodeAwareSearchView) bar.findViewById(R.id.fr_barcode_aware_search_view);
        final List<String> events = new ArrayList<>();
        search.setListener(new BarCodeAwareSearchView.onSearchRequestEventsListener() {
            @Override
            public void onSearchRequestChanged(String newText) {
                events.add("changed " + newText);
            }

            @Override
            public void onSearchRequestSubmited(String newText) {
                events.add("submitted " + newText);
            }

            @Override
            public void onSearchBarCodeRequested() {
                events.add("scan");
            }
        });

        ((EditText) search.findViewById(R.id.te_search_request)).setText("milk");
        search.findViewById(R.id.bt_ab_scancode).performClick();
        // With true the code is submitted at once; with false the text is only set, so "tea" sends
        // no event and is still readable back.
        search.setSearchRequest("4601234567890", true);
        search.setSearchRequest("tea", false);

        assertEquals("[changed milk, scan, submitted 4601234567890]", events.toString());
        assertEquals("tea", search.getSearchRequest());
    }

    @Test
    public void theRefreshButtonGivesWayToASpinnerWhileARefreshRuns() {
        Context ctx = RuntimeEnvironment.getApplication();
        ActionProviderRefresh provider = new ActionProviderRefresh(ctx, null);
        // The jitter filter delays hiding the spinner after a refresh ends.
        provider.enableJitterFilter();
        View view = provider.onCreateActionView();
        View progress = view.findViewById(R.id.ab_progress_refresh);

        RefreshMenuHandler.notify(true);
        // The visibility change is posted to the main looper, so it is run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.ab_bt_refresh).getVisibility());

        RefreshMenuHandler.notify(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("held a moment against blinking", View.VISIBLE, progress.getVisibility());
        // Moving the looper's clock on by one second runs the delayed hide, and the spinner is
        // then gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, progress.getVisibility());
    }
}
