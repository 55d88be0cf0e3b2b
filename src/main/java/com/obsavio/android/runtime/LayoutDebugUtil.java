/*
 * Keeps, for each layout key, the times a layout was recorded: containers are keyed by their path
 * and layout tasks by their string form. The map is created on the first record, dumpLog prints
 * each key in sorted order with its count and timestamps, and clearLog starts a fresh empty map.
 */
package com.obsavio.android.runtime;

import com.obsavio.android.container.Container;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class LayoutDebugUtil {

    private static TreeMap<String, List<Date>> layoutLog;

    public static void recordLayout(Container container) {
        recordTimestamp(container.getPath());
    }

    private static void initLog() {
        layoutLog = new TreeMap<>();
    }

    /**
     * Dump the log of all layout calls to Logger2.
     */
    public static void dumpLog() {
        // Nothing is logged, not even the header, until a record has been made since start or the
        // last clear.
        if ((layoutLog == null) || (layoutLog.size() == 0))
            return;

        Logger2.info("LayoutDebugUtil", "LAYOUT DEBUG LOG:");
        Logger2.info("LayoutDebugUtil", "-----------------");

        synchronized (layoutLog) {
            for (String key : layoutLog.keySet()) {
                List<Date> dates = layoutLog.get(key);
                Logger2.info("LayoutDebugUtil", "[%d] - %s: %s", dates.size(), key, dates.toString());
            }
        }

        Logger2.info("LayoutDebugUtil", "=================");
    }

    /**
     * Appends the current time to the list for the key, starting a new list the first time; a path
     * recorded three times ends up with three dates.
     */
    private static void recordTimestamp(String containerPath) {
        if (layoutLog == null) {
            initLog();
        }

        List<Date> existingTimestamps;

        synchronized (layoutLog) {
            if (layoutLog.containsKey(containerPath)) {
                existingTimestamps = layoutLog.get(containerPath);
                existingTimestamps.add(new Date());
            } else {
                existingTimestamps = new ArrayList<>();
                existingTimestamps.add(new Date());
            }

            layoutLog.put(containerPath, existingTimestamps);
        }
    }

    /**
     * Clear the log of all layout debug timestamps.
     */
    public static void clearLog() {
        layoutLog = new TreeMap<>();
    }

    public static void recordLayout(LayoutTask layoutTask) {
        recordTimestamp(layoutTask.toString());
    }

}
