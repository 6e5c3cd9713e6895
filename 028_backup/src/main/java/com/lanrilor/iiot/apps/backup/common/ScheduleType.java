/*
 * Schedule kinds keyed by string codes "1" to "4". of returns NULL only for null input and falls
 * back to SINGLE_TIME for any unmatched code.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;
import lombok.Getter;

@Getter
public enum ScheduleType {
  SINGLE_TIME("1", "单次"),
  EVERY_DAY("2", "每天"),
  EVERY_WEEK("3", "每周"),
  EVERY_MONTH("4", "每月"),
  NULL("999", "未知");

  private final String v;
  private final String l;

  public static ScheduleType of(String type) {
    if (Objects.isNull(type)) return NULL;
    ScheduleType[] values = ScheduleType.values();
    for (ScheduleType t : values) {
      if (t.v.equals(type)) return t;
    }
    // An unknown code such as "7" gives SINGLE_TIME, not NULL; only "999" gives NULL.
    return SINGLE_TIME;
  }

  ScheduleType(String value, String label) {
    this.v = value;
    this.l = label;
  }
}
