/*
 * Lists preset execution frequencies plus a custom option, each mapping a short code such as "15m"
 * to its sheet label.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum ExcelTimeFrequency {
  FREQUENCY_1M("1m", "1分钟/次"),
  FREQUENCY_15M("15m", "15分钟/次"),
  FREQUENCY_30M("30m", "30分钟/次"),
  FREQUENCY_1H("1h", "1小时/次"),
  FREQUENCY_1D("1d", "1天/次"),
  /**
   * The value here is not a number followed by a unit letter, unlike the preset values.
   */
  FREQUENCY_CUSTOM("custom", "自定义");

  private String value;

  private String label;

  private ExcelTimeFrequency() {
  }

  private ExcelTimeFrequency(String value, String label) {
    this.value = value;
    this.label = label;
  }

  public String getValue() {
    return value;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Returns the value for an exact label match, so "30分钟/次" gives "30m". An unknown or null label
   * gives an empty string.
   */
  public static String getValueByLabel(String label) {
    for (ExcelTimeFrequency item : ExcelTimeFrequency.values()) {
      if (item.getLabel().equals(label)) {
        return item.getValue();
      }
    }
    return "";
  }

  /**
   * An unknown or null value returns an empty string.
   */
  public static String getLabelByValue(Object value) {
    for (ExcelTimeFrequency item : ExcelTimeFrequency.values()) {
      if (item.getValue().equals(value)) {
        return item.getLabel();
      }
    }
    return "";
  }

}
