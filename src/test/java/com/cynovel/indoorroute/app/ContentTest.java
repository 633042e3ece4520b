package com.cynovel.indoorroute.app;

import static com.cynovel.indoorroute.app.AppLauncher.api;
import static com.cynovel.indoorroute.app.AppLauncher.await;
import static com.cynovel.indoorroute.app.AppLauncher.idle;
import static com.cynovel.indoorroute.app.AppLauncher.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cynovel.indoorroute.app.catalog.CatalogPager;
import com.cynovel.indoorroute.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The content screens from the main menu against the API stand-in, as a new user uses them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentTest {

    static MainActivity open(int tile) throws Exception {
        Tools.getSharedPreferences().edit().putBoolean(Tools.getString(R.string.setting_agreement_accepted), true).apply();
        MainActivity main = (MainActivity) launch("office");
        main.findViewById(tile).performClick();
        idle();
        return main;
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.stub);
    }

    /** The list of the catalog's current page once it has loaded n rows. */
    static ListView page(MainActivity main, int n) throws Exception {
        ViewPager pager = shown(main).getView().findViewById(R.id.pager);
        Fragment page = ((CatalogPager) pager.getAdapter()).getItem(pager.getCurrentItem());
        ListView list = page.getView().findViewById(R.id.lv_catalog_page_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
        return list;
    }

    static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row == null ? null : row.findViewById(id);
            out.add(t == null ? null : t.getText().toString());
        }
        return out;
    }

    static void tap(ListView list, String name) {
        List<String> names = texts(list, R.id.tv_good_item_title);
        assertTrue(names + "", names.contains(name));
        shadowOf(list).performItemClick(names.indexOf(name));
        idle();
    }

    /** Catalog, Shops, Books & Co: the item's page. */
    static ListView item(MainActivity main) throws Exception {
        tap(page(main, 2), "Shops");
        tap(page(main, 5), "Books & Co");
        return page(main, 3);
    }

    @Test
    public void theCatalogOpensCategoriesPageByPageThenAnItemsPageAndSearchesByText() throws Exception {
        MainActivity main = open(R.id.bt_catalog);
        ListView root = page(main, 2);
        assertEquals(List.of("Shops", "Cafes"), texts(root, R.id.tv_good_item_title));
        tap(root, "Shops");
        ListView shops = page(main, 5); // two pages of the stand-in's four, sorted by name as Shops asks
        assertEquals(List.of("Apple Tree", "Books & Co", "Map Corner", "Shoe Box", "Toy Town"), texts(shops, R.id.tv_good_item_title));
        tap(shops, "Books & Co");
        ListView item = page(main, 3);
        assertEquals("Books & Co", texts(item, R.id.tv_catalog_page_photo_title).get(0));
        View info = item.getAdapter().getView(2, null, item);
        assertEquals("Books & Co", ((TextView) info.findViewById(R.id.tv_catalog_item_property_title)).getText().toString());
        assertTrue(shadowOf((WebView) info.findViewById(R.id.tv_catalog_item_property_descr)).getLastLoadDataWithBaseURL().data
                .matches("<html>.*<body><p>Books, maps and guides, 100% paper.</p></body></html>\\s*"));

        main.doSearch("maps"); // the search bar's call
        idle();
        assertEquals(List.of("Books & Co", "Map Corner"), texts(page(main, 2), R.id.tv_good_item_title));
    }

    @Test
    public void anItemIsAddedToTheFavouritesListedThereAndRemoved() throws Exception {
        MainActivity main = open(R.id.bt_catalog);
        item(main);
        Menu menu = shadowOf(main).getOptionsMenu();
        await(() -> menu.findItem(R.id.menu_favorites_add).isVisible());
        menu.performIdentifierAction(R.id.menu_favorites_add, 0);
        await(() -> main.getString(R.string.goods_item_fav_add_succ).equals(ShadowToast.getTextOfLatestToast()));
        List<String> favourites = api.favorites.get("office/" + Tools.myMac());
        assertEquals(List.of("11"), favourites);
        await(() -> menu.findItem(R.id.menu_favorites_remove).isVisible());
        menu.performIdentifierAction(R.id.ab_menu_favorites, 0);
        idle();
        assertEquals(List.of("Books & Co"), texts(page(main, 1), R.id.tv_good_item_title));

        main.onBackPressed();
        idle();
        menu.performIdentifierAction(R.id.menu_favorites_remove, 0);
        await(() -> main.getString(R.string.goods_item_fav_rem_succ).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(favourites.isEmpty());
        await(() -> menu.findItem(R.id.menu_favorites_add).isVisible());
    }
}
