package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

    /**
     * The protocol types a thing model starts with: MQTT, the model's default protocol type. The
     * list can be changed: other apps add their own types at start.
     */
    public static List<Map<String, Object>> getDefaultProtocolTypeList() {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> mqtt = new HashMap<>();
        mqtt.put("label", "MQTT");
        mqtt.put("value", "MQTT");
        list.add(mqtt);
        return list;
    }
}
