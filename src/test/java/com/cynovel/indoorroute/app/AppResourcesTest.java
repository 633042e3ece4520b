/*
 * Inflates layouts and reads a string through a plain Application themed with the MainActivity
 * style, so none of the app's own start-up code runs. Each check pairs an R id with the view type,
 * visibility, list choice mode or text the compiled resources must give it.
 */
package com.cynovel.indoorroute.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources aapt compiles answer to the ids that app/R.java gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppResourcesTest {

    @Test
    public void layoutsAndStringsLoadByTheIdsOfAppR() {
        // Inflating through the MainActivity theme gives the layouts the theme attributes their
        // activity would supply.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MainActivity);
        LayoutInflater inflater = LayoutInflater.from(ctx);

        View main = inflater.inflate(R.layout.activity_main, null);
        assertTrue(main.findViewById(R.id.stub) instanceof FrameLayout);
        assertTrue(main.findViewById(R.id.fr_white_bg) instanceof ImageView);
        // The status bar placeholder starts GONE in the layout itself; nothing in this test
        // changes its visibility.
        assertEquals(View.GONE, main.findViewById(R.id.android15statusBarPlaceHolder).getVisibility());

        View layers = inflater.inflate(R.layout.fragment_map_overlays, null);
        ListView list = (ListView) layers.findViewById(R.id.lv_map_overlays_list);
        // CHOICE_MODE_MULTIPLE lets several rows of the overlays list be checked at the same time.
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());

        // Only a substring is checked, so any other wording around SOCIAL in the string still
        // passes.
        assertTrue(ctx.getString(R.string.menu_map_overlay_friends).contains("SOCIAL"));
    }
}
