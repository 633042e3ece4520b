/*
 * Lists saved bookmarks with a multi-select mode for deleting them. The selection lives in
 * mSelected as adapter positions, and setItemChecked is where it changes. That method starts the
 * contextual action mode on the first selection, keeps the count in its title and finishes it when
 * the set becomes empty. BookmarksAdapter mirrors MapBookmarksHandler through its listener
 * callbacks, and each notifyDataSetChanged also runs an observer that swaps the list for an
 * empty-state text. Tapping a row opens its properties unless an action mode is open, in which
 * case the tap toggles that row.
 */
package com.cynovel.indoorroute.maps.bookmarks;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.dialog.DialogSimple;
import com.cynovel.indoorroute.maps.bookmarks.MapBookmarksHandler.Place;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.Tools;
import com.indoorroute.redsquare.R;

import java.util.ArrayList;
import java.util.HashSet;

public class FragmentBookmarkList extends FragmentBase {
    private View m_root;
    private ListView mListView;

    /**
     * Contextual action bar shown while at least one bookmark is selected; delete is its only
     * handled item.
     */
    class ModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = new MenuInflater(getActivity());
            inflater.inflate(R.menu.fragment_bookmar_list_actionmode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Deletion waits for confirmation. The selected positions go to the handler, then
                // finishing the mode clears the selection through onDestroyActionMode.
                case R.id.menu_bookmarklist_delete:
                    new DialogSimple()
                            .confirmed(new Runnable() {

                                @Override
                                public void run() {
                                    ListView lv = _lv();
                                    // Skips the deletion if the view was destroyed while the
                                    // dialog was open.
                                    if (lv == null) return;

                                    final MapBookmarksHandler instance = MapBookmarksHandler.getInstance();
                                    instance.removeFavoritePlaces(mSelected.toArray(new Integer[0]));
                                    mode.finish();
                                }
                            })
                            .title(R.string.dlg_delete_title)
                            .descr(R.string.dlg_bookmark_list_delete)
                            .show(getFragmentManager());
                    break;
                default:
                    return true;
            }
            return true;
        }

        /**
         * Runs however the mode ends (after delete, on back, or when the last row is unchecked),
         * so the field and the selection are both reset here.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            clearChecked();
        }
    }

    private ActionMode mActionMode;

    /**
     * Adapter positions of the selected rows; getView copies this set into the ListView's own
     * checked state.
     */
    private HashSet<Integer> mSelected = new HashSet<Integer>();

    class BookmarksAdapter extends BaseAdapter implements MapBookmarksHandler.Listener {

        public class ViewHolder {
            public ImageView icon;
            public TextView text;
            public TextView textDate;
            public CheckBox checkbox;
        }

        /**
         * Null until first access; the list starts empty and then changes only through the added
         * and removed callbacks.
         */
        private ArrayList<Place> m_list;

        /**
         * Registers the adapter with the handler once, on whichever method the ListView calls
         * first.
         */
        private void tryInit() {
            if (m_list != null) return;

            m_list = new ArrayList<>();
            MapBookmarksHandler.getInstance().addListener(this);
        }

        @Override
        public int getCount() {
            tryInit();
            return m_list.size();
        }

        @Override
        public Object getItem(int position) {
            tryInit();
            return m_list.get(position);
        }

        /**
         * Ids are positions, so an id follows the row rather than the bookmark.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {
            tryInit();

            final Place place = m_list.get(position);
            // A null entry in the list is treated as an error rather than drawn as an empty row.
            if (place == null) throw new IllegalStateException("wrong position");

            final ViewHolder holder;

            if (v == null) {
                v = View.inflate(getActivity(), R.layout.fragment_bookmarks_list_item, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.iv_bookmark_listitem_icon);
                holder.text = (TextView) v.findViewById(R.id.iv_bookmark_listitem_text);
                holder.textDate = (TextView) v.findViewById(R.id.tv_bookmark_listitem_date);
                holder.checkbox = (CheckBox) v.findViewById(R.id.cb_bookmark_listitem_select);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            AQuery aq = new AQuery(v);

            aq.id(holder.text).text(place.getDescr());
            aq.id(holder.textDate).text(Tools.formatTimeStamp(place.getTimestamp()));

            // The click listener is set on every bind because a recycled row may now show a
            // different position.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemChecked(position, !isItemChecked(position));
                }
            });

            boolean checked = isItemChecked(position);
            holder.checkbox.setChecked(checked);

            String photoPath = place.getPhotoPath();
            new AQueryHelper(aq, holder.icon, photoPath)
                    .width(Tools.getResources()
                            .getDimensionPixelSize(R.dimen.thumb_80))
                    .loadImage();

            final ListView lv = (ListView) parent;
            // Keeps the ListView's choice state equal to mSelected, which is the source of truth.
            lv.setItemChecked(position, isItemChecked(position));

            return v;
        }


        @Override
        public void commit() {
            // The added and removed callbacks change the list without redrawing; commit is where
            // the ListView is told to refresh.
            notifyDataSetChanged();
        }

        @Override
        public void begin() {
        }

        @Override
        public void added(Place place, boolean sync) {
            m_list.add(place);
        }

        @Override
        public void removed(Place place) {
            m_list.remove(place);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        resetAbTitle(R.string.menu_show_bookmarks_list_title);

        m_root = inflater.inflate(R.layout.fragment_bookmarks_list, null);

        // adapter
        final BookmarksAdapter adapter = new BookmarksAdapter();

        // Runs on each notifyDataSetChanged and shows the empty text instead of the list when
        // there are no bookmarks; m_root is null after onDestroyView, so it does nothing then.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (m_root == null) return;

                AQuery aq = new AQuery(m_root);
                if (adapter.getCount() < 1) {
                    aq.id(R.id.tv_bookmark_list_empty).visible();
                    aq.id(R.id.lv_bookmarks).gone();
                } else {
                    aq.id(R.id.tv_bookmark_list_empty).gone();
                    aq.id(R.id.lv_bookmarks).visible();
                }
            }
        });

        mListView = (ListView) m_root.findViewById(R.id.lv_bookmarks);

        mListView.setAdapter(adapter);

        // Multiple-choice mode lets the ListView mark several rows at once, while mSelected still
        // drives what is selected.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = _lv();
                if (lv == null) return;

                // With an action mode open, a tap toggles the row; otherwise any leftover
                // selection is cleared and the bookmark's properties screen opens.
                if (mActionMode != null) {
                    setItemChecked(position, !isItemChecked(position));
                } else {
                    clearChecked();
                    Place place = (Place) lv.getAdapter().getItem(position);
                    FragmentBookmarkProperties.launch(FragmentBookmarkList.this, place);
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = _lv();
                if (lv == null)
                    return true;
                // A long press toggles the row, which starts the action mode on the first
                // selection; returning true consumes the press.
                setItemChecked(position, !isItemChecked(position));
                return true;
            }
        });
        return m_root;
    }

    private boolean isItemChecked(int position) {
        return mSelected.contains(position);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns the cached list or looks it up again from m_root; null once the view is destroyed.
     */
    private ListView _lv() {
        if (mListView != null)
            return mListView;
        if (m_root == null)
            return null;
        return mListView = (ListView) m_root.findViewById(R.id.lv_bookmarks);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so callbacks arriving after destruction find null and skip
        // their work.
        m_root = mListView = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Bookmark changes made on this screen are saved when it stops.
        MapBookmarksHandler.getInstance().saveState();
    }

    private void notifyDataSetChanged() {
        BookmarksAdapter adapter = mListView == null ? null : (BookmarksAdapter) mListView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Clears both the ListView choices and mSelected, then redraws so the checkboxes update; it
     * does not finish the action mode.
     */
    public void clearChecked() {
        ListView lv = _lv();
        if (lv != null)
            lv.clearChoices();
        mSelected.clear();
        notifyDataSetChanged();
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            mSelected.add(position);
        } else {
            mSelected.remove(position);
        }

        // An empty selection ends the action mode and returns without a redraw, leaving
        // onDestroyActionMode to clear and redraw. Example: unchecking the only selected row
        // empties the set, finish() runs, and onDestroyActionMode calls clearChecked.
        if (mSelected.isEmpty()) {
            if (mActionMode != null)
                mActionMode.finish();
            return;
        }
        if (mActionMode == null) {
            // The first selection starts the mode; the title then shows mSelected.size(), e.g. 3
            // for three selected rows.
            mActionMode = getActivity().startActionMode(new ModeCallback());
        }
        mActionMode.setTitle(getString(R.string.bookmark_list_actionmode_title_selected, mSelected.size()));
        notifyDataSetChanged();
    }

}
