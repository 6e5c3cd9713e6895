/*
 * Exposes health-check service methods for the thing app. getSystemHealthy gathers three checks
 * into one MonitorResult: the startup record's status, whether each system model id resolves to a
 * ModelMeta, and queue backlog taken from getQueueSize. getQueueSize asks several other models,
 * reached through rs.getMeta(), for their queue lengths, adding one entry per data_report queue
 * index. checkPropertyMeta and getPropertyMetaAll compare property records with the engine's
 * loaded ModelMeta and PropertyMeta to find entries missing from metadata. Every method works
 * through the caller's RecordSet.
 */
package com.lanrilor.iiot.apps.thing.model.dashboard;

import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.thing.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.thing.common.dashboard.MonitorResult;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_thing_monitor", parent = "iiot_base_monitor", type = SDK.Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends Model {

    @SDK.MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public MonitorResult getSystemHealthy(RecordSet rs){
        // The detail list keeps the checks in a fixed order: startup, then system models, then
        // queues.
        MonitorResult result = new MonitorResult();
        List<MonitorData> monitorDataList = new ArrayList<>();
        // 获取 startup monitor
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);
        // 系统模型是否存在
        MonitorData sysModelMonitor = getSysModelMonitor(rs);
        monitorDataList.add(sysModelMonitor);
        // 队列是否积压
        MonitorData queueMonitor = new MonitorData();
        queueMonitor.name = "thing服务队列";
        queueMonitor.health = true;
        List<MonitorQueue> queueData = getQueueSize(rs);
        for(MonitorQueue queueItem:queueData){
            // The threshold is strictly greater than 100000. Each backlogged queue overwrites
            // reason, so only the last one in getQueueSize order is named. For example, with sizes
            // 150000 and then 200000, only the second queue appears in the reason.
            if(queueItem.size > 100000){
                queueMonitor.health = false;
                queueMonitor.reason = "队列" + queueItem.name + "积压为" + queueItem.size;
            }
        }
        queueMonitor.detail = queueData;
        monitorDataList.add(queueMonitor);

        // 任一监控项不健康则整体不健康
        Boolean health = monitorDataList.stream().map(bean->bean.health)
                .filter(bean->!bean)
                .findFirst().orElse(true);
        // The overall health is false as soon as any item reports false. It stays true only when
        // every item is healthy.
        result.health = health;
        result.app = ThingConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    private MonitorData getStartupMonitor(RecordSet rs){
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        // Only the first returned row is examined. A null or empty result is treated as the
        // startup event never having run.
        List<Map<String, Object>> monitorList = rs.browse(rs.getModel().getName()).read(Arrays.asList("startup_status","startup_error"));
        if(monitorList == null || monitorList.size() == 0){
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        }else{
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String)monitorItem.get("startup_status");
            // Only the exact status string counts as success. Any other value, including null,
            // falls to the failure branch, which puts the raw status and startup_error text into
            // the reason.
            if("执行成功".equals(startupStatus)){
                monitorData.health = true;
                monitorData.reason = "启动事件正常，状态：" + startupStatus;
            }else{
                monitorData.health = false;
                monitorData.reason = "启动事件状态：" + startupStatus + "，原因：" + monitorItem.get("startup_error");
            }
        }
        return monitorData;
    }

    private MonitorData getSysModelMonitor(RecordSet rs){
        MonitorData systemModelMonitor = new MonitorData();
        systemModelMonitor.name = "系统物模型数据";
        List<String> sysModelIds = SysModelEnums.getSysModel();
        List<String> notExistModelIds = new ArrayList<>();
        // Each system model id is resolved separately, and the ids that have no ModelMeta are
        // collected so the reason can name them all.
        for(String sysModelId:sysModelIds){
            ModelMeta modelMeta = ModelUtil.getModelById(rs,sysModelId);
            if(modelMeta == null){
                notExistModelIds.add(sysModelId);
            }
        }
        // When no ids are missing, the reason lists every checked id. An empty id list also counts
        // as healthy.
        if(notExistModelIds.size() == 0){
            systemModelMonitor.health = true;
            systemModelMonitor.reason = String.join(",",sysModelIds) + "的元模型ModelMeta正常";
        }else{
            systemModelMonitor.health = false;
            systemModelMonitor.reason = String.join(",",notExistModelIds) + "的元模型ModelMeta不存在";
            systemModelMonitor.solution = "1、startup事件重新执行。或者2、重启服务";
        }
        return systemModelMonitor;
    }

    @SDK.MethodService(name = "getQueueSize", description = "thing队列积压", auth = "getQueueSize")
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        List<MonitorQueue> queueList = new ArrayList<>();
        // 数据入库队列长度
        MonitorQueue storeQueue = new MonitorQueue();
        storeQueue.name = "time_series_store";
        storeQueue.desc = "历史工况存储队列";
        // Each call result is cast to int, so the called model must return an Integer. A null
        // makes the unboxing throw a NullPointerException. This call passes an extra empty-string
        // argument that the other queue calls do not.
        int queueSize = (int)rs.getMeta().get("time_series_store").call("getQueueSize","");
        storeQueue.size = queueSize;
        queueList.add(storeQueue);
        // 实时工况缓存队列长度
        MonitorQueue redisQueue = new MonitorQueue();
        redisQueue.name = "redis_utils";
        redisQueue.desc = "实时工况缓存队列";
        int redisQueueSize = (int)rs.getMeta().get("redis_utils").call("getQueueSize");
        redisQueue.size = redisQueueSize;
        queueList.add(redisQueue);

        MonitorQueue messageQueue = new MonitorQueue();
        messageQueue.name = "iiot_thing_message_queue";
        messageQueue.desc = "thing消息处理队列";
        int messageQueueSize = (int)rs.getMeta().get("iiot_thing_message_queue").call("getQueueSize");
        messageQueue.size = messageQueueSize;
        queueList.add(messageQueue);

        // data_report 各队列长度
        int dataReportQueueCount = (int)rs.getMeta().get("iiot_thing_data_report_queue").call("getQueueCount");
        for(int i = 0;i < dataReportQueueCount;i++){
            MonitorQueue dataReportQueue = new MonitorQueue();
            dataReportQueue.name =  "iiot_thing_data_report_queue:" + i;
            dataReportQueue.desc =  "thing data_report队列:" + i;
            int dataReportQueueSize = (int)rs.getMeta().get("iiot_thing_data_report_queue").call("getQueueSize",i);
            dataReportQueue.size = dataReportQueueSize;
            queueList.add(dataReportQueue);
        }
        // iiot_processor 处理队列长度
        MonitorQueue processorQueue = new MonitorQueue();
        processorQueue.name = "iiot_processor";
        processorQueue.desc = "实时订阅处理队列";
        int processorQueueSize = (int)rs.getMeta().get("iiot_processor").call("getQueueSize");
        processorQueue.size = processorQueueSize;
        queueList.add(processorQueue);

        // The list order is store, redis, message, the data_report entries, then processor.
        // getSystemHealthy depends on this order to pick which backlog it reports.
        return queueList;
    }

    @SDK.MethodService(name = "checkPropertyMeta", description = "查询模型属性PropertyMeta是否正常", auth = "checkPropertyMeta")
    public Object checkPropertyMeta(RecordSet rs,String modelId,String customPropertyId){
        ModelMeta modelMeta = ModelUtil.getModelById(rs,modelId);
        // A missing model is an error rather than an empty result.
        if(modelMeta == null){
            throw new UserException("模型id:" + modelId + "的ModelMeta不存在，请联系iidp引擎管理员排查");
        }
        Collection<PropertyMeta> properties = modelMeta.getProperties();
        List<Map<String, Object>> result = new ArrayList<>();
        for(PropertyMeta property:properties){
            String customPropertyIdByMeta = property.getAttrAsStr("custom_property_id");
            // A blank customPropertyId returns the attributes of every property. Otherwise only
            // properties whose custom_property_id attribute equals it are returned.
            if(StringUtils.isBlank(customPropertyId)){
                result.add(property.getAttrs());
            }else{
                if(customPropertyId.equals(customPropertyIdByMeta)){
                    result.add(property.getAttrs());
                }
            }
        }
        // A filtered lookup with no match throws. An unfiltered lookup on a model with no
        // properties returns an empty list instead.
        if(StringUtils.isNotBlank(customPropertyId) && result.size() == 0){
            throw new UserException("模型id：" + modelId + "，属性id: " + customPropertyId + "的PropertyMeta不存在");
        }
        return result;
    }

    @SDK.MethodService(name = "checkPropertyMetaAll", description = "查询全部模型属性PropertyMeta是否正常", auth = "getPropertyMetaAll")
    public Object getPropertyMetaAll(RecordSet rs){
        // Only enabled models are read, capped at 100000 rows from offset 0, and only their id is
        // fetched.
        List<Map<String, Object>> modelList = rs.getMeta().get("iiot_thing_model").search(Filter.equal("is_enable", "1"),Arrays.asList("id"), 100000, 0, null);
        // Every property row is read, with the same 100000-row cap, fetching only the model id and
        // custom property id needed for grouping.
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(new Filter(),Arrays.asList("model_id","custom_property_id"), 100000, 0, null);
        if(propertyList == null || propertyList.size() == 0){
            throw new UserException("iiot_thing_property 表没有任何数据，请检查数据库");
        }
        // 键为 模型id ，值为 自定义属性id列表
        Map<String,List<String>> modelIdPropertyMap = new HashMap<>();
        for(Map<String, Object> propertyItem:propertyList){
            // Each property row needs non-null model_id and custom_property_id, because both are
            // converted with toString.
            String modelId = propertyItem.get("model_id").toString();
            String customPropertyId = propertyItem.get("custom_property_id").toString();
            List<String> customPropertyIdList = null;
            // This groups custom property ids by model. For example, rows (m1,p1), (m1,p2) and
            // (m2,p3) become {m1:[p1,p2], m2:[p3]}.
            if(modelIdPropertyMap.containsKey(modelId)){
                customPropertyIdList = modelIdPropertyMap.get(modelId);
            }else{
                customPropertyIdList = new ArrayList<>();
            }
            customPropertyIdList.add(customPropertyId);
            modelIdPropertyMap.put(modelId,customPropertyIdList);
        }
        // 返回对象
        Map<String,Object> result = new HashMap<>();
        // Health starts true and is set to false on the first missing model or property. It is
        // never set back to true.
        result.put("health",true);
        List<String> unExistModelIds = new ArrayList<>();
        Map<String,List<String>> unexistPropertyMetaMap = new HashMap<>();
        // 遍历模型
        for(Map<String, Object> modelItem:modelList){
            String modelId = modelItem.get("id").toString();
            ModelMeta modelMeta = ModelUtil.getModelById(rs,modelId);
            // A model without a ModelMeta is recorded, and its properties are skipped, since they
            // cannot be resolved.
            if(modelMeta == null){
                unExistModelIds.add(modelId);
                result.put("health",false);
                continue;
            }
            modelMeta.getProperties();
            List<String> customPropertyIdList = modelIdPropertyMap.get(modelId);
            // Enabled models with no property rows are skipped. Property rows whose model is not
            // enabled are never checked.
            if(customPropertyIdList == null || customPropertyIdList.size() == 0){
                continue;
            }
            for(String customPropertyId:customPropertyIdList){
                // Each stored property id is resolved through PropertyUtil. Ids that do not
                // resolve are grouped under their model id in the same way as the grouping above.
                PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs,modelId,customPropertyId);
                if(propertyMeta == null){
                    List<String> unexistProperty = null;
                    if(unexistPropertyMetaMap.containsKey(modelId)){
                        unexistProperty = unexistPropertyMetaMap.get(modelId);
                    }else{
                        unexistProperty = new ArrayList<>();
                    }
                    unexistProperty.add(customPropertyId);
                    unexistPropertyMetaMap.put(modelId,unexistProperty);
                    result.put("health",false);
                }
            }
        }
        // The returned map always has the keys health, unExistModelIds and unExistProperty. The
        // two lists are empty when everything resolves.
        result.put("unExistModelIds",unExistModelIds);
        result.put("unExistProperty",unexistPropertyMetaMap);
        return result;
    }

}
