/*
 * Datasource kinds, each with a numeric code and two string labels; of looks up by code and ofL2
 * by the second label, and both return NULL for null or unmatched input.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;
import lombok.Getter;

@Getter
public enum DatasourceType {
  TDENGINE(1000, "TDENGINE", "iiot_tdengine"),
  SERVER(1100, "SERVER", "server"),
  OSS(1200, "OSS", "oss"),
  NULL(9999, "UNKNOWN", "UNKNOWN"),;
  private final Integer v;
  private final String l1;
  private final String l2;

  public static DatasourceType of(Integer type) {
    if (Objects.isNull(type)) return NULL;
    DatasourceType[] values = DatasourceType.values();
    for (DatasourceType t : values) {
      if (t.v.equals(type)) return t;
    }
    return NULL;
  }

  /**
   * The match is exact and case-sensitive: "oss" gives OSS, but "OSS" gives NULL, because the
   * first label is not searched.
   */
  public static DatasourceType ofL2(String lable2) {
    if (Objects.isNull(lable2)) return NULL;
    DatasourceType[] values = DatasourceType.values();
    for (DatasourceType t : values) {
      if (t.l2.equals(lable2)) return t;
    }
    return NULL;
  }

  DatasourceType(Integer value, String label1, String label2) {
    this.v = value;
    this.l1 = label1;
    this.l2 = label2;
  }
}
