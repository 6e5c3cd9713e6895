/*
 * Shared settings for the monitor module: the second-precision date pattern, the fixed zone
 * offset, the filter field names matched against rule-engine filters, the allowed sort directions,
 * and the four per-type table names queried by CommonUtils.
 */
package com.lanrilor.iiot.apps.monitor.common;

import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

public class Constants {

  public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * ZoneOffset.of reads "+8" as a whole-hour offset of plus eight hours; every epoch-millisecond
   * conversion in CommonUtils uses it.
   */
  public static final String ZONE_OFFSET = "+8";

  public static final String ENTITY_ID = "entity_id";

  public static final String PROPERTY_TYPE = "property_type";

  public static final String ENTITY_CUSTOM_PROPERTY_ID = "entity_custom_property_id";

  public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

  public static final String BASE_TIME = "base_time";

  public static final String IIOT_THING_PROPERTY = "iiot_thing_property";

  public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

  /**
   * Holds upper-case forms only, so callers must upper-case a direction before checking it, as
   * makeTDengineSelectSQL does.
   */
  public static final Set<String> ORDER_METHODS = new HashSet<String>() {
    {
      add("ASC");
      add("DESC");
    }
  };

  // 字符串类型表名
  public static final String MEASUREMENT_STRING = "device_tag_value_string";
  // 布尔类型表名
  public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
  // int类型表名
  public static final String MEASUREMENT_INT = "device_tag_value_int";
  // 浮点类型表名
  public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

  // 压缩比率
  public static final float COMPRESSION_RATIO = 0.1F;

}
