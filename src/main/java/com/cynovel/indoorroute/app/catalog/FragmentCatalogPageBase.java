/*
 * Abstract fragment base for one page of a catalog pager. onCreateView copies the page's PathItem,
 * page position and favorites or search options from the arguments into a lazily created Holder,
 * inflates the layout and gets a ComplexAdapter from AdapterFactory, whose sections setMode then
 * fills. AdapterFactory calls back through onModeRequested and onDataLoaded. onDataLoaded reports
 * result counts to an enclosing search fragment and either hides the loading frame or shows an
 * empty message. Item clicks and map-link clicks are forwarded to a Listener that comes from a
 * parent fragment implementing ListenerFactory, and the Holder is dropped in onDestroyView.
 */
package com.cynovel.indoorroute.app.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.cynovel.cache.jsondb.Refreshable;
import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.FragmentSearchResult;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.catalog.adapters.AdapterFactory;
import com.cynovel.indoorroute.app.catalog.adapters.CatalogInfoAdapter;
import com.cynovel.indoorroute.app.ui.ComplexAdapter;
import com.cynovel.indoorroute.app.ui.OverscrollAwareListView;
import com.cynovel.indoorroute.app.ui.PathItem;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.utils.FavoritesProcessor;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Preconditions;

import java.util.HashSet;
import java.util.LinkedList;

public abstract class FragmentCatalogPageBase extends FragmentBase implements FragmentBase.Listener, AdapterFactory.Listener {

    protected enum _ARG {
        CATALOG_PAGE_POSITION
    }

    public enum MODE {
        CATALOG, COMMENTS, INFO
    }

    public interface ListenerFactory {
        Listener getListener(FragmentCatalogPageBase fragment);
    }

    public interface Listener {
        void onItemSelected(PathItem item);

        void onFavoritesClicked();

        void onMapLinkClicked(PathItem pathItem, HashSet<Integer> marks);
    }

    /**
     * Per-view state kept in one object, so onDestroyView releases all of it by nulling m_holder;
     * a position of -1 means the page position has not been read from the arguments.
     */
    protected static class Holder {
        protected ListenerFactory factory;
        protected AdapterFactory adapterFactory;
        protected PathItemHolder pathItemHolder = new PathItemHolder();
        protected Menu menu;
        protected View root;
        protected int position = -1;
        protected boolean bSkipLoading;
        protected RefreshMenuHandler refreshMenuHandler;
        FavoritesProcessor favoritesProcessor;
    }

    private Holder m_holder = null;

    /**
     * Copies args instead of changing the caller's bundle, then adds the path item and page
     * position that onCreateView requires; a negative position fails the check there.
     */
    protected static Bundle _initArguments(int position, PathItem pathItem, Bundle args) {
        Bundle result = new Bundle(args);

        result.putParcelable(ARG.PATH_ITEM.toString(), pathItem);
        result.putInt(_ARG.CATALOG_PAGE_POSITION.toString(), position);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_holder = null;
    }

    public PathItem getPathItem() {
        return _h().pathItemHolder.pathItem;
    }

    public int getPosition() {
        return _h().position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        Preconditions.checkNotNull(args);
        Holder holder = _h();
        holder.pathItemHolder.pathItem = (PathItem) args.getParcelable(ARG.PATH_ITEM.toString());
        holder.position = args.getInt(_ARG.CATALOG_PAGE_POSITION.toString(), -1);
        holder.pathItemHolder.bFavorites = args.getBoolean(ARG.FAVORITES_ONLY.toString());
        holder.pathItemHolder.searchRequest = args.getString(ARG.SEARCH_REQ.toString());
        holder.pathItemHolder.searchRequestAreaId = args.getInt(ARG.SEARCH_AREA_ID.toString(), -1);
        // The path item and a non-negative position are both required, so missing arguments fail
        // here before anything is inflated.
        Preconditions.checkNotNull(holder.pathItemHolder.pathItem);
        Preconditions.checkState(holder.position >= 0);

        holder.root = inflater.inflate(getCatalogPageLayout(), container, false);
        // The factory must exist before setMode and _tuneRootView run, because both read its
        // complex adapter.
        holder.adapterFactory = AdapterFactory.createAdapterFactory(getActivity(), this, holder.pathItemHolder);

        // Items with children open as a catalog list, and leaf items open as their info text.
        setMode(holder.pathItemHolder.pathItem.hasChildren() ? MODE.CATALOG : MODE.INFO);

        Fragment fragment = getParentFragment();
        // Only a parent fragment can supply the listener factory; without one, _l returns null and
        // clicks are ignored.
        if (fragment instanceof ListenerFactory) _resetListenerFactory((ListenerFactory) fragment);

        _tuneRootView();
        return holder.root;
    }

    /**
     * Rebuilds the sections of the complex adapter. The photo and buttons sections come first when
     * the item has properties or is a leaf, followed by the section for the mode. For example, a
     * leaf item in INFO mode gets INFO_PHOTO, BUTTONS, INFO_TEXT, while an item with children and
     * no properties in CATALOG mode gets only CATALOG.
     */
    public void setMode(MODE mode) {
        AdapterFactory.TYPE type = null;
        switch (mode) {
            case CATALOG:
                type = AdapterFactory.TYPE.CATALOG;
                break;
            case INFO:
                type = AdapterFactory.TYPE.INFO_TEXT;
                break;
            case COMMENTS:
                type = AdapterFactory.TYPE.COMMENTS;
                break;
            default:
                throw new IllegalStateException("unknown mode[ " + mode + " ] ");
        }
        Holder holder = _h();

        ComplexAdapter adapter = holder.adapterFactory.getComplexAdapter();
        Preconditions.checkNotNull(adapter);

        LinkedList<Adapter> adapters = new LinkedList<Adapter>();

        if (holder.pathItemHolder.pathItem.isPropertiesAvailable() || !holder.pathItemHolder.pathItem.hasChildren()) {
            adapters.add(holder.adapterFactory.getAdapterInstance(AdapterFactory.TYPE.INFO_PHOTO));
            adapters.add(holder.adapterFactory.getAdapterInstance(AdapterFactory.TYPE.BUTTONS));
        }
        adapters.add(holder.adapterFactory.getAdapterInstance(type));
        adapter.reset(adapters);
    }

    /**
     * Only cached adapters that implement Refreshable reload; the rest are skipped.
     */
    public void refresh() {
        for (Adapter adapter : _h().adapterFactory.getCachedAdapters()) {
            if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh();
            }
        }
    }

    public void onMapLinkClicked(PathItem pathItem, HashSet<Integer> routesOnMap) {
        Listener listener = _l();
        if (listener == null) return;
        listener.onMapLinkClicked(pathItem, routesOnMap);
    }

    @Override
    public void onModeRequested(MODE mode) {
        setMode(mode);
    }

    @Override
    public void onDataLoaded(AdapterFactory.TYPE type, Adapter adapter) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(adapter);

        Holder holder = _h();
        // A callback that arrives after onDestroyView gets a fresh Holder with no root from _h(),
        // so it is dropped here.
        if (null == holder.root) {
            return;
        }

        int count = adapter.getCount();
        // Only catalog loads on a search page report their count, and only to the nearest ancestor
        // that is a FragmentSearchResult or FragmentCatalogSearch.
        if (type == AdapterFactory.TYPE.CATALOG && !Tools.isEmpty(holder.pathItemHolder.searchRequest)) {
            for (Fragment fragment = getParentFragment(); fragment != null; fragment = fragment.getParentFragment()) {
                if (fragment instanceof FragmentSearchResult) {
                    ((FragmentSearchResult) fragment).onResult(count);
                    break;
                }
                if (fragment instanceof FragmentCatalogSearch) {
                    ((FragmentCatalogSearch) fragment).onResult(count);
                    break;
                }
            }
        }

        AQuery aq = new AQuery(holder.root);
        // Once a non-empty section has loaded, bSkipLoading stays set and later loads leave the
        // loading and message views alone.
        if (holder.bSkipLoading) return;
        if (count > 0) {
            holder.bSkipLoading = true;
            onGoneActivity(aq);
        } else {
            // An empty catalog hides the list and shows the message view, using the favorites text
            // when the page lists favorites; an empty non-catalog section leaves the loading frame
            // as it is.
            if (type == AdapterFactory.TYPE.CATALOG && count < 1) {
                onGoneActivity(aq);
                aq.id(R.id.lv_catalog_page_list).gone();
                if (holder.pathItemHolder.bFavorites) {
                    aq.id(R.id.tv_catalog_page_message).text(R.string.favorites_empty_list);
                }
                aq.id(R.id.tv_catalog_page_message).visible();
            }
        }
    }

    /**
     * Hook for hiding the loading indicator; subclasses can override it.
     */
    protected void onGoneActivity(AQuery aq) {
        aq.id(R.id.fr_loading).gone();
    }

    @Override
    public void tuneActionBar() {
    }

    /**
     * Stores the factory, and if an INFO_FULL adapter is already cached as a CatalogInfoAdapter,
     * replays onDataLoaded for it.
     */
    private void _resetListenerFactory(ListenerFactory factory) {
        Holder holder = _h();
        holder.factory = factory;
        if (holder.factory != null && holder.adapterFactory != null) {
            Adapter adapter = holder.adapterFactory.getCachedAdapter(AdapterFactory.TYPE.INFO_FULL.toString());
            if (adapter instanceof CatalogInfoAdapter) {
                onDataLoaded(AdapterFactory.TYPE.INFO_FULL, adapter);
            }
        }
    }

    /**
     * Creates the Holder on first use, so it also gives a new empty Holder after onDestroyView has
     * cleared it.
     */
    protected Holder _h() {
        if (null == m_holder) {
            m_holder = new Holder();
        }
        return m_holder;
    }

    /**
     * Asks the factory on every call instead of caching the listener, and returns null when no
     * factory has been set.
     */
    protected Listener _l() {
        return _h().factory == null ? null : _h().factory.getListener(this);
    }

    private void _tuneRootView() {
        Holder holder = _h();
        Preconditions.checkNotNull(holder.adapterFactory);
        final ComplexAdapter adapter = holder.adapterFactory.getComplexAdapter();
        AQuery aq = new AQuery(holder.root);

        // With more than one section (the photo and buttons header is present), the loading frame
        // is hidden at once instead of waiting for onDataLoaded.
        if (adapter.getAdaptersCount() > 1) {
            onGoneActivity(aq);
        }

        View listViewAsView = aq.id(R.id.lv_catalog_page_list).getView();
        if (listViewAsView instanceof OverscrollAwareListView) {
            final AbsListView listView = (AbsListView) listViewAsView;
            OverscrollAwareListView overscrollAwareList = (OverscrollAwareListView) listView;
            // Overscroll stretches a CatalogPhotoLayout that sits at the top of the list by the
            // negated delta, so a deltaY of -30 sets an addon height of 30.
            overscrollAwareList.setListener(new OverscrollAwareListView.Listener() {
                @Override
                public void onOverScroll(int deltaY) {
                    View child = listView.getChildAt(0);
                    if (child instanceof CatalogPhotoLayout) {
                        CatalogPhotoLayout layout = (CatalogPhotoLayout) child;
                        layout.setAddonHeight(-deltaY);
                    }
                }
            });

        }

        aq.id(R.id.lv_catalog_page_list).itemClicked(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Holder holder = _h();
                Object o = parent.getAdapter().getItem(position);
                // Only PathItem rows are forwarded; rows of any other type are ignored.
                if (o instanceof PathItem && holder.factory != null) {
                    Listener listener = _l();
                    if (listener != null) listener.onItemSelected((PathItem) o);
                }
            }
        }).scrolled(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // When scrolling stops, the stretched photo header returns to its normal
                    // height and the visible rows are redrawn.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        View child = view.getChildAt(0);
                        if (child instanceof CatalogPhotoLayout) {
                            CatalogPhotoLayout layout = (CatalogPhotoLayout) child;
                            layout.resetHeight();
                        }
                        view.invalidateViews();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        }).adapter(adapter);
    }

    /**
     * Posts the concrete subclass as the screen to the tracker each time the pager resumes this
     * page.
     */
    public void onResumeByPager() {
        Tools.gaTrackerPostScreen(getClass());
    }

    protected int getCatalogPageLayout() {
        return R.layout.fragment_catalog_page;
    }
}
