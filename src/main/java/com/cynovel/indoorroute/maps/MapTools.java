/*
 * Static helpers that convert between the app's normalized indoor points and Mapbox positions,
 * plus marker drawables, Location objects, JSON encoding of points, distance and formatting. An
 * IRPoint keeps x and y as fractions of the map's world and z as a floor id. geo scales those
 * fractions by the projection's full world size in pixels and projects the result to a LatLng.
 * geo2irxy reverses this by dividing the pixel position by the same size and taking z from the
 * floor on display. That floor comes from getFloorId, which looks at a view tag before the tile
 * source.
 */
package com.cynovel.indoorroute.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.maps.sources.FloorsSourceOnline;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Helper for most common functions related to maps
 */
public class MapTools {

    /**
     * Provider name stamped on every Location built by crtLocation.
     */
    public static final String IRPROVIDER = "irprovider";

    /**
     * Cache of marker drawables keyed by ARGB color; only calls with newOne false read it or add
     * to it.
     */
    private static HashMap<Integer, BitmapDrawable> s_chacheBitmapDrawable = new HashMap<>();


    /**
     * With newOne true the color argument and the cache are both ignored: a random color with
     * alpha 0xbb is drawn and the result is never cached. With newOne false the cached drawable
     * for that color is reused, or one is built and stored.
     */
    public static Drawable getTempMarker(int color, boolean newOne) {
        BitmapDrawable value = s_chacheBitmapDrawable.get(color);
        if (!newOne && null != value) {
            return value;
        }

        Bitmap.Config conf1 = Bitmap.Config.ARGB_4444;
        // The bitmap is 2*size+1 pixels square, so a circle centered at (size, size) with radius
        // size fits inside; dpToPx(8)=16 would give a 33x33 bitmap.
        int           size  = Utils.dpToPx(8);
        int           size2 = 2 * size;

        Bitmap bitmap = Bitmap.createBitmap(size2 + 1, size2 + 1, conf1);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(newOne ? Color.argb(0xbb, getRandomByte(), getRandomByte(), getRandomByte()) : color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size, size, size, paint);


        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3);
        // The stroke is centered on its path, so a 3px ring at radius size-3 covers radius
        // size-4.5 to size-1.5 and stays inside the filled disc.
        canvas.drawCircle(size, size, size - paint.getStrokeWidth(), paint);

        BitmapDrawable result = new BitmapDrawable(Tools.getResources(), bitmap);
        if (!newOne) {
            s_chacheBitmapDrawable.put(color, result);
        }
        return result;
    }

    /**
     * Math.random is in [0,1), so the rounded result ranges over 0 to 255.
     */
    static int getRandomByte() {
        return (int) Math.round(Math.random() * 0x000000ff);
    }

    public static double readParrot(String string) {
        // The integer in the string is divided by coordinateMaxValue to give a fraction; "500"
        // with a maximum of 1000 gives 0.5. Non-integer text throws NumberFormatException here.
        int    parrot         = Integer.valueOf(string).intValue();
        double coordinatesMax = Config.getConfig().coordinateMaxValue;
        return parrot / (coordinatesMax);
    }

    /**
     * This one transform {@link IRPoint} to {@link com.mapbox.mapboxsdk.geometry.LatLng}
     * @param point {@link IRPoint} to transform
     * @return resulting LatLng
     */
    public static LatLng geo(MapView map, IRPoint point) {
        // A null point is reported as IllegalStateException instead of failing later on field
        // access.
        if (null == point) {
            throw new IllegalStateException("point == null");
        }
        return geo(map, point.x, point.y, point.z);
    }

    public static LatLng geo(MapView map, WifiStation result) {
        return geo(map, result.x, result.y, result.z);
    }

    public static LatLng geo(MapView map, double x, double y, double z) {
        final Projection pj = map.getProjection();
        // x and y are fractions of the full world width at the current zoom, measured from the
        // top-left; x=y=0.5 maps to the world's center pixel. z takes no part in the projection.
        final int size = pj.getHalfWorldSize() * 2;
        return pj.pixelXYToLatLong((float)(x * size), (float)(y * size));
    }

    /**
     * Creates PointF instance or use supplied instance to fill it with coordinates in MapView's pixels
     * from {@link IRPoint} marker
     */
    public static PointF pixelForDrawing(MapView map, IRPoint ir, PointF reuse) {
        // Unlike geo, the origin here is the world center: halfWorldSize is subtracted, so x=0.5
        // gives 0 and x=0 gives -halfWorldSize.
        final Projection pj = map.getProjection();
        final int size = pj.getHalfWorldSize();
        double x = 2 * size * ir.x - size;
        double y = 2 * size * ir.y - size;
        // A supplied PointF is overwritten and returned, which saves an allocation per draw call.
        if (reuse == null) {
            reuse = new PointF();
        }
        reuse.set((float) x, (float) y);
        return reuse;
    }


    /**
     * обеспечивает обратное преобразование
     */
    public static IRPoint geo2irxy(MapView irMap, ILatLng point){
        // The pixel is computed at the projection's current zoom, which is also the scale of the
        // size used below.
        Projection pj = irMap.getProjection();
        PointF pixel = Projection.latLongToPixelXY(point.getLatitude(), point.getLongitude(), pj.getZoomLevel(), null);

        int size = pj.getHalfWorldSize() * 2;

        IRPoint irPoint;
        // A zero world size returns (0,0,0) instead of dividing by zero.
        if (size == 0){
            irPoint = new IRPoint(0,0,0);
        } else {
            // z is whatever getFloorId reports, -1 if no floor can be found.
            irPoint = new IRPoint((pixel.x) / size, (pixel.y) / size, getFloorId(irMap));
        }
        return irPoint;
    }

    public static Location crtLocation(LatLng location, float acc){
        return crtLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), acc);
    }

    public static Location crtLocation(double lat, double lon, double alt, float acc){
        Location location = new Location(IRPROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setAccuracy(acc);
        return location;
    }

    public static boolean equal(ILatLng one, ILatLng two){
        // Compares latitude and longitude only; altitude does not count.
        return Tools.compareDoubles(one.getLatitude(),two.getLatitude())&& Tools.compareDoubles(one.getLongitude(),two.getLongitude());
    }
    public static boolean equal(IRPoint one, IRPoint two){
        // x and y go through Tools.compareDoubles, while the floor z must match exactly.
        return Tools.compareDoubles(one.x,two.x)&& Tools.compareDoubles(one.y, two.y) && one.z == two.z;
    }


    public static int getFloorId(MapView map){
        // Lookup order: a null map gives -1, then an Integer tag under map_fragment_floor_id, then
        // the floor of a FloorsSourceOnline tile source, otherwise -1.
        if(null == map){
            return -1;
        }
        Object tag = map.getTag(R.id.map_fragment_floor_id);
        if (tag instanceof Integer){
            return (Integer)tag;
        }
        final ITileLayer tileSource = map.getTileProvider().getTileSource();
        if (tileSource != null && tileSource instanceof FloorsSourceOnline){
            return ((FloorsSourceOnline)tileSource).getFloorId();
        }
        return -1;
    }

    /**
     * ensures z coordinate is set according to displayed floor
     */
    public static LatLng getFloorAwarePoint(ILatLng nearest, MapView map) {
       // The floor id is passed as the LatLng's third constructor argument, its altitude slot.
       return new LatLng(nearest.getLatitude(), nearest.getLongitude(), getFloorId(map));
    }

    public static String IRPointToJson(IRPoint irPoint){
        // A null point encodes as "[]", which JsonToIRPoint turns back into null; an IOException
        // while writing yields null instead of text. Otherwise the output is "[x,y,z]".
        if (null == irPoint){
            return "[]";
        }
        StringWriter sw = new StringWriter();
        try {
            JsonWriter  jsonWriter  = new JsonWriter(sw);
            IRPointToJson(jsonWriter, irPoint );
            jsonWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sw.toString();
    }
    public static IRPoint JsonToIRPoint(String jsonWifiStation) {
        // null and "[]" both decode to null, mirroring IRPointToJson.
        if (null == jsonWifiStation || jsonWifiStation.equals("[]")){
            return null;
        }
        JsonReader r = new JsonReader(new StringReader(jsonWifiStation));
        return JsonToIRPoint(r);
    }


    /**
     * A null point still writes a well-formed empty array, so it can sit inside a larger JSON
     * document.
     */
    public static void IRPointToJson(JsonWriter jsonWriter, IRPoint irPoint) throws IOException {
        jsonWriter.beginArray();
        if (null != irPoint) {
            jsonWriter.value(irPoint.x);
            jsonWriter.value(irPoint.y);
            jsonWriter.value(irPoint.z);
        }
        jsonWriter.endArray();
    }
    /**
     * Expects exactly three numbers; fewer numbers, extra elements or any other parse error are
     * caught and give null.
     */
    public static IRPoint JsonToIRPoint(JsonReader r) {
        try {
            r.beginArray();
            double x = r.nextDouble();
            double y = r.nextDouble();
            double z = r.nextDouble();
            r.endArray();

            return new IRPoint(x, y, z);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static double calcDistance(IRPoint point1, IRPoint point2) {


        // Double.MAX_VALUE stands for no distance when either point is missing or the floors
        // differ, so such pairs lose every nearest-point comparison.
        if (
                null == point1 ||
                null == point2 ||
                point1.z != point2.z){
            return Double.MAX_VALUE;
        }

        // Plain 2D distance in normalized units: (0,0) to (0.3,0.4) gives 0.5.
        return Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));

    }

    public static String toString(IRPoint ir) {
        if (null == ir){
            return "[null]";
        }

        // The argument indexes reorder the values to x, y, z, accuracy; accuracy is the
        // WifiStation's r, or -1 for other points, e.g. "x:0.2500 y:0.7500 z:2.000 acc:-1.0000".
        return String.format("x:%3$.4f y:%4$.4f z:%1$.3f acc:%2$.4f", ir.z, ir instanceof WifiStation ? ((WifiStation) ir).r : -1.0, ir.x, ir.y);
    }
}
