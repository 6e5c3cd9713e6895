/*
 * Builds default values by appending an underscore and a time string to each given field value.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.Map;

public class DefaultValueUtils {
    public static Map getDefaultValue(RecordSet rs,Map<String, String> fields){
        Map result = new HashMap();
        if(fields == null || fields.size() == 0) return result;
        // Computed once, so all entries share one suffix.
        String timeStr = DateUtil.getDefaultTimeStr();
        for(Map.Entry<String, String> currField : fields.entrySet()){
            result.put(currField.getKey(), currField.getValue()+ "_" + timeStr);
        }
        return result;
    }
}
