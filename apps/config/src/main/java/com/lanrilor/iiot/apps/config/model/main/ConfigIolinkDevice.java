/*
 * Stores communication settings per device, keyed by EntityId, and converts them between the
 * editing form and a nested device JSON. saveConfig matches incoming rows to stored records by
 * EntityId. It rebuilds ProtocolConfig and Channel against the models chosen by DeviceType and
 * ChannelType, validates them there, and then creates or updates. getJsonByEntityIds loads records
 * through searchBatchByEntityId, attaches io tags and service properties, then runs the device,
 * channel, protocol and tag transforms in a fixed order. checkDeviceConfig verifies that every
 * per-type lookup those paths rely on resolves.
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a business model under iiot_factory_scope; the other methods here reach this
 * model's own services through rs.call and other models through rs.getMeta().get(name).
 */
@SDK.Model(
        name = "iiot_config_iolink_device",
        parent = "iiot_factory_scope",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "集中式配置的设备配置"
)
public class ConfigIolinkDevice extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ConfigIolinkDevice.class);

    /**
     * Business key of a record: saveConfig matches incoming rows to stored ones by this value, and
     * the search methods look records up by it, which is why it is indexed.
     */
    static Property EntityId = Property.String()
            .displayName("物实体id")
            .tooltips("请输入物实体id")
            .length(64)
            .isDbIndex()
            .isRequired();

    /**
     * Drives every per-type lookup: ClassType through getClassType, the protocol model through
     * getProtocolModel, and the io-tag process model through iiot_config_base_iotags.
     */
    static Property DeviceType = Property.String()
            .displayName("设备类型")
            .tooltips("请输入设备类型")
            .length(64)
            .isRequired();

    static Property Name = Property.String()
            .displayName("设备名称")
            .tooltips("请输入设备名称")
            .length(200)
            .validationType("^[^0-9]([\u4e00-\u9fa5a-zA-Z0-9_]{1,200})|_$")
            .tooltips("不能数字开头")
            .isRequired();

    /**
     * Filled with "IO." plus Name by searchBatchByEntityId when it or DeviceGroupName is blank;
     * getJson copies it as the single entry of RDDCDevices.
     */
    static Property DefaultDevice = Property.String()
            .displayName("设备全名称");

    /**
     * Set to "IO" by searchBatchByEntityId whenever it or DefaultDevice is blank, so loaded
     * records always carry both values.
     */
    static Property DeviceGroupName = Property.String()
            .displayName("设备分组");

    static Property Enable = Property.Boolean()
            .displayName("是否启用")
            .defaultValue(true)
            .isRequired();

    static Property AssetsCode = Property.String()
            .displayName("编码")
            .tooltips("请输入设备编码")
            .length(128)
            .isRequired();

    static Property MesModel = Property.String()
            .displayName("型号")
            .tooltips("请输入型号")
            .length(128);

    static Property Description = Property.String()
            .displayName("描述")
            .tooltips("请输入描述")
            .length(2000);


    /**
     * The redundancy settings here and in RDDCPort pass through getJson unchanged; the RDDC lists
     * in the output are built from DefaultDevice instead.
     */
    static Property EnableRDDCPort = Property.Boolean()
            .displayName("是否启用冗余端口")
            .tooltips("是否启用冗余端口")
            .defaultValue(Bool.False);

    static Property RDDCPort = Property.Integer()
            .displayName("冗余端口")
            .tooltips("请输入冗余端口")
            .defaultValue(0);

    /**
     * Timeout, DelayTime and CommandInterval below share the range 0 to 999999999 and are copied
     * into the device JSON as they are.
     */
    static Property Timeout = Property.Integer()
            .displayName("通讯超时")
            .tooltips("请输入通讯延迟超时时间")
            .defaultValue(5000)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    static Property DelayTime = Property.Integer()
            .displayName("延迟超时")
            .tooltips("请输入延迟超时时间")
            .defaultValue(500)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    static Property CommandInterval = Property.Integer()
            .displayName("命令间隔(ms)")
            .tooltips("请输入命令间隔时间")
            .defaultValue(30)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    /**
     * Keys are stored as the strings "0", "1" and "2"; getJson converts the stored key into an
     * integer for the output.
     */
    static Property ReadWriteMode = Property.Enum()
            .displayName("读写方式")
            .values(new LinkedHashMap<String, String>() {{
                this.put("0", "ReadWrite");
                this.put("1", "ReadOnly");
                this.put("2", "WriteOnly");
            }})
            .defaultValue("0")
            .tooltips("请输入读写方式")
            .isRequired();

    /**
     * ErrorCounts, RetryInterval, Duration and CommandRetryCount are stored flat but getJson moves
     * them into a nested FaultConfig map.
     */
    static Property ErrorCounts = Property.Integer()
            .displayName("失败次数")
            .tooltips("请输入失败次数")
            .defaultValue(10)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    /**
     * Stored as "0" or "1" and, like ReadWriteMode, turned into an integer by getJson.
     */
    static Property HandleType = Property.Enum()
            .displayName("处理方式")
            .values(new LinkedHashMap<String, String>() {{
                this.put("0", "Continue");
                this.put("1", "Disabled");
            }})
            .defaultValue("0")
            .isRequired();

    static Property RetryInterval = Property.Integer()
            .displayName("重试间隔(S)")
            .defaultValue(120)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    static Property CommandRetryCount = Property.Integer()
            .displayName("命令重试次数")
            .defaultValue(3)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    static Property Duration = Property.Integer()
            .displayName("低速持续时间(min)")
            .defaultValue(60)
            .minValue(0)
            .maxValue(999999999)
            .isRequired();

    /**
     * Selects the channel model through iiot_config_base_channel.getChannelModel; getJson removes
     * it from the output, so readers must take it before that step.
     */
    static Property ChannelType = Property.String()
            .displayName("通道类型")
            .isRequired();

    /**
     * Holds only fields of the protocol model for DeviceType, as rebuilt by getSaveProtocol; it is
     * dropped on save when that returns nothing.
     */
    static Property ProtocolConfig = Property.Map()
            .displayName("协议内容")
            .length(4000);

    /**
     * Holds the channel model's fields as flattened by getSaveChannel; in the device JSON it is
     * replaced by a one-element Channels list.
     */
    static Property Channel = Property.Map()
            .displayName("通道数据")
            .length(4000)
            .isRequired();

    /**
     * 获取设备的json
     * @param deviceData
     * @return
     */
    public Map<String,Object> getJson(RecordSet rs,Map<String,Object> deviceData){
        //排除自增属性
        deviceData.remove("id");
        // The record id, tenant and audit columns are removed so only configuration values reach
        // the output; EntityId and ChannelType go too, so getJsonByEntityIds reads both before
        // calling here.
        deviceData.remove("tenant_id");
        deviceData.remove("EntityId");

        deviceData.remove("create_user");
        deviceData.remove("create_date");
        deviceData.remove("update_user");
        deviceData.remove("update_date");

        deviceData.remove("ChannelType");

        //解析string的integer字段
        deviceData.put("ReadWriteMode", NumberUtils.parseInteger(deviceData.get("ReadWriteMode")));
        // Both enum fields are passed through NumberUtils.parseInteger so the output carries
        // numbers rather than the stored string keys.
        deviceData.put("HandleType", NumberUtils.parseInteger(deviceData.get("HandleType")));

        // The four fault-handling values are moved into one FaultConfig map and then deleted from
        // the top level, so each appears only once in the output.
        Map<String,Object> faultConfig = new HashMap<>();
        faultConfig.put("ErrorCounts",deviceData.get("ErrorCounts"));
        faultConfig.put("RetryInterval",deviceData.get("RetryInterval"));
        faultConfig.put("Duration",deviceData.get("Duration"));
        faultConfig.put("CommandRetryCount",deviceData.get("CommandRetryCount"));

        deviceData.put("FaultConfig",faultConfig);

        deviceData.remove("ErrorCounts");
        deviceData.remove("RetryInterval");
        deviceData.remove("Duration");
        deviceData.remove("CommandRetryCount");

        // RDDCDevices always holds exactly one entry, the DefaultDevice value, even when that is
        // null; RDDCChannels is always an empty list.
        List<String> deviceNameList = new ArrayList<>();
        deviceNameList.add((String) deviceData.get("DefaultDevice"));

        deviceData.put("RDDCDevices",deviceNameList);
        deviceData.put("RDDCChannels",new ArrayList<>());

        //获取classtype
        String classType = (String) rs.call("getClassType",deviceData.get("DeviceType"));
        // The map passed in is changed in place and also returned, so callers that ignore the
        // return value still see every change.
        deviceData.put("ClassType",classType);
        return deviceData;
    }

    /**
     * 保存配置
     *
     * @param rs
     * @param valuesList
     * @return
     */
    @SDK.MethodService(
            name = "saveConfig",
            description = "保存通讯配置",
            auth = "saveConfig"
    )
    public Boolean saveConfig(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Only rows that carry a DeviceType are handled; other rows in valuesList are ignored, and
        // if none remain the method writes nothing and still returns true.
        List<Map<String, Object>> deviceValuesList = valuesList.stream().filter(bean -> bean.get("DeviceType") != null).collect(Collectors.toList());
        if (deviceValuesList != null && deviceValuesList.size() > 0) {
            List<String> entityIds = deviceValuesList.stream().map(bean -> (String) bean.get("EntityId")).collect(Collectors.toList());
            if(entityIds == null || entityIds.size()==0){
                throw new AppException("物实体id不能为空");
            }
            // One query fetches the stored records for all incoming entity ids, limited to as many
            // rows as there are ids.
            List<Map<String, Object>> existDeviceConfigs = rs.search(Filter.in("EntityId", entityIds), Arrays.asList("EntityId"), entityIds.size(), 0, null);
            if (existDeviceConfigs != null && existDeviceConfigs.size() > 0) {
                for (Map<String, Object> deviceItem : deviceValuesList) {
                    // The first stored record with the same EntityId supplies the id, so any id
                    // sent by the caller is overwritten or removed; record identity comes from
                    // EntityId alone.
                    Map<String, Object> existItem = existDeviceConfigs.stream().filter(bean -> bean.get("EntityId").equals(deviceItem.get("EntityId"))).findFirst().orElse(null);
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

            // Protocol and channel maps are rebuilt and validated for every row before any write,
            // so a validation error thrown here stops the whole batch before anything is stored.
            for (Map<String, Object> deviceItem : deviceValuesList) {
                //校验协议配置
                Map<String, Object> protocolResult = getSaveProtocol(rs, deviceItem);
                // A null or empty result removes the key, so the stored value is not overwritten
                // with an unchecked map.
                if (protocolResult != null && !protocolResult.isEmpty()) {
                    deviceItem.put("ProtocolConfig", protocolResult);
                } else {
                    deviceItem.remove("ProtocolConfig");
                }

                Map<String, Object> channelResult = getSaveChannel(rs, deviceItem);
                if (channelResult != null && !channelResult.isEmpty()) {
                    deviceItem.put("Channel", channelResult);
                }else{
                    deviceItem.remove("Channel");
                }
            }

            // Rows are split by whether the matching step gave them an id: blank ids become
            // creates, the rest updates.
            List<Map<String, Object>> newDeviceList = deviceValuesList.stream().filter(bean -> StringUtils.isBlank((String) bean.get("id"))).collect(Collectors.toList());
            List<Map<String, Object>> updateDeviceList = deviceValuesList.stream().filter(bean -> StringUtils.isNotBlank((String) bean.get("id"))).collect(Collectors.toList());

            if (newDeviceList != null && newDeviceList.size() > 0) {
                for (Map<String, Object> deviceItem : newDeviceList) {
                    deviceItem.remove("id");
                }
                // New rows go to the database in one create call, while updates are applied one
                // record at a time through browse.
                rs.create(newDeviceList);
            }

            if (updateDeviceList != null && updateDeviceList.size() > 0) {
                for (Map<String, Object> updateItem : updateDeviceList) {
                    rs.browse(updateItem.get("id").toString()).update(updateItem);
                }
            }
        }
        // Returns true whenever it does not throw; failures reach the caller as AppException.
        return true;
    }

    /**
     * 获取保存的协议数据
     *
     * @param rs
     * @param deviceItem
     * @return
     */
    private Map<String, Object> getSaveProtocol(RecordSet rs, Map<String, Object> deviceItem) {
        // Returns null when ProtocolConfig is absent, null or empty, which makes saveConfig drop
        // the key instead of storing an empty map.
        if (deviceItem.containsKey("ProtocolConfig") && deviceItem.get("ProtocolConfig") != null) {
            Map<String, Object> protocolConfigData = (Map<String, Object>) deviceItem.get("ProtocolConfig");
            if (protocolConfigData.isEmpty()) {
                return null;
            }

            String deviceType = (String) deviceItem.get("DeviceType");

            //获取protocolModel
            String protocolModel = (String) rs.call("getProtocolModel", deviceType);

            if (StringUtils.isBlank(protocolModel)) {
                // A DeviceType that has no protocol model is rejected with an error.
                throw new AppException("设备类型" + deviceType + "的协议还没实现");
            }

            //将数据重新dump一下
            Map<String, Object> protocolResult = new HashMap<>();
            // The result is built from the protocol model's field list, not from the input. Input
            // keys that are not fields are dropped, fields in the input keep the input value even
            // if null, and missing fields get the default only when it is non-null. Example:
            // fields A (default 1) and B (no default) with input {B:2, X:9} give {A:1, B:2}.
            Map<String, Object> fields = ModelFieldUtils.getFields(rs, protocolModel);
            for (Map.Entry<String, Object> fieldMap : fields.entrySet()) {
                //存在基础属性
                if (protocolConfigData.containsKey(fieldMap.getKey())) {
                    String key = fieldMap.getKey();
                    protocolResult.put(key, protocolConfigData.get(key));
                } else {
                    //不存在则使用默认值
                    PropertyMeta value = (PropertyMeta) fieldMap.getValue();
                    Object defaultValue = value.getDefaultValue();
                    if (!Objects.isNull(defaultValue)) {
                        protocolResult.put(fieldMap.getKey(), defaultValue);
                    }

                }
            }

            //二次校验一下
            try {
                // The rebuilt map is validated by the protocol model itself; the second argument
                // is passed as true.
                rs.getMeta().get(protocolModel).call("validate", protocolResult, true);
            }catch (Exception e){
                String errorMsg = e.getMessage();
                // Only the text after the first comma of the error is kept. Example: "a,b,c" is
                // rethrown as "通讯配置,b", while a message with no comma is rethrown unchanged.
                String[] errorMsgPart = errorMsg.split(",");
                if(errorMsgPart.length > 1){
                    throw new AppException("通讯配置," + errorMsgPart[1]);
                }else{
                    throw new AppException(errorMsg);
                }
            }
            return protocolResult;
        }
        return null;
    }

    /**
     * 获取保存的通道数据
     *
     * @param rs
     * @param deviceItem
     * @return
     */
    private Map<String, Object> getSaveChannel(RecordSet rs, Map<String, Object> deviceItem) {
        // Same null and empty handling as getSaveProtocol: nothing to save yields null and
        // saveConfig removes Channel.
        if (deviceItem.containsKey("Channel") && deviceItem.get("Channel") != null) {
            Map<String, Object> protocolConfigData = (Map<String, Object>) deviceItem.get("Channel");
            if (protocolConfigData.isEmpty()) {
                return null;
            }

            String channelType = (String) deviceItem.get("ChannelType");

            // The channel model is resolved by the base channel model from ChannelType; a blank
            // answer aborts the save with an error.
            String channelModel = (String) rs.getMeta().get("iiot_config_base_channel").call("getChannelModel", channelType);

            if (StringUtils.isBlank(channelModel)) {
                throw new AppException("通道" + channelType + "还没实现");
            }

            Map<String, Object> channelResult = new HashMap<>();
            Map<String, Object> fields = ModelFieldUtils.getFields(rs, channelModel);

            // Unlike the protocol step, no defaults are filled in here. Only input keys that exist
            // on the channel model are kept, also from the gateway's form that the channel model's
            // getJson writes (an edge project's IOLink): RemoteConfig {Ip, Port, ...} gives
            // RemoteIp, RemotePort, ..., LocalConfig the Local* (or a serial channel's own) fields.
            for (Map.Entry<String, Object> entry : protocolConfigData.entrySet()) {
                // A top-level key that is a field of the channel model is copied as is; any other
                // key is used only when its value is itself a map.
                if (fields.containsKey(entry.getKey())) {
                    channelResult.put(entry.getKey(), entry.getValue());
                } else if (entry.getValue() instanceof Map) {
                    // Only a trailing "Config" is stripped. Example: key "RemoteConfig" with inner
                    // key "Port" stores the value under "RemotePort" if that field exists, else
                    // under "Port" if that exists, else not at all.
                    String prefix = StringUtils.removeEnd(entry.getKey(), "Config");
                    for (Map.Entry<String, Object> configEntry : ((Map<String, Object>) entry.getValue()).entrySet()) {
                        String field = fields.containsKey(prefix + configEntry.getKey()) ? prefix + configEntry.getKey() : configEntry.getKey();
                        // the channel's own ClassType wins over the nested config's
                        if (fields.containsKey(field) && !protocolConfigData.containsKey(field)) {
                            channelResult.put(field, configEntry.getValue());
                        }
                    }
                }
            }

            //二次校验一下
            try {
                // Validation and error rewriting work as in getSaveProtocol, applied to the
                // channel model.
                rs.getMeta().get(channelModel).call("validate", channelResult, true);
            }catch (Exception e){
                String errorMsg = e.getMessage();
                String[] errorMsgPart = errorMsg.split(",");
                if(errorMsgPart.length > 1){
                    throw new AppException("通讯配置," + errorMsgPart[1]);
                }else{
                    throw new AppException(errorMsg);
                }
            }

            return channelResult;
        }
        return null;
    }

    /**
     * 通过物实体id
     *
     * @param rs
     * @param entityIds
     * @return
     */
    @SDK.MethodService(
            description = "查询设备配置json"
    )
    public List<Map<String, Object>> getJsonByEntityIds(RecordSet rs, List<String> entityIds) {
        // Devices come from searchBatchByEntityId, which may also persist default names for them
        // before this method goes on.
        List<Map<String, Object>> deviceList = searchBatchByEntityId(rs, entityIds);
        if (deviceList == null) {
            return null;
        }

        //查询设备的测点
        Map<String, List<Map<String, Object>>> deviceIoTagMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_config_base_iotags").call("searchByDevice", deviceList);
        if (deviceIoTagMap == null) {
            deviceIoTagMap = new HashMap<>();
        }

        for (Map<String, Object> deviceItem : deviceList) {
            String entityIdByItem = (String) deviceItem.get("EntityId");
            if(deviceIoTagMap.containsKey(entityIdByItem)){
                deviceItem.put("IoTags", deviceIoTagMap.get(entityIdByItem));
            }else{
                deviceItem.put("IoTags", new ArrayList<>());
            }

            //设备默认值
            String groupDevicePath = (String) deviceItem.get("DefaultDevice");
            // The service properties are looked up with the raw tag list, before dealIoTagJson
            // filters it and adds system tags.
            Map<String, Object> iotServiceProperty = (Map<String, Object>) rs.getMeta().get("iiot_config_iot_service_property").call("getDeviceProperty", entityIdByItem, groupDevicePath, deviceIoTagMap.get(entityIdByItem));
            deviceItem.put("iotServiceProperty", iotServiceProperty);


            // ChannelType is read here because dealDeviceJson, through getJson, deletes it from
            // the map.
            String channelType = (String) deviceItem.get("ChannelType");

            //处理设备内容
            dealDeviceJson(rs, deviceItem);

            //处理通道内容
            dealChannelJson(rs, channelType, deviceItem);

            //处理协议内容
            dealProtocolJson(rs, deviceItem);

            //处理测点内容
            dealIoTagJson(rs, deviceItem);
        }
        return deviceList;
    }

    /**
     * 查询设备数据
     *
     * @param rs
     * @param EntityId
     * @return
     */
    @SDK.MethodService(
            description = "查询设备数据"
    )
    public Map<String, Object> searchByEntityId(RecordSet rs, String EntityId) {
        // Single-id form of searchBatchByEntityId: returns the first record found, or an empty map
        // when there is none, never null.
        List<String> entityIds = new ArrayList<>();
        entityIds.add(EntityId);

        List<Map<String, Object>> deviceList = searchBatchByEntityId(rs, entityIds);
        if (deviceList != null && deviceList.size() > 0) {
            return deviceList.get(0);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Loads every record whose EntityId is in the list with all fields and a limit of 1000000
     * rows, so no paging is applied. Returns an empty list, not null, when nothing matches.
     */
    public List<Map<String, Object>> searchBatchByEntityId(RecordSet rs, List<String> entityIds) {
        Filter filter = Filter.in("EntityId", entityIds);
        //不需要分页

        List<Map<String, Object>> deviceList = rs.search(filter, Arrays.asList("*"), 1000000, 0, null);
        if (deviceList == null || deviceList.size() == 0) {
            return new ArrayList<>();
        } else {
            List<Map<String, Object>> updateMapList = new ArrayList<>();
            //设置默认设备名称
            for (Map<String, Object> deviceItem : deviceList) {
                String defaultDevice = (String) deviceItem.get("DefaultDevice");
                String deviceGroupName = (String) deviceItem.get("DeviceGroupName");
                // If either name is blank both are reset. Example: Name "Pump1" with a blank
                // DeviceGroupName gives DeviceGroupName "IO" and DefaultDevice "IO.Pump1", even
                // when DefaultDevice was already set.
                if (StringUtils.isBlank(defaultDevice) || StringUtils.isBlank(deviceGroupName)) {
                    String name = (String) deviceItem.get("Name");
                    deviceItem.put("DeviceGroupName", "IO");
                    deviceItem.put("DefaultDevice", "IO." + name);
                    updateMapList.add(deviceItem);
                }
            }

            // The filled-in names are written back in one batch, so this read path can also change
            // stored records.
            if (CollectionUtils.isNotEmpty(updateMapList)) {
                rs.batchUpdate(updateMapList);
            }
            return deviceList;
        }
    }

    /**
     * 根据设备查询测点
     *
     * @param rs
     * @param deviceList
     * @return
     */
    private Map<String, List<Map<String, Object>>> searchDeviceIoTags(RecordSet rs, List<Map<String, Object>> deviceList) {
        //查询测点数据
        List<String> deviceIds = new ArrayList<>();
        // Collects the EntityId of each device in list order, including null values, and passes
        // the list to the io-tag model's searchByDevice.
        for (Map<String, Object> deviceItem : deviceList) {
            String deviceId = (String) deviceItem.get("EntityId");
            deviceIds.add(deviceId);
        }
        return (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_config_base_iotags").call("searchByDevice", deviceIds);
    }

    /**
     * 处理设备的json
     *
     * @param rs
     * @param deviceItem
     */
    private void dealDeviceJson(RecordSet rs, Map<String, Object> deviceItem) {
        // Relies on getJson changing deviceItem in place; assigning to the parameter has no effect
        // on the caller's reference.
        deviceItem = getJson(rs,deviceItem);
    }

    /**
     * 处理通道的json
     *
     * @param rs
     * @param channelType
     * @param deviceItem
     */
    private void dealChannelJson(RecordSet rs, String channelType, Map<String, Object> deviceItem) {
        // A device without a Channel map still gets an empty Channels list, so the output always
        // has that key.
        if (deviceItem.get("Channel") == null) {
            deviceItem.put("Channels", new ArrayList<>());
            return;
        }

        Map<String, Object> channelItem = (Map<String, Object>) deviceItem.get("Channel");
        List<Map<String, Object>> resultChannels = new ArrayList<>();

        // The channel model is chosen from the channelType passed in, because getJson has already
        // removed ChannelType from deviceItem by the time this runs.
        String modelName = (String) rs.getMeta().get("iiot_config_base_channel").call("getChannelModel", channelType);
        Map<String, Object> resultChannelItem = (Map<String, Object>) rs.getMeta().get(modelName).call("getJson", channelItem);

        resultChannels.add(resultChannelItem);
        deviceItem.remove("Channel");
        deviceItem.put("Channels", resultChannels);
    }

    /**
     * 处理协议的json
     *
     * @param rs
     * @param deviceItem
     */
    private void dealProtocolJson(RecordSet rs, Map<String, Object> deviceItem) {
        // If DeviceType has no protocol model, ProtocolConfig is left exactly as stored.
        String deviceType = (String) deviceItem.get("DeviceType");
        String protocolModel = (String) rs.call("getProtocolModel", deviceType);

        if (StringUtils.isBlank(protocolModel)) {
            return;
        }

        Map<String, Object> protocolConfig = (Map<String, Object>) deviceItem.get("ProtocolConfig");
        //排除默认字段
        Map<String, Object> resultProtocol = (Map<String, Object>) rs.getMeta().get(protocolModel).call("getBaseJson", protocolConfig);
        //更改协议json
        resultProtocol = (Map<String, Object>) rs.getMeta().get(protocolModel).call("getJson", resultProtocol);

        deviceItem.put("ProtocolConfig", resultProtocol);
    }

    /**
     * 处理测点的json
     *
     * @param rs
     * @param deviceItem
     */
    private void dealIoTagJson(RecordSet rs, Map<String, Object> deviceItem) {
        List<Map<String, Object>> ioTags = (List<Map<String, Object>>) deviceItem.get("IoTags");
        // A device with no IoTags list is treated as having none, which still lets the system tags
        // be added below.
        if (ioTags == null) {
            ioTags = new ArrayList<>();
        }

        String deviceType = (String) deviceItem.get("DeviceType");
        String processModelName = (String) rs.getMeta().get("iiot_config_base_iotags").call("getProcessModelName", deviceType);

        // When DeviceType has no process model the method returns before filtering or adding
        // system tags, leaving IoTags as it was set.
        if (StringUtils.isBlank(processModelName)) {
            return;
        }

        //排除掉系统配置的点
        ioTags = ioTags.stream().filter(bean -> !SmdcSysTagUtils.isSmdcSystemTag((String) bean.get("Name"))).collect(Collectors.toList());

        for (Map<String, Object> ioTagItem : ioTags) {
            ioTagItem = (Map<String, Object>) rs.getMeta().get(processModelName).call("getJson", ioTagItem, deviceItem);
        }

        //处理系统测点
        Map<String, Object> systemIsOnLineTag = SmdcSysTagUtils.getSystemTagJson("System_IsOnLine");
        // Both system tags are inserted at index 0, so the final list starts with
        // System_WorkState, then System_IsOnLine, then the device's own tags.
        ioTags.add(0,systemIsOnLineTag);

        Map<String, Object> systemWorkStateTag =  SmdcSysTagUtils.getSystemTagJson("System_WorkState");
        ioTags.add(0,systemWorkStateTag);

        deviceItem.put("IoTags", ioTags);
    }

    /**
     * 根据设备类型配置，判断是否完成，返回缺失结果
     *
     * @param rs
     * @param deviceTypes
     * @return
     */
    @SDK.MethodService(
            description = "检查设备类型配置"
    )
    public String checkDeviceConfig(RecordSet rs, List<String> deviceTypes) {
        // Stops at the first failing type and rethrows its message prefixed with that type, so
        // later types are not checked; an empty list yields the success text.
        for (String deviceType : deviceTypes) {
            try {
                checkDeviceType(rs, deviceType);
            } catch (Exception e) {
                throw new AppException(deviceType + "不正常，" + e.getMessage());
            }
        }
        return "检查正常";
    }

    /**
     * Checks in order that ClassType, protocol model, process model and io-tag grid view key all
     * resolve for the type, throwing on the first blank value.
     */
    private void checkDeviceType(RecordSet rs, String deviceType) {
        //判断classType
        String classType = (String) rs.call("getClassType", deviceType);
        if (StringUtils.isBlank(classType)) {
            throw new AppException(deviceType + "的ClassType内容还没配置，拓展getClassType");
        }

        //判断协议
        String protocol = (String) rs.call("getProtocolModel", deviceType);
        if (StringUtils.isBlank(protocol)) {
            throw new AppException(deviceType + "的ProtocolModel内容还没配置，拓展getProtocolModel方法");
        }

        //获取协议模型名称
        String processModelName = (String) rs.getMeta().get("iiot_config_base_iotags").call("getProcessModelName", deviceType);
        if (StringUtils.isBlank(processModelName)) {
            throw new AppException(deviceType + "的协议模型还没配置， 拓展getProcessModelName方法");
        }

        //判断测点表格
        String ioTagGridKey = (String) rs.getMeta().get("iiot_config_base_iotags").call("getGridViewKey", deviceType);
        if (StringUtils.isBlank(ioTagGridKey)) {
            throw new AppException(deviceType + "的测点表格视图还没配置， 拓展getGridViewKey方法");
        }

        //判断测点导出模板
        rs.getMeta().get(processModelName).call("getExportProperty");
    }

    /**
     * 获取设备名称默认值
     * @param rs
     * @param entityId
     * @param deviceType
     * @return
     */
    @SDK.MethodService(
            description = "设备名称默认值"
    )
    public String getDefaultName(RecordSet rs, String entityId,String deviceType) {
        //获取gatewayid
        String gatewayId = (String) rs.getMeta().get("iiot_thing_entity").call("getGatewayId",entityId);
        // Selects thing entities on the same gateway as entityId, excluding entityId itself,
        // reading only their names.
        Filter filter = Filter.equal("gateway",gatewayId);
        filter.and(Filter.notEqual("id",entityId));
        List<Map<String,Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("name"),10000000,0,null);

        // Spaces, slashes and hyphens are stripped from the type. Example: "X-100 A" becomes
        // "X100A", and with two other configured devices on the gateway the name is "X100A3".
        String deviceTypeFinal = deviceType.replace(" ","").replace("/","").replace("-","");
        if(entityList == null || entityList.size() ==0){
            return deviceTypeFinal + "1";
        }else{
            // Removes entityId again from the id list, so the count below only includes other
            // entities on the gateway.
            List<String> otherEntityIds = entityList.stream().filter(bean->!entityId.equals(bean.get("id").toString())).map(bean->bean.get("id").toString()).collect(Collectors.toList());
            if(otherEntityIds == null || otherEntityIds.size() == 0){
                return deviceTypeFinal + "1";
            }else{
                Filter filterEntityId = Filter.in("EntityId",otherEntityIds);
                // Counts this model's records for those entities, so the suffix is one more than
                // the number of devices already configured on the gateway.
                long count = rs.count(filterEntityId);
                return deviceTypeFinal + (count + 1);
            }
        }

    }



    /**
     * Reached through rs.call("getClassType") from getJson and checkDeviceType; the result comes
     * from DeviceTypeEnums.
     */
    public String getClassType(RecordSet rs,String deviceType){
        return DeviceTypeEnums.getClassType(deviceType);
    }

    @SDK.MethodService(description = "设备名称默认值")
    public String getProtocolModel(RecordSet rs,String deviceType){
        return ProtocolEnums.getModelName(deviceType);
    }
}
