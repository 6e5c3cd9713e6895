/*
 * Spreads forward messages over a fixed set of in-memory blocking queues, each drained by its own
 * long-running consumer on a dedicated thread pool. initThreadPool must run first: it reads pool
 * and queue sizes through initConfiguration and builds the pool. It then calls initQueue, which
 * creates the queues so that initQueueByNumber can submit a consumer task that calls back into
 * consumeApiQueue. addMessage hashes a message key to pick a queue and blocks while that queue is
 * full, and each consumer hands its messages to the alarm processor or the API processor. All of
 * this state is static, so every instance of the model shares it.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanrilor.iiot.apps.dataserviceapi.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.ApiQueueMsg;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Api转发的消息队列
 */
@Model(name = "iiot_api_forward_queue", type = Model.ModelType.Data, displayName = "api转发的队列内容")
public class ApiForwardQueue extends BaseModel {
    /**
     * 线程池
     */
    public static ThreadPoolExecutor apiThreadPool;
    private static final Logger logger = LoggerFactory.getLogger(ApiForwardQueue.class);
    private static Integer api_corePoolSize;
    private static Integer api_maxPoolSize;
    private static Integer api_queueSize;
    /**
     * Keyed by getQueueName. Its size is the queue count used by getQueueNumber, so adding queues
     * after messages have been routed sends keys to different queues.
     */
    static Map<String, LinkedBlockingQueue> message_queue_map = new HashMap<>();

    public void initThreadPool(RecordSet rs){
        // 读取配置
        this.initConfiguration();
        ThreadFactory generalThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("iiot_api_thread_general-%d")
                .setPriority(Thread.NORM_PRIORITY+2)
                .setDaemon(true).build();
        // Each queue consumer holds one pool thread for as long as it runs, so the core size must
        // be at least the queue count. Otherwise the later consumer tasks wait in the pool's
        // 100000-slot work queue, because ThreadPoolExecutor only adds threads beyond the core
        // size when that queue is full.
        apiThreadPool = new ThreadPoolExecutor(api_corePoolSize,
                api_maxPoolSize,
                60, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(100000),
                generalThreadFactory);
        this.initQueue(rs);
    }

    /**
     * 初始化队列
     * @param rs
     */
    public void initQueue(RecordSet rs){
        // Falls back to 4 only when configuration left the count null, for example when reading it
        // threw. Otherwise initConfiguration has set it from configuration or to 2.
        if(api_queueSize == null){
            api_queueSize = 4;
        }
        for(int i =0; i<api_queueSize; i++){
            this.initQueueByNumber(rs, i);
        }
    }

    /**
     * @description 根据编码初始化队列
     * @param rs
     * @param number
     */
    public void initQueueByNumber(RecordSet rs, Integer number){
        String queueName = this.getQueueName(number);
        // Existing queue names are skipped, so calling this again neither replaces a queue that
        // holds messages nor starts a second consumer on it.
        if(!message_queue_map.containsKey(queueName)){
            message_queue_map.put(queueName, new LinkedBlockingQueue<>(5000000));
            logger.info("队列" + queueName + "已初始化成功");

            //消费该队列的线程。将任务加入线程。防止影响其他非消息队列的线程池，加了专属线程池
            Runnable task = () -> {
                try {
                    // The consumer is started through rs.call and does not return until
                    // interrupted, so this task occupies a pool thread permanently.
                    rs.call("consumeApiQueue", number);
                } catch (Exception e) {
                    logger.error("api转发的队列" + queueName + "消费进程启动失败", e);
                }
            };
            apiThreadPool.execute(task);
        }
    }

    /**
     * @description 获取报文所在队列标号（哈希求余算法）
     * @param key
     * @return java.lang.Integer
     */
    public static Integer getQueueNumber(String key){
        if(message_queue_map.size() ==0){
            return 0;
        }
        // Math.abs is applied after the remainder, so a negative hash still gives a valid index: a
        // key whose hashCode is -7, with 2 queues, gives -7 % 2 = -1 and so queue 1. While the
        // queue count stays fixed, the same key always maps to the same queue, so its messages are
        // consumed in order by one consumer.
        return Math.abs(key.hashCode()%message_queue_map.size());
    }

    /**
     * @description 添加消息到队列中
     * @param rs
     * @param msgKey 消息的key，用来区分队列
     * @param dataType 数据类型
     * @param msg 消息内容
     */
    public void addMessage(RecordSet rs, String msgKey, String dataType, Object msg){
        // Queues must exist before this runs. With none, the key maps to number 0 and the lookup
        // for apiQueue0 finds no queue.
        Integer number = getQueueNumber(msgKey);
        String queueName = this.getQueueName(number);
        ApiQueueMsg apiMsg = new ApiQueueMsg(dataType, msg);
        LinkedBlockingQueue<ApiQueueMsg> queue = message_queue_map.get(queueName);
        try {
            // put waits while the queue is at its 5000000 capacity; an interrupt during that wait
            // is rethrown as an unchecked exception.
            queue.put(apiMsg);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @description 消费队列中的消息
     * @param rs
     * @param number
     * @return void
     */
    public void consumeApiQueue(RecordSet rs, Integer number){
        String queueName = this.getQueueName(number);
        if(!message_queue_map.containsKey(queueName)){
            logger.error("api转发的队列" + queueName + "不存在，无法初始化");
            return;
        }
        LinkedBlockingQueue<ApiQueueMsg> queue = message_queue_map.get(queueName);
        logger.info("api转发的队列" + queueName + "开启消费进程");
        // Loops until interrupted. Any other failure while processing a message is logged and the
        // loop moves on to the next message, so one bad message does not stop the queue.
        while(true) {
            try {
                //获取队列中第一个数据，且获取过后删除。若到队列中无数据，则一直堵塞等待
                ApiQueueMsg apiMsg = queue.take();
                // Messages of data type ReportAlarm go to the alarm processor; every other type
                // goes to the API processor with false as an extra argument. The token is set on
                // the chosen processor before each call.
                if("ReportAlarm".equals(apiMsg.getDataType())){
                    //上报告警任务
                    CommonUtils.setToken(DataServiceAPIConstant.RS_ALARM_PROCESSOR);
                    DataServiceAPIConstant.RS_ALARM_PROCESSOR.call("process", apiMsg.getMsg());
                }else{
                    //api转发处理
                    CommonUtils.setToken(DataServiceAPIConstant.RS_API_PROCESSOR);
                    DataServiceAPIConstant.RS_API_PROCESSOR.call("process", apiMsg.getMsg(), false);
                }
            }catch (InterruptedException ex){
                logger.info("【api转发-->消费消息】队列："+ queueName+ "interrupt task ProgramQueue consume");
                break;
            }catch (Exception e){
                logger.error("【api转发-->消费消息】队列："+ queueName+ "报错", e);
            }
        }
    }

    /**
     * @description 根据标号获取队列名称
     * @param number
     * @return java.lang.String
     */
    private String getQueueName(Integer number){
        // A null number gives an empty name, which no queue registered here uses.
        if(number==null){
            return "";
        }
        return "apiQueue" + number;
    }

    /**
     * 获取所有队列的size
     * @return java.util.Map<java.lang.String,java.lang.Integer>
     */
    @MethodService(name = "getAllQueueSize", description = "队列size", auth = "getAllQueueSize")
    public Map<String, Integer> getAllQueueSize(RecordSet rs){
        // Returns the number of pending messages per queue name, as a snapshot read one queue at a
        // time.
        Map<String,Integer> result = new HashMap<>();
       for(String keyItem: message_queue_map.keySet()){
           LinkedBlockingQueue<String> queue = message_queue_map.get(keyItem);
           result.put(keyItem, queue.size());
       }
       return result;
    }

    /**
     * @description 初始化配置
     * @return void
     */
    private void initConfiguration(){
        // Reads three settings by key from the system configuration model. When a key is blank, a
        // configuration entry is created with a suggested value, while this run uses its own
        // fallback.
        RecordSet configRs = BaseContextHandler.getMeta().get("iiot_system_configuration");
        //设置核心线程数、最大线程数
        try{
            String corePoolSizeKey = "api.corePoolSize";
            String corePoolSizeValue = (String)configRs.call("getByKey", corePoolSizeKey);
            if(StringUtils.isBlank(corePoolSizeValue)){
                configRs.create(new HashMap<String, Object>(){{
                    put("category", "iiot_task_scheduler");
                    put("level", "20");
                    put("key", corePoolSizeKey);
                    put("value", 8);
                    put("description", "API转发服务核心线程池的核心线程数，请根据实际情况配置");
                }});
                api_corePoolSize = 60;
            }else{
                api_corePoolSize = Integer.parseInt(corePoolSizeValue);
            }
            String maxPoolSizeKey = "api.maxPoolSize";
            String maxPoolSizeValue = (String)configRs.call("getByKey", maxPoolSizeKey);
            if(StringUtils.isBlank(maxPoolSizeValue)){
                configRs.create(new HashMap<String, Object>(){{
                    put("category", "iiot_task_scheduler");
                    put("level", "20");
                    put("key", maxPoolSizeKey);
                    put("value", 16);
                    put("description", "API转发服务核心线程池的最大线程数，请根据实际情况配置");
                }});
                api_maxPoolSize = 80;
            }else{
                api_maxPoolSize = Integer.parseInt(maxPoolSizeValue);
            }
        } catch (Exception e) {
            logger.error("api转发服务，初始化系统配置线程池参数异常", e);
        }
        // These null checks cover a lookup or parse failure above. An exception while reading the
        // core size also skips the max size, so both fall back, to 60 and 80.
        if(api_maxPoolSize == null){
            api_maxPoolSize = 80;
        }
        if(api_corePoolSize == null){
            api_corePoolSize = 60;
        }
        // ThreadPoolExecutor rejects a maximum below the core size. For example, core 60 with a
        // configured max of 16 runs with max 60.
        if(api_maxPoolSize < api_corePoolSize){
            api_maxPoolSize = api_corePoolSize;
        }

        //设置队列数量
        try{
            String apiQueueSizeKey = "api.queueSize";
            String apiQueueSizeValue = (String)configRs.call("getByKey", apiQueueSizeKey);
            if(StringUtils.isBlank(apiQueueSizeValue)){
                configRs.create(new HashMap<String, Object>(){{
                    put("category", "iiot_task_scheduler");
                    put("level", "20");
                    put("key", apiQueueSizeKey);
                    put("value", 2);
                    put("description", "API转发服务队列数量，请根据实际情况配置");
                }});
                api_queueSize = 2;
            }else{
                // A non-numeric value throws here. The catch then leaves api_queueSize unchanged,
                // so on a first run initQueue uses 4.
                api_queueSize = Integer.parseInt(apiQueueSizeValue);
            }
            if(api_queueSize == null){
                api_queueSize = 2;
            }
        } catch (Exception e) {
            logger.error("api转发服务，初始化系统配置队列数量异常", e);
        }
    }
}
