/*
 * Routes config-update queue messages: analysisMessageFlag maps a message's first segment to a
 * handler method name, and updateTDengineProxyUrl pushes a changed proxy URL to iiot_tdengine.
 */
package com.lanrilor.iiot.apps.tdstore.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(
        name = "iiot_tdengine_config_async",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "系统配置修改同步模型"
)
public class ConfigUpdateAsync extends Model {
    /**
     * Messages have the form key|old|new; only tdstore_proxy_url has a handler, and any other key
     * gives "".
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        switch (arrays[0]) {
            case "tdstore_proxy_url":
                return "updateTDengineProxyUrl";
            default:
                return "";
        }

    }

    public void updateTDengineProxyUrl(RecordSet rs, String message) {
        // A limit of -1 keeps trailing empty segments, so "tdstore_proxy_url|a|" still yields
        // three parts, with "" as the new URL.
        String[] arrays = message.split("\\|", -1);
        // Calls setProxyUrl only when the old and new values differ. A message with fewer than
        // three parts throws ArrayIndexOutOfBoundsException.
        if (!arrays[1].equals(arrays[2])) {
            rs.getMeta().get("iiot_tdengine").call("setProxyUrl", arrays[2]);
        }
    }
}
