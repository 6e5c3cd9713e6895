/*
 * Runs the factory app's startup sequence and the periodic jobs it registers. startUp initialises
 * the thing monitor, then fills the memory caches. It then adds one sampling-queue consumer and a
 * 2000-period sampling cycle, stores the deployment mode and replica name in FactoryConstant, and
 * registers a queue deploy task and a 60000-period online check. checkOnlineStatus reads those
 * static FactoryConstant values, so it relies on startUp having set them first. Exceptions inside
 * startUp's try block are logged and reported to the monitor, not rethrown.
 */
package com.lanrilor.iiot.apps.factory.model;

import com.lanrilor.iiot.apps.factory.common.AppUtil;
import com.lanrilor.iiot.apps.factory.common.FactoryConstant;
import com.lanrilor.iiot.apps.factory.common.datacache.SamplingTagValue;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  @Description: 工厂实体服务-创建实体并连接服务
 */
@Model(name = "iiot_factory_startup",type = Model.ModelType.Data,
        displayName = "工厂实体管理")
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * Defaults to "false"; initMemoryData sets it to true only after initMapCache returns without
     * throwing.
     */
    @Property(displayName = "内存数据是否初始化成功", defaultValue = "false")
    private String init_memory_data_success;

    @MethodService(name = "startUp",description="建模启动事件",auth = "startUp")
    public void startUp(RecordSet rs){
        // This call is outside the try block, so an exception here escapes without the failure
        // status being reported.
        rs.getMeta().get("iiot_thing_monitor").call("init");
        try {
            //初始化内存数据和缓存等数据
            rs.call("initMemoryData");
            //启动网络服务-包括：消息队列的消费者，采样周期任务
            rs.call("initNetService");

            // Runs after the two setup calls above but before the online-check cycle is
            // registered, which reads both values.
            FactoryConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            FactoryConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // The test is a case-insensitive substring match: "DISTRIBUTED_CLUSTER" keeps the host
            // name, while the default "SINGLE" replaces it with "server".
            if (!FactoryConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                FactoryConstant.CURRENT_REPLICA_NAME = "server";
            }
            //创建工厂实体创建任务（从消息队列里消费工厂实体）
            RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");
            taskRs.call("realTimeTaskWithArgs", "iiot_factory_entity_deploy_async", "init", null, Collections.singletonList("iiot:queue:data:factory"));

            //周期性的检测当前节点连接的工厂实体在线状态
            taskRs.call("cycle", "iiot_factory_startup.checkOnlineStatus",
                        "iiot_factory_startup", "checkOnlineStatus", 1000 * 60, null);
        }
        catch (Exception e){
            logger.error("工厂实体服务-->启动事件异常",e);
            // Records the startup as failed ("执行失败") with the exception message.
            rs.getMeta().get("iiot_thing_monitor").call("updateStartupStatus","执行失败",e.getMessage());
        }
    }

    public void checkOnlineStatus(RecordSet rs) {
        // Uses its own Meta bound to the thread context for the calls below; the finally block
        // closes it and clears the binding even on early return or error.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);

            //找出所有工厂实体（entity_type 为 4）
            List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) meta.get("iiot_thing_entity").call(
                    "search", Filter.equal("entity_type", "4"), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isEmpty(entityMapList)) {
                return;
            }

            List<String> currentReplicaEntityIds = new ArrayList<>();
            // In distributed mode only entities whose Redis hash names this replica are checked.
            // For id "E1" the key is "iiot:entity_connect:E1". An entity with no hash, or with
            // another replicaName, is skipped.
            if (FactoryConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                RecordSet redisRs = rs.getMeta().get("redis_utils");
                for (Map<String, Object> entityMap : entityMapList) {
                    String entityId = (String) entityMap.get("id");
                    String redisKey = String.format("iiot:entity_connect:%s", entityId);
                    //根据实体id去从缓存中查询所属节点
                    Map<String, String> connectMap = (Map<String, String>) redisRs.call("hgetAll", redisKey);
                    if (MapUtils.isNotEmpty(connectMap)) {
                        String replicaName = connectMap.get("replicaName");
                        if (FactoryConstant.CURRENT_REPLICA_NAME.equals(replicaName)) {
                            currentReplicaEntityIds.add(entityId);
                        }
                    }
                }
            }
            else {
                // Otherwise this single node checks every factory entity found.
                currentReplicaEntityIds = entityMapList.stream().map(entityMap -> (String) entityMap.get("id")).collect(Collectors.toList());
            }

            for (String entityId : currentReplicaEntityIds) {
                logger.info("工厂实体，即将检查并执行在线状态，实体：{}", entityId);
                meta.get("iiot_thing_entity").call("checkFactoryFactoryEntityOnlineStatus", entityId);
            }
            // Reached only if every check succeeded; after an exception the flush is skipped and
            // the Meta is just closed.
            meta.flush();
        } catch (Exception ex) {
            logger.error("工厂实体checkOnlineStatus失败，错误信息：", ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    public void initMemoryData(RecordSet rs){
        rs.getMeta().get("iiot_factory_entity_deploy").call("initMapCache");
        rs.set("init_memory_data_success",true);
    }
    public void initNetService(RecordSet rs){
        rs.getMeta().get("iiot_sampling_message_queue").call("addConsumer",1);
        //创建一个读取传感器数据的周期任务
        rs.getMeta().get("iiot_task_scheduler").call("cycle","iiot_factory_startup.samplingFactoryEntityMessage",
                "iiot_factory_startup","samplingFactoryEntityMessage",2000,null);
    }

    /**
     * Static, so one queue RecordSet is shared by all instances. It is looked up lazily on the
     * first run that has due ids.
     */
    private static RecordSet factoryEntityMessageQueueRs;

    public void samplingFactoryEntityMessage(RecordSet rs){
        // System.nanoTime is monotonic and unrelated to wall-clock time.
        long currentTs=System.nanoTime();
        String[] executionTimeReachedIds=
                SamplingTagValue.getExecutionTimeReachedIds(currentTs);
        // Returns before touching the queue when nothing is due.
        if(executionTimeReachedIds.length==0){
            return;
        }
        if(factoryEntityMessageQueueRs==null){
            factoryEntityMessageQueueRs=
                    rs.getMeta().get("iiot_sampling_message_queue");
        }
        // Each due id is queued and then rescheduled, so it is not returned again until its next
        // execution time.
        for(String executionTimeReachedId:executionTimeReachedIds){
            //传感器加入采样队列
            factoryEntityMessageQueueRs.call("addSamplingJob",
                    executionTimeReachedId);
            //重新设置下一个采集的时间
            SamplingTagValue.updateNextExecutionTime(executionTimeReachedId);
        }
    }

}
