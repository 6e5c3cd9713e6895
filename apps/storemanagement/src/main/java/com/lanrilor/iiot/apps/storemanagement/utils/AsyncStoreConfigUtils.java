/*
 * Runs a paged, ordered search against the iiot_store_config model with retries: one attempt, then
 * up to three more. All attempts share one Meta, which is destroyed however the method exits.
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

public class AsyncStoreConfigUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncStoreConfigUtils.class);

    /**
     * 存储配置查询
     */
    public static List<Map<String, Object>> doSearchStoreConfig(final Filter filter,
                                                                final List<String> properties,
                                                                final Integer limit,
                                                                final Integer offset,
                                                                final String order) {
        // Declared outside the try so the retries can reuse it and the finally block can release
        // it.
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet storeConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_store_config");
            return storeConfigRs.search(filter, properties, limit, offset, order);
        } catch (final Exception e) {
            // Counts retries: failures log 1, 2 and 3, and the next failure (retryCount reaching
            // 4) throws, so the search runs at most four times in all.
            int retryCount = 1;
            while (true) {
                try {
                    // Only recreated when creating it failed earlier; a Meta that already exists
                    // is reused across attempts.
                    if (meta == null) {
                        meta = CommonUtils.createMeta();
                    }
                    RecordSet storeConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_store_config");
                    return storeConfigRs.search(filter, properties, limit, offset, order);
                } catch (final Exception ex) {
                    LOGGER.warn("存储配置查询失败，第【{}】次重试", retryCount);
                    retryCount++;
                    if(retryCount > 3){
                        // Wraps only the last failure; the first exception e is not attached.
                        throw new StoreManagementException("存储配置查询失败", ex);
                    }
                }
            }
        } finally {
            // Runs after the return value is computed, and also when the final exception is
            // thrown.
            CommonUtils.destroyMeta(meta);
        }
    }
}
