/*
 * Sets up and tears down the data fabric app. On startup it resolves the shared model handles into
 * static fields on FabricConstant and records the deployment mode, service name and replica name.
 * It then refreshes subscriptions and schedules the background queue and consumer tasks, and hooks
 * a callback into report processing. The stop event cancels TD batch consumption through a handle
 * that startUp sets, so stop depends on startUp having run first.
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

@Model(name = "iiot_data_fabric_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "数据编织启动")
public class Startup extends BaseModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    @MethodService(name = "startUp", description = "数据编织启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        // Each handle goes into a shared static field, so code elsewhere that reads
        // FabricConstant.Rs sees null until this event has run.
        FabricConstant.Rs.RS_REDIS = rs.getMeta().get("redis_utils", new String[]{});
        FabricConstant.Rs.RS_TIMESERIES_STORE = rs.getMeta().get("iiot_data_fabric_timeseries_store", new String[]{});
        FabricConstant.Rs.RS_REALTIME_STORE_AFTER_PROCESSOR=rs.getMeta().get("iiot_fabric_realtime_store_after_processor",new String[]{});
        FabricConstant.Rs.RS_TASK=rs.getMeta().get("iiot_task_scheduler",new String[]{});
        FabricConstant.Rs.RS_TD_BATCH_STORE=rs.getMeta().get("iiot_data_fabric_tdengine_batch_store",new String[]{});

        try {
            // The mode defaults to SINGLE when unset; any other value counts as a multi-instance
            // deployment.
            FabricConstant.DEPLOYMENT= ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            FabricConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            if (!"SINGLE".equals(FabricConstant.DEPLOYMENT)){
                // In a multi-instance deployment the service name comes from the ApiProxy model,
                // while the replica name stays as the host name set just above.
                FabricConstant.CURRENT_SERVICE_NAME=(String) rs.getMeta().get("ApiProxy",new String[]{}).call("getCurServiceName", new Object[0]);
            }else {
                FabricConstant.CURRENT_SERVICE_NAME="server";
                FabricConstant.CURRENT_REPLICA_NAME="server";
            }

            // A failure here is logged and swallowed on its own, so task registration still runs
            // even if the subscription refresh fails.
            try{
                FabricConstant.Rs.RS_REALTIME_STORE_AFTER_PROCESSOR.call("refreshSubInfo", new Object[0]);
            }catch (Exception e){
                LOGGER.error("数据编织，初始化订阅信息异常：",e);
            }
            // 配置消息事件
            FabricConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", new Object[]{
                    "iiot_fabric_model_update_async",
                    "init",
                    null,
                    Collections.singletonList("iiot:queue:data:fabric:realtime_sub")
            });
            // Configuration-update messages are handled by a second async task bound to its own
            // queue.
            FabricConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", new Object[]{
                    "iiot_data_fabric_config_async",
                    "init",
                    null,
                    Collections.singletonList("iiot:queue:data:config_update")
            });
            LOGGER.info("数据编织-->启动系统配置更新订阅完成");
            //处理消息队列
            //1.处理实时数据
            FabricConstant.Rs.RS_TASK.call("realTimeTask",new Object[]{"iiot_fabric_realtime_store_after_processor","consume",null});
            FabricConstant.Rs.RS_TASK.call("realTimeTask",new Object[]{"iiot_fabric_realtime_store_after_processor","historyConsume",null});
            //2.注册实时数据的回调
            RecordSet dataProcessRs = rs.getMeta().get("iiot_datareport_processor", new String[]{});//数据解析处理模型
            // Every processed report is now passed on to the store processor's addMessage.
            dataProcessRs.call("addAfterProcess", new Object[]{"iiot_fabric_realtime_store_after_processor","addMessage"});
        }catch (Exception e){
            // Any failure after the handles are resolved is only logged, so startup steps after
            // the failing one are skipped.
            LOGGER.error("数据编织，启动事件异常：",e);
        }
    }

    @MethodService(name = "stop", description = "数据编织应用关闭事件", auth = "stop")
    public void stop(RecordSet rs){
        LOGGER.info("数据编织-> -----------------stop事件-----------------");
        //取消TD批量存储的消费
        FabricConstant.Rs.RS_TD_BATCH_STORE.call("cancelConsume", new Object[0]);
    }

    public void appUpdate(RecordSet rs) {

    }

}
