/*
 * A background worker periodically reads recent accurate position rows from a SQL table and sends
 * them either as fixed-size binary records over an HTTPS PUT or as documents into a local MongoDB,
 * then deletes the sent ID range from the table. start launches at most one DataUploaderInt
 * thread. stop signals that thread and sets mStopped, and isFinished turns true only after the
 * thread clears mUploader on exit. Each pass also reports changed up/down states of monitor points
 * to a second endpoint. A full dump, forced or scheduled daily, queries from timestamp 0 instead
 * of a sliding window.
 */
package com.zenrera.indoorroute;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bson.Document;

///
/// Upload all new data starting from configured time up to current moment
/// every some minutes.
///
public class DataUploader {
    /**
     * Query prefix ending in "> ", so getSql appends the timestamp directly and then postSql.
     */
    static String preSql = "SELECT ID, " +
            Config.dbColMac + ", " +
            Config.dbColX   + ", " +
            Config.dbColY   + ", " +
            Config.dbColZ   + ", " +
            Config.dbColR   + ", " +
            Config.dbColQuality + ", " +
            Config.dbColAccurate + ", " +
            Config.dbColTime +
            "  FROM " + Config.dbTableName + " WHERE " + Config.dbColTime + " > ";

    /**
     * Keeps only rows with the accurate column equal to 1, newest first, capped at
     * max_records_to_sent rows per pass.
     */
    static String postSql = " AND " + Config.dbColAccurate + "=1 " +
                        " ORDER BY " + Config.dbColTime + " DESC LIMIT " + Config.max_records_to_sent;

    public static String apiPutDataBase = "putData";
    public static String apiUpdateStateBase = "updateState";
    DataUploaderInt mUploader = null;

    public final String apiPutData;
    public final String apiUpdateState;
    public final String uploadUrl;
    public final String uploadMonStatUrl;

    boolean mStopped = false;

    String mServerHost = null;
    String mObjectID = null;
    IMonitorPointsCollection mCollection = null;

    public DataUploader(String serverHost, String objId) throws IllegalArgumentException {
        if ( serverHost == null || objId == null )
            throw new IllegalArgumentException("serverHost can't be null");

        mServerHost = serverHost;
        mObjectID = objId;

        String args = "?id=" +mObjectID;

        apiPutData = Config.apiVersion + DataUploader.apiPutDataBase + args;
        apiUpdateState = Config.apiVersion + DataUploader.apiUpdateStateBase + args;

        uploadUrl = "https://" + mServerHost + apiPutData;
        Log.println(0, "Using " + uploadUrl + " from upload statistic");
        uploadMonStatUrl = "https://" + mServerHost + apiUpdateState;
    }

    /**
     * The worker loop. stop and force lock this instance, and run waits on the same monitor, so
     * stop's notify ends a pending wait early.
     */
    private class DataUploaderInt implements Runnable {
        boolean bIsStopped = false;
        long lastDayStatisticDumped = 0;

        /**
         * Set from other threads through force and consumed once by isFullDumpNeeded.
         */
        boolean forceDump = false;

        public synchronized void stop() {
            bIsStopped = true;
            this.notify();
        }

        private synchronized boolean isStopped() {
            return bIsStopped;
        }

        public synchronized void force(boolean f) {
            forceDump = f;
        }

        private synchronized boolean isForced() {
            return forceDump;
        }

        // Full dump when forced, or once a day at the configured hour (local time).
        boolean isFullDumpNeeded() {
            if ( isForced() ) {
                // Cleared at once, so one forced request yields exactly one full dump.
                force(false);
                Log.println(0, "DataUploader: forced dump all records");
                return true;
            }

            Calendar c = Calendar.getInstance();
            long currentTime = System.currentTimeMillis();
            // The raw offset ignores daylight saving, so the hour below is local standard time.
            currentTime += c.getTimeZone().getRawOffset(); // shift to local time

            // Whole days since the epoch in that shifted time; for example, 90,000,000 ms gives
            // day 1.
            long dayOfStat = currentTime / (1000*24*60*60);

            // Limits the scheduled dump to once per shifted day.
            if ( dayOfStat == lastDayStatisticDumped )
                return false;

            // Hour within the day: 90,000,000 minus 86,400,000 leaves 3,600,000 ms, which is hour
            // 1. If no pass runs during the configured hour, that day has no scheduled dump.
            long hour = (currentTime - dayOfStat * 24 * 60 * 60 * 1000) / (1000 * 60 * 60);

            if ( hour == Config.getConfig().hourWhenAllRecordsNeedToDump ) {
                lastDayStatisticDumped = dayOfStat;
                Log.println(0, "DataUploader: scheduled dump all records");
                return true;
            }

            return false;
        }

        /**
         * When true, the next upload also writes the same bytes to the file "upload_dump". It is
         * reset after each upload.
         */
        private boolean upload_dump = false;

        /**
         * Writes the low size bytes of val, least significant first. With val 0x1234 and size 2,
         * the bytes are 0x34 then 0x12. Higher bytes are dropped, and negative values contribute
         * their two's-complement low bytes.
         */
        private void insertNumber(byte[] bs, int offset, int size, long val) {
            int n = 0;
            for ( int i = 0; i < size; i++ )
                bs[offset + n++] = (byte)(val>>>(i*8));
        }

        MongoClient mongoClient = null;
        MongoDatabase mongoDatabase = null;
        /**
         * Inclusive ID range of the rows handled in the current pass. Both at 0 means there is
         * nothing to delete.
         */
        long minID = 0;
        long maxID = 0;

        /**
         * Widens the range. upload seeds minID from the first row before any call, so the lower
         * bound can shrink correctly.
         */
        private void setupIds(long id) {
            if ( id > maxID )
                maxID = id;
            if ( id < minID )
                minID = id;
        }

        /**
         * Packs one row into bs. Each MAC part fills one byte, then come x, y, z and r at 2 bytes
         * each, quality, accurate and an 8-byte time. With a six-part MAC the fields end exactly
         * at byte 24, the buffer size upload uses.
         */
        private void fillDataBuffer(byte[] bs, ResultSet rs) throws SQLException {
            long time = rs.getLong(Config.dbColTime);
            long id = rs.getLong("ID");

            double x = rs.getDouble(Config.dbColX);
            double y = rs.getDouble(Config.dbColY);
            double z = rs.getDouble(Config.dbColZ);
            double r = rs.getDouble(Config.dbColR);
            String macAddr = rs.getString(Config.dbColMac);
            int quality = rs.getInt(Config.dbColQuality);
            int accurate = rs.getInt(Config.dbColAccurate);


            String macComponents[] = macAddr.split(":");

            int offset = 0;

            // get mac
            for (String compStr : macComponents) {
                // Each colon-separated part is parsed as hex, so "a4" becomes 0xA4. A non-hex part
                // throws NumberFormatException, which upload catches.
                bs[offset++] = (byte)Integer.parseInt(compStr,16);
            }

            // scaled x
            long x_m = (long)(x*Config.getConfig().coordinateMaxValue);
            // Scaled and truncated toward zero. If coordinateMaxValue were 1000, x = 0.5 would
            // give 500, stored as 0xF4 0x01. Values beyond 16 bits keep only their low bits.
            insertNumber(bs, offset, 2, x_m);

            // scaled y
            long y_m = (long)(y*Config.getConfig().coordinateMaxValue);
            insertNumber(bs, offset + 2, 2, y_m);

            // z, not scaled
            long z_m = (long)(z);
            insertNumber(bs, offset + 4, 2, z_m);

            // scaled r
            long r_m = (long)(r*Config.getConfig().coordinateMaxValue);
            insertNumber(bs, offset + 6, 2, r_m);

            bs[offset + 8] = (byte)quality;
            bs[offset + 9] = (byte)accurate;

            // Time is stored as 8 bytes, little-endian, at byte 16 when the MAC has six parts.
            insertNumber(bs, offset + 10, 8, time);

            if ( Config.isDebugOn(macAddr) )
                Log.println(0, ">==== DataUploader: send position x=" + x_m + ";y=" + y_m + ";z="+z_m + " for mac " + macAddr);

            setupIds(id);
        }

        /**
         * A timestamp of 0 selects every accurate row, still subject to the row limit.
         */
        String getSql( long timestamp ) {
            return preSql + timestamp + postSql;
        }

        /**
         * Deletes by the inclusive ID range, not by the individual rows that were sent.
         */
        void deleteUploaded( Statement stm ) throws SQLException {
            if ( minID == 0 && maxID == 0 )
                return;

            int deleteCount = stm.executeUpdate("DELETE FROM " + Config.dbTableName + " WHERE ID >= " + minID + " AND ID <= " + maxID );

            // Logging here depends only on a debug MAC being configured.
            if ( Config.debugMACAddress != null )
                Log.println(0, "DataUploader: deleted "+deleteCount+" recoirds from " + minID + " to " + maxID + " ids");
        }

        /**
         * Streams every selected row in one PUT request, then reads the server's reply. The rows
         * are deleted only if the first reply line equals the number of records sent. I/O and
         * parse errors are printed and swallowed, while SQLException propagates to run.
         */
        public void  upload(long timestamp) throws SQLException {
            // read data and send it to server over http
            int recordsCount = 0;
            // Reset each pass so a previous pass's range is never deleted again.
            maxID = minID = 0;

            List<byte[]> list = new ArrayList<byte[]>();

            ResultSet rs = null;

            Statement stm = null;
            try {
                stm = DatabaseManager.getInstance().createQueryStatement();

                rs = stm.executeQuery( getSql(timestamp) );


                URL url = new URL(uploadUrl);
                HttpURLConnection urlConnection = null;
                OutputStream os = null;
                // A single 24-byte buffer is reused for every row. Each record is written to the
                // request stream as soon as it is filled.
                byte[] data = new byte[24] ;

                FileOutputStream fos = null;
                File fileDump = null;

                boolean bFirstRecord = true;

                while ( rs.next() ) {
                    recordsCount++;

                    if ( bFirstRecord ) {
                        // The connection opens only when a first row exists, so an empty result
                        // makes no HTTP request.
                        urlConnection = (HttpURLConnection) url.openConnection();

                        urlConnection.setConnectTimeout(Config.getConfig().httpTimeout);
                        urlConnection.setReadTimeout(Config.getConfig().httpTimeout);
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("PUT");

                        os = urlConnection.getOutputStream();

                        // Rows come in time order, not ID order, so this only seeds the range and
                        // setupIds widens it.
                        minID = rs.getLong("ID");
                        bFirstRecord = false;
                    }

                    if ( os != null ) {
                        fillDataBuffer(data, rs);
                        os.write(data);
                        if (upload_dump) {
                            if ( fos == null ) {
                                fileDump = new File("upload_dump");
                                fos = new FileOutputStream(fileDump);
                            }
                            fos.write(data);
                        }
                    }
                }

                if ( upload_dump ) {
                    if ( fos != null )
                        fos.close();
                }

                upload_dump = false;

                // With no rows the method returns here without calling endTransaction. The finally
                // block still closes the result set and statement.
                if ( urlConnection == null )
                    return;

                // Asking for the response code finishes sending the request and waits for the
                // reply headers.
                int responseCode = urlConnection.getResponseCode();

                InputStream is = urlConnection.getInputStream();

                data = new byte[100];
                // A single read of up to 100 bytes. At end of stream l is -1 and is clamped to 0,
                // which gives an empty string; parseInt then throws, and nothing is deleted.
                int l = is.read(data);

                String reps = new String(data, 0, Math.max(l, 0), "UTF-8");
                String reps0 = reps.split("\n")[0];

                // A reply of "57\nOK" parses to 57.
                int v = Integer.parseInt(reps0,10);

                // Delete only when the server acknowledges every record sent.
                if ( v == recordsCount) {
                    if ( recordsCount > 0 ) {
                        deleteUploaded(stm);
                    }
                    else {
                        Log.println(0, "Uploaded " + v + " of " + recordsCount + " records; no deletes");
                    }
                }
                else {
                    Log.println(0, "Got error number while upload data. got " + v + "; expected " + recordsCount);
                }


                DatabaseManager.getInstance().endTransaction(stm);

                if ( is != null ) {
                    is.close();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if ( rs != null ) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                    }
                }
                if ( stm != null ) {
                    try {
                        stm.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }

        /**
         * Same query and deletion, but the rows go into the "StationStat" collection of a database
         * named by the object id. The client is created on the first call when mongoDbPort is
         * positive and then reused until run ends.
         */
        public void  move2MongoDb(long timestamp) throws SQLException {
            // read data and send it to mongo db
            if ( Config.mongoDbPort > 0 && mongoDatabase == null ) {
                mongoClient = new MongoClient("localhost", Config.mongoDbPort);
                mongoDatabase = mongoClient.getDatabase(mObjectID);
            }

            long coordMax = Config.getConfig().coordinateMaxValue;
            String collectionName = "StationStat";

            MongoCollection coll = mongoDatabase.getCollection(collectionName);
            if ( coll == null ) {
                Log.println(0, "Error: null collection");
                return;
            }

            Statement stm = null;
            ResultSet rs = null;
            long time = 0;

            try {
            stm = DatabaseManager.getInstance().createQueryStatement();

            rs = stm.executeQuery( getSql(timestamp) );

            if ( rs != null ) {
                List<Document> list = new ArrayList<Document>();

                boolean minimum = true;
                while ( rs.next() ) {
                    time = rs.getLong(Config.dbColTime);
                    long id = rs.getLong("ID");

                    double x = rs.getDouble(Config.dbColX);
                    double y = rs.getDouble(Config.dbColY);
                    double z = rs.getDouble(Config.dbColZ);
                    double r = rs.getDouble(Config.dbColR);
                    String macAddr = rs.getString(Config.dbColMac);

                    // The first row seeds both bounds. Later rows widen the range, as setupIds
                    // does in upload.
                    if ( minimum ) {
                        maxID = minID = id;
                        minimum = false;
                    } else {
                        if ( minID > id )
                            minID = id;
                        if ( maxID < id )
                            maxID = id;
                    }


                    // one document per record
                    Document doc = new Document("mac", macAddr.toLowerCase())
                            .append("x", (int)(x * coordMax))
                            .append("y", (int)(y * coordMax))
                            .append("z", (int)(z))
                            .append("r", (int)(r * coordMax))
                            .append("tm", time);

                    // Coordinates use the same scaling as the binary upload but are stored as int,
                    // and the MAC is lowercased.
                    list.add(doc);
                }

                // The SQL rows are deleted only after insertMany returns. An empty result inserts
                // and deletes nothing.
                if ( list.size() > 0 ) {
                    coll.insertMany(list);
                    deleteUploaded(stm);
                }
            }

            } finally {
            if ( rs != null ) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if ( stm != null ) {
                try {
                    stm.close();
                } catch (SQLException e) {
                }
            }
            }
        }

        /**
         * The last reported down-state per point address. put returns the previous value, which is
         * used for change detection.
         */
        Map<String, Boolean> mLastState = new HashMap<String, Boolean>();
        /**
         * Collects addresses whose state changed since the last call, or every address when
         * forced. It sends them as lines of "<address> <true if up>\n\r" and logs each line of the
         * server's reply.
         */
        private void updatePointsStates(boolean forced) {
            if ( mCollection == null )
                return;

            HashSet<String> set = new HashSet<String>();
            for ( String addr : mCollection.getPointsAddresses() ) {
                boolean isDown = mCollection.getPointByAddress(addr).isPointDown();

                Boolean prevVal = mLastState.put(addr, isDown);
                // A null previous value means the address is new or its last report failed, so it
                // is sent.
                if (  !forced && prevVal!= null && prevVal.booleanValue() == isDown )
                    continue;

                set.add(addr);
            }

            if ( set.size() > 0 ) {
                try {
                    URL url = new URL(uploadMonStatUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setConnectTimeout(Config.getConfig().httpTimeout);
                    urlConnection.setReadTimeout(Config.getConfig().httpTimeout);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("PUT");

                    OutputStream os = urlConnection.getOutputStream();

                    for ( String addr : set ) {
                        String s = mCollection.getPointByAddress(addr).address + " " + !mLastState.get(addr).booleanValue() + "\n\r";
                        os.write(s.getBytes("UTF-8"));
                    }

                    String read;
                    // Reading the reply completes the request.
                    BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    while((read=br.readLine()) != null) {
                        Log.println(0, read);
                    }

                    os.close();
                }catch (ProtocolException e) {
                    // Forgetting these addresses makes the next call treat them as new and send
                    // them again.
                    mLastState.keySet().removeAll(set);
                    e.printStackTrace();
                } catch (IOException e) {
                    mLastState.keySet().removeAll(set);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each pass picks a window, uploads, and reports point states, forcing all states when the
         * pass was a full dump (timestamp1 == 0). It then waits uploadDataWait ms unless stopped.
         * On exit it closes Mongo and clears mUploader.
         */
        public void run() {
            while ( ! isStopped() ) {
                try {
                    long timestamp = System.currentTimeMillis();

                    // if isFullDump then dump all records, otherwise dump last
                    long timestamp1 = 0;

                    if ( ! isFullDumpNeeded() ) {
                        // Clamped so timestamp1 never goes below 0. With maxTimeDiff at 60000 and
                        // now at T, rows newer than T-60000 are selected.
                        long timeDiff = (timestamp > Config.getConfig().maxTimeDiff ) ? Config.getConfig().maxTimeDiff : timestamp;
                        timestamp1 = timestamp - timeDiff;
                    }

                    long delta;

                    // A mongoDbPort of 0 selects the HTTP upload; any other value selects MongoDB.
                    if ( Config.mongoDbPort == 0 )
                        upload(timestamp1);
                    else
                        move2MongoDb(timestamp1);

                    if ( Config.debugMACAddress != null ) {
                        delta = System.currentTimeMillis() - timestamp;
                        Log.println(0, "Upload took " + delta +
                            " for time " + timestamp1 );
                    }

                    // update points statuses
                    updatePointsStates(timestamp1 == 0);

                    if ( Config.debugMACAddress != null ) {
                        delta = System.currentTimeMillis() - timestamp;
                        Log.println(0, "Upload updatePointsStates " + delta );
                    }


                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Checked again so a stop during the pass skips the wait.
                if ( isStopped() )
                    break;

                synchronized (this) {
                    try {
                        // Rechecked under the lock because a stop that ran after the previous
                        // check has already called notify. Waiting then would last a full period.
                        if ( !bIsStopped )
                            this.wait(Config.getConfig().uploadDataWait);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if ( mongoClient != null )
                mongoClient.close();

            // Cleared under the outer object's lock and followed by notify, so isFinished can
            // become true and start can launch a new worker.
            synchronized (DataUploader.this) {
                mUploader = null;
                DataUploader.this.notify();
            }
            Log.println(1, "Uploader done.");
        }
    }

    /**
     * Does nothing while a worker exists. The collection is stored for the worker's state reports.
     */
    public synchronized void start(IMonitorPointsCollection collection) {
        if ( mUploader != null )
            return;

        mCollection = collection;

        mUploader  = new DataUploaderInt();
        new Thread(mUploader).start();
    }

    /**
     * Has effect only while a worker is running. The worker takes it up at the start of its next
     * pass.
     */
    public synchronized void forceDump() {
        if ( mUploader != null ) {
            mUploader.force(true);
        }
    }

    /**
     * The worker exits after finishing its current pass or wait. mStopped stays true even if no
     * worker was running.
     */
    public synchronized void stop() {
        if ( mUploader != null ) {
            mUploader.stop();
        }
        mStopped = true;
    }

    /**
     * True only after stop was called and the worker thread has finished.
     */
    public synchronized boolean isFinished() {
        return mStopped && mUploader == null;
    }
}
