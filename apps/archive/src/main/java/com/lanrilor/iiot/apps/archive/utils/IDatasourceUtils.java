package com.lanrilor.iiot.apps.archive.utils;

import java.util.List;
import java.util.Map;

/**
 * 归档数据源工具接口
 */
public interface IDatasourceUtils {
    /**
     * 待归档的数据源列表
     */
    List<Map<String, Object>> getDatasourceList();
}
