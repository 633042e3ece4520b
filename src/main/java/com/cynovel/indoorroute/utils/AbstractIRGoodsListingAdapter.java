/*
 * Parses paged goods listings, delivered as one JSON object per page, into the cache database and
 * builds the URL of the next page. parseJson reads the header fields category_id, listType, sort,
 * start-index and max-results, and stores every element of "goods" through
 * JsonCacheDbHelper.putItem while counting the items it reports as stored. handlePages then uses
 * lastStartIndex, lastMaxResults and lastResults from that parse to decide whether another page is
 * fetched. setUrl resets this paging state and drops the cursor, so a new URL starts again from
 * the first page. Rows are sorted by name and then by a numeric pos.
 */
package com.cynovel.indoorroute.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;
import android.util.JsonToken;

import com.cynovel.cache.jsondb.CachedJsonArray;
import com.cynovel.cache.jsondb.JsonCacheDbHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AbstractIRGoodsListingAdapter extends AbstractAuthenticatedCachedJsonArrayAdapter {
    /**
     * pos is cast to INTEGER so that "10" sorts after "9" rather than as text; the field array
     * lists the same two columns.
     */
    protected static String defaultOrderByStrings = COLUMN_NAME + " , CAST(" + "pos" + " as INTEGER)";
    protected static String[] defaultOrderByFields = new String[] {COLUMN_NAME, "pos"};


    /**
     * Replaced by the category_id of each parsed page.
     */
    protected String currentCategoryID = "0";

    public AbstractIRGoodsListingAdapter(final Context context, final String url, IRetrieverHandler handler) {
        super(context, AbstractAuthenticatedCachedJsonArrayAdapter.COLUMN_ID, url, handler);
    }

    @Override
    public void setUrl(String url, boolean updateOnFail) {
        // The paging counters belong to the previous listing; they are cleared before
        // super.setUrl, so handlePages cannot continue the old listing's paging.
        lastStartIndex = 0;
        lastMaxResults = 0;
        lastResults = 0;

        if (null!=m_cursor ) {
            m_cursor.close();
        }
        m_cursor = null;
        // With the cursor dropped the list shows no rows until new data arrives.
        notifyDataSetChanged();

        super.setUrl(url, updateOnFail);
    }

    /// Json processing variables
    private int     lastStartIndex = 0;
    private int     lastMaxResults = 0;
    private int     lastResults = 0;


    /**
     * Hooks that subclasses override to receive the page's sort field and list type; the defaults
     * ignore them.
     */
    protected synchronized void onJsonSetCurrentSortField(final String field) {
        // do nothing
    }

    protected synchronized void onJsonSetCurrentListType(final String listtype) {
        // do nothing
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean parseJson(final SQLiteDatabase database, final InputStream inputStream) throws IOException {
        // Начинаем разбор полученного потока
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            // A page that is not a JSON object is rejected; the finally block still closes the
            // reader.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                return false;
            }

            String name;
            reader.beginObject();

            while (reader.hasNext()) {
                name = reader.nextName();
                if (name.equals("category_id")) {
                    currentCategoryID = reader.nextString();
                    // end of category_id =========================================
                } else
                if (name.equals("listType")) {
                    // Only a string listType is passed on; any other value, such as null, is
                    // skipped.
                    if (reader.peek() == JsonToken.STRING) {
                        onJsonSetCurrentListType( reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else
                if (name.equals("sort")) {
                    onJsonSetCurrentSortField( reader.nextString());
                    // end of sort ================================================
                } else
                if (name.equals("start-index")) {
                    // Integer.valueOf throws on a non-integer value, which leads to the catch and
                    // a false result.
                    lastStartIndex = Integer.valueOf(reader.nextString());
                    // end of start-index =========================================
                } else
                if (name.equals("max-results")) {
                    lastMaxResults = Integer.valueOf(reader.nextString());
                    // end of max-results =========================================
                } else
                if (name.equals("goods")) {
                    reader.beginArray();

                    // Counts only items that putItem reports as stored, not every array element.
                    lastResults = 0;
                    while (reader.hasNext()) {
                        if (JsonCacheDbHelper.putItem(database, itemIdKey, reader, this)) {
                            lastResults++;
                        }
                    }
                    // Advances the index past this page, e.g. start-index 40 with 20 stored items
                    // gives 60; a "start-index" key placed after "goods" would overwrite this.
                    lastStartIndex += lastResults;

                    reader.endArray();
                    // end of goods ===============================================
                } else {
                    reader.skipValue();
                    // other name skipped
                }
            }
            reader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or read error makes the page count as failed.
            return false;
        } finally {
            reader.close();
        }

        return true;
    }

    @Override
    public boolean handlePages(CachedJsonArray.PageHandle pageHandle) {
        // Another page is requested only when this page stored items and either no page size was
        // given or the page was full: with max-results 20, 20 stored items fetch the next page and
        // 15 stop.
        if (0 != lastResults && (lastMaxResults <= 0 || lastMaxResults <= lastResults) ) {
            // Appended with "&", so baseUrl is expected to already contain a query string.
            pageHandle.currentUrl = pageHandle.baseUrl + "&start-index=" + lastStartIndex;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] getOrderByField() {
        return defaultOrderByFields;
    }

    @Override
    public String getQueryOrderBy() {
        return defaultOrderByStrings;
    }



}
