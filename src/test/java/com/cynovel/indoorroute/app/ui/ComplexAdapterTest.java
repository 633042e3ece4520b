/*
 * Checks that ComplexAdapter joins the rows of its child adapters in order: a one-row header and a
 * two-row listing make three positions, with the header's rows first. A change in a child reaches
 * observers of the whole, and reset replaces the children.
 */
package com.cynovel.indoorroute.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComplexAdapterTest {

    @Test
    public void rowsOfTheAdaptersFollowOneAnotherAndTheirChangesShow() {
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayAdapter<String> header = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("photo")));
        ArrayAdapter<String> listing = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b")));
        ComplexAdapter adapter = new ComplexAdapter();
        adapter.reset(Arrays.<Adapter>asList(header, listing));

        assertEquals(2, adapter.getAdaptersCount());
        assertEquals(3, adapter.getCount());
        assertEquals("photo", adapter.getItem(0));
        // Position 2 falls past the header's single row, at index 1 of the listing.
        assertEquals("b", adapter.getItem(2));

        // A one-element array lets the anonymous observer record the change.
        final boolean[] changed = {false};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // ArrayAdapter notifies its observers on add by default, and ComplexAdapter must pass that
        // change on.
        listing.add("c");
        assertTrue(changed[0]);
        assertEquals("c", adapter.getItem(3));

        // After reset only the listing remains, now holding "a", "b", "c", so it starts at
        // position 0.
        adapter.reset(Arrays.<Adapter>asList(listing));
        assertEquals(3, adapter.getCount());
        assertEquals("a", adapter.getItem(0));
    }
}
