/*
 * Handles the data fabric's start and stop events. startUp first caches record sets for Redis,
 * time-series storage, the realtime after-processor, the task scheduler, TDengine batch storage
 * and logging into static FabricConstant fields. It then sets service and replica names from the
 * run mode and starts subscriptions, queue consumers, after-process hooks and the batch store's
 * Redis consumers. stop cancels consumption through the batch store record set that startUp
 * cached, so it depends on startUp having run first.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.lanrilor.iiot.apps.datafabric.common.AppUtil;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据编织启动事件
 **/
@Model(name = "iiot_data_fabric_startup", parent = "iiot_cache_model",type = Model.ModelType.Data,displayName = "数据编织启动")
public class Startup extends BaseModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    @MethodService(name = "startUp", description = "数据编织启动事件", auth = "startUp")
    public void startUp(RecordSet rs){
        // These assignments sit outside the try, so they are in place even when a later startup
        // step fails.
        FabricConstant.Rs.RS_REDIS = rs.getMeta().get("redis_utils");
        FabricConstant.Rs.RS_TIMESERIES_STORE = rs.getMeta().get("iiot_data_fabric_timeseries_store");
        FabricConstant.Rs.RS_REALTIME_STORE_AFTER_PROCESSOR = rs.getMeta().get("iiot_fabric_realtime_store_after_processor");
        FabricConstant.Rs.RS_TASK = rs.getMeta().get("iiot_task_scheduler");
        FabricConstant.Rs.RS_TD_BATCH_STORE = rs.getMeta().get("iiot_data_fabric_tdengine_batch_store");
        // 记录日志
        FabricConstant.Rs.RS_LOG = rs.getMeta().get("iiot_log_loki");

        //单容器部署还是常规部署
        try {
            // Run mode defaults to SINGLE, where service and replica names are both set to server;
            // otherwise the service name comes from ApiProxy and the replica name is the host
            // name.
            FabricConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            FabricConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            if (!"SINGLE".equals(FabricConstant.DEPLOYMENT)) {
                FabricConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                FabricConstant.CURRENT_SERVICE_NAME = "server";
                FabricConstant.CURRENT_REPLICA_NAME = "server";
            }

            //刷新本地订阅信息
            try {
                // A failed subscription refresh is only logged, and startup continues with the
                // remaining steps.
                FabricConstant.Rs.RS_REALTIME_STORE_AFTER_PROCESSOR.call("refreshSubInfo");
            } catch (Exception e) {
                LOGGER.error("数据编织，初始化订阅信息异常：",e);
            }

            // Starts init on iiot_fabric_model_update_async as a realtime task, with the realtime
            // subscription queue name as its single argument.
            FabricConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_fabric_model_update_async", "init", null,Collections.singletonList("iiot:queue:data:fabric:realtime_sub"));

            //订阅系统配置更新信息
            FabricConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_data_fabric_config_async", "init", null,Collections.singletonList("iiot:queue:data:config_update"));
            LOGGER.info("数据编织-->启动系统配置更新订阅完成");

            //消费历史值/实时值队列
            FabricConstant.Rs.RS_TASK.call("realTimeTask", "iiot_fabric_realtime_store_after_processor", "consume", null);
            FabricConstant.Rs.RS_TASK.call("realTimeTask", "iiot_fabric_realtime_store_after_processor", "historyConsume", null);

            //配置数据接收组件
            RecordSet dataProcessRs = rs.getMeta().get("iiot_datareport_processor");
            // Registers the after-processor's addMessage on the report processor and its
            // addToHistoryMessageQueue on the history tag value model.
            dataProcessRs.call("addAfterProcess", "iiot_fabric_realtime_store_after_processor", "addMessage");
            RecordSet historyDataProcessRs = rs.getMeta().get("iiot_thing_entity_history_tagvalue");
            historyDataProcessRs.call("addAfterProcess", "iiot_fabric_realtime_store_after_processor", "addToHistoryMessageQueue");

            FabricConstant.Rs.RS_TD_BATCH_STORE.call("initMakeUpConsumerWithRedis");

            //失败补偿机制
            FabricConstant.Rs.RS_TD_BATCH_STORE.call("initMakeUpErrorConsumerWithRedis");

        } catch (Exception e) {
            // Any failure in the steps above is logged and the rest are skipped; startUp itself
            // does not throw from them.
            LOGGER.error("数据编织，启动事件异常：",e);
        }
    }

    public void appUpdate(RecordSet rs) {

    }

    @MethodService(name = "stop", description = "数据编织应用关闭事件", auth = "stop")
    public void stop(RecordSet rs){
        LOGGER.info("数据编织->" + " -----------------stop事件-----------------");
        // Uses RS_TD_BATCH_STORE as assigned by startUp.
        FabricConstant.Rs.RS_TD_BATCH_STORE.call("cancelConsume");
    }
}
