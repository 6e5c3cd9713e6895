/*
 * Extends the thing-entity model with OPC UA connection settings, their address tags, and two
 * overridden operations. On update, the incoming values are logged with the password masked. Any
 * address tags are split off and batch-saved to the tag model, and the stored connection settings
 * are compared with the incoming ones before the parent update runs. When tags were saved or
 * settings changed, a pipe-separated message is published through the redis_utils model. Search
 * delegates to the parent and fills a blank protocol type with MQTT.
 */
package com.lanrilor.iiot.apps.accessopcua.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.accessopcua.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the same name as its parent, so these properties and overrides extend
 * iiot_thing_entity rather than defining a new model.
 */
@Model(name = "iiot_thing_entity", parent = "iiot_thing_entity",  type = Model.ModelType.Buss, isAutoLog = Bool.True, displayFormat = "{name}")
public class ThingEntityExt extends BaseModel<ThingEntityExt> {

    /**
     * ip
     */
    @Property(displayName = "主机IP", toolTips = "请输入主机IP")
    private String opcua_ip;

    /**
     * 端口
     */
    @Property(displayName = "端口", dataType = DataType.INTEGER, toolTips = "请输入端口")
    private Integer opcua_port;

    /**
     * 服务器名称
     */
    @Property(displayName = "服务器名称", toolTips = "请输入服务器名称")
    private String opcua_host_name;

    /**
     * 请求模式 poll主动拉 push订阅
     */
    @Property(displayName = "请求模式", defaultValue = "poll", toolTips = "请选择请求模式")
    @Selection(values = {@Option(label = "poll", value = "poll"), @Option(label = "push", value = "push")})
    private String opcua_request_type;

    /**
     * 安全策略
     */
    @Property(displayName = "安全策略", defaultValue = "None", toolTips = "请选择安全策略")
    @Selection(values = {@Option(label = "无", value = "None"),
            @Option(label = "Basic128Rsa15", value = "Basic128Rsa15"), @Option(label = "Basic256", value = "Basic256"),
            @Option(label = "Basic256Sha256", value = "Basic256Sha256"),
            @Option(label = "Aes128_Sha256_RsaOaep", value = "Aes128_Sha256_RsaOaep"),
            @Option(label = "Aes256_Sha256_RsaPss", value = "Aes256_Sha256_RsaPss")})
    private String opcua_security_policy;


    /**
     * 消息模式
     */
    @Property(displayName = "消息模式", defaultValue = "None", toolTips = "请选择消息模式")
    @Selection(values = {@Option(label = "无", value = "None"), @Option(label = "签名", value = "Sign"),
            @Option(label = "签名与加密", value = "Sign&Encrypt")})
    private String opcua_message_security_mode;

    /**
     * 登录方式
     */
    @Property(displayName = "登录方式", defaultValue = "Anonymous", toolTips = "请选择登录方式")
    @Selection(values = {@Option(label = "Anonymous", value = "Anonymous"), @Option(label = "User", value = "User"),
            @Option(label = "Certificate", value = "Certificate")})
    private String opcua_authentication_mode;

    /**
     * 用户名
     */
    @Property(displayName = "用户名", toolTips = "请输入用户名")
    private String opcua_username;

    /**
     * 密码
     */
    @Property(displayName = "密码", toolTips = "请输入密码")
    private String opcua_password;

    /**
     * 证书文件
     */
    @Property(displayName = "证书文件", dataType = DataType.FILE, toolTips = "请上传证书文件")
    private File opcua_certificate;

    /**
     * 证书私钥
     */
    @Property(displayName = "证书私钥", dataType = DataType.FILE, toolTips = "请上传证书私钥")
    private File opcua_private_key;

    /**
     * 连接超时时间
     */
    @Property(displayName = "连接超时(秒)", toolTips = "请输入连接超时(秒)", dataType = DataType.INTEGER,defaultValue = "30")
    @Validate.Min(1)
    @Validate.Max(30)
    private Integer opcua_connect_timeout;

    /**
     * 空闲会话超时时间
     */
    @Property(displayName = "空闲会话超时(分钟)", toolTips = "请输入空闲会话超时(分钟)", dataType = DataType.INTEGER,defaultValue = "20")
    @Validate.Min(1)
    @Validate.Max(20)
    private Integer opcua_session_timeout;

    /**
     * 重新连接间隔
     */
    @Property(displayName = "重新连接间隔(秒)", toolTips = "请输入重新连接间隔(秒)", dataType = DataType.INTEGER,defaultValue = "5")
    @Validate.Min(5)
    @Validate.Max(600)
    private Integer opcua_reconnect_interval;

    /**
     * Relates the entity to rows of iiot_thing_entity matched on id.
     */
    @OneToMany(targetModel = "iiot_thing_entity", targetProperty = "id")
    @Property(displayName = "协议配置")
    private List<Map<String, Object>> opcua_config;

    /**
     * Tag rows link back through EntityId, which update sets to the entity's own id before
     * batch-saving them.
     */
    @OneToMany(targetModel = "iiot_access_opcua_iotags", targetProperty = "EntityId")
    @Property(displayName = "地址配置")
    private List<Map<String, Object>> address_config;

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

    /**
     * 更新实体，地址配置或OPCUA配置有变更时通过redis发布实体更新消息
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Stays null unless values carries an address_config list.
        List<Map<String, Object>> addressConfigs = null;
        String entityId = rs.getId();

        // Built only for the log lines below and never written back, so masking the password here
        // leaves the value passed to the parent update untouched.
        Map<String, Object> opcuaConfigMap = new HashMap<>();
        opcuaConfigMap.put("opcua_ip", values.get("opcua_ip"));
        opcuaConfigMap.put("opcua_port", values.get("opcua_port"));
        opcuaConfigMap.put("opcua_host_name", values.get("opcua_host_name"));
        opcuaConfigMap.put("opcua_request_type", values.get("opcua_request_type"));
        opcuaConfigMap.put("opcua_security_policy", values.get("opcua_security_policy"));
        opcuaConfigMap.put("opcua_message_security_mode", values.get("opcua_message_security_mode"));
        opcuaConfigMap.put("opcua_authentication_mode", values.get("opcua_authentication_mode"));
        opcuaConfigMap.put("opcua_username", values.get("opcua_username"));
        //密码不写入日志
        opcuaConfigMap.put("opcua_password", values.get("opcua_password") == null ? null : "******");
        opcuaConfigMap.put("opcua_certificate", values.get("opcua_certificate"));
        opcuaConfigMap.put("opcua_private_key", values.get("opcua_private_key"));
        opcuaConfigMap.put("opcua_connect_timeout", values.get("opcua_connect_timeout"));
        opcuaConfigMap.put("opcua_session_timeout", values.get("opcua_session_timeout"));
        opcuaConfigMap.put("opcua_reconnect_interval", values.get("opcua_reconnect_interval"));
        opcuaConfigMap.put("id", values.get("id"));
        String msg = String.format("opcua接入服务-->接收到实体更新信息：ID：%s,OPCUA配置：%s", entityId, JSON.toJSONString(opcuaConfigMap));
        logger.info(msg);
        KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"),msg);

        // The list is taken out of values so the parent update never sees it, and the tags are
        // persisted separately through batchSave. A value of another type makes the cast fail,
        // which is logged, leaves addressConfigs null and skips the removal.
        try {
            addressConfigs = (List<Map<String, Object>>) values.get("address_config");
            values.remove("address_config");
        } catch (Exception e) {
            logger.error("opcua接入， update实体异常:{}", e);
        }
        // Saving tags alone sets status but not entityPayload, so a published flag of false means
        // only tags changed.
        boolean entityPayload = false; //实体信息是否有更改，true-有，false-无
        boolean status = false; //是否需要发送实体更新消息，true-是，false-否

        if (addressConfigs != null && addressConfigs.size() > 0) {
            for (Map<String, Object> map : addressConfigs) {
                // Each tag takes the entity's DeviceType from the incoming values, which is null
                // when this update does not include it, and is tied to the entity through
                // EntityId.
                map.put("DeviceType", values.get("DeviceType"));
                map.put("EntityId", entityId);
            }
            rs.getMeta().get("iiot_access_opcua_iotags").call("batchSave", addressConfigs);
            status = true;
        }
        // Reads the stored settings for this id with limit 1 and offset 0 before the parent update
        // runs; reading them afterwards would return the new values and hide every change.
        List<Map<String, Object>> oldEntityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin",
                com.lanrilor.snest.engine.rule.Filter.equal("id", entityId),
                        Arrays.asList("opcua_ip", "opcua_port", "opcua_host_name", "opcua_request_type", "opcua_security_policy", "opcua_message_security_mode", "opcua_authentication_mode", "opcua_username", "opcua_password", "opcua_certificate", "opcua_private_key", "opcua_connect_timeout", "opcua_session_timeout", "opcua_reconnect_interval"),
                        1, 0, "");
        // With no stored row there is no comparison, and status stays as tag saving left it.
        if (CollectionUtils.isNotEmpty(oldEntityList)) {
            Map<String, Object> oldEntityMap = oldEntityList.get(0);

            Map<String, Object> newEntityMap = new HashMap<>();
            getNewEntityMap(values, newEntityMap);

            // Map equality needs the same keys and values, so a key present in only one map counts
            // as a change. A setting missing from values is a null entry in the new map, so a
            // partial update compares against null.
            if (!oldEntityMap.equals(newEntityMap)) {
                status = true;
                entityPayload = true;
            }
        }


        // Runs after the tags are saved and the stored settings are read; at this point values no
        // longer holds address_config.
        RecordSet rspn = (RecordSet) rs.callSuper(ThingEntityExt.class, "update", values);

        if (status) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String message;
            // For entity 42 with changed settings the message is entity|update|42|true, and for
            // tags only it is entity|update|42|false.
            message = String.format("entity|update|%s|%s", entityId, entityPayload);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"),"opcua接入服务-->即将发送有状态实体更新信息："+message);
            // Published only after the parent update has returned.
            redis.call("publish", "iiot:queue:data:access_opcua", message);
        }

        // Returns the parent update's result whether or not a message was published.
        return rspn;
    }

    /**
     * 获取新的实体信息
     */
    private void getNewEntityMap(Map<String, Object> values, Map<String, Object> newEntityMap) {
        // Mirrors the fields requested by search_origin in update, plus id, so the two maps can be
        // compared with equals.
        newEntityMap.put("opcua_ip", values.get("opcua_ip"));
        newEntityMap.put("opcua_port", values.get("opcua_port"));
        newEntityMap.put("opcua_host_name", values.get("opcua_host_name"));
        newEntityMap.put("opcua_request_type", values.get("opcua_request_type"));
        newEntityMap.put("opcua_security_policy", values.get("opcua_security_policy"));
        newEntityMap.put("opcua_message_security_mode", values.get("opcua_message_security_mode"));
        newEntityMap.put("opcua_authentication_mode", values.get("opcua_authentication_mode"));
        newEntityMap.put("opcua_username", values.get("opcua_username"));
        // Unlike the log copy, the real password is kept so that a password change on its own is
        // detected.
        newEntityMap.put("opcua_password", values.get("opcua_password"));
        newEntityMap.put("opcua_certificate", values.get("opcua_certificate"));
        newEntityMap.put("opcua_private_key", values.get("opcua_private_key"));
        newEntityMap.put("opcua_connect_timeout", values.get("opcua_connect_timeout"));
        newEntityMap.put("opcua_session_timeout", values.get("opcua_session_timeout"));
        newEntityMap.put("opcua_reconnect_interval", values.get("opcua_reconnect_interval"));
        newEntityMap.put("id", values.get("id"));
    }

    /**
     * Passes every argument through to the parent search unchanged and only post-processes the
     * rows.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        //调用父model的search方法进行查询
        List<Map<String,Object>> result = (List<Map<String, Object>>) rs.callSuper(ThingEntityExt.class, "search", filter, properties, limit, offset, order);

        // Callers always receive a list, which is empty when the parent returns null.
        if (result == null) {
            result = new ArrayList<>();
        }
        try {
            for (Map<String, Object> resultItem : result) {
                // Only rows that already contain the protocol_type key are touched, and a null or
                // whitespace-only value becomes MQTT. A non-String value throws inside the loop;
                // the exception is logged and the remaining rows are left as they are.
                if(resultItem.containsKey("protocol_type")){
                    if(StringUtils.isBlank((String) resultItem.get("protocol_type"))){
                        resultItem.put("protocol_type","MQTT"); //为空时默认MQTT
                    }
                }
            }
        } catch (Exception e) {
            logger.error("access-opuca拓展的iiot_thing_entityde search方法异常",e);
        }

        // Rows are changed in place, so a non-null parent result is returned as the same list.
        return result;
    }
}
