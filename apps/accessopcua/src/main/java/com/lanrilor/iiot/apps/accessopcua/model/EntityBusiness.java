/*
 * Reports an OPC UA device entity's connection changes to the platform's device state processors.
 * online sends the entity id and a connect timestamp to the ping processor. offline sends it with
 * a disconnect timestamp and a reason to the offline processor. Both mark the event as not a
 * reconnect, and both log and swallow any failure, so the caller's connect or disconnect flow
 * continues even when the status update fails.
 */
package com.lanrilor.iiot.apps.accessopcua.model;

import com.lanrilor.iiot.apps.accessopcua.common.AccessOpcuaConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(type=Model.ModelType.Data,name = "iiot_access_opcua_entity_business",displayName = "物实体业务处理模型")
public class EntityBusiness extends BaseModel<EntityBusiness> {

    private static final Logger logger = LoggerFactory.getLogger(EntityBusiness.class);

    public void online(RecordSet rs,String ne_id){
        try {
            Map<String,Object> extendArgs = new HashMap<>();
            // 是否是重连设备上线
            extendArgs.put("isReconnectOnline",false);
            // remote_ip carries the current replica name, which tags the event with this service
            // replica.
            extendArgs.put("remote_ip", AccessOpcuaConstant.CURRENT_REPLICA_NAME);
            // the ping processor writes sie_online at connectTs
            extendArgs.put("connectTs", System.currentTimeMillis());
            rs.getMeta().get("iiot_device_ping_processor").call("execute",ne_id,"",extendArgs);
        } catch (Exception e) {
            logger.error("opcua接入服务->物实体在线状态更新失败："+e);
        }
    }

    public void offline(RecordSet rs,String ne_id,String reason){
        try {
            Map<String,Object> args = new HashMap<>();
            args.put("disconnectTs",System.currentTimeMillis());
            args.put("isReconnectOnline",false);
            args.put("disconnectReason",reason);
            // The offline processor is called with a null second argument and true before the
            // argument map.
            rs.getMeta().get("iiot_device_offline_processor").call("execute",ne_id,null,true,args);
        } catch (Exception e) {
            logger.error("opcua接入服务->物实体离线状态更新失败："+e);
        }

    }
}
