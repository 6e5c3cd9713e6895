/*
 * Applies pipe-delimited messages of the form label|path|modelName|serviceName to the net
 * manager's websocket route callbacks. add registers a callback for path on modelName.serviceName,
 * and delete removes one.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_websocket_path_callback_datasync", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "报警规则的调度模型")
public class WebSocketPathCallbackSync extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketPathCallbackSync.class);

    /**
     * Returns the leading label, or null when the message has fewer than four fields. Unlike add
     * and delete, it accepts extra fields.
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        String[] arrays = message.split("\\|");

        if(arrays.length<4){
            return null;
        }
        return arrays[0];
    }

    /**
     * 添加回调路径
     * label|path|modelName|serviceName
     */
    public void add(RecordSet rs, String message){
        if(StringUtils.isBlank(message)){
            return;
        }
        // String.split drops trailing empty fields, so a message such as a|/p|m| yields three
        // parts and is ignored, since exactly four are required.
        String[] arrays = message.split("\\|");

        if(arrays.length !=4){
            return;
        }
        // Example: add|/ws/in|m1|recv registers path /ws/in on model m1 with service recv; the
        // label is not used here.
        String path = arrays[1];
        String modelName = arrays[2];
        String serviceName = arrays[3];

        // 添加回调路径
        rs.getMeta().get("net_manager").call("addWebSocketRouteCallBack", path, modelName, serviceName);
    }

    /**
     * 实现删除功能
     * label|path|modelName|serviceName
     */
    public void delete(RecordSet rs, String message){
        if(StringUtils.isBlank(message)){
            return;
        }
        String[] arrays = message.split("\\|");

        if(arrays.length !=4){
            return;
        }
        String path = arrays[1];
        String modelName = arrays[2];
        String serviceName = arrays[3];

        // 移除回调路径
        rs.getMeta().get("net_manager").call("removeWebSocketRouteCallBack", path, modelName, serviceName);

    }
}
