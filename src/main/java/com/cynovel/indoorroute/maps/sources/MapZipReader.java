/*
 * Keeps one unpacked offline map in the app's external cache and tells listeners when it is
 * loaded, when extraction progresses or when it fails. On first use, initialize promotes the
 * newest verified timestamped directory to the fixed "map" directory and parses it with
 * Map.readMap. If nothing valid is there, the bundled zip asset is unpacked on a background thread
 * and initialize runs again on the UI thread. A directory counts as verified only once readMap has
 * written a CHECKED marker file into it. Listener callbacks are posted to the UI thread, and a
 * listener added late is sent the current state at once.
 */
package com.cynovel.indoorroute.maps.sources;

import android.content.res.AssetFileDescriptor;
import android.util.JsonReader;

import com.cynovel.indoorroute.utils.AutoCloser;
import com.cynovel.indoorroute.utils.ListWeakReferences;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.indoorroute.utils.Unziper;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class MapZipReader {
    private static final String CHECKED_FILE_NAME = "CHECKED";
    private static final String MAP_PATH_PREFIX = "map";
    private static final String TARGET_PATH_SUFFIX = "mapping";
    public static final String SEPARATOR = "_";
    /**
     * Lazily created singleton; getInstance does no locking, so it relies on being called from a
     * single thread.
     */
    private static MapZipReader m_sInstance;
    public final File targetDirectory;
    private ListWeakReferences<MapZipReader.Listener> mListeners;
    /**
     * Set once the bundled asset has been unpacked, so a second failure in initialize reports an
     * error instead of unpacking again forever.
     */
    private boolean mResourcesExtracted;
    private MapZipReader.Map mMap;
    /**
     * Once true it stays true, and addListener answers every new listener with ERROR.
     */
    private boolean mErrorState;

    public static MapZipReader getInstance() {
        if (m_sInstance == null) {
            m_sInstance = new MapZipReader();
            m_sInstance.initialize();
        }
        return m_sInstance;
    }

    private MapZipReader() {
        mResourcesExtracted = false;
        mErrorState = false;
        this.targetDirectory = new File(Utils.getApplicationContext().getExternalCacheDir(), TARGET_PATH_SUFFIX);
    }

    /**
     * Can run twice: first from getInstance, then again after the background extraction has
     * produced and validated a candidate.
     */
    public MapZipReader initialize() {
        if (!this.targetDirectory.exists()) this.targetDirectory.mkdirs();
        this.mMap = null;
        final File toFile = new File(this.targetDirectory, MAP_PATH_PREFIX);
        // Deletes all but the newest "map_<time>" directory before one is chosen.
        File candidate = findCandidate(true);
        // a verified candidate replaces the current map directory
        if (this.checkForToken(candidate)) {
            Tools.deleteDirectory(toFile);
            // The "map" directory is deleted before the rename, because the rename cannot move
            // onto an existing directory.
            candidate.renameTo(toFile);
        } else if (candidate != null) Tools.deleteDirectory(candidate);
        if (this.checkForToken(toFile)) {
            // Parses and re-checks every tile, so a corrupted "map" directory is caught here
            // rather than at display time.
            final MapZipReader.Map map = MapZipReader.Map.readMap(toFile);
            if (map == null) {
                processError(toFile);
                return this;
            }
            this.mMap = map;
            this.notifyListeners(MapZipReader.ACTION.LOADED, map);
            return this;
        }
        if (this.mResourcesExtracted) {
            processError(toFile);
            return this;
        }
        // extract the bundled map in the background, then retry on the UI thread
        new Thread(new Runnable() {
            public void run() {
                File tmp = extractResource();
                if (MapZipReader.Map.readMap(tmp) == null) {
                    processError(tmp);
                    return;
                }
                // Runs on the UI thread, so the flag and the second initialize call happen on the
                // same thread as the first call.
                Tools.runOnUiThread(new Runnable() {
                    public void run() {
                        mResourcesExtracted = true;
                        MapZipReader.this.initialize();
                    }
                });
            }
        }).start();
        return this;
    }

    /**
     * The bad directory is removed so the next start does not trust it; the error flag lets
     * listeners added later learn of the failure.
     */
    private void processError(File dir) {
        Tools.deleteDirectory(dir);
        this.notifyListeners(ACTION.ERROR, null);
        this.mErrorState = true;
    }

    private File extractResource() {
        try {
            File candidate = this.compileCandidateDirectory();
            new AutoCloser() {
                @Override
                protected void doWork() throws Throwable {
                    // The offline map asset's path comes from a string resource, and the
                    // descriptor is registered with autoClose.
                    AssetFileDescriptor fd = Utils.getApplicationContext().getAssets().openFd(Tools.getString(R.string.path_map_offline));
                    autoClose(fd);
                    Unziper.extract(
                            fd.createInputStream(),
                            candidate,
                            new Unziper.Listener(fd.getLength()) {
                                public void onProgress(double percent) {
                                    // Progress reports come from the extraction thread, so they
                                    // are sent while holding this reader's lock, the same lock
                                    // addListener uses.
                                    synchronized (MapZipReader.this) {
                                        MapZipReader.this.notifyListeners(ACTION.PROGRESS, percent);
                                    }
                                }
                            }
                    );
                }
            };
            return candidate;
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }


    private File compileCandidateDirectory() {
        // The name is "map_" plus the current time in milliseconds, for example "map_12345", which
        // findCandidate later parses to pick the newest.
        File candidate = new File(this.targetDirectory, MAP_PATH_PREFIX + SEPARATOR + System.currentTimeMillis());
        // Returns null if the directory cannot be created.
        if (!candidate.mkdirs()) return null;
        return candidate;
    }

    private boolean checkForToken(File candidate) {
        // A null directory counts as unverified.
        final File check = candidate == null ? null : new File(candidate, CHECKED_FILE_NAME);
        return check != null && check.exists();
    }

    // returns the newest "map_<timestamp>" directory, optionally deleting older ones
    private File findCandidate(boolean deleteObsolete) {
        long maxTimer = 0;
        File ret = null;
        for (File subdir : this.targetDirectory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                // The fixed "map" directory also passes this filter, but splitting it on "_" gives
                // one part, so it is skipped below.
                return file.getName().startsWith(MAP_PATH_PREFIX);
            }
        })) {
            String name = subdir.getName();
            if (name.equals(TARGET_PATH_SUFFIX)) continue;
            String[] tmp = name.split(SEPARATOR);
            if (tmp.length < 2) continue;
            long timer = 0;
            try {
                // A non-numeric suffix leaves timer at 0, so such a directory only wins if nothing
                // newer is seen.
                timer = Long.valueOf(tmp[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // With map_100 listed before map_200, map_100 is kept first and then deleted when
            // map_200 replaces it; in the reverse order map_100 is deleted here. Either way
            // map_200 is returned.
            if (timer < maxTimer) {
                if (deleteObsolete) {
                    Tools.deleteDirectory(subdir);
                }
                continue;
            }
            // An equal timestamp also replaces the previous choice, and the previous one is
            // deleted.
            if (ret != null && !ret.getAbsoluteFile().equals(subdir.getAbsoluteFile()) && deleteObsolete)
                Tools.deleteDirectory(ret);
            ret = subdir;
            maxTimer = timer;
        }

        return ret;
    }


    private void notifyListeners(ACTION action, Object data) {
        ListWeakReferences<MapZipReader.Listener> listeners = this.mListeners;
        if (listeners == null) return;
        listeners.enumItems(new ListWeakReferences.Enumerator<MapZipReader.Listener>() {
            public void enumerated(MapZipReader.Listener listener) {
                // Each listener is called on the UI thread, whatever thread raised the event.
                Tools.runOnUiThread(new Runnable() {
                    public void run() {
                        _doNotify(listener, action, data);
                    }
                });
            }
        });
    }


    /**
     * The data must match the action: a Double for PROGRESS, a Map for LOADED, and nothing for
     * ERROR.
     */
    private void _doNotify(MapZipReader.Listener listener, MapZipReader.ACTION action, Object data) {
        switch (action) {
            case ERROR:
                listener.onErrorLoading();
                break;
            case PROGRESS:
                listener.onLoadProgress(((Double) data).doubleValue());
                break;
            case LOADED:
                listener.onMapLoaded((MapZipReader.Map) data);
        }

    }

    /**
     * The current state is delivered right away, on the caller's thread, so a listener added after
     * loading or after an error still gets exactly one result.
     */
    public synchronized void addListener(MapZipReader.Listener listener) {
        if (this.mListeners == null) this.mListeners = new ListWeakReferences<>();
        this.mListeners.add(listener);
        if (this.mErrorState) {
            _doNotify(listener, ACTION.ERROR, null);
        } else if (this.mMap != null)
            _doNotify(listener, ACTION.LOADED, this.mMap);
    }

    public static class Map {
        final ArrayList<MapZipReader.Map.Floor> mFloors;

        private Map(ArrayList<MapZipReader.Map.Floor> floors) {
            this.mFloors = floors;
        }

        /**
         * Returns null on any parse error, missing field, missing tile or an empty floor list. On
         * success it creates the CHECKED marker that initialize uses to trust this directory.
         */
        public static MapZipReader.Map readMap(File rootMapDir) {
            ArrayList<MapZipReader.Map.Floor> floors = new ArrayList<>();
            JsonReader summary = null;
            try {
                summary = new JsonReader(new FileReader(new File(rootMapDir, "summary.json")));
                summary.beginArray();

                while (summary.hasNext()) {
                    summary.beginObject();
                    String urlFloorPlan = null;
                    Integer cntFloors = null;

                    while (summary.hasNext()) {
                        String name = summary.nextName();
                        int field = -1;
                        // The key's hash code is matched first and then confirmed with equals,
                        // which gives index 0 for "plan_url" and 1 for "n_floor".
                        switch (name.hashCode()) {
                            case 1658453243:
                                if (name.equals("n_floor")) {
                                    field = 1;
                                }
                                break;
                            case 1868940121:
                                if (name.equals("plan_url")) {
                                    field = 0;
                                }
                        }

                        switch (field) {
                            case 0:
                                urlFloorPlan = summary.nextString();
                                break;
                            case 1:
                                // n_floor must be a JSON string holding an integer. It is only
                                // checked for presence, because the floor number comes from the
                                // entry's position in the array.
                                cntFloors = Integer.parseInt(summary.nextString());
                                break;
                            default:
                                summary.skipValue();
                        }
                    }

                    summary.endObject();
                    if (urlFloorPlan == null || cntFloors == null)
                        throw new IllegalStateException("summary.json lacks some important fields");
                    // Floors are numbered 0, 1, 2… in the order they appear in summary.json.
                    floors.add(MapZipReader.Map.Floor.readFloor(rootMapDir, urlFloorPlan, floors.size()));
                }

                summary.endArray();
                if (floors.isEmpty())
                    return null;
                else {
                    // marks the directory as successfully validated
                    File checked = new File(rootMapDir, CHECKED_FILE_NAME);
                    // If the marker cannot be created, the map is rejected even though its content
                    // was valid.
                    return checked.exists() || checked.createNewFile() ? new MapZipReader.Map(floors) : null;
                }
            } catch (Exception e) {
                Logger.log(e);
                return null;
            } finally {
                if (summary != null) {
                    try {
                        summary.close();
                    } catch (IOException e) {
                        Logger.log(e);
                    }
                }
            }
        }


        public static class Floor {
            /**
             * The map's root directory; tile paths from the template are resolved against it.
             */
            File path;
            final int nFloor;
            BoundingBox boundingBox;
            String urlTiles;
            Double minZoom;
            Double maxZoom;
            LatLng center;

            private Floor(File rootDir, int nFloor) {
                this.boundingBox = null;
                this.urlTiles = null;
                this.minZoom = null;
                this.maxZoom = null;
                this.center = null;
                this.nFloor = nFloor;
                this.path = rootDir;
            }

            /**
             * The floor JSON must hold bounds, tiles, minzoom and maxzoom; center is optional. Any
             * missing field or tile file throws, which makes readMap return null.
             */
            private static MapZipReader.Map.Floor readFloor(File rootDir, String path, int nFloor) throws IOException {
                JsonReader floorPlanJson = new JsonReader(new FileReader(new File(rootDir, path)));
                try {
                MapZipReader.Map.Floor floor = new MapZipReader.Map.Floor(rootDir, nFloor);
                floorPlanJson.beginObject();


                while (floorPlanJson.hasNext()) {
                    String name = floorPlanJson.nextName();
                    ArrayList<Double> tmp;
                    switch (name) {
                        case "bounds":
                            tmp = readDoubleArray(floorPlanJson);
                            if (tmp == null || tmp.size() != 4)
                                throw new IllegalStateException("boundingBox reading error");
                            // The four bounds values are passed to BoundingBox in reverse order.
                            floor.boundingBox = new BoundingBox(tmp.get(3).doubleValue(), tmp.get(2).doubleValue(), tmp.get(1).doubleValue(), tmp.get(0).doubleValue());
                            break;
                        case "tiles":
                            floorPlanJson.beginArray();
                            // Only one template is read; if the array holds more than one entry,
                            // endArray throws.
                            floor.urlTiles = floorPlanJson.nextString();
                            floorPlanJson.endArray();
                            break;
                        case "minzoom":
                            floor.minZoom = Double.valueOf(floorPlanJson.nextDouble());
                            break;
                        case "maxzoom":
                            floor.maxZoom = Double.valueOf(floorPlanJson.nextDouble());
                            break;
                        case "center":
                            tmp = readDoubleArray(floorPlanJson);
                            if (tmp == null || tmp.size() != 3)
                                throw new IllegalStateException("center point reading error");
                            // Center must have exactly three numbers, used as latitude, longitude
                            // and altitude.
                            floor.center = new LatLng(tmp.get(0).doubleValue(), tmp.get(1).doubleValue(), tmp.get(2).doubleValue());
                            break;
                        default:
                            floorPlanJson.skipValue();
                    }
                }

                floorPlanJson.endObject();
                floor.check();
                return floor;
                } finally {
                    floorPlanJson.close();
                }
            }


            void check() {
                if (this.boundingBox == null || this.urlTiles == null || this.minZoom == null || this.maxZoom == null)
                    throw new IllegalStateException ("floor.json lacks some important fields");
                this.checkFloorTiles();
            }


            // verifies that every expected tile file exists for each zoom level
            void checkFloorTiles() {
                int i = minZoom.intValue();
                // maxZoom is exclusive: with minZoom 2 and maxZoom 4, only zoom levels 2 and 3 are
                // checked.
                for (; (double) i < maxZoom.doubleValue(); i++) {
                    // At zoom 3 this is 2^3 / 2 = 4, so x and y run over 0..3 and 16 files must
                    // exist. At zoom 0 the value 0.5 still lets x = 0 and y = 0 run once.
                    double cntItemAxis = Math.pow(2, i) / 2;
                    for (int x = 0; x < cntItemAxis; x++)
                        for (int y = 0; y < cntItemAxis; y++) {
                            String tileFile = urlTiles
                                    .replace("{x}", String.valueOf(x))
                                    .replace("{y}", String.valueOf(y))
                                    .replace("{z}", String.valueOf(i));

                            // Placeholders in the template are filled in and the result is taken
                            // relative to the map root, not to the floor JSON file.
                            if (!new File(this.path, tileFile).exists())
                                throw new IllegalStateException(" tileFile[ " + tileFile + " ] is not found");
                        }
                }
            }

            /**
             * Every element must be a number, or nextDouble throws; an empty array gives an empty
             * list.
             */
            static ArrayList<Double> readDoubleArray(JsonReader reader) throws IOException {
                ArrayList<Double> items = new ArrayList<>();
                reader.beginArray();

                while (reader.hasNext()) {
                    items.add(Double.valueOf(reader.nextDouble()));
                }

                reader.endArray();
                return items;
            }
        }
    }

    enum ACTION {
        ERROR, PROGRESS, LOADED
    }

    public interface Listener {
        void onErrorLoading();

        void onLoadProgress(double progress);

        void onMapLoaded(MapZipReader.Map map);
    }
}
