/*
 * A console logger that prints one INFO line for each row a processor generates, receives or
 * delivers. Each method first checks the shared master switch INFO_ENABLED and then its own
 * per-event switch. Because all these switches are public static fields, a change made by any
 * caller affects every logger call in the process.
 */
package com.splunk.df;

import com.splunk.commons.Row;

@Deprecated
public class PipelineInfo {

    // Allows logging to be turned on or off.
    public static boolean INFO_ENABLED = true;

    // Subset of logs.
    public static boolean OUTPUT_GENERATED_INFO = true;
    public static boolean OUTPUT_RECEIVED_INFO = true;
    public static boolean OUTPUT_DELIVERED_INFO = true;

    public static void generated(String processor, Row row) {
        if (!INFO_ENABLED || !OUTPUT_GENERATED_INFO) return;
        System.out.println("[INFO " + fixedLengthString(processor, 25) + "GENERATED( " + row.toString() + " )]");
    }

    public static void received(String processor, Row row) {
        if (!INFO_ENABLED || !OUTPUT_RECEIVED_INFO) return;
        System.out.println("[INFO " + fixedLengthString(processor, 25) + "RECEIVED ( " + row.toString() + " )]");
    }

    public static void delivered(String processor, Row row) {
        if (!INFO_ENABLED || !OUTPUT_DELIVERED_INFO) return;
        System.out.println("[INFO " + fixedLengthString(processor, 25) + "DELIVERED( " + row.toString() + " )]");
    }

    private static String fixedLengthString(String s, int length) {
        // The "%-25s" format pads short names on the right with spaces so the event labels line up
        // in a column; names longer than 25 characters are printed whole, not cut.
        return String.format("%-" + length + "s", s);
    }

}
