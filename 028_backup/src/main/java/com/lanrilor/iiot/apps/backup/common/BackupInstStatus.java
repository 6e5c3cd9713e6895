/*
 * Backup instance states, each with a numeric code and a label; of maps a stored code back to its
 * constant and returns NULL for a null or unmatched code.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;
import lombok.Getter;

@Getter
public enum BackupInstStatus {
  PENDING(0, "等待"),
  FAILED(1, "失败"),
  SUCCEED(2, "成功"),
  NULL(999, "未知");

  private final Integer v;
  private final String l;

  public static BackupInstStatus of(Integer status) {
    if (Objects.isNull(status)) return NULL;
    BackupInstStatus[] values = values();
    for (BackupInstStatus st : values) {
      // Integer.equals compares values, so boxed codes above the Integer cache range, such as 999,
      // still match.
      if (st.v.equals(status)) return st;
    }
    return NULL;
  }

  BackupInstStatus(Integer value, String label) {
    this.v = value;
    this.l = label;
  }
}
