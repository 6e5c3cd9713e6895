/*
 * Handles a pipe-separated store sync message, where the part before the first "|" is a flag and
 * the second part names a store model type. Update looks up a system database config of that type,
 * makes that type the default time-series store model, initialises the model with the config,
 * closes business data access and flushes a fresh meta, releasing meta and context in a finally
 * block.
 */
package com.lanrilor.iiot.apps.storemanagement.model.deployment;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_store_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "存储配置同步模型")
public class StoreAsync extends Model {
    private final static Logger logger = LoggerFactory.getLogger(StoreAsync.class);

    /**
     * Trailing empty parts are dropped by split, so "a|" yields one element and returns null,
     * while "a|b" returns "a".
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }

    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // Assumes the message has at least two parts; one without "|" throws here, before the try
        // block.
        String storeModel = arrays[1];
        if (StringUtils.isBlank(storeModel)) {
            return;
        }
        // A separate meta is bound to the context so the calls below run against it, and it is
        // then flushed and closed.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(
                    Filter.AND(
                            Filter.equal("type", storeModel),
                            Filter.equal("is_sys_db", true)
                    ),
                    Collections.singletonList("*"),
                    1,
                    0,
                    ""
            );
            // Without a system database config of this type the store model is not initialised
            // and the default store model stays unchanged.
            if (CollectionUtils.isEmpty(dbConfigMapList)) {
                logger.info("设备服务-->存储模型同步：找不到数据库配置，初始化失败：{}", storeModel);
                return;
            }
            rs.getMeta().get("time_series_store").call("setDefault_store_model", storeModel);
            rs.getMeta().get(storeModel).call("init", dbConfigMapList.get(0));
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            meta.flush();
        } catch (Exception ex) {
            // Failures are logged with the raw message and not rethrown.
            logger.error("存储管理同步失败, 消息内容：{},错误信息", message, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }
}
