/*
 * Handles pipe-delimited messages of the form flag|content. analysisMessageFlag returns the flag
 * part. receiveEvent treats the content as a function name and forwards the one it knows,
 * "refreshSubInfo", to the realtime store processor. removeModelCache treats the content as
 * comma-separated data model identifiers and asks iiot_data_model to drop their cache, using a
 * fresh Meta bound to the thread context for the call. Failures are logged, never rethrown.
 */
package com.lanrilor.iiot.apps.datafabric.model.deployment;

import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_fabric_model_update_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class FabricModelUpdateAsync extends BaseModel<FabricModelUpdateAsync> {
    private static final Logger logger = LoggerFactory.getLogger(FabricModelUpdateAsync.class);

    /**
     * 消息格式为 标识|内容，返回标识部分
     *
     * @param rs
     * @param message
     * @return
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // split takes a regex, so the pipe is escaped; "a|b" gives ["a","b"], while "a" or "a|"
        // (trailing empty parts are dropped) give one element and so null.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) return null;
        return arrays[0];
    }

    public void receiveEvent(RecordSet rs, String message) {

        String[] arrays = message.split("\\|");
        // Exactly two parts are required here, so "a|b|c" is ignored, although analysisMessageFlag
        // would still return "a" for it.
        if (arrays.length != 2) return;

        try {
            String function = arrays[1];

            // Any function name other than "refreshSubInfo" falls through and does nothing.
            switch (function) {
                case "refreshSubInfo":
                    FabricConstant.Rs.RS_REALTIME_STORE_AFTER_PROCESSOR.call("refreshSubInfo");
                    break;
            }
        } catch (Exception e) {
            logger.error("iiot_fabric_model_update_async-> receiveEvent 异常:{},", message, e);
        }
    }

    public void removeModelCache(RecordSet rs, String message) {

        String[] arrays = message.split("\\|");
        if (arrays.length != 2) return;

        try {
            String identities = arrays[1];

            // The set drops repeats, so "m1,m2,m1" removes the cache for {m1, m2} once each.
            String[] identityArray = identities.split(",");
            Set<String> dataModelIdentify = new HashSet<>();
            for (String identity : identityArray) {
                dataModelIdentify.add(identity);
            }

            // The call runs under a new Meta set as the thread's context; the finally block closes
            // it and clears the context so neither outlives this call on the thread.
            Meta meta = rs.getMeta().createNewMeta();
            try {
                BaseContextHandler.setMeta(meta);
                meta.get("iiot_data_model").call("removeCache", dataModelIdentify);
            } catch (Exception e) {
                logger.error("数据编织缓存刷新异常：", e);
            } finally {
                if (meta != null) {
                    meta.close();
                }
                BaseContextHandler.remove();
            }
        } catch (Exception e) {
            // This outer catch covers failures before the inner block, such as in createNewMeta.
            logger.error("iiot_fabric_model_update_async-> removeModelCache 异常:{},", message, e);
        }
    }
}
