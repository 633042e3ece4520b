/*
 * Checks that Route.makeRoute picks the cheaper chain of links and returns null when the goal
 * cannot be reached. A single floor of length and width 1 is put in the global Config before each
 * test and replaced by a fresh Config after it. Nodes are joined by hand with links registered on
 * both ends.
 */
package com.cynovel.indoorroute.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.RouteNode;
import com.zenrera.indoorroute.RouteNodeLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class RouteTest {

    @Before
    public void oneFloor() {
        // distances are in floor lengths and widths, as the config gives them
        Config config = new Config();
        Config.Floor floor = config.new Floor();
        floor.length = 1;
        floor.width = 1;
        config.floors.put(0, floor);
        // The Config is global, so freshConfig must reset it or later tests would still see this
        // floor.
        Config.setConfig(config);
    }

    @After
    public void freshConfig() {
        Config.setConfig(new Config());
    }

    private static RouteNode node(int id, double x, double y) {
        return new RouteNode(id, x, y, 0, 1);
    }

    /**
     * Adding the one link to both nodes lets the search cross it in either direction.
     */
    private static void link(RouteNode a, RouteNode b, double length) {
        RouteNodeLink l = new RouteNodeLink(a, b, length);
        a.addNeighbor(l);
        b.addNeighbor(l);
    }

    @Test
    public void theShorterWayIsTakenAndNoneWhenTheGoalIsCutOff() {
        RouteNode a = node(1, 0, 0), b = node(2, 5, 5), c = node(3, 5, -5), d = node(4, 10, 0), e = node(5, 20, 20);
        link(a, b, 7);
        link(b, d, 7);
        link(a, c, 8);
        link(c, d, 30);

        // Via b the cost is 7 + 7 = 14, and via c it is 8 + 30 = 38, so a, b, d is expected.
        ArrayList<IRPoint> route = Route.makeRoute(new ArrayList<>(Arrays.asList(a, d)), null);
        assertEquals(Arrays.<IRPoint>asList(a, b, d), route);

        // e has no links at all, so no route to it exists.
        assertNull(Route.makeRoute(new ArrayList<>(Arrays.asList(a, e)), null));
    }
}
