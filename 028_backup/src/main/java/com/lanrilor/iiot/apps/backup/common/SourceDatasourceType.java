/*
 * Source datasource kinds by numeric code; of returns NULL for null, and any unmatched code, such
 * as 5, falls back to TDENGINE.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;
import lombok.Getter;

@Getter
public enum SourceDatasourceType {
  TDENGINE(1000),
  NULL(9999);

  private final Integer v;

  public static SourceDatasourceType of(Integer type) {
    if (Objects.isNull(type)) return NULL;
    SourceDatasourceType[] values = SourceDatasourceType.values();
    for (SourceDatasourceType t : values) {
      if (t.v.equals(type)) return t;
    }
    return TDENGINE;
  }

  SourceDatasourceType(Integer code) {
    this.v = code;
  }
}
