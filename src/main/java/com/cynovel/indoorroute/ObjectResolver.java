/*
 * Asks the server over HTTPS which objects of the configured group are near the device's last
 * known GPS position, and passes a found flag and an id-keyed map of objects to a listener.
 * findObject(async, listener) runs the request on a new thread or on the caller's thread; the
 * private findObject builds the URL, executes the GET and gives the body to readJsonStream and
 * parseObjectsArray. postFindOject adds a static wrapper that must be called on the UI thread,
 * lets only one request run at a time, and delivers the result on the main handler to the most
 * recently registered listener, held weakly.
 */
package com.cynovel.indoorroute;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.JsonReader;

import com.cynovel.indoorroute.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ObjectResolver {
    
    private Context mContext;
    
    public interface onObjectDetect{
        public void onDetect(boolean objectFound, HashMap<String, IRObject> objects);
    }
    
    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing resolver.
     */
    public class IRObject{
        public String name = null;
        public String id = null;
    }
    
    public ObjectResolver(Context context) {
        mContext = context;
    }
    
    /**
     * Can return null when no GPS fix is cached, in which case findObject sends only the group;
     * without location permission it throws SecurityException, which findObject's catch-all turns
     * into a false result.
     */
    public Location getLocation(){
        LocationManager locmgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return  locmgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
    }
    
    /**
     * The listener runs on whichever thread performs the request, so with async true it is called
     * on a background thread.
     */
    public void findObject(boolean async, final onObjectDetect listener){
        if (listener == null)
            throw new IllegalArgumentException("listener can't be null");

        if (async){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    findObjectSync(listener);
                }
            }).start();
        }else{
            findObjectSync(listener);
        }
    }

    private void findObjectSync(onObjectDetect listener){
        HashMap<String, IRObject> objects = new HashMap<String, IRObject>();
        // The map is passed along as filled even when "found" is false.
        boolean objectFound = findObject(objects);
        listener.onDetect(objectFound, objects);
    }
    private boolean findObject(HashMap<String, IRObject> objects){
        // в качестве параметра передается - группа и координаты точки.
        if (mContext == null)
            return false;

        HttpClient httpclient = new DefaultHttpClient();

        HttpParams params = httpclient.getParams();
        // Ten-second limits for connecting and for waiting on socket data; a timeout surfaces as
        // an IOException and yields false.
        HttpConnectionParams.setConnectionTimeout(params,10000);
        HttpConnectionParams.setSoTimeout(params,10000);

        String group = "g=" + ClientConfig.getObjectGroup();


        String uri =  "https://" + ClientConfig.getServerIP() +
                "/api_v1/findObject";

        Location l = getLocation();
        if (l != null)
            uri += "?latitude=" + l.getLatitude() + "&" +
                    "longitude=" + l.getLongitude() + "&" + group;
        else
            uri += "?" + group;

        HttpGet request = new HttpGet(uri);
        try {
            HttpResponse resposeFromServer = httpclient.execute(request);
            int statusCode = resposeFromServer.getStatusLine().getStatusCode();
            // Any status other than 200 gives false without reading the body.
            if (statusCode == HttpStatus.SC_OK) {
                return readJsonStream(resposeFromServer.getEntity().getContent(), objects);
            }
            return false;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs after readJsonStream has consumed the body inside the try, so shutting the
            // connection manager down does not cut the read short.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns the "found" value, or false when the key is absent or the JSON is malformed; objects
     * parsed before an error stay in the map.
     */
    private boolean readJsonStream(InputStream in, HashMap<String, IRObject> objects) throws IOException {
        boolean objectFound = false;
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("found")) {
                    objectFound = reader.nextBoolean();
                }else if (name.equals("objects")) {
                    parseObjectsArray(reader, objects);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;

        } finally {
            reader.close();
        }
        return objectFound;
    }

    /**
     * Entries missing ObjectID or ObjectName are dropped, and a repeated ID overwrites the earlier
     * entry, so the last one wins.
     */
    private void parseObjectsArray(JsonReader reader, HashMap<String, IRObject> objects) throws IOException {
        reader.beginArray();
        while (reader.hasNext()){
            IRObject newObject = new IRObject();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("ObjectID")) {
                    newObject.id = reader.nextString();
                }else if (name.equals("ObjectName")) {
                    newObject.name = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            if (newObject.id != null && newObject.name != null)
                objects.put(newObject.id, newObject);
        }
        reader.endArray();
    }




    /**
     * Shared by postFindOject calls on the UI thread: m_sresolver is non-null while a request is
     * in flight, and m_slistener names who receives its result.
     */
    static ObjectResolver m_sresolver = null;
    static WeakReference<onObjectDetect> m_slistener;
    public static void postFindOject(Context context, onObjectDetect listener){
        Tools.checkUiThread();
        // Each call replaces the listener, so a call made while a request runs starts no new
        // request and only redirects the pending result; the weak reference lets the listener be
        // collected, which drops the result.
        m_slistener = new WeakReference<ObjectResolver.onObjectDetect>(listener);
        if (m_sresolver != null)
            return;
        m_sresolver = new ObjectResolver(context);
        m_sresolver.findObject(true, new onObjectDetect() {
            @Override
            public void onDetect(final boolean objectFound, final HashMap<String, IRObject> objects) {
                Tools.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Tools.checkUiThread();
                        onObjectDetect listener = null;
                        // Cleared before delivery so the listener can start a new request from
                        // inside onDetect.
                        m_sresolver = null;
                        if (m_slistener != null)
                            listener = m_slistener.get();
                        m_slistener = null;
                        if (listener == null)
                            return;
                        listener.onDetect(objectFound, objects);
                    }
                });
            }
        });
    }
}
