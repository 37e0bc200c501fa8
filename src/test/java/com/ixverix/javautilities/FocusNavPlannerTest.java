package com.ixverix.javautilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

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

        List<FocusNode> plan = FocusNavPlanner.getPlan(nodes, 2).getNodes();
        // North, south, east and west
        assertArrayEquals(new int[] {-1, 2, 1, -1}, plan.get(0).getNeighborContexts());
        assertArrayEquals(new int[] {-1, 3, -1, 0}, plan.get(1).getNeighborContexts());
        assertArrayEquals(new int[] {0, -1, 3, -1}, plan.get(2).getNeighborContexts());
        assertArrayEquals(new int[] {1, -1, -1, 2}, plan.get(3).getNeighborContexts());

        assertNull(FocusNavPlanner.getPlan(new ArrayList<FocusNode>(), 0));
    }
}
