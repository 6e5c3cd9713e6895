package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 数据源 辅助类(接口)
 */
public interface ISourceUtils {

    /**
     * 动态读取可归档的数据库，查询数据库的表列表
     *
     * @param datasource 数据库连接信息
     * @return 表列表
     * @throws StoreManagementException 自定义 Exception
     */
    List<String> getTableList(Map<String, Object> datasource) throws StoreManagementException;

    /**
     * 获取归档数据表的最小起始时间
     *
     * @param datasource 数据库连接信息
     * @param startTime  归档起始时间
     * @param endTime    归档结束时间
     * @return 归档数据表的最小起始时间
     * @throws StoreManagementException 自定义 Exception
     */
    LocalDateTime getFirstTime(Map<String, Object> datasource, String startTime, String endTime) throws StoreManagementException;

    /**
     * 动态查询数据库集群节点列表
     *
     * @param datasource 数据库连接信息
     * @return List< Map>
     * @throws StoreManagementException 自定义 Exception
     */
    List<Map<String, Object>> getClusterNodeList(Map<String, Object> datasource) throws StoreManagementException;
}
