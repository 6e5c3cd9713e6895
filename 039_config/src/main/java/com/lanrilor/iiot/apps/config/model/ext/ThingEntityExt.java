/*
 * Extends the thing entity model so that one update call also saves its communication (IO link)
 * config, IO tags, custom variables and redundancy settings, and so that stopping entities
 * disconnects their OPC UA clients. update strips the nested collections out of the submitted
 * values and checks the device name against other entities on the same gateway. It then runs the
 * base update and hands each collection to its own model, stamped with the entity id.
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
 * iiot_thing_entity 物实体扩展
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity", type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "物实体", displayFormat = "{name}")
public class ThingEntityExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

    //配置
    static Property io_tags = Property.OneToMany("iiot_config_base_iotags", "EntityId").displayName("工程配置");

    static Property variables = Property.OneToMany("iiot_config_tag_variable", "EntityId").displayName("变量词典");

    static Property rddcs = Property.OneToMany("iiot_smdc_rddc", "EntityId").displayName("冗余配置");

    /**
     * Device type, capped at 64 characters. update copies it from edgeConfig when that value is
     * non-blank.
     */
    static Property DeviceType = ((StringProperty) ((StringProperty) Property.String().displayName("设备类型")).tooltips("请输入设备类型")).length(64);


    /**
     * 重写更新，同时保存通讯配置、工程配置、变量词典和冗余配置
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {

        Map<String, Object> edgeConfig = null;
        List<Map<String, Object>> ioTags = null;
        List<Map<String, Object>> variables = null;
        Map<String, Object> rddcs = null;
        //获取物实体的Id
        String entityId = rs.getId();
        try {
            // Each collection is removed from values so the base update receives only the entity's
            // own fields.
            ioTags = (List<Map<String, Object>>) values.get("io_tags");
            values.remove("io_tags");
            //设备IO Link数据
            edgeConfig = (Map<String, Object>) values.get("edgeConfig");
            if (edgeConfig != null && edgeConfig.get("DeviceType") != null && StringUtils.isNotBlank(edgeConfig.get("DeviceType").toString())) {
                values.put("DeviceType", edgeConfig.get("DeviceType"));
            }
            //校验同一个smdc下是否存在设备名称相同的物实体
            checkSameDevice(rs, entityId, edgeConfig, MapUtils.getString(values, "gateway"));
            //自定义变量
            variables = (List<Map<String, Object>>) values.get("variables");
            values.remove("variables");
            //冗余数据
            rddcs = (Map<String, Object>) values.get("rddcs");
            values.remove("rddcs");
        } catch (AppException e) {
            throw e;
        } catch (Exception e) {
            logger.error("工程配置， update异常:{}", e);
        }
        // The child saves below run only after the base update returns. Each one is skipped when
        // its data is null or empty.
        RecordSet updateResultRs = (RecordSet) rs.callSuper(ThingEntityExt.class, "update", values);
        if (edgeConfig != null && null != edgeConfig.get("DeviceType") && StringUtils.isNotBlank(edgeConfig.get("DeviceType").toString())) {
            edgeConfig.put("EntityId", entityId);
            List<Map<String, Object>> edgeConfigList = new ArrayList<>();
            edgeConfigList.add(edgeConfig);
            rs.getMeta().get("iiot_config_iolink_device").call("saveConfig", edgeConfigList);
        }
        if (null != ioTags && ioTags.size() > 0) {
            for (Map<String, Object> map : ioTags) {
                // Every tag gets the same DeviceType from values. It may be null if neither the
                // caller nor edgeConfig supplied one.
                map.put("DeviceType", values.get("DeviceType"));
                map.put("EntityId", entityId);
            }
            rs.getMeta().get("iiot_config_base_iotags").call("batchSave", ioTags);
        }
        if (null != variables && variables.size() > 0) {
            for (Map<String, Object> map : variables) {
                map.put("EntityId", entityId);
            }
            rs.getMeta().get("iiot_config_tag_variable").call("save", entityId, variables);
        }
        if (null != rddcs && rddcs.size() > 0) {
            rs.getMeta().get("iiot_smdc_rddc").call("save", entityId, rddcs);
        }
        return updateResultRs;
    }


    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        // The base stop runs first, and its result is returned whatever happens with the
        // disconnects.
        Boolean stopResult = (Boolean) rs.callSuper(ThingEntityExt.class, "stopUsing");
        try {
            String[] entityId = rs.getIds();
            //停用物实体，断开opcua的连接
            RecordSet clientRs = rs.getMeta().get("iiot_access_opcua_client");
            Filter filter = Filter.in("entity_id", Arrays.asList(entityId));
            // The large row limit lets one query return every client bound to any of the selected
            // entities.
            List<Map<String, Object>> clientMapList = clientRs.search(filter, Collections.singletonList("id"), 10000000, 0, "");
            if (CollectionUtils.isEmpty(clientMapList)) {
                return stopResult;
            }
            for (Map<String, Object> map : clientMapList) {
                String clientId = (String) map.get("id");
                // A failed disconnect is logged, and the loop moves on to the next client.
                try {
                    clientRs.browse(clientId).call("disconnect", true, "物实体停用，断开连接");
                } catch (Exception e) {
                    logger.error("停用物实体{}，断开opcua连接异常", clientId);
                }
            }
        } catch (Exception e) {
            logger.error("停用物实体后，断开opcua连接异常");

        }
        return stopResult;
    }

    /**
     * 校验物实体设备名称是否相同
     */
    private void checkSameDevice(RecordSet rs, String entityId, Map<String, Object> edgeConfig, String gatewayId) {
        // Only a null DeviceType skips the check. A blank type still requires a name here, unlike
        // the non-blank test in update.
        if (edgeConfig == null || edgeConfig.get("DeviceType") == null) {
            return;
        }
        String deviceName = (String) edgeConfig.get("Name");
        if (deviceName == null) {
            throw new AppException("通讯配置，设备名称不能为空");
        }

        //查询同一个smdc下的其他物实体
        if (StringUtils.isBlank(gatewayId)) {
            // 网关根据物实体ID获取
            gatewayId = (String) rs.getMeta().get("iiot_thing_entity").call("getGatewayId", entityId);
        }

        Filter filter = Filter.equal("gateway", gatewayId);
        filter.and(Filter.notEqual("id", entityId));
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("name"), 10000000, 0, null);
        if (entityList == null || entityList.size() == 0) {
            return;
        }
        //查询这些实体关联的设备
        List<String> otherEntityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        Filter filterEntityId = Filter.in("EntityId", otherEntityIds);
        List<Map<String, Object>> deviceNameList = rs.getMeta().get("iiot_config_iolink_device").search(filterEntityId, Arrays.asList("Name"), 10000000, 0, null);
        if (deviceNameList == null || deviceNameList.size() == 0) {
            return;
        }
        //查找是否存在名称相同的设备
        for (Map<String, Object> entityItem : deviceNameList) {
            // The match is exact and case-sensitive. If entity A on gateway G submits "Pump1" and
            // entity B on G already has a device named "Pump1", the update fails.
            if (deviceName.equals(entityItem.get("Name"))) {
                throw new AppException("通讯配置的设备名称：" + deviceName + "已被smdc关联的其他物实体使用，请修改设备名称");
            }
        }
    }

}
