/*
 * Base adapter for cached JSON arrays whose HTTP requests carry an Authorization header chosen per
 * current object, and whose rows expose a name, descriptions and a list of area indices from the
 * shared cursor m_cursor. updateRequestAuthentication remembers the header value for the last
 * current object ID and looks it up again only when that ID changes. Retrieval start and stop are
 * passed on to RefreshMenuHandler after the base handling. Each row accessor first moves the
 * shared cursor to the requested row, so calling one changes the cursor position seen by the
 * others.
 */
package com.cynovel.indoorroute.utils;

import android.content.Context;
import android.util.JsonReader;

import com.zenrera.indoorroute.Config;
import com.cynovel.cache.jsondb.AbstractCachedJsonArrayAdapter;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.utilslib.Logger;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashSet;

/**
 * AbstractAuthenticatedCachedJsonArrayAdapter
 * Абстрактный класс для работы с кешированными JSON-массивами объектов, авторизированными на уровне объекта
 *
 */
public abstract class AbstractAuthenticatedCachedJsonArrayAdapter extends AbstractCachedJsonArrayAdapter {

    /**
     * Column names looked up in the cursor by the row accessors here and by subclasses; the goods
     * listing adapter, for one, orders by COLUMN_NAME.
     */
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_IMAGE = "icon";
    public static final String COLUMN_MODIFIED = "modified";
    protected static final String COLUMN_NAME = "name";
    protected static final String COLUMN_DESCR = "descr";
    protected static final String COLUMN_DESCR_SHORT = "short_descr";
    private static final String COLUMN_AREAS = "areas";
    protected static final String COLUMN_FAVORITE = "fav";
    protected static final String COLUMN_CHILD_SORT_TYPE = "childSort";
    protected static final String COLUMN_TAGS = "tags";
    protected static final String COLUMN_STARS_COMMENTS = "starsComments"; // мои оценки по количеству и комментарий текстом
    protected static final String COLUMN_FORCE_PROPERTIES = "propAccess";
    protected static final String COLUMN_TEXT = "text";


    public AbstractAuthenticatedCachedJsonArrayAdapter(final Context context, final String sqlPrimaryKey, final String url, IRetrieverHandler handler) {
        super(context, sqlPrimaryKey, url, handler, false);
    }

    @Override
    public void onRetrieverStarted(boolean running) {
        super.onRetrieverStarted(running);
        // Runs after the base handling, so the refresh menu reflects the same running flag the
        // base class has just processed.
        RefreshMenuHandler.notify(running);
    }

    @Override
    public synchronized void onError(Exception e) {
        super.onError(e);
    }


    /**
     * Cache of the header value for lastObjectID; both fields are only touched inside the
     * synchronized updateRequestAuthentication.
     */
    private String lastObjectID = null;
    private String AuthProperty = null;

    @Override
    public synchronized void updateRequestAuthentication(HttpURLConnection conn) {
        final String ID = ClientConfig.getCurrentObjectID();
        // Looks the value up on the first call or when the current object ID differs; a null ID
        // never equals anything here, so it is looked up again on every call.
        if (null==lastObjectID || !lastObjectID.equals(ID)) {
            lastObjectID = ID;
            // A null result is cached too, so no header is sent until the current object ID
            // changes.
            AuthProperty = getAuthProperty(ID);
        }

        if (AuthProperty!=null) {
            conn.setRequestProperty("Authorization", AuthProperty);
        }
    }

    /**
     * Static so the value can be fetched without an adapter; it simply delegates to Config's
     * cached lookup.
     */
    public static String getAuthProperty(final String ID) {
        return Config.getAuthPropertyCached(ID);
    }


    /**
     * Массив этажей, на которых расположен объект
     * @param row - строка адаптера, для которой выполняется поиск
     * @return массив с идентификаторами этажей (индексами в массиве Config.Floor) или null,
     *        если для данной строки нет этажей
     */
    @SuppressWarnings("ConstantConditions")
    public HashSet<Integer> getAreas(final int row) {
        if (null==m_cursor) {
            return null;
        }

        final int col = m_cursor.getColumnIndex(COLUMN_AREAS);
        if ( col < 0 )/* no such column */ {
            return null;
        }

        // moveToPosition returns false for a row outside the cursor, which ends in the final null.
        if (m_cursor.moveToPosition(row)) {
            try {
                final String sData = m_cursor.getString(col);
                if (null == sData) {
                    return null;
                }
                // Expects a JSON array such as ["1","3"], giving {1, 3}; nextString also accepts
                // numeric tokens, while a value that is not an integer throws and is logged,
                // giving null.
                final JsonReader jsonReader = new JsonReader( new StringReader(sData));
                jsonReader.beginArray();

                final HashSet<Integer> areas = new HashSet<>();
                while (jsonReader.hasNext()) {
                    areas.add( Integer.valueOf(jsonReader.nextString()));
                }
                jsonReader.endArray();

                // An empty array is reported as null, the same as a missing column or value.
                return areas.isEmpty() ? null : areas;
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        return null;
    }

    /**
     * True only when the row has at least one area index.
     */
    public boolean hasMapLink(final int row) {
        final HashSet<Integer> areas = getAreas(row);
        return null!=areas && !areas.isEmpty();
    }

    public String getTitle(final int row) {
        if (null==m_cursor) {
            return null;
        }

        // Returns null when the row is out of range or the name column is absent.
        if (m_cursor.moveToPosition(row)) {
            String sTitle = null;
            final int col = m_cursor.getColumnIndex(COLUMN_NAME);
            if (col >= 0) {
                sTitle = m_cursor.getString(col);
            }
            return sTitle;
        }
        return null;
    }

    public String getDescr(final int row) {
        // The column index is -1 without a cursor, and a value is returned only when the cursor
        // exists, the row can be reached and the column is present.
        final int colDescr = m_cursor==null? -1 : m_cursor.getColumnIndex(COLUMN_DESCR);
        return null!=m_cursor && m_cursor.moveToPosition(row) && colDescr>=0 && colDescr>=0 ? m_cursor.getString(colDescr) : null;
    }

    public String getShortDescr(final int row) {
        final int colDescr = m_cursor==null? -1 : m_cursor.getColumnIndex(COLUMN_DESCR_SHORT);
        return null!=m_cursor && m_cursor.moveToPosition(row) && colDescr>=0 && colDescr>=0 ? m_cursor.getString(colDescr) : null;
    }


    public String dump() {
        return "";
    }


}
