/*
 * Parses "flag|id1,id2,..." messages and refreshes cached entity information. update re-requests
 * iiot_messagetransfer's addEntityInfoCache only for ids already present in
 * ForwardCache.entityInfoCache, while add and delete do nothing.
 */
package com.lanrilor.iiot.apps.dataservice.model.deployment;

import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体调度
 */
@SDK.Model(name = "iiot_entity_update_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "实体调度模型")
public class EntityScheduleAsync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(EntityScheduleAsync.class);

    /**
     * 消息标识
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // Any first part is returned as the flag; only a message without a pipe gives null.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            logger.error("转发服务analysisMessageFlag-->实体调度消息格式错误：" + message);
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message) {
    }

    public void delete(RecordSet rs, String message) {
    }

    public void update(RecordSet rs, String message) {
        // No length check here, so a message without a second pipe-separated part throws on
        // arrays[1].
        String[] arrays = message.split("\\|");

        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        } else {
            //仅刷新已缓存的实体信息
            for (String id : ids) {
                // Uncached ids are skipped, so this step only refreshes existing entries and never
                // brings new entities into the cache.
                if (!ForwardCache.entityInfoCache.containsKey(id)) {
                    continue;
                }
                rs.getMeta().get("iiot_messagetransfer").call("addEntityInfoCache", id);
            }
        }
    }
}
