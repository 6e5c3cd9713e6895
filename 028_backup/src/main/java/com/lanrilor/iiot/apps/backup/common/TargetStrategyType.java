/*
 * File storage strategies by numeric code; of returns NULL for null input and falls back to
 * SINGLE_FILE_STORAGE for any unmatched code.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;
import lombok.Getter;

@Getter
public enum TargetStrategyType {
  SINGLE_FILE_STORAGE(1, "单文件存储"),
  MULTIPLE_FILE_STORAGE(2, "多文件存储"),
  NULL(999, "未知");

  private final Integer v;
  private final String l;

  public static TargetStrategyType of(Integer type) {
    if (Objects.isNull(type)) return NULL;
    TargetStrategyType[] values = TargetStrategyType.values();
    for (TargetStrategyType t : values) {
      if (t.v.equals(type)) return t;
    }
    // A code such as 5 gives SINGLE_FILE_STORAGE; only 999 gives NULL.
    return SINGLE_FILE_STORAGE;
  }

  TargetStrategyType(Integer value, String label) {
    this.v = value;
    this.l = label;
  }
}
