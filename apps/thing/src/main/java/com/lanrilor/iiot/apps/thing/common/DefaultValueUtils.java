package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.Map;

public class DefaultValueUtils {


    /**
     * 获取字段默认值：字段值_当前时间
     */
    public static Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        Map result = new HashMap<>();
        if (fields == null || fields.size() == 0) { return result; }

        String timeStr = DateUtil.getDefaultTimeStr();
        for (Map.Entry<String, String> currField : fields.entrySet()) {
            result.put(currField.getKey(), currField.getValue() + "_" + timeStr);
        }

        return result;
    }
}
