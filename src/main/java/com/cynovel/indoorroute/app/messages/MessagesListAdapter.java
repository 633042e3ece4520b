/*
 * Polls a server every two minutes for a list of messages, stores each entry in a local SQLite
 * table keyed by its server id, and shows the rows in a list as question or answer items.
 * MessagesReceiver sends the request. A non-empty JSON array goes to DatabaseSyncer on a worker
 * thread, which upserts the rows. If any row was written, it runs CursorRetriever, which queries
 * the table and posts the cursor swap back to the adapter's Handler. mPolling keeps requests from
 * overlapping, and mStopped stops the next poll from being scheduled. One shared instance is kept
 * in s_instance until destroy clears it.
 */
package com.cynovel.indoorroute.app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cynovel.indoorroute.ClassProvider;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.utils.AQueryHelper;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.ListWeakReferences;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;
import com.cynovel.utilslib.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesListAdapter extends BaseAdapter {
    /**
     * Called with the full-size photo URL when the user taps a thumbnail that loaded successfully.
     */
    public interface Listener {
        void onImageViewerRequested(String uriFullSizeStr);
    }

    private static final String DB_NAME = "ir_messages.db";
    /**
     * onUpgrade drops the table, so raising this version discards every cached message; the next
     * poll refills the table.
     */
    private static final int DB_VERSION = 1;

    private static final String T_MESSAGES = "messages";
    private static final String TC_RID = "rid";
    private static final String TC_MESSAGE = "message";
    private static final String TC_CREATED = "created";
    private static final String TC_PHOTO = "photo";
    private static final String TC_FIRST_NAME = "firstName";
    private static final String TC_LAST_NAME = "lastName";
    private static final String TC_IS_ADMIN = "isadmin";

    /**
     * 120 * 1000 = 120000 ms, so the next poll runs two minutes after the previous one finished.
     */
    private static final long MSEC_DELAY = 120 * 1000;
    /**
     * A layout view id is reused as the key for setTag, under which each row view stores its
     * ViewHolder.
     */
    public static final int TAG_ID = R.id.tv_message_title;
    private static MessagesListAdapter s_instance = null;

    private MessagesReceiver mReceiver = null;
    ListWeakReferences<Listener> m_listeners;

    private Handler mHandler = null;
    private DbOpenHelper mDbHelper = null;
    protected Cursor mCursor = null;
    /**
     * Holds the number of rows written by the most recent sync; it is read and written only
     * through the synchronized accessors, because DatabaseSyncer sets it from a worker thread.
     */
    private Long mNumberNewMessages = 0L;
    /**
     * Set when a request starts and cleared once the follow-up poll is scheduled; volatile because
     * DatabaseSyncer clears it on a worker thread.
     */
    private volatile boolean mPolling = false;
    private volatile boolean mStopped = false;

    /**
     * factory method
     */
    static MessagesListAdapter getInstance() {
        // The concrete class comes from ClassProvider and is built through its no-argument
        // constructor. If reflection throws, the stack trace is printed and checkNotNull then
        // fails on the still-null instance.
        if (s_instance == null) {
            try {//use class provider
                s_instance = ClassProvider.getInstance().CLASS_MESSAGES_ADAPTER.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            Preconditions.checkNotNull(s_instance);
        }
        return s_instance;
    }

    /**
     * With false, returns the current instance without creating one, so the result is null before
     * the first creation or after destroy.
     */
    public static MessagesListAdapter getInstance(Boolean bCreate) {
        return bCreate ? getInstance() : s_instance;
    }

    protected MessagesListAdapter() {
        super();
        // The Handler binds to the looper of the thread that builds the adapter, so delayed polls
        // and cursor swaps run on that thread.
        mHandler = new Handler();
        this.mReceiver = new MessagesReceiver();

        mDbHelper = new DbOpenHelper(Utils.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }


    public synchronized long getNumberNewMessages() {
        return mNumberNewMessages;
    }

    synchronized private void setNumberNewMessages(long num) {
        mNumberNewMessages = num;
    }

    /**
     * Listeners are held as weak references, so registering does not keep the listener alive.
     */
    public void setListener(Listener listener) {
        if (null == m_listeners) {
            m_listeners = new ListWeakReferences<Listener>();
        }
        m_listeners.add(listener);
    }

    /**
     * Loads the cached rows on a new thread so the list can show them before the network reply
     * arrives, then polls immediately.
     */
    public void start() {
        new Thread(new CursorRetriever()).start();
        refresh();
    }

    /**
     * Only cancels the queued poll; a request already in flight still completes and writes to the
     * database, but it does not schedule another poll.
     */
    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mReceiver);
    }

    /**
     * Passing null closes the current cursor; clearing s_instance makes the next getInstance()
     * build a fresh adapter and helper.
     */
    public void destroy() {
        stop();
        setNewCursor(null);
        mDbHelper.close();
        s_instance = null;
    }

    /**
     * Cancels any queued poll and runs one now on the caller's thread. If a request is already in
     * flight, run returns at once and that request schedules the next poll.
     */
    public void refresh() {
        mStopped = false;
        mHandler.removeCallbacks(mReceiver);
        mReceiver.run();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Column 2 of the projection is isadmin: admin answers get type 1 and everything else type
        // 0, so recycled views always have the matching layout.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return (mCursor.getInt(2) == 1) ? 1 : 0;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return (mCursor != null) ? mCursor.getCount() : 0;
    }


    @Override
    public View getView(int position, View convertViewCandidate, ViewGroup parent) {
        // An invalid position or a missing cursor yields null instead of a view.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            final Data data = new Data(mCursor);
            ViewHolder holder;
            View convertView = convertViewCandidate;
            // A new row is inflated when there is no view to reuse or its tag is not a ViewHolder;
            // the layout depends on whether the message came from an admin.
            if (convertView == null || !(convertView.getTag(TAG_ID) instanceof ViewHolder)) {
                holder = new ViewHolder();
                convertView = View.inflate(Utils.getApplicationContext(), data.bFromAdmin? R.layout.fragment_messages_list_item_answer : R.layout.fragment_messages_list_item_request, null);
                convertView.setTag(TAG_ID, holder);

                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_message_title);
                holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message_text);
                holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_message_photo);
            } else
                holder = (ViewHolder) convertView.getTag(TAG_ID);
            AQuery gridViewQ = new AQuery(convertView);

            gridViewQ.id(holder.tvTitle).text(Tools.getString(data.bFromAdmin ? R.string.message_answer : R.string.message_question) + " " + data.date);
            gridViewQ.id(holder.tvMessage).text(data.message);


            // The photo column can be SQL NULL, or the string "null" when the server sent JSON
            // null, because org.json's getString turns JSONObject.NULL into "null". Only a real
            // path is appended to the server host.
            if (!Tools.isEmpty(data.photo) && !data.photo.equals("null")) {
                final String url = "https://" + ClientConfig.getServerIP() + data.photo;
                gridViewQ.id(holder.ivPhoto).visible();
                // On success, a tap handler bound to this row's URL is installed. On failure, the
                // handler is removed so a recycled view cannot open the previous row's image.
                AQueryHelper aQueryHelper = new AQueryHelper(gridViewQ, holder.ivPhoto, url).listener(new AQueryHelper.Listener() {
                    @Override
                    public boolean onSucc(ImageView iv, Bitmap b) {
                        final String uriFullSizeStr = url;
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (null == m_listeners)
                                    return;
                                m_listeners.enumItems(new ListWeakReferences.Enumerator<Listener>() {
                                    @Override
                                    public void enumerated(Listener listener) {
                                        listener.onImageViewerRequested(uriFullSizeStr);
                                    }
                                });
                            }
                        });
                        return super.onSucc(iv, b);
                    }

                    @Override
                    public boolean onFail(ImageView iv) {
                        iv.setOnClickListener(null);
                        return super.onFail(iv);
                    }
                }).width(Tools.getResources().getDimensionPixelSize(R.dimen.thumb_60));
                aQueryHelper.loadImage();
            } else {
                gridViewQ.id(holder.ivPhoto).gone();
            }
            return convertView;
        }
        return null;
    }

    private void sendProgressBroadcast(boolean bShow) {
        RefreshMenuHandler.notify(bShow);
    }

    /**
     * Closes the old cursor before replacing it. Callers reach this through the Handler or
     * destroy, so getView never reads a cursor that is being swapped.
     */
    private void setNewCursor(Cursor cr) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cr;
        super.notifyDataSetChanged();
    }

    /**
     * Fields are read by column index, matching the projection order in CursorRetriever (1
     * message, 2 isadmin, 3 created, 4 photo); reordering that projection breaks these reads.
     */
    protected static class Data {
        String message;
        String date;
        String photo;
        boolean bFromAdmin;

        Data(Cursor cr) {
            this.message = cr.getString(1).trim();
            this.bFromAdmin = cr.getInt(2) == 1;
            this.date = cr.getString(3);
            this.photo = cr.getString(4);
        }
    }

    /**
     * DB open helper
     */
    private class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // rid is INTEGER PRIMARY KEY and holds the server id, so a later insert with the same
            // id replaces the row instead of duplicating it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + T_MESSAGES + " ( " +
                    TC_RID + " INTEGER PRIMARY KEY, " +
                    TC_MESSAGE + " TEXT DEFAULT(NULL)," +
                    TC_IS_ADMIN + " INTEGER DEFAULT(0)," +
                    TC_CREATED + " TEXT DEFAULT(0)," +
                    TC_PHOTO + " TEXT DEFAULT(NULL)," +
                    TC_FIRST_NAME + " TEXT DEFAULT(NULL)," +
                    TC_LAST_NAME + " TEXT DEFAULT(NULL)" + " ) ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + T_MESSAGES);
            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }

    private class MessagesReceiver implements Runnable {
        @Override
        public void run() {
            if (mPolling)
                return;
            mPolling = true;
            sendProgressBroadcast(true);

            final AQuery aq = new AQuery(Utils.getApplicationContext());
            // The request is scoped to the current object id and to the URL-encoded device
            // identifier returned by Tools.myMac.
            final String url = "https://" + ClientConfig.getServerIP() + "/wk/api_v1/complaint?id=" + ClientConfig.getCurrentObjectID() + "&uuid=" + Uri.encode(Tools.myMac());
            final String authToken = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());
            Logger.log(url + "&skipAccess=1");
            AjaxCallback<JSONArray> callback = new AjaxCallback<JSONArray>() {
                @Override
                public void callback(String url, JSONArray object, AjaxStatus status) {
                    if (status.getCode() == 201) {

                    } else {
                        status.getCode();
                    }
                    // A non-empty array hands off to a worker thread, and DatabaseSyncer schedules
                    // the next poll. Otherwise the next poll is scheduled here. Either way,
                    // unless stopped, exactly one follow-up poll is queued.
                    if (object != null && object.length() > 0) {
                        new Thread(new DatabaseSyncer(object)).start();
                    } else {
                        sendProgressBroadcast(false);
                        mPolling = false;
                        if (!mStopped)
                            mHandler.postDelayed(mReceiver, MSEC_DELAY);
                    }
                }
            };
            // The token is looked up for the same object id that the URL uses.
            callback.header("Authorization", authToken);
            aq.ajax(url, JSONArray.class, callback);
        }
    }

    private class DatabaseSyncer implements Runnable {
        private JSONArray mMessages;

        public DatabaseSyncer(JSONArray messagesObject) {
            mMessages = messagesObject;
        }

        @Override
        public void run() {
            long numNewMessages = 0;
            if (mMessages != null && mMessages.length() > 0) {

                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // A JSONException skips only the current entry. For example, an entry with no
                    // "id", "message" or "created_t" is dropped while the rest of the array is
                    // still stored.
                    for (int index = 0; index < mMessages.length(); index++) {
                        try {
                            JSONObject entry = mMessages.getJSONObject(index);
                            ContentValues cvEntry = new ContentValues();

                            // Entries without an isAdmin field are stored as user questions (0).
                            int isAdmin = 0;
                            if (entry.has("isAdmin"))
                                isAdmin = entry.getInt("isAdmin");

                            cvEntry.put(TC_RID, entry.getLong("id"));
                            cvEntry.put(TC_MESSAGE, entry.getString("message"));
                            // CursorRetriever sorts with DATETIME() on this column, so this
                            // formatted value must be a form SQLite can parse for the ordering to
                            // work.
                            cvEntry.put(TC_CREATED, Tools.formatTimeStampInSecs(entry.getString("created_t")));

                            if (entry.has("photo"))
                                cvEntry.put(TC_PHOTO, entry.getString("photo"));

                            if (entry.has("firstName"))
                                cvEntry.put(TC_FIRST_NAME, entry.getString("firstName"));

                            if (entry.has("lastName"))
                                cvEntry.put(TC_LAST_NAME, entry.getString("lastName"));

                            cvEntry.put(TC_IS_ADMIN, isAdmin);

                            long result;
                            try {
                                // With REPLACE, the returned row id equals rid, so updated rows
                                // count too. For example, two replaced rows and one new row give
                                // 3, and a failed insert gives -1, which is not counted.
                                result = db.insertWithOnConflict(T_MESSAGES, null, cvEntry, SQLiteDatabase.CONFLICT_REPLACE);
                            } catch (SQLException e) {
                                result = -1;
                                Logger.log(e);
                            }
                            if (result > 0)
                                numNewMessages++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Marked successful after the loop, so entries that failed individually do not
                    // roll back the entries that succeeded.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (numNewMessages > 0) {
                    // Runs synchronously on this worker thread; only the cursor swap is posted to
                    // the Handler.
                    new CursorRetriever().run();
                }
                // Scheduling the poll here makes this the only follow-up for a non-empty reply,
                // mirroring the empty-reply branch in MessagesReceiver.
                mPolling = false;
                if (!mStopped)
                    mHandler.postDelayed(mReceiver, MSEC_DELAY);
            }

            sendProgressBroadcast(false);
            // Publishes the count from this sync, replacing the previous value rather than adding
            // to it.
            setNumberNewMessages(numNewMessages);
        }
    }

    private class CursorRetriever implements Runnable {

        @Override
        public void run() {
            final SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // Orders oldest first by creation time, so the newest messages appear at the bottom of
            // the list.
            final Cursor cr = db.query(T_MESSAGES, new String[]{TC_RID, TC_MESSAGE, TC_IS_ADMIN, TC_CREATED, TC_PHOTO, TC_FIRST_NAME, TC_LAST_NAME}, null, null, null, null, " DATETIME(" + TC_CREATED + ") ASC ");
            if (cr != null) {
                // The query runs on the calling worker thread, and the result is handed to the
                // Handler thread that owns mCursor.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setNewCursor(cr);
                    }
                });
            }
        }
    }

    /**
     * Caches the row's child views so reused rows skip findViewById.
     */
    private static class ViewHolder {
        TextView tvMessage;
        TextView tvTitle;
        ImageView ivPhoto;
    }
}
