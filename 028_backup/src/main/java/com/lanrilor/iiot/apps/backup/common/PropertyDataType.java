/*
 * Property value types, each paired with a second type name under which it is stored. of
 * normalises the input before matching and falls back to NULL.
 */
package com.lanrilor.iiot.apps.backup.common;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

@Getter
public enum PropertyDataType {
  NULL("NULL", "NULL"),
  BOOLEAN("BOOLEAN", "BOOLEAN"),
  /**
   * The second column merges types: INTEGER, LONG and DATETIME all give "LONG", and STRING and
   * JSON both give "STRING".
   */
  INTEGER("INTEGER", "LONG"),
  LONG("LONG", "LONG"),
  DOUBLE("DOUBLE", "DOUBLE"),
  STRING("STRING", "STRING"),
  DATETIME("DATETIME", "LONG"),

  JSON("JSON", "STRING"),
  ;
  private final String propertyTypeName;
  private final String MeasurementTypeName;

  PropertyDataType(String taosTypeName, String avroTypeName) {
    this.propertyTypeName = taosTypeName;
    this.MeasurementTypeName = avroTypeName;
  }

  /**
   * An empty or null name gives NULL; otherwise the input is trimmed and uppercased first, so "
   * double " gives DOUBLE.
   */
  public static PropertyDataType of(String propertyTypeName) {
    if (StringUtils.isEmpty(propertyTypeName)) return NULL;
    propertyTypeName = propertyTypeName.trim().toUpperCase();
    PropertyDataType[] types = PropertyDataType.values();
    for (PropertyDataType type : types) {
      if (propertyTypeName.equals(type.getPropertyTypeName())) return type;
    }
    return NULL;
  }
}
