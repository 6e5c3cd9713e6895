/*
 * Searches the iiot_store_config model through a Meta created for this call and destroyed in
 * finally, whether the search returns or the final exception is thrown. The first attempt runs in
 * the try, and any exception there moves control into a retry loop that repeats the lookup and the
 * search with no pause between attempts.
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
 * 异步操作存储配置
 *
 */
public class AsyncStoreConfigUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncStoreConfigUtils.class);
    /**
     * 查询存储配置
     *
     * @param filter 过滤条件
     * @param properties 属性名集合
     * @param limit 每页显示数
     * @param offset 页码
     * @param order 排序顺序
     * @return List<Map<String,Object>> 结果集
     */
    public static List<Map<String, Object>> doSearchStoreConfig(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet storeConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_store_config");
            return storeConfigRs.search(filter, properties, limit, offset, order);
        } catch (Exception e) {
            int retryCount = 1; // 重试次数
            while (true) {
                try {
                    // Retries reuse the meta from the first attempt; no new Meta is created here.
                    RecordSet storeConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_store_config");
                    return storeConfigRs.search(filter, properties, limit, offset, order);
                } catch (Exception ex) {
                    LOGGER.warn("存储配置查询失败，第【{}】次重试", retryCount);
                    // The check reads retryCount before incrementing it: 1, 2 and 3 keep looping
                    // and 4 throws, so a lasting failure means one first attempt plus four
                    // retries.
                    if (retryCount++ > 3) {
                        throw new StoreManagementException("存储配置查询失败", ex);
                    }
                }
            }
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
}
