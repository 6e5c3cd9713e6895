/*
 * Extends the thing-entity update so one save also writes the entity's device communication
 * config, IO tags and variables. update pulls those payloads out of the submitted values and runs
 * checkSameDevice before anything is written. The parent update then stores the remaining fields,
 * and each payload goes to its own model stamped with this entity's id. A device-name clash throws
 * and aborts the whole update before the parent write.
 */
package com.lanrilor.iiot.apps.config.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "物实体", displayFormat = "{name}")
public class ThingEntityExt extends Model {

    /**
     * Child IO tag rows linked back through EntityId; update removes them from the values and
     * saves them itself through batchSave.
     */
    static Property io_tags = Property.OneToMany("iiot_config_base_iotags", "EntityId").displayName("工程配置");

    static Property variables = Property.OneToMany("iiot_config_tag_variable", "EntityId").displayName("变量词典");

    static Property DeviceType = Property.String()
            .displayName("设备类型")
            .tooltips("请输入设备类型")
            .length(64);

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        List<Map<String, Object>> ioTags = (List<Map<String, Object>>) values.get("io_tags");
        // Removed so the parent update never receives the tag list.
        values.remove("io_tags");
        Map<String, Object> edgeConfig = (Map<String, Object>) values.get("edgeConfig");
        // A non-blank DeviceType in the communication config overrides the entity's own DeviceType
        // field, and that value is later copied onto every IO tag.
        if (edgeConfig != null && edgeConfig.get("DeviceType") != null && StringUtils.isNotBlank(edgeConfig.get("DeviceType").toString()) )
              values.put("DeviceType", edgeConfig.get("DeviceType"));

        String entityId = rs.getId();
        // Runs before the parent update so a duplicate device name leaves the entity unchanged.
        checkSameDevice(rs, entityId, edgeConfig);

        List<Map<String, Object>> variables = (List<Map<String, Object>>) values.get("variables");
        values.remove("variables");
        RecordSet updateResultRs = (RecordSet) rs.callSuper(ThingEntityExt.class, "update", values);

        // Same non-blank test as above; the config gets this entity's id and is sent as a
        // one-element list to saveConfig.
        if (edgeConfig != null && edgeConfig.get("DeviceType") != null && StringUtils.isNotBlank(edgeConfig.get("DeviceType").toString())) {
            // 保存设备通讯配置
            edgeConfig.put("EntityId", entityId);
            List<Map<String, Object>> edgeConfigList = new ArrayList<>();
            edgeConfigList.add(edgeConfig);
            rs.getMeta().get("iiot_config_iolink_device").call("saveConfig", edgeConfigList);
        }
        if (ioTags != null && ioTags.size() > 0) {
            for (Map<String, Object> map : ioTags) {
                // Takes whatever DeviceType values holds after the override above, so tags get
                // null when neither payload supplied one.
                map.put("DeviceType", values.get("DeviceType"));
                map.put("EntityId", entityId);
            }
            rs.getMeta().get("iiot_config_base_iotags").call("batchSave", ioTags);
        }
        if (variables != null && variables.size() > 0) {
            for (Map<String, Object> map : variables) {
                map.put("EntityId", entityId);
            }
            rs.getMeta().get("iiot_config_tag_variable").call("save", entityId, variables);
        }
        return updateResultRs;
    }

    /**
     * Throws when the device name is already used by another entity under the same gateway: if
     * entity B on gateway G has a device named PLC1, saving entity A on G with Name PLC1 fails. A
     * config without DeviceType skips the check, and one with DeviceType but no Name is rejected.
     */
    private void checkSameDevice(RecordSet rs, String entityId, Map<String, Object> edgeConfig) {
        if (edgeConfig == null || edgeConfig.get("DeviceType") == null) {
            return;
        }
        String deviceName = (String)edgeConfig.get("Name");
        if (deviceName == null) {
            throw new UserException("通讯配置，设备名称不能为空");
        }
        String gatewayId = (String) rs.getMeta().get("iiot_thing_entity").call("getGatewayId", entityId);

        Filter filter = Filter.equal("gateway", gatewayId);
        // Excludes the entity being saved so its own current device name never counts as a clash.
        filter.and(Filter.notEqual("id", entityId));
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("name"), 10000000, 0, null);
        if (entityList == null || entityList.size() == 0) {
            return;
        }

        List<String> otherEntityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());

        Filter filterEntityId = Filter.in("EntityId", otherEntityIds);

        List<Map<String, Object>> deviceNameList = rs.getMeta().get("iiot_config_iolink_device").search(filterEntityId, Arrays.asList("Name"), 10000000, 0, null);
        if (deviceNameList == null || deviceNameList.size() == 0) {
            return;
        }

        for (Map<String, Object> entityItem : deviceNameList) {
            if (deviceName.equals(entityItem.get("Name"))) {
                throw new UserException("通讯配置的设备名称：" + deviceName + "已被smdc关联的其他物实体使用，请修改设备名称");
            }
        }
    }
}
