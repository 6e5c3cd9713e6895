/*
 * Runs once at service start to set up the receiver side. It writes the deployment mode and
 * replica name into shared static fields of DataForwardReceiverConstant and makes sure the
 * configuration model's context carries a token. It then reads the forward_mode setting and passes
 * it to the receiver factory's initForwardMode, falling back to the embedded mode key when the
 * setting is empty.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model;

import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.dataforwardreceiver.common.DataForwardReceiverConstant;
import com.lanrilor.iiot.apps.dataforwardreceiver.utils.AppUtil;
import com.lanrilor.iiot.apps.dataforwardreceiver.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转发接收端启动类
 */
@Model(name = "iiot_dataforward_receiver_startup",
      type = Model.ModelType.Data,
      displayName = "转发接收端启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Exposed as the startUp service; the fields it sets are static, so a later call overwrites
     * them.
     */
    @MethodService(name = "startUp", description = "转发接收端启动")
    public void startUp(RecordSet rs) {
        // 插件部署方式
        DataForwardReceiverConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode","SINGLE");
        logger.info("建模服务-->当前部署方式：{}", DataForwardReceiverConstant.DEPLOYMENT);

        // 获取当前副本名称
        DataForwardReceiverConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
        // Any mode not containing "distributed" in any letter case, such as the default "SINGLE",
        // replaces the host name with the fixed name "server"; the host name is still looked up
        // first.
        if (!DataForwardReceiverConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            DataForwardReceiverConstant.CURRENT_REPLICA_NAME = "server";
        }
        logger.info("转发发送端启动-->当前服务副本名称：{}", DataForwardReceiverConstant.CURRENT_REPLICA_NAME);

        // 当前转发模式
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // Runs before getByKey so the configuration call finds a token in its context.
        CommonUtils.setToken(configRs);

        try {
            String forwardMode = (String)configRs.call("getByKey", "forward_mode");
            // A null or empty setting falls back to the embedded key; this is logged at error
            // level even though startup goes on.
            if (StringUtils.isEmpty(forwardMode)) {
                forwardMode = ForwardEnums.ForwardMode.EMBEDDED.getKey();
                logger.error("iiot_dataforward_receiver_startup--> 未找到转发模式配置，使用默认模式{}", ForwardEnums.ForwardMode.EMBEDDED.getDescription());
            }

            // The factory model receives the mode key and keeps the chosen mode in its own fields
            // for later receiver calls.
            RecordSet receiverFactoryRs = rs.getMeta().get("iiot_dataforward_receiver_factory");
            // 初始化转发接收工厂
            receiverFactoryRs.call("initForwardMode", forwardMode);
        } catch (Exception e) {
            // Failures from the configuration lookup or the factory are only logged, so startUp
            // returns normally and the factory may be left without a receiver for its mode.
            logger.error("iiot_dataforward_receiver_startup-->初始化异常：", e);
        }

    }


}
