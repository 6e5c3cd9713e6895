package com.lanrilor.iiot.apps.backup.utils;

import java.util.List;
import java.util.Map;

/**
 * 备份 Builder 接口
 */
public interface IBackupBuilder {

    /**
     * 获取远程数据源表列表
     *
     * @param resultMap 结果集
     * @return 远程数据源表列表
     */
    public List<Map<String, Object>> getDatabaseTableList(Map<String, Object> resultMap);
}
