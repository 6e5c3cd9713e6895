/*
 * Runs the aggregation service's startup in a fixed order. It subscribes the rule queue
 * asynchronously, builds the aggregation models synchronously, then starts the history backfill
 * asynchronously. Any exception aborts the remaining steps and reports a failed startup status
 * instead of rethrowing.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.lanrilor.iiot.apps.aggregation.common.CommonUtils;
import com.lanrilor.iiot.apps.aggregation.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_aggregation_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "数据聚合管理")
public class Startup extends BaseModel<Startup> {

     private final static Logger logger = LoggerFactory.getLogger(Startup.class);
     /**
      * Shared by every call and set only on the first startUp, so later calls reuse the first log
      * model's RecordSet.
      */
     private static RecordSet logRs = null;

     @SuppressWarnings("unchecked")
     @MethodService(name = "startUp", description = "聚合规则事件", auth = "startUp")
     public void startUp(RecordSet rs) {
          try {
               // 物模型设置Meta，让模型使用其他模型不抛attribute null错
               CommonUtils.setMetaIfNull();
               if (logRs == null) {
                    logRs = rs.getMeta().get("iiot_log_loki");
               }
               // 第一步 - 初始化聚合规则队列
               logger.info("设备服务-->开始订阅聚合规则队列");
               // callAsync means startup does not wait for the queue subscription to finish before
               // building models.
               rs.getMeta().get("iiot_agg_rule_async").callAsync("init", Collections.singletonList("iiot:queue:data:agg_rule"));
               logger.info("设备服务-->启动聚合规则同步完成");

               // 第二步 - 初始化聚合模型
               logger.info("设备服务-->开始初始化聚合模型");
               // This synchronous call must finish before the backfill below is queued, since
               // backfill relies on the aggregation models existing.
               rs.getMeta().get("iiot_aggregation_rule").call("initAggModels");
               // 第三步 - 回补数据
               rs.getMeta().get("iiot_aggregation_rule").callAsync("execAllHistoryData");
               // Written once the backfill has been queued, not when it completes.
               KeyLogUtils.info(logRs, "应用历史库回补-->启动完成");
          } catch (Exception e) {
               // The exception message is passed to the monitor as the failure detail alongside
               // the fixed status text.
               logger.error("数据聚合服务-->启动事件异常", e);
               rs.getMeta().get("iiot_thing_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
          }
     }
}
