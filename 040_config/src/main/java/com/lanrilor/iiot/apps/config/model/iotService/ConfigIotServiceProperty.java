/*
 * Builds the nested maps that describe a gateway's IoT service configuration, shaped for JSON
 * output. getIotServiceSmdcJson is the main path. It turns every built-in property row of this
 * model into a property entry. It then appends the gateway variables whose names are not already
 * linked, converted by getIotServiceSmdcVariable. Last it adds the server settings built by
 * getIotServiceServerConfig from the entity row, its API URL and its cache row. getDeviceProperty
 * builds a similar property list for one device by joining its IO tags with thing property rows.
 * Both it and getIotServiceSmdcVariable derive the report mode with the same flag rules.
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name="iiot_config_iot_service_property",displayName="iotService属性",displayFormat = "{name}",type = SDK.Model.ModelType.Buss)
public class ConfigIotServiceProperty extends Model{
    private static final Logger logger = LoggerFactory.getLogger(ConfigIotServiceProperty.class);

    /**
     * getIotServiceSmdcJson reads the built-in rows under these same names (FriendlyName, LinkTag,
     * Name, Deadband, Interval, Type), so renaming a field changes the keys it looks up.
     */
    static Property FriendlyName = Property.String().displayName("别名");
    static Property LinkTag = Property.String().displayName("关联tag");
    static Property Name = Property.String().displayName("名称");
    static Property Deadband = Property.String().displayName("死区");
    static Property Interval = Property.Integer().displayName("间隔");
    static Property Type = Property.String().displayName("类型");

    //smdc-config 模型
    public Map<String,Object> getDeviceProperty(RecordSet rs, String entityId, String groupDevicePath, List<Map<String, Object>> ioTags){
        // Builds one device entry whose Properties list has one item per IO tag that has an active
        // thing property; FriendlyName and Name stay null at device level.
        List<Map<String,Object>> propertyList = new ArrayList<>();
        Map<String,Object> result = new HashMap<>();
        result.put("FriendlyName",null);
        result.put("Id",  entityId);
        result.put("Name",null);
        // A blank entityId or a null or empty tag list returns the shell with an empty Properties
        // list, before any query runs.
        if (!StringUtils.isBlank(entityId)&& ioTags != null && ioTags.size() != 0) {

        }else {
            result.put("Properties",propertyList);
            return result;
        }
        // The ids serve both as the IN filter and, through their count, as the search limit, so at
        // most one row per tag id is fetched.
        List<String> propertyIds = ioTags.stream().map(bean -> (String) bean.get("CustomPropertyId")).collect(Collectors.toList());


        //获取iiot_thing_property中的属性基本信息，主要是name
        Filter filterProperty = Filter.equal("entity_id",entityId);
        filterProperty.and(Filter.equal("property_type","0"));
        filterProperty.and(Filter.equal("status","1"));
        filterProperty.and(Filter.in("custom_property_id",propertyIds));
        List<String> properties = new ArrayList<>();
        properties.add("name");
        properties.add("custom_property_id");
        properties.add("serial_number");
        List<Map<String, Object>> thingPropertyList = rs.getMeta().get("iiot_thing_property").search(filterProperty, properties, propertyIds.size(), 0, null);
        // Unlike the empty-input case, no matching thing property returns null rather than an
        // empty shell, so callers must handle both.
        if (thingPropertyList == null || thingPropertyList.size() ==0){
            return null;
        }
        for (Map<String, Object> tagItem : ioTags) {
            // Only the first thing row with the same custom_property_id is used; tags without a
            // match are skipped, so the output can be shorter than ioTags.
            Map<String, Object> propertyByThing = thingPropertyList.stream().filter(bean -> bean.get("custom_property_id").equals(tagItem.get("CustomPropertyId"))).findFirst().orElse(null);
            if (propertyByThing == null){
                continue;
            }
            Map<String,Object> propertyItem = new HashMap<>();
            propertyItem.put("FriendlyName",null);//别名，待定
            propertyItem.put("Id",tagItem.get("CustomPropertyId"));
            // LinkTag is the device path joined to the tag name, e.g. "G1.D1" and "T1" give
            // "G1.D1.T1".
            propertyItem.put("LinkTag",groupDevicePath + "." +tagItem.get("Name"));
            propertyItem.put("Name",propertyByThing.get("name"));
            propertyItem.put("SerialNumber",propertyByThing.get("serial_number"));
            // ReportMode实体
            Map<String, Object> reportMode = new HashMap<>();
            // IsReport may be missing; null or false falls to the Custom branch and leaves
            // ReportCondition unset.
            Boolean isReport = (Boolean) tagItem.get("IsReport");
            if (isReport != null && isReport){
                // These flags are unboxed, so when IsReport is true each of them must be present
                // or a NullPointerException is thrown.
                boolean isValueChanged = (boolean) tagItem.get("IsValueChanged");
                boolean isTimer = (boolean) tagItem.get("IsTimer");
                boolean isCustome = (boolean) tagItem.get("IsCustome");
                // Both flags give All and one gives its own name; with neither, e.g. only
                // IsCustome, no Type key is written.
                if (isValueChanged && isTimer){
                    reportMode.put("Type","All");//上报方式All、Timer、ValueChanged、Custom；
                }else if (isValueChanged) {
                    reportMode.put("Type","ValueChanged");
                }else if (isTimer){
                    reportMode.put("Type","Timer");
                }

                // Interval is kept only for timer reporting and Deadband only for value-change
                // reporting, even if the other value is stored.
                if (tagItem.get("ReportModeInterval") != null && isTimer){
                    reportMode.put("Interval",tagItem.get("ReportModeInterval"));//上报间隔
                }

                if (tagItem.get("ReportModeDeadband") != null && isValueChanged){
                    reportMode.put("Deadband",tagItem.get("ReportModeDeadband"));//上报死区
                }
                // Cron is written for every timer tag, as null when the tag has no cron entry.
                if (isTimer){
                    reportMode.put("Cron",tagItem.get("cron"));//cron表达式
                }
                propertyItem.put("ReportCondition",null);
                if (isCustome){
                    Map<String, String> conditionMap = new HashMap<>();
                    String conditionType = (String) tagItem.get("condition_type");
                    // A blank or missing condition type defaults to IsTrue, while the script is
                    // passed through as is, possibly null.
                    if (StringUtils.isBlank(conditionType)){
                        conditionType = "IsTrue";
                    }
                    conditionMap.put("Type",conditionType);// 上报类型
                    conditionMap.put("Script",(String) tagItem.get("script"));//上报脚本
                    propertyItem.put("ReportCondition",conditionMap);
                }
            }else {
                reportMode.put("Type","Custom");//没有勾选，默认为Custom
            }

            propertyItem.put("ReportMode",reportMode);//上报实体
            propertyList.add(propertyItem);
        }
        result.put("Properties",propertyList);
        return result;
    }

    /**
     * Returns the top-level IOTServiceManage document with a single gateway entry whose Properties
     * are the built-in properties followed by the remaining gateway variables.
     */
    public Map<String, Object> getIotServiceSmdcJson(RecordSet rs, String gatewayId, List<Map<String, Object>> smdcVariableList) {
        RecordSet iotServicePropertyRs = rs.getMeta().get("iiot_config_iot_service_property");
        // Reads every column of up to 10000 rows with an empty filter, so all built-in properties
        // are included regardless of gateway.
        List<Map<String, Object>> smdcPropertyList = iotServicePropertyRs.search(new Filter(), Arrays.asList("*"), 10000, 0, null);
        // Without built-in rows no document can be built, so an empty table aborts with an
        // AppException.
        if (CollectionUtils.isEmpty(smdcPropertyList)){
            throw new AppException("edge-config, smdc的内置属性数据有误，请检查内置属性数据");
        }
        List<Map<String,Object>> propertyJsonList = new ArrayList<>();
        for (Map<String, Object> propertyItem : smdcPropertyList) {
            Map<String,Object> jsonItem = new HashMap<>();
            jsonItem.put("FriendlyName",propertyItem.get("FriendlyName"));
            jsonItem.put("Id",propertyItem.get("id"));
            jsonItem.put("LinkTag",propertyItem.get("LinkTag"));
            jsonItem.put("Name",propertyItem.get("Name"));
            Map<String,Object> reportMode = new HashMap<>();
            reportMode.put("Deadband",propertyItem.get("Deadband"));
            reportMode.put("Interval",propertyItem.get("Interval"));
            reportMode.put("Type",propertyItem.get("Type"));
            jsonItem.put("ReportMode",reportMode);
            // SerialNumber comes from the PropertySerialNumber table keyed by the row id, not from
            // the row itself.
            Integer serialNumber = PropertySerialNumber.serialNumber.get(propertyItem.get("id"));
            jsonItem.put("SerialNumber",serialNumber);
            propertyJsonList.add(jsonItem);
        }

        if (CollectionUtils.isNotEmpty(smdcVariableList)) {
            //把LinkTag中的"Tag."去掉，跟当前变量的Name做比较,过滤掉重复属性
            List<String> linkTagList = propertyJsonList.stream().map(bean->bean.get("LinkTag").toString().replace("Tag.", "")).collect(Collectors.toList());
            // Drops variables already covered by a built-in property and the sie_online variable,
            // so neither appears twice in Properties.
            smdcVariableList = smdcVariableList.stream().filter(bean -> !linkTagList.contains(bean.get("Name")) && !"sie_online".equals(bean.get("Name"))).collect(Collectors.toList());
            List<Map<String, Object>> iotServiceSmdcVariables = getIotServiceSmdcVariable(rs, smdcVariableList);
            propertyJsonList.addAll(iotServiceSmdcVariables);
        }
        Map<String,Object> gatewayProperty = new HashMap<>();
        gatewayProperty.put("FriendlyName",null);
        gatewayProperty.put("Id", gatewayId);
        gatewayProperty.put("Name",null);
        gatewayProperty.put("Properties",propertyJsonList);
        List<Map<String,Object>> propertyUpdataModel = new ArrayList<>();
        propertyUpdataModel.add(gatewayProperty);
        Map<String,Object> result = new HashMap<>();
        result.put("ClassType", ClassTypeContants.IOT_SERVICE_CLASS);
        result.put("Description","");
        result.put("Entitys",new ArrayList<>());
        result.put("Name","IOTServiceManage");
        result.put("PropertyUpdataModel",propertyUpdataModel);
        // Built last; it throws when the gateway entity is missing or its URL is malformed, so no
        // document is returned in that case.
        Map<String, Object> serverConfig = getIotServiceServerConfig(rs, gatewayId);
        result.put("ServerConfig",serverConfig);
        return result;
    }

    /**
     * Builds the ServerConfig block from the entity row, the URL returned by getIpAddressById and
     * the optional cache row.
     */
    private Map<String, Object> getIotServiceServerConfig(RecordSet rs, String smdcId) {
        //获取实体数据
        List<String> entityProperty = new ArrayList<>();
        entityProperty.add("mark");
        entityProperty.add("conn_account");
        entityProperty.add("conn_password");
        entityProperty.add("log_status");
        entityProperty.add("log_level");
        entityProperty.add("is_enable");
        // Fetches at most one entity by id, reading only the columns used below.
        List<Map<String, Object>> smdcList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", smdcId), entityProperty, 1, 0, null);
        if (smdcList == null || smdcList.size() == 0){
            throw new AppException("edgeConfig，找不到设备，id：" + smdcId);
        }
        Map<String, Object> smdcEntity = smdcList.get(0);
        Map<String, Object> result = new HashMap<>();
        result.put("ClassType","SIE.SCADA.IOTService.TargetServerConfig,SIE.SCADA.IOTService.dll");
        result.put("CycleTime",1000);//iot_service的脚本执行周期，默认1000
        result.put("Description","");
        result.put("Enable",true);
        result.put("GatewaySN",smdcEntity.get("mark"));//需要获取smdc的mark字段
        result.put("IOTServerAddress",null);
        result.put("IotAccount",null);
        result.put("IotPwd",null);
        // Only the string "1" enables reporting; any other value, including null, gives false.
        if ("1".equals(smdcEntity.get("is_enable"))){
            result.put("EnableReport",true);//是否开启事件上报
        }else {
            result.put("EnableReport",false);//是否开启事件上报
        }

        //配置服务为mqtt服务，可通过getIpAddressById函数，获取信息，来填充以下相关参数
        String fullUrl = (String) (rs.getMeta().get("iiot_thing_entity").call("getIpAddressById",new Object[]{smdcId,"api"}));
        //根据fullUrl把ip地址和端口截取出来
        URL url = null;
        // A malformed URL is logged and rethrown unchecked, so the whole config build fails.
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            logger.error("配置下发异常，url[{}] 不合法", fullUrl);
            throw new RuntimeException(e);
        }

        result.put("MqttAccount",smdcEntity.get("conn_account"));//连接账号
        result.put("MqttID",smdcId);//smdc的id
        result.put("MqttPassword",smdcEntity.get("conn_password"));
        int port = url.getPort()==-1? 80: url.getPort();
        result.put("MqttPort",port);
        result.put("MqttServer",url.getHost());
        result.put("Name",null);
        result.put("Password",null);
        result.put("Reporter","SMDC");//事件上报方式
        result.put("UserName",null);
        // 缓存配置
        List<Map<String, Object>> smdcCacheList = rs.getMeta().get("iiot_config_smdc_cache").search(Filter.equal("EntityId", smdcId), Arrays.asList("ValidDays","CacheSize","MaxCacheDiskRate", "AutoRegisterModels"), 1, 0, null);
        // Without a cache row the ValidDays, CacheSize, MaxCacheDiskRate and AutoRegisterModels
        // keys are simply left out.
        if (smdcCacheList != null && smdcCacheList.size() > 0) {
            Map<String, Object> smdcCache = smdcCacheList.get(0);
            result.put("ValidDays",smdcCache.get("ValidDays"));
            result.put("CacheSize",smdcCache.get("CacheSize"));
            result.put("MaxCacheDiskRate",smdcCache.get("MaxCacheDiskRate"));

            String strAutoRegisterModels = MapUtils.getString(smdcCache,"AutoRegisterModels");
            if (StringUtils.isNotBlank(strAutoRegisterModels)) {
                // Each array element is cast to a JSONObject and mapped to AutoRegisterModel; any
                // failure is only logged, so AutoRegisterModels is omitted while the rest of the
                // config is kept.
                try {
                    JSONArray jsonAutoRegisterModels = JSON.parseArray(strAutoRegisterModels);
                    List<AutoRegisterModel> autoRegisterModels = new ArrayList<>();
                    for (Object jsonAutoRegisterModel : jsonAutoRegisterModels) {
                        AutoRegisterModel autoRegisterModel = ((JSONObject) jsonAutoRegisterModel).toJavaObject(AutoRegisterModel.class);
                        autoRegisterModels.add(autoRegisterModel);
                    }
                    result.put("AutoRegisterModels",autoRegisterModels);
                }catch (Exception e){
                    logger.error("工程下发，smdc配置中没有自动注册相关信息,smdcId:{}",smdcId,e);
                }
            }
        }

        // A missing log_status means log upload is off; a present value must be a Boolean for the
        // cast.
        boolean enableLoki = false;
        if (!Objects.isNull(smdcEntity.get("log_status"))) {
            enableLoki = (boolean) smdcEntity.get("log_status");
        }
        result.put("EnableLoki",enableLoki);//是否启用smdc自上传日志
        result.put("LogLevels",smdcEntity.get("log_level"));//日志等级
        return result;
    }

    /**
     * Applies the same report-mode rules as getDeviceProperty to gateway variables, but LinkTag is
     * "Tag." plus the variable's Name and Name comes from its lowercase name key.
     */
    private List<Map<String, Object>> getIotServiceSmdcVariable(RecordSet rs, List<Map<String, Object>> smdcVariableList) {
        List<Map<String,Object>> result = new ArrayList<>();
        // Null or empty input returns an empty list, which addAll treats as nothing to add.
        if (smdcVariableList == null || smdcVariableList.size() == 0){
            return result;
        }
        for (Map<String, Object> variableItem : smdcVariableList) {
            Map<String,Object> propertyItem = new HashMap<>();
            propertyItem.put("FriendlyName",null);//别名，待定
            propertyItem.put("Id",variableItem.get("CustomPropertyId"));
            propertyItem.put("LinkTag","Tag." +variableItem.get("Name"));
            propertyItem.put("Name",variableItem.get("name"));
            propertyItem.put("SerialNumber",variableItem.get("serial_number"));
            // ReportMode实体
            Map<String, Object> reportMode = new HashMap<>();
            Boolean isReport = (Boolean) variableItem.get("IsReport");
            if (isReport != null && isReport){
                // As in getDeviceProperty, a reporting variable must carry all three flags or
                // unboxing throws a NullPointerException.
                boolean isValueChanged = (boolean) variableItem.get("IsValueChanged");
                boolean isTimer = (boolean) variableItem.get("IsTimer");
                boolean isCustome = (boolean) variableItem.get("IsCustome");
                if (isValueChanged && isTimer){
                    reportMode.put("Type","All");//上报方式All、Timer、ValueChanged、Custom；
                }else if (isValueChanged) {
                    reportMode.put("Type","ValueChanged");
                }else if (isTimer){
                    reportMode.put("Type","Timer");
                }

                if (variableItem.get("ReportModeInterval") != null && isTimer){
                    reportMode.put("Interval",variableItem.get("ReportModeInterval"));//上报间隔
                }

                if (variableItem.get("ReportModeDeadband") != null && isValueChanged){
                    reportMode.put("Deadband",variableItem.get("ReportModeDeadband"));//上报死区
                }
                if (isTimer){
                    reportMode.put("Cron",variableItem.get("cron"));//cron表达式
                }
                propertyItem.put("ReportCondition",null);
                if (isCustome){
                    Map<String, String> conditionMap = new HashMap<>();
                    String type = (String) variableItem.get("condition_type");
                    if (StringUtils.isBlank(type)) {
                        type = "IsTrue";
                    }
                    conditionMap.put("Type", type);// 上报类型
                    conditionMap.put("Script",(String) variableItem.get("script"));//上报脚本
                    propertyItem.put("ReportCondition",conditionMap);
                }
            }else {
                reportMode.put("Type","Custom");//没有勾选，默认为Custom
            }

            propertyItem.put("ReportMode",reportMode);//上报实体
            result.add(propertyItem);
        }
        return result;
    }
}
