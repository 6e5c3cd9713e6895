/*
 * Stores one IO-Link style device configuration per thing entity, keyed by EntityId, and turns
 * those records into the JSON a runtime consumes. saveConfig takes raw rows from the caller and
 * filters them. It matches them to stored records by EntityId, trims and validates their protocol
 * and channel maps against the models that DeviceType and ChannelType select, then creates or
 * batch-updates them. getJsonByEntityIds goes the other way. It loads records through
 * searchBatchByEntityId, which also fills in missing group names. It attaches IO tags and service
 * properties, then reshapes the device, channel, protocol and tag parts in a fixed order. The
 * remaining services check that a device type has every lookup model it needs, and propose a
 * default device name.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.lanrilor.iiot.apps.config.common.ModelFieldUtils;
import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.iiot.apps.config.common.SmdcSysTagUtils;
import com.lanrilor.iiot.apps.config.common.enums.iolink.DeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.ProtocolEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.MapProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a business model under the factory scope; the EntityId field, not the record id,
 * is the key every service here uses to find a device.
 */
@SDK.Model(name = "iiot_config_iolink_device", parent = "iiot_factory_scope", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "集中式配置的设备配置")
public class ConfigIolinkDevice extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ConfigIolinkDevice.class);

    /**
     * Indexed because saveConfig, searchBatchByEntityId and getDefaultName all filter on it;
     * saveConfig relies on one record per EntityId when it copies stored ids.
     */
    static Property EntityId = Property.String().displayName("物实体id").tooltips("请输入物实体id").length(64).isDbIndex().isRequired();

    static Property DeviceType = Property.String().displayName("设备类型").tooltips("请输入设备类型").length(64).isRequired();

    static Property Name = Property.String().displayName("设备名称").tooltips("请输入设备名称").length(200).validationType("^[^0-9]([\u4e00-\u9fa5a-zA-Z0-9_]{1,200})|_$").tooltips("不能数字开头").isRequired();

    /**
     * Holds "group.name"; searchBatchByEntityId sets it to "IO." plus Name when it or
     * DeviceGroupName is blank, and getJson copies it into RDDCDevices.
     */
    static Property DefaultDevice = Property.String().displayName("设备全名称");

    /**
     * Set to "IO" by searchBatchByEntityId whenever this or DefaultDevice is blank.
     */
    static Property DeviceGroupName = Property.String().displayName("设备分组");

    static Property Enable = Property.Boolean().displayName("是否启用").defaultValue(true).isRequired();

    static Property AssetsCode = Property.String().displayName("编码").tooltips("请输入设备编码").length(128).isRequired();

    static Property MesModel = Property.String().displayName("型号").tooltips("请输入型号").length(128);

    static Property Description = Property.String().displayName("描述").tooltips("请输入描述").length(2000);

    static Property EnableRDDCPort = Property.Boolean().displayName("是否启用冗余端口").tooltips("是否启用冗余端口").defaultValue(Bool.False);

    static Property RDDCPort = Property.Integer().displayName("冗余端口").tooltips("请输入冗余端口").defaultValue(0);

    /**
     * Timeout, DelayTime and CommandInterval are integers limited to 0..999999999; only
     * CommandInterval's label names a unit (ms).
     */
    static Property Timeout = Property.Integer().displayName("通讯超时").tooltips("请输入通讯延迟超时时间").defaultValue(5000).minValue(0).maxValue(999999999).isRequired();

    static Property DelayTime = Property.Integer().displayName("延迟超时").tooltips("请输入延迟超时时间").defaultValue(500).minValue(0).maxValue(999999999).isRequired();

    static Property CommandInterval = Property.Integer().displayName("命令间隔(ms)").tooltips("请输入命令间隔时间").defaultValue(30).minValue(0).maxValue(999999999).isRequired();

    /**
     * Keys are stored as the strings "0", "1" and "2"; getJson converts the stored key to an
     * Integer for the output JSON.
     */
    static Property ReadWriteMode = Property.Enum().displayName("读写方式").values(new LinkedHashMap<String, String>() {
        {
            this.put("0", "ReadWrite");
            this.put("1", "ReadOnly");
            this.put("2", "WriteOnly");
        }
    }).defaultValue("0").tooltips("请输入读写方式").isRequired();

    /**
     * ErrorCounts, RetryInterval, Duration and CommandRetryCount stay flat in the record, but
     * getJson moves them into a nested FaultConfig map.
     */
    static Property ErrorCounts = Property.Integer().displayName("失败次数").tooltips("请输入失败次数").defaultValue(10).minValue(0).maxValue(999999999).isRequired();

    /**
     * Stored as "0" or "1" and turned into an Integer by getJson, like ReadWriteMode.
     */
    static Property HandleType = Property.Enum().displayName("处理方式").values(new LinkedHashMap<String, String>() {
        {
            this.put("0", "Continue");
            this.put("1", "Disabled");
        }
    }).defaultValue("0").isRequired();

    static Property RetryInterval = Property.Integer().displayName("重试间隔(S)").defaultValue(120).minValue(0).maxValue(999999999).isRequired();

    static Property CommandRetryCount = Property.Integer().displayName("命令重试次数").defaultValue(3).minValue(0).maxValue(999999999).isRequired();

    static Property Duration = Property.Integer().displayName("低速持续时间(min)").defaultValue(60).minValue(0).maxValue(999999999).isRequired();

    /**
     * Selects the channel model through the base channel model's getChannelModel; getJson drops it
     * from the output, so callers must read it first.
     */
    static Property ChannelType = Property.String().displayName("通道类型").isRequired();

    /**
     * Saved only with keys the protocol model defines, plus that model's defaults (see
     * getSaveProtocol).
     */
    static Property ProtocolConfig = Property.Map().displayName("协议内容").length(4000);

    /**
     * Saved only with keys the channel model defines; the channel's RemoteConfig entry is used for
     * validation but not kept (see getSaveChannel).
     */
    static Property Channel = Property.Map().displayName("通道数据").length(4000).isRequired();

    /**
     * Changes the given map in place and returns that same map, so callers that ignore the return
     * value still see every change. It drops storage bookkeeping and ChannelType and turns the two
     * enum keys into numbers. It moves the four fault fields under FaultConfig and adds the
     * redundancy lists and ClassType. For example, ErrorCounts=10 and RetryInterval=120 end up as
     * FaultConfig {ErrorCounts:10, RetryInterval:120, ...} and are gone from the top level.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> deviceData) {
        deviceData.remove("id");
        deviceData.remove("tenant_id");
        deviceData.remove("EntityId");
        deviceData.remove("create_user");
        deviceData.remove("create_date");
        deviceData.remove("update_user");
        deviceData.remove("update_date");
        deviceData.remove("ChannelType");
        deviceData.put("ReadWriteMode", NumberUtils.parseInteger(deviceData.get("ReadWriteMode")));
        deviceData.put("HandleType", NumberUtils.parseInteger(deviceData.get("HandleType")));

        // Values are read before the removals below; reversing the order would fill FaultConfig
        // with nulls.
        Map<String, Object> faultConfig = new HashMap<>();
        faultConfig.put("ErrorCounts", deviceData.get("ErrorCounts"));
        faultConfig.put("RetryInterval", deviceData.get("RetryInterval"));
        faultConfig.put("Duration", deviceData.get("Duration"));
        faultConfig.put("CommandRetryCount", deviceData.get("CommandRetryCount"));

        deviceData.put("FaultConfig", faultConfig);

        deviceData.remove("ErrorCounts");
        deviceData.remove("RetryInterval");
        deviceData.remove("Duration");
        deviceData.remove("CommandRetryCount");

        // Always a one-element list, even when DefaultDevice is null; RDDCChannels is always
        // empty.
        List<String> deviceNameList = new ArrayList<>();
        deviceNameList.add((String) deviceData.get("DefaultDevice"));
        deviceData.put("RDDCDevices", deviceNameList);
        deviceData.put("RDDCChannels", new ArrayList<>());

        // Goes through the record set to this model's getClassType, which asks DeviceTypeEnums.
        String classType = (String) rs.call("getClassType", deviceData.get("DeviceType"));
        deviceData.put("ClassType", classType);
        return deviceData;
    }

    /**
     * Saves a batch of device configs and returns true whenever no exception is raised. Rows whose
     * DeviceType is blank are silently skipped. Every kept row is reshaped and validated before
     * anything is written, so a bad protocol or channel map aborts the whole batch with an
     * AppException and nothing is saved.
     */
    @SDK.MethodService(name = "saveConfig", description = "保存通讯配置", auth = "saveConfig")
    public Boolean saveConfig(RecordSet rs, List<Map<String, Object>> valuesList) {
        List<Map<String, Object>> deviceValuesList = valuesList.stream().filter(bean -> StringUtils.isNotBlank(MapUtils.getString(bean, "DeviceType"))).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(deviceValuesList)) {
            List<String> entityIds = deviceValuesList.stream().map(bean -> MapUtils.getString(bean, "EntityId")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(entityIds)) {
                throw new AppException("物实体id不能为空");
            }
            // Finds stored configs for the incoming EntityIds, capped at one result per requested
            // id; only their EntityId and id are read below.
            List<Map<String, Object>> existDeviceConfigs = rs.search(Filter.in("EntityId", entityIds), Arrays.asList("EntityId"), entityIds.size(), 0, null);
            if (CollectionUtils.isNotEmpty(existDeviceConfigs)) {
                for (Map<String, Object> deviceItem : deviceValuesList) {
                    // When several stored records share an EntityId, the first one returned wins.
                    Map<String, Object> existItem = existDeviceConfigs.stream().filter(bean -> bean.get("EntityId").equals(deviceItem.get("EntityId"))).findFirst().orElse(null);
                    // Whatever id the caller sent is replaced by the stored id for that EntityId,
                    // or removed, so the id always follows EntityId and a row with no stored match
                    // becomes a create.
                    if (existItem != null && existItem.get("id") != null) {
                        deviceItem.put("id", existItem.get("id"));
                    } else {
                        deviceItem.remove("id");
                    }
                }
            } else {
                for (Map<String, Object> deviceItem : deviceValuesList) {
                    deviceItem.remove("id");
                }
            }

            // Replaces each row's ProtocolConfig and Channel with the trimmed, validated maps; an
            // empty result removes the key instead of storing an empty map.
            for (Map<String, Object> deviceItem : deviceValuesList) {
                Map<String, Object> protocolResult = getSaveProtocol(rs, deviceItem);
                if (MapUtils.isEmpty(protocolResult)) {
                    deviceItem.remove("ProtocolConfig");
                } else {
                    deviceItem.put("ProtocolConfig", protocolResult);
                }
                Map<String, Object> channelResult = getSaveChannel(rs, deviceItem);
                if (MapUtils.isEmpty(channelResult)) {
                    deviceItem.remove("Channel");
                } else {
                    deviceItem.put("Channel", channelResult);
                }
            }
            // Rows with a blank id are created and the rest are updated; this relies on the id
            // rules set above.
            List<Map<String, Object>> newDeviceList = deviceValuesList.stream().filter(bean -> StringUtils.isBlank(MapUtils.getString(bean, "id"))).collect(Collectors.toList());
            List<Map<String, Object>> updateDeviceList = deviceValuesList.stream().filter(bean -> StringUtils.isNotBlank(MapUtils.getString(bean, "id"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(newDeviceList)) {
                for (Map<String, Object> deviceItem : newDeviceList) {
                    deviceItem.remove("id");
                }
                // Creates are flushed and committed before the updates run, so a failure in
                // batchUpdate leaves the new records already committed.
                rs.create(newDeviceList);
                rs.getMeta().flush();
                rs.getMeta().commit();
            }
            if (CollectionUtils.isNotEmpty(updateDeviceList)) {
                rs.batchUpdate(updateDeviceList);
                rs.getMeta().flush();
                rs.getMeta().commit();
            }
        }

        return true;
    }

    /**
     * Builds the protocol map to store by walking the fields of the protocol model chosen by
     * DeviceType. Not the caller's keys: caller keys the model lacks are dropped, and fields the
     * caller left out get the model's default when it has a non-null one. For example, input {A:1,
     * X:9} against fields A and B (default 5) gives {A:1, B:5}. Returns null for a missing or
     * empty map, so saveConfig removes the key.
     */
    private Map<String, Object> getSaveProtocol(RecordSet rs, Map<String, Object> deviceItem) {
        if (!deviceItem.containsKey("ProtocolConfig") || deviceItem.get("ProtocolConfig") == null) {
            return null;
        }
        Map<String, Object> protocolConfigData = (Map<String, Object>) deviceItem.get("ProtocolConfig");
        if (MapUtils.isEmpty(protocolConfigData)) {
            return null;
        }
        String deviceType = (String) deviceItem.get("DeviceType");
        String protocolModel = (String) rs.call("getProtocolModel", deviceType);
        if (StringUtils.isBlank(protocolModel)) {
            // A non-empty protocol map for a device type with no protocol model is rejected rather
            // than stored unchecked.
            throw new AppException("设备类型" + deviceType + "的协议还没实现");
        }
        Map<String, Object> protocolResult = new HashMap<>();

        Map<String, Object> fields = ModelFieldUtils.getFields(rs, protocolModel);
        for (Map.Entry<String, Object> fieldMap : fields.entrySet()) {
            if (protocolConfigData.containsKey(fieldMap.getKey())) {
                String key = fieldMap.getKey();
                protocolResult.put(key, protocolConfigData.get(key));
            } else {
                PropertyMeta value = (PropertyMeta) fieldMap.getValue();
                Object defaultValue = value.getDefaultValue();
                if (!Objects.isNull(defaultValue)) {
                    protocolResult.put(fieldMap.getKey(), defaultValue);
                }
            }
        }
        // Validation messages are reshaped: "a,b,c" becomes the communication-config prefix
        // followed by ",b", and a message with no comma is passed on unchanged.
        try {
            rs.getMeta().get(protocolModel).call("validate", protocolResult, true);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String[] errorMsgPart = errorMsg.split(",");
            if (errorMsgPart.length > 1) {
                throw new AppException("通讯配置," + errorMsgPart[1]);
            } else {
                throw new AppException(errorMsg);
            }
        }
        return protocolResult;
    }

    /**
     * Works the other way from getSaveProtocol: it walks the caller's channel keys and keeps only
     * those the channel model defines, adding no defaults. A RemoteConfig entry is flattened into
     * RemoteIp, RemotePort, RemoteRole and RemoteProtocolType, but only in the map sent to
     * validate. So it is checked but not stored. Returns null for a missing or empty map.
     */
    private Map<String, Object> getSaveChannel(RecordSet rs, Map<String, Object> deviceItem) {
        if (!deviceItem.containsKey("Channel") || deviceItem.get("Channel") == null) {
            return null;
        }
        Map<String, Object> protocolConfigData = (Map<String, Object>) deviceItem.get("Channel");
        if (protocolConfigData.isEmpty()) {
            return null;
        }
        String channelType = (String) deviceItem.get("ChannelType");
        // The channel model is resolved from ChannelType by the base channel model; a blank result
        // means the channel type is rejected.
        String channelModel = (String) rs.getMeta().get("iiot_config_base_channel").call("getChannelModel", channelType);
        if (StringUtils.isBlank(channelModel)) {
            throw new AppException("通道" + channelType + "还没实现");
        }
        Map<String, Object> channelResult = new HashMap<>();
        Map<String, Object> validateResult = new HashMap<>();

        Map<String, Object> fields = ModelFieldUtils.getFields(rs, channelModel);
        for (Map.Entry<String, Object> entry : protocolConfigData.entrySet()) {
            if (fields.containsKey(entry.getKey())) {
                channelResult.put(entry.getKey(), entry.getValue());
                validateResult.put(entry.getKey(), entry.getValue());
            } else if ("RemoteConfig".equals(entry.getKey())) {
                //有远程配置
                Map<String, Object> remoteConfig = (Map<String, Object>) entry.getValue();
                validateResult.put("RemoteIp", MapUtils.getString(remoteConfig, "Ip"));
                validateResult.put("RemotePort", MapUtils.getInteger(remoteConfig, "Port"));
                validateResult.put("RemoteRole", MapUtils.getString(remoteConfig, "Role"));
                validateResult.put("RemoteProtocolType", MapUtils.getString(remoteConfig, "ProtocolType"));
            }
        }
        try {
            rs.getMeta().get(channelModel).call("validate", validateResult, true);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            String[] errorMsgPart = errorMsg.split(",");
            if (errorMsgPart.length > 1) {
                throw new AppException("通讯配置," + errorMsgPart[1]);
            } else {
                throw new AppException(errorMsg);
            }
        }
        return channelResult;
    }

    /**
     * Builds the runtime JSON for each device under the given EntityIds. The order inside the loop
     * matters. IoTags and iotServiceProperty are attached first, and ChannelType is read into a
     * local before dealDeviceJson (via getJson) removes it from the map. The channel, protocol and
     * tag steps then work on the already reshaped map. DeviceType survives getJson, so the later
     * steps can still pick their models.
     */
    @SDK.MethodService(description = "查询设备配置json")
    public List<Map<String, Object>> getJsonByEntityIds(RecordSet rs, List<String> entityIds) {
        List<Map<String, Object>> deviceList = this.searchBatchByEntityId(rs, entityIds);
        if (deviceList == null) {
            return null;
        }
        // Result is keyed by EntityId; a null answer is treated as no tags for any device.
        Map<String, List<Map<String, Object>>> deviceIoTagMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_config_base_iotags").call("searchByDevice", deviceList);
        if (deviceIoTagMap == null) {
            deviceIoTagMap = new HashMap<>();
        }
        for (Map<String, Object> deviceItem : deviceList) {
            String entityIdByItem = (String) deviceItem.get("EntityId");
            if (deviceIoTagMap.containsKey(entityIdByItem)) {
                deviceItem.put("IoTags", deviceIoTagMap.get(entityIdByItem));
            } else {
                deviceItem.put("IoTags", new ArrayList<>());
            }
            String groupDevicePath = (String) deviceItem.get("DefaultDevice");
            // Receives the tag list for this EntityId, which is null when the device has no tags,
            // even though IoTags itself was set to an empty list.
            Map<String, Object> iotServiceProperty = (Map<String, Object>) rs.getMeta().get("iiot_config_iot_service_property").call("getDeviceProperty", entityIdByItem, groupDevicePath, deviceIoTagMap.get(entityIdByItem));
            deviceItem.put("iotServiceProperty", iotServiceProperty);
            String channelType = (String) deviceItem.get("ChannelType");
            this.dealDeviceJson(rs, deviceItem);
            this.dealChannelJson(rs, channelType, deviceItem);
            this.dealProtocolJson(rs, deviceItem);
            this.dealIoTagJson(rs, deviceItem);
        }
        return deviceList;
    }

    @SDK.MethodService(description = "查询设备数据")
    public Map<String, Object> searchByEntityId(RecordSet rs, String EntityId) {
        List<String> entityIds = new ArrayList<>();
        entityIds.add(EntityId);
        List<Map<String, Object>> deviceList = this.searchBatchByEntityId(rs, entityIds);
        if (deviceList != null && deviceList.size() > 0) {
            return deviceList.get(0);
        }
        return new HashMap<>();
    }

    /**
     * Loads every stored field for the given EntityIds, up to 1,000,000 records, and returns an
     * empty list rather than null. If either DefaultDevice or DeviceGroupName is blank, both are
     * overwritten. The group becomes "IO" and the full name becomes "IO." plus Name, so Name
     * "Pump" gives "IO.Pump". These rows are written back with batchUpdate, which has no flush or
     * commit here, and the returned maps already hold the new values.
     */
    public List<Map<String, Object>> searchBatchByEntityId(RecordSet rs, List<String> entityIds) {
        Filter filter = Filter.in("EntityId", entityIds);
        List<Map<String, Object>> deviceList = rs.search(filter, Arrays.asList("*"), 1000000, 0, null);
        if (deviceList == null || deviceList.size() == 0) {
            return new ArrayList<>();
        }
        //重新设置设备分组
        List<Map<String, Object>> updateMapList = new ArrayList<>();
        for (Map<String, Object> deviceItem : deviceList) {
            String defaultDevice = (String) deviceItem.get("DefaultDevice");
            String deviceGroupName = (String) deviceItem.get("DeviceGroupName");
            if (StringUtils.isBlank(defaultDevice) || StringUtils.isBlank(deviceGroupName)) {
                String name = (String) deviceItem.get("Name");
                deviceItem.put("DeviceGroupName", "IO");
                deviceItem.put("DefaultDevice", "IO." + name);
                updateMapList.add(deviceItem);
            }
        }
        if (CollectionUtils.isNotEmpty(updateMapList)) {
            rs.batchUpdate(updateMapList);
        }
        return deviceList;
    }

    /**
     * Gathers each device's EntityId and asks the IO tag model for tags grouped per device.
     */
    private Map<String, List<Map<String, Object>>> searchDeviceIoTags(RecordSet rs, List<Map<String, Object>> deviceList) {
        //查询测点表
        List<String> deviceIds = new ArrayList<>();
        for (Map<String, Object> deviceItem : deviceList) {
            String deviceId = (String) deviceItem.get("EntityId");
            deviceIds.add(deviceId);
        }
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_config_base_iotags").call("searchByDevice", deviceIds);
        return result;
    }

    /**
     * Has effect only because getJson changes the same map in place.
     */
    private void dealDeviceJson(RecordSet rs, Map<String, Object> deviceItem) {
        deviceItem = this.getJson(rs, deviceItem);
    }


    /**
     * Turns the stored single Channel map into a Channels list holding one entry converted by the
     * channel model's getJson. A device with no channel gets an empty Channels list. Channel is
     * removed either way, because it is replaced or was absent.
     */
    private void dealChannelJson(RecordSet rs, String channelType, Map<String, Object> deviceItem) {
        if (deviceItem.get("Channel") == null) {
            deviceItem.put("Channels", new ArrayList<>());
            return;
        }
        Map<String, Object> channelItem = (Map) deviceItem.get("Channel");
        List<Map<String, Object>> resultChannels = new ArrayList<>();
        String modelName = (String) rs.getMeta().get("iiot_config_base_channel").call("getChannelModel", channelType);
        Map<String, Object> resultChannelItem = (Map<String, Object>) rs.getMeta().get(modelName).call("getJson", channelItem);
        resultChannels.add(resultChannelItem);
        deviceItem.remove("Channel");
        deviceItem.put("Channels", resultChannels);
    }

    /**
     * Converts the stored protocol map in two passes, getBaseJson then getJson, on the same
     * protocol model. When DeviceType has no protocol model, ProtocolConfig is left as stored.
     */
    private void dealProtocolJson(RecordSet rs, Map<String, Object> deviceItem) {
        //协议
        String deviceType = (String) deviceItem.get("DeviceType");
        String protocolModel = (String) rs.call("getProtocolModel", deviceType);
        if (StringUtils.isBlank(protocolModel)) {
            return;
        }
        Map<String, Object> protocolConfig = (Map<String, Object>) deviceItem.get("ProtocolConfig");
        Map<String, Object> resultProtocol = (Map<String, Object>) rs.getMeta().get(protocolModel).call("getBaseJson", protocolConfig);
        resultProtocol = (Map<String, Object>) rs.getMeta().get(protocolModel).call("getJson", resultProtocol);
        deviceItem.put("ProtocolConfig", resultProtocol);
    }

    /**
     * Rebuilds the tag list: it drops any stored system tags, passes each remaining tag with its
     * device to the process model's getJson, then puts the two system tags at the front. A device
     * type with no process model keeps its IoTags unchanged and gets no system tags.
     */
    private void dealIoTagJson(RecordSet rs, Map<String, Object> deviceItem) {
        //测点
        List<Map<String, Object>> ioTags = (List<Map<String, Object>>) deviceItem.get("IoTags");
        if (ioTags == null) {
            ioTags = new ArrayList<>();
        }
        String deviceType = (String) deviceItem.get("DeviceType");
        String processModelName = (String) rs.getMeta().get("iiot_config_base_iotags").call("getProcessModelName", deviceType);
        if (StringUtils.isBlank(processModelName)) {
            return;
        }
        // Filtering first keeps the system tags from appearing twice once they are prepended
        // below.
        ioTags = ioTags.stream().filter(bean -> !SmdcSysTagUtils.isSmdcSystemTag(bean.get("Name"))).collect(Collectors.toList());

        for (Map<String, Object> ioTagItem : ioTags) {
            ioTagItem = (Map<String, Object>) rs.getMeta().get(processModelName).call("getJson", ioTagItem, deviceItem);
        }
        Map<String, Object> systemIsOnLineTag = SmdcSysTagUtils.getSystemTagJson("System_IsOnLine");
        // Each add goes to index 0, so the final order is System_WorkState, then System_IsOnLine,
        // then the device's own tags.
        ioTags.add(0, systemIsOnLineTag);
        Map<String, Object> systemWorkStateTag = SmdcSysTagUtils.getSystemTagJson("System_WorkState");
        ioTags.add(0, systemWorkStateTag);
        deviceItem.put("IoTags", ioTags);
    }

    /**
     * Checks each device type in turn and stops at the first failure, prefixing the type name to
     * the cause; it returns the success text only when all of them pass.
     */
    @SDK.MethodService(description = "检查设备类型配置")
    public String checkDeviceConfig(RecordSet rs, List<String> deviceTypes) {
        for (String deviceType : deviceTypes) {
            try {
                this.checkDeviceType(rs, deviceType);
            } catch (Exception e) {
                throw new AppException(deviceType + "不正常，" + e.getMessage());
            }
        }
        return "检查正常";
    }

    /**
     * Requires, in this order, a class type, a protocol model, an IO tag process model and a tag
     * grid view key, each looked up from the device type. A blank answer raises an error that
     * names the lookup method to extend. It then calls getExportProperty, so a process model that
     * cannot answer that call also fails the check.
     */
    private void checkDeviceType(RecordSet rs, String deviceType) {
        String classType = (String) rs.call("getClassType", deviceType);
        if (StringUtils.isBlank(classType)) {
            throw new AppException(deviceType + "的ClassType内容还没配置，拓展getClassType");
        }

        String protocol = (String) rs.call("getProtocolModel", deviceType);
        if (StringUtils.isBlank(protocol)) {
            throw new AppException(deviceType + "的ProtocolModel内容还没配置，拓展getProtocolModel方法");
        }

        String processModelName = (String) rs.getMeta().get("iiot_config_base_iotags").call("getProcessModelName", deviceType);
        if (StringUtils.isBlank(processModelName)) {
            throw new AppException(deviceType + "的协议模型还没配置， 拓展getProcessModelName方法");
        }
        String ioTagGridKey = (String) rs.getMeta().get("iiot_config_base_iotags").call("getGridViewKey", deviceType);
        if (StringUtils.isBlank(ioTagGridKey)) {
            throw new AppException(deviceType + "的测点表格视图还没配置， 拓展getGridViewKey方法");
        }
        rs.getMeta().get(processModelName).call("getExportProperty");
    }

    /**
     * Proposes a device name from the device type and a counter. Spaces, slashes and hyphens are
     * removed from the type, and the number is one more than the count of stored configs belonging
     * to other entities on the same gateway. For example, type "IO-Link / X" with 2 such configs
     * gives "IOLinkX3". The count covers configs of every type, not just this one.
     */
    @SDK.MethodService(description = "设备名称默认值")
    public String getDefaultName(RecordSet rs, String entityId, String deviceType) {
        String gatewayId = (String) rs.getMeta().get("iiot_thing_entity").call("getGatewayId", entityId);
        Filter filter = Filter.equal("gateway", gatewayId);
        filter.and(Filter.notEqual("id", entityId));
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("name"), 10000000, 0, null);
        deviceType = deviceType.replace(" ", "").replace("/", "").replace("-", "");
        if (entityList == null || entityList.size() == 0) {
            // String concatenation, so this yields the cleaned type followed by "1", the same as
            // the branch below.
            return deviceType + 1;
        }
        List<String> otherEntityIds = entityList.stream().filter(bean -> {
            return !entityId.equals(bean.get("id").toString());
        }).map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        if (otherEntityIds == null || otherEntityIds.size() == 0) {
            return deviceType + "1";
        }
        Filter filterEntityId = Filter.in("EntityId", otherEntityIds);
        long count = rs.count(filterEntityId);
        return deviceType + (count + 1);
    }

    /**
     * Reached through rs.call from getJson and checkDeviceType; a blank result makes
     * checkDeviceType fail.
     */
    public String getClassType(RecordSet rs, String deviceType) {
        return DeviceTypeEnums.getClassType(deviceType);
    }

    /**
     * Reached through rs.call from getSaveProtocol, dealProtocolJson and checkDeviceType; a blank
     * result means the device type has no protocol model.
     */
    @SDK.MethodService(description = "设备名称默认值")
    public String getProtocolModel(RecordSet rs, String deviceType) {
        return ProtocolEnums.getModelName(deviceType);
    }
}
