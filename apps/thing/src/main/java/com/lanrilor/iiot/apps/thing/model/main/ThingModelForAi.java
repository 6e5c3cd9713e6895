/*
 * Creates, in one call, a batch of thing models with their properties, plus gateway models and
 * entities and the device entities attached to them, linking records by name rather than id.
 * Gateway names taken from the entity list are first matched against existing entities, and each
 * missing one gets a type-3 model. The caller's models are then created with fixed defaults,
 * filling a name-to-id map that properties and entities use to resolve their model_id. After
 * properties are created, the model ids are published to the iiot:queue:data:model channel, then
 * missing gateway entities and finally device entities are created. Single-record failures are
 * logged and skipped, and only a batch that creates no model at all throws.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the registered iiot_thing_model model with a bulk service that creates models, their
 * properties, gateway (SMDC) models and entities in one call.
 */
@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
public class ThingModelForAi extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingModelForAi.class);
    /**
     * The three input lists are changed in place: defaults are written into their maps and the
     * name keys used for linking are removed. rs is used both to create models and to reach the
     * entity, model and property record sets through its metadata. The returned map always holds
     * modelName2Id and holds entityName2Id only when entityList is non-empty.
     */
    @SDK.MethodService
    public Map<String,Object> CreateModelAndProperty(RecordSet rs, List<Map<String,Object>> modelList,
                                                     List<Map<String,Object>> propertyList,
                                                     List<Map<String,Object>> entityList) {
        Map<String, Object> result = new HashMap<>();

        // 物模型新增
        Map<String,String> modelName2Id = new HashMap<>();
        List<String> newSmdcEntityNames = new LinkedList<>();
        // A null entity list becomes an empty one, so the stream and loops below need no null
        // check.
        entityList = CollectionUtils.isEmpty(entityList)? new LinkedList<>():entityList;
        RecordSet entity_rs = rs.getMeta().get("iiot_thing_entity");
        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        Map<String,String> gatewayName2Id = new HashMap<>();
        // Entities without a gateway_name give a null name here, which the gateway-creation loop
        // below skips.
        List<String> gatewayNames = entityList.stream().map(u -> (String) u.get("gateway_name")).distinct().collect(Collectors.toList());
        // Existing entities whose names match a gateway name are mapped from name to id, so those
        // gateways are reused rather than created again.
        List<Map<String, Object>> existsSmdcMapList = entity_rs.search(Filter.in("name", gatewayNames), Collections.singletonList("name"), 100000, 0, "");
        if (CollectionUtils.isNotEmpty(existsSmdcMapList)){
            for (Map<String,Object> smdcMap:existsSmdcMapList){
                gatewayName2Id.put((String) smdcMap.get("name"),(String) smdcMap.get("id"));
            }
        }
        // 网关实体不存在时，自动新增一个SMDC物模型
        for (Map<String,Object> entityMap:entityList){
            String gatewayName = (String) entityMap.get("gateway_name");
            // The newSmdcEntityNames check keeps one model per missing gateway: entities naming
            // G1, G1 and an already existing G2 produce a single model for G1.
            if (StringUtils.isNotBlank(gatewayName) && !gatewayName2Id.containsKey(gatewayName) && !newSmdcEntityNames.contains(gatewayName)){
                newSmdcEntityNames.add(gatewayName);
                Map<String,Object> modelMap = new HashMap<>();
                modelMap.put("name",gatewayName);
                modelMap.put("category", Arrays.asList(Arrays.asList("iiot_category_all")));
                modelMap.put("model_type","3");
                modelMap.put("parents","thing_model");
                modelMap.put("offline_monitor",300);
                modelMap.put("report_time_unit","millisecond");
                modelMap.put("report_time_config","1");
                modelMap.put("valid_work_time_hour",24);
                modelMap.put("protocol_type","MQTT");
                modelMap.put("data_format","Json");
                try {
                    RecordSet createdModel = rs.create(modelMap);
                    // The gateway model's id is stored under the gateway name, which is how the
                    // gateway entity created later finds its model_id. If create fails, the name
                    // stays in newSmdcEntityNames and that entity is later built with a null
                    // model_id.
                    modelName2Id.put(gatewayName,createdModel.getId());
                }catch (Exception e){
                    logger.error("SMDC物模型新增失败，原数据为：{},错误信息：",modelMap,e);
                }
            }
        }
        logger.info("需要创建新SMDC实体名称列表:{}",newSmdcEntityNames);
        // Incoming model maps are changed in place to force type 1 and the default reporting
        // settings. A model whose name matches a gateway overwrites that gateway's id in
        // modelName2Id.
        for (Map<String,Object> modelMap:modelList){
            modelMap.put("model_type","1");
            modelMap.put("parents","thing_model");
            modelMap.put("offline_monitor",300);
            modelMap.put("report_time_unit","millisecond");
            modelMap.put("report_time_config","1");
            modelMap.put("valid_work_time_hour",24);
            modelMap.put("protocol_type","MQTT");
            modelMap.put("data_format","Json");
            try {
                RecordSet createdModel = rs.create(modelMap);
                modelName2Id.put(modelMap.get("name").toString(),createdModel.getId());
            }catch (Exception e){
                logger.error("物模型新增失败，原数据为：{},错误信息：",modelMap,e);
            }
        }
        // Fails only when no model at all was created. Partial failures are logged and the rest of
        // the batch continues.
        if(MapUtils.isEmpty(modelName2Id)){
            throw new AppException("物模型新增失败，请检查服务端日志");
        }
        result.put("modelName2Id",modelName2Id);
        // 遍历处理属性
        RecordSet property_rs = rs.getMeta().get("iiot_thing_property");
        propertyList = CollectionUtils.isEmpty(propertyList)?new LinkedList<>():propertyList;
        for (Map<String,Object> propertyMap:propertyList){
            // source_model_name is removed before create because it is not a property field.
            // Properties naming a model that was not created in this call are skipped.
            String sourceModelName = (String) propertyMap.remove("source_model_name");
            if (StringUtils.isEmpty(sourceModelName)){
                logger.error("属性新增失败，请增加source_model_name信息");
                continue;
            }
            String model_id = modelName2Id.get(sourceModelName);
            if (StringUtils.isBlank(model_id)){
                logger.error("物模型属性【{}】新增失败，请检查模型创建是否正常",propertyMap);
                continue;
            }
            // These fixed values overwrite any the caller sent for the same keys. model_id comes
            // from the name lookup above, e.g. source_model_name "Pump" resolves to the id created
            // for "Pump" in this call.
            propertyMap.put("model_id",model_id);
            propertyMap.put("read_write_conf","1");
            propertyMap.put("property_source","1");
            propertyMap.put("data_save_mode","3");
            propertyMap.put("cycle_save_second",1);
            propertyMap.put("is_linear_relationship","none");
            propertyMap.put("trigger_mode","2");
            propertyMap.put("trigger_except_online",true);
            propertyMap.put("trigger_second",0);
            propertyMap.put("multi_power",1);
            propertyMap.put("offset",0);
            propertyMap.put("add_define", false);
            propertyMap.put("decimal_digits", "#.00");
            propertyMap.put("is_specific_value_valid", false);
            propertyMap.put("sequence",3);
            propertyMap.put("status","1");
            try{
                property_rs.create(propertyMap);
            }catch (Exception e){
                logger.error("属性新增失败，原数据为：{},错误信息：",propertyMap,e);
            }
        }
        // Announces every created model id, comma-joined as update|id1,id2, so subscribers reload
        // them before entities referencing them are created.
        List<String> modelIds = modelName2Id.values().stream().collect(Collectors.toList());
        if (modelIds.size() > 0) {
            String modelIdStr = StringUtils.join(modelIds, ",");
            String message = String.format("update|%s", modelIdStr);
            ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:model", message);
        }
        // With no entities, the result holds only modelName2Id, and the model ids have already
        // been published.
        if (CollectionUtils.isEmpty(entityList)){
            return result;
        }
        Map<String,String> entityName2Id = new HashMap<>();
        // 先创建不存在的SMDC实体
        for (String newSmdcEntityName:newSmdcEntityNames){
            // The id is the gateway model's own id, unless a caller model with the same name later
            // replaced it in modelName2Id.
            String modelId = modelName2Id.get(newSmdcEntityName);
            Map<String,Object> entityMap = new HashMap<>();
            entityMap.put("name",newSmdcEntityName);
            entityMap.put("networkmode","directConn");
            entityMap.put("auth_type","password");
            entityMap.put("conn_account","admin");
            // 每个网关生成自己的随机认证密钥
            entityMap.put("conn_password",UUID.randomUUID().toString().replace("-", ""));
            entityMap.put("data_format","Json");
            entityMap.put("entity_type","3");
            entityMap.put("group_id", Arrays.asList(Arrays.asList("entity_group_all")));
            entityMap.put("is_enable","1");
            entityMap.put("protocol_type","MQTT");
            entityMap.put("register_type","3");
            entityMap.put("project_id","system_proj");
            entityMap.put("model_id",modelId);
            // mark is never set on this fresh map, so message_mark is always null here.
            entityMap.put("message_mark",entityMap.get("mark"));
            try {
                RecordSet createdSmdc = entity_rs.create(entityMap);
                // Recording the new gateway id here lets the device entities below resolve their
                // gateway field. If this create fails, devices naming this gateway later get a
                // null gateway.
                gatewayName2Id.put(newSmdcEntityName,createdSmdc.getId());
            }catch (Exception e){
                logger.error("SMDC实体新增失败，原数据为：{},错误信息：",entityMap,e);
            }

        }
        // 遍历实体
        for (Map<String,Object> entityMap:entityList){
            // gateway_name and source_model_name are removed so they are not passed to entity
            // creation as fields.
            String gatewayName = (String) entityMap.remove("gateway_name");
            // A blank or missing gateway_name leaves the gateway field unset. A name that was
            // neither found nor created writes null into it.
            if (StringUtils.isNotBlank(gatewayName)){
                String gatewayId = gatewayName2Id.get(gatewayName);
                entityMap.put("gateway",gatewayId);
            }
            String sourceModelName = (String) entityMap.remove("source_model_name");
            if (StringUtils.isEmpty(sourceModelName)){
                logger.error("实体新增失败，请增加source_model_name信息");
                continue;
            }
            String model_id = modelName2Id.get(sourceModelName);
            if (StringUtils.isBlank(model_id)){
                logger.error("物实体【{}】新增失败，请检查模型创建是否正常",entityMap);
                continue;
            }
            // The model id is looked up again by name in the database and replaces the cached one.
            // If several models share the name, the first row wins.
            List<Map<String, Object>> modelMapList = model_rs.search(Filter.equal("name", sourceModelName), Collections.singletonList("id"), 1, 0, "");
            if (CollectionUtils.isEmpty(modelMapList)){
                logger.error("物实体【{}】新增失败，请检查模型创建是否正常",entityMap);
                continue;
            }
            // From here on, the database id replaces the id cached in modelName2Id for this
            // entity.
            model_id = modelMapList.get(0).get("id").toString();
            entityMap.put("entity_type","1");
            entityMap.put("group_id", Arrays.asList(Arrays.asList("entity_group_all")));
            entityMap.put("is_enable","1");
            entityMap.put("networkmode","smdcConn");
            entityMap.put("protocol_type","MQTT");
            entityMap.put("register_type","3");
            entityMap.put("project_id","system_proj");
            entityMap.put("model_id",model_id);
            // message_mark copies the caller's own mark field, which is null when the caller sent
            // none.
            entityMap.put("message_mark",entityMap.get("mark"));
            try{
                RecordSet createdEntity = entity_rs.create(entityMap);
                String entityName = (String) entityMap.get("name");
                // Ids are keyed by entity name, so two created entities with the same name keep
                // only the later id.
                entityName2Id.put(entityName,createdEntity.getId());
            }catch (Exception e){
                logger.error("实体新增失败，原数据为：{},错误信息：",entityMap,e);
            }
        }
        // Entities that failed or were skipped are absent from entityName2Id, so callers can find
        // them by comparing names.
        result.put("entityName2Id",entityName2Id);
        // result carries both name-to-id maps, letting the caller match its input names to the
        // records that were created.
        return result;
    }

}
