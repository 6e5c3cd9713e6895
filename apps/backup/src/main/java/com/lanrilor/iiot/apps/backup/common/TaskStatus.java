/*
 * Task states with numeric codes and labels. of returns NULL for null input, and an unmatched
 * code, such as 7, falls back to PENDING.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;
import lombok.Getter;

@Getter
public enum TaskStatus {
  PENDING(1, "未执行"),
  BACKUPING(2, "备份中"),
  RESTORING(3, "恢复中"),
  FINISHED(4, "已完成"),
  NULL(999, "未知");

  private final Integer v;
  private final String l;

  public static TaskStatus of(Integer status) {
    if (Objects.isNull(status)) return NULL;
    TaskStatus[] values = TaskStatus.values();
    for (TaskStatus st : values) {
      if (st.v.equals(status)) return st;
    }
    return PENDING;
  }

  TaskStatus(Integer value, String label) {
    this.v = value;
    this.l = label;
  }
}
