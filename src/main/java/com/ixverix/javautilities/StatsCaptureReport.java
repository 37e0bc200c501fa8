/*
 * Carries a stats snapshot across an Android Parcel: a map of report values plus a PTP flag, drift
 * and transit time. writeToParcel writes a flag byte, two longs, an entry count, then each entry
 * as a key string and a value string. Collections and maps become JSON text, and numbers become
 * their decimal text. The Parcel constructor reads that layout back but keeps only the "Node"
 * entry and the CPU usage and local time entries; everything else is dropped. Both constructors
 * set the fields through configure.
 */
package com.ixverix.javautilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsCaptureReport
        implements Parcelable {
    /**
     * Key names used by the report map and its JSON.
     */
    public static final String TIMESTAMPS_KEY =
            "Timestamps";
    
    public static final String SNAPSHOTS_KEY =
            "Snapshots";
    public static final String INDEX_KEY =
            "Index";
    
    public static final String LOCAL_TIME_MICROSECONDS_KEY =
            "LocalTimeMicroseconds";
    public static final String LOCAL_TIME_SECONDS_KEY =
            "LocalTimeSeconds";
    public static final String LOCAL_TIMESTAMP_KEY =
            "LocalTimestamp";
    
    /**
     * NODES_KEY holds a list of nodes on the writing side. writeToParcel replaces it with its
     * first element under NODE_KEY, the only node key the Parcel constructor reads.
     */
    public static final String NODES_KEY =
            "Nodes";
    public static final String NODE_KEY =
            "Node";
    
    public static final String REPORTS_KEY =
            "Reports";
    public static final String TYPE_KEY =
            "Type";
    public static final String LABEL_KEY =
            "Label";
    public static final String VALUE_KEY =
            "Value";
    
    public static final String CPU_USAGE_KEY =
            "CPUUsage";
    
    private static final String TAG =
            "SQ-StatCapReport";
    
    /**
     * Shared by reference with the constructor's caller and with getReport() callers, so changes
     * on any side show up everywhere.
     */
    private HashMap<String, Object> report;
    
    private boolean
            hasPTP;
    private long
            ptpDrift;
    private long
            ptpTransitTime;
    
    /**
     * Parcelable factory. createFromParcel reads fields in the order writeToParcel writes them.
     */
    public static final Creator<StatsCaptureReport> CREATOR =
            new Creator<StatsCaptureReport>() {
                
                public StatsCaptureReport createFromParcel(Parcel in) {
                    return (
                            new StatsCaptureReport(in)
                    );
                }
                
                public StatsCaptureReport[] newArray(int length) {
                    return (
                            new StatsCaptureReport[length]
                    );
                }
            };
    
    public StatsCaptureReport(Parcel in) {
        HashMap<String, Object> report_local =
                new HashMap<String, Object>();
        boolean
                hasPTP_local =
                false;
        long
                ptpDrift_local =
                0;
        long
                ptpTransitTime_local =
                0;
        
        // A null Parcel yields an empty map, no PTP, and zero drift and transit time.
        if (in == null) {
            configure(
                    report_local,
                    hasPTP_local,
                    ptpDrift_local,
                    ptpTransitTime_local
            );
            
            return;
        }
        
        // A failing entry (bad JSON, an unparseable number, a missing JSON field) is dropped on
        // its own. The entries around it are kept, and every pair is still read, so the rest of
        // the parcel stays in step.
        int count =
                0;
        try {
            // Any non-zero byte counts as true.
            hasPTP_local =
                    (in.readByte() != 0);
            ptpDrift_local =
                    in.readLong();
            ptpTransitTime_local =
                    in.readLong();
            
            // The loop reads every pair it is told to, even ones it then skips, so the stream
            // stays in step with what writeToParcel wrote.
            count =
                    in.readInt();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        for (int index = 0; (
                index != count
        ); index++) {
            try {
                String key =
                        in.readString();
                String value =
                        in.readString();
                
                // On the writing side, empty strings stand for null entries, null keys, null
                // values and unsupported value types, so those pairs are discarded here.
                if (
                        (key == null) ||
                        (value == null) ||
                        (key.isEmpty()) ||
                        (value.isEmpty())
                        ) {
                    continue;
                }
                
                Number number_converted =
                        null;
                JSONObject object_converted =
                        null;
                // The Node value is parsed as a JSON object. CPU usage becomes a Double, and the
                // three local time keys become Longs. Any other key leaves both conversions null
                // and is skipped below.
                if (key.equals(NODE_KEY)) {
                    object_converted =
                            new JSONObject(
                                    value
                            );
                } else {
                    if (
                            (number_converted == null) &&
                            (key.equals(CPU_USAGE_KEY))
                            ) {
                        number_converted =
                                Double.parseDouble(
                                        value
                                );
                    }
                    if (
                            (number_converted == null) &&
                            (key.equals(LOCAL_TIMESTAMP_KEY))
                            ) {
                        number_converted =
                                Long.parseLong(
                                        value
                                );
                    }
                    if (
                            (number_converted == null) &&
                            (key.equals(LOCAL_TIME_SECONDS_KEY))
                            ) {
                        number_converted =
                                Long.parseLong(
                                        value
                                );
                    }
                    if (
                            (number_converted == null) &&
                            (key.equals(LOCAL_TIME_MICROSECONDS_KEY))
                            ) {
                        number_converted =
                                Long.parseLong(
                                        value
                                );
                    }
                }
                
                if (
                        (number_converted == null) &&
                        (object_converted == null)
                        ) {
                    continue;
                }
                if (object_converted != null) {
                    // The node is rebuilt as a map holding only Label and a Reports list. Each
                    // report keeps only Type, Label and Value, with Value read as a double; other
                    // JSON fields are dropped.
                    HashMap<String, Object> node =
                            new HashMap<String, Object>();
                    
                    ArrayList<HashMap<String, Object>> reports =
                            new ArrayList<HashMap<String, Object>>();
                    JSONArray reports_raw =
                            object_converted.getJSONArray(
                                    REPORTS_KEY
                            );
                    
                    node.put(
                            LABEL_KEY,
                            object_converted.getString(
                                    LABEL_KEY
                            )
                    );
                    if (reports_raw != null) {
                        for (int index_report = 0; (
                                index_report != (
                                        reports_raw.length()
                                )
                        ); index_report++) {
                            JSONObject report_raw =
                                    reports_raw.getJSONObject(
                                            index_report
                                    );
                            if (report_raw == null) {
                                continue;
                            }
                            
                            HashMap<String, Object> report =
                                    new HashMap<String, Object>();
                            
                            report.put(
                                    TYPE_KEY,
                                    report_raw.getString(
                                            TYPE_KEY
                                    )
                            );
                            report.put(
                                    LABEL_KEY,
                                    report_raw.getString(
                                            LABEL_KEY
                                    )
                            );
                            report.put(
                                    VALUE_KEY,
                                    report_raw.getDouble(
                                            VALUE_KEY
                                    )
                            );
                            
                            reports.add(report);
                        }
                    }
                    node.put(
                            REPORTS_KEY,
                            reports
                    );
                    
                    // The rebuilt node is stored under the key it arrived with, NODE_KEY, not
                    // NODES_KEY.
                    report_local.put(
                            key,
                            node
                    );
                    continue;
                }
                if (number_converted != null) {
                    report_local.put(
                            key,
                            number_converted
                    );
                    continue;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        
        configure(
                report_local,
                hasPTP_local,
                ptpDrift_local,
                ptpTransitTime_local
        );
    }
    /**
     * Stores the arguments as given; the map is not copied.
     */
    public StatsCaptureReport(
            HashMap<String, Object> report,
            boolean hasPTP,
            long ptpDrift,
            long ptpTransitTime
    ) {
        configure(
                report,
                hasPTP,
                ptpDrift,
                ptpTransitTime
        );
    }
    
    /**
     * The single place all four fields are assigned, shared by both constructors.
     */
    private void configure(
            HashMap<String, Object> report,
            boolean hasPTP,
            long ptpDrift,
            long ptpTransitTime
    ) {
        this.
                report =
                report;
        this.
                hasPTP =
                hasPTP;
        this.
                ptpDrift =
                ptpDrift;
        this.
                ptpTransitTime =
                ptpTransitTime;
    }
    
    public HashMap<String, Object> getReport() {
        return (
                report
        );
    }
    
    public boolean getHasPTP() {
        return (
                hasPTP
        );
    }
    
    public long getPTPDrift() {
        return (
                ptpDrift
        );
    }
    
    public long getPTPTransitTime() {
        return (
                ptpTransitTime
        );
    }
    
    /**
     * Writes three name=value lines for the PTP fields, with hasPTP shown as 1 or 0. If a report
     * is present, its JSON follows on one more line.
     */
    @Override
    public String toString() {
        String report_string =
                "";
        report_string +=
                ("hasPTP=");
        report_string +=
                (
                        hasPTP ?
                                "1" :
                                "0"
                );
        report_string +=
                "\n";
        report_string +=
                ("ptpDrift=");
        report_string +=
                ptpDrift;
        report_string +=
                "\n";
        report_string +=
                ("ptpTransitTime=");
        report_string +=
                ptpTransitTime;
        report_string +=
                "\n";
        
        if (report != null) {
            report_string +=
                    (
                            JSONObject.wrap(
                                    report
                            ).toString()
                    );
            report_string +=
                    "\n";
        }
        
        return (
                report_string
        );
    }
    
    /**
     * The report carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return (
                0
        );
    }
    
    /**
     * Writes the hasPTP byte, the drift, the transit time, the entry count, and then that many
     * key/value string pairs. The Parcel constructor expects exactly this order.
     */
    @Override
    public void writeToParcel(
            Parcel out,
            int flags
    ) {
        HashMap<String, Object> report_local =
                null;
        
        out.writeByte(
                (byte) (hasPTP ? 1 : 0)
        );
        out.writeLong(ptpDrift);
        out.writeLong(ptpTransitTime);
        
        try {
            if (report != null) {
                // A shallow clone, so swapping Nodes for Node below leaves the stored map
                // untouched.
                report_local =
                        (HashMap<String, Object>) report.clone();
                // Only the first node is carried over as a single entry
                if (report_local.containsKey(NODES_KEY)) {
                    // A Nodes value that is not an ArrayList throws ClassCastException. It is
                    // caught below, and a count of 0 is written instead of the entries. An empty
                    // list stays under Nodes and is ignored on reading.
                    ArrayList<HashMap<String, Object>> nodes =
                            (ArrayList<HashMap<String, Object>>) report_local.get(
                                    NODES_KEY
                            );
                    if (
                            (nodes != null) &&
                                    (
                                            !nodes.isEmpty()
                                    )
                            ) {
                        report_local.remove(NODES_KEY);
                        report_local.put(
                                NODE_KEY,
                                nodes.get(0)
                        );
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            
            report_local =
                    null;
        }
        
        // Writing a count of 0 keeps the reader in step when no entries go out.
        if (report_local == null) {
            out.writeInt(0);
        } else {
            Set<Map.Entry<String, Object>> report_entries =
                    report_local.entrySet();
            if (report_entries == null) {
                out.writeInt(0);
            } else {
                Iterator<Map.Entry<String, Object>> report_iterator =
                        report_entries.iterator();
                if (report_iterator == null) {
                    out.writeInt(0);
                } else {
                    // The count is written before the loop, and every branch below writes exactly
                    // one key string and one value string, so the reader's pair count always
                    // matches.
                    out.writeInt(
                            report_entries.size()
                    );
                    
                    while (
                            report_iterator.hasNext()
                            ) {
                        Map.Entry<String, Object> report_entry =
                                report_iterator.next();
                        // Two empty strings, which the reader skips.
                        if (report_entry == null) {
                            out.writeString("");
                            out.writeString("");
                            
                            continue;
                        }
                        
                        String key =
                                report_entry.getKey();
                        Object value =
                                report_entry.getValue();
                        // A null key is written as an empty string, which makes the reader drop
                        // the pair.
                        if (key == null) {
                            out.writeString("");
                        } else {
                            out.writeString(key);
                        }
                        if (value == null) {
                            out.writeString("");
                            
                            continue;
                        }
                        
                        // Collections and maps, including the node map, become JSON text through
                        // JSONObject.wrap, and numbers use toString. Any other type, a String
                        // included, is written as an empty string and is lost on reading.
                        if (
                                (
                                        value instanceof Collection
                                ) || (
                                        value instanceof Map
                                    )
                                ) {
                            out.writeString(
                                    JSONObject.wrap(
                                            value
                                    ).toString()
                            );
                        } else if (value instanceof Number) {
                            out.writeString(
                                    value.toString()
                            );
                        } else {
                            out.writeString("");
                        }
                    }
                }
            }
        }
    }
}
