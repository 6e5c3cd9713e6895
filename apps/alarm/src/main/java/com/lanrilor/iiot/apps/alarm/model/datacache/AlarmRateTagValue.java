/*
 * Declares a data model whose properties hold an entity's custom property value, its previous
 * value, quality stamp, timestamp, three date-times and a list of change values, and reads some of
 * them back from a RecordSet. getValue selects a column by a key, and for value and old_value it
 * hands off to getObject, which converts the stored object according to its runtime class.
 */
package com.lanrilor.iiot.apps.alarm.model.datacache;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 报警变化率测点值模型
 */
@SDK.Model(
    name = "iiot_alarm_rate_tagvalue",
    type = SDK.Model.ModelType.Data,
    displayName = "报警变化率测点模型"
)
public class AlarmRateTagValue extends Model {

    /**
     * Only the two identifier properties are required and indexed; the rest may be absent from a
     * record.
     */
    static Property entity_id = Property.String().displayName("物实体ID").isRequired().isDbIndex();
    static Property custom_property_id = Property.String().displayName("自定义属性id").isRequired().isDbIndex();
    static Property value = Property.Object(Object.class).displayName("属性值");
    static Property quality = Property.String().displayName("质量戳");
    static Property ts = Property.Long().displayName("生产时间戳");
    static Property old_value = Property.Object(Object.class).displayName("上一次属性值");
    /**
     * The three date-time properties share the millisecond pattern that getObject also uses when
     * parsing.
     */
    static Property first_dateTime = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("初次产生值的时间");
    static Property dateTime = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("产生值的时间");
    static Property old_dateTime = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("上一次产生值的时间");
    static Property value_list = Property.List().displayName("变化值集合");

    /**
     * 获取变化率值
     */
    public Object getValue(RecordSet rs, String type) {
        Object objectValue;
        // Comparing on the literal means a null type matches no branch and falls through to the
        // null return.
        if ("value".equals(type)) {
            objectValue = getObject(rs, type);
            return objectValue;
        } else if ("old_value".equals(type)) {
            objectValue = getObject(rs, type);
            return objectValue;
        } else if ("ts".equals(type)) {
            // The ts key is read directly as a Long without the class dispatch used for values.
            return rs.getLong(type);
        } else if ("qs".equals(type)) {
            // The key qs differs from the column it reads, so callers ask for qs to get the
            // quality column.
            return rs.getStr("quality");
        }
        // Any key other than value, old_value, ts or qs, including value_list and the date-time
        // columns, yields null.
        return null;
    }

    private Object getObject(RecordSet rs, String type) {
        // Dispatches on the stored value's runtime class name. A null stored value returns
        // null here.
        if (rs.getObject(type) == null) {
            return null;
        }
        switch (rs.getObject(type).getClass().getSimpleName()) {
            case "Integer":
                return rs.getInt(type);
            case "Long":
                return rs.getLong(type);
            case "String":
                return rs.getStr(type);
            case "Double":
            // BigDecimal is returned as a double, so precision beyond double is lost.
            case "BigDecimal":
                return rs.getDouble(type);
            // Matches any class whose simple name is DateTime. The cast to CharSequence fails
            // unless that class implements CharSequence.
            case "DateTime":
                return LocalDateTime.parse(
                        ((CharSequence)(rs.getObject(type))),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
                );
            case "Boolean":
                return rs.getBoolean(type);
            // Other types, such as Float or collections, are returned exactly as stored.
            default:
                return rs.getObject(type);
        }
    }

}
