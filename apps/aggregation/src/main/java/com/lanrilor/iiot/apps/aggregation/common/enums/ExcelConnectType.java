/*
 * Lists connection methods for a destination data source, pairing each stored value with its sheet
 * label, with lookups both ways.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum ExcelConnectType {
  CONNECT_TYPE_IP("ip", "使用主机地址"),
  CONNECT_TYPE_JDBC("jdbc", "使用JDBC");

  private String value;

  private String label;

  private ExcelConnectType() {
  }

  /**
   * The first argument becomes the value and the second becomes the label, so CONNECT_TYPE_IP has
   * value "ip".
   */
  private ExcelConnectType(String lable, String value) {
    this.value = lable;
    this.label = value;
  }

  public String getValue() {
    return value;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Unmatched or null input returns an empty string rather than null.
   */
  public static String getValueByLabel(Object label) {
    for (ExcelConnectType item : ExcelConnectType.values()) {
      if (item.getLabel().equals(label)) {
        return item.getValue();
      }
    }
    return "";
  }

  public static String getLabelByValue(Object value) {
    for (ExcelConnectType item : ExcelConnectType.values()) {
      if (item.getValue().equals(value)) {
        return item.getLabel();
      }
    }
    return "";
  }

}
