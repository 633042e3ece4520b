/*
 * Draws the active route on the displayed floor of an indoor map as dashed lines, with markers at
 * the ends of each run. The overlay registers with the location provider. Each onRouteChanged call
 * splits the route into runs of consecutive points on the current floor, stores each run as a
 * RouteSegment and records stair transitions in actionPointList. During draw each segment projects
 * its points to map pixels and strokes every edge twice: a wider white pass, then the route color.
 * It then places stair pins, a destination dot or a direction arrow, using positions captured
 * while stroking.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.util.constants.UtilConstants;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.safecanvas.SafePaint;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapOverlayPath extends Overlay implements MapLocationProvider.IMyLocationListener {

    /**
     * Marker kinds placed at segment ends; NONE means no marker, and every other kind has a bitmap
     * entry loaded in the constructor.
     */
    enum PointerType {
        NONE,
        POINTER_ARROW,
        POINTER_DOT,
        POINTER_UP,
        POINTER_DOWN
    }

    /**
     * Shared by all segments; each segment's draw changes width and color for its two passes and
     * puts the original width back, so the 6 px width set here stays the base.
     */
    protected Paint mPaint = new Paint();
    /**
     * Route stroke color as a packed ARGB int; the second drawing pass restores it after the white
     * pass.
     */
    private static int COLOR = -15106309;
    private final MapView m_mapView;
    /**
     * Stair transitions of the last route that touch the displayed floor, cleared and rebuilt on
     * every route change; an entry is added when a segment starts after a floor change and when it
     * ends before one.
     */
    public List<IRPointAction> actionPointList = new ArrayList<>();

    private int m_pointsPrecomputed = 0;

    @SuppressWarnings("unused")
    boolean mNeedArrow = false;
    /**
     * One bitmap per marker type, filled once in the constructor; an entry is null when its
     * drawable is not a BitmapDrawable.
     */
    HashMap<PointerType, Bitmap> pointersBitmaps = new HashMap<>();
    /**
     * Runs of consecutive route points on the displayed floor, rebuilt by onRouteChanged and drawn
     * in list order.
     */
    ArrayList<RouteSegment> routeSegments = new ArrayList<>();
    /**
     * Dash pattern of 10 units drawn, then 20 skipped, starting at phase 0; both stroke passes use
     * it.
     */
    static float[] dash = new float[] { 10.0f, 20.0f};
    DashPathEffect dashPathEffect = new DashPathEffect(dash, 0f);

    public MapOverlayPath(MapView map) {
        mPaint.setColor(COLOR);
        mPaint.setStrokeWidth(6);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        m_mapView = map;
        // Registering here is what delivers onRouteChanged, the only place routeSegments is
        // filled, so nothing is drawn until the provider reports a route.
        MapLocationProvider.getInstance().addUserLocationListener(this);

        pointersBitmaps.put(PointerType.POINTER_ARROW, loadBitmap(R.drawable.route_arrow));
        pointersBitmaps.put(PointerType.POINTER_DOT, loadBitmap(R.drawable.final_destination));
        pointersBitmaps.put(PointerType.POINTER_DOWN, loadBitmap(R.drawable.map_pin_stairway_down));
        pointersBitmaps.put(PointerType.POINTER_UP, loadBitmap(R.drawable.map_pin_stairway_up));
    }

    /**
     * Returns the raster behind a drawable resource, or null when the resource does not resolve to
     * a BitmapDrawable.
     */
    private Bitmap loadBitmap(int resType) {
        Drawable pointDrawable = Utils.getApplicationContext().getResources().getDrawable(resType);
        return pointDrawable == null || !(pointDrawable instanceof BitmapDrawable) ?
                null : ((BitmapDrawable)pointDrawable).getBitmap();
    }

    /**
     * Falls back from the arrow to the destination dot when the last drawn edge is too short to
     * orient it: with a 40 px tall arrow, end points 15 px apart give 15 <= 20 and the dot is
     * used. The half height uses integer division.
     */
    private Bitmap getPointerByType(PointerType polyToneType, PointF p1, PointF p2) {
        Bitmap bitmap = pointersBitmaps.get(polyToneType);
        if (polyToneType == PointerType.POINTER_ARROW) {
            double len = Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
            if (len <= bitmap.getHeight() / 2) {
                bitmap = pointersBitmaps.get(PointerType.POINTER_DOT);
            }
        }
        return bitmap;
    }

    /**
     * Ignores location updates; the path is rebuilt only in onRouteChanged.
     */
    @Override
    public void onMyLocationChanged(IRPoint newLocation, boolean moved) {

    }

    /**
     * Walks the points in order: a point on this floor extends the open segment or opens one, and
     * a point elsewhere closes it. Example with the map on floor 2 and z values 1, 2, 2, 3, 3: the
     * first 2 opens a segment with startType UP because the previous z, 1, is lower. The first 3
     * closes it with endType UP, and actionPointList gets two entries. A route of fewer than two
     * points leaves both lists empty.
     */
    @Override
    public void onRouteChanged(ArrayList<IRPoint> points, IRPoint holderPosition) {
        double currentFloor = MapTools.getFloorId(m_mapView);
        routeSegments.clear();
        actionPointList.clear();

        if (points != null && points.size() > 1) {
            RouteSegment currentSegment = null;
            int length = points.size() - 1;
            IRPoint p0 = null;

            for (int i = 0; i <= length; ++i) {
                p0 = points.get(i);

                if (Tools.isEqual(currentFloor, p0.z)) {
                    if (currentSegment == null) {
                        currentSegment = new RouteSegment();
                        routeSegments.add(currentSegment);

                        // A segment opened after index 0 means the previous point was on another
                        // floor, so it starts with a stair pin; coming from a higher floor gives
                        // DOWN.
                        if(i > 0) {
                            int prevIdx = i - 1;
                            currentSegment.startType = points.get(prevIdx).z > p0.z ?
                                    PointerType.POINTER_DOWN : PointerType.POINTER_UP;
                            actionPointList.add(new IRPointAction(points.get(prevIdx), p0,
                                    currentSegment.startType));
                        }
                    }
                    currentSegment.addPoint(p0);
                }
                else if (currentSegment != null){
                    // When the off-floor point is the last route point, no end marker or action is
                    // recorded; the segment is still closed.
                    if (i < length) {
                        currentSegment.endType = currentFloor < p0.z ?
                                PointerType.POINTER_UP : PointerType.POINTER_DOWN;
                        currentSegment.endAction = new IRPointAction(points.get(i - 1), p0,
                                currentSegment.endType);
                        actionPointList.add(currentSegment.endAction);
                    }
                    currentSegment = null;
                }
            }

            // When the route ends on this floor and the holder is on it too, the open segment gets
            // an extra point halfway between them and ends in an arrow. Example: last point (10,
            // 20) and holder (30, 40) add (20, 30).
            IRPoint predLast = points.get(points.size() - 1);
            if (currentSegment != null && holderPosition != null &&
                    Tools.isEqual(currentFloor, holderPosition.z)) {
                IRPoint lastPoint = new IRPoint(holderPosition.x, holderPosition.y, holderPosition.z);
                if (predLast != null) {
                    lastPoint.x = (float)(predLast.x + (holderPosition.x - predLast.x) / 2.0);
                    lastPoint.y = (float)(predLast.y + (holderPosition.y - predLast.y) / 2.0);
                }
                currentSegment.endType = PointerType.POINTER_ARROW;
                currentSegment.addPoint(lastPoint);
            }
        }
    }

    /**
     * Each segment draws its markers right after its own lines, so a later segment's lines can
     * cover an earlier segment's markers.
     */
    @Override
    protected void draw(Canvas canvas, MapView map, boolean shadow) {
        for (RouteSegment aRouteSegments : routeSegments) {
            aRouteSegments.draw(canvas, mPaint, map, shadow);
        }
    }

    /**
     * Screen coordinate pair used by the second calculateAngle overload; toString prints it as "x,
     * y".
     */
    private class RoutePoint {
        float x;
        float y;
        float dx;
        float dy;

        public RoutePoint (float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return x + ", " + y;
        }
    }

    /**
     * One on-floor run of the route. Points are stored as geographic coordinates, latitude in x
     * and longitude in y, and projected in place on first draw. The marker positions endPoint,
     * endPointPrev and startPoint are written by drawPath and read by drawPointers, so draw must
     * stroke before it places markers.
     */
    private class RouteSegment {
        PointerType startType = PointerType.NONE;
        PointerType endType = PointerType.NONE;
        IRPointAction endAction = null;

        /**
         * Reused for every edge and rewound before each one, so each edge is its own path and the
         * dash pattern restarts at every edge.
         */
        Path mPath = new Path();
        ArrayList<PointF> mPoints = new ArrayList<>();
        /**
         * Source points in the same order as mPoints; drawPointers uses the single entry to place
         * a marker for a one-point segment, which is never projected.
         */
        ArrayList<IRPoint> mOriginalPoint = new ArrayList<>();

        /**
         * Used for quick rejection for screen duplicate points and other case
         */
        private final Rect mLineBounds = new Rect();
        /**
         * Scratch outputs for toMapPixelsTranslated: 1 holds the previous screen point, 2 the
         * current one and 3 the look-ahead point; drawPointers also reuses 1.
         */
        private final PointF mTempPoint1 = new PointF();
        private final PointF mTempPoint2 = new PointF();
        private final PointF mTempPoint3 = new PointF();

        /**
         * Screen positions of the segment's last point and of the point before it, captured on the
         * first drawn edge; they stay (0, 0) until a path has been drawn.
         */
        private final PointF endPoint = new PointF();
        private final PointF endPointPrev = new PointF();
        private final PointF startPoint = new PointF();
        /**
         * Count of leading mPoints already converted to projected pixels, so points added later
         * are converted on the next drawPath.
         */
        private int mPointsPrecomputed = 0;

        /**
         * Stores the point's geographic position; conversion to pixels is deferred to drawPath.
         */
        public void addPoint(IRPoint p) {
            LatLng pc = MapTools.geo(m_mapView, p);
            mPoints.add(new PointF((float) pc.getLatitude(), (float) pc.getLongitude()));
            mOriginalPoint.add(p);
        }

        /**
         * Strokes the route twice with the same dash: first in white at 1.3 times the base width,
         * then in the route color at the base width, which gives the colored dashes a white rim.
         * Widths are divided by the map scale; with a base of 6 the white pass uses round(7.8) = 8
         * / scale. Markers are placed even when there are fewer than two points.
         */
        protected void draw(Canvas canvas, Paint paint, MapView map, boolean shadow) {
            int size = mPoints.size();

            if (!shadow && size >= 2) {
                float originPenWidth = paint.getStrokeWidth();
                paint.setAntiAlias(true);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setPathEffect(dashPathEffect);

                double addColor = 0.3 * originPenWidth;
                paint.setStrokeWidth(Math.round(originPenWidth + addColor) / map.getScale());
                paint.setColor(Color.WHITE);

                drawPath(canvas, paint, map, shadow);
                paint.setStrokeWidth(originPenWidth);
                paint.setColor(COLOR);
                paint.setStrokeWidth(originPenWidth / map.getScale());
                drawPath(canvas, paint, map, shadow);
                paint.setStrokeWidth(originPenWidth);
            }

            if (endType != PointerType.NONE) {
                drawPointers(canvas, paint, map, endType, endPoint, endPointPrev);
            }
            if (startType != PointerType.NONE) {
                drawPointers(canvas, paint, map, startType, startPoint, null);
            }
        }

        /**
         * Projects any new points, then walks the edges from the route's end back to its start.
         * Segments of three or more points become cubic curves whose second control point lies one
         * twelfth of the vector to the following point beyond the current point, so the curve
         * meets that point heading toward the next one. They are drawn only if their projected
         * bounds touch the screen.
         */
        private void drawPath(Canvas canvas, Paint paint, MapView map, boolean shadow) {
            int size = mPoints.size();

            if (!shadow && size >= 2) {
                final Projection pj = map.getProjection();

                // Precompute screen-specific transform once. This sets each point to be
                // pixel-based, after which we can quickly calculate screen
                // locations from them using toMapPixelsTranslated.
                for (;
                        mPointsPrecomputed < size;
                        mPointsPrecomputed++) {
                    PointF geo = mPoints.get(mPointsPrecomputed);
                    Projection.toMapPixelsProjected(geo.x, geo.y, geo);
                }

                // Screen rectangle in the same projected space as mPoints, used for the bounds
                // test below.
                final Rect currentScreenRect = pj.fromPixelsToProjected(pj.getScreenRect());
                PointF prevProjPointC = null;
                PointF currProjPointC;
                PointF prevProjPoint = mPoints.get(size - 1);

                PointF nextPreviewPoint;
                float t1 = 0;
                float t2 = 0;

                for (int currentEdge = size - 2; currentEdge >= 0; currentEdge--)
                {
                    PointF currProjPoint = mPoints.get(currentEdge);

                    {
                        currProjPointC = pj.toMapPixelsTranslated(currProjPoint, mTempPoint2);

                        // Only on the first drawn edge: seed the previous screen point from the
                        // route's last point and capture the end marker position.
                        if (prevProjPointC == null) {
                            prevProjPointC = pj.toMapPixelsTranslated(prevProjPoint, mTempPoint1);
                            t1 = (currProjPointC.x - prevProjPointC.x) / 12;
                            t2 = (currProjPointC.y - prevProjPointC.y) / 12;

                            endPoint.set(prevProjPointC);
                            endPointPrev.set(currProjPointC);
                        }
                        // Don't consider this segment if the distance is < 1px.

                        if (Math.abs(currProjPointC.x - prevProjPointC.x) + Math.abs(currProjPointC.y - prevProjPointC.y) <= 1) {
                            // Skipping leaves prevProjPoint and prevProjPointC unchanged, so the
                            // next edge starts from the same point and tiny edges merge. Example:
                            // (100, 100) to (100.5, 100.4) sums to 0.9 and is skipped.
                            continue;
                        }

                        mPath.rewind();
                        // A two-point segment draws one straight line with no screen-bounds test
                        // and records its far end as the start marker position.
                        if (size == 2) {
                            mPath.moveTo(prevProjPointC.x, prevProjPointC.y);
                            mPath.lineTo(currProjPointC.x, currProjPointC.y);
                            startPoint.set(currProjPointC);
                            canvas.drawPath(mPath, paint);
                        }
                        else {
                            float k1;
                            float k2;
                            if (currentEdge > 0) {
                                nextPreviewPoint = pj.toMapPixelsTranslated(mPoints.get(currentEdge - 1), mTempPoint3);
                                k1 = (nextPreviewPoint.x - currProjPointC.x) / 12;
                                k2 = (nextPreviewPoint.y - currProjPointC.y) / 12;
                            }
                            else {
                                // Final edge of the walk: the tangent falls back to this edge's
                                // own direction, and its far point becomes the start marker
                                // position.
                                k1 = (currProjPointC.x - prevProjPointC.x) / 12;
                                k2 = (currProjPointC.y - prevProjPointC.y) / 12;
                                startPoint.set(currProjPointC);
                            }

                            // Bounds use the projected, untranslated points so they compare
                            // directly with currentScreenRect; coordinates are truncated to int.
                            mLineBounds.set((int) prevProjPoint.x, (int) prevProjPoint.y, (int) prevProjPoint.x, (int) prevProjPoint.y);
                            mLineBounds.union((int) currProjPoint.x, (int) currProjPoint.y);


                            if (Rect.intersects(currentScreenRect, mLineBounds)) {
                                // The edge touching the arrow is drawn straight, along the same
                                // endPointPrev-to-endPoint line that sets the arrow's rotation.
                                if (endType == PointerType.POINTER_ARROW && currentEdge == size - 2) {
                                    mPath.moveTo(prevProjPointC.x, prevProjPointC.y);
                                    mPath.lineTo(currProjPointC.x, currProjPointC.y);
                                } else {
                                    mPath.moveTo(prevProjPointC.x, prevProjPointC.y);
                                    mPath.cubicTo(prevProjPointC.x + t1, prevProjPointC.y + t2,
                                            currProjPointC.x - k1, currProjPointC.y - k2,
                                            currProjPointC.x, currProjPointC.y);
                                }
                                canvas.drawPath(mPath, paint);
                            }
                        }

                        // Copies into the scratch point held by prevProjPointC, because
                        // currProjPointC lives in mTempPoint2 and is overwritten on the next edge.
                        prevProjPointC.x = currProjPointC.x;
                        prevProjPointC.y = currProjPointC.y;

                        t1 = (currProjPointC.x - prevProjPointC.x) / 12;
                        t2 = (currProjPointC.y - prevProjPointC.y) / 12;
                    }
                    prevProjPoint = currProjPoint;
                }
            }
        }

        /**
         * Draws a red floor label under the end stair pin only: the start marker call passes a
         * null prev. The position must be set, and the next floor of endAction must differ from
         * the displayed floor. endAction is always set when endType is a stair type. The label is
         * scaled by 1/scale around the point and centered just below it.
         */
        private void drawlabel(Canvas canvas, Paint paint, MapView map, PointerType typePoint, PointF currentPoint, PointF prev) {
            if ((typePoint == PointerType.POINTER_DOWN || typePoint == PointerType.POINTER_UP) && prev != null) {
                if (currentPoint.x != 0 || currentPoint.y != 0) {
                    float mPointerScale = 1f / m_mapView.getScale();

                    // The label uses the action entry that ends the segment being drawn.
                    IRPointAction lastAction = endAction;

                    int currentFloor = MapTools.getFloorId(map);
                    if (lastAction.next.z != currentFloor) {
                        String text = String.format(Tools.getString(PointerType.POINTER_UP == typePoint ?
                                        R.string.map_label_stairway_up : R.string.map_label_stairway_down),
                                (int) lastAction.next.z);

                        Bitmap bitmap = textAsBitmap(text, 36, Color.RED);
                        canvas.save();
                        canvas.scale(mPointerScale, mPointerScale, currentPoint.x, currentPoint.y);
                        canvas.drawBitmap(bitmap, currentPoint.x - bitmap.getWidth() / 2, currentPoint.y + 1, paint);
                        canvas.restore();
                    }
                }
            }
        }

        /**
         * Places one marker bitmap with its size divided by the map scale. Arrows rotate along
         * prev-to-center and are centered; stair pins are anchored at their bottom center and get
         * a floor label. A one-point segment is never projected, so its (0, 0) position is
         * replaced by the pixel of its only source point.
         */
        private void drawPointers(Canvas canvas, Paint paint, MapView map, PointerType typePoint, PointF currentPoint, PointF prev) {
            Bitmap bitmap = getPointerByType(typePoint, currentPoint, prev);
            if (bitmap != null && currentPoint != null) {
                PointF centerPixels = currentPoint;

                if (currentPoint.x == 0 && currentPoint.y == 0 && mOriginalPoint.size() == 1) {
                    IRPoint p = mOriginalPoint.get(0);
                    centerPixels = MapTools.pixelForDrawing(map, p, mTempPoint1);
                }

                canvas.save();
                float mPointerScale = 1f / m_mapView.getScale();

                float dotX = centerPixels.x - bitmap.getWidth() / 2;
                float dotY = centerPixels.y - bitmap.getHeight() / 2;

                if (typePoint == PointerType.POINTER_ARROW && prev != null) {
                    canvas.rotate(calculateAngle(prev, centerPixels), centerPixels.x, centerPixels.y);
                }
                if (typePoint == PointerType.POINTER_DOWN || typePoint == PointerType.POINTER_UP) {
                    dotX = centerPixels.x - bitmap.getWidth() / 2;
                    dotY = centerPixels.y - bitmap.getHeight();
                    drawlabel(canvas, paint, map, typePoint, centerPixels, prev);
                }

                // Scaling about the center after computing the offset keeps the bitmap centered: a
                // 40 px wide bitmap at scale 2 spans 10 px on each side of the point.
                canvas.scale(mPointerScale, mPointerScale, centerPixels.x, centerPixels.y);
                canvas.drawBitmap(bitmap, dotX, dotY, paint);
                canvas.restore();


                // Debug builds mark the exact anchor with a red dot of radius 4.
                if (UtilConstants.DEBUGMODE) {
                    SafePaint debugPaint = new SafePaint();
                    debugPaint.setAntiAlias(true);
                    debugPaint.setColor(Color.RED);
                    debugPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(centerPixels.x, centerPixels.y, 4, debugPaint);
                }

            }
        }
    }


    /**
     * Width comes from the line with the most characters plus 30 px, and height from one line
     * height per line. getRoundedCornerBitmap then adds 10 px each way. Text is centered at x + 5,
     * the middle of the enlarged bitmap: a 100 px image gives 55 of 110.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        String [] lines = text.split("\n");
        String longest = "";
        for (String line : lines) {
            if (longest.length() < line.length()) {
                longest = line;
            }
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) paint.measureText(longest) + 30;
        int height = (int) (baseline + paint.descent()) * lines.length;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap roundedCornerBitmap = getRoundedCornerBitmap(image, 10);
        Canvas canvas = new Canvas(roundedCornerBitmap);

        // draw text to the Canvas center
        float x = image.getWidth() / 2;
        for (int i = 0; i < lines.length; i++) {
            float y = baseline + i * (baseline + paint.descent());
            canvas.drawText(lines[i], x + 5, y, paint);
        }
        return roundedCornerBitmap;
    }

    /**
     * Returns a new bitmap larger by pixels in each dimension, filled with a white rounded
     * rectangle of corner radius pixels, with the source drawn at offset (pixels, pixels) so it
     * reaches the right and bottom edges.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + pixels, bitmap.getHeight() + pixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0x00000000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawColor(color);
        paint.setStrokeWidth(pixels);

        int bgColor = Color.WHITE;

        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        canvas.drawBitmap(bitmap, roundPx, roundPx, null);

        return output;
    }

    /**
     * Angle of the vector from p2 to p1 plus 90 degrees, kept in [0, 360). Example: p1 (10, 0) and
     * p2 (0, 0) give atan2(0, 10) = 0, so 90; p1 (0, 0) and p2 (10, 0) give 180 + 90 = 270.
     */
    private float calculateAngle(PointF p1, PointF p2) {
        // Calculate angle
        float angle = (float)Math.toDegrees(Math.atan2(p1.y - p2.y, p1.x - p2.x) + Math.PI / 2);

        // Keep angle between 0 and 360
        angle = angle < 0 ? angle + 360 : angle;

        return angle;
    }

    /**
     * Same computation for RoutePoint pairs.
     */
    private float calculateAngle(RoutePoint p1, RoutePoint p2) {
        // Calculate angle
        float angle = (float)Math.toDegrees(Math.atan2(p1.y - p2.y, p1.x - p2.x) + Math.PI / 2);

        // Keep angle between 0 and 360
        angle = angle < 0 ? angle + 360 : angle;

        return angle;
    }

    /**
     * Stacking position of this layer among the map's overlays.
     */
    @Override
    public int getOverlayIndex() {
        return FragmentMap.MAP_LAYER_INDEX_PATH;
    }
}
