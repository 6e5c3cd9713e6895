/*
 * Keeps one redundancy configuration per thing entity, keyed by EntityId, and renders it as JSON
 * for the device. getConfig returns the stored row, or a default map when none exists. save
 * inserts or updates that row. getRddcJson maps the flat row into a nested RddcEntity: it turns
 * the IOLink and TagServer flags into service names and converts timeouts from seconds to
 * milliseconds.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.config.common.RddcEntity;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_smdc_rddc",
        displayName = "SMDC冗余配置",
        isAutoLog = Bool.True,
        type = SDK.Model.ModelType.Buss)
public class SmdcRddc extends Model {

    /**
     * This value is the key that getConfig and save search on, so it should identify a single
     * record.
     */
    static Property EntityId = Property.String()
            .displayName("物实体id")
            .tooltips("请输入物实体id")
            .length(128)
            .isDbIndex()
            .isRequired();

    static Property Enabled = Property.Boolean()
            .displayName("是否工程冗余")
            .tooltips("标记是否为工程冗余")
            .defaultValue(false);

    static Property LocalIp = Property.String()
            .displayName("本地地址IP")
            .tooltips("请输入本地地址IP")
            .length(15);

    /**
     * The 1–65535 range and default 7672 match the value getDefaultConfig returns.
     */
    static Property LocalPort = Property.Integer()
            .displayName("端口")
            .tooltips("请输入端口号")
            .minValue(1).maxValue(65535)
            .defaultValue(7672);

    static Property RemoteIp = Property.String()
            .displayName("远程地址IP")
            .tooltips("请输入远程地址IP")
            .length(15);
    static Property RemotePort = Property.Integer()
            .displayName("远程端口")
            .tooltips("请输入远程端口号")
            .minValue(1).maxValue(65535)
            .defaultValue(7672);
    /**
     * Stored in seconds; getRddcJson multiplies by 1000, so the default of 5 becomes 5000.
     */
    static Property ConnectionTimeout = Property.Integer().displayName("连接超时时间（秒）")
            .tooltips("请输入连接超时时间")
            .defaultValue(5);

    static Property OperationTimeout = Property.Integer().displayName("操作超时时间（秒）")
            .tooltips("请输入操作超时时间")
            .defaultValue(30);
    static Property DefaultPrimary = Property.Boolean()
            .displayName("默认为工作状态")
            .tooltips("服务是否默认为工作状态")
            .defaultValue(false);
    static Property CanTwoPrimaryServices = Property.Boolean()
            .displayName("当无法确定时允许当前主机为工作状态")
            .tooltips("当无法确定时是否允许当前主机为工作状态")
            .defaultValue(false);
    static Property ClockSync = Property.Boolean()
            .displayName("时钟同步服务")
            .tooltips("服务是否为时钟同步服务")
            .defaultValue(false);
    /**
     * When true, getRddcJson adds "IOLink" to the provided service list; TagServer works the same
     * way.
     */
    static Property IOLink = Property.Boolean()
            .displayName("设备通讯")
            .tooltips("服务是否涉及设备通讯")
            .defaultValue(false);
    static Property TagServer = Property.Boolean()
            .displayName("变量词典")
            .tooltips("服务是否为变量词典")
            .defaultValue(false);


    @SDK.MethodService(description = "查询冗余配置")
    public Map<String, Object> getConfig(RecordSet rs, String EntityId) {

        // The search is limited to one row, so only the first match is returned.
        List<Map<String, Object>> searchResult = rs.search(Filter.equal("EntityId", EntityId), Collections.singletonList("*"),1,0,null);
        if (CollectionUtils.isEmpty(searchResult)) {
            // 如果记录不存在，返回默认记录
            return getDefaultConfig(EntityId);
        }
        else {
            return searchResult.get(0);
        }
    }

    @SDK.MethodService(description = "保存冗余配置")
    public boolean save(RecordSet rs, String EntityId, Map<String, Object> values) {
        // The caller's map is modified, and any EntityId inside it is overwritten, so a save
        // cannot move a record to another entity.
        values.put("EntityId", EntityId);
        List<Map<String, Object>> searchResult = rs.search(Filter.equal("EntityId", EntityId), Collections.singletonList("*"),1,0,null);
        if(CollectionUtils.isEmpty(searchResult)){
            rs.create(values);
        }else {
            // The existing row is updated through its id; both branches return true.
            String id = MapUtils.getString(searchResult.get(0), "id");
            rs.browse(id).update(values);
        }
        return true;
    }

    /**
     * These values match the defaultValue settings declared on the properties above, so an unsaved
     * entity reads the same as a fresh record.
     */
    private Map<String, Object> getDefaultConfig(String EntityId) {
        return new HashMap<String, Object>() {
            {
                put("EntityId", EntityId);
                put("Enabled", false);
                put("LocalIp", "");
                put("LocalPort", 7672);
                put("RemoteIp", "");
                put("RemotePort", 7672);
                put("ConnectionTimeout", 5);
                put("OperationTimeout", 30);
                put("DefaultPrimary", false);
                put("CanTwoPrimaryServices", false);
                put("ClockSync", false);
                put("IOLink", false);
                put("TagServer", false);
            }
        };
    }

    public String getRddcJson(RecordSet rs,String EntityId){
        Map<String,Object> config = getConfig(rs,EntityId);
        RddcEntity rddc = new RddcEntity();
        // MapUtils getBooleanValue and getIntValue yield false or 0 for missing or non-convertible
        // entries, so absent settings never throw here.
        rddc.Enabled = MapUtils.getBooleanValue(config,"Enabled");
        if(MapUtils.getBooleanValue(config,"IOLink")){
            rddc.ProvidedServices.Services.add("IOLink");
        }
        if(MapUtils.getBooleanValue(config,"TagServer")){
            rddc.ProvidedServices.Services.add("TagServer");
        }
        rddc.ProvidedServices.ClockSync.Enabled = MapUtils.getBooleanValue(config,"ClockSync");
        rddc.ProvidedServices.DefaultPrimary = MapUtils.getBooleanValue(config,"DefaultPrimary");
        rddc.ProvidedServices.CanTwoPrimaryServices = MapUtils.getBooleanValue(config,"CanTwoPrimaryServices");
        rddc.Communication.ConnectTimeout = MapUtils.getIntValue(config,"ConnectionTimeout")*1000;
        rddc.Communication.OperationTimeout = MapUtils.getIntValue(config,"OperationTimeout")*1000;
        // A blank IP leaves the list empty instead of adding an empty string.
        if(StringUtils.isNotBlank(MapUtils.getString(config,"LocalIp"))){
            rddc.Communication.Local.IPs.add(MapUtils.getString(config,"LocalIp"));
        }
        rddc.Communication.Local.Port = MapUtils.getIntValue(config,"LocalPort");
        if(StringUtils.isNotBlank(MapUtils.getString(config,"RemoteIp"))){
            rddc.Communication.Remote.IPs.add(MapUtils.getString(config,"RemoteIp"));
        }
        rddc.Communication.Remote.Port = MapUtils.getIntValue(config,"RemotePort");
        return JSON.toJSONString(rddc);
    }


}
