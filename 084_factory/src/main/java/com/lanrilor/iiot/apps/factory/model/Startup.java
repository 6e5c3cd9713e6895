/*
 * Runs the factory service's startup sequence and its periodic sampling trigger. startUp
 * initialises the thing monitor, loads the deployment cache and then starts the network service; a
 * failure in either step is logged and reported to the monitor, and a cache failure keeps the
 * network service from starting. The network service registers a queue consumer and schedules
 * samplingFactoryEntityMessage every 2000 ms, which hands each due sampling id to the message
 * queue.
 */
package com.lanrilor.iiot.apps.factory.model;

import com.lanrilor.iiot.apps.factory.common.datacache.SamplingTagValue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_factory_startup", type = Model.ModelType.Data, displayName = "工厂实体管理")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @Property(displayName = "内存数据是否初始化成功", defaultValue = "false")
    private String init_memory_data_success;

    /**
     * Queue model looked up on the first tick that has due ids and reused on later ticks.
     */
    private static RecordSet factoryEntityMessageQueueRs;

    @MethodService(name = "startUp", description = "建模启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {

        rs.getMeta().get("iiot_thing_monitor").call("init");

        try {

            rs.call("initMemoryData");

            rs.call("initNetService");

        } catch (Exception e) {

            logger.error("工厂实体服务-->启动事件异常", e);

            rs.getMeta().get("iiot_thing_monitor").call("updateStartupStatus", "执行失败", e.getMessage());

        }

    }

    public void initMemoryData(RecordSet rs) {

        rs.getMeta().get("iiot_factory_entity_deploy").call("initMapCache");

        // Set only after initMapCache returns, so it keeps its false default when loading throws.
        rs.set("init_memory_data_success", true);

    }

    public void initNetService(RecordSet rs) {

        rs.getMeta().get("iiot_sampling_message_queue").call("addConsumer", 1);

        // run samplingFactoryEntityMessage every 2000 ms
        rs.getMeta().get("iiot_task_scheduler").call("cycle", "iiot_factory_startup.samplingFactoryEntityMessage", "iiot_factory_startup", "samplingFactoryEntityMessage", 2_000, null);

    }

    public void samplingFactoryEntityMessage(RecordSet rs) {

        // Passes a monotonic nanoTime reading, not wall-clock time, to the due-id check.
        long currentTs = System.nanoTime();

        String[] executionTimeReachedIds = SamplingTagValue.getExecutionTimeReachedIds(currentTs);

        if (executionTimeReachedIds.length == 0) {
            return;
        }

        if (factoryEntityMessageQueueRs == null) {
            factoryEntityMessageQueueRs = rs.getMeta().get("iiot_sampling_message_queue");
        }

        for (String executionTimeReachedId : executionTimeReachedIds) {

            factoryEntityMessageQueueRs.call("addSamplingJob", executionTimeReachedId);

            // Each id gets its next execution time right after its job is queued, so the next tick
            // does not return it again straight away.
            SamplingTagValue.updateNextExecutionTime(executionTimeReachedId);

        }

    }

}
