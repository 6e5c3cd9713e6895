/*
 * Stores the communication settings of each device, keyed by its thing-entity id, and builds the
 * edge configuration JSON from them. saveConfig keeps only items that carry a DeviceType and binds
 * each one to the stored record with the same EntityId. It then trims ProtocolConfig and Channel
 * to the fields of the models chosen by device type and channel type, validates them, and creates
 * or updates the records. getJsonByEntityIds loads the records, attaches IO tags and service
 * properties, then reshapes each record in place through the device, channel, protocol and tag
 * steps. That order matters because getJson drops ChannelType, and later steps read fields that
 * earlier steps leave behind.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.lanrilor.iiot.apps.config.common.SmdcSysTagUtils;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.common.enums.iolink.DeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.ProtocolEnums;
import com.lanrilor.iiot.apps.config.model.utils.ModelFieldUtils;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 设备配置model
 */
@SDK.Model(name = "iiot_config_iolink_device", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "集中式配置的设备配置")
public class ConfigIolinkDevice extends Model {

    /**
     * Lookup key for saving and searching; saveConfig reuses the stored record id of the first
     * stored row whose EntityId matches.
     */
    static Property EntityId = Property.String().displayName("物实体id").tooltips("请输入物实体id").length(64).isDbIndex()
            .isRequired();

    static Property DeviceType = Property.String().displayName("设备类型").tooltips("请输入设备类型").length(64).isRequired();

    /**
     * The stored name is joined to DEVICE_GROUP with a dot to form the device path used in getJson
     * and getJsonByEntityIds, so renaming a device changes that path.
     */
    static Property Name = Property.String().displayName("设备名称").tooltips("请输入设备名称").length(200)
            .validationType("^[^0-9]([\u4e00-\u9fa5a-zA-Z0-9_]{1,200})|_$").tooltips("不能数字开头").isRequired();

    static Property Enable = Property.Boolean().displayName("是否启用").defaultValue(true).isRequired();

    static Property AssetsCode = Property.String().displayName("编码").tooltips("请输入设备编码").length(128).isRequired();

    static Property MesModel = Property.String().displayName("型号").tooltips("请输入型号").length(128);

    static Property Description = Property.String().displayName("描述").tooltips("请输入描述").length(2000);

    /**
     * Timeout, DelayTime and CommandInterval are not touched by getJson and appear unchanged at
     * the top level of the device JSON.
     */
    static Property Timeout = Property.Integer().displayName("通讯超时").tooltips("请输入通讯延迟超时时间").defaultValue(5000).minValue(0)
            .maxValue(999999999).isRequired();

    static Property DelayTime = Property.Integer().displayName("延迟超时").tooltips("请输入延迟超时时间").defaultValue(500).minValue(0)
            .maxValue(999999999).isRequired();

    static Property CommandInterval = Property.Integer().displayName("命令间隔(ms)").tooltips("请输入命令间隔时间")
            .defaultValue(30).minValue(0).maxValue(999999999).isRequired();

    /**
     * Stored as the string key; getJson converts it with NumberUtils.parseInteger, so ReadOnly
     * stored as "1" becomes the number 1 in the JSON.
     */
    static Property ReadWriteMode = Property.Enum().displayName("读写方式").values(new LinkedHashMap<String, String>() {
        {
            this.put("0", "ReadWrite");
            this.put("1", "ReadOnly");
            this.put("2", "WriteOnly");
        }
    }).defaultValue("0").tooltips("请输入读写方式").isRequired();

    // 故障配置

    static Property ErrorCounts = Property.Integer().displayName("失败次数").tooltips("请输入失败次数").defaultValue(10)
            .minValue(0).maxValue(999999999).isRequired();

    /**
     * Unlike the other fault settings, HandleType stays at the top level of the JSON, converted to
     * an integer the same way as ReadWriteMode.
     */
    static Property HandleType = Property.Enum().displayName("处理方式").values(new LinkedHashMap<String, String>() {
        {
            this.put("0", "Continue");
            this.put("1", "Disabled");
        }
    }).defaultValue("0").isRequired();

    /**
     * ErrorCounts, RetryInterval, Duration and CommandRetryCount are stored flat, but getJson
     * moves them into a nested FaultConfig map.
     */
    static Property RetryInterval = Property.Integer().displayName("重试间隔(S)").defaultValue(120).minValue(0)
            .maxValue(999999999).isRequired();

    static Property CommandRetryCount = Property.Integer().displayName("命令重试次数").defaultValue(3).minValue(0)
            .maxValue(999999999).isRequired();

    static Property Duration = Property.Integer().displayName("低速持续时间(min)").defaultValue(60).minValue(0)
            .maxValue(999999999).isRequired();

    /**
     * Selects the channel model through getChannelModel of iiot_config_base_channel; getJson
     * removes it from the output JSON.
     */
    static Property ChannelType = Property.String().displayName("通道类型").isRequired();

    /**
     * After saveConfig this holds only keys defined as fields on the protocol model for
     * DeviceType; an empty filtered result is not written.
     */
    static Property ProtocolConfig = Property.Map().displayName("协议内容").length(4000);

    /**
     * After saveConfig this holds only keys defined as fields on the channel model for
     * ChannelType; an empty filtered result is not written.
     */
    static Property Channel = Property.Map().displayName("通道数据").length(4000).isRequired();

    /**
     * 获取设备的json格式配置
     * @param rs
     * @param deviceData
     * @return
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> deviceData) {
        // 删除不存在json的字段
        deviceData.remove("id");
        // The map is changed in place and also returned, so callers such as dealDeviceJson see the
        // changes even when they ignore the return value.
        deviceData.remove("tenant_id");
        deviceData.remove("EntityId");
        deviceData.remove("create_user");
        deviceData.remove("create_date");
        deviceData.remove("update_user");
        deviceData.remove("update_date");
        // Once ChannelType is removed here, any caller that needs it must read it first, as
        // getJsonByEntityIds does before calling dealDeviceJson.
        deviceData.remove("ChannelType");
        // Enum keys are stored as strings, for example "2" for WriteOnly, and become 2 here.
        deviceData.put("ReadWriteMode", NumberUtils.parseInteger(deviceData.get("ReadWriteMode")));
        deviceData.put("HandleType", NumberUtils.parseInteger(deviceData.get("HandleType")));
        // For example ErrorCounts 10, RetryInterval 120, Duration 60 and CommandRetryCount 3 end
        // up only under FaultConfig, because the top-level keys are removed below.
        Map<String, Object> faultConfig = new HashMap<String, Object>();
        faultConfig.put("ErrorCounts", deviceData.get("ErrorCounts"));
        faultConfig.put("RetryInterval", deviceData.get("RetryInterval"));
        faultConfig.put("Duration", deviceData.get("Duration"));
        faultConfig.put("CommandRetryCount", deviceData.get("CommandRetryCount"));
        deviceData.put("FaultConfig", faultConfig);
        deviceData.remove("ErrorCounts");
        deviceData.remove("RetryInterval");
        deviceData.remove("Duration");
        deviceData.remove("CommandRetryCount");
        // With Name "Pump1" the path is DEVICE_GROUP followed by ".Pump1". The same path is the
        // single RDDCDevices entry and DefaultDevice.
        List<String> deviceNameList = new ArrayList<>();
        deviceNameList.add(EdgeConfigConstants.DEVICE_GROUP + "." + deviceData.get("Name"));
        deviceData.put("RDDCDevices", deviceNameList);
        deviceData.put("DeviceGroupName", EdgeConfigConstants.DEVICE_GROUP);
        deviceData.put("DefaultDevice", EdgeConfigConstants.DEVICE_GROUP + "." + deviceData.get("Name"));
        deviceData.put("RDDCChannels", new ArrayList<>());
        // Resolved through this model's getClassType, which maps DeviceType through
        // DeviceTypeEnums.
        String classType = (String) rs.call("getClassType", new Object[] { deviceData.get("DeviceType") });
        deviceData.put("ClassType", classType);
        return deviceData;
    }

    @SDK.MethodService(name = "saveConfig", description = "保存通讯配置", auth = "saveConfig")
    public Boolean saveConfig(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Items without a DeviceType are skipped and are neither created nor updated. The method
        // returns true whenever it finishes, and failures surface only as exceptions.
        List<Map<String, Object>> deviceValuesList = valuesList.stream().filter(bean -> bean.get("DeviceType") != null)
                .collect(Collectors.toList());
        if (deviceValuesList != null && deviceValuesList.size() > 0) {
            List<String> entityIds = deviceValuesList.stream().map(bean -> (String) bean.get("EntityId"))
                    .collect(Collectors.toList());
            if (entityIds == null || entityIds.size() == 0) {
                throw new UserException("物实体id不能为空");
            }
            //查询出已经保存的设备配置
            List<Map<String, Object>> existDeviceConfigs = rs.search(Filter.in("EntityId", entityIds), Arrays.asList("EntityId"),
                    entityIds.size(), 0, null);
            // A null search result is treated as no stored configs; the search limit equals the
            // number of ids requested.
            if (existDeviceConfigs == null) {
                existDeviceConfigs = new ArrayList<>();
            }
            //如果设备配置信息在，则设备配置绑定原有id
            for (Map<String, Object> deviceItem : deviceValuesList) {
                // Matches by EntityId; if several stored rows share one, the first returned wins.
                Map<String, Object> existItem = existDeviceConfigs.stream()
                        .filter(bean -> bean.get("EntityId").equals(deviceItem.get("EntityId"))).findFirst()
                        .orElse(null);
                // This also applies when no stored configs exist at all, so a client-sent id
                // never sends the item down the update path.
                if (existItem != null && existItem.get("id") != null) {
                    // The stored id replaces any id the client sent, so an item always updates the
                    // record of its own EntityId.
                    deviceItem.put("id", existItem.get("id"));
                } else {
                    deviceItem.remove("id");
                }
            }
            //协议、通道属性只保保留有的字段内容
            for (Map<String, Object> deviceItem : deviceValuesList) {
                // Every item is filtered and validated before any write, so one invalid protocol
                // or channel aborts the whole batch before create or update runs.
                Map<String, Object> protocolResult = getSaveProtocol(rs, deviceItem);
                if (protocolResult == null || protocolResult.isEmpty()) {
                    // An absent or empty result removes the key, so the item carries no
                    // ProtocolConfig value into create or update.
                    deviceItem.remove("ProtocolConfig");
                } else {
                    deviceItem.put("ProtocolConfig", protocolResult);
                }

                Map<String, Object> channelResult = getSaveChannel(rs, deviceItem);
                if (channelResult == null || channelResult.isEmpty()) {
                    deviceItem.remove("Channel");
                } else {
                    deviceItem.put("Channel", channelResult);
                }
            }
            //filter出新增的和修改的
            List<Map<String, Object>> newDeviceList = deviceValuesList.stream()
                    .filter(bean -> StringUtils.isBlank((String) bean.get("id"))).collect(Collectors.toList());
            // Items are split only by whether id is blank; id is cast to String, so it must be a
            // string or absent.
            List<Map<String, Object>> updateDeviceList = deviceValuesList.stream()
                    .filter(bean -> StringUtils.isNotBlank((String) bean.get("id"))).collect(Collectors.toList());
            //新增批量保存
            if (newDeviceList != null && newDeviceList.size() > 0) {
                for (Map<String, Object> deviceItem : newDeviceList) {
                    // Drops blank ids such as an empty string, so create receives no id key.
                    deviceItem.remove("id");
                }
                // All new records go to create in a single call.
                rs.create(newDeviceList);
            }
            //修改的循环保存
            if (updateDeviceList != null && updateDeviceList.size() > 0) {
                for (Map<String, Object> updateItem : updateDeviceList) {
                    // One browse-and-update per record, applying the whole item map, including
                    // EntityId and DeviceType.
                    rs.browse(new String[] { updateItem.get("id").toString() }).update(updateItem);
                }
            }
        }
        return true;
    }

    /**
     * 按协议模型的字段过滤保存对象的协议内容并校验
     * @param rs
     * @param deviceItem
     * @return
     */
    private Map<String, Object> getSaveProtocol(RecordSet rs, Map<String, Object> deviceItem) {
        // Returns null when the key is absent, the value is null or the map is empty; the caller
        // treats null and empty the same way.
        if (!deviceItem.containsKey("ProtocolConfig") || deviceItem.get("ProtocolConfig") == null) {
            return null;
        }
        Map<String, Object> protocolConfigData = (Map<String, Object>) deviceItem.get("ProtocolConfig");
        if (protocolConfigData.isEmpty()) {
            return null;
        }
        // 找协议实体
        String deviceType = (String) deviceItem.get("DeviceType");
        // The protocol model comes from DeviceType via getProtocolModel, so a non-empty
        // ProtocolConfig for a type without a protocol model fails the save.
        String protocolModel = (String) rs.call("getProtocolModel", new Object[] { deviceType });
        if (StringUtils.isBlank(protocolModel)) {
            throw new UserException("设备类型" + deviceType + "的协议还没实现");
        }
        Map<String, Object> protocolResult = new HashMap<>();
        // Keys that are not fields of the protocol model are dropped; for example {Slave: 1,
        // Extra: 2} keeps only Slave if the model defines Slave alone.
        Map<String, Object> fields = ModelFieldUtils.getFields(rs, protocolModel);
        for (Map.Entry<String, Object> entry : protocolConfigData.entrySet()) {
            if (fields.containsKey(entry.getKey())) {
                protocolResult.put(entry.getKey(), entry.getValue());
            }
        }
        //检验协议是否符合规范，不符合会直接走报错提示前端
        try {
            // Validation sees only the filtered map, so dropped keys never reach it.
            rs.getMeta().get(protocolModel).call("validate", new Object[] { protocolResult, true });
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            // Only the second comma-separated part is shown, with the prefix; for example "f,must
            // not be empty,x" becomes "通讯配置,must not be empty". A message without a comma is
            // rethrown unchanged.
            String[] errorMsgPart = errorMsg.split(",");
            if (errorMsgPart.length > 1) {
                throw new UserException("通讯配置," + errorMsgPart[1]);
            }
            throw new UserException(errorMsg);
        }
        return protocolResult;
    }

    /**
     * 按通道模型的字段过滤保存对象的通道内容并校验
     * @param rs
     * @param deviceItem
     * @return
     */
    private Map<String, Object> getSaveChannel(RecordSet rs, Map<String, Object> deviceItem) {
        // Same empty rules as getSaveProtocol: a missing key, a null value or an empty map gives
        // null.
        if (!deviceItem.containsKey("Channel") || deviceItem.get("Channel") == null) {
            return null;
        }
        Map<String, Object> protocolConfigData = (Map<String, Object>) deviceItem.get("Channel");
        if (protocolConfigData.isEmpty()) {
            return null;
        }
        // 找通道实体
        String channelType = (String) deviceItem.get("ChannelType");
        // The channel model comes from the item's ChannelType, not from DeviceType as the protocol
        // model does.
        String channelModel = (String) rs.getMeta().get("iiot_config_base_channel")
                .call("getChannelModel", new Object[] { channelType });
        if (StringUtils.isBlank(channelModel)) {
            throw new UserException("通道" + channelType + "还没实现");
        }
        Map<String, Object> channelResult = new HashMap<>();
        // Same field filtering and validation as the protocol step, and errors get the same
        // "通讯配置," prefix.
        Map<String, Object> fields = ModelFieldUtils.getFields(rs, channelModel);
        for (Map.Entry<String, Object> entry : protocolConfigData.entrySet()) {
            if (fields.containsKey(entry.getKey())) {
                channelResult.put(entry.getKey(), entry.getValue());
            }
        }
        try {
            rs.getMeta().get(channelModel).call("validate", new Object[] { channelResult, true });
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String[] errorMsgPart = errorMsg.split(",");
            if (errorMsgPart.length > 1) {
                throw new UserException("通讯配置," + errorMsgPart[1]);
            }
            throw new UserException(errorMsg);
        }
        return channelResult;
    }

    /**
     * 查询设备配置json
     * @param rs
     * @param entityIds  物实体id集合
     * @return
     */
    @SDK.MethodService(description = "查询设备配置json")
    public List<Map<String, Object>> getJsonByEntityIds(RecordSet rs, List<String> entityIds) {
        // searchBatchByEntityId returns an empty list rather than null when nothing matches, so
        // the loop does not run and an empty list is returned.
        List<Map<String, Object>> deviceList = searchBatchByEntityId(rs, entityIds);
        if (deviceList == null) {
            return null;
        }

        // searchByDevice receives the full device records; the lookup below expects the result to
        // be keyed by EntityId.
        Map<String, List<Map<String, Object>>> deviceIoTagMap = (Map<String, List<Map<String, Object>>>) rs
                .getMeta().get("iiot_config_base_iotags").call("searchByDevice", new Object[] { deviceList });
        if (deviceIoTagMap == null) {
            deviceIoTagMap = new HashMap<>();
        }
        for (Map<String, Object> deviceItem : deviceList) {
            String entityIdByItem = (String) deviceItem.get("EntityId");
            if (deviceIoTagMap.containsKey(entityIdByItem)) {
                // Devices without tags get an empty list, so dealIoTagJson still adds the system
                // tags.
                deviceItem.put("IoTags", deviceIoTagMap.get(entityIdByItem));
            } else {
                deviceItem.put("IoTags", new ArrayList<>());
            }
            //在处理数据之前获取iot点表的数据
            String groupDevicePath = EdgeConfigConstants.DEVICE_GROUP + "." + deviceItem.get("Name");
            // Receives the raw tag list for this EntityId (null when there is none), before
            // dealIoTagJson filters and reshapes the tags.
            Map<String, Object> iotServiceProperty = (Map<String, Object>) rs.getMeta()
                    .get("iiot_config_iot_service_property")
                    .call("getDeviceProperty",
                            new Object[] { entityIdByItem, groupDevicePath, deviceIoTagMap.get(entityIdByItem) });
            deviceItem.put("iotServiceProperty", iotServiceProperty);
            
            // Read now because dealDeviceJson removes ChannelType from the map.
            String channelType = (String) deviceItem.get("ChannelType");
            // Device first strips metadata and nests the fault settings; channel replaces Channel
            // with Channels; protocol rewrites ProtocolConfig; tags come last because each tag's
            // getJson also receives the device map.
            dealDeviceJson(rs, deviceItem);
            dealChannelJson(rs, channelType, deviceItem);
            dealProtocolJson(rs, deviceItem);
            dealIoTagJson(rs, deviceItem);
        }

        return deviceList;
    }

    /**
     * 查询单个的设备
     * @param rs
     * @param EntityId
     * @return
     */
    @SDK.MethodService(description = "查询设备数据")
    public Map<String, Object> searchByEntityId(RecordSet rs, String EntityId) {
        // Wraps the single id for the batch search and returns the first match, or an empty map
        // when there is none, never null.
        List<String> entityIds = new ArrayList<>();
        entityIds.add(EntityId);
        List<Map<String, Object>> deviceList = searchBatchByEntityId(rs, entityIds);
        if (deviceList != null && deviceList.size() > 0) {
            return deviceList.get(0);
        } else {
            return new HashMap<String, Object>();
        }
        
    }

    /**
     * 批量查询设备数据
     * @param rs
     * @param entityIds
     * @return
     */
    public List<Map<String, Object>> searchBatchByEntityId(RecordSet rs, List<String> entityIds) {

        // Reads all fields of at most 10000 records from offset 0; a null or empty result becomes
        // a new empty list.
        Filter filter = Filter.in("EntityId", entityIds);
        List<Map<String, Object>> deviceList = rs.search(filter, Arrays.asList("*"), 10000, 0, null);
        if (deviceList == null || deviceList.size() == 0) {
            return new ArrayList<>();
        }
        return deviceList;
    }

    /**
     * 是查询设备下的测点
     * @param rs
     * @param deviceList
     * @return
     */
    private Map<String, List<Map<String, Object>>> searchDeviceIoTags(RecordSet rs,
            List<Map<String, Object>> deviceList) {
        // Collects the EntityId of each device and returns the searchByDevice result as is, which
        // may be null.
        List<String> deviceIds = new ArrayList<>();
        for (Map<String, Object> deviceItem : deviceList) {
            String deviceId = (String) deviceItem.get("EntityId");
            deviceIds.add(deviceId);
        }
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) rs.getMeta()
                .get("iiot_config_base_iotags").call("searchByDevice", new Object[] { deviceIds });
        return result;
    }

    private void dealDeviceJson(RecordSet rs, Map<String, Object> deviceItem) {
        // The device map is reshaped in place by getJson; the assignment changes only the local
        // variable.
        deviceItem = getJson(rs, deviceItem);
    }

    private void dealChannelJson(RecordSet rs, String channelType, Map<String, Object> deviceItem) {
        // Without a stored Channel the device gets an empty Channels list and keeps no Channel
        // key.
        if (deviceItem.get("Channel") == null) {
            deviceItem.put("Channels", new ArrayList<>());
            return;
        }
        Map<String, Object> channelItem = (Map<String, Object>) deviceItem.get("Channel");
        List<Map<String, Object>> resultChannels = new ArrayList<>();
        // Uses the channel type passed in, because ChannelType has already been removed from the
        // map by this point.
        String modelName = (String) rs.getMeta().get("iiot_config_base_channel").call("getChannelModel",
                new Object[] { channelType });
        Map<String, Object> resultChannelItem = (Map<String, Object>) rs.getMeta().get(modelName)
                .call("getJson", new Object[] { channelItem });
        // Channels holds exactly one converted channel when a Channel is stored.
        resultChannels.add(resultChannelItem);

        deviceItem.remove("Channel");
        deviceItem.put("Channels", resultChannels);
    }

    private void dealProtocolJson(RecordSet rs, Map<String, Object> deviceItem) {
        String deviceType = (String) deviceItem.get("DeviceType");
        // With no protocol model for the DeviceType, ProtocolConfig is left as stored.
        String protocolModel = (String) rs.call("getProtocolModel", new Object[] { deviceType });
        if (StringUtils.isBlank(protocolModel)) {
            return;
        }
        Map<String, Object> protocolConfig = (Map<String, Object>) deviceItem.get("ProtocolConfig");
        // Two passes on the protocol model: getBaseJson on the stored config, which may be null,
        // then getJson on its result.
        Map<String, Object> resultProtocol = (Map<String, Object>) rs.getMeta().get(protocolModel)
                .call("getBaseJson", new Object[] { protocolConfig });
        resultProtocol = (Map<String, Object>) rs.getMeta().get(protocolModel).call("getJson",
                new Object[] { resultProtocol });

        deviceItem.put("ProtocolConfig", resultProtocol);

    }

    /**
     * 处理测点json格式
     * 
     * @param rs
     * @param deviceItem  传入的是设备数据，deviceItem['IoTags']为测点数据
     */
    private void dealIoTagJson(RecordSet rs, Map<String, Object> deviceItem) {
        List<Map<String, Object>> ioTags = (List<Map<String, Object>>) deviceItem.get("IoTags");
        if (ioTags == null) {
            ioTags = new ArrayList<>();
        }
        // 获取协议模型
        String deviceType = (String) deviceItem.get("DeviceType");
        // Without a process model for the DeviceType, this returns early and IoTags stays as set,
        // with no filtering and no system tags.
        String processModelName = (String) rs.getMeta().get("iiot_config_base_iotags")
                .call("getProcessModelName", new Object[] { deviceType });
        if (StringUtils.isBlank(processModelName)) {
            return;
        }

        // 过滤掉系统测点
        ioTags = ioTags.stream().filter(bean -> !SmdcSysTagUtils.isSmdcSystemTag(bean.get("Name")))
                .collect(Collectors.toList());
        // The list keeps the same tag map objects; any reshaping by the process model's getJson
        // shows only through changes made to those maps.
        for (Map<String, Object> ioTagItem : ioTags) {
            ioTagItem = (Map<String, Object>) rs.getMeta().get(processModelName).call("getJson",
                    new Object[] { ioTagItem, deviceItem });
        }

        // Stored system tags were filtered out above and fresh ones are prepended. Inserting each
        // at index 0 puts System_WorkState first and System_IsOnLine second.
        Map<String, Object> systemIsOnLineTag = SmdcSysTagUtils.getSystemTagJson("System_IsOnLine");
        ioTags.add(0, systemIsOnLineTag);

        Map<String, Object> systemWorkStateTag = SmdcSysTagUtils.getSystemTagJson("System_WorkState");
        ioTags.add(0, systemWorkStateTag);

        deviceItem.put("IoTags", ioTags);
    }

    /**
     * 根据设备类型判断所有配置是否已经实现
     * @param rs
     * @param deviceTypes  设备类型集合
     * @return
     */
    @SDK.MethodService(description = "检查设备类型配置")
    public String checkDeviceConfig(RecordSet rs, List<String> deviceTypes) {
        // Checks the types in order and stops at the first failure, prefixing its message with the
        // device type.
        for (String deviceType : deviceTypes) {
            try {
                checkDeviceType(rs, deviceType);
            } catch (Exception e) {
                throw new UserException(deviceType + "不正常，" + e.getMessage());
            }
        }
        // Also returned for an empty type list.
        return "检查正常";
    }

    private void checkDeviceType(RecordSet rs, String deviceType) {
        // Checks ClassType, protocol model, process model and tag grid view key in that order; the
        // first blank value ends the check with its own message.
        String classType = (String) rs.call("getClassType", new Object[] { deviceType });
        if (StringUtils.isBlank(classType)) {
            throw new UserException(deviceType + "的ClassType内容还没配置，拓展getClassType");
        }

        String protocol = (String) rs.call("getProtocolModel", new Object[] { deviceType });
        if (StringUtils.isBlank(protocol)) {
            throw new UserException(deviceType + "的ProtocolModel内容还没配置，拓展getProtocolModel方法");
        }

        String processModelName = (String) rs.getMeta().get("iiot_config_base_iotags")
                .call("getProcessModelName", new Object[] { deviceType });
        if (StringUtils.isBlank(processModelName)) {
            throw new UserException(deviceType + "的协议模型还没配置， 拓展getProcessModelName方法");
        }

        String ioTagGridKey = (String) rs.getMeta().get("iiot_config_base_iotags").call("getGridViewKey",
                new Object[] { deviceType });
        if (StringUtils.isBlank(ioTagGridKey)) {
            throw new UserException(deviceType + "的测点表格视图还没配置， 拓展getGridViewKey方法");
        }
        // The result is not used; only an exception from getExportProperty matters, and
        // checkDeviceConfig wraps it.
        rs.getMeta().get(processModelName).call("getExportProperty");
    }

    /**
     * 获取设备命名
     * @param rs
     * @param entityId 物实体id
     * @param deviceType  设备类型
     * @return
     */
    @SDK.MethodService(description = "设备名称默认值")
    public String getDefaultName(RecordSet rs, String entityId, String deviceType) {
        // The default name counts devices already configured on other entities under the same
        // gateway.
        String gatewayId = (String) rs.getMeta().get("iiot_thing_entity").call("getGatewayId", new Object[] { entityId });

        Filter filter = Filter.equal("gateway", gatewayId);
        filter.and(Filter.notEqual("id", entityId));
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter,
                Arrays.asList("name"), 10000000, 0, null);
        // Spaces, slashes and hyphens are stripped; for example "AL 1100" becomes "AL1100".
        String deviceTypeFinal = deviceType.replace(" ", "").replace("/", "").replace("-", "");
        if (entityList == null || entityList.size() == 0) {
            // With no other entity on the gateway, the name ends in 1, for example "AL11001".
            return deviceTypeFinal + "1";
        } else {
            // The current entity is excluded again here, by comparing each id as a string.
            List<String> otherEntityIds = entityList.stream()
                    .filter(bean -> !entityId.equals(bean.get("id").toString()))
                    .map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            if (otherEntityIds == null || otherEntityIds.size() == 0) {
                return deviceTypeFinal + "1";
            }

            Filter filterEntityId = Filter.in("EntityId", otherEntityIds);
            // Counts device configs of the sibling entities of any type. With 2 configured, "AL
            // 1100" gives "AL11003".
            long count = rs.count(filterEntityId);
            return deviceTypeFinal + (count + 1);
        }
    }

    /**
     * 获取设备类型对应的ClassType
     * @param rs
     * @param deviceType
     * @return
     */
    public String getClassType(RecordSet rs, String deviceType) {
        // Reached through rs.call from getJson and checkDeviceType; the mapping lives in
        // DeviceTypeEnums.
        return DeviceTypeEnums.getClassType(deviceType);
    }

    /**
     * 获取协议模型
     * @param rs
     * @param deviceType  设备类型
     * @return
     */
    @SDK.MethodService(description = "设备名称默认值")
    public String getProtocolModel(RecordSet rs, String deviceType) {
        // A blank result means no protocol model: getSaveProtocol rejects such a save,
        // dealProtocolJson skips the type, and checkDeviceType reports it.
        return ProtocolEnums.getModelName(deviceType);
    }
}
