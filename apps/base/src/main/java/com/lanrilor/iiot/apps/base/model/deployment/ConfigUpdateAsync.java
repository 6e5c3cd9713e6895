/*
 * Reacts to configuration-change messages of the form key|old|new by mapping the key to a handler
 * method. Only iiot_loki_url is mapped, and its handler re-runs initLoki on the startup model when
 * the old and new values differ.
 */
package com.lanrilor.iiot.apps.base.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

@Model(name = "iiot_base_config_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends BaseModel<ConfigUpdateAsync> {

    /**
     * Any key other than iiot_loki_url gives an empty flag, which the calling callback treats as
     * nothing to do.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        switch (arrays[0]) {
            case "iiot_loki_url":
                return "updateLokiUrl";
            default:
                return "";
        }
    }

    public void updateLokiUrl(RecordSet rs, String message) {
        //重新初始化loki连接信息，如果修改与之前的不一致
        String[] arrays = message.split("\\|");
        // For example, "iiot_loki_url|a|b" re-runs initLoki, while "iiot_loki_url|a|a" does
        // nothing. A message with fewer than three parts throws an index error here.
        if (!arrays[1].equals(arrays[2])) {
            rs.getMeta().get("iiot_base_startup").call("initLoki");
        }
    }
}
