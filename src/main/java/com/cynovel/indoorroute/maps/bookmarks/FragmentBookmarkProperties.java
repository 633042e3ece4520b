/*
 * Shows one bookmark's photo and description, with actions to edit them, share, delete, or show
 * the place on the map. launch packs the Place into the fragment arguments, and onViewCreated
 * reads it back, sets the title and wires the edit buttons to MapBookmarksHandler.Editor. It also
 * subscribes to the Place, so later description and photo changes update the title and image. The
 * options menu is enabled only after a Place was found, so the menu handlers can use m_place.
 */
package com.cynovel.indoorroute.maps.bookmarks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;

public class FragmentBookmarkProperties extends FragmentBase {

    /**
     * Launches without a parent fragment, passing null to fragmentTransaction.
     */
    public static void launch(MapBookmarksHandler.Place p) {
        launch(null, p);
    }

    public static void launch(Fragment parent, MapBookmarksHandler.Place place) {
        // A null place launches nothing.
        if (place == null) return;
        final Bundle args = new Bundle();
        args.putParcelable(ARG.BOOKMARK_PLACE.toString(), place);
        args.putString("hello", "hello");
        MainActivity
                .fragmentTransaction(parent, new FragmentBookmarkProperties(), args, null);
    }

    /**
     * Set in onViewCreated from the arguments; it stays null if they hold no place, and then no
     * menu or listener is set up.
     */
    MapBookmarksHandler.Place m_place;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmark_properties, container, false);
    }

    /**
     * Keeps the screen in step with edits: a new description becomes the title and a new photo
     * path is reloaded; data-fetch events are ignored.
     */
    private MapBookmarksHandler.Place.Listener m_placeListener = new MapBookmarksHandler.Place.Listener() {
        @Override
        public void onDataFetch(boolean start) {
        }

        @Override
        public void onDescrChanged(String descr) {
            resetAbTitle(descr);
        }

        @Override
        public void onPhotoChanged(String photoPath) {
            loadImage(photoPath);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        m_place = (args == null || !args.containsKey(ARG.BOOKMARK_PLACE.toString())) ? null : (MapBookmarksHandler.Place) args
                .getParcelable(ARG.BOOKMARK_PLACE.toString());
        // Without a place the view stays unbound: no title, buttons, listener or options menu.
        if (m_place == null || view == null) return;

        String descr = m_place.getDescr();
        String photoPath = m_place.getPhotoPath();

        resetAbTitle(descr);
        setHasOptionsMenu(true);
        m_place.addListener(m_placeListener);

        final AQuery aq = new AQuery(view);

        aq.id(R.id.bt_bookmark_prop_change_descr).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapBookmarksHandler.Editor.changeDescription(FragmentBookmarkProperties.this, m_place);
            }
        });

        aq.id(R.id.bt_bookmark_prop_change_photo).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapBookmarksHandler.Editor.changePhoto(FragmentBookmarkProperties.this, m_place);
            }
        });

        loadImage(photoPath);
    }

    /**
     * Looks up the image views in this fragment's view. The image width is the smaller screen
     * dimension.
     */
    private void loadImage(String photoPath) {
        // Uses getView() because this also runs later from the place listener, not only from
        // onViewCreated.
        final AQuery aq = new AQuery(getView());

        new AQueryHelper(aq, aq.id(R.id.iv_bookmark_photo).getImageView(), photoPath)
                .failDrawable(R.drawable.placeholder_big)
                .failView(R.id.tv_bookmark_no_photo, false)
                .progress(R.id.pb_bookmark_photo)
                .width(Utils.minScreenSize())
                .loadImage();
    }

    @Override
    public void onCreateOptionsMenu(Menu itemsMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_bookmar_properties_menu, itemsMenu);

        // The send item's submenu is filled from the shared share menu, then the share helper is
        // attached to the whole menu.
        Menu shareMenu = itemsMenu.findItem(R.id.menu_bookmark_send).getSubMenu();

        inflater.inflate(R.menu.share, shareMenu);

        MapBookmarksHandler.Editor.createShareInfoHelper(getActivity(), m_place).attachMenu(itemsMenu);

        super.onCreateOptionsMenu(itemsMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_bookmark_delete:
                MapBookmarksHandler.Editor.requestDeleteBookmark(this, m_place, true);
                break;
            // Both show-on-map items open the map at the bookmark's point, labelled with its
            // description.
            case R.id.menu_show_on_map:
            case R.id.menu_show_on_map_sec:
                FragmentMap.launchWithHotpoint(this, m_place.getDescr(), m_place.getIRPoint());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
