/*
 * Reacts to configuration-change messages of the form key|old|new. analysisMessageFlag maps the
 * key to the name of one of the three update methods, or to an empty string. Each update method
 * returns early when the old and new text match or the new value is negative. Otherwise it reads
 * the other two store settings from the iiot_system_configuration record set, falling back to
 * fixed defaults. It then reconfigures consumers on the shared RS_TD_BATCH_STORE record set
 * through getConsumerCount, removeConsumer and addConsumer.
 */
package com.lanrilor.iiot.apps.datafabric.model.deployment;

import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_data_fabric_config_async",
        type = Model.ModelType.Data,
        displayName = "系统配置修改同步模型",
        parent = "iiot_base_deployment"
)
public class ConfigUpdateAsync extends BaseModel<ConfigUpdateAsync> {
    private final static Logger logger = LoggerFactory.getLogger(ConfigUpdateAsync.class);

    /**
     * Only the first segment is examined: "fabric.store.thread|2|4" yields "updateStoreThread",
     * and any unrecognised key yields "".
     */
    public String analysisMessageFlag(RecordSet rs,String message){
        String[] arrays = message.split("\\|");
        switch (arrays[0]){
            case "fabric.store.maxbatch":
                return "updateStoreMaxBatch";
            case "fabric.store.interval":
                return "updateStoreInterval";
            case "fabric.store.thread":
                return "updateStoreThread";
            default:
                return "";
        }
    }

    public void updateStoreMaxBatch(RecordSet rs,String message){
        // arrays[1] is the old value and arrays[2] the new one; the comparison is on text, so "05"
        // against "5" counts as a change.
        String[] arrays = message.split("\\|");
        // 消息格式：fabric.store.maxbatch|旧值|新值
        if(!arrays[1].equals(arrays[2])){
            // 发生了改变
            int newMaxbatch = Integer.parseInt(arrays[2]);
            // A negative value returns before any consumer is touched, so the store keeps its
            // current setup; zero is accepted.
            if(newMaxbatch<0){
                logger.warn("iiot_data_fabric_config_async-> fabric.store.maxbatch 的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
            // The count is read before removal because removeConsumer drops every existing
            // consumer, and the same count is re-added with the new batch size, leaving the thread
            // count unchanged.
            int consumerCount = (int) FabricConstant.Rs.RS_TD_BATCH_STORE.call("getConsumerCount");
            FabricConstant.Rs.RS_TD_BATCH_STORE.call("removeConsumer",consumerCount);
            // The default is kept when the key is missing or its value is not numeric; the
            // isCreatable check stops createLong from throwing on such text.
            long interval = 2000L;
            String intervalStr = (String) configRs.call("getByKeyOrDefault", "fabric.store.interval", "2000");
            if(NumberUtils.isCreatable(intervalStr)) interval = NumberUtils.createLong(intervalStr);
            logger.info("iiot_data_fabric_config_async-->更新fabric.store.maxbatch interval:{}, maxbatch:{}, thread_num:{}",interval,newMaxbatch,consumerCount);
            // Arguments are batch size, interval and consumer count, the same order used by the
            // other two update methods.
            FabricConstant.Rs.RS_TD_BATCH_STORE.call("addConsumer", newMaxbatch, interval, consumerCount);
        }
    }

    public void updateStoreInterval(RecordSet rs,String message){
        String[] arrays = message.split("\\|");
        // 消息格式：fabric.store.interval|旧值|新值
        if(!arrays[1].equals(arrays[2])){
            // 发生了改变
            long newInterval = Long.parseLong(arrays[2]);
            if(newInterval<0){
                logger.warn("iiot_data_fabric_config_async-> fabric.store.interval 的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
            // As in updateStoreMaxBatch, all consumers are rebuilt, here with the new interval and
            // the stored max batch.
            int consumerCount = (int) FabricConstant.Rs.RS_TD_BATCH_STORE.call("getConsumerCount");
            FabricConstant.Rs.RS_TD_BATCH_STORE.call("removeConsumer",consumerCount);
            int maxBatch = 10000;
            String maxbatchStr = (String) configRs.call("getByKeyOrDefault", "fabric.store.maxbatch", "10000");
            // Falls back to 10000 when the stored text is absent or not creatable as a number.
            if(NumberUtils.isCreatable(maxbatchStr)) maxBatch = NumberUtils.createInteger(maxbatchStr);
            logger.info("iiot_data_fabric_config_async-->更新fabric.store.interval interval:{}, maxbatch:{}, thread_num:{}",newInterval,maxBatch,consumerCount);
            FabricConstant.Rs.RS_TD_BATCH_STORE.call("addConsumer", maxBatch, newInterval, consumerCount);
        }
    }

    public void updateStoreThread(RecordSet rs,String message){
        String[] arrays = message.split("\\|");
        // 消息格式：fabric.store.thread|旧值|新值
        if(!arrays[1].equals(arrays[2])){
            // 发生了改变
            long newConsumerCount = Integer.parseInt(arrays[2]);
            if(newConsumerCount<0){
                logger.warn("iiot_data_fabric_config_async-> fabric.store.thread 的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
            // Unlike the other two updates, consumers are not all removed; only the difference is
            // applied.
            int currentConsumerCount = (int) FabricConstant.Rs.RS_TD_BATCH_STORE.call("getConsumerCount");
            int maxBatch = 10000;
            String maxbatchStr = (String) configRs.call("getByKeyOrDefault", "fabric.store.maxbatch", "10000");
            if(NumberUtils.isCreatable(maxbatchStr)) maxBatch = NumberUtils.createInteger(maxbatchStr);
            long interval = 2000L;
            String intervalStr = (String) configRs.call("getByKeyOrDefault", "fabric.store.interval", "2000");
            if(NumberUtils.isCreatable(intervalStr)) interval = NumberUtils.createLong(intervalStr);
            // With 3 current consumers, a new value of 5 adds 2 consumers using the stored batch
            // size and interval, while a new value of 1 removes 2.
            if(newConsumerCount>currentConsumerCount){
                // 增加数量
                long consumerCount = newConsumerCount-currentConsumerCount;
                logger.info("iiot_data_fabric_config_async--> 更新fabric.store.thread addConsumer interval:{}, maxbatch:{}, thread_num:{}",interval,maxBatch,consumerCount);
                FabricConstant.Rs.RS_TD_BATCH_STORE.call("addConsumer", maxBatch, interval, consumerCount);
            }else{
                // 减少数量
                long consumerCount = currentConsumerCount-newConsumerCount;
                logger.info("iiot_data_fabric_config_async--> 更新fabric.store.thread removeConsumer interval:{}, maxbatch:{}, thread_num:{}",interval,maxBatch,consumerCount);
                FabricConstant.Rs.RS_TD_BATCH_STORE.call("removeConsumer",consumerCount);
            }
        }
    }


}
