/*
 * Tests MapArea over an Area on one floor z. A point counts as inside only if it falls within the
 * polygon's outline, concave notch included, and its z equals the area's. getMBRCenter gives the
 * middle of the bounding rectangle. An area of fewer than three vertices contains nothing and has
 * no center.
 */
package com.cynovel.indoorroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrera.indoorroute.Area;
import com.zenrera.indoorroute.IRPoint;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class MapAreaTest {

    private static MapArea area(double z, IRPoint... vertices) {
        // Builds a REGULAR Area with id 1 on floor z, putting the vertices in a mutable list; the
        // remaining Area arguments are null.
        return new MapArea(new Area(1, "a", z, new ArrayList<>(Arrays.asList(vertices)), null, null, Area.TYPE.REGULAR));
    }

    @Test
    public void pointsInsideAConcaveAreaOfItsFloorOnly() {
        // an L: the square 0..4 without its upper right quarter 2..4 x 2..4
        MapArea l = area(1, new IRPoint(0, 0, 1), new IRPoint(4, 0, 1), new IRPoint(4, 2, 1),
                new IRPoint(2, 2, 1), new IRPoint(2, 4, 1), new IRPoint(0, 4, 1));
        assertTrue(l.isPointInside(new IRPoint(1, 1, 1)));
        assertTrue(l.isPointInside(new IRPoint(3, 1, 1)));
        assertTrue(l.isPointInside(new IRPoint(1, 3, 1)));
        // (3,3) lies inside the bounding rectangle but in the removed quarter, so a rectangle
        // check alone would accept it; only a real polygon test rejects it.
        assertFalse("the cut-out corner", l.isPointInside(new IRPoint(3, 3, 1)));
        assertFalse(l.isPointInside(new IRPoint(5, 1, 1)));
        assertFalse("another floor", l.isPointInside(new IRPoint(1, 1, 2)));

        // The L's bounding rectangle spans 0..4 on both axes, so its center is (2,2) on floor 1, a
        // vertex of the notch rather than an interior point.
        IRPoint center = l.getMBRCenter();
        assertEquals(2, center.x, 1e-9);
        assertEquals(2, center.y, 1e-9);
        assertEquals(1, center.z, 1e-9);
    }

    @Test
    public void anAreaOfFewerThanThreePointsHoldsNothing() {
        MapArea line = area(0, new IRPoint(0, 0, 0), new IRPoint(4, 4, 0));
        // Two vertices make a segment, not a polygon: (2,2) lies on that segment but must still
        // not count as inside.
        assertFalse(line.isPointInside(new IRPoint(2, 2, 0)));
        // With no polygon there is no bounding rectangle, so the center is null rather than a
        // point.
        assertNull(line.getMBRCenter());
    }
}
