/*
 * Holds one field mapping read from JSON; unknown JSON properties are skipped instead of failing
 * deserialization.
 */
package com.lanrilor.iiot.apps.ruleengine.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 封装字段的映射关系信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputMapping {
    public String inputField;     // 输入字段名
    public String outputFieldName;    // 输出字段名
    public String outputField;    // 输出字段
    public String outputFieldType;
}
