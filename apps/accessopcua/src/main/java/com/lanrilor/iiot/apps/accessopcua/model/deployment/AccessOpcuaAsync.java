/*
 * Handles pipe-delimited sync messages for the OPC UA access service, coordinating replicas
 * through one Redis record per service, key "iiot:ha:access_opcua:<service>", which holds a JSON
 * HaStatus. stop claims that record for this replica when its status reads "stop". update
 * re-initialises a single entity, but in a non-SINGLE deployment only on the replica named in the
 * record and only if the entity is assigned to this service. It clears the entity's sampling jobs
 * first, then asks the startup model to rebuild it.
 */
package com.lanrilor.iiot.apps.accessopcua.model.deployment;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.accessopcua.common.AccessOpcuaConstant;
import com.lanrilor.iiot.apps.accessopcua.common.HaStatus;
import com.lanrilor.iiot.apps.accessopcua.common.KeyLogUtils;
import com.lanrilor.iiot.apps.accessopcua.common.samplingOpcuaJob;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_access_opcua_async",
        parent = "iiot_base_deployment",
        type = Model.ModelType.Data,
        displayName = "接入opcua同步模型"
)
public class AccessOpcuaAsync extends BaseModel<AccessOpcuaAsync> {

    private static final Logger logger = LoggerFactory.getLogger(AccessOpcuaAsync.class);

    /**
     * Splits on a regex-escaped pipe and returns field 1, so "a|update|e1|true" gives "update".
     * Because split drops trailing empty fields, "a|" has one field and returns null after
     * logging.
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if (arrays.length < 2){
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),"opcua接入服务-->redis同步消息格式错误："+message );
            return null;
        }else {
            return arrays[1];
        }
    }

    public void stop(RecordSet rs, String message) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The same key is read in update and in the schedule extension, so all of them see the
        // same owner record.
        String key = String.format("iiot:ha:access_opcua:%s",AccessOpcuaConstant.CURRENT_SERVICE_NAME);
        String haStatusString = (String) redis.call("getString",key);
        if (StringUtils.isBlank(haStatusString)){
            return;
        }
        HaStatus haStatus = JSON.parseObject(haStatusString, HaStatus.class);
        // Only a "stop" status is rewritten, to this replica with status "running" and a fresh
        // timestamp; any other status leaves the record untouched.
        if ("stop".equals(haStatus.status)){
            haStatus.replica_name = AccessOpcuaConstant.CURRENT_REPLICA_NAME;
            haStatus.status = "running";
            haStatus.ts = System.currentTimeMillis();
            redis.call("setString",key, JSON.toJSONString(haStatus),0L);
        }
    }

    /**
     * Needs at least four fields: field 2 is the entity id and field 3 the log flag.
     * Boolean.parseBoolean makes anything but a case-insensitive "true" count as false.
     */
    public void update(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if (arrays.length < 4){
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),"opcua接入服务-->redis同步消息格式错误："+message );
            return;
        }
        String entityId = arrays[2];
        String needRecordLogStr = arrays[3];
        // A SINGLE deployment skips both the ownership check and the assignment check, so every
        // update message reaches re-initialisation.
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
            // 当前副本为主副本时，再判断实体是否分配给本服务
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            // An empty assignment list and a list without this entity both end the call with no
            // effect.
            List<String> distributedEntityIds = (List<String>)sideCar.call("searchResourceByService",AccessOpcuaConstant.CURRENT_SERVICE_NAME);
            if (CollectionUtils.isEmpty(distributedEntityIds)){
                return;
            }
            if (!distributedEntityIds.contains(entityId)){
                return;
            }
        }
        // 删除当前实体的定时任务
        samplingOpcuaJob.removeAllJobByEntityId(entityId);
        String msg = String.format("opcua接入服务-->由于实体更新，即将执行opcUA初始化流程，实体ID：%s，有状态信息：%s",
                entityId, message);
        logger.info(msg);
        KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"),msg);
        // The id and protocol_type conditions are joined by and, so re-initialisation targets only
        // this entity and only while its protocol is OPCUA.
        Filter filter = Filter.equal("id", entityId);
        filter.and(Filter.equal("protocol_type", "OPCUA"));
        rs.getMeta().get("iiot_access_opcua_startup")
                .call("initAccessOpcua",filter,Boolean.parseBoolean(needRecordLogStr));
    }

}
