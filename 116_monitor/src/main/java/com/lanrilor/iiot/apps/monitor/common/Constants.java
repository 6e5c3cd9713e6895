/*
 * Shared constants for the monitor app: a second-precision date-time formatter, a "+8" offset
 * string, table and field identifier strings, the accepted sort directions, and one measurement
 * name per stored value type.
 */
package com.lanrilor.iiot.apps.monitor.common;

import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

public class Constants {

    /**
     * DateTimeFormatter is immutable and thread-safe, so this single instance can be shared.
     */
    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final String ZONE_OFFSET = "+8";

    public static final String ENTITY_ID = "entity_id";

    public static final String ENTITY_CUSTOM_PROPERTY_ID = "entity_custom_property_id";

    public static final String BASE_TIME = "base_time";

    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";

    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

    /**
     * Membership checks are case-sensitive, so "asc" is not in this set.
     */
    public static final Set<String> ORDER_METHODS = new HashSet<String>() {{
        add("ASC");
        add("DESC");
    }};

    /**
     * TDengine 相关
     */
    public static final String MEASUREMENT_STRING = "device_tag_value_string";

    /**
     * Measurements are split by value type: string, boolean, int and double.
     */
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";

    public static final String MEASUREMENT_INT = "device_tag_value_int";

    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

}
