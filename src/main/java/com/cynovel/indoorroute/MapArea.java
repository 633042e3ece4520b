/*
 * Wraps an Area with a polygon built from its points, so a point can be tested for containment and
 * the bounding-box center found; an area with fewer than three points gets no polygon, so
 * isPointInside returns false and getMBRCenter returns null.
 */
package com.cynovel.indoorroute;

import com.zenrera.indoorroute.Area;
import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.Polygon.Polygon;
import com.cynovel.indoorroute.utils.Tools;

public class MapArea extends Area {
    final Polygon polygon;
    public MapArea(Area src) {
        super(src);
        if (src.points.size() > 2){
            Polygon.Builder builder = Polygon.Builder();
            for (IRPoint pnt : src.points){
                builder.addVertex(pnt);
            }
            builder.close();
            polygon = builder.build();
        }else{
            polygon = null;
        }
    }
    public boolean isPointInside(IRPoint point){
        if (polygon == null)
            return false;
        // The floor value z must match before the planar containment test runs.
        if (!Tools.isEqual(z, point.z))
            return false;
        return polygon.contains(point);
    }
    public IRPoint getMBRCenter(){
        if (polygon == null)
            return null;
        else
            return polygon.getMBRCenter();
    }
}
