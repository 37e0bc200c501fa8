/*
 * Checks that StatsCaptureReport survives a Parcel round trip. The copy keeps the CPU usage and
 * local time fields, replaces the node list with its first node under NODE_KEY, drops index keys,
 * and prints its precision-time settings first. A second test checks that a node without reports
 * is dropped while the other fields stay, that the report claims no file descriptors inside a
 * Bundle, and that reading consumes exactly what was written.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatsCaptureReportTest {
    /**
     * Builds a node map holding the given label and a one-entry report list; the entry is a Frame
     * FPS report with the given value and index 1.
     */
    private static HashMap<String, Object> node(String label, double value) {
        HashMap<String, Object> report = new HashMap<>();
        report.put(StatsCaptureReport.TYPE_KEY, "Frame");
        report.put(StatsCaptureReport.LABEL_KEY, "FPS");
        report.put(StatsCaptureReport.VALUE_KEY, value);
        report.put(StatsCaptureReport.INDEX_KEY, 1);
        HashMap<String, Object> node = new HashMap<>();
        node.put(StatsCaptureReport.LABEL_KEY, label);
        node.put(StatsCaptureReport.REPORTS_KEY, new ArrayList<>(Arrays.asList(report)));
        return node;
    }

    @Test
    public void survivesParcelKeepingFirstNodeCpuAndLocalTimes() {
        HashMap<String, Object> report = new HashMap<>();
        report.put(StatsCaptureReport.NODES_KEY, new ArrayList<>(Arrays.asList(node("Receiver", 59.5), node("Sender", 30.0))));
        report.put(StatsCaptureReport.CPU_USAGE_KEY, 12.5);
        report.put(StatsCaptureReport.LOCAL_TIME_SECONDS_KEY, 1700000000L);
        report.put(StatsCaptureReport.LOCAL_TIME_MICROSECONDS_KEY, 250L);
        report.put(StatsCaptureReport.INDEX_KEY, 3);
        Parcel parcel = Parcel.obtain();
        // The three constructor arguments after the map show up in toString as hasPTP=1,
        // ptpDrift=15 and ptpTransitTime=30.
        new StatsCaptureReport(report, true, 15, 30).writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the start of what was just written.
        parcel.setDataPosition(0);

        StatsCaptureReport copy = StatsCaptureReport.CREATOR.createFromParcel(parcel);
        HashMap<String, Object> kept = copy.getReport();
        assertEquals(12.5, kept.get(StatsCaptureReport.CPU_USAGE_KEY));
        assertEquals(1700000000L, kept.get(StatsCaptureReport.LOCAL_TIME_SECONDS_KEY));
        assertEquals(250L, kept.get(StatsCaptureReport.LOCAL_TIME_MICROSECONDS_KEY));
        // Index keys are left out of the copy, both on the report and on the nested frame report
        // below.
        assertFalse(kept.containsKey(StatsCaptureReport.INDEX_KEY));
        assertFalse(kept.containsKey(StatsCaptureReport.NODES_KEY));
        // Only the first node, Receiver, survives, now as a single map under NODE_KEY; Sender is
        // gone.
        Map<?, ?> node = (Map<?, ?>) kept.get(StatsCaptureReport.NODE_KEY);
        assertEquals("Receiver", node.get(StatsCaptureReport.LABEL_KEY));
        Map<?, ?> frames = (Map<?, ?>) ((List<?>) node.get(StatsCaptureReport.REPORTS_KEY)).get(0);
        assertEquals(59.5, frames.get(StatsCaptureReport.VALUE_KEY));
        assertFalse(frames.containsKey(StatsCaptureReport.INDEX_KEY));
        assertTrue(copy.toString().startsWith("hasPTP=1\nptpDrift=15\nptpTransitTime=30\n{"));
    }

    @Test
    public void aBadNodeIsDroppedAloneAndNoDescriptorsAreClaimed() {
        // The node has a label but no REPORTS_KEY list, which is what makes it the bad node.
        HashMap<String, Object> node = new HashMap<>();
        node.put(StatsCaptureReport.LABEL_KEY, "Receiver");
        HashMap<String, Object> report = new HashMap<>();
        report.put(StatsCaptureReport.NODES_KEY, new ArrayList<>(Arrays.asList(node)));
        report.put(StatsCaptureReport.CPU_USAGE_KEY, 12.5);
        report.put(StatsCaptureReport.LOCAL_TIME_SECONDS_KEY, 1700000000L);
        report.put(StatsCaptureReport.LOCAL_TIME_MICROSECONDS_KEY, 250L);
        report.put(StatsCaptureReport.LOCAL_TIMESTAMP_KEY, 1700000000000250L);
        report.put(StatsCaptureReport.INDEX_KEY, 3);
        report.put(StatsCaptureReport.TIMESTAMPS_KEY, new ArrayList<>(Arrays.asList(1L, 2L)));
        StatsCaptureReport original = new StatsCaptureReport(report, false, 0, 0);
        // In a bundle it carries no file descriptors
        Bundle bundle = new Bundle();
        bundle.putParcelable("report", original);
        assertFalse(bundle.hasFileDescriptors());
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // The trailing 7 must read back right after the copy, so createFromParcel has to stop
        // exactly at the end of the report's own data.
        parcel.writeInt(7);
        parcel.setDataPosition(0);

        HashMap<String, Object> kept = StatsCaptureReport.CREATOR.createFromParcel(parcel).getReport();
        // Without a usable node there is no NODE_KEY, yet the other fields are still kept.
        assertFalse(kept.containsKey(StatsCaptureReport.NODE_KEY));
        assertEquals(12.5, kept.get(StatsCaptureReport.CPU_USAGE_KEY));
        assertEquals(1700000000L, kept.get(StatsCaptureReport.LOCAL_TIME_SECONDS_KEY));
        assertEquals(250L, kept.get(StatsCaptureReport.LOCAL_TIME_MICROSECONDS_KEY));
        assertEquals(7, parcel.readInt());
    }
}
