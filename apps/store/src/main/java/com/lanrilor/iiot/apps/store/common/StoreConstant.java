package com.lanrilor.iiot.apps.store.common;

import java.util.Map;
import java.util.regex.Pattern;

public class StoreConstant {

    public static String CURRENT_APP_NAME;

    public static String DEPLOYMENT;

    public static String CURRENT_SERVICE_NAME;

    public static String CURRENT_REPLICA_NAME;

    /**
     * influxdb measurement的定义
     */
    public static final String MEASUREMENT_STRING = "device_tag_value_string";

    /**
     * influxdb measurement的定义
     */
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";

    /**
     * influxdb measurement的定义
     */
    public static final String MEASUREMENT_INT = "device_tag_value_int";

    /**
     * influxdb measurement的定义
     */
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

    // tag
    public static final String ENTITY_ID = "entity_id";

    // tag
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    // field
    public static final String CURRENT_VALUE = "current_value";

    // field
    public static final String VALUE = "value";

    // 储存的质量码和质量字符串的映射
    public static final Map<String, Integer> QS_STR2INT_MAP = QualityEnum.toStr2IntMap();

    // influxdb http url正则表达式
    public static final Pattern INFLUXDB_HTTP_URL_PATTERN = Pattern.compile("^https?://(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+)/(?<database>\\w+)");

}
