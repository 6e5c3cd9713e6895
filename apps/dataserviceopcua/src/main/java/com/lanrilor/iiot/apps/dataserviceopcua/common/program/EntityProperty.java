package com.lanrilor.iiot.apps.dataserviceopcua.common.program;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 实体信息（EntityInfo）下的属性项；properties 列出其值的各个字段（当前值、时间戳、质量戳、属性ID）
 */
public class EntityProperty {
    public String id;   // 实体属性ID
    public String name;
    public String display_name;
    public String description;
    public List<Map<String, String>> properties = new ArrayList<>();
}
