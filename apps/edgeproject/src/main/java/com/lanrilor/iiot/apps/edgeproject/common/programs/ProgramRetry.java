/*
 * Retry settings for a program, converted to and from a flat row map. of reads the row and
 * getRowJson writes the same keys back, with Enabled stored under the key RetryEnabled.
 */
package com.lanrilor.iiot.apps.edgeproject.common.programs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ProgramRetry {
    public Boolean Enabled;
    public Integer Interval;
    public Integer Count;
    public String LogScript;
    public String StuffScript;

    public String Name;
    public String Description;

    public Map<String, Object> getRowJson() {
        Map<String, Object> rowJson = new HashMap<>();
        // A missing flag is written as false, so RetryEnabled is never null in the row.
        if (Enabled != null) {
            rowJson.put("RetryEnabled", Enabled);
        } else {
            rowJson.put("RetryEnabled", false);
        }
        rowJson.put("Count", Count);
        rowJson.put("Interval", Interval);
        rowJson.put("LogScript", LogScript);
        rowJson.put("StuffScript", StuffScript);
        return rowJson;
    }

    public static ProgramRetry of(Map<String, Object> rowData) {
        ProgramRetry programRetry = new ProgramRetry();
        if (rowData.get("RetryEnabled") != null) {
            // The stored value is cast directly, so it must already be a Boolean; an absent or
            // null value becomes false.
            programRetry.Enabled = (Boolean) rowData.get("RetryEnabled");
        } else {
            programRetry.Enabled = false;
        }
        // MapUtils.getInteger falls back to Interval 1000 and Count 0 when a key is missing or
        // cannot be read as a number.
        programRetry.Interval = MapUtils.getInteger(rowData, "Interval", 1000);
        programRetry.Count = MapUtils.getInteger(rowData, "Count", 0);
        programRetry.LogScript = MapUtils.getString(rowData, "LogScript");
        programRetry.StuffScript = MapUtils.getString(rowData, "StuffScript");
        // Name and Description are fixed here and never read from the row.
        programRetry.Name = "Retry";
        programRetry.Description = "";
        return programRetry;
    }
}
