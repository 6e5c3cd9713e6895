/*
 * Searches the iiot_db_config model with one Meta per call, created at the start and released in
 * finally after the result or the final exception. A failure in the first attempt leads into a
 * retry loop that fetches the RecordSet again and reruns the same search, with no delay between
 * tries.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步操作数据库配置
 *
 */
public class AsyncDbConfigUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncDbConfigUtils.class);
    /**
     * 查询数据库配置
     *
     * @param filter 过滤条件
     * @param properties 属性名集合
     * @param limit 每页显示数
     * @param offset 页码
     * @param order 排序顺序
     * @return List<Map<String,Object>> 结果集
     */
    public static List<Map<String, Object>> doSearchDbConfig(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet dbConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_db_config");
            return dbConfigRs.search(filter, properties, limit, offset, order);
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    // The loop keeps the meta from the first attempt rather than creating another
                    // one.
                    RecordSet dbConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_db_config");
                    return dbConfigRs.search(filter, properties, limit, offset, order);
                } catch (Exception ex) {
                    LOGGER.warn("数据库配置查询失败，第【{}】次重试", retryCount);
                    // With the post-increment, counts 1 to 3 pass and 4 throws: five search
                    // attempts in all and four warnings logged, then StoreManagementException
                    // wraps the last error.
                    if (retryCount++ > 3) {
                        throw new StoreManagementException("数据库配置查询失败", ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
}
