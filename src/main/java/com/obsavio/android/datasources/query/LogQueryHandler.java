package com.obsavio.android.datasources.query;

import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.datasources.DebugDataSource;
import com.obsavio.android.util.LogEntry;
import com.obsavio.android.util.LogLevel;
import com.obsavio.android.util.Logger;
import com.obsavio.android.util.Logger2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log query handler
 */
public class LogQueryHandler extends QueryHandler {

    //#######################################################################
    // Constants
    //#######################################################################
    /** Used to parse log lines */
    private final Pattern logPattern = Pattern.compile("([^ ]* [^ ]*) ([VDIWE])/([^\\(]*)\\(([^\\)]*)\\): (.*)");

    /** The android log format */
    private final SimpleDateFormat androidLogFormat = new SimpleDateFormat();

    //#######################################################################
    // Initialization
    //#######################################################################
    /**
     * Creates a new task
     */
    public LogQueryHandler(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Reads all matching logs
     *
     * @param parameters The query parameters for filtering
     * @return All matching log entries
     */
    private List<LogEntry> fetchLogs(QueryParameters parameters) {
        List<LogEntry> matches = new ArrayList<LogEntry>();

        // Must run before filtering, because matchesFilter reads "level" for every entry. A query
        // without "level" is filtered at "W".
        applyLevelFilter(parameters);

        for (LogEntry entry : Logger.getEntries()) {
            if (matchesFilter(entry, parameters)) {
                matches.add(entry);
            }
        }

        return matches;
    }

    /**
     * Sets the default level filter
     * @param parameters    The query parameters
     */
    private void applyLevelFilter(QueryParameters parameters) {
        // This is only a default. A "level" given in the query still wins.
        parameters.setDefault("level", "W");
    }

    /**
     * Handles log queries
     * @param parameters    Log query parameters
     */
    @Override
    public void handle(QueryParameters parameters) {
        // Filters the log entries, converts each one to JSON and hands the whole array to the
        // debug provider in a single call.
        List<LogEntry> logs = fetchLogs(parameters);
        JSONArray logList = new JSONArray();

        DebugDataSource ds = (DebugDataSource)dataSource.getProvider();

        for (LogEntry entry : logs) {
            logList.put(toJson(entry));
        }

        ds.parseJson(logList.toString());
    }

    /**
     * Converts a LogEntry object to JSON
     * @param entry The log entry to convert
     * @return The JSON object with the log details
     */
    private JSONObject toJson(LogEntry entry) {
        JSONObject json = new JSONObject();

        try {
            json.put("timestamp", entry.timestamp);
            json.put("level", String.valueOf(entry.level));
            json.put("date", entry.date);
            json.put("tag", entry.tag);
            json.put("message", entry.message);
        } catch (JSONException ex) {
            Logger2.error("LogQueryHandler", ex, "There was an error converting log object to JSON (programmer error): %s.", ex.getMessage());
            return null;
        }

        return json;
    }

    //#######################################################################
    // Log Parsing
    //#######################################################################
    /**
     * Tests to see if a log entry matches the supplied parameters
     *
     * @param entry     The log entry to test
     * @param params    The query parameters
     * @return True if the log entry matches those parameters
     */
    private boolean matchesFilter(LogEntry entry, QueryParameters params) {

        // check level based on filter; applies to everything above it too
        if (entry.priority < LogLevel.toPriority(params.getString("level"))) {
            // Entries whose priority is below the requested level are dropped. Entries at that
            // level or higher pass.
            return false;
        }

        // check for timestamp based since; applies to everything since
        if (entry.timestamp < params.getLong("since")) {
            // With no "since" and no default, getLong returns 0, so every entry with a
            // non-negative timestamp passes.
            return false;
        }

        // check for tag
        if (!params.getMatcher("tag").matches(entry.tag)) {
            // Tag and message must match their patterns in full, so finding a substring needs "*"
            // on both sides, as in "message=*timeout*".
            return false;
        }

        if (!params.getMatcher("message").matches(entry.message)) {
            return false;
        }

        // either all filters match or there are none
        return true;
    }
}
