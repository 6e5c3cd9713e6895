/*
 * Handles the application startup event for aggregation. It looks up the log model once and caches
 * it in a static field, then hands the aggregation-rule queue name to the async sync model's init.
 * It then initialises the aggregation models and starts the history back-fill for all rules. Any
 * exception thrown on this path is logged and reported to the monitor model as a failed startup.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.lanrilor.iiot.apps.aggregation.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用启动事件处理，
 * 启动聚合规则同步并初始化聚合模型
 */
@Model(name = "iiot_aggregation_startup",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "数据聚合管理"
)
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * Static, so it is shared by every instance and call; it is filled by the first startUp and
     * reused afterwards.
     */
    private static RecordSet logRs = null;

    /**
     * 聚合起动事件
     */
    @MethodService(name = "startUp", description="聚合规则事件", auth = "startUp")
    public void startUp(RecordSet rs){
        try {
            // Only the first call looks the log model up; later calls keep the record set cached
            // from that first call.
            if(logRs == null)
                logRs = rs.getMeta().get("iiot_log_loki");
            logger.info("设备服务-->开始订阅聚合规则队列");

            //将聚合规则队列交给异步模型进行初始化
            final RecordSet instance2 = rs.getMeta().get("iiot_agg_rule_async");
            // The queue name is passed as a single-element list to init on the async sync model.
            instance2.callAsync("init", Collections.singletonList("iiot:queue:data:agg_rule"));
            logger.info("设备服务-->启动聚合规则同步完成");

            //初始化聚合模型
            logger.info("设备服务-->开始初始化聚合模型");
            final RecordSet instance1 = rs.getMeta().get("iiot_aggregation_rule");
            // initAggModels is invoked with call, and execAllHistoryData is only started after it
            // returns, so the back-fill begins once the models are initialised.
            instance1.call("initAggModels");
            //执行所有聚合的历史数据回补
            instance1.callAsync("execAllHistoryData");
            KeyLogUtils.info(logRs, "应用历史库回补-->启动完成");
        } catch (Exception e) {
            logger.error("数据聚合服务-->启动事件异常", e);
            // The failure text sent to the monitor is the exception message.
            rs.getMeta().get("iiot_thing_monitor")
                    .call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }
}
