/*
 * Builds default field values by appending an underscore and the current default time string to
 * each given value, keyed by the same field name.
 */
package com.lanrilor.iiot.apps.project.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.Map;

public class DefaultValueUtils {

    public static Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        Map result = new HashMap<>();
        // Null or empty input returns an empty map rather than null.
        if (fields == null || fields.size() == 0)
            return result;
        // The time string is read once, so every field gets the same suffix; for example, value
        // "P" becomes "P_" plus that string.
        String timeStr = DateUtil.getDefaultTimeStr();
        for (Map.Entry<String, String> currField : fields.entrySet()) {
            result.put(currField.getKey(), currField.getValue() +"_" + timeStr);
        }
        return result;
    }
}
