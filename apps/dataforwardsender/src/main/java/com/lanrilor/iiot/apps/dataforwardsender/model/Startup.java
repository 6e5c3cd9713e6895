/*
 * Runs the sender's startup sequence. It first stores the run mode and replica name in the shared
 * DataForwardSenderConstant fields, then registers three sync models with the task scheduler, each
 * with one queue name. Next it loads the forwarding rules into the rule engine, hooks the
 * data-report processor to the forwarder factory, and finally initializes the factory with the
 * configured forward mode. The replica name is set before the sync models are registered because
 * WsSubscribeDataSync compares incoming websocket groups against it. Failures in rule loading and
 * factory initialization are logged rather than thrown, so startUp always returns normally once it
 * reaches those steps.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model;

import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.dataforwardsender.common.DataForwardSenderConstant;
import com.lanrilor.iiot.apps.dataforwardsender.utils.AppUtil;
import com.lanrilor.iiot.apps.dataforwardsender.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataforward_sender_startup", type = Model.ModelType.Data, displayName = "转发发送端启动模型")
public class Startup extends BaseModel<Startup> {


    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @MethodService(name = "startUp", description = "转发发送端启动")
    public void startUp(RecordSet rs) {
        // 获取部署方式
        DataForwardSenderConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        logger.info("建模服务-->当前部署方式：{}", DataForwardSenderConstant.DEPLOYMENT);
        // 获取当前服务副本名称
        DataForwardSenderConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
        // The check is case-insensitive and only looks for the substring: "DISTRIBUTED" keeps the
        // host name, while "SINGLE" makes every instance report itself as "server".
        if (!DataForwardSenderConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            // 非分布式部署固定为 server
            DataForwardSenderConstant.CURRENT_REPLICA_NAME = "server";
        }
        logger.info("转发发送端启动-->当前服务副本名称：{}", DataForwardSenderConstant.CURRENT_REPLICA_NAME);

        RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
        // 拉取系统配置内容到内存中
        logger.info("转发发送端启动-->系统配置同步开始");
        // Each call passes a sync model name, its "init" method and a single-element queue list.
        // These are the three message handlers ConfigUpdateAsync, ForwardRuleDataSync and
        // WsSubscribeDataSync, in that order.
        taskRs.call("realTimeTaskWithArgs", "iiot_dataforward_sender_config_async", "init", null, Collections.singletonList("iiot:queue:data:config_update"));
        // 转发规则同步
        taskRs.call("realTimeTaskWithArgs", "iiot_forward_rule_engine_datasync", "init", null, Collections.singletonList("iiot:queue:data:forward:rule_engine"));
        // websocket
        taskRs.call("realTimeTaskWithArgs", "iiot_dataservice_ws_subscribe_update_async", "init", null, Collections.singletonList("iiot:queue:data:ws_subscribe"));

        logger.info("转发发送端启动-->系统配置同步完成");

        // 初始化所有的转发规则引擎
        initAllForwardRuleEngine(rs);
        // thing's reported values go to the current forwarder, as alarms do
        rs.getMeta().get("iiot_datareport_processor").call("addAfterProcess", "iiot_dataforward_forwarder_factory", "forwardByCurrentForward");
        // 初始化转发发送器
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // The token is set on the configuration record set before getByKey is called on it.
        CommonUtils.setToken(configRs);
        try {
            String forwardMode = (String) configRs.call("getByKey", "forward_mode");
            // Both a null and an empty result fall back to the EMBEDDED mode key, so the factory
            // is never initialized with an empty mode.
            if (StringUtils.isEmpty(forwardMode)) {
                forwardMode = ForwardEnums.ForwardMode.EMBEDDED.getKey();
                logger.error("iiot_dataforward_sender_startup--> 未找到转发模式配置，使用默认模式{}", ForwardEnums.ForwardMode.EMBEDDED.getDescription());
            }
            // ConfigUpdateAsync.updateForwardMode makes this same init call when the forward_mode
            // setting later changes.
            rs.getMeta().get("iiot_dataforward_forwarder_factory").call("init", forwardMode);
        } catch (Exception e) {
            logger.error("iiot_dataforward_sender_startup-->初始化异常：", e);
        }
    }

    /**
     * 初始化转发缓存数据
     */
    private void initAllForwardRuleEngine(RecordSet rs) {
        // The code makes five independent loads, one for each of the MQTT, RabbitMQ, API and OPC
        // UA forward config models plus websocket. Each load has its own try block, so a failure
        // in one type is logged and the remaining types still load.
        RecordSet iiotForwardRuleEngine = rs.getMeta().get("iiot_forward_rule_engine");
        try {
            iiotForwardRuleEngine.call("LoadAllRuleFromForward", "iiot_forwardconfig_mqtt");
            logger.info("iiot_dataforward_sender_startup-->initAllForwardRuleEngine 初始化转发配置缓存数据iiot_forwardconfig_mqtt结束");
        } catch (Exception ex) {
            logger.error("iiot_dataforward_sender_startup-->initAllForwardRuleEngine iiot_forwardconfig_mqtt 初始化失败", ex);
        }
        try {
            iiotForwardRuleEngine.call("LoadAllRuleFromForward", "iiot_forwardconfig_rabbitmq");
            logger.info("iiot_dataforward_sender_startup-->initAllForwardRuleEngine 初始化转发配置缓存数据iiot_forwardconfig_rabbitmq结束");
        } catch (Exception ex) {
            logger.error("iiot_dataforward_sender_startup-->initAllForwardRuleEngine iiot_forwardconfig_rabbitmq 初始化失败", ex);
        }
        try {
            iiotForwardRuleEngine.call("LoadAllRuleFromForward", "iiot_dataservice_forwardconfig_api");
            logger.info("iiot_dataforward_sender_startup-->initAllForwardRuleEngine 初始化转发配置缓存数据iiot_dataservice_forwardconfig_api结束");
        } catch (Exception ex) {
            logger.error("iiot_dataforward_sender_startup-->initAllForwardRuleEngine iiot_dataservice_forwardconfig_api 初始化失败", ex);
        }
        try {
            iiotForwardRuleEngine.call("LoadAllRuleFromForward", "iiot_forwardconfig_opcua");
            logger.info("iiot_dataforward_sender_startup-->initAllForwardRuleEngine 初始化转发配置缓存数据iiot_forwardconfig_opcua结束");
        } catch (Exception ex) {
            logger.error("iiot_dataforward_sender_startup-->initAllForwardRuleEngine iiot_forwardconfig_opcua 初始化失败", ex);
        }
        try {
            // The websocket rules are loaded without a config model name, unlike the four forward
            // config types above.
            iiotForwardRuleEngine.call("LoadAllRuleFromWebsocket");
            logger.info("iiot_dataforward_sender_startup-->initAllForwardRuleEngine 初始化转发配置缓存数据websocket结束");
        } catch (Exception ex) {
            logger.error("iiot_dataforward_sender_startup-->initAllForwardRuleEngine websocket 初始化失败", ex);
        }
    }
}
