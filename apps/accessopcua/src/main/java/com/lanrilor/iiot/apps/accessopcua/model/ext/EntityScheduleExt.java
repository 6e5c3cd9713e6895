/*
 * Extends the entity schedule model so that adding or deleting scheduled entities also starts or
 * tears down their OPC UA access. Both methods run the parent behaviour via callSuper first, then
 * read a message whose second pipe field lists comma-separated entity ids. They look up only OPCUA
 * entities among those ids. add asks the startup model to initialise the matches, and delete
 * disconnects each match's client and removes sampling jobs for polled entities. Everything after
 * callSuper is wrapped in a catch that only logs, so a failure there never undoes or blocks the
 * parent operation.
 */
package com.lanrilor.iiot.apps.accessopcua.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.accessopcua.common.AccessOpcuaConstant;
import com.lanrilor.iiot.apps.accessopcua.common.HaStatus;
import com.lanrilor.iiot.apps.accessopcua.common.samplingOpcuaJob;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_entity_schedule",
        parent = "iiot_entity_schedule",
        type = Model.ModelType.Data,
        displayName = "实体调度模型"
)
public class EntityScheduleExt extends BaseModel<EntityScheduleExt> {

    private static final Logger logger = LoggerFactory.getLogger(EntityScheduleExt.class);

    /**
     * In a SINGLE deployment the ownership check is skipped. Otherwise a blank Redis record or a
     * different replica name ends the method after the parent add.
     */
    public void add(RecordSet rs, String message){
        rs.callSuper(EntityScheduleExt.class,"add",message);
        try {
            if (!"SINGLE".equals(AccessOpcuaConstant.DEPLOYMENT)){
                RecordSet redis = rs.getMeta().get("redis_utils");
                String key = String.format("iiot:ha:access_opcua:%s",AccessOpcuaConstant.CURRENT_SERVICE_NAME);
                String haStatusString = (String) redis.call("getString",key);
                if (StringUtils.isBlank(haStatusString)){
                    return;
                }
                HaStatus haStatus = JSON.parseObject(haStatusString, HaStatus.class);
                if (!haStatus.replica_name.equals(AccessOpcuaConstant.CURRENT_REPLICA_NAME)){
                    return;
                }
            }
            // "x|e1,e2" yields ids e1 and e2. A message without a second field throws here and is
            // logged by the outer catch. StringUtils.split drops empty tokens, so "x|,," gives an
            // empty array and returns.
            String[] arrays = message.split("\\|");
            String entityIdStr = arrays[1];
            String[] ids = StringUtils.split(entityIdStr, ",");
            if (ArrayUtils.isEmpty(ids)){
                return;
            }
            Filter entityFilter = Filter.equal("protocol_type", "OPCUA");
            entityFilter.and(Filter.in("id",ids));
            // The OPCUA filter narrows the requested ids. Ids that are not OPCUA or do not exist
            // fall out before initialisation.
            List<Map<String, Object>> entities =(List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin",entityFilter,
                    Arrays.asList("opcua_ip", "opcua_port", "opcua_host_name", "opcua_request_type",
                            "opcua_security_policy", "opcua_message_security_mode", "opcua_authentication_mode",
                            "opcua_username", "opcua_password", "opcua_certificate", "opcua_private_key",
                            "opcua_connect_timeout", "opcua_session_timeout", "opcua_reconnect_interval"),
                    10000000,0,"");
            if (CollectionUtils.isEmpty(entities)){
                return;
            }
            // Initialisation is driven by the matched records' ids rather than the raw message
            // ids, and the log flag is fixed to true.
            List<String> entityIds = entities.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            rs.getMeta().get("iiot_access_opcua_startup")
                    .call("initAccessOpcua", Filter.in("id", entityIds), true);
        }catch (Exception e){
            logger.error("实体调度add扩展执行失败：",e);
        }

    }

    /**
     * Unlike add, there is no SINGLE bypass. Teardown always needs a Redis record naming this
     * replica.
     */
    public void delete(RecordSet rs, String message) {
        rs.callSuper(EntityScheduleExt.class, "delete", message);
        try {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:ha:access_opcua:%s", AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            String haStatusString = (String) redis.call("getString", key);
            if (StringUtils.isBlank(haStatusString)) {
                return;
            }
            HaStatus haStatus = JSON.parseObject(haStatusString, HaStatus.class);
            if (!haStatus.replica_name.equals(AccessOpcuaConstant.CURRENT_REPLICA_NAME)) {
                return;
            }
            String[] arrays = message.split("\\|");
            String entityIdStr = arrays[1];
            String[] ids = StringUtils.split(entityIdStr, ",");
            if (ArrayUtils.isEmpty(ids)) {
                return;
            }
            Filter entityFilter = Filter.equal("protocol_type", "OPCUA");
            entityFilter.and(Filter.in("id", ids));
            List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", entityFilter,
                    Arrays.asList("opcua_ip", "opcua_port", "opcua_host_name", "opcua_request_type",
                            "opcua_security_policy", "opcua_message_security_mode", "opcua_authentication_mode",
                            "opcua_username", "opcua_password", "opcua_certificate", "opcua_private_key",
                            "opcua_connect_timeout", "opcua_session_timeout", "opcua_reconnect_interval"),
                    10000000, 0, "");
            if (CollectionUtils.isEmpty(entities)) {
                return;
            }
            // Each entity is handled on its own, so one failed disconnect does not stop the
            // others.
            RecordSet clientRs = rs.getMeta().get("iiot_access_opcua_client");
            for (Map<String, Object> entity : entities) {
                String opcuaRequestType = (String) entity.get("opcua_request_type");
                String entityId = (String) entity.get("id");
                // 删除客户端连接，这里加到try中，避免客户端连接删除失败后，无法删除定时任务的问题
                try {
                    // Only the first client record found for the entity is fetched and
                    // disconnected.
                    List<Map<String, Object>> clientMapList = clientRs.search(Filter.equal("entity_id", entityId),
                            Collections.singletonList("id"),
                            1,
                            0,
                            "");
                    if (CollectionUtils.isNotEmpty(clientMapList)) {
                        // No client record skips only the disconnect; job removal still runs.
                        Map<String, Object> map = clientMapList.get(0);
                        String clientId = (String) map.get("id");
                        // Disconnect is called with true and a reason text saying the entity was
                        // deleted by device scheduling.
                        clientRs.browse(clientId).call("disconnect",
                                true,
                                "设备调度，删除实体断开连接");
                    }
                } catch (Exception e) {
                    logger.error(String.format("实体【%s】断开opcua客户端连接失败：", entityId), e);
                }
                // 实体删除，移除定时任务
                if ("poll".equals(opcuaRequestType)) {
                    samplingOpcuaJob.removeAllJobByEntityId(entityId);
                }
            }
        } catch (Exception e) {
            logger.error("实体调度delete扩展执行失败：", e);
        }
    }


}
