/*
 * Builds nested maps that describe properties and their reporting rules for an IoT service, ready
 * to be serialised as configuration. getIotServiceSmdcJson is the gateway path: it loads the
 * built-in property rows of this model and appends gateway variables converted by
 * getIotServiceSmdcVariable. It wraps them in one gateway entry and attaches a server section from
 * getIotServiceServerConfig, which reads the gateway entity, its API URL and an optional cache
 * row. getDeviceProperty is a separate path for one device, joining its IO tags with
 * iiot_thing_property rows. Both tag mappers apply the same report-mode rules, and missing data
 * raises AppException or RuntimeException.
 */
package com.lanrilor.iiot.apps.config.model.iotService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.config.common.PropertySerialNumber;
import com.lanrilor.iiot.apps.config.common.contants.ClassTypeContants;
import com.lanrilor.iiot.apps.config.common.iotService.AutoRegisterModel;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: ConfigIotServiceProperty
 * @Description: iotService下发配置节点的属性
 */
@SDK.Model(name = "iiot_config_iot_service_property",
        displayName = "iotService属性",
        displayFormat = "{name}",
        type = SDK.Model.ModelType.Buss)
public class ConfigIotServiceProperty extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ConfigIotServiceProperty.class);

    /**
     * These are the stored columns of each built-in property row; getIotServiceSmdcJson copies
     * them into the property JSON, with Deadband, Interval and Type nested under ReportMode.
     */
    static Property FriendlyName = Property.String().displayName("别名");
    static Property LinkTag = Property.String().displayName("关联tag");
    static Property Name = Property.String().displayName("名称");
    static Property Deadband = Property.String().displayName("死区");
    static Property Interval = Property.Integer().displayName("间隔");
    static Property Type = Property.String().displayName("类型");

    /**
     * 设备属性
     *
     * @param rs
     * @param entityId
     * @param groupDevicePath
     * @param ioTags
     * @return
     */
    public Map<String, Object> getDeviceProperty(RecordSet rs, String entityId, String groupDevicePath, List<Map<String, Object>> ioTags) {
        // Returns a device entry whose Properties list holds one map per IO tag that has an active
        // thing property. It builds the list by querying the entity's active thing properties for
        // the tags' CustomPropertyId values and pairing each tag with its row.
        List<Map<String, Object>> propertyList = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        result.put("FriendlyName", null);
        result.put("Id", entityId);
        result.put("Name", null);
        //属性是否为空
        if (StringUtils.isBlank(entityId) || null == ioTags || ioTags.size() == 0) {
            result.put("Properties", propertyList);
            return result;
        }
        //获取设备关联的属性
        List<String> propertyIds = ioTags.stream().map(bean -> (String) bean.get("CustomPropertyId")).collect(Collectors.toList());
        Filter filterProperty = Filter.equal("entity_id", entityId);
        filterProperty.and(Filter.equal("status", "1"));
        filterProperty.and(Filter.in("custom_property_id", propertyIds));
        List<String> properties = new ArrayList<>();
        properties.add("name");
        properties.add("custom_property_id");
        properties.add("serial_number");
        // The row limit equals the number of tag ids, and only name, custom_property_id and
        // serial_number are fetched.
        List<Map<String, Object>> thingPropertyList = rs.getMeta().get("iiot_thing_property").search(filterProperty, properties, propertyIds.size(), 0, null);
        // Here the method returns null instead of an empty entry, so callers must handle both
        // shapes.
        if (null == thingPropertyList || thingPropertyList.size() == 0) {
            return null;
        }
        for (Map<String, Object> tagItem : ioTags) {
            //不需要上报属性的点，在此跳过
            Map<String, Object> propertyByThing = thingPropertyList.stream().filter(bean -> bean.get("custom_property_id").equals(tagItem.get("CustomPropertyId"))).findFirst().orElse(null);
            if (null == propertyByThing) {
                continue;
            }
            Map<String, Object> propertyItem = new HashMap<>();
            propertyItem.put("FriendlyName", null);
            propertyItem.put("Id", tagItem.get("CustomPropertyId"));
            // Qualifies the tag name with the group/device path; for example, path G1.D1 and tag
            // Temp give G1.D1.Temp.
            propertyItem.put("LinkTag", groupDevicePath + "." + tagItem.get("Name"));
            propertyItem.put("Name", propertyByThing.get("name"));
            propertyItem.put("SerialNumber", propertyByThing.get("serial_number"));
            Map<String, Object> reportMode = new HashMap<>();
            Boolean isReport = (Boolean) tagItem.get("IsReport");
            // A missing or false IsReport yields Type Custom and no ReportCondition key at all.
            if (null == isReport || !isReport) {
                reportMode.put("Type", "Custom");
            } else {
                // When IsReport is true, these three flags must be present, since unboxing a null
                // throws NullPointerException.
                boolean isValueChanged = (boolean) tagItem.get("IsValueChanged");
                boolean isTimer = (boolean) tagItem.get("IsTimer");
                boolean isCustome = (boolean) tagItem.get("IsCustome");
                // Type is All, ValueChanged or Timer; if both flags are false, no Type key is
                // written. Example: IsValueChanged true, IsTimer false and a deadband of 0.5 give
                // Type ValueChanged and Deadband 0.5, with no Interval or Cron.
                if (isValueChanged && isTimer) {
                    reportMode.put("Type", "All");
                } else if (isValueChanged) {
                    reportMode.put("Type", "ValueChanged");
                } else if (isTimer) {
                    reportMode.put("Type", "Timer");
                }
                if (tagItem.get("ReportModeInterval") != null && isTimer) {
                    reportMode.put("Interval", tagItem.get("ReportModeInterval"));
                }
                if (tagItem.get("ReportModeDeadband") != null && isValueChanged) {
                    reportMode.put("Deadband", tagItem.get("ReportModeDeadband"));
                }
                // Cron is added for every timer tag, even when the cron value is null.
                if (isTimer) {
                    reportMode.put("Cron", tagItem.get("cron"));
                }
                // ReportCondition is first set explicitly to null so that every reported tag
                // carries the key; only IsCustome replaces it.
                propertyItem.put("ReportCondition", null);
                if (isCustome) {
                    Map<String, String> conditionMap = new HashMap<>();
                    String conditionType = (String) tagItem.get("condition_type");
                    // A blank condition type falls back to IsTrue; the script is copied as is.
                    if (StringUtils.isBlank(conditionType)) {
                        conditionType = "IsTrue";
                    }
                    conditionMap.put("Type", conditionType);
                    conditionMap.put("Script", (String) tagItem.get("script"));
                    propertyItem.put("ReportCondition", conditionMap);
                }
            }
            propertyItem.put("ReportMode", reportMode);
            propertyList.add(propertyItem);
        }
        result.put("Properties", propertyList);
        return result;
    }

    /**
     * 获取smdc的json
     *
     * @param rs
     * @param gatewayId
     * @param smdcVariableList smdc的变量配置
     * @return
     */
    public Map<String, Object> getIotServiceSmdcJson(RecordSet rs, String gatewayId,List<Map<String, Object>> smdcVariableList) {
        // Loads up to 10000 built-in property rows with all columns and no filter. An empty table
        // is a configuration error and aborts with AppException.
        List<Map<String, Object>> smdcPropertyList = rs.getMeta().get("iiot_config_iot_service_property").search(new Filter(), Arrays.asList("*"), 10000, 0, null);
        if (null == smdcPropertyList || smdcPropertyList.size() == 0) {
            throw new AppException("edge-config, smdc的内置属性数据有误，请检查内置属性数据");
        }
        List<Map<String, Object>> propertyJsonList = new ArrayList<>();
        for (Map<String, Object> propertyItem : smdcPropertyList) {
            Map<String, Object> jsonItem = new HashMap<>();
            jsonItem.put("FriendlyName", propertyItem.get("FriendlyName"));
            jsonItem.put("Id", propertyItem.get("id"));
            jsonItem.put("LinkTag", propertyItem.get("LinkTag"));
            jsonItem.put("Name", propertyItem.get("Name"));
            Map<String, Object> reportMode = new HashMap<>();
            reportMode.put("Deadband", propertyItem.get("Deadband"));
            reportMode.put("Interval", propertyItem.get("Interval"));
            reportMode.put("Type", propertyItem.get("Type"));
            jsonItem.put("ReportMode", reportMode);
            // SerialNumber comes from the shared PropertySerialNumber lookup keyed by row id, not
            // from the row itself.
            Integer serialNumber = PropertySerialNumber.serialNumber.get(propertyItem.get("id"));
            jsonItem.put("SerialNumber", serialNumber);
            propertyJsonList.add(jsonItem);
        }

        if (null != smdcVariableList && smdcVariableList.size() > 0){
            // Every built-in row must have a LinkTag, since toString is called on it. All
            // occurrences of Tag. are removed so the result can be compared with variable names.
            List<String> linkTagList = propertyJsonList.stream().map(bean -> bean.get("LinkTag").toString().replace("Tag.","")).collect(Collectors.toList());
            //smdc 变量，加入内置属性中
            smdcVariableList = smdcVariableList.stream().filter(bean -> !linkTagList.contains(bean.get("Name")) && !"sie_online".equals(bean.get("Name"))).collect(Collectors.toList());
            List<Map<String, Object>> iotServiceSmdcVariables = getIotServiceSmdcVariable(rs, smdcVariableList);
            propertyJsonList.addAll(iotServiceSmdcVariables);
        }
        // Everything is wrapped in a single gateway entry keyed by gatewayId, which is the only
        // item of PropertyUpdataModel.
        Map<String,Object> gatewayProperty = new HashMap<>();
        gatewayProperty.put("FriendlyName",null);
        gatewayProperty.put("Id",gatewayId);
        gatewayProperty.put("Name",null);
        gatewayProperty.put("Properties",propertyJsonList);
        //网关属性
        List<Map<String,Object>> propertyUpdataModel = new ArrayList<>();
        propertyUpdataModel.add(gatewayProperty);
        Map<String, Object> result = new HashMap<>();
        result.put("ClassType", ClassTypeContants.IOT_SERVICE_CLASS);
        result.put("Description","");
        result.put("Entitys",new ArrayList<>());
        result.put("Name",null);
        result.put("PropertyUpdataModel",propertyUpdataModel);
        // Throws if the gateway entity is missing or its API URL is malformed, so no partial
        // result is returned.
        Map<String,Object> serverConfig = getIotServiceServerConfig(rs,gatewayId);
        result.put("ServerConfig",serverConfig);
        return result;
    }
    /**
     *  获取iotservice的配置
     * @param rs
     * @param smdcId smdc设备id
     * @return
     */
    private Map<String,Object> getIotServiceServerConfig(RecordSet rs,String smdcId){
        // Builds the target server section from the gateway entity row. It combines a fixed cycle
        // time and class type, the MQTT account and password from the entity, the MQTT host and
        // port parsed from its API address, optional cache settings, and log options.
        List<String> entityProperty = new ArrayList<>();
        entityProperty.add("mark");
        entityProperty.add("conn_account");
        entityProperty.add("conn_password");
        entityProperty.add("log_status");
        entityProperty.add("log_level");
        entityProperty.add("is_enable");
        // Fetches at most one entity row by id; if none is found, it raises AppException naming
        // the id.
        List<Map<String, Object>> smdcList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id",smdcId), entityProperty, 1, 0, null);
        if (null == smdcList || smdcList.size() == 0){
            throw new AppException("edgeConfig，找不到设备，id："+smdcId);
        }
        //smdc 属性
        Map<String, Object> smdcEntity = smdcList.get(0);
        Map<String,Object> result = new HashMap<>();
        result.put("ClassType","SIE.SCADA.IOTService.TargetServerConfig,SIE.SCADA.IOTService.dll");
        result.put("CycleTime",1000);
        result.put("Description","");
        result.put("Enable",true);
        result.put("GatewaySN",smdcEntity.get("mark"));
        result.put("IOTServerAddress",null);
        result.put("IotAccount",null);
        result.put("IotPwd",null);
        // Only the string "1" enables reporting; any other value, including null or a non-string,
        // gives false.
        if ("1".equals(smdcEntity.get("is_enable"))){
            result.put("EnableReport",true);
        }else {
            result.put("EnableReport",false);
        }
        // The API address comes from the entity model's getIpAddressById with the api argument,
        // and is then parsed so that host and port can be split out.
        String fullUrl = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", smdcId, "api");
        URL url = null;
        // A malformed address is logged and rethrown wrapped in RuntimeException, which aborts the
        // whole build.
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            logger.error("配置下发异常，url[{}] 不合法",fullUrl);
            throw new RuntimeException(e);
        }
        result.put("MqttAccount",smdcEntity.get("conn_account"));
        result.put("MqttID",smdcId);
        result.put("MqttPassword",smdcEntity.get("conn_password"));
        // URL.getPort returns -1 when the address has no explicit port, and that -1 is written as
        // MqttPort.
        result.put("MqttPort",url.getPort());
        result.put("MqttServer",url.getHost());
        result.put("Name",null);
        result.put("Password",null);
        result.put("Reporter","SMDC");
        result.put("UserName",null);
        //缓存配置
        List<Map<String, Object>> smdcCacheList = rs.getMeta().get("iiot_config_smdc_cache").search(Filter.equal("EntityId",smdcId), Arrays.asList("ValidDays","CacheSize","MaxCacheDiskRate","AutoRegisterModels"), 1, 0, null);
        if (null != smdcCacheList && smdcCacheList.size() >0){
            Map<String, Object> smdcCache = smdcCacheList.get(0);
            result.put("ValidDays",smdcCache.get("ValidDays"));
            result.put("CacheSize",smdcCache.get("CacheSize"));
            result.put("MaxCacheDiskRate",smdcCache.get("MaxCacheDiskRate"));
            // 处理AutoRegisterModels
            String strAutoRegisterModels = MapUtils.getString(smdcCache, "AutoRegisterModels");
            // 转JSONArray
            JSONArray jsonAutoRegisterModels = JSON.parseArray(strAutoRegisterModels);
            List<AutoRegisterModel> autoRegisterModels = new ArrayList<>();
            // If the stored string is null, parseArray returns null and the list stays empty.
            if (jsonAutoRegisterModels != null) {
                // Each array element must be a JSON object, because it is cast before being bound
                // to AutoRegisterModel.
                for (Object jsonAutoRegisterModel : jsonAutoRegisterModels) {
                    AutoRegisterModel autoRegisterModel = ((JSONObject) jsonAutoRegisterModel).toJavaObject(AutoRegisterModel.class);
                    autoRegisterModels.add(autoRegisterModel);
                }
            }
            result.put("AutoRegisterModels",autoRegisterModels);
        }
        // EnableLoki defaults to false when log_status is null; a non-null value must be a Boolean
        // for the cast to succeed.
        boolean enableLoki = false;
        if (!Objects.isNull(smdcEntity.get("log_status"))){
            enableLoki = (Boolean) smdcEntity.get("log_status");
        }
        result.put("EnableLoki",enableLoki);
        result.put("LogLevels",smdcEntity.get("log_level"));
        return result;
    }

    /**
     * 获取smdc的变量节点属性
     * @param rs
     * @param smdcVariableList
     * @return
     */
    private List<Map<String,Object>> getIotServiceSmdcVariable(RecordSet rs,List<Map<String, Object>> smdcVariableList){
        //smdc 变量
        List<Map<String,Object>> result = new ArrayList<>();
        // Converts gateway variables into property maps using the same report-mode rules as
        // getDeviceProperty; null or empty input gives an empty list.
        if (null == smdcVariableList || smdcVariableList.size() == 0){
            return result;
        }
        for (Map<String, Object> variableItem : smdcVariableList) {
            Map<String, Object> propertyItem = new HashMap<>();
            propertyItem.put("FriendlyName", null);
            propertyItem.put("Id", variableItem.get("CustomPropertyId"));
            // LinkTag is Name with a Tag. prefix, the inverse of the stripping done in
            // getIotServiceSmdcJson.
            propertyItem.put("LinkTag", "Tag." + variableItem.get("Name"));
            // Name is read from the lowercase name key, while LinkTag uses the capitalised Name
            // key, so the two can differ.
            propertyItem.put("Name", variableItem.get("name"));
            propertyItem.put("SerialNumber", variableItem.get("serial_number"));
            Map<String, Object> reportMode = new HashMap<>();
            Boolean isReport = (Boolean) variableItem.get("IsReport");
            // As in getDeviceProperty, a missing IsReport means Custom. Otherwise Type comes from
            // the flags, Cron follows IsTimer, and IsCustome adds a condition that defaults to
            // IsTrue.
            if (null == isReport || !isReport) {
                reportMode.put("Type", "Custom");
            } else {
                // These unboxing casts need all three flags to be present once IsReport is true.
                boolean isValueChanged = (boolean) variableItem.get("IsValueChanged");
                boolean isTimer = (boolean) variableItem.get("IsTimer");
                boolean isCustome = (boolean) variableItem.get("IsCustome");
                if (isValueChanged && isTimer) {
                    reportMode.put("Type", "All");
                } else if (isValueChanged) {
                    reportMode.put("Type", "ValueChanged");
                } else if (isTimer) {
                    reportMode.put("Type", "Timer");
                }
                if (variableItem.get("ReportModeInterval") != null && isTimer) {
                    reportMode.put("Interval", variableItem.get("ReportModeInterval"));
                }
                if (variableItem.get("ReportModeDeadband") != null && isValueChanged) {
                    reportMode.put("Deadband", variableItem.get("ReportModeDeadband"));
                }
                if (isTimer) {
                    reportMode.put("Cron", variableItem.get("cron"));
                }
                propertyItem.put("ReportCondition", null);
                if (isCustome) {
                    Map<String, String> conditionMap = new HashMap<>();
                    String type = (String) variableItem.get("condition_type");
                    if (StringUtils.isBlank(type)){
                        type = "IsTrue";
                    }
                    conditionMap.put("Type", type);
                    conditionMap.put("Script", (String) variableItem.get("script"));
                    propertyItem.put("ReportCondition", conditionMap);
                }
            }
            propertyItem.put("ReportMode", reportMode);
            result.add(propertyItem);
        }
        return result;
    }
}
