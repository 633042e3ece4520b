/*
 * Holds one area of a floor: its outline polygon, height z, kind, linked route nodes and markers.
 * The copy constructor makes new lists but shares the IRPoint and RouteNode objects in them, and
 * keeps a null node or marker list as null.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.List;

/**
 * An area of a floor from the config: its polygon, the route nodes linked to it and its markers.
 */
public class Area {
    public enum TYPE {FRONTIER, HOLE, REGULAR}

    public final int id;
    public final String name;
    public final double z;
    public final List<IRPoint> points;
    public final List<RouteNode> linkedNodes;
    public final List<IRPoint> markers;
    public final TYPE type;

    public Area(int id, String name, double z, ArrayList<IRPoint> vertices, ArrayList<RouteNode> linkedNodes,
                ArrayList<IRPoint> centers, TYPE type) {
        this.id = id;
        this.name = name;
        this.z = z;
        // Keeps the caller's list itself, not a copy.
        this.points = vertices;
        this.linkedNodes = linkedNodes;
        this.markers = centers;
        this.type = type;
    }

    public Area(Area src) {
        this(src.id, src.name, src.z, new ArrayList<>(src.points),
                src.linkedNodes == null ? null : new ArrayList<>(src.linkedNodes),
                src.markers == null ? null : new ArrayList<>(src.markers), src.type);
    }
}
