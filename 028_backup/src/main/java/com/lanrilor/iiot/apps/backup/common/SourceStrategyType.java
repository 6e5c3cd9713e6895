/*
 * Source time-range strategies by numeric code. of returns NULL for null input, and an unmatched
 * code such as 7 gives FULL_TIME_RANGE; only 999 gives NULL.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;
import lombok.Getter;

@Getter
public enum SourceStrategyType {
  FULL_TIME_RANGE(1, "全时间范围存储"),
  CUSTOM_TIME_RANGE(2, "指定时间范围存储"),
  NULL(999, "未知");

  private final Integer v;
  private final String l;

  public static SourceStrategyType of(Integer type) {
    if (Objects.isNull(type)) return NULL;
    SourceStrategyType[] values = SourceStrategyType.values();
    for (SourceStrategyType t : values) {
      if (t.v.equals(type)) return t;
    }
    return FULL_TIME_RANGE;
  }

  SourceStrategyType(Integer value, String label) {
    this.v = value;
    this.l = label;
  }
}
