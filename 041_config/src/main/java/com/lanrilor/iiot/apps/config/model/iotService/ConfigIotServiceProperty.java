/*
 * Builds the nested maps that describe an IoT service's properties and its connection settings,
 * from tag lists and stored rows. getDeviceProperty turns a device's IO tags into property
 * entries, joining each tag to an active thing property by custom property id.
 * getIotServiceSmdcJson takes the stored rows of this model, adds entries for extra smdc variables
 * through getIotServiceSmdcVariable, and wraps them with the settings built by
 * getIotServiceServerConfig. Both tag paths share one report-mode mapping: a missing or false
 * IsReport gives "Custom"; otherwise the ValueChanged and Timer flags choose "All", "ValueChanged"
 * or "Timer", and IsCustome adds a condition script. All lookups go through
 * rs.getMeta().get(model).search.
 */
package com.lanrilor.iiot.apps.config.model.iotService;

import com.lanrilor.iiot.apps.config.common.contants.ClassTypeContants;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_iot_service_property", displayName = "iotService属性",
        displayFormat = "{name}",
        type = SDK.Model.ModelType.Buss)
public class ConfigIotServiceProperty extends Model{
    /**
     * These columns are the ones getIotServiceSmdcJson reads back by name from each stored row,
     * apart from "id", which comes from the record itself.
     */
    static Property FriendlyName = Property.String().displayName("友好名称");
    static Property LinkTag = Property.String().displayName("关联tag");
    static Property Name = Property.String().displayName("名称");
    static Property Deadband = Property.String().displayName("死区");
    static Property Interval = Property.Integer().displayName("间隔");
    static Property Type = Property.String().displayName("类型");

    /**
     * 获取设备属性
     * @param rs
     * @param entityId
     * @param groupDevicePath
     * @param ioTags
     * @return 找不到对应的物属性时返回 null
     */
    public Map<String, Object> getDeviceProperty(RecordSet rs, String entityId, String groupDevicePath, List<Map<String, Object>> ioTags) {
        List<Map<String, Object>> propertyList = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        // The envelope always carries Id plus null FriendlyName and Name, so the early return
        // below has the same shape as a full result.
        result.put("FriendlyName", null);
        result.put("Id", entityId);
        result.put("Name", null);
        // A blank entity id or an empty tag list gives an envelope with an empty Properties list,
        // not null. Null is returned only when tags exist but no thing property is found.
        if(StringUtils.isBlank(entityId) || ioTags == null || ioTags.size() == 0){
            result.put("Properties", propertyList);
            return result;
        }

        // Ids are collected in tag order and may include null for a tag without CustomPropertyId.
        List<Object> propertyIds = ioTags.stream().map(bean -> bean.get("CustomPropertyId")).collect(Collectors.toList());

        Filter filterProperty = Filter.equal("entity_id", entityId);
        filterProperty.and(Filter.equal("status", "1"));
        filterProperty.and(Filter.equal("custom_property_id", propertyIds));

        List<String> properties = new ArrayList<>();
        properties.add("name");
        properties.add("custom_property_id");
        // The row limit is the tag count and the offset is 0, and only name and custom_property_id
        // are fetched.
        List<Map<String, Object>> thingPropertyList = rs.getMeta().get("iiot_thing_property").search(filterProperty, properties, propertyIds.size(), 0, null);
        if(thingPropertyList == null || thingPropertyList.size() == 0){
            return null;
        }
        // Each tag uses the first thing property whose custom_property_id equals its
        // CustomPropertyId, and tags with no match are skipped. So with 3 tags of which 2 match,
        // Properties holds 2 entries.
        for(Map<String, Object> tagItem: ioTags){
            Map<String, Object> propertyByThing = thingPropertyList.stream().filter(bean -> bean.get("custom_property_id").equals(tagItem.get("CustomPropertyId"))).findFirst().orElse(null);
            if(propertyByThing == null){
                continue;
            }
            Map<String, Object> propertyItem = new HashMap<>();
            propertyItem.put("FriendlyName", null);
            propertyItem.put("Id", tagItem.get("CustomPropertyId"));
            // The tag is addressed under its device path, so groupDevicePath "G1.Dev" and tag Name
            // "T1" give "G1.Dev.T1".
            propertyItem.put("LinkTag", groupDevicePath + "." + tagItem.get("Name"));
            propertyItem.put("Name", propertyByThing.get("name"));

            Map<String, Object> reportMode = new HashMap<>();
            // IsReport is read as a nullable Boolean, so a missing key falls through to the
            // "Custom" branch.
            Boolean isReport = (Boolean) tagItem.get("IsReport");
            if(isReport != null && isReport){
                boolean isValueChanged = (boolean)tagItem.get("IsValueChanged");
                boolean isTimer = (boolean)tagItem.get("IsTimer");
                boolean isCustome = (boolean)tagItem.get("IsCustome");
                // ValueChanged with Timer gives "All" and ValueChanged alone gives "ValueChanged".
                // When both flags are false, no Type key is written.
                if(isValueChanged && isTimer){
                    reportMode.put("Type", "All");
                }else if(isValueChanged){
                    reportMode.put("Type", "ValueChanged");
                }else if(isTimer){
                    reportMode.put("Type", "Timer");
                }
                //上送端局点数据给iot，间隔
                if(tagItem.get("ReportModeInterval") != null && isTimer){
                    reportMode.put("Interval", tagItem.get("ReportModeInterval"));
                }
                //上送端局点数据给iot，死区
                if(tagItem.get("ReportModeDeadband") != null && isValueChanged){
                    reportMode.put("Deadband", tagItem.get("ReportModeDeadband"));
                }
                // ReportCondition exists only in the reporting branch; in the non-reporting branch
                // the key is absent.
                propertyItem.put("ReportCondition", null);
                //上送端局点数据给iot，自定义为Y
                if(isCustome){
                    Map<String, String> conditionMap = new HashMap<>();
                    conditionMap.put("Type", (String)tagItem.get("condition_type"));
                    conditionMap.put("Script", (String)tagItem.get("script"));
                    propertyItem.put("ReportCondition", conditionMap);
                }
            }else{
                //上送端局点数据给iot，不上送：CUSTOM
                reportMode.put("Type", "Custom");
            }
            propertyItem.put("ReportMode", reportMode);

            propertyList.add(propertyItem);
        }
        result.put("Properties", propertyList);
        return result;
    }

    /**
     * 获取smdc的json模型的json
     * @param rs
     * @param gatewayId
     * @param smdcVariableList
     * @return
     */
    public Map<String, Object> getIotServiceSmdcJson(RecordSet rs, String gatewayId, List<Map<String, Object>> smdcVariableList){
        //获取小型 dc 自身属性
        List<Map<String, Object>> smdcPropertyList = rs.getMeta().get("iiot_config_iot_service_property")
                .search(new Filter(), Arrays.asList("*"), 10000, 0, null);
        // With no built-in rows the build stops with a UserException instead of sending a model
        // without them.
        if(smdcPropertyList == null || smdcPropertyList.size() == 0){
            throw new UserException("edge-config, smdc的内置属性数据有误，请检查内置属性数据");
        }
        List<Map<String, Object>> propertyJsonList = new ArrayList<>();
        for(Map<String, Object> propertyItem: smdcPropertyList){
            Map<String, Object> jsonItem = new HashMap<>();
            jsonItem.put("FriendlyName", propertyItem.get("FriendlyName"));
            // Id comes from the record's "id" column, not from a declared property.
            jsonItem.put("Id", propertyItem.get("id"));
            jsonItem.put("LinkTag", propertyItem.get("LinkTag"));
            jsonItem.put("Name", propertyItem.get("Name"));
            Map<String, Object> reportMode = new HashMap<>();
            reportMode.put("Deadband", propertyItem.get("Deadband"));
            reportMode.put("Interval", propertyItem.get("Interval"));
            reportMode.put("Type", propertyItem.get("Type"));
            jsonItem.put("ReportMode", reportMode);
            propertyJsonList.add(jsonItem);
        }
        if(smdcVariableList != null && smdcVariableList.size() > 0){
            // Removing "Tag." maps a LinkTag back to a variable name, so "Tag.cpu" becomes "cpu".
            // The replace removes every occurrence, not just a leading one.
            List<String> linkTagList = propertyJsonList.stream().map(bean -> bean.get("LinkTag").toString().replace("Tag.", "")).collect(Collectors.toList());
            // Variables already covered by a built-in LinkTag, and the one named "sie_online", are
            // dropped so that they do not appear twice. Reassigning the parameter affects only
            // this method.
            smdcVariableList = smdcVariableList.stream().filter(bean -> !linkTagList.contains(bean.get("Name")) && !"sie_online".equals(bean.get("Name"))).collect(Collectors.toList());
            List<Map<String, Object>> iotServiceSmdcVariables = getIotServiceSmdcVariable(rs, smdcVariableList);
            propertyJsonList.addAll(iotServiceSmdcVariables);
        }
        Map<String, Object> gatewayProperty = new HashMap<>();
        gatewayProperty.put("FriendlyName", null);
        gatewayProperty.put("Id", gatewayId);
        gatewayProperty.put("Name", null);
        gatewayProperty.put("Properties", propertyJsonList);
        // PropertyUpdataModel is a list that holds the single gateway entry.
        List<Map<String, Object>> propertyUpdataModel = new ArrayList<>();
        propertyUpdataModel.add(gatewayProperty);
        Map<String, Object> result = new HashMap<>();
        result.put("ClassType", ClassTypeContants.IOT_SERVICE_CLASS);
        result.put("Description", "");
        result.put("Entitys", new ArrayList<>());
        result.put("Name", null);
        result.put("PropertyUpdataModel", propertyUpdataModel);

        // The server config is built last. If the gateway entity is missing or its URL is
        // malformed, the whole call fails and no partial result is returned.
        Map<String, Object> serverConfig = getIotServiceServerConfig(rs, gatewayId);
        result.put("ServerConfig", serverConfig);

        return result;
    }

    /**
     * 获取iotservice 用于连接iot的参数
     * @param rs
     * @param smdcId
     * @return
     */
    private Map<String, Object> getIotServiceServerConfig(RecordSet rs, String smdcId){
        List<String> entityProperty = new ArrayList<>();
        entityProperty.add("mark");
        entityProperty.add("conn_account");
        entityProperty.add("conn_password");
        entityProperty.add("log_status");
        entityProperty.add("log_level");
        entityProperty.add("is_enable");
        // The gateway entity is fetched by id with a limit of 1, reading only the columns needed
        // below.
        List<Map<String, Object>> smdcList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", smdcId), entityProperty, 1, 0, null);
        if(smdcList == null || smdcList.size() == 0){
            throw new UserException("edgeConfig，找不到设备，id：" + smdcId);
        }
        Map<String, Object> smdcEntity = smdcList.get(0);
        Map<String, Object> result = new HashMap<>();
        result.put("ClassType", "SIE.SCADA.IOTService.TargetServerConfig,SIE.SCADA.IOTService.dll");
        result.put("CycleTime", 1000);
        result.put("Description", "");
        result.put("Enable", true);
        result.put("GatewaySN", smdcEntity.get("mark"));
        result.put("IOTServerAddress", null);
        result.put("IotAccount", null);
        result.put("IotPwd", null);
        // Only the string "1" enables reporting; any other value, including null, gives false.
        if("1".equals(smdcEntity.get("is_enable"))){
            result.put("EnableReport", true);
        }else{
            result.put("EnableReport", false);
        }

        // The address comes from the entity model's getIpAddressById call with "api". A malformed
        // value is rethrown as an unchecked RuntimeException.
        String fullUrl = (String)rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", smdcId, "api");
        URL url = null;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        result.put("MqttAccount", smdcEntity.get("conn_account"));
        result.put("MqttID", smdcId);
        result.put("MqttPassword", smdcEntity.get("conn_password"));
        result.put("MqttPort", url.getPort());
        result.put("MqttServer", url.getHost());
        result.put("Name", null);
        result.put("Password", null);
        result.put("Reporter", "SMDC");
        result.put("UserName", null);
        // Cache settings are optional. With no cache row for this entity, the ValidDays, CacheSize
        // and MaxCacheDiskRate keys are left out entirely rather than set to null.
        List<Map<String, Object>> smdcCacheList = rs.getMeta().get("iiot_config_smdc_cache").search(Filter.equal("EntityId", smdcId), Arrays.asList("ValidDays", "CacheSize", "MaxCacheDiskRate"), 1, 0, null);
        if(smdcCacheList != null && smdcCacheList.size() > 0){
            Map<String, Object> smdcCache = smdcCacheList.get(0);
            result.put("ValidDays", smdcCache.get("ValidDays"));
            result.put("CacheSize", smdcCache.get("CacheSize"));
            result.put("MaxCacheDiskRate", smdcCache.get("MaxCacheDiskRate"));
        }
        // log_status and log_level are copied as stored, with no conversion.
        result.put("EnableLoki", smdcEntity.get("log_status"));
        result.put("LogLevels", smdcEntity.get("log_level"));

        return result;
    }

    /**
     * Maps smdc variables with the same report-mode rules as getDeviceProperty, but with no
     * thing-property join: every variable yields an entry. Null or empty input returns an empty
     * list.
     */
    private List<Map<String, Object>> getIotServiceSmdcVariable(RecordSet rs, List<Map<String, Object>> smdcVariableList){
        List<Map<String, Object>> result = new ArrayList<>();
        if(smdcVariableList == null || smdcVariableList.size() == 0){
            return result;
        }
        for(Map<String, Object> variableItem: smdcVariableList){
            Map<String, Object> propertyItem = new HashMap<>();
            propertyItem.put("FriendlyName", null);
            propertyItem.put("Id", variableItem.get("CustomPropertyId"));
            // The "Tag." prefix is the form that getIotServiceSmdcJson strips when filtering, so
            // Name "cpu" becomes "Tag.cpu".
            propertyItem.put("LinkTag", "Tag." + variableItem.get("Name"));
            // Name is read from the lowercase "name" key, while LinkTag above uses "Name".
            propertyItem.put("Name", variableItem.get("name"));

            Map<String, Object> reportMode = new HashMap<>();
            Boolean isReport = (Boolean) variableItem.get("IsReport");
            if(isReport != null && isReport){
                boolean isValueChanged = (boolean)variableItem.get("IsValueChanged");
                boolean isTimer = (boolean)variableItem.get("IsTimer");
                boolean isCustome = (boolean)variableItem.get("IsCustome");
                if(isValueChanged && isTimer){
                    reportMode.put("Type", "All");
                }else if(isValueChanged){
                    reportMode.put("Type", "ValueChanged");
                }else if(isTimer){
                    reportMode.put("Type", "Timer");
                }
                //上送端局点数据给iot，间隔
                if(variableItem.get("ReportModeInterval") != null && isTimer){
                    reportMode.put("Interval", variableItem.get("ReportModeInterval"));
                }
                //上送端局点数据给iot，死区
                if(variableItem.get("ReportModeDeadband") != null && isValueChanged){
                    reportMode.put("Deadband", variableItem.get("ReportModeDeadband"));
                }
                propertyItem.put("ReportCondition", null);
                //上送端局点数据给iot，自定义为Y
                if(isCustome){
                    Map<String, String> conditionMap = new HashMap<>();
                    conditionMap.put("Type", (String)variableItem.get("condition_type"));
                    conditionMap.put("Script", (String)variableItem.get("script"));
                    propertyItem.put("ReportCondition", conditionMap);
                }
            }else{
                //上送端局点数据给iot，不上送：CUSTOM
                reportMode.put("Type", "Custom");
            }
            propertyItem.put("ReportMode", reportMode);
            result.add(propertyItem);
        }
        return result;
    }
}
