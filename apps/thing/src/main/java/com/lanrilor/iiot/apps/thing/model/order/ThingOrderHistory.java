/*
 * Stores one execution record per order run on an entity and handles what happens when a running
 * record times out. updateResultTimeout is the entry point: it asks dealRetryonFailure whether the
 * entity's order settings allow another attempt, and if not, it can also mark the parent record
 * (found through parent_seq) as failed. dealRetryonFailure reads the retry settings and counter
 * from the iiot_entity_order model. When a retry is due, addTaskDelay registers a delayed
 * retryExecuteOrderAction job with the iiot_task_scheduler model.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order_history", displayName = "指令执行历史")
public class ThingOrderHistory extends Model {

    //------------------------------------------------- 字段定义 -------------------------------------------------

    static Property seq = Property.String().displayName("seq").isDbIndex();

    /**
     * Holds the seq of the parent record; updateResultTimeout searches by seq with this value to
     * find the parent history.
     */
    static Property parent_seq = Property.String().displayName("父级seq").isDbIndex();

    static Property order_id = Property.ManyToOne("iiot_thing_order").displayName("所属指令").isRequired();

    static Property entity_id = Property.ManyToOne("iiot_thing_entity").displayName("所属实体").isRequired();

    /**
     * Stored with millisecond precision, matching the .SSS in the date format.
     */
    static Property trigger_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("执行时间").isRequired();

    static Property order_name = Property.String().displayName("指令名称").isRequired();

    /**
     * The LinkedHashMap keeps the options in the order they are put.
     */
    static Property trigger_mode = Property.Enum().displayName("触发方式").values(new LinkedHashMap<String, String>() {{
        put("console", "控制台");
        put("mqtt", "MQTT");
        put("api", "API");
    }}).isRequired();

    static Property trigger_policy = Property.String().displayName("触发策略");

    static Property order_type = Property.Enum().displayName("指令类型").values(new LinkedHashMap<String, String>() {{
        put("1", "标准指令");
        put("2", "属性点写值");
        put("3", "自定义命令");
        put("4", "指标计算");
        put("5", "组合指令");
    }}).isRequired();

    static Property operation = Property.String().displayName("操作").isRequired();

    static Property send_message = Property.String().length(1024).displayName("发送消息内容");

    /**
     * The code here reads or writes the states 执行中 (running), 执行超时 (timed out) and 执行失败 (failed).
     */
    static Property execute_result = Property.String().displayName("执行结果").isRequired();

    static Property execute_message = Property.Text().displayName("应答结果");

    static Property timeout = Property.DateTime().displayName("超时时间");

    static Property computed_value = Property.String().displayName("计算值"); // 指标计算的结果

    private static final Logger logger = LoggerFactory.getLogger(ThingOrderHistory.class);

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(final RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }

    /**
     * Expects exactly one record; otherwise it logs and returns without changing anything. Only
     * records still marked 执行中 are touched, so calling it again on a record that has already timed
     * out does nothing.
     */
    public void updateResultTimeout(final RecordSet rs) {
        if(Objects.isNull(rs) || rs.size() != 1){
            logger.error("指令执行历史更新失败：更新参数期望单一记录");
            return;
        }
        if(!"执行中".equals(rs.getStr("execute_result"))){
            return;
        }
        // 检查是否启用执行失败重试
        boolean retryonFailure = dealRetryonFailure(rs);
        // The parent is only considered when this record will not be retried; a pending retry
        // leaves the parent untouched.
        if(!retryonFailure){
            // 联动父指令, 检查是否需要重试, 需要重试仍为执行中的状态, 反之置执行失败
            String parentSeq = rs.getStr("parent_seq");
            if(StringUtils.isNotBlank(parentSeq)){
                // Only the first record whose seq equals parent_seq is used.
                List<Map<String, Object>> parentOrderHistory = rs.search(Filter.equal("seq", parentSeq), Collections.singletonList("*"), 1, 0, "");
                if(!Objects.isNull(parentOrderHistory) && !parentOrderHistory.isEmpty()){
                    Map<String, Object> parentOrderHistoryMap = parentOrderHistory.get(0);
                    String parentHistoryId = (String) parentOrderHistoryMap.get("id");
                    RecordSet parentOrderHistoryRs = rs.browse(parentHistoryId);
                    // The parent gets its own retry check. If it has retries left, it stays as it
                    // is and a retry is scheduled for it instead of marking it failed.
                    boolean parentRetryonFailure = dealRetryonFailure(parentOrderHistoryRs);
                    if(!parentRetryonFailure){
                        String executeMessage = String.format("指令【%s】执行超时", rs.getStr("order_name"));
                        parentOrderHistoryRs.update(new HashMap<String, Object>() {{
                            put("execute_result", "执行失败");
                            put("execute_message", executeMessage);
                        }});
                    }
                }
            }
        }

        // Runs whether or not a retry was scheduled, so the current record always ends as 执行超时; a
        // retry runs the order again through the scheduled job.
        rs.update(new HashMap<String, Object>() {{
            put("execute_result", "执行超时");
        }});
        // Closes the business data access tied to this record set's meta once the updates are
        // done.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

    /**
     * Returns true only when a retry was scheduled. Any exception inside the try is logged and
     * gives false, including the 'record not found' UserException and a failing scheduler call.
     * The single-record check sits before the try, so that error reaches the caller.
     */
    public boolean dealRetryonFailure(final RecordSet rs) {
        // 这里要传过来执行中的历史数据
        if(Objects.isNull(rs) || rs.size() != 1){
            throw new UserException("处理指令高级设置中-失败重试,参数期望单一记录");
        }
        boolean retryonFailure = false;
        try{
            // Set on the shared meta before the search; order_id and entity_id are then cast to
            // String.
            rs.getMeta().addArgument("useDisplayForModel", false);
            List<Map<String, Object>> orderHistoryMapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, "");
            if(Objects.isNull(orderHistoryMapList) || orderHistoryMapList.isEmpty()){
                throw new UserException(String.format("未找到指令历史执行记录，id为：%s", rs.getId()));
            }
            RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
            // 提取指令及实体ID
            Map<String, Object> orderHistoryMap = orderHistoryMapList.get(0);
            String orderId = (String) orderHistoryMap.get("order_id");
            String entityId = (String) orderHistoryMap.get("entity_id");

            // Fetches the entity-order link rows for this order and entity; only the first row is
            // used, and no row means no retry.
            List<Map<String, Object>> orderEntityMapList = (List) entityOrderRs.call("getOrderByEntity", orderId, entityId);
            if(Objects.isNull(orderEntityMapList) || orderEntityMapList.isEmpty()){
                return retryonFailure;
            }
            Map<String, Object> orderEntity = orderEntityMapList.get(0);
            ThingOrder.AdvancedSetting extendInfo = null;
            String extendInfoStr = (String) orderEntity.get("extend_info");
            if(StringUtils.isNotBlank(extendInfoStr)){
                extendInfo = JSON.parseObject(extendInfoStr, ThingOrder.AdvancedSetting.class);
            }
            // Retry needs parsed settings, the retry flag on, and a retry_count above zero.
            // Example: retry_count 3 and current_retry_count 1 schedules a retry, while
            // current_retry_count 3 resets the counter to 0.
            if(!Objects.isNull(extendInfo) && extendInfo.need_retryon_failure && extendInfo.retry_count > 0){
                String entityOrderId = (String) orderEntity.get("entity_order_id");
                Integer currentRetryCount = (Integer) orderEntity.get("current_retry_count");
                if(currentRetryCount < extendInfo.retry_count){
                    retryonFailure = true;
                    // 需要重试并且次数满足
                    addTaskDelay(rs, orderId, entityId, extendInfo, entityOrderId);
                }else {
                    // 所有重试均失败, 恢复计数数值
                    orderEntity.put("current_retry_count", 0);
                    // Saves the reset counter so a later failure cycle starts again from zero.
                    entityOrderRs.browse((String) orderEntity.get("entity_order_id")).update(new HashMap<String, Object>() {{
                        put("current_retry_count", 0);
                        put("entity_id", entityId);
                        put("order_id", orderEntity.get("id"));
                    }});
                }
            }
        }catch (Exception e){
            logger.error("处理指令高级设置中-失败重试失败：" + e);
        }
        return retryonFailure;
    }

    // Timer delay, maximum three minutes
    private void addTaskDelay(RecordSet rs, String orderId, String entityId, ThingOrder.AdvancedSetting extendInfo, String entityOrderId) {
        // The job name includes orderId and entityId, so each order/entity pair has its own name.
        String jobName = String.format("iiot_thing_order.retryExecuteOrderAction.%s.%s", orderId, entityId);
        // retry_interval is in seconds. Above 180 the wait is split: the job fires after three
        // minutes and passes the remaining seconds as delaySecond. Example: an interval of 600
        // gives a 180000 ms delay and delaySecond 420.
        if(extendInfo.retry_interval>180){
            // The planned retry time (now plus the whole interval in milliseconds) is saved on the
            // entity-order record.
            long nextTs = System.currentTimeMillis() + extendInfo.retry_interval*1000;
            RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
            entityOrderRs.browse(entityOrderId).update(new HashMap<String, Object>() {{
                put("next_execute_ts", nextTs);
                put("entity_id", entityId);
                put("order_id", orderId);
            }});

            Map<String, Object> args = new HashMap<>();
            args.put("id", orderId);
            args.put("entityId", entityId);
            args.put("delaySecond", extendInfo.retry_interval - 180);

            String job = "iiot_task_scheduler";
            RecordSet jobRs = rs.getMeta().get(job);
            // The delay argument is in milliseconds; 3 * 60 * 1000 is the three-minute cap.
            jobRs.call("delay_with_args", jobName, "iiot_thing_order","retryExecuteOrderAction", args, 3 * 60 * 1000, null);
        }else {
            Map<String, Object> args = new HashMap<>();
            args.put("id", orderId);
            args.put("entityId", entityId);
            String job = "iiot_task_scheduler";
            RecordSet jobRs = rs.getMeta().get(job);
            // For 180 seconds or less the whole interval is the delay, e.g. 30 becomes 30000 ms,
            // and no next_execute_ts or delaySecond is set.
            jobRs.call("delay_with_args", jobName,"iiot_thing_order","retryExecuteOrderAction", args, 1000*extendInfo.retry_interval, null);
        }

    }
}
