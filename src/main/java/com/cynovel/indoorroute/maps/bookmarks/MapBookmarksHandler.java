/*
 * Keeps the user's list of map bookmarks in memory. The list is restored from shared preferences
 * as a JSON array when the singleton is first created, and written back when saveState is called.
 * addBookmark and the remove methods change the list first and then notify registered listeners
 * with a begin, per-item added or removed, and commit sequence, so a UI can batch its updates.
 * Each Place holds coordinates, description, photo path and timestamp; it can fill its description
 * and photo from the catalog of its area, uses one JSON object format for both preferences and
 * Parcel, and can be uploaded to get a share link. Editor opens dialogs and pickers that change or
 * delete a Place and builds a share helper that uploads before sharing. Receiver turns an incoming
 * link into a server request on a worker thread and adds the returned bookmark on the UI thread.
 */
package com.cynovel.indoorroute.maps.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.MapArea;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.catalog.adapters.CatalogListingAdapter;
import com.cynovel.indoorroute.app.dialog.DialogProgress;
import com.cynovel.indoorroute.app.dialog.DialogSimple;
import com.cynovel.indoorroute.app.dialog.FragmentDialogBookmarkComment;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.social.AuthorizationProcessor;
import com.cynovel.indoorroute.social.IRSocialAccountInfo;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.social.ShareInfoHelper;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.EmptynessAdaptersHandler;
import com.cynovel.indoorroute.utils.ListWeakReferences;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * класс для работы со списком закладок
 */
public class MapBookmarksHandler {

        /**
         * Preference key that holds the whole list as one JSON array string; the constructor reads
         * it and saveState overwrites it.
         */
        private static final String PREF_FAVORITE_PINS = "PREF_FAVORITE_PINS";
        /**
         * JSON field names shared by Place.writeToJson and the Place(JsonReader) constructor.
         * Renaming one makes stored bookmarks and parcels lose that field, because the reader
         * skips names it does not know.
         */
        private static final String POINT_X = "point_x";
        private static final String POINT_Y = "point_y";
        private static final String POINT_Z = "point_z";
        private static final String DESCR = "descr";
        private static final String PHOTO_PATH = "photo";
        private static final String TIMESTAMP = "timestamp";
        /**
         * Enforced in addBookmark(Place): at 500 places a toast is shown and null is returned, so
         * every caller of the add methods must handle a null result.
         */
        private static final int MAX_BOOKMARKS_COUNT = 500;

        /**
         * Created lazily by getInstance on first use.
         */
        private static MapBookmarksHandler s_instance = null;

        /**
         * Listeners registered through addListener; every list event is delivered by iterating
         * this container with enumItems.
         */
        private final ListWeakReferences<Listener> m_listeners = new ListWeakReferences<>();
        /**
         * Bookmarks in insertion order; the indices that removeFavoritePlaces receives refer to
         * positions in this list.
         */
        private ArrayList<Place> m_lstPlaces = new ArrayList<>();


    /**
     * Private so that only getInstance constructs it. With nothing stored the list starts empty.
     * On a parse error, places read before the failure stay in the list, the rest are dropped, and
     * the error is only logged.
     */
    private MapBookmarksHandler() {

            // The null default tells "never saved" apart from a saved empty array.
            String json = Tools.getSharedPreferences().getString(PREF_FAVORITE_PINS, null);

            if(json == null)
                return;

            JsonReader reader = new JsonReader(new StringReader(json));
            try {
                reader.beginArray();
                while(reader.hasNext()){
                    // The Place JSON constructor consumes exactly one object, closing brace
                    // included, so the loop advances one element per iteration.
                    m_lstPlaces.add(new Place(reader));
                }
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("json parsing error");
            }
        }

        /**
         * Singletone
         */
        static public MapBookmarksHandler getInstance() {

            // Runs before the lazy creation below, which uses no locking.
            Tools.checkUiThread();

            // Only the first call pays for reading and parsing the stored JSON.
            if(s_instance == null){
                s_instance = new MapBookmarksHandler();
            }

            return s_instance;
        }

        //******************************************************************************************
        //  Создание / удаление меток
        //******************************************************************************************
        public void saveState() {

            // Serialises every place in list order into one JSON array string. The preference is
            // written nowhere else in this class, so additions and removals are not persisted
            // until this runs. On an exception the error is logged and the previously stored value
            // is left unchanged.
            try {
                StringWriter writer = new StringWriter();
                JsonWriter jsonWrtr = new JsonWriter(writer);
                jsonWrtr.beginArray();
                for (Place place : m_lstPlaces) {
                    place.writeToJson(jsonWrtr);
                }
                jsonWrtr.endArray();
                // Pushes buffered output into the StringWriter before its content is read with
                // toString.
                jsonWrtr.flush();

                // сохраняем как json в shared prefs
                Tools.getSharedPreferences().edit().putString(PREF_FAVORITE_PINS, writer.toString()).commit();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("json write error");
            }
        }

        /**
         * слушатель списка закладок
         */
        public interface Listener {
            /**
             * showUI is false when existing places are replayed to a new listener. It is true for
             * a fresh addition made through addBookmark(Place).
             */
            void added(Place place, boolean showUI);
            void removed(Place place);
            /**
             * Together with commit, brackets each batch, so a listener can defer expensive redraws
             * until commit.
             */
            void begin(); //Зовется ОДИН раз в начале серии вызовов add-ов и remove-ов
            void commit(); //Зовется ОДИН раз в конце серии вызовов add-ов и remove-ов
        }

        /**
         * Registers the listener, then replays the current list to it as one begin/added.../commit
         * batch, so it starts in the same state as earlier listeners. With an empty list no call
         * is made at all, not even begin or commit. A null listener throws IllegalStateException.
         */
        public void addListener(Listener listener) {
            if(listener == null)
                throw new IllegalStateException("listener can't be null");
            m_listeners.add(listener);

            //Просуммируем события
            if(m_lstPlaces.size() > 0)
                listener.begin();

            for (Place place : m_lstPlaces)
                listener.added(place, false);

            //Просуммируем события
            if(m_lstPlaces.size() > 0)
                listener.commit();
        }

        /**
         * Event kinds dispatched by _notifyListeners; each call of it delivers one kind to every
         * registered listener.
         */
        enum CMD {ADD, REMOVE, BEGIN, COMMIT}

        /**
         * place may be null for BEGIN and COMMIT, as in removeFavoritePlaces, so listeners should
         * not rely on the place argument for those two events.
         */
        private void _notifyListeners(final Place place, final CMD cmd, final boolean showUI){
            m_listeners.enumItems(new ListWeakReferences.Enumerator<Listener>(){
                @Override
                public void enumerated(Listener listener) {
                    switch (cmd){
                        case ADD:
                            listener.added(place, showUI);
                            break;
                        case REMOVE:
                            listener.removed(place);
                            break;
                        case BEGIN:
                            listener.begin();
                            break;
                        case COMMIT:
                            listener.commit();
                            break;
                        default:
                            // Reached only if a CMD constant is added without a matching case
                            // here.
                            throw new IllegalStateException("unknown command");
                    }
                }
            });
        }


        /**
         * Adds a bookmark at pos with the default description and the current time, allowing
         * duplicates. When the position lies in a known area, it then starts a catalog lookup that
         * may later replace the description and photo. Returns null when the list is full.
         */
        public Place createBookmark(FragmentActivity activity, IRPoint pos)
        {
            // A null description becomes the localized default bookmark title in the Place
            // constructor.
            Place place = addBookmark(pos, null,null, System.currentTimeMillis() );
            MapArea area = PositionTrackerHandler.getInstance().getAreaForPoint(pos);

            // No lookup runs when the list was full (place is null) or when pos lies outside every
            // area known to the tracker.
            if( place != null && area != null) {
                place.fetchDataByArea(activity, area.id);
            }

            return place;
        }

        /**
         * Создание метки
         * @param pos
         * @param descr
         * @param photoPath
         * @param timestamp
         * @return
         */
        public Place addBookmark(IRPoint pos, String descr, String photoPath, long timestamp) {
            // Always allows a second bookmark at the same position.
            return addBookmark(pos, descr, photoPath, true, timestamp);
        }

        /**
         * With allowDuplicate false, returns null if findBookmark already has a place at pos.
         * Otherwise builds a new Place and delegates to addBookmark(Place), which can also return
         * null at the size limit.
         */
        public Place addBookmark(IRPoint pos, String descr, String photoPath, boolean allowDuplicate, long timestamp) {

            if(!allowDuplicate && null != findBookmark(pos))
                return null;

            // A null pos ends in IllegalStateException and nothing is added.
            if(pos == null)
                throw new IllegalStateException("pos and descr shouldn't be null");

            Place place = new Place(pos, descr, photoPath, timestamp);

            return addBookmark(place);
        }

        /**
         * Appends the given instance as is, without a duplicate check, then sends one BEGIN, ADD
         * (showUI true), COMMIT batch. Example: with 499 places the add succeeds and size becomes
         * 500; the next call shows a toast and returns null without notifying anyone.
         */
        public Place addBookmark(Place place) {

            if(m_lstPlaces.size() >= MAX_BOOKMARKS_COUNT){
                Tools.toast(R.string.bookmark_max_reached);
                return null;
            }

            m_lstPlaces.add(place);

            //UI update
            _notifyListeners(place, CMD.BEGIN, false);
            _notifyListeners(place, CMD.ADD, true);
            _notifyListeners(place, CMD.COMMIT, false);

            return place;
        }

        /**
         * Linear scan returning the first place whose coordinates MapTools.equal treats as equal
         * to pos, or null.
         */
        public Place findBookmark(IRPoint pos) {

            for (Place place : m_lstPlaces) {
                if (MapTools.equal(place.m_coords, pos))
                    return place;
            }

            return null;
        }

    /**
     * Удаление метки
     * @param place
     */
    public void remove(Place place) {

        // ArrayList.remove(Object) matches with equals, which Place does not override in the shown
        // code, so only the very instance stored in the list is removed. A place that is not found
        // produces no events.
        if(!m_lstPlaces.remove(place))
            return;

        //UI update
        _notifyListeners(place, CMD.BEGIN, false);
        _notifyListeners(place, CMD.REMOVE, false);
        _notifyListeners(place, CMD.COMMIT, false);
    }

    /**
     * Удаление нескольких избранных мест
     * @param itemsToRemove
     */
    public void removeFavoritePlaces( Integer[] itemsToRemove ) {

        //UI update
        _notifyListeners(null, CMD.BEGIN, false);

        // Sorts the caller's array ascending in place, then walks it from the highest index down,
        // so removing one entry never shifts a position still to be removed. Example: [2, 0] with
        // five places removes index 2 and then index 0. Out-of-range indices are skipped. BEGIN
        // and COMMIT are still sent with a null place even when nothing is removed.
        Arrays.sort(itemsToRemove);
        for( int ix= itemsToRemove.length-1; ix >= 0; ix--) {

            int removeIndex = itemsToRemove[ix];
            if( removeIndex >= 0 && removeIndex < m_lstPlaces.size() ) {
                // REMOVE is sent before the element leaves the list, so listeners still find the
                // place in the list during the callback.
                _notifyListeners(m_lstPlaces.get(removeIndex), CMD.REMOVE, false);
                m_lstPlaces.remove(removeIndex);
            }
        }

        //UI update
        _notifyListeners(null, CMD.COMMIT, false);
    }

    //**********************************************************************************************
        //  Отправка закладки по сети
        //**********************************************************************************************

        /**
         * Слушатель получения врезультате отправки пина
         */
        public interface PlaceListener {
            /**
             * Receives the server's response body, which createShareInfoHelper uses as the share
             * URL; it can be null or empty when the request fails.
             */
            void onPlaceSent(String urlPin);
        }

        /**
         * класс описания закладки
         */
        public static class Place implements Parcelable {

            /**
             * Created by the first addListener call, so null means nobody has subscribed, and
             * every notifier checks for that.
             */
            private ListWeakReferences<Listener> m_listeners;
            /**
             * слушатель изменений элемента у закладки
             */
            public interface Listener {
                /**
                 * Receives the effective description, which stays the old one when setDescription
                 * was given empty text.
                 */
                void onDescrChanged(String newDescr);
                void onPhotoChanged(String newPath);
                /**
                 * true when a catalog lookup starts and false when it ends, whether or not data
                 * was found.
                 */
                void onDataFetch(boolean started);
            }

            public void addListener(Listener listener){
                if(m_listeners == null){
                    m_listeners = new ListWeakReferences<>();
                }
                m_listeners.add(listener);
            }

            //*****************************************************************************************
            // data
            //*****************************************************************************************
            private IRPoint m_coords;
            /**
             * Null only for a place read from JSON without a description; the coordinate
             * constructor always substitutes a default.
             */
            private String m_descr;
            private String m_photo_path;
            private long m_timestamp;

                /**
                 * конструктор
                 *
                 * @param coords
                 * @param descr
                 * @param photo_path
                 */


        private boolean m_preventDataFetch = false;
        /**
         * m_preventDataFetch becomes true on any setDescription or setPhotoPath call. From then on
         * fetchDataByArea does nothing, and a lookup already running discards its results.
         * m_isDataFetchInProgress records whether a lookup is running and is read through
         * isDataFetchInProgress.
         */
        private boolean m_isDataFetchInProgress = false;


        /**
         * Empty or null descr is replaced by the localized default bookmark title; the photo path
         * is stored as given and may be null.
         */
        public Place(IRPoint coords, String descr, String photo_path, long timestamp) {
                    m_coords = coords;
                    m_descr = Tools.isEmpty(descr) ? Tools.getString(R.string.bookmark) :descr;
                    m_photo_path = photo_path;
                    m_timestamp = timestamp;
                }

                /**
                 * Looks up the catalog listing for area_id and copies the first entry's title and
                 * image URL into this place when they are non-empty. Returns at once if a
                 * description or photo was already set on this place.
                 */
                public void fetchDataByArea(Activity parent, int area_id){

                    if(m_preventDataFetch)
                        return;

                    m_isDataFetchInProgress = true;
                    // Listeners learn that a lookup started before the adapter is even created.
                    notifyDataFetch(true);


                    CatalogListingAdapter adapter = CatalogListingAdapter.newInstanceForAreaId(parent,area_id,null);

                    // One of the two callbacks below ends the lookup; both call
                    // notifyDataFetch(false), so listeners always get a matching false.
                    new EmptynessAdaptersHandler<CatalogListingAdapter>( adapter, new EmptynessAdaptersHandler.Listener<CatalogListingAdapter>() {
                        @Override
                        public void onNotEmpty(CatalogListingAdapter adapter) {
                            String title = adapter.getTitle(0);
                            // The image URL is requested at a size based on the smaller screen
                            // dimension.
                            String url_photo = adapter.getImageUrl(0, Utils.minScreenSize());

                            // Checked again because the place may have been edited while the
                            // listing loaded. setDescription sets the flag itself, but the photo
                            // condition does not look at the flag again, so title and photo from
                            // the same entry are both applied.
                            if(!m_preventDataFetch){
                                if(!Tools.isEmpty(title))
                                    setDescription(title);
                                if(!Tools.isEmpty(url_photo))
                                    setPhotoPath(url_photo);
                            }

                            notifyDataFetch(false);
                        }

                        @Override
                        public void onEmpty() {
                            notifyDataFetch(false);
                        }
                    });
                }

                /**
                 * Package-private. The flag is updated before any listener runs, so
                 * isDataFetchInProgress already reports the new state inside the callbacks.
                 */
                void notifyDataFetch(final boolean started){
                    m_isDataFetchInProgress = started;

                    if(m_listeners != null)
                        m_listeners.enumItems(new ListWeakReferences.Enumerator<Listener>() {
                            @Override
                            public void enumerated(Listener listener) {
                                listener.onDataFetch(started);
                            }
                        });

                }

                /**
                 * конст-ор из json-строки
                 * @param r
                 */
                public Place(JsonReader r) throws IOException {

                    // Reads one JSON object whose fields may come in any order; unknown names are
                    // skipped, so newer fields do not break older readers.
                    r.beginObject();

                    // A missing coordinate stays -1, so an object without coordinates becomes the
                    // point (-1, -1, -1).
                    double x = -1, y = -1, z = -1;
                    long t = 0;

                    String descr = null;
                    String photo_path = null;

                    while( r.hasNext() ) {
                        String elName = r.nextName();
                        switch (elName) {
                            case POINT_X:
                                x = r.nextDouble();
                                break;
                            case POINT_Y:
                                y = r.nextDouble();
                                break;
                            case POINT_Z:
                                z = r.nextDouble();
                                break;
                            case DESCR:
                                descr = r.nextString();
                                break;
                            case PHOTO_PATH:
                                photo_path = r.nextString();
                                break;
                            case TIMESTAMP:
                                t = r.nextLong();
                                break;
                            default:
                                r.skipValue();
                                break;
                        }
                    }

                    // The stored description is used as read, so a missing field leaves it null
                    // rather than the default title.
                    m_coords = new IRPoint(x,y,z);
                    m_descr = descr;
                    m_photo_path = photo_path;
                    // A missing or zero timestamp is replaced by the current time, so such a place
                    // is dated at the moment it was loaded.
                    m_timestamp = t != 0? t : System.currentTimeMillis();
                    r.endObject();
                }

                /**
                 * метод для получения координат
                 * @return
                 */
                public LatLng getLatLng(MapView mapView ){
                    // Converts the indoor coordinates into map coordinates through MapTools.geo
                    // for the given map view.
                    return MapTools.geo(mapView, m_coords);
                }

                /**
                 * метод для отправки
                 * @param lastName
                 * @param firstName
                 */
                public void sendPlace(FragmentActivity activity, String firstName, String lastName, final PlaceListener listener){

                    // Builds a query URL from the server address, current object id, encoded
                    // names, device identifier, coordinates and timestamp. It sends that URL with
                    // the photo parameter through AQuery and shows a progress dialog until the
                    // answer arrives.
                    AQuery async = new AQuery(Utils.getApplicationContext());

                    // Names pass through Uri.encode, and null names become empty values.
                    // Coordinates and timestamp are appended as plain Java numbers, e.g.
                    // x=12.5&t=1700.
                    String url = new StringBuilder()
                            .append("https://").append(ClientConfig.getServerIP())
                            .append("/api_v1/marker?id=").append(ClientConfig.getCurrentObjectID())
                            .append("&firstName=").append(firstName != null ? Uri.encode(firstName) : "")
                            .append("&lastName=").append(lastName != null ? Uri.encode(lastName) : "")
                            .append("&uuid=").append(Uri.encode(Tools.myMac()))
                            .append("&x=").append(m_coords.x)
                            .append("&y=").append(m_coords.y)
                            .append("&z=").append(m_coords.z)
                            .append("&t=").append(m_timestamp)
                            .toString();


                    // The description parameter is added only when it is non-empty.
                    if(m_descr != null && !m_descr.isEmpty()){
                        url += "&descr=" + Uri.encode(m_descr);
                    }

                    // Authorization value for the current object, sent as a request header below.
                    String auth = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());

                    Map<String, Object> params = new HashMap<>();

                    String photoPath = m_photo_path;

                    Logger.log("photo " + photoPath);

                    // A path starting with http, such as a catalog image URL set by
                    // fetchDataByArea, is sent as a string value. Any other non-empty path is
                    // treated as a local file and passed as a File so its content is uploaded.
                    if( !Tools.isEmpty(photoPath)) {
                        if(photoPath.startsWith("http")){
                            params.put("photo", photoPath);
                        }else {
                            params.put("photo", new File(photoPath));
                        }
                    }

                    // Shown before the request starts and dismissed in the callback for every
                    // outcome.
                    final DialogProgress dialogProgress = (DialogProgress) new DialogProgress().show(activity);

                    AjaxCallback<String> callback = new AjaxCallback<String>(){
                        @Override
                        public void callback(String url, String answer, AjaxStatus status) {
                            dialogProgress.dismiss();

                            Logger.log("answer code[" + status.getCode() + "] str[" + answer + "] ");
                            // The answer reaches the listener only when the user did not cancel
                            // the progress dialog; it may be null when the request failed.
                            if(listener != null && !dialogProgress.isCanceled())
                                listener.onPlaceSent(answer);
                        };
                    };

                    callback.expire(-1);
                    callback.header("Authorization", auth);

                    async.ajax(url, params, String.class, callback);

                }

                /**
                 * запись в json-строку
                 * @param writer
                 * @throws IOException
                 */
                public void writeToJson(JsonWriter writer) throws IOException {
                    // Writes the same object format that Place(JsonReader) reads. The photo field
                    // is omitted when null, so reading it back leaves the path null; listeners and
                    // fetch flags are not written.
                    writer.beginObject();
                    writer.name(POINT_X).value(m_coords.x);
                    writer.name(POINT_Y).value(m_coords.y);
                    writer.name(POINT_Z).value(m_coords.z);
                    writer.name(DESCR).value(m_descr);
                    if( m_photo_path != null)
                        writer.name(PHOTO_PATH).value(m_photo_path);
                    writer.name(TIMESTAMP).value(m_timestamp);
                    writer.endObject();
                }

                //******************************************************************************************
                // methods
                //******************************************************************************************
                /*!
                    @brief This sets description of the place. Will fire listener.
                */
                public void setDescription(final String descr  )
                {
                    // Any call, even with empty text, stops later catalog lookups. Empty text
                    // keeps the previous description, but listeners are still notified with the
                    // kept value.
                    m_preventDataFetch = true;
                    m_descr = Tools.isEmpty(descr) ? m_descr :descr;

                    if(m_listeners != null)
                        m_listeners.enumItems(new ListWeakReferences.Enumerator<Listener>(){
                            @Override
                            public void enumerated(Listener listener) {
                                listener.onDescrChanged(m_descr);
                            }
                        });
                }

                /*!
                    @brief This sets path to photo. Will fire listener.
                */
                public void setPhotoPath(final String photoPath ){
                    // Logs the path as given, including null.
                    Logger.log("photoPath[" + photoPath + "] ");

                    // Unlike setDescription, a null or empty path is stored as given, which clears
                    // the photo.
                    m_preventDataFetch = true;
                    m_photo_path = photoPath;

                    if(m_listeners != null)
                        m_listeners.enumItems(new ListWeakReferences.Enumerator<Listener>(){
                            @Override
                            public void enumerated(Listener listener) {
                                listener.onPhotoChanged(m_photo_path);
                            }
                        });
                }

                /**
                 * создатель класса
                 */
                public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {

                    @Override
                    public Place createFromParcel(Parcel source) {
                        // The parcel carries the place as the single JSON string written by
                        // writeToParcel. A null string or a parse failure yields a null Place
                        // instead of throwing.
                        String place = source.readString();
                        if(place == null)
                            return null;

                        try {
                            return new Place(new JsonReader(new StringReader(place)));
                        } catch (Exception e) {
                            Logger.log(e);
                            return null;
                        }
                    }

                    @Override
                    public Place[] newArray(int size) {
                        return new Place[size];
                    }
                };

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                    // Only the JSON fields are written, so a place recreated from a parcel is a
                    // separate object with no listeners and a fresh fetch state. remove(Place)
                    // with that copy will not match the list's instance.
                    try {
                        StringWriter writer = new StringWriter();
                        JsonWriter jsonWrtr = new JsonWriter(writer);
                        writeToJson(jsonWrtr);
                        jsonWrtr.flush();

                        dest.writeString(writer.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log("json write error");
                    }
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                public String getDescr() {
                    return m_descr;
                }

                public IRPoint getIRPoint(){
                    return m_coords;
                }

                public String getPhotoPath() {
                    return m_photo_path;
                }

                public long getTimestamp(){
                    return m_timestamp;
                }

                public boolean isDataFetchInProgress() {
                    return m_isDataFetchInProgress;
                }

                /**
                 * Replaces the coordinates without notifying any listener and without saving the
                 * list.
                 */
                public void setCoordinates(IRPoint coords) {
                    m_coords = coords;
                }
            }

        /**
         * Класс создание/редактирование закладок
         */
        public static class Editor {

            /**
             * Opens the comment dialog prefilled with the current description; on completion
             * setDescription applies the text, notifies place listeners and stops further catalog
             * lookups. Nothing is written to preferences here.
             */
            public static void changeDescription(final FragmentBase fr, final Place place) {

                FragmentDialogBookmarkComment dlg = new FragmentDialogBookmarkComment();
                dlg.setComment(place.getDescr());
                dlg.setListener(new FragmentDialogBookmarkComment.OnCommentListener(){
                    @Override
                    public void onCommentDone(String comment) {
                        place.setDescription(comment);
                    }
                });
                dlg.show(fr.getFragmentManager());
            }

            /**
             * Registers a result listener before launching the image picker with request code
             * 1150. The listener ignores other request codes and unregisters itself after the
             * first 1150 result, whether or not an image was chosen.
             */
            public static void changePhoto( final FragmentBase fr, final Place place) {

                fr.registerActivityResultListener(new FragmentBase.ActivityResultListener() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent result) {

                        switch (requestCode) {
                            case 1150:
                                Tools.onPickupImageResult(requestCode, resultCode, result, new Tools.OnPickupImageListener() {
                                    @Override
                                    public void onPickupImage(String path) {

                                        // A null path means no image was obtained; the place keeps
                                        // its current photo.
                                        if(path == null)
                                            return;

                                        place.setPhotoPath(path);
                                    }
                                });
                                fr.unregisterActivityResultListener(this);
                                break;
                        }
                    }
                });

                // This request code must equal the case handled in onResult above.
                fr.startActivityForResult(Tools.pickUpImage(), 1150);
            }

            /**
             * Asks for confirmation first. On confirmation, removes the place from the shared
             * list, sending one REMOVE batch, and pops the fragment back stack when popBackStack
             * is true.
             */
            static public void requestDeleteBookmark(final FragmentBase fr, final Place place, final boolean popBackStack){

                new DialogSimple().confirmed(new Runnable() {
                    @Override
                    public void run() {
                        MapBookmarksHandler.getInstance().remove(place);

                        if( popBackStack )
                            fr.getFragmentManager().popBackStack();
                    }
                }).title(R.string.dlg_delete_title)
                     .descr(R.string.dlg_bookmark_delete).show(fr);
            }


            /**
             * Returns a share helper that uploads the place the first time a network is chosen.
             * Without a stored URL it authorizes, sends the place with the user's names, keeps the
             * returned URL and then shares. Later selections reuse the stored URL. Failures show a
             * toast and a cancelled authorization does nothing.
             */
            public static ShareInfoHelper createShareInfoHelper(final FragmentActivity activity, final Place place){

                return new ShareInfoHelper(activity){

                    public String appName;
                    public String m_urlBookmark;

                    @Override
                    protected void onSocialSelected(final IRSocialManager.SOCIAL social) {

                        // Read on every selection, before either branch, so the text methods below
                        // can use it.
                        appName = Tools.getString(com.cynovel.cache.R.string.app_name);

                        if(Tools.isEmpty(m_urlBookmark)){

                            // Kept because inside the nested anonymous classes this refers to
                            // them, not to the share helper.
                            final ShareInfoHelper sharer = this;

                            AuthorizationProcessor.doAuthAction(activity, false, new AuthorizationProcessor.Listener(){

                                @Override
                                public void onFail() {
                                    Tools.toast(R.string.message_send_error);
                                }

                                @Override
                                public void onAuthComplete(IRSocialAccountInfo info, String firstName, String lastName) {

                                    place.sendPlace(activity, firstName, lastName, new MapBookmarksHandler.PlaceListener(){

                                        @Override
                                        public void onPlaceSent(String urlPlace) {

                                            // An empty answer counts as failure; the URL stays
                                            // unset, so the next selection tries the upload again.
                                            if (Tools.isEmpty(urlPlace)) {
                                                Tools.toast(R.string.message_send_error);
                                                return;
                                            }

                                            m_urlBookmark = urlPlace;
                                            sharer.share(social);
                                        }
                                    });
                                }

                                @Override
                                public void onCanceled() {

                                }
                            });
                        }else{
                            share(social);
                        }
                    }

                    @Override
                    protected String emailSubject(String placeName) {
                        return Tools.getResources().getString(R.string.share_bookmark_email_subject,appName);
                    }

                    @Override
                    protected String emailText(String urlBookmark, String placeName) {
                        return Tools.getResources().getString(R.string.share_bookmark_text,placeName,appName,urlBookmark);
                    }

                    @Override
                    protected String getSocialText(IRSocialManager.SOCIAL social, String urlBookmark, String placeName) {


                        // Twitter has its own template; every other network gets the email text.
                        if(social == IRSocialManager.SOCIAL.TWITTER){
                            return Tools.getResources().getString(R.string.share_bookmark_text_tw,placeName,appName,urlBookmark);
                        }else{
                            return emailText(urlBookmark,placeName);
                        }
                    }

                    @Override
                    protected String getShareUrl() {
                        return m_urlBookmark;
                    }
                };
            }
        }

        /**
         * класс для обработки бокмыков из внешнего приложения
         */
        public static class Receiver implements Runnable {

            /**
             * интерфейс слушателя для ответа
             */
            public interface Listener {

                /**
                 * photoPath is either null or an absolute http(s) URL.
                 */
                void onBookmarkReceived(IRPoint coords, String descr, String photoPath, long timeStamp);

                void onError();
            }

            private final String mUrl;
            private final Listener m_listener;

            public static boolean checkIntent(Intent intent) {

                if(intent == null)
                    return false;

                Uri data = intent.getData();

                if (data != null && data.getScheme().equals(Tools.getString(R.string.bookmarks_scheme))) {

                    String url = new StringBuilder().append("https://").append(data.getAuthority()).append(data.getPath())
                            .append("?").append(data.getQuery()).append( "&fromApp=1").toString();

                    final DialogProgress progressDialog = new DialogProgress();
                    progressDialog.cancelable(true);
                    // Shown once the activity is resumed: a link that starts it arrives in onCreate.
                    Tools.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                        }
                    });
                    return start(url, new Listener() {

                        @Override
                        public void onError() {

                            progressDialog.dismiss();

                            Tools.toast(R.string.bookmark_receiving_error);
                        }

                        @Override
                        public void onBookmarkReceived(final IRPoint coords, final String descr, final String photoLink, final long timeStamp) {

                            progressDialog.dismiss();

                            // A bookmark already stored at the same coordinates leads to a replace
                            // dialog instead of a duplicate.
                            final Place finalP = MapBookmarksHandler.getInstance().findBookmark(coords);

                            if (finalP == null) {
                                Place place = new Place(coords, descr, photoLink, timeStamp);
                                // Null here means the list is full; then no screen opens and no
                                // success toast appears.
                                if (MapBookmarksHandler.getInstance().addBookmark(place) != null) {
                                    FragmentBookmarkProperties.launch(place);
                                    Tools.toast(R.string.bookmark_received);
                                }
                            } else {
                                // есть метка, можно заменить на другую
                                // спрашиваем пользователя согласия/
                                new DialogSimple().confirmed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The old place is removed first, in its own batch, so the
                                        // following add does not count it against the size limit.
                                        MapBookmarksHandler.getInstance().remove(finalP);
                                        FragmentBookmarkProperties.launch(MapBookmarksHandler.getInstance()
                                                .addBookmark(new Place(coords, descr, photoLink, timeStamp)));
                                        Tools.toast(R.string.bookmark_received);
                                    }
                                }).canceled(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Declining keeps the existing bookmark and opens it
                                        // instead.
                                        FragmentBookmarkProperties.launch(finalP);
                                    }
                                })
                                    .title(R.string.bookmark_replace_dialog_title)
                                    .descr(R.string.bookmark_replace_dialog_text)
                                    .show();
                            }

                        }
                    });
                }

                // Also reached for intents whose data does not match the bookmarks scheme.
                return false;
            }

            /**
             *
             * @param url
             * @param listener
             * @return
             */
            public static boolean start(String url,Listener listener) {

                // Without a listener no thread is started and false is returned.
                if(listener == null)
                    return false;

                // Each request runs on its own new thread; results are passed back to the UI
                // thread in run.
                new Thread(new Receiver(url, listener)).start();
                return true;
            }

            private Receiver(String url, Listener listener) {
                mUrl = url;
                m_listener = listener;
            }

            @Override
            public void run() {
                // A synchronous AQuery request that blocks this worker thread; getResult gives the
                // parsed JSONObject, or null when the request or parsing failed.
                AjaxCallback ajax = new AjaxCallback<>();
                ((AjaxCallback) ajax.url(mUrl)).type(JSONObject.class);
                AQuery query = new AQuery(Utils.getApplicationContext());

                query.sync(ajax);

                final JSONObject json = (JSONObject) ajax.getResult();

                // Listener callbacks and the bookmark list are touched on the UI thread only.
                Tools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBookmarkReceived(json);
                    }
                });
            }

                /**
                 * метод для обработки ответа с сервере
                 * @param json
                 */
                private void onBookmarkReceived(JSONObject json){

                    Tools.checkUiThread();

                    // A null result from the request is reported through onError.
                    if (json == null) {
                        m_listener.onError();
                        return;
                    }

                    try {
                        // x, y and z must be present. descr is read with getString, which throws
                        // JSONException when it is absent; that also ends in onError.
                        if (json.has("x") && json.has("y") && json.has("z")) {

                            String photo = null;

                            if (json.has("photo")) {

                                photo = json.getString("photo");

                                if (!Tools.isEmpty(photo) && !photo.startsWith("http")) {
                                    photo = "https://" + ClientConfig.getServerIP() + photo;
                                }
                            }

                            double x = json.getDouble("x");
                            double y = json.getDouble("y");
                            double z = json.getDouble("z");

                            // A missing t falls back to the current time.
                            long t = json.optLong("t", System.currentTimeMillis());

                            String descr = json.getString("descr");

                            Logger.log("received marker: " + descr + " " + x + ", " + y + ", " + z + ", " + photo);

                            // An empty photo string is passed on as null, so the new Place stores
                            // no photo.
                            if (Tools.isEmpty(photo)) {
                                m_listener.onBookmarkReceived(new IRPoint(x, y, z), descr,  null, t);
                            } else {
                                m_listener.onBookmarkReceived(new IRPoint(x, y, z), descr, photo, t);
                            }
                        } else {
                            m_listener.onError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        m_listener.onError();
                    }
                }
            }
        }
