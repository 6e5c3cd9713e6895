package com.lanrilor.iiot.apps.tdstore.common;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 常量类
 */
public class TDStoreConstant {
    /**
     * These four fields are not final. Startup.startUp assigns them, so they hold null until it
     * runs.
     */
    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    /**数据库表名类型*/
    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";
    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> MEASUREMENT_LIST = Arrays.asList(MEASUREMENT_STRING,MEASUREMENT_BOOLEAN,MEASUREMENT_INT,MEASUREMENT_DOUBLE);

    /*属性字段*/
    public static final String CLUSTER_NODE_ID = "cluster_node_id";
    public static final String ENTITY_ID = "entity_id";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String TAGS = "tags";
    public static final String FIELDS = "fields";
    public static final String QS = "qs";
    public static final String CURRENT_VALUE = "current_value";
    public static final String VALUE = "value";
    // 储存的质量码和质量字符串的映射
    public static final Map<String, Integer> QS_STR2INT_MAP = QualityEnum.toStr2IntMap();


    public static final String TD_TAG = "TAG";
    public static final String TD_FIELD = "FIELD";
    public static final String TD_CREATE_TIME = "create_time";

    //时间格式
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /*正则*/
    public static final Pattern PATTERN_DATABASE_TABLE = Pattern.compile("(FROM|JOIN)\\s+(\\w+\\.)?(\\w+)", Pattern.CASE_INSENSITIVE);

    /*连接超时时间(毫秒)*/
    public static final int CONNECT_TIMEOUT_MS = 5000;

    /*参数名*/
    public static final String VARIANCE = "variance";
    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DATABASE = "database";
    public static final String CONNECT_TYPE = "connect_type";
    public static final String IP = "ip";
    public static final String PORT = "port";
    //jdbcURl正则表达式
    public static final Pattern TDENGINE_JDBC_URL_PATTERN = Pattern.compile("^jdbc:TAOS-RS:.*((//)|@)(?<host>((((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63})|((?!-)[A-Za-z0-9-]{1,63}(?<!-)))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+)/(?<database>\\w+)");
}
