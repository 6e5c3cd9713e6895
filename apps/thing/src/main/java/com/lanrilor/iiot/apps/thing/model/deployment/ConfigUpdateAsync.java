/*
 * Applies a changed configuration value to running components by rebuilding, resizing or
 * restarting them. A message of the form key|old|new goes first to analysisMessageFlag, which maps
 * the key to the name of one handler method in this class. Each handler takes the same RecordSet
 * and message, splits the message again and returns early when the old and new text are equal.
 * Every handler except updateWebsocketServer then warns and stops on a negative new value. The
 * handlers share no fields: they read live consumer counts and related settings from other models,
 * looked up through rs.getMeta(), on every call.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Declared as a data model named iiot_thing_config_async with iiot_base_deployment as parent; each
 * name returned by analysisMessageFlag is a public method of this class taking (RecordSet,
 * String).
 */
@SDK.Model(name = "iiot_thing_config_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends Model {

    /**
     * 解析消息数据，判断修改是哪个配置，需要修改哪个配置
     * @param message 形如 "websocket_server.protocol_type|ws|wss"，即 配置键|旧值|新值
     * @return 处理该配置的方法名，未知配置返回空串
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        // Splits on a literal pipe, so "websocket_server.port|8080|8081" gives
        // ["websocket_server.port", "8080", "8081"]; only element 0 is read here, so a message
        // with no pipe still reaches the switch with its whole text as the key.
        String[] arrays = message.split("\\|");
        // A switch on a String compares with equals, so keys must match exactly, including case;
        // the three websocket server keys share one handler.
        switch (arrays[0]){
            case "websocket_server.protocol_type":
            case "websocket_server.port":
            case "websocket_server.route":
                return "updateWebsocketServer";
            case "websocket_server.thread_num":
                return "updateWebsocketThreadNum";
            case "process.thread_num":
                return "updateRealtimeDataConsumer";
            case "datareport_processor.thread_num":
                return "updateDataReportConsumer";
            case "redis.maxbatch":
                return "updateRedisMaxbatch";
            case "redis.interval":
                return "updateRedisInterval";
            case "tagvalue.async.interval":
                return "updateTagValueAsyncInterval";
            case "store.maxbatch":
                return "updateStoreMaxBatch";
            case "store.double.interval":
                return "updateStoreDoubleInterval";
            case "store.string.interval":
                return "updateStoreStringInterval";
            case "store.int.interval":
                return "updateStoreIntegerInterval";
            case "store.boolean.interval":
                return "updateStoreBooleanInterval";
            case "store.double.thread":
                return "updateStoreDoubleThread";
            case "store.string.thread":
                return "updateStoreStringThread";
            case "store.int.thread":
                return "updateStoreIntegerThread";
            case "store.boolean.thread":
                return "updateStoreBooleanThread";
            // An unknown key yields the empty string, not null.
            default: return "";
        }
    }

    public void updateWebsocketServer(RecordSet rs, String message){
        // Each handler reads indexes 1 and 2, so a message with fewer than three parts throws
        // ArrayIndexOutOfBoundsException; split drops trailing empty strings, so "key|old|" also
        // has only two parts.
        String[] arrays = message.split("\\|");
        // The comparison is on raw text, so "8080" and "08080" count as a change and cause a
        // restart.
        if(arrays[1].equals(arrays[2])) return;

        // The restart stops the websocket on the startup record with id thing, then schedules
        // initWebSocket through the task scheduler rather than calling it directly; no old or new
        // value is passed along.
        RecordSet thingStartup = rs.getMeta().get("iiot_thing_startup").browse("thing");
        //停止websocket服务
        thingStartup.call("stopWebSocket");
        //启动websocket服务
        rs.getMeta().get("iiot_task_scheduler").call("realTimeTask", "iiot_thing_startup", "initWebSocket", new HashMap<String, Object>(){{
            // The double-brace initialiser builds an anonymous HashMap subclass holding the job
            // options, with browseIds set to the same id browsed above.
            put("jobRank", 1);
            put("browseIds", "thing");
        }});
    }

    public void updateWebsocketThreadNum(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // A non-numeric new value makes parseInt throw NumberFormatException before anything is
        // stopped; zero passes the check below.
        int newThreadNum = Integer.parseInt(arrays[2]);

        if(newThreadNum < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"websocket_server.thread_num"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        // The parsed count is used only for the check; the server is then restarted exactly as in
        // updateWebsocketServer.
        RecordSet thingStartup = rs.getMeta().get("iiot_thing_startup").browse("thing");
        //停止websocket服务
        thingStartup.call("stopWebSocket");
        //启动websocket服务
        rs.getMeta().get("iiot_task_scheduler").call("realTimeTask", "iiot_thing_startup", "initWebSocket", new HashMap<String, Object>(){{
            put("jobRank", 1);
            put("browseIds", "thing");
        }});
    }

    public void updateDataReportConsumer(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // A non-numeric value throws NumberFormatException here; zero passes the check and can
        // remove every consumer.
        int newConsumerCount = Integer.parseInt(arrays[2]);//新的线程数
        if(newConsumerCount < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"datareport_processor.thread_num"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }

        //当前线程数
        int currentConsumerCount = (int)rs.getMeta().get("iiot_datareport_processor").call("getConsumerCount");
        // The change is applied as a difference from the live count, not from the old value in the
        // message: with 4 running and a new value of 6, addConsumer gets 2; with 3, removeConsumer
        // gets 1; equal counts reach removeConsumer with 0.
        if(newConsumerCount > currentConsumerCount) {
            rs.getMeta().get("iiot_datareport_processor").call("addConsumer", (newConsumerCount - currentConsumerCount));
        } else {
            rs.getMeta().get("iiot_datareport_processor").call("removeConsumer", (currentConsumerCount-newConsumerCount));
        }
    }

    public void updateRealtimeDataConsumer(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Same validation as updateDataReportConsumer.
        int newConsumerCount = Integer.parseInt(arrays[2]);//新的线程数
        if(newConsumerCount < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"process.thread_num"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }

        //当前线程数
        int currentConsumerCount = (int)rs.getMeta().get("iiot_processor").call("getConsumerCount");
        // Same difference logic as updateDataReportConsumer, applied to iiot_processor: 2 running
        // and a new value of 5 adds 3.
        if(newConsumerCount > currentConsumerCount) {
            rs.getMeta().get("iiot_processor").call("addConsumer", (newConsumerCount - currentConsumerCount));
        } else {
            rs.getMeta().get("iiot_processor").call("removeConsumer", (currentConsumerCount-newConsumerCount));
        }
    }

    public void updateRedisMaxbatch(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;

        // Only the batch size arrives in the message, so the interval is read from configuration;
        // this handler removes one redis consumer and builds one, whatever number ran before.
        int newMaxbatch = Integer.parseInt(arrays[2]);//新的maxbatch
        if(newMaxbatch < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"redis.maxbatch"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }

        //删除旧的消费者
        rs.getMeta().get("redis_utils").call("removeConsumer", 1);

        //获取系统配置中配置的写入redis的时间间隔
        long redis_interval = 5000;
        // The lookup fallback "5000" equals the local default; the local value is kept only when
        // the returned text is not a number, for example "abc" still gives 5000.
        String interval = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "redis.interval", "5000");
        if(NumberUtils.isCreatable(interval)){
            redis_interval = NumberUtils.createLong(interval);
        }
        //构建新的消费者
        rs.getMeta().get("redis_utils").call("addConsumer", newMaxbatch, redis_interval, 1);
    }

    public void updateRedisInterval(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        int newInterval = Integer.parseInt(arrays[2]);
        if(newInterval < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"redis.interval"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }

        // As in updateRedisMaxbatch, one consumer is removed and one rebuilt, here with the new
        // interval and the batch size from redis.maxbatch, default 100000.
        rs.getMeta().get("redis_utils").call("removeConsumer", 1);
        int redis_maxbatch = 100000;
        String maxbatch = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "redis.maxbatch", "100000");
        if(NumberUtils.isCreatable(maxbatch)){
            redis_maxbatch = NumberUtils.createInteger(maxbatch);
        }
        rs.getMeta().get("redis_utils").call("addConsumer", redis_maxbatch, newInterval,1);
    }

    /**
     * If the sleep below is interrupted, InterruptedException leaves this method after the old
     * task was cancelled and before the new one is scheduled.
     */
    public void updateTagValueAsyncInterval(RecordSet rs, String message) throws InterruptedException {
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // In SINGLE mode the new value is still parsed and checked, but nothing changes
        // afterwards.
        int newInterval = Integer.parseInt(arrays[2]);
        if(newInterval < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"tagvalue.async.interval"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        if(!"SINGLE".equals(ThingConstant.DEPLOYMENT)) {//单机版跳过该配置
            // Values are seconds, turned into milliseconds by a long multiply that does not
            // overflow int: with old 5 and new 10, the sync task is cancelled, this thread blocks
            // 5000 ms, then asyncTagValue is scheduled with 10000.
            int oldInterval = Integer.parseInt(arrays[1]);
            //取消原来的任务
            rs.getMeta().get("iiot_thing_entity_tagvalue").call("cancelAsyncTagValue");
            //休眠旧的时间间隔
            Thread.sleep(oldInterval * 1000l);
            //重新启动同步实时标签值到数据库的定时任务
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_thing_entity_tagvalue", "asyncTagValue", null, (newInterval * 1000l));
        }
    }

    public void updateStoreMaxBatch(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // The new batch size applies to all four value types at once.
        int newMaxbatch = Integer.parseInt(arrays[2]);//新的批量大小
        if(newMaxbatch < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.maxbatch"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //先停止旧的消费者
        int doubleConsumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Double");//获取double类型消费者的数量
        int stringConsumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "String");//获取String类型消费者的数量
        int integerConsumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Integer");//获取Integer类型消费者的数量
        int booleanConsumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Boolean");//获取Boolean类型消费者的数量

        // Every consumer of each type is removed, not a difference, because the batch size is
        // passed only when a consumer is built by addConsumer.
        rs.getMeta().get("time_series_store").call("removeConsumer", "Double", doubleConsumerCount);//删除旧的消费者
        rs.getMeta().get("time_series_store").call("removeConsumer", "String", stringConsumerCount);//删除旧的消费者
        rs.getMeta().get("time_series_store").call("removeConsumer", "Integer", integerConsumerCount);//删除旧的消费者
        rs.getMeta().get("time_series_store").call("removeConsumer", "Boolean", booleanConsumerCount);//删除旧的消费者

        //获取系统配置中配置的写入时序数据库的时间间隔
        //Double
        long doubleInterval = 2000;
        // Each interval has two fallbacks: the lookup returns "2000" when the key is absent, and
        // the local value (2000, 10000, 5000, 10000 by type) is used only when the returned text
        // is not a number.
        String interval = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.double.interval", "2000");
        if(NumberUtils.isCreatable(interval)){
            doubleInterval = NumberUtils.createLong(interval);
        }
        //String
        long stringInterval = 10000;
        interval = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.string.interval", "2000");
        if(NumberUtils.isCreatable(interval)){
            stringInterval = NumberUtils.createLong(interval);
        }
        //Integer
        long integerInterval = 5000;
        interval = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.int.interval", "2000");
        if(NumberUtils.isCreatable(interval)){
            integerInterval = NumberUtils.createLong(interval);
        }
        //Boolean
        long booleanInterval = 10000;
        interval = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.boolean.interval", "2000");
        if(NumberUtils.isCreatable(interval)){
            booleanInterval = NumberUtils.createLong(interval);
        }

        //构建新的消费者
        rs.getMeta().get("time_series_store").call("addConsumer", "Double", newMaxbatch, doubleInterval, doubleConsumerCount);
        rs.getMeta().get("time_series_store").call("addConsumer", "String", newMaxbatch, stringInterval, stringConsumerCount);
        rs.getMeta().get("time_series_store").call("addConsumer", "Integer", newMaxbatch, integerInterval, integerConsumerCount);
        rs.getMeta().get("time_series_store").call("addConsumer", "Boolean", newMaxbatch, booleanInterval, booleanConsumerCount);

    }

    public void updateStoreDoubleInterval(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Parsed as long because it is passed on as the interval; a non-numeric value throws
        // NumberFormatException, and zero passes the check.
        long newInterval = Long.parseLong(arrays[2]);

        if(newInterval < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.double.interval"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //先停止旧的消费者
        int consumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Double");
        rs.getMeta().get("time_series_store").call("removeConsumer", "Double", consumerCount);

        int maxBatch = 50000;
        // The batch size comes from store.maxbatch; both the lookup fallback and the local default
        // are 50000.
        String maxBatchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.maxbatch" ,"50000");
        if(NumberUtils.isCreatable(maxBatchStr)){
            maxBatch = NumberUtils.createInteger(maxBatchStr);
        }
        //构建新的消费者
        rs.getMeta().get("time_series_store").call("addConsumer", "Double", maxBatch, newInterval, consumerCount);

    }

    public void updateStoreStringInterval(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Same parsing and range check as updateStoreDoubleInterval.
        long newInterval = Long.parseLong(arrays[2]);

        if(newInterval < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.string.interval"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //先停止旧的消费者
        int consumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "String");
        rs.getMeta().get("time_series_store").call("removeConsumer", "String", consumerCount);

        int maxBatch = 50000;
        String maxBatchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.maxbatch" ,"50000");
        if(NumberUtils.isCreatable(maxBatchStr)){
            maxBatch = NumberUtils.createInteger(maxBatchStr);
        }
        //构建新的消费者
        rs.getMeta().get("time_series_store").call("addConsumer", "String", maxBatch, newInterval, consumerCount);
    }

    public void updateStoreIntegerInterval(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Same parsing and range check as updateStoreDoubleInterval.
        long newInterval = Long.parseLong(arrays[2]);

        if(newInterval < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.int.interval"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //先停止旧的消费者
        int consumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Integer");
        rs.getMeta().get("time_series_store").call("removeConsumer", "Integer", consumerCount);

        int maxBatch = 50000;
        String maxBatchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.maxbatch" ,"50000");
        if(NumberUtils.isCreatable(maxBatchStr)){
            maxBatch = NumberUtils.createInteger(maxBatchStr);
        }
        //构建新的消费者
        rs.getMeta().get("time_series_store").call("addConsumer", "Integer", maxBatch, newInterval, consumerCount);
    }

    public void updateStoreBooleanInterval(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Same parsing and range check as updateStoreDoubleInterval.
        long newInterval = Long.parseLong(arrays[2]);

        if(newInterval < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.boolean.interval"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //先停止旧的消费者
        int consumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Boolean");
        rs.getMeta().get("time_series_store").call("removeConsumer", "Boolean", consumerCount);

        int maxBatch = 50000;
        String maxBatchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.maxbatch" ,"50000");
        if(NumberUtils.isCreatable(maxBatchStr)){
            maxBatch = NumberUtils.createInteger(maxBatchStr);
        }
        //构建新的消费者
        rs.getMeta().get("time_series_store").call("addConsumer", "Boolean", maxBatch, newInterval, consumerCount);
    }

    public void updateStoreDoubleThread(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Integer.parseInt limits the value to the int range even though it is stored in a long,
        // so the differences below are long values, while the interval handlers pass an int count.
        long newConsumerCount = Integer.parseInt(arrays[2]);

        if(newConsumerCount < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.double.thread"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //当前消费者数量
        int currentConsumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Double");
        // Batch size and interval are needed only by the add branch, since removal passes just a
        // count.
        int maxBatch = 50000;
        String maxBatchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.maxbatch" ,"50000");
        if(NumberUtils.isCreatable(maxBatchStr)){
            maxBatch = NumberUtils.createInteger(maxBatchStr);
        }

        long interval = 2000;
        String intervalStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.double.interval", "2000");
        if(NumberUtils.isCreatable(intervalStr)){
            interval = NumberUtils.createLong(intervalStr);
        }
        // With 2 running and a new value of 5, three Double consumers are added with the settings
        // read above; with 1, one is removed; equal counts reach removeConsumer with 0.
        if(newConsumerCount > currentConsumerCount) {
            rs.getMeta().get("time_series_store").call("addConsumer", "Double", maxBatch, interval, newConsumerCount - currentConsumerCount);
        } else {
            rs.getMeta().get("time_series_store").call("removeConsumer", "Double", currentConsumerCount-newConsumerCount);
        }
    }

    public void updateStoreStringThread(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Same parsing as updateStoreDoubleThread: int range, held in a long.
        long newConsumerCount = Integer.parseInt(arrays[2]);

        if(newConsumerCount < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.string.thread"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //当前消费者数量
        int currentConsumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "String");
        int maxBatch = 50000;
        String maxBatchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.maxbatch" ,"50000");
        if(NumberUtils.isCreatable(maxBatchStr)){
            maxBatch = NumberUtils.createInteger(maxBatchStr);
        }

        long interval = 2000;
        String intervalStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.string.interval", "2000");
        if(NumberUtils.isCreatable(intervalStr)){
            interval = NumberUtils.createLong(intervalStr);
        }
        // Same difference logic as updateStoreDoubleThread, using the store.string.interval
        // setting for added consumers.
        if(newConsumerCount > currentConsumerCount) {
            rs.getMeta().get("time_series_store").call("addConsumer", "String", maxBatch, interval, newConsumerCount - currentConsumerCount);
        } else {
            rs.getMeta().get("time_series_store").call("removeConsumer", "String", currentConsumerCount-newConsumerCount);
        }
    }

    public void updateStoreIntegerThread(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Same parsing as updateStoreDoubleThread: int range, held in a long.
        long newConsumerCount = Integer.parseInt(arrays[2]);

        if(newConsumerCount < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.int.thread"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //当前消费者数量
        int currentConsumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Integer");
        int maxBatch = 50000;
        String maxBatchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.maxbatch" ,"50000");
        if(NumberUtils.isCreatable(maxBatchStr)){
            maxBatch = NumberUtils.createInteger(maxBatchStr);
        }

        long interval = 2000;
        String intervalStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.int.interval", "2000");
        if(NumberUtils.isCreatable(intervalStr)){
            interval = NumberUtils.createLong(intervalStr);
        }
        // Same difference logic as updateStoreDoubleThread, using the store.int.interval setting
        // for added consumers.
        if(newConsumerCount > currentConsumerCount) {
            rs.getMeta().get("time_series_store").call("addConsumer", "Integer", maxBatch, interval, newConsumerCount - currentConsumerCount);
        } else {
            rs.getMeta().get("time_series_store").call("removeConsumer", "Integer", currentConsumerCount-newConsumerCount);
        }
    }

    public void updateStoreBooleanThread(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(arrays[1].equals(arrays[2])) return;
        // Same parsing as updateStoreDoubleThread: int range, held in a long.
        long newConsumerCount = Integer.parseInt(arrays[2]);

        if(newConsumerCount < 0) {
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"),"store.boolean.thread"+"的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        //当前消费者数量
        int currentConsumerCount = (int)rs.getMeta().get("time_series_store").call("getConsumerCount", "Boolean");
        int maxBatch = 50000;
        String maxBatchStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.maxbatch" ,"50000");
        if(NumberUtils.isCreatable(maxBatchStr)){
            maxBatch = NumberUtils.createInteger(maxBatchStr);
        }

        long interval = 2000;
        String intervalStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "store.boolean.interval", "2000");
        if(NumberUtils.isCreatable(intervalStr)){
            interval = NumberUtils.createLong(intervalStr);
        }
        // Same difference logic as updateStoreDoubleThread, using the store.boolean.interval
        // setting for added consumers.
        if(newConsumerCount > currentConsumerCount) {
            rs.getMeta().get("time_series_store").call("addConsumer", "Boolean", maxBatch, interval, newConsumerCount - currentConsumerCount);
        } else {
            rs.getMeta().get("time_series_store").call("removeConsumer", "Boolean", currentConsumerCount-newConsumerCount);
        }
    }
}
