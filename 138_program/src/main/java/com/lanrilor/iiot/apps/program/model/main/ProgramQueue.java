/*
 * Keeps in-memory blocking queues of user-program messages, one per queue number, all held in the
 * map field of a single record with id "program_queue_id". initQueue creates that record and asks
 * initQueueByNumber for a queue for each enabled program's queue number. initQueueByNumber starts
 * one asynchronous consumer per new queue. pushMessage feeds that queue and consumeProgramQueue
 * drains it, running each message's program either as a plain script or through execAggProgram's
 * aggregation windows. pushMessage and consumeProgramQueue need the queue to exist first;
 * otherwise they log an error and return.
 */
package com.lanrilor.iiot.apps.program.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.program.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.MapProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_program_queue", type = SDK.Model.ModelType.Data, displayName = "用户编程脚本的队列内容队列")
public class ProgramQueue {
    private static final Logger logger = LoggerFactory.getLogger(ProgramQueue.class);

    /**
     * Starts as an empty map; it maps names built by getQueueName to live LinkedBlockingQueue
     * objects, so queue contents exist only in memory.
     */
    static Property message_queue_map = ((MapProperty) Property.Map().displayName("接收消息的队列")).defaultValue(new HashMap());

    /**
     * The record is created with an empty queue map before any queue is added, so
     * initQueueByNumber can browse "program_queue_id" afterwards.
     */
    public void initQueue(RecordSet rs){
        Map<String,Object> values = new HashMap<>();
        values.put("id", "program_queue_id");
        values.put("message_queue_map", new HashMap<>());
        rs.create(values);

        Filter filter = Filter.equal("is_enable", "1");
        List<Map<String,Object>> programs = rs.getMeta().get("iiot_program_user_program").search(filter, Arrays.asList("id","queue"), 0, 0, null);
        if(programs == null || programs.size() == 0)
            return;

        for(Map<String,Object> programItem : programs){
            // Programs without a queue number are skipped rather than given a queue.
            Integer queueNumber = (Integer)programItem.get("queue");
            if(queueNumber == null)
                continue;
            this.initQueueByNumber(rs, queueNumber);
        }

    }
    public void initQueueByNumber(RecordSet rs, Integer number){
        RecordSet programQueueItem = rs.browse("program_queue_id");
        Map messageQueueMap = (Map)programQueueItem.getObject("message_queue_map");
        // A missing map is replaced by a fresh one, so the first queue can still be stored.
        if(messageQueueMap == null) messageQueueMap = new HashMap();
        String queueName = getQueueName(number);
        // A queue name already present is left alone, so calling this twice for the same number
        // neither replaces the queue nor starts a second consumer.
        if(!messageQueueMap.containsKey(queueName)){
            // Bounded at 100000 messages; pushMessage blocks once that many are waiting.
            messageQueueMap.put(queueName, new LinkedBlockingQueue<>(100000));
            Map<String,Object>  updateMap = new HashMap<>();
            updateMap.put("message_queue_map", messageQueueMap);
            // Writes the map, now holding the new queue object, back to the record so later browse
            // calls see it.
            programQueueItem.update(updateMap);
            logger.info("队列" + queueName + "已初始化成功");
            //异步启动消费者
            rs.callAsync("consumeProgramQueue", new Object[]{number});
        }

    }

    public void pushMessage(RecordSet rs, Integer number, Map<String,Object> programMessage ){
        String queueName = getQueueName(number);
        RecordSet programQueueItem = rs.browse("program_queue_id");
        Map messageQueueMap = (Map)programQueueItem.getObject("message_queue_map");
        // A message for a queue that was never initialized is dropped after the error log.
        if(!messageQueueMap.containsKey(queueName)){
            logger.error("用户编程的队列" + queueName + "还没初始化，无法写入消息");
            return;
        }
        LinkedBlockingQueue<Map<String,Object>> queue = (LinkedBlockingQueue<Map<String,Object>>)messageQueueMap.get(queueName);
        try {
            // Blocks while the queue is full; an interrupt during the wait is rethrown unchecked.
            queue.put(programMessage);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    public void consumeProgramQueue(RecordSet rs, Integer number){
        String queueName = getQueueName(number);
        RecordSet programQueueItem = rs.browse("program_queue_id");
        Map messageQueueMap = (Map)programQueueItem.getObject("message_queue_map");

        if(!messageQueueMap.containsKey(queueName)){
            logger.error("用户编程的队列" + queueName + "还没初始化，无法启动消费进程");
            return;
        }

        LinkedBlockingQueue<Map<String,Object>> queue = (LinkedBlockingQueue<Map<String,Object>>)messageQueueMap.get(queueName);
        logger.info("用户编程的队列"+queueName + "开启消费进程");

        try {
            Map<String,Object> message;
            // take blocks until a message arrives, so the loop ends only when the thread is
            // interrupted.
            while (( message = queue.take()) != null) {

                String programId = (String)message.get("program_id");
                Filter filter = Filter.equal("id", programId).and(Filter.equal("is_enable","1"));
                // Reads the program from the cache model, matching both id and is_enable "1", so
                // disabled programs are not run.
                List<Map<String,Object>> userProgramList = (List<Map<String,Object>>)rs.getMeta().get("iiot_program_user_program_cache").call("search", new Object[]{filter, Arrays.asList("id","content","queue","source"),1,0,null});
                if (userProgramList == null || userProgramList.size() == 0) {
                    logger.error("用户编程:{}找不到或者停止使用，无法执行", programId);
                    // Closed here as well because the continue skips the finally block below.
                    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
                    continue;
                }

                String ruleId = null;
                try {
                    logger.debug("队列"+queueName + "的任务，用户编程" + programId + "的脚本开始执行");
                    String content = (String)userProgramList.get(0).get("content");
                    String source = (String)userProgramList.get(0).get("source");

                    // Assigned inside the try so the error log can still name the rule if a later
                    // step fails.
                    ruleId = (String)message.get("rule_id");

                    // 如果脚本是聚合规则的话，特殊处理
                    if("aggregation".equals(source)){
                        execAggProgram(rs, ruleId, content);
                    }
                    else{
                        // The rule's whole context is copied into the script parameters; an empty
                        // params map is never passed because putAll fails on a null context and
                        // the catch logs it.
                        Map<String,Object> ruleContext = (Map<String,Object>)rs.getMeta().get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleId});
                        Map<String,Object> params = new HashMap<>();
                        params.putAll(ruleContext);

                        rs.getMeta().get("iiot_program_script_processor").call("execScript", new Object[]{content, params});
                    }
                } catch (Exception e){
                    logger.error("用户编程脚本{}，规则引擎id:{}, 执行异常",programId, ruleId, e);
                } finally {
                    // Runs after every executed message, success or failure, so each message ends
                    // with its data access closed.
                    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
                }
            }
        } catch (InterruptedException ex) {
            logger.info("【规则引擎服务-->消费消息】队列："+queueName+"interrupt task ProgramQueue consume");
        }
    }



    /**
     * For example 3 gives "queue3"; null gives "".
     */
    private String getQueueName(Integer number){
        if(number == null) return "";
        return "queue" + number;
    }


    /**
     * Reports the current size of every queue in the map, keyed by queue name.
     */
    @SDK.MethodService(name = "getAllQueueSize", description = "队列size", auth = "getAllQueueSize")
    public Map<String,Integer> getAllQueueSize(RecordSet rs){
        RecordSet programQueueItem = rs.browse("program_queue_id");
        Map messageQueueMap = (Map)programQueueItem.getObject("message_queue_map");

        Map<String,Integer> result = new HashMap<>();
        for(String keyItem : (Set<String>)messageQueueMap.keySet()){
            LinkedBlockingQueue<String> queue = (LinkedBlockingQueue<String>)messageQueueMap.get(keyItem);
            result.put(keyItem, queue.size());
        }
        return result;
    }



    /**
     * Runs one aggregation window per pass: it ensures the rule context has a window, returns if
     * the window's end is still in the future, runs the script over it, saves the result and moves
     * the window forward. It loops only while it has fallen more than 300000 ms behind and the
     * rule is still enabled.
     */
    private void execAggProgram(RecordSet rs,String ruleId, String content){
        Map<String,Object> params = new HashMap<>();
        Boolean needExecAgain = false;
        do {
            Map<String,Object> ruleContext = (Map<String,Object>)rs.getMeta().get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleId});
            // A context without an end time is initialized by the rule engine and then read again.
            if(!ruleContext.containsKey("$aggEndTime$")){
                // 初始化结束时间
                rs.getMeta().get("iiot_ruleengine").call("initAggContextById", new Object[]{ruleId});
                ruleContext = (Map<String,Object>)rs.getMeta().get("iiot_ruleengine").call("getRuleContext", new Object[]{ruleId});
            }

            Long aggEndTime = (Long)ruleContext.get("$aggEndTime$");
            Long nowTime = System.currentTimeMillis();
            // The window is still open, so nothing runs and the loop ends without saving.
            if(aggEndTime > nowTime){
                //时间还没到来，暂时不执行
                logger.info("聚合规则:{}, 还没到聚合结束时间{}，暂不执行",ruleId, aggEndTime);
                return;
            }

            List<String> entityIds = (List<String>)ruleContext.get("$entityIds$");
            if(entityIds == null || entityIds.size() == 0){
                logger.error("聚合规则，启用的物实体id为空，不执行，规则引擎id:{}", ruleId);
                return;
            }

            if(!ruleContext.containsKey("$aggEndTime$")){
                //聚合规则已停止,聚合规则删除时会删除上下文
                return;
            }

            //存储模型名称
            String storeModelName = (String)rs.getMeta().get("time_series_store").call("getDefault_store_model");
            params.put("$storeModelName$", storeModelName);
            //上下文参数,put整个上下文,包括物实体类型、时间等
            params.putAll(ruleContext);
            // 执行用户编程,将结果保存到result中
            Long aggStartTime = (Long)ruleContext.get("$aggStartTime$");
            aggEndTime = (Long)ruleContext.get("$aggEndTime$");
            String startTime = DateUtil.formatDateMilliSecond(aggStartTime);
            String endTime = DateUtil.formatDateMilliSecond(aggEndTime);
            Object result = null;
            try{
                params.put("$ruleId$", ruleId);
                // If the script throws, result stays null and that null is still saved below as
                // the window's result.
                result = rs.getMeta().get("iiot_program_script_processor").call("execScript", new Object[]{content, params});
            }catch (Exception e){
                logger.error("聚合规则，脚本执行异常, 规则id：{}, 聚合开始时间:{},聚合结束时间:{}", ruleId, startTime, endTime, e);
            }

            if(!ruleContext.containsKey("$aggStartTime$")){
                //聚合规则已停止,聚合规则删除时会删除上下文
                // 初始化结束时间
                rs.getMeta().get("iiot_ruleengine").call("initAggContextById", new Object[]{ruleId});
            }

            logger.debug("聚合执行,规则引擎id:{}：{} 到 {}", ruleId, startTime, endTime);
            //保存聚合结果
            rs.getMeta().get("iiot_aggregation_history").call("createByAggResult", new Object[]{aggStartTime, aggEndTime, ruleId, entityIds,result});

            //设置下次执行的开始时间和结束时间
            Long aggNextDuration = Long.parseLong(ruleContext.get("$aggNextDuration$").toString());
            // The new window starts where the old one ended: start 1000, end 61000 and duration
            // 60000 give start 61000 and end 121000.
            ruleContext.put("$aggStartTime$", aggEndTime);
            ruleContext.put("$aggEndTime$", aggEndTime + aggNextDuration);

            //计算设置下次执行间隔
            Long duration = (Long)rs.getMeta().get("iiot_ruleengine").call("getAggDuration", new Object[]{ruleId, ruleContext.get("$aggEndTime$")});
            // Written under "$aggNextDuration$", so the next window reads this value.
            ruleContext.put("$aggNextDuration$", duration);

            // The updated context is saved back as a JSON string, so the next call continues from
            // the new window.
            rs.getMeta().get("iiot_ruleengine").call("addRuleContext", new Object[]{ruleId, JSONObject.toJSONString(ruleContext)});

            //计算使用之后的系统时间是否已经大于end time, 如果比end time+gap大，则表示情况紧急，需要立即进行下一次执行
            // 有可能第二次执行的end<当前运行的时间<第一次执行的end+gap
            nowTime = System.currentTimeMillis();
            // aggEndTime still holds the old end, so this compares the new end plus a 300000 ms
            // margin with now; with a new end of 121000 another pass runs only if now exceeds
            // 421000.
            if(aggEndTime + aggNextDuration + 300000L < nowTime)
                needExecAgain = true;
            else
                needExecAgain = false;

            List<String> properties = new ArrayList<>(Arrays.asList("id"));
            // A rule no longer enabled in the cache stops any catch-up pass.
            List<Map<String,Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id",ruleId).and(Filter.equal("is_enable","1")), properties,1,0,"");
            if(rules == null || rules.size() == 0 )
                needExecAgain = false;

        } while(needExecAgain);

        return;
    }
}
