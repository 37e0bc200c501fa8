/*
 * Checks that FocusNavPlanner links a 2 x 2 grid of focus rectangles to their neighbours. getPlan
 * builds a planner whose nodes carry neighbour indices, and getNeighbor turns those indices into
 * node objects. The test also checks that a planner can be planned again, that the plain
 * constructor resolves links already set on the nodes, and that an empty list gives no plan.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixverix.javautilities.FocusNavPlanner.FocusNode;
import com.ixverix.javautilities.FocusNavPlanner.FocusRect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusNavPlannerTest {
    @Before
    public void loadNativeFramework() {
        System.loadLibrary("reflector");
    }

    @Test
    public void gridNodesAreLinkedToTheirNeighbours() {
        List<FocusNode> nodes = Arrays.asList(
                new FocusNode(new FocusRect(0, 0, 100, 50)),
                new FocusNode(new FocusRect(100, 0, 200, 50)),
                new FocusNode(new FocusRect(0, 50, 100, 100)),
                new FocusNode(new FocusRect(100, 50, 200, 100)));

        FocusNavPlanner planner = FocusNavPlanner.getPlan(nodes, 2);
        List<FocusNode> plan = planner.getNodes();
        // North, south, east and west
        assertArrayEquals(new int[] {-1, 2, 1, -1}, plan.get(0).getNeighborContexts());
        assertArrayEquals(new int[] {-1, 3, -1, 0}, plan.get(1).getNeighborContexts());
        assertArrayEquals(new int[] {0, -1, 3, -1}, plan.get(2).getNeighborContexts());
        assertArrayEquals(new int[] {1, -1, -1, 2}, plan.get(3).getNeighborContexts());
        // The links lead to the planned nodes, which can be planned again
        assertSame(plan.get(1), plan.get(0).getNeighbor(FocusNode.Neighbor.EAST));
        assertSame(plan.get(0), plan.get(2).getNeighbor(FocusNode.Neighbor.NORTH));
        assertTrue(planner.doPlan(2));
        // A planner's nodes follow their links before any plan too
        nodes.get(3).setNeighborContext(FocusNode.Neighbor.WEST, 2);
        new FocusNavPlanner(nodes);
        assertSame(nodes.get(2), nodes.get(3).getNeighbor(FocusNode.Neighbor.WEST));

        // An empty node list makes getPlan return null rather than an empty planner.
        assertNull(FocusNavPlanner.getPlan(new ArrayList<FocusNode>(), 0));
    }
}
