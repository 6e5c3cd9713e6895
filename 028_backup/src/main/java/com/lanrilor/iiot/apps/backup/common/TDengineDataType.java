/*
 * TDengine column types, each paired with a second type name. ofTaosTypeName turns a type name
 * string into a constant and returns NULL when nothing matches.
 */
package com.lanrilor.iiot.apps.backup.common;

import com.taosdata.jdbc.utils.StringUtils;
import lombok.Getter;

@Getter
public enum TDengineDataType {

  NULL("NULL", "NULL"),

  BOOL("BOOL", "BOOLEAN"),
  TINYINT("TINYINT", "BYTES"),
  /**
   * Unsigned types are matched as two words with one space, so "int unsigned" matches UINT after
   * uppercasing, but "INT  UNSIGNED" with two spaces gives NULL.
   */
  UTINYINT("TINYINT UNSIGNED", "BYTES"),
  USMALLINT("SMALLINT UNSIGNED", "INT"),
  SMALLINT("SMALLINT", "INT"),
  UINT("INT UNSIGNED", "INT"),
  INT("INT", "INT"),
  UBIGINT("BIGINT UNSIGNED", "LONG"),
  BIGINT("BIGINT", "LONG"),
  FLOAT("FLOAT", "FLOAT"),
  DOUBLE("DOUBLE", "DOUBLE"),
  BINARY("BINARY", "STRING"),
  VARCHAR("VARCHAR", "STRING"),
  TIMESTAMP("TIMESTAMP", "LONG"),
  NCHAR("NCHAR", "STRING"),
  /**
   * The second column groups types: TINYINT and UTINYINT give "BYTES", the small and plain int
   * types give "INT", and the character, binary and geometry types give "STRING".
   */
  JSON("JSON", "MAP"),
  VARBINARY("VARBINARY", "STRING"),
  GEOMETRY("GEOMETRY", "STRING"),
  ;

  private final String taosTypeName;
  private final String avroTypeName;

  TDengineDataType(String taosTypeName, String avroTypeName) {
    this.taosTypeName = taosTypeName;
    this.avroTypeName = avroTypeName;
  }

  /**
   * Empty input returns NULL at once. Otherwise the input is trimmed and uppercased, then compared
   * exactly with each taosTypeName in declaration order.
   */
  public static TDengineDataType ofTaosTypeName(String taosTypeName) {
    if (StringUtils.isEmpty(taosTypeName)) return NULL;
    taosTypeName = taosTypeName.trim().toUpperCase();
    TDengineDataType[] types = TDengineDataType.values();
    for (TDengineDataType type : types) {
      if (taosTypeName.equals(type.getTaosTypeName())) return type;
    }
    return NULL;
  }
}
