/*
 * Defines the alarm fields that can be placed in a message template. Each field has a display
 * label, a field key and a description. toEasyList turns every constant, in declaration order,
 * into a plain map.
 */
package com.lanrilor.iiot.apps.messagepush.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum  AlarmTemplateEnum {

    ALARM_ENTITY_ID("物实体ID","entity_id","报警对应的物实体的ID"),
    ALARM_TRIGGER_TIME("报警触发时间","trigger_time","报警触发的时间"),
    ALARM_RELIEVE_TIME("报警解除时间","relieve_time","报警解除的时间"),
    ALARM_ALARM_ID("报警ID","alarm_id","报警对应的ID"),
    ALARM_ALARM_TYPE("报警级别","alarm_type","报警对应的ID"),
    ALARM_ATTRIBUTE_VALUE("同时上报属性","attribute_value","同时上报属性"),
    ALARM_REASON("报警原因","alarm_reason","报警原因"),
    ALARM_SOLUTION("报警解决方案","solution","报警解决方案"),
    ALARM_LABEL("报警标签","label","报警标签");

    private String label;   //  显示名称
    private String property;  //  变量字段
    private String describe;    //  变量描述

    AlarmTemplateEnum(String label, String property, String describe) {
        this.property = property;
        this.label = label;
        this.describe = describe;
    }

    /**
     * Builds a fresh list of raw maps on each call. For example, ALARM_REASON gives id
     * alarm_alarm_reason, path #alarm_reason#, and a describe made of the path, a blank line, then
     * the description.
     */
    public static List<Map> toEasyList(){
        List<Map> result = new ArrayList<>();
        for (AlarmTemplateEnum alarmTemplateEnum : values()) {
            Map alarmData = new HashMap();

            alarmData.put("id", "alarm_" + alarmTemplateEnum.property);
            alarmData.put("label", alarmTemplateEnum.label);
            alarmData.put("path", "#" + alarmTemplateEnum.property + "#");
            // Reads path back from the map, so path must be put before describe.
            alarmData.put("describe",alarmData.get("path") + "\n\n" + alarmTemplateEnum.describe);
            result.add(alarmData);
        }
        return result;
    }
}
