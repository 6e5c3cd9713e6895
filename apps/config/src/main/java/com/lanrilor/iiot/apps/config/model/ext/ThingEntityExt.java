/*
 * Extends the thing entity model so that one update also saves its child configuration and so that
 * stopping an entity closes its OPC UA clients. update pulls io_tags, variables and rddcs out of
 * the incoming values, copies DeviceType from edgeConfig, checks the device name against other
 * entities on the same gateway, runs the parent update, and then writes the communication config,
 * IO tags, variables and redundancy settings to their own models keyed by EntityId. stopUsing runs
 * the parent stop first, then tries to disconnect each OPC UA client bound to the stopped
 * entities.
 */
package com.lanrilor.iiot.apps.config.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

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

//物实体
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True
        , displayName = "物实体", displayFormat = "{name}")
public class ThingEntityExt  extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

    //组合关系，工程配置
    static Property io_tags = Property.OneToMany("iiot_config_base_iotags", "EntityId").displayName("工程配置");

    /**
     * Like io_tags, variables and rddcs are one-to-many children joined on EntityId; update saves
     * them through the child models rather than through the parent update.
     */
    static Property variables = Property.OneToMany("iiot_config_tag_variable", "EntityId").displayName("变量词典");

    static Property rddcs = Property.OneToMany("iiot_smdc_rddc", "EntityId").displayName("冗余配置");

    /**
     * Entity-level device type of up to 64 characters; update fills it from edgeConfig when that
     * carries a non-blank DeviceType.
     */
    static Property DeviceType = Property.String().displayName("设备类型").tooltips("请输入设备类型").length(64);

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        RecordSet updateResultRs;
        Map<String, Object> edgeConfig = null;

        List<Map<String, Object>> ioTags = null;
        List<Map<String, Object>> variables = null;
        Map<String, Object> rddcs = null;

        String entityId = rs.getId();

        try {
            // Child collections are removed from values so the parent update sees only the
            // entity's own columns; they are saved after it.
            ioTags = (List<Map<String, Object>>) values.get("io_tags");
            values.remove("io_tags");

            edgeConfig = (Map<String, Object>) values.get("edgeConfig");
            if (edgeConfig != null && edgeConfig.get("DeviceType") != null
                    && StringUtils.isNotBlank(edgeConfig.get("DeviceType").toString())){
                values.put("DeviceType", edgeConfig.get("DeviceType"));
            }
            // Runs before the parent update, so a duplicate device name throws AppException and
            // nothing is written.
            checkSameDevice(rs, entityId, edgeConfig, MapUtils.getString(values, "gateway"));


            variables = (List<Map<String, Object>>) values.get("variables");
            values.remove("variables");

            rddcs = (Map<String, Object>) values.get("rddcs");
            values.remove("rddcs");
        } catch(AppException e) {
            throw e;
        } catch (Exception e ){
            logger.error("工程配置， update异常", e);
        }

        updateResultRs = (RecordSet) rs.callSuper(ThingEntityExt.class, "update", values);

        //如果包含设备类型，则为工程配置保存设置通讯配置
        if (edgeConfig != null && edgeConfig.get("DeviceType") != null
                && StringUtils.isNotBlank(edgeConfig.get("DeviceType").toString())){
            // edgeConfig is completed in place and sent as a one-element list; a Name of Pump1
            // gives DefaultDevice IO.Pump1 in group IO.
            edgeConfig.put("EntityId", entityId);
            List<Map<String, Object>>  edgeConfigList = new ArrayList<>();
            edgeConfig.put("DefaultDevice", "IO." + edgeConfig.get("Name"));
            edgeConfig.put("DeviceGroupName", "IO");
            edgeConfigList.add(edgeConfig);
            rs.getMeta().get("iiot_config_iolink_device").call("saveConfig", edgeConfigList);
        }

        if (ioTags != null && ioTags.size() > 0) {
            //配置保存
            for (Map<String, Object> map : ioTags) {
                // Each tag takes the entity's DeviceType from values, which may be null when
                // neither edgeConfig nor the caller supplied one.
                map.put("DeviceType", values.get("DeviceType"));
                map.put("EntityId", entityId);
            }
            rs.getMeta().get("iiot_config_base_iotags").call("batchSave", ioTags);
        }

        if (variables != null && variables.size() > 0) {
            //配置保存
            for (Map<String, Object> map : variables) {
                map.put("EntityId", entityId);
            }

            rs.getMeta().get("iiot_config_tag_variable").call("save", entityId, variables);
        }

        // rddcs is a single map, saved under the entity id only when it has entries.
        if (rddcs != null && rddcs.size() > 0) {
            //配置保存
            rs.getMeta().get("iiot_smdc_rddc").call("save", entityId, rddcs);
        }

        return updateResultRs;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        // The parent stop runs first, and its result is returned whatever happens with the
        // disconnects below.
        Boolean stopResult = (Boolean)rs.callSuper(ThingEntityExt.class,"stopUsing");
        try{
            String[] entityId = rs.getIds();

            //断开节点的连接
            RecordSet clientRs = rs.getMeta().get("iiot_access_opcua_client");
            // Finds the ids of OPC UA client records whose entity_id is any of the stopped
            // entities, capped at 10000000 rows.
            List<Map<String, Object>> clientMapList = clientRs.search(Filter.in("entity_id", Arrays.asList(entityId)), Collections.singletonList("id"), 10000000, 0, "");
            if(CollectionUtils.isEmpty(clientMapList)){
                return stopResult;
            }

            for(Map<String, Object> map: clientMapList){
                String clientId = (String) map.get("id");
                try {
                    // Each client is disconnected in its own try block, so one failure is logged
                    // and the remaining clients are still tried.
                    clientRs.browse(clientId).call("disconnect", true, "物实体停用，断开连接");
                }catch(Exception e){
                    logger.error("停用物实体{}，断开opcua连接异常", clientId);
                }
            }
        }catch (Exception e){
            logger.error("停用物实体后，断开opcua连接异常");
        }

        return stopResult;
    }

    /**
     * 保存当前物实体信息的设备名称 ，不能与同一网关下其他物实体的设备名称重复
     * @param rs
     * @param entityId
     * @param edgeConfig
     * @param gatewayId
     */
    private void checkSameDevice(RecordSet rs, String entityId, Map<String, Object> edgeConfig, String gatewayId) {
        if (edgeConfig == null || edgeConfig.get("DeviceType") == null) {
            // 当前物实体 没有 配置 设备类型，不需要校验
            return;
        }
        String deviceName = (String) edgeConfig.get("Name");
        // Only a missing name is rejected; an empty string passes on to the duplicate check.
        if (deviceName == null) {
            // 当前物实体 没有配置 设备名称，不允许保存
            throw new AppException("通讯配置，设备名称不能为空");
        }

        if(StringUtils.isBlank(gatewayId)){
            // When values carry no gateway, it is looked up from the stored entity.
            gatewayId = (String)rs.getMeta().get("iiot_thing_entity").call("getGatewayId", entityId);
        }

        // Selects entities on the same gateway other than this one.
        Filter filter = Filter.equal("gateway", gatewayId);
        filter.and(Filter.notEqual("id", entityId));
        //查找同一网关下的其他物实体
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("name"), 10000000, 0, null);
        if (entityList == null || entityList.size() == 0) {
            return;
        }
        //所有其他物实体 id
        List<String> otherEntityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());

        Filter filterEntityId = Filter.in("EntityId", otherEntityIds);
        List<Map<String, Object>> deviceNameList = rs.getMeta().get("iiot_config_iolink_device").search(filterEntityId, Arrays.asList("Name"), 10000000, 0, null);
        if (deviceNameList == null || deviceNameList.size() == 0) {
            // 其他物实体 没有 配置 设备名称，不需要校验
            return;
        }

        //其他物实体 的 设备名称，不能与当前物实体的设备名称一致
        for (Map<String, Object> entityItem : deviceNameList) {
            // Names are compared exactly and case-sensitively against each sibling's device
            // record.
            if (deviceName.equals(entityItem.get("Name"))) {
                throw new AppException("通讯配置的设备名称：" + deviceName + "已被smdc关联的其他物实体使用，请修改设备名称");
            }
        }
    }
}
