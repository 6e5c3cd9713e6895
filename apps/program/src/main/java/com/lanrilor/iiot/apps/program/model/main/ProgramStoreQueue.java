/*
 * Buffers result rows from user programs in one unbounded static queue and stores them in batches.
 * addMessage enqueues a row and, on the first call, starts consume asynchronously. consume calls
 * consumeStoreQueue every 2 seconds until cancelConsume sets the shared stop flag. Each call
 * drains up to 1000 rows, groups them by a measurement name and saves each group through
 * saveProgramResult. addConsumer and removeConsumer start or cancel extra consume tasks tracked in
 * consumers.
 */
package com.lanrilor.iiot.apps.program.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model( name = "iiot_program_store_queue",  parent="iiot_cache_model", displayName = "消息队列", type = SDK.Model.ModelType.Data)
public class ProgramStoreQueue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ProgramStoreQueue.class);

    /**
     * Static, so one cancelConsume stops every consume loop of this class and blocks addConsumer.
     */
    private static Boolean isStop = false;
    private static Boolean initFinished = false;

    /**
     * 存放用户编程侧存储消息的队列
     */
    final static LinkedBlockingQueue<Map<String,String>> programStoreQueue = new LinkedBlockingQueue<>();

    /**
     * 消费消息的线程队列
     */
    static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue();

    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return programStoreQueue.size();
    }

    // 推送消息
    public void addMessage(RecordSet rs, Map<String,String> message) throws InterruptedException {
        // Checked twice around the lock so only the first message starts a consumer; that consumer
        // is not added to consumers.
        if(!initFinished) {
            synchronized(this){
                if(!initFinished) {
                    initFinished = true;
                    //异步启动消费者
                    rs.callAsync("consume");
                }
            }
        }

        // The queue has no capacity limit, so put does not wait.
        programStoreQueue.put(message);
    }

   
    /**
     * 消费队列，进行存库
     */
    public void consume(RecordSet rs) {
        logger.info("用户编程-->存储消费任务启动完成");
        String message = null;
        // Cleared when a loop starts, so a new consume call reopens the stop flag shared by all
        // loops.
        isStop = false;

        // 无限循环，除非系统停止
        while (!isStop) {
            try {                

                // 消费消息数据
                consumeStoreQueue(rs);
                
                // 休眠2s再触发下一次
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                logger.info("用户编程-->上报消息消费任务已取消");
                // An interrupt during the sleep or a save ends this loop; other exceptions are
                // logged and the loop continues.
                break;
            } catch (Exception ex) {
                logger.error("用户编程-->上报消息消费【{}】发生异常：{}", message, ex.toString());
            }
        }

        logger.info("接入服务-->上报消息消费任务已结束");
    }


    /**
     * 消费队列
     */
    private void consumeStoreQueue(RecordSet rs) {
        
        //map中可能有多种打标的配置数据，需要分别入库
        Map<String, List<Map<String, String>>> valuesMap = new HashMap<>();

        // Takes at most 1000 rows per call; an empty queue or an empty row ends the batch early.
        for (int i = 0; i < 1000; i++) {
            Map<String, String> valueItem = programStoreQueue.poll(); // 从队列中移除
            if(MapUtils.isEmpty(valueItem))
                break;

            String programId = valueItem.get("program_id");
            String ruleId = valueItem.get("rule_id");
            // Rows without a rule_id are dropped, since rule_id is the tag key.
            if(StringUtils.isBlank(ruleId)) 
                continue;

            String measurement = null;
            // Rows are grouped by program when they name one, otherwise by rule: program_id "p7"
            // gives "rule_program_p7", and rule_id "r1" with no program gives "rule_script_r1".
            if(StringUtils.isNotBlank(programId))
                measurement = String.format("rule_program_%s", programId);
            else
                measurement = String.format("rule_script_%s", ruleId);
            
            List<Map<String, String>> fieldList = null;
            if(valuesMap.containsKey( measurement ))
                fieldList = valuesMap.get(measurement );
            else
                fieldList = new ArrayList<>();
                
            //删除program_id
            valueItem.remove("program_id");
            fieldList.add(valueItem);

            valuesMap.put(measurement, fieldList);
        }

        if (valuesMap.isEmpty())
            return;

        // rule_id is the only tag key passed for every group.
        List<String> tagKeys = new ArrayList<>();
        tagKeys.add("rule_id");

        for(Map.Entry<String, List<Map<String, String>>> entry : valuesMap.entrySet()){
            String measurement = entry.getKey();
            List<Map<String, String>>  fieldList = entry.getValue();
            try {
                // saveProgramResult takes rule_id out of the rows it gets, so it gets copies and the
                // rows are put back whole when it fails.
                List<Map<String, String>> copies = new ArrayList<>();
                for (Map<String, String> item : fieldList)
                    copies.add(new HashMap<>(item));
                rs.getMeta().get("iiot_program_user_program").call("saveProgramResult", measurement, tagKeys, copies);
            } catch (Exception ex) {
                logger.error("用户编程-->存储【{}】发生异常：{}", measurement, ex.toString());
                // On failure each row goes back to the queue; program_id is rebuilt from the
                // measurement name, so the row lands in the same group on a later pass.
                for (Map<String, String> item : fieldList) {
                    if (measurement.startsWith("rule_program_"))
                        item.put("program_id", measurement.substring("rule_program_".length()));
                    programStoreQueue.offer(item);
                }
            }
        }
    }

    /**
     * 取消消费者
     */
    public void cancelConsume(RecordSet rs){
        //取消消息消费
        isStop = true;
        // Pending rows are discarded, not saved.
        programStoreQueue.clear();
    }

    /**
     * 添加消费
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        if (isStop) {
            throw new UserException("用户编程-->消费服务已停止，无法添加消费者");
        }

        // A negative count is rejected with -1; zero starts nothing and returns the current count.
        if (num < 0) {
            return -1;
        }

        for (int i = 0; i < num; i++) {
            try {
                // Each started task is tracked so removeConsumer can cancel it; a failed start is
                // skipped without being counted.
                CompletableFuture consumer = rs.callAsync("consume");
                consumers.add(consumer);
            } catch (Exception e) {
                
            }
        }

        return consumers.size();
    }

    /**
     * 移除num个消费者
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }

        for (int i = 0; i < num; i++) {
            // Cancels at most num tracked tasks, stopping early once the collection is empty, and
            // returns how many remain.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }

        return consumers.size();
    }
}
