/*
 * Drives the catalog, favourites, comments, actions and events, messenger, newsfeed and business
 * programme screens end to end under Robolectric, reaching each from the main menu of a launch for
 * object "office" with the user agreement already accepted. The static helpers chain together:
 * open launches and taps a tile, shown returns the fragment in the stub container, page waits for
 * the current pager page's list to fill, texts renders each adapter row to read one text field,
 * and tap clicks a row by its title. Results are checked both in the views and in the test API
 * server's stored state through AppLauncher.api. Web pages the app loads are sent to that server
 * by pagesOnTheStandIn, which runs before the screen that loads them opens.
 */
package com.cynovel.indoorroute.app;

import static com.cynovel.indoorroute.app.AppLauncher.api;
import static com.cynovel.indoorroute.app.AppLauncher.await;
import static com.cynovel.indoorroute.app.AppLauncher.idle;
import static com.cynovel.indoorroute.app.AppLauncher.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cynovel.indoorroute.app.catalog.CatalogPager;
import com.cynovel.indoorroute.utils.Tools;

import com.androidquery.callback.AjaxCallback;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The content screens from the main menu against the API stand-in, as a new user uses them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentTest {

    /**
     * Stores the agreement as accepted before the launch; tile may be a view id such as
     * R.id.bt_catalog or a string resource such as R.string.drawer_menu_news, and every touchable
     * on the menu whose id matches or whose label equals that string is clicked.
     */
    static MainActivity open(int tile) throws Exception {
        Tools.getSharedPreferences().edit().putBoolean(Tools.getString(R.string.setting_agreement_accepted), true).apply();
        MainActivity main = (MainActivity) launch("office");
        for (View v : shown(main).getView().getTouchables()) // a tile by its id or its label
            if (v.getId() == tile || v instanceof TextView && ((TextView) v).getText().toString().equals(main.getString(tile)))
                v.performClick();
        // Drains the main looper so the tile's fragment transaction has run before callers look up
        // the shown fragment.
        idle();
        return main;
    }

    /**
     * Robolectric's record of the activity's options menu, used to fire action-bar items by id.
     */
    static Menu menu(MainActivity main) {
        return shadowOf(main).getOptionsMenu();
    }

    /**
     * The fragment the menu or the last transaction put in the stub container, the screen the user
     * now sees.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.stub);
    }

    /** The list of the catalog's current page once it has loaded n rows. */
    static ListView page(MainActivity main, int n) throws Exception {
        // Takes the fragment of the pager's current item from its CatalogPager, so after each tap
        // this follows the page the catalog moved to.
        ViewPager pager = shown(main).getView().findViewById(R.id.pager);
        Fragment page = ((CatalogPager) pager.getAdapter()).getItem(pager.getCurrentItem());
        ListView list = page.getView().findViewById(R.id.lv_catalog_page_list);
        // Using >= lets the wait pass as soon as n rows exist, even while more are still loading.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
        return list;
    }

    static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // Each row is built afresh with no recycled view, and rows without the id give null, so
        // the result stays index-aligned with the adapter; the comments page, for example, yields
        // null for its photo, buttons and star rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row == null ? null : row.findViewById(id);
            out.add(t == null ? null : t.getText().toString());
        }
        return out;
    }

    /**
     * Fails with the current titles in the message when name is absent; otherwise clicks the first
     * row with that title and lets the navigation settle.
     */
    static void tap(ListView list, String name) {
        List<String> names = texts(list, R.id.tv_good_item_title);
        assertTrue(names + "", names.contains(name));
        shadowOf(list).performItemClick(names.indexOf(name));
        idle();
    }

    /** Catalog, Shops, Books & Co: the item's page. */
    static ListView item(MainActivity main) throws Exception {
        // Each level waits for enough rows before tapping: two top categories, five shops, then at
        // least three rows for the item.
        tap(page(main, 2), "Shops");
        tap(page(main, 5), "Books & Co");
        return page(main, 3);
    }

    @Test
    public void theCatalogOpensCategoriesPageByPageThenAnItemsPageAndSearchesByTextAndMapArea() throws Exception {
        MainActivity main = open(R.id.bt_catalog);
        // The top level of the catalog shows its two categories.
        ListView root = page(main, 2);
        assertEquals(List.of("Shops", "Cafes"), texts(root, R.id.tv_good_item_title));
        tap(root, "Shops");
        ListView shops = page(main, 5); // two pages of the stand-in's four, sorted by name as Shops asks
        assertEquals(List.of("Apple Tree", "Books & Co", "Map Corner", "Shoe Box", "Toy Town"), texts(shops, R.id.tv_good_item_title));
        tap(shops, "Books & Co");
        // On the item page row 0 carries the photo title, and row 2 the property title and the
        // description web view.
        ListView item = page(main, 3);
        assertEquals("Books & Co", texts(item, R.id.tv_catalog_page_photo_title).get(0));
        View info = item.getAdapter().getView(2, null, item);
        assertEquals("Books & Co", ((TextView) info.findViewById(R.id.tv_catalog_item_property_title)).getText().toString());
        // The description is loaded as HTML data with a base URL; the pattern accepts any head
        // before the body and trailing whitespace.
        assertTrue(shadowOf((WebView) info.findViewById(R.id.tv_catalog_item_property_descr)).getLastLoadDataWithBaseURL().data
                .matches("<html>.*<body><p>Books, maps and guides, 100% paper.</p></body></html>\\s*"));
        Bundle kept = new Bundle(); // the pages as the catalog keeps them, parcelled as when a killed app comes back
        ((CatalogPager) ((ViewPager) shown(main).getView().findViewById(R.id.pager)).getAdapter()).saveState(kept);
        // Position 0 must be set before readBundle, or the read would start after the data just
        // written.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(kept);
        parcel.setDataPosition(0);
        // A fresh pager built from the read Bundle must restore the page stack, so its pages 1 and
        // 2 name the category and the item opened above.
        CatalogPager back = new CatalogPager(shown(main).getChildFragmentManager(), parcel.readBundle(getClass().getClassLoader()));
        assertEquals(Arrays.asList("Shops", "Books & Co"), Arrays.asList(back.getPageTitle(1), back.getPageTitle(2)));

        main.doSearch("maps"); // the search bar's call
        idle();
        // The text search's results replace the shown screen; two rows match.
        assertEquals(List.of("Books & Co", "Map Corner"), texts(page(main, 2), R.id.tv_good_item_title));

        MainActivity.fragmentTransaction(shown(main), new FragmentSearchResult(), FragmentSearchResult.createSearchArguments(2), null); // a map area's search
        idle();
        // The map-area search for area 2 returns three places, checked in the order the list shows
        // them, which is not sorted by name.
        assertEquals(List.of("Bean Bar", "Toy Town", "Apple Tree"), texts(page(main, 3), R.id.tv_good_item_title));
    }

    @Test
    public void anItemIsAddedToTheFavouritesListedThereAndRemoved() throws Exception {
        MainActivity main = open(R.id.bt_catalog);
        item(main);
        // Waits for the add item to become visible on the options menu before firing it, as a user
        // could only tap it then.
        await(() -> menu(main).findItem(R.id.menu_favorites_add).isVisible());
        menu(main).performIdentifierAction(R.id.menu_favorites_add, 0);
        await(() -> main.getString(R.string.goods_item_fav_add_succ).equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps favourites per object and device under "office/" plus the MAC; this
        // live list object is checked again after the removal.
        List<String> favourites = api.favorites.get("office/" + Tools.myMac());
        // The item's id on the server is 11, the same key the comments test reads under office/11.
        assertEquals(List.of("11"), favourites);
        menu(main).performIdentifierAction(R.id.ab_menu_favorites, 0);
        idle();
        // The favourites screen lists the single saved item.
        assertEquals(List.of("Books & Co"), texts(page(main, 1), R.id.tv_good_item_title));

        // Back returns to the item page, where the remove item is now offered.
        main.onBackPressed();
        idle();
        await(() -> menu(main).findItem(R.id.menu_favorites_remove).isVisible());
        menu(main).performIdentifierAction(R.id.menu_favorites_remove, 0);
        await(() -> main.getString(R.string.goods_item_fav_rem_succ).equals(ShadowToast.getTextOfLatestToast()));
        // The list object fetched above is now empty, so the server removed the id from the same
        // stored list.
        assertTrue(favourites.isEmpty());
        menu(main).performIdentifierAction(R.id.ab_menu_favorites, 0);
        idle();
        // Reopening favourites reads its first pager page directly, because page(main, 0) would
        // pass before anything loaded; the loading view going GONE is awaited along with an empty
        // adapter.
        ViewPager pager = shown(main).getView().findViewById(R.id.pager);
        View list = ((CatalogPager) pager.getAdapter()).getItem(0).getView();
        await(() -> list.findViewById(R.id.fr_loading).getVisibility() == View.GONE // loaded, its stored copy first
                && ((ListView) list.findViewById(R.id.lv_catalog_page_list)).getAdapter().getCount() == 0);
    }

    @Test
    public void anItemsCommentsAreListedAndARatingIsSentWithACommentAfterSigningIn() throws Exception {
        MainActivity main = open(R.id.bt_catalog);
        ListView item = item(main);
        // Row 1 of the item page holds the buttons; its comments button switches the list to
        // comments.
        item.getAdapter().getView(1, null, item).findViewById(R.id.bt_page_comments).performClick();
        idle();
        // The list grows to five rows once the comments arrive.
        await(() -> item.getAdapter().getCount() == 5);
        assertEquals(Arrays.asList(null, null, null, "Ann Lee", "Bob Ray"), texts(item, R.id.tv_author)); // photo, buttons, my stars, theirs
        // Row 4 is the second existing comment.
        assertEquals("Friendly staff.", texts(item, R.id.tv_comment).get(4));
        // Row 2 holds this user's own rating bar.
        RatingBar mine = item.getAdapter().getView(2, null, item).findViewById(R.id.rb_whole_item_stars);
        mine.getOnRatingBarChangeListener().onRatingChanged(mine, 4, true); // a touch on the stars
        idle();
        // Confirms the rating in the chooser dialog that the rating change opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_chooser_ok).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK's sign-in
        // Signing in completes asynchronously, so the test waits until the latest dialog is the
        // comment form.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_comment) != null);
        Dialog comment = ShadowDialog.getLatestDialog();
        ((TextView) comment.findViewById(R.id.et_comment)).setText("Found the map I wanted.");
        comment.findViewById(R.id.bt_comment_send).performClick();
        // Sending adds a sixth row for the new comment.
        await(() -> item.getAdapter().getCount() == 6);
        assertEquals(main.getString(R.string.comment_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("Elena Kuznetsova", texts(item, R.id.tv_author).get(5)); // the stand-in's OK member
        assertEquals("Found the map I wanted.", texts(item, R.id.tv_comment).get(5));
        assertEquals(main.getString(R.string.comment_approve_pending), texts(item, R.id.tv_comment_status).get(5));
        // The two existing comments sit at indexes 0 and 1 of the server's list for office/11, so
        // the new one is at index 2, stored with rating 4 as text.
        assertEquals("4", api.comments.get("office/11").get(2).getString("rating"));
    }

    /** The title and text the first page's "more" button shows, once the pager holds n pages. */
    static String firstOf(MainActivity main, int n) throws Exception {
        // Waits for the pager to hold exactly n pages and for a more-info button to exist, then
        // for the banner to be a visible bitmap before opening the details.
        ViewPager pager = shown(main).getView().findViewById(R.id.pager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == n && pager.findViewById(R.id.bt_more_info) != null);
        ImageView banner = pager.findViewById(R.id.iv_action_banner);
        await(() -> banner.getDrawable() instanceof BitmapDrawable && banner.getVisibility() == View.VISIBLE); // the stand-in's placeholder
        pager.findViewById(R.id.bt_more_info).performClick();
        idle();
        // Builds "title: text", adding " +QR" when the dialog shows its code image, so one string
        // checks all three.
        Dialog d = ShadowDialog.getLatestDialog();
        String shown = ((TextView) d.findViewById(R.id.tv_title_code)).getText() + ": " + ((TextView) d.findViewById(R.id.tv_descr_code)).getText()
                + (d.findViewById(R.id.iv_code).getVisibility() == View.VISIBLE ? " +QR" : "");
        // Closes the dialog so the next screen opens with nothing over it.
        d.dismiss();
        return shown;
    }

    @Test
    public void actionsAndEventsPageTheirOwnKindAndShowTheirDetails() throws Exception {
        // The central tile opens the actions: two pages, the first with a QR code.
        MainActivity main = open(R.id.bt_central);
        assertEquals("Two books for one: Take two books, pay for one. +QR", firstOf(main, 2));
        // Back from the actions, the events button opens events: one page, whose details show no
        // code image.
        main.onBackPressed();
        main.findViewById(R.id.bt_events).performClick();
        idle();
        assertEquals("Map reading evening: Learn to read old maps.", firstOf(main, 1));
    }

    @Test
    public void aMessageIsSentToTheDeskAndShownInTheThread() throws Exception {
        // The settings tile's screen has the messenger button, which opens the thread with one
        // greeting from the desk.
        MainActivity main = open(R.id.iv_main_menu_settings);
        main.findViewById(R.id.bt_profile_messenger).performClick();
        idle();
        ListView thread = shown(main).getView().findViewById(R.id.lv_messages);
        await(() -> thread.getAdapter() != null && thread.getAdapter().getCount() == 1);
        ((TextView) main.findViewById(R.id.et_message)).setText("Where is the lift?");
        // An 8 by 8 PNG written to a temp file is the photo the picker returns; its bytes are
        // later compared with what the server stored.
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        main.findViewById(R.id.iv_message_photo_add).performClick(); // the picker, answered with a photo
        // Answers the picker activity the photo button started with RESULT_OK and the file's URI
        // as data.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        main.findViewById(R.id.bt_message_send).performClick();
        // The second row is the sent question, and sending also clears the input.
        await(() -> thread.getAdapter().getCount() == 2);
        assertEquals(main.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) main.findViewById(R.id.et_message)).getText().toString());
        assertEquals(List.of("Hello! Write to us here: we answer within a day.", "Where is the lift?"), texts(thread, R.id.tv_message_text));
        // The server holds the uploaded photo under office/2, byte for byte equal to the file.
        assertArrayEquals(Files.readAllBytes(png.toPath()), api.photos.get("office/2"));
        assertEquals(View.VISIBLE, thread.getAdapter().getView(1, null, thread).findViewById(R.id.iv_message_photo).getVisibility());
        List<String> titles = texts(thread, R.id.tv_message_title);
        // Titles start with the answer label for the desk's message and with the question label
        // for the user's.
        assertTrue(titles + "", titles.get(0).startsWith(main.getString(R.string.message_answer)) && titles.get(1).startsWith(main.getString(R.string.message_question)));
    }

    /** The app's web calls (AQuery) to the placeholder host of its page addresses go to the stand-in. */
    static void pagesOnTheStandIn() throws Exception {
        AppLauncher.startServer(); // its trust first
        // Wraps Apache's default TLS socket factory and installs the wrapper for AQuery through
        // AjaxCallback.setSSF.
        SSLSocketFactory tls = SSLSocketFactory.getSocketFactory();
        AjaxCallback.setSSF(new LayeredSocketFactory() {
            // Socket creation and the secure check delegate unchanged; only connectSocket rewrites
            // the target.
            public Socket createSocket() throws IOException {
                return tls.createSocket();
            }

            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                return tls.createSocket(s, host, port, autoClose);
            }

            public Socket connectSocket(Socket s, String host, int port, InetAddress local, int localPort, HttpParams params) throws IOException {
                // Only connections to the host of the newsfeed base URL are redirected, to
                // localhost and the port after the colon of AppLauncher.host, which must be in
                // name:port form; other hosts and ports pass through unchanged.
                boolean placeholder = host.equals(Uri.parse(Tools.getString(R.string.newsfeed_base_url)).getHost());
                return tls.connectSocket(s, placeholder ? "localhost" : host, placeholder ? Integer.parseInt(AppLauncher.host.split(":")[1]) : port, local, localPort, params);
            }

            public boolean isSecure(Socket s) {
                return tls.isSecure(s);
            }
        });
    }

    /** Taps the row titled so in a feed list; returns the body of the page the web view then opens, from the stand-in. */
    static String openRow(MainActivity main, ListView list, int titleId, String title) throws Exception {
        // Clicks the first row whose title view reads title.
        shadowOf(list).performItemClick(texts(list, titleId).indexOf(title));
        idle();
        // The app opens the row in the content web view; its last loaded URL is then fetched again
        // from the test server.
        String url = shadowOf((WebView) shown(main).getView().findViewById(R.id.wv_content)).getLastLoadedUrl();
        // Swaps the URL's host for AppLauncher.host, which brings the server's port with it;
        // String.replace changes every occurrence of the host text, not only the authority.
        try (InputStream page = new URL(url.replace(Uri.parse(url).getHost(), AppLauncher.host)).openStream()) {
            return new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theNewsfeedListsTheNewsAndOpensOne() throws Exception {
        // Redirection is installed before the screen opens.
        pagesOnTheStandIn();
        MainActivity main = open(R.string.drawer_menu_news);
        ListView news = shown(main).getView().findViewById(R.id.lv_newsfeed);
        // Two news rows, checked by title and by their formatted dates.
        await(() -> news.getAdapter().getCount() == 2);
        assertEquals(List.of("New map corner opens", "Longer hours in December"), texts(news, R.id.tv_newsfeed_item_title));
        assertEquals(List.of("Mar 5, 2026", "Dec 1, 2026"), texts(news, R.id.tv_newsfeed_item_date));
        // The first story's page, fetched from the server, holds its body text.
        assertTrue(openRow(main, news, R.id.tv_newsfeed_item_title, "New map corner opens").contains("Maps and globes on the ground floor."));
    }

    @Test
    public void theBusinessProgrammeListsEventsByDayAndOpensOneWithAReminder() throws Exception {
        pagesOnTheStandIn();
        MainActivity main = open(R.string.drawer_menu_business_program);
        ListView program = shown(main).getView().findViewById(R.id.lv_newsfeed);
        // Five rows: day headers and events interleaved.
        await(() -> program.getAdapter().getCount() == 5);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            View row = program.getAdapter().getView(i, null, program);
            // A header row is a bare TextView and is read as is; an event row is read as "title
            // begin-end".
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : ((TextView) row.findViewById(R.id.tv_bprog_title)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tv_bprog_begin)).getText() + "-" + ((TextView) row.findViewById(R.id.tv_bprog_end)).getText());
        }
        assertEquals(List.of("Mar 10, 2026", "Welcome coffee 09:00-09:30", "Opening talk 09:30-10:00", "Mar 11, 2026", "Map workshop 14:00-15:30"), rows);
        // After an event is opened, the add-reminder item fires a calendar insert intent.
        assertTrue(openRow(main, program, R.id.tv_bprog_title, "Opening talk").contains("Programme event: talk."));
        menu(main).performIdentifierAction(R.id.ab_menu_add_reminder, 0);
        Intent reminder = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, reminder.getAction());
        assertEquals("Opening talk", reminder.getStringExtra("title"));
        // The reminder spans the event: 09:30 to 10:00 is 30 minutes, 1,800,000 ms between
        // beginTime and endTime.
        assertEquals(30 * 60000, reminder.getLongExtra("endTime", 0) - reminder.getLongExtra("beginTime", 0));
    }
}
