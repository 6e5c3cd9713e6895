/*
 * Reads the value that a Filter assigns to a named field by scanning the filter's children for
 * FilterOp entries.
 */
package com.lanrilor.iiot.apps.config.common;

import com.lanrilor.snest.engine.rule.Filter;

import org.apache.commons.lang3.StringUtils;

/**
 * 从Filter里面取出参数的值
 */
public class FilterParamsUtils {

  private FilterParamsUtils() {}

  /**
   * 根据参数名获取值：返回第一个字段名完全匹配的操作符的值
   */
  public static Object getParamsFromFilter(Filter filter, String fieldName) {
    if (filter == null || StringUtils.isBlank(fieldName)) {
      return null;
    }

    // Only the immediate children are scanned. Children that are not FilterOp are skipped without
    // descending into them. The first exact match wins.
    for (Object childFilter : filter) {
      if (!(childFilter instanceof Filter.FilterOp)) {
        continue;
      }
      Filter.FilterOp filterOp = (Filter.FilterOp) childFilter;
      // The comparison is case-sensitive against the field's toString form.
      String fieldByFilter = filterOp.getField().toString();
      if(fieldName.equals(fieldByFilter)) {
        return filterOp.getValue();
      }
    }
    return null;

  }

}
