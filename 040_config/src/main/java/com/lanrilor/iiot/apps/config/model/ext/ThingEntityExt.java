/*
 * Extends the thing-entity model. Its update removes the nested io_tags, variables and rddcs
 * payloads from the incoming values and checks device-name uniqueness on the gateway. It then runs
 * the base update and saves each payload, plus any edgeConfig, to its own model keyed by the
 * entity id. stopUsing runs the base stop first and then disconnects every OPC UA client linked to
 * the stopped entities, logging rather than propagating disconnect errors.
 */
package com.lanrilor.iiot.apps.config.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 功能描述: 重写编辑方法
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "物实体", displayFormat = "{name}")
public class ThingEntityExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

    /**
     * One-to-many links from an entity to its IO tag, variable and redundancy records, all joined
     * through their EntityId field.
     */
    static Property io_tags = Property.OneToMany("iiot_config_base_iotags", "EntityId").displayName("工程配置");
    static Property variables = Property.OneToMany("iiot_config_tag_variable", "EntityId").displayName("变量词典");
    static Property rddcs = Property.OneToMany("iiot_smdc_rddc", "EntityId").displayName("冗余配置");
    /**
     * Device type is a plain string capped at 64 characters, filled by update from edgeConfig when
     * one is supplied.
     */
    static Property DeviceType = ((StringProperty) ((StringProperty) Property.String().displayName("设备类型")).tooltips("请输入设备类型")).length(64);

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        Map<String, Object> edgeConfig = null;
        List<Map<String ,Object >> ioTags = null;
        List<Map<String,Object>> variables = null;
        Map<String ,Object> rddcs = null;
        // The id of the record being updated, which is stamped onto every sub-record saved below.
        String entityId = rs.getId();
        // An AppException from the name check is rethrown and stops the update. Any other
        // exception is only logged, so the base update still runs with whatever was extracted up
        // to that point.
        try {
            ioTags = (List) values.get("io_tags");
            // Nested payloads are removed so the base update receives only the entity's own
            // fields. edgeConfig is read but left in values.
            values.remove("io_tags");
            edgeConfig = (Map<String, Object>) values.get("edgeConfig");
            // DeviceType is copied onto the entity only when edgeConfig carries a non-blank value.
            if (edgeConfig != null && edgeConfig.get("DeviceType") != null && StringUtils.isNotBlank(edgeConfig.get("DeviceType").toString())) {
                values.put("DeviceType", edgeConfig.get("DeviceType"));
            }
            // The gateway from the incoming values may be blank, in which case checkSameDevice
            // looks up the stored gateway itself.
            checkSameDevice(rs,entityId,edgeConfig,MapUtils.getString(values,"gateway"));
            variables = (List)values.get("variables");
            values.remove("variables");
            rddcs = (Map)values.get("rddcs");
            values.remove("rddcs");
        }catch(AppException e){
            throw e;
        }catch (Exception e){
            logger.error("工程配置， update异常:{}",e);
        }
        // The base update runs before any sub-record is saved, so a failure there leaves the
        // sub-models untouched.
        RecordSet updateResultRs = (RecordSet) rs.callSuper(ThingEntityExt.class, "update", values);
        // The same condition as the DeviceType copy above. For a Name of "PLC1", the device gets
        // DefaultDevice "IO.PLC1" and group "IO", and is saved as a one-element list.
        if (edgeConfig != null && edgeConfig.get("DeviceType") != null && StringUtils.isNotBlank(edgeConfig.get("DeviceType").toString())) {
            edgeConfig.put("EntityId", entityId);
            List<Map<String, Object>> edgeConfigList = new ArrayList<>();
            edgeConfig.put("DefaultDevice", "IO." + edgeConfig.get("Name"));
            edgeConfig.put("DeviceGroupName", "IO");
            edgeConfigList.add(edgeConfig);
            //同步通讯配置
            rs.getMeta().get("iiot_config_iolink_device").call("saveConfig", edgeConfigList);
        }
        //同步IO配置
        if (ioTags != null && ioTags.size() > 0) {
            for (Map<String, Object> map : ioTags) {
                // Each tag takes the DeviceType from values, which holds the edgeConfig value only
                // when one was copied in above.
                map.put("DeviceType", values.get("DeviceType"));
                map.put("EntityId", entityId);
            }
            rs.getMeta().get("iiot_config_base_iotags").call("batchSave", ioTags);
        }
        if(variables != null && variables.size() > 0){
            for(Map<String,Object> map : variables) {
                map.put("EntityId", entityId);
            }
            // Variables and rddcs are saved through calls that take the entity id as a separate
            // first argument. Their results are ignored, and only the base update result is
            // returned.
            rs.getMeta().get("iiot_config_tag_variable").call("save", entityId, variables);
        }

        if(rddcs != null && rddcs.size() > 0){
            rs.getMeta().get("iiot_smdc_rddc").call("save", entityId, rddcs);
        }
        return updateResultRs;
    }

    @SDK.MethodService(description="停用")
    public boolean stopUsing(RecordSet rs){
        // The base stop result is what the method returns, whatever happens to the disconnects.
        Boolean stopResult = (Boolean) rs.callSuper(ThingEntityExt.class,"stopUsing");
        //停用后，断开对应的OPCUA的连接
        try{
            String[] entityId = rs.getIds();
            RecordSet clientRs = rs.getMeta().get("iiot_access_opcua_client");
            // Finds the clients of all entities in the record set, using a very large limit so
            // every match is returned.
            List<Map<String, Object>> clientMapList = clientRs.search(Filter.in("entity_id", Arrays.asList(entityId)), Collections.singletonList("id"), 10000000, 0, "");
            if(CollectionUtils.isEmpty(clientMapList)){
                return stopResult;
            }
            for(Map<String,Object> map : clientMapList){
                String clientId = (String)map.get("id");
                // Each client is disconnected separately, so one failure is logged and the loop
                // moves on to the next.
                try{
                    clientRs.browse(clientId).call("disconnect",true,"物实体停用，断开连接");
                }catch (Exception e){
                    logger.error("停用物实体{}，断开opcua连接异常",clientId);
                }
            }
        }catch (Exception e){
            logger.error("停用物实体后，断开opcua连接异常");
        }
        return stopResult;
    }

    /**
     * Rejects a communication device Name already used by another entity on the same gateway. It
     * returns early when edgeConfig or its DeviceType is missing, and throws when the Name is
     * null.
     */
    private void checkSameDevice(RecordSet rs , String entityId, Map<String, Object> edgeConfig,String gatewayId) {
        if (edgeConfig == null || edgeConfig.get("DeviceType") == null) {
            return;
        }
        // 校验通讯配置名称是否被关联的物实体重复使用（同一smdc下）
        String deviceName = (String) edgeConfig.get("Name");
        if (deviceName == null) {
            throw new AppException("通讯配置，设备名称不能为空");
        }
        if(StringUtils.isBlank(gatewayId)){
            gatewayId = (String)rs.getMeta().get("iiot_thing_entity").call("getGatewayId",entityId);
        }
        Filter filter = Filter.equal("gateway", gatewayId);
        // Excluding the current entity lets it keep its own existing device name on re-save.
        filter.and(Filter.notEqual("id",entityId));
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("name"), 10000000, 0, null);
        if (entityList == null || entityList.size() == 0) {
            return;
        }
        // Reads the id from each result row to collect the other entities on this gateway, then
        // searches their IO-link devices.
        List<String> otherEntityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        Filter filterEntityId = Filter.in("EntityId", otherEntityIds);
        List<Map<String, Object>> deviceNameList = rs.getMeta().get("iiot_config_iolink_device").search(filterEntityId, Arrays.asList("Name"), 10000000, 0, null);
        if (deviceNameList == null || deviceNameList.size() == 0) {
            return;
        }
        for(Map<String, Object> entityItem : deviceNameList){
            // Exact, case-sensitive comparison, so "PLC1" and "plc1" do not conflict.
            if(deviceName.equals(entityItem.get("Name"))){
                throw new AppException("通讯配置的设备名称：" + deviceName + "已被smdc关联的其他物实体使用，请修改设备名称");
            }
        }
    }

}
