/*
 * Tests CatalogListingAdapter's paging and JSON cache against a JDK HttpServer on a free loopback
 * port. answer() serves MAX_RESULTS goods per request from the goods list, logs each query in
 * requests, and replies with the current status. Retrievals listens to the adapter's retriever
 * callbacks; its semaphore lets a test block until a load or refresh ends. The tests check that
 * pages append in order, that items found by id match their positions, that sparse items still
 * load, that refresh replaces rows, and that the stored copy survives a stopped or failing server.
 */
package com.cynovel.indoorroute.app.catalog.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Adapter;

import com.cynovel.cache.jsondb.AbstractCachedJsonArrayAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The goods lists rest on the JSON cache: pages come from a goods-list server on loopback that
 * pages its list by start-index, as the catalog's adapter asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogListingCacheTest {

	/**
	 * A page size of 2: five goods take the requests start 0, 2 and 4, and the last page holds one
	 * item.
	 */
	private static final int MAX_RESULTS = 2;

	private HttpServer server;
	private final List<String> goods = new CopyOnWriteArrayList<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because a test writes it while the server thread reads it.
	 */
	private volatile int status = 200;
	private Activity activity;

	@Before
	public void setUp() throws IOException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api_v1/getGoodsList", this::answer);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** One page of the goods list: MAX_RESULTS items from start-index on. */
	private void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		requests.add(query);
		Matcher m = Pattern.compile("start-index=(\\d+)").matcher(query);
		// A query without start-index is served from index 0.
		int start = m.find() ? Integer.parseInt(m.group(1)) : 0;
		StringBuilder page = new StringBuilder();
		// Serves indexes start to min(start + 2, size) - 1: with five goods and start 4, only
		// index 4; with start past the end, an empty goods array.
		for (int i = start; i < Math.min(start + MAX_RESULTS, goods.size()); i++) {
			page.append(page.length() == 0 ? "" : ",").append(goods.get(i));
		}
		byte[] body = ("{\"category_id\":\"0\",\"sort\":\"pos\",\"start-index\":\"" + start + "\",\"max-results\":\""
				+ MAX_RESULTS + "\",\"goods\":[" + page + "]}").getBytes(StandardCharsets.UTF_8);
		// The chosen status goes out with the same body, so a 500 still carries a well-formed
		// page.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void putGoods(String... names) {
		goods.clear();
		for (int i = 0; i < names.length; i++) {
			// Each name becomes item "g" + name, with item_id and pos equal to its 1-based index
			// and two areas; the goods list is cleared first.
			goods.add("{\"ID\":\"g" + names[i] + "\",\"item_id\":\"" + (i + 1) + "\",\"name\":\"" + names[i]
					+ "\",\"pos\":\"" + (i + 1) + "\",\"has_childs\":\"0\",\"areas\":[\"0\",\"2\"]}");
		}
	}

	private String url() {
		// The base URL carries no start-index; the adapter appends "&start-index=N" for each later
		// page.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api_v1/getGoodsList?id=obj&lang=en&s=pos";
	}

	/** Hears when each retrieval ends and what error it had. */
	private static class Retrievals implements AbstractCachedJsonArrayAdapter.IRetrieverHandler {
		/**
		 * Starts with no permits; one permit is released each time a retrieval ends.
		 */
		final Semaphore ended = new Semaphore(0);
		/**
		 * Keeps the last error reported and is never reset, so a test needing a clean state uses a
		 * fresh Retrievals.
		 */
		volatile Exception error;

		@Override
		public void onRetrieverStarted(boolean running, Adapter adapter) {
			// The callback fires with running false when a retrieval finishes; only that case
			// counts as ended.
			if (!running) {
				ended.release();
			}
		}

		@Override
		public void onRetrieverError(Exception e, Adapter adapter) {
			error = e;
		}

		void await() throws InterruptedException {
			// Idling the main looper before waiting lets the start of the retrieval run; idling
			// after lets posted updates land. One permit is used per call, and after 20 seconds
			// the assertion fails.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("retrieval ended", ended.tryAcquire(20, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private CatalogListingAdapter load(Retrievals retrievals) throws InterruptedException {
		// The constructor starts the first retrieval, which load() waits to finish.
		CatalogListingAdapter adapter = new CatalogListingAdapter(activity, url(), retrievals);
		retrievals.await();
		return adapter;
	}

	private String titles(CatalogListingAdapter adapter) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Joins the titles with single spaces, e.g. "A B C".
			titles.append(i == 0 ? "" : " ").append(adapter.getTitle(i));
		}
		return titles.toString();
	}

	@Test
	public void pagesAppendInOrderAndItemsAreFoundById() throws Exception {
		putGoods("A", "B", "C", "D", "E");
		Retrievals retrievals = new Retrievals();
		CatalogListingAdapter adapter = load(retrievals);

		assertNull(retrievals.error);
		assertEquals("A B C D E", titles(adapter));
		// Five goods at two per page take three requests, with the later two asking for indexes 2
		// and 4.
		assertEquals(3, requests.size());
		assertTrue(requests.get(1).endsWith("&start-index=2"));
		assertTrue(requests.get(2).endsWith("&start-index=4"));
		assertEquals(4, adapter.getPositionForID("gE"));
		assertEquals("gE", adapter.getIdForPosition(4));
		assertEquals(-1, adapter.getPositionForID("gZ"));
		assertEquals(2, adapter.getAreas(4).size());
	}

	@Test
	public void anItemWithoutTagsOrChildrenSortOpensLikeOneWithThem() throws Exception {
		goods.clear();
		// The first item has childSort and tags and the second has neither; both must load with
		// their item ids.
		goods.add("{\"ID\":\"g1\",\"item_id\":\"1\",\"name\":\"Shops\",\"pos\":\"1\",\"has_childs\":\"1\",\"childSort\":\"name\",\"tags\":\"a,b\"}");
		goods.add("{\"ID\":\"g2\",\"item_id\":\"2\",\"name\":\"Kiosk\",\"pos\":\"2\",\"has_childs\":\"0\"}");
		CatalogListingAdapter adapter = load(new Retrievals());
		assertEquals("Shops Kiosk", titles(adapter));
		assertEquals(1, adapter.getPathItem(0).getItemId());
		assertEquals(2, adapter.getPathItem(1).getItemId());
	}

	@Test
	public void refreshReplacesTheStoredRows() throws Exception {
		putGoods("A", "B", "C");
		Retrievals retrievals = new Retrievals();
		CatalogListingAdapter adapter = load(retrievals);
		assertEquals("A B C", titles(adapter));

		putGoods("A", "X");
		adapter.refresh();
		retrievals.await();

		assertNull(retrievals.error);
		// After the refresh only A and X remain, and the dropped C can no longer be found by its
		// id.
		assertEquals("A X", titles(adapter));
		assertEquals(-1, adapter.getPositionForID("gC"));
	}

	@Test
	public void storedCopyIsServedWithoutTheServer() throws Exception {
		putGoods("A", "B", "C");
		load(new Retrievals());
		// The first load stored the rows; once the server stops, a new adapter reports an error
		// but still shows them.
		server.stop(0);

		Retrievals retrievals = new Retrievals();
		CatalogListingAdapter offline = load(retrievals);

		assertNotNull(retrievals.error);
		assertEquals("A B C", titles(offline));
	}

	@Test
	public void serverErrorIsReportedAndKeepsTheRows() throws Exception {
		putGoods("A", "B");
		Retrievals retrievals = new Retrievals();
		CatalogListingAdapter adapter = load(retrievals);

		// From here the server answers 500 with an "X" page, which must be reported as an
		// IOException while "A B" stays shown.
		status = 500;
		putGoods("X");
		adapter.refresh();
		retrievals.await();

		assertTrue(retrievals.error instanceof IOException);
		assertEquals("A B", titles(adapter));
	}
}
