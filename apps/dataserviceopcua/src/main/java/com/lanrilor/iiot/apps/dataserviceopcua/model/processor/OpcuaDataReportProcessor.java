/*
 * Receives reported JSON messages and works out which entities and properties they carry. It then
 * finds the forwarding configs that match each entity, hands the whole message to each distinct
 * matching config, and counts it in the config cache. Parsing, the data-type filter and config
 * matching all happen in process, and any early return means nothing is forwarded.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Entity2;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Message2;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_opcua_datareport_processor", displayName = "数据上报处理", type = Model.ModelType.Data)
public class OpcuaDataReportProcessor  extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(OpcuaDataReportProcessor.class);

    /**
     * Static and shared by all instances; each constructor call replaces it, so process relies on
     * at least one instance having been built.
     */
    private static ObjectMapper objectMapper = null;

    public OpcuaDataReportProcessor() {
        objectMapper = new ObjectMapper();
        //在遇到未知属性的时候不抛出异常
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public void process(RecordSet rs, String msg) {
        logger.info("接收到数据：" + msg);
        Message2 message;
        try {
            // A parse failure is logged with the raw text and ends processing with nothing
            // forwarded.
            message = objectMapper.readValue(msg, Message2.class);
        } catch (JsonProcessingException e) {
            logger.warn("OPCUA转发服务-->接收到的上报数据【{}】json解析异常，处理结束,{}", msg, e);
            return;
        }
        // Overwritten with the local receive time, so any ts value in the payload is discarded
        // before forwarding.
        message.ts = System.currentTimeMillis();
        if (message.data == null || CollectionUtils.isEmpty(message.data.models)) {
            logger.warn("OPCUA转发服务-->接收到的上报数据【{}】为空，处理结束", msg);
            return;
        }
        // Only ReportData and Response messages go on; any other data type, including null,
        // returns without a log entry.
        if(!"ReportData".equals(message.data.dataType) && !"Response".equals(message.data.dataType))
            return;

        RecordSet forwardConfigRs = rs.getMeta().get("iiot_forwardconfig_opcua");
        List<RecordSet> matchingConfigRecordSetList = new ArrayList<>();
        Set<String> matchingConfigIds = new HashSet<>();
        Map<String, Set<String>> entityPropertyIds = new HashMap<>();
        // Maps each entity id to the union of the keys of every inner map under ps, then drops qs;
        // for example, ps holding {t:1, qs:0} and {v:2} yields {t, v}. An entity repeated in
        // models merges into one set.
        for (Entity2 entity : message.data.models) {
            if(!entityPropertyIds.containsKey(entity.id)){
                entityPropertyIds.put(entity.id,new HashSet<>());
            }
            for(LinkedHashMap<String,Object> value : entity.ps.values()){
                entityPropertyIds.get(entity.id).addAll(value.keySet());
            }
            //ps属性删除qs字段
            entityPropertyIds.get(entity.id).remove("qs");
        }
        logger.debug(String.format("OPCUA转发服务-->解析到消息的实体及属性信息: %s", entityPropertyIds));
        //查找消息的配置
        for (Map.Entry<String, Set<String>> entry : entityPropertyIds.entrySet()) {
            String entityId = entry.getKey();
            List<String> propertyIds = new ArrayList<>(entry.getValue());
            // Receives only this entity's property list; a null result means no config matches,
            // and the entity is skipped.
            RecordSet matchingConfigRecordSet = (RecordSet) forwardConfigRs.call("matchingConfigByReportData", entityId, propertyIds);
            //不存在直接跳过
            if (matchingConfigRecordSet == null) {
                continue;
            }
            List<String> newConfigIds = new ArrayList<>();
            for (String configId : matchingConfigRecordSet.getIds()) {
                // matchingConfigIds spans all entities, so a config matched by two entities is
                // browsed and forwarded only once, under the first entity that matched it.
                if (matchingConfigIds.add(configId)) {
                    newConfigIds.add(configId);
                }
            }
            if (!newConfigIds.isEmpty()) {
                matchingConfigRecordSetList.add(forwardConfigRs.browse(newConfigIds));
            }
        }

        if (CollectionUtils.isEmpty(matchingConfigRecordSetList)) {
            return;
        }
        // The whole message, not a per-entity slice, goes to every distinct matched config once, and
        // each adds one to that config's counter.
        for(RecordSet matchingConfigRecordSet : matchingConfigRecordSetList){
            logger.debug( String.format("OPCUA转发服务-->转发配置信息: %s", matchingConfigRecordSet.getId()));
            //消息转发到各个平台
            matchingConfigRecordSet.call("handlerMatchMessage","working_data",message);
            //更新上流消息次数
            rs.getMeta().get("iiot_forwardconfig_opcua_cache").call("incrStatTotal",matchingConfigRecordSet.getId());
        }
    }

}
