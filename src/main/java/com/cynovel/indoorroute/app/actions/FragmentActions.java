/*
 * Shows actions or events as swipeable pages in a ViewPager backed by an ActionsAdapter, with a
 * circle indicator, a loading view and an empty message. Holder lazily caches the views once
 * getView() exists. onViewCreated picks the adapter's URL from the arguments, installs a
 * FragmentStatePagerAdapter that snapshots the action ids, and registers a data observer. Each
 * data change, and each non-cache retrieval start, runs _tryUpdateContent. That method toggles
 * empty or pager, rebuilds the pages, jumps once to a requested event and reports the count to a
 * parent search fragment. ActionPropertyDialog reads row data through the public per-position
 * accessors, which go through the same Holder.
 */
package com.cynovel.indoorroute.app.actions;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cynovel.cache.jsondb.AbstractCachedJsonArrayAdapter;
import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.FragmentSearchResult;
import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.catalog.FragmentSearchPage;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.utils.Tools;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashSet;

public class FragmentActions extends FragmentBase implements AbstractCachedJsonArrayAdapter.IRetrieverHandler {

    /**
     * Copies the current arguments, drops the search area and query so the new instance loads the
     * plain list, and replaces this fragment with a fresh FragmentActions. An empty eventId keeps
     * whatever event id the arguments already held, such as the last selected page.
     */
    public void relaunch(String eventId) {
        final Bundle a = getArguments();
        final Bundle args = (a == null)
                ? new Bundle()
                : new Bundle(a);
        args.remove(ARG.SEARCH_AREA_ID.toString());
        args.remove(ARG.SEARCH_REQ.toString());
        if (!Tools.isEmpty(eventId)) {
            args.putString(_ARG.EVENT_ID.toString(), eventId);
        }
        MainActivity.fragmentTransaction(
                this,
                new FragmentActions(),
                args,
                null);
    }


    public static enum _ARG {
        EVENT_ID, // String
        TYPE // serializable ActionsAdapter.TYPE
    }


    private String defaultEventID = null;


    public void showOnMap(int pos) {
        if (!hasMapLink(pos))
            return;

        FragmentMap.launchWithHotpoint(this,
                Tools.getString(getActionType().getNiceTitle()),
                getAreas(pos),
                R.drawable.map_pin_action);
    }


    /**
     * The type is stored as a Serializable so getActionType can read it back; a null filter later
     * falls back to EVENTS.
     */
    public static Bundle compileArgs(String eventID, ActionsAdapter.TYPE filter) {
        Bundle b = new Bundle();
        b.putString(_ARG.EVENT_ID.toString(), eventID);
        b.putSerializable(_ARG.TYPE.toString(), filter);
        return b;
    }


    public static Fragment launch(String eventID, ActionsAdapter.TYPE filter) {
        return launch(null, eventID, filter);
    }


    /**
     * An empty event id returns null and starts no transaction.
     */
    public static Fragment launch(FragmentManager fm, String eventID, ActionsAdapter.TYPE filter) {
        if (Tools.isEmpty(eventID))
            return null;
        Bundle b = compileArgs(eventID, filter);
        return MainActivity.fragmentTransaction(
                fm,
                new FragmentActions(),
                b,
                null);
    }


    public View createPageView(int position) {
        final Holder h = getDataHolder();
        return (h == null || h.m_ad == null)
                ? null
                : h.m_ad.getView(position, null, null);
    }


    /**
     * Unlike the other accessors, this and hasBarcode return true while there is no holder, and
     * false only when the holder exists without an adapter or the adapter says no.
     */
    public boolean hasMapLink(int pos) {
        final Holder h = getDataHolder();
        return (h == null) || (h.m_ad != null && h.m_ad.hasMapLink(pos));
    }


    public boolean hasBarcode(int pos) {
        final Holder h = getDataHolder();
        return (h == null) || (h.m_ad != null && h.m_ad.hasBarcode(pos));
    }


    public String getBarcodePrefix(int pos) {
        final Holder h = getDataHolder();
        return (h == null || h.m_ad == null)
                ? null
                : h.m_ad.getBarcodePrefix(pos);
    }


    public HashSet<Integer> getAreas(int pos) {
        final Holder h = getDataHolder();
        return (h == null || h.m_ad == null)
                ? null
                : h.m_ad.getAreas(pos);
    }


    /**
     * Yields "" rather than null when there is no view or adapter; the adapter itself can still
     * return null for an unreachable row.
     */
    public String getTitle(int pos) {
        final Holder h = getDataHolder();
        return (h == null || h.m_ad == null)
                ? ""
                : h.m_ad.getTitle(pos);
    }


    public String getDescr(int pos) {
        final Holder h = getDataHolder();
        return (h == null || h.m_ad == null)
                ? ""
                : h.m_ad.getDescr(pos);
    }


    private class Holder {

        private View m_root;
        private ViewPager m_pager;
        private View m_progress;
        private TextView m_tvMessageEmpty;
        private ActionsAdapter m_ad;
        private CirclePageIndicator m_indicator;


        /**
         * Finds the views once; a null root throws immediately rather than leaving every field
         * null.
         */
        public Holder(View v) {
            if (v == null) {
                throw new IllegalStateException("root == null");
            }
            m_root = v;

            m_pager = (ViewPager) m_root.findViewById(R.id.pager);
            m_progress = m_root.findViewById(R.id.fr_loading);
            m_tvMessageEmpty = (TextView) m_root.findViewById(R.id.tv_actions_empty);
            m_indicator = (CirclePageIndicator) m_root.findViewById(R.id.v_indicator);
        }

    }


    private Holder m_holder = null;


    /**
     * Returns null before the view exists. After onDestroyView clears m_holder, the next call
     * builds a new Holder from the next view.
     */
    protected Holder getDataHolder() {
        if (m_holder == null) {
            View r = getView();
            if (r == null) {
                return null;
            }
            m_holder = new Holder(r);
        }
        return m_holder;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A nested instance inflates the bare fragment_actions layout, and a top-level one uses
        // the frame variant.
        final boolean hasParent = getParentFragment() != null;
        final int id = hasParent
                ? R.layout.fragment_actions
                : R.layout.fragment_actions_frame;
        return inflater.inflate(id, null);
    }


    /**
     * Time of the last reported title; starts at 0, so the first update always reports.
     */
    long timeUpdate = 0;


    private void _tryUpdateContent() {
        // Must run on the UI thread because it changes view visibility and the pager.
        Tools.checkUiThread();

        Holder h = getDataHolder();
        if (h == null)
            return;

        if (h.m_progress != null) {
            h.m_progress.setVisibility(View.GONE);
        }

        ActionsAdapter a = h.m_ad;

        // m_holder is the same object as h, since getDataHolder returns m_holder. The indicator
        // shows only for two or more pages.
        if (m_holder.m_indicator != null)
            m_holder.m_indicator.setVisibility(a != null && a.getCount() >= 2
                    ? View.VISIBLE
                    : View.GONE);

        if (a == null || a.getCount() < 1) {
            h.m_tvMessageEmpty.setVisibility(View.VISIBLE);
            h.m_pager.setVisibility(View.GONE);
        } else {

            h.m_tvMessageEmpty.setVisibility(View.GONE);
            h.m_pager.setVisibility(View.VISIBLE);

            if (h.m_ad != null) {
                // Throttles reporting of page 0's title to at most once per second. For example,
                // updates at 1000 ms and 1500 ms report only once, because the difference of 500
                // is not over 1000, and a third at 2100 ms reports again.
                long t = System.currentTimeMillis();
                if (t - timeUpdate > 1 * 1000) { // 1 second
                    timeUpdate = t;
                    String title = h.m_ad.getTitle(0);
                    if (!Tools.isEmpty(title)) {
                        Tools.gaTrackerPostNews(title, false);
                    }
                }
            }
            // The pager's overridden notifyDataSetChanged rebuilds its id snapshot first, so the
            // position found below exists in the pager.
            h.m_pager.getAdapter().notifyDataSetChanged();
            final String e = defaultEventID;
            // defaultEventID is cleared only once its id is found, so it is retried on later
            // updates until the event arrives in the data.
            if (e != null) {
                final int pos = a.getPositionForID(e);
                if (pos >= 0) {
                    h.m_pager.setCurrentItem(pos, true);
                    defaultEventID = null;
                }
            }
            Fragment f = getParentFragment();
            if (f instanceof FragmentSearchResult) {
                ((FragmentSearchResult) f).onResult(a.getCount());
            } else if (f instanceof FragmentSearchPage) {
                ((FragmentSearchPage) f).onResult(a.getCount());
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        ActionsAdapter.TYPE type = getActionType();
        String eventID = (args == null) ? null : args.getString(_ARG.EVENT_ID.toString());
        String searchReq = (args == null) ? null : args.getString(ARG.SEARCH_REQ.toString());
        // getInt returns 0 for a missing key, so with any arguments present areaID is non-null and
        // 0 means no area.
        Integer areaID = (args == null) ? null : args.getInt(ARG.SEARCH_AREA_ID.toString());

        final Holder h = getDataHolder();
        if (h == null) {
            throw new IllegalStateException("h == null");
        }
        // Precedence is area id, then search request, then the plain list. The area constructor
        // requests the same base URL as the plain one.
        if (areaID != null && areaID != 0) {
            h.m_ad = new ActionsAdapter(getActivity(), areaID, this, type, this);
        } else if (searchReq != null) {
            h.m_ad = new ActionsAdapter(getActivity(), searchReq, this, type, this);
        } else {
            h.m_ad = new ActionsAdapter(getActivity(), this, type, this);
        }

        h.m_pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

            // Snapshot of action ids by position. It is built lazily and rebuilt only through
            // notifyDataSetChanged, so page count and ids stay fixed between notifications even if
            // the cursor changes.
            ArrayList<String> m_pages;


            @Override
            public Fragment getItem(int position) {
                _tryReset(false);
                if (position < 0 || position >= m_pages.size()) {
                    // A position outside the snapshot means the pager and data went out of sync.
                    throw new IllegalStateException("Wrong position. Maybe notifyDataSetChanged() call is forgotten.");
                }
                return FragmentActionsPage.create(position, m_pages.get(position));
            }


            @Override
            public int getCount() {
                _tryReset(false);
                return m_pages.size();
            }


            @Override
            public int getItemPosition(Object object) {
                if (!(object instanceof FragmentActionsPage)) {
                    return POSITION_NONE;
                }
                FragmentActionsPage f = (FragmentActionsPage) object;
                int pos = f.getPosition();
                String id = f.getActionId();
                return pos >= 0 && pos < m_pages.size() && !Tools.isEmpty(id) && m_pages.get(pos).equals(id)
                        ? POSITION_UNCHANGED
                        : POSITION_NONE;
            }


            @Override
            public void notifyDataSetChanged() {
                _tryReset(true);
                super.notifyDataSetChanged();
            }


            void _tryReset(boolean forReset) {
                // With forReset false, an existing snapshot is kept; only notifyDataSetChanged
                // passes true to refill it from the adapter.
                if (m_pages != null && !forReset) {
                    return;
                }
                if (m_pages == null) {
                    m_pages = new ArrayList<String>();
                } else {
                    m_pages.clear();
                }
                Holder h = getDataHolder();
                if (h != null && h.m_ad != null) {
                    for (int i = 0; i < h.m_ad.getCount(); ++i) {
                        m_pages.add(h.m_ad.getActionId(i));
                    }
                }
            }


            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
                _tryReset(false);
            }

        });


        // Every adapter data change refreshes the visible state through _tryUpdateContent.
        h.m_ad.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                _tryUpdateContent();
                super.onChanged();
            }
        });
        h.m_indicator.setViewPager(h.m_pager);

        h.m_indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }


            @Override
            public void onPageSelected(int i) {
                final Holder h = getDataHolder();
                if (h == null || h.m_ad == null)
                    return;
                String id = h.m_ad.getActionId(i);
                Bundle b = getArguments();
                if (b == null) {
                    b = new Bundle();
                    setArguments(b);
                }
                String title = h.m_ad.getTitle(i);
                if (!Tools.isEmpty(title)) {
                    Tools.gaTrackerPostNews(title, false);
                }
                b.putString(_ARG.EVENT_ID.toString(), id);
            }


            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The loading view stays up until the first _tryUpdateContent hides it.
        h.m_progress.setVisibility(View.VISIBLE);
        h.m_tvMessageEmpty.setText(String.format(getString(R.string.events_message_empty), getString(type.getNiceTitle())));
        h.m_tvMessageEmpty.setVisibility(View.GONE);

        // Only a non-empty id is remembered; _tryUpdateContent jumps to it once the data contains
        // it.
        if (eventID != null && !eventID.isEmpty()) {
            defaultEventID = eventID;
        }
        resetAbTitle(type.getNiceTitle());
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Falls back to EVENTS when the arguments are missing or TYPE holds anything other than an
     * ActionsAdapter.TYPE.
     */
    private ActionsAdapter.TYPE getActionType() {
        Bundle args = getArguments();
        final Object s = (args == null) ? null : args.getSerializable(_ARG.TYPE.toString());
        return (s instanceof ActionsAdapter.TYPE)
                ? (ActionsAdapter.TYPE) s
                : ActionsAdapter.TYPE.EVENTS;
    }


    @Override
    public void onDestroyView() {
        // Detaches the adapter, pager adapter and indicator and drops the holder, so getDataHolder
        // rebuilds from the next view.
        if (m_holder != null) {
            m_holder.m_ad = null;
            m_holder.m_pager.setAdapter(null);
            m_holder.m_indicator.setViewPager(null);
            m_holder = null;
        }
        super.onDestroyView();
    }


    @Override
    public void tuneActionBar() {
        // Only a top-level instance adjusts the action bar; a nested one leaves it to the parent.
        if (getParentFragment() != null)
            return;
        super.tuneActionBar();
    }


    @Override
    public void onRetrieverStarted(boolean cacheResult, Adapter adapter) {
        // Cache-backed starts are ignored; other starts schedule an update through Tools.post.
        if (cacheResult)
            return;
        Tools.post(new Runnable() {
            @Override
            public void run() {
                // Re-checks the holder because the view may have been destroyed before the posted
                // runnable runs.
                Holder h = getDataHolder();
                if (h == null || h.m_ad == null)
                    return;

                _tryUpdateContent();
            }
        });
    }


    @Override
    public void onRetrieverError(Exception e, Adapter adapter) {

    }

}
