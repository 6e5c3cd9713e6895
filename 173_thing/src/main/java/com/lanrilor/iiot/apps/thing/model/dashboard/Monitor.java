/*
 * Builds health reports for the thing service and offers read-only lookups over its metadata and
 * in-memory caches. getSystemHealthy combines three MonitorData entries: the stored startup
 * status, whether the system model metadata listed by SysModelEnums exists, and the queue sizes
 * from getQueueSize. The report is healthy only if every entry is. checkPropertyMeta and
 * getPropertyMetaAll compare stored property rows with the ModelMeta and PropertyMeta the engine
 * resolves, and collect whatever cannot be resolved. The remaining services return details of the
 * current request or read the three quote-chain maps held in CacheManager.QuoteCache without
 * writing to them.
 */
package com.lanrilor.iiot.apps.thing.model.dashboard;

import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.thing.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.thing.common.dashboard.MonitorResult;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Data model registered as iiot_thing_monitor with parent iiot_base_monitor. Each public method
 * annotated with SDK.MethodService is a callable service that receives the caller's RecordSet.
 */
@SDK.Model(name = "iiot_thing_monitor", parent = "iiot_base_monitor", type = SDK.Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends Model {

    /**
     * 获取系统健康度
     */
    @SDK.MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public MonitorResult getSystemHealthy(RecordSet rs) {
        // The three checks run in a fixed order, and their entries keep that order in
        // result.detail. A check that throws stops the whole report.
        MonitorResult result = new MonitorResult();


        List<MonitorData> monitorDataList = new ArrayList<>();
        // 1、startup事件执行情况
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);
        // 2、系统物模型存在判断
        MonitorData sysModelMonitor = getSysModelMonitor(rs);
        monitorDataList.add(sysModelMonitor);
        // 3、队列堆积判断
        MonitorData queueMonitor = new MonitorData();
        // The queue entry starts healthy and turns unhealthy once any queue passes the limit.
        queueMonitor.name = "thing服务队列";
        queueMonitor.health = true;
        List<MonitorQueue> queueData = getQueueSize(rs);
        for (MonitorQueue queueItem : queueData) {
            // The limit is 100000 items, so a size of exactly 100000 still counts as healthy. When
            // several queues exceed it, reason holds the name and size of the last one in list
            // order, which is store, redis, processor.
            if (queueItem.size > 100000) {
                queueMonitor.health = false;
                queueMonitor.reason = "队列" + queueItem.name + "积压为" + queueItem.size;
            }
        }
        // The full queue list is attached even when all queues are healthy, so callers can see
        // every size.
        queueMonitor.detail = queueData;

        monitorDataList.add(queueMonitor);

        // Takes the first false health flag and falls back to true. For example, flags true,
        // false, true give false, while three trues give true.
        result.health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> !bean).findFirst().orElse(true);
        result.app = ThingConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    /**
     * Reads startup_status and startup_error through rs and judges only the first row returned.
     */
    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        List<Map<String, Object>> monitorList = rs.browse(rs.getModel().getName()).read(Arrays.asList("startup_status", "startup_error"));
        // No row at all means no startup status was written, so the entry is unhealthy and
        // suggests a rerun or restart.
        if (monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        } else {
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String) monitorItem.get("startup_status");

            // Only the exact status text 执行成功 counts as success. Any other value, including null,
            // is reported as a failure together with the stored error.
            if ("执行成功".equals(startupStatus)) {
                // 执行成功
                monitorData.health = true;
                monitorData.reason = "启动事件正常，状态：" + startupStatus;
            } else {
                // 执行失败
                monitorData.health = false;
                monitorData.reason = "启动事件状态：" + startupStatus + "，原因：" + monitorItem.get("startup_error");
            }
        }
        return monitorData;
    }

    /**
     * Looks up each system model id listed by SysModelEnums and gathers the ids whose ModelMeta
     * cannot be resolved.
     */
    private MonitorData getSysModelMonitor(RecordSet rs) {
        MonitorData systemModelMonitor = new MonitorData();
        systemModelMonitor.name = "系统物模型数据";
        // 检查系统默认物模型的元模型是否存在
        List<String> sysModelIds = SysModelEnums.getSysModel();
        List<String> notExistModelIds = new ArrayList<>();
        for (String sysModelId : sysModelIds) {
            ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, sysModelId);
            if (modelMeta == null) {
                notExistModelIds.add(sysModelId);
            }
        }
        // Healthy only when every id resolves. The reason then lists all ids; otherwise it lists
        // only the missing ones, comma separated.
        if (notExistModelIds.size() == 0) {
            systemModelMonitor.health = true;
            systemModelMonitor.reason = String.join(",", sysModelIds) + "的元模型ModelMeta正常";
        } else {
            systemModelMonitor.health = false;
            systemModelMonitor.reason = String.join(",", notExistModelIds) + "的元模型ModelMeta不存在";
            systemModelMonitor.solution = "1、startup事件重新执行。或者2、重启服务";
        }
        return systemModelMonitor;
    }

    /**
     * 查询队列大小
     */
    @SDK.MethodService(name = "getQueueSize", description = "thing队列积压", auth = "getQueueSize")
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        // Builds one MonitorQueue per backing queue in a fixed order (store, redis, processor).
        // getSystemHealthy runs its threshold check over this list.
        List<MonitorQueue> queueList = new ArrayList<>();
        MonitorQueue storeQueue = new MonitorQueue();
        storeQueue.name = "time_series_store";
        storeQueue.desc = "历史工况存储队列";
        // Each remote getQueueSize result is cast to int, so it must come back as a value that
        // unboxes to int, or the cast throws.
        storeQueue.size = (int) ThingConstant.Rs.RS_STORE.call("getQueueSize", new Object[]{""});
        queueList.add(storeQueue);

        MonitorQueue redisQueue = new MonitorQueue();
        redisQueue.name = "redis_utils";
        redisQueue.desc = "实时工况缓存队列";
        redisQueue.size = (int) ThingConstant.Rs.RS_REDIS.call("getQueueSize", new Object[0]);
        queueList.add(redisQueue);

        MonitorQueue processorQueue = new MonitorQueue();
        processorQueue.name = "iiot_processor";
        processorQueue.desc = "实时订阅处理队列";
        processorQueue.size = (int) ThingConstant.Rs.RS_PROCESSOR.call("getQueueSize", new Object[0]);
        queueList.add(processorQueue);

        return queueList;
    }

    /**
     * Returns the attribute maps of a model's PropertyMeta entries. It returns all of them when
     * customPropertyId is blank, otherwise only those whose custom_property_id attribute equals
     * it.
     */
    @SDK.MethodService(name = "checkPropertyMeta", description = "查询模型属性PropertyMeta是否正常", auth = "checkPropertyMeta")
    public Object checkPropertyMeta(RecordSet rs, String modelId, String customPropertyId) {
        // An unknown model id fails at once with an AppException instead of returning an empty
        // list.
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta == null) {
            throw new AppException("模型id:" + modelId + "的ModelMeta不存在，请联系iidp引擎管理员排查");
        }
        Collection<PropertyMeta> properties = modelMeta.getProperties();
        List<Map<String, Object>> result = new ArrayList<>();
        for (PropertyMeta property : properties) {
            String customPropertyIdByMeta = property.getAttrAsStr("custom_property_id");
            // Blankness is tested inside the loop, so a blank id adds every property. A non-blank
            // id adds every property that carries it, which can be more than one.
            if (StringUtils.isBlank(customPropertyId)) {
                result.add(property.getAttrs());
            } else if (customPropertyId.equals(customPropertyIdByMeta)) {
                result.add(property.getAttrs());
            }
        }
        // 当指定了属性的id，但是result就0
        if (StringUtils.isNotBlank(customPropertyId) && result.size() == 0) {
            // A given id that matched nothing is an error rather than an empty result, so callers
            // can tell a missing property from a model with no properties.
            throw new AppException("模型id：" + modelId + "，属性id: " + customPropertyId + "的PropertyMeta不存在");
        }
        return result;
    }

    /**
     * Cross-checks the stored property rows of enabled models and of entities against engine
     * metadata. The result holds a health flag plus the lists and maps of ids that do not resolve.
     */
    @SDK.MethodService(name = "checkPropertyMetaAll", description = "查询全部模型属性PropertyMeta是否正常", auth = "getPropertyMetaAll")
    public Object getPropertyMetaAll(RecordSet rs) {
        // Enabled models are fetched by id only, with a limit of 1000000 and offset 0. Rows beyond
        // that limit are not checked.
        List<Map<String, Object>> modelMapList = rs.getMeta().get("iiot_thing_model").search(Filter.equal("is_enable", "1"), Collections.singletonList("id"), 1000000, 0, "");
        List<Map<String, Object>> propertyMapList = (List) rs.getMeta().get("iiot_thing_property").call("search_original", new Object[]{Arrays.asList("model_id", "entity_id", "custom_property_id"), 1000000, 0, ""});
        // An empty property table is treated as an error, not as a healthy state.
        if (CollectionUtils.isEmpty(propertyMapList)) {
            throw new AppException("iiot_thing_property 表没有任何数据，请检查数据库");
        }
        // Property rows are split by entity_id. Rows with a non-blank entity_id are grouped per
        // entity, and the rest per model_id.
        Map<String, List<String>> mId2pCustomIdListMap = new HashMap<>();
        // HashMap<entityId, customPropertyId>
        Map<String, List<String>> entityId2pCustomIdListMap = new HashMap<>();
        // 实体物模型id列表
        List<String> entityIdList = new ArrayList<>();
        for (Map<String, Object> propertyMap : propertyMapList) {
            // 模型id
            String mId = MapUtils.getString(propertyMap, "model_id");
            // 实体物模型id
            String entityId = MapUtils.getString(propertyMap, "entity_id");

            if (StringUtils.isNotBlank(entityId)) {
                // 实体物模型的属性customId

                String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");
                // Gets or creates the list for this key, then puts it back. The put is harmless
                // for an existing key because it stores the same list.
                List<String> pCustomIdList = null;
                if (entityId2pCustomIdListMap.containsKey(entityId)) {
                    pCustomIdList = entityId2pCustomIdListMap.get(entityId);
                } else {
                    pCustomIdList = new ArrayList<>();
                }
                pCustomIdList.add(pCustomId);
                entityId2pCustomIdListMap.put(entityId, pCustomIdList);
                // entityIdList keeps each entity once, in first-seen order, and that order drives
                // the entity check below.
                if (!entityIdList.contains(entityId)) {
                    entityIdList.add(entityId);
                }
            } else {
                // 模型的属性customId
                String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");
                List<String> pCustomIdList = null;
                if (mId2pCustomIdListMap.containsKey(mId)) {
                    pCustomIdList = mId2pCustomIdListMap.get(mId);
                } else {
                    pCustomIdList = new ArrayList<>();
                }
                pCustomIdList.add(pCustomId);
                mId2pCustomIdListMap.put(mId, pCustomIdList);
            }
        }
        // health starts true and is set to false by any missing model, entity or property. Nothing
        // sets it back to true.
        Map<String, Object> result = new HashMap<>();
        result.put("health", true);
        // 不存在的模型id列表
        List<String> unExistModelIds = new ArrayList<>();
        // 不存在的模型属性集合
        Map<String, List<String>> unexistPropertyMetaMap = new HashMap<>();
        // 检查模型属性集合
        for (Map<String, Object> modelMap : modelMapList) {
            // Only models returned by the enabled search are checked, so property rows of models
            // outside that search are never looked at.
            String modelId = MapUtils.getString(modelMap, "id");
            ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
            if (modelMeta == null) {
                // A model without ModelMeta is recorded and its properties are skipped, since they
                // could not be resolved against it.
                unExistModelIds.add(modelId);
                result.put("health", false);
                continue;
            }

            List<String> customPropertyIdList = mId2pCustomIdListMap.get(modelId);
            if (CollectionUtils.isEmpty(customPropertyIdList)) {
                continue;
            }

            for (String customPropertyId : customPropertyIdList) {
                // Each stored custom property id is resolved through PropertyUtil, and unresolved
                // ones are grouped by model id. For example, model m1 with p1 resolved and p2
                // missing yields m1 mapped to [p2].
                PropertyMeta propertyMeta = PropertyUtil.getModelPropertyById(rs, modelId, customPropertyId);
                if (propertyMeta == null) {
                    List<String> unexistProperty = null;
                    if (unexistPropertyMetaMap.containsKey(modelId)) {
                        unexistProperty = unexistPropertyMetaMap.get(modelId);
                    } else {
                        unexistProperty = new ArrayList<>();
                    }
                    unexistProperty.add(customPropertyId);
                    unexistPropertyMetaMap.put(modelId, unexistProperty);
                    result.put("health", false);
                }
            }
        }
        Map<String, List<String>> unexistEntityPropertyMetaMap = new HashMap<>();
        for (String entityId : entityIdList) {
            // Entities are resolved with getEntityMetaById instead of getModelMetaById. A missing
            // entity is added to the same unExistModelIds list used for models.
            ModelMeta modelMeta = ModelUtil.getEntityMetaById(rs, entityId);
            if (modelMeta == null) {
                unExistModelIds.add(entityId);
                result.put("health", false);
                continue;
            }

            List<String> customPropertyIdList = entityId2pCustomIdListMap.get(entityId);
            if (CollectionUtils.isEmpty(customPropertyIdList)) {
                continue;
            }

            for (String customPropertyId : customPropertyIdList) {
                PropertyMeta propertyMeta = PropertyUtil.getModelPropertyById(rs, entityId, customPropertyId);
                if (propertyMeta == null) {
                    List<String> unexistProperty = null;
                    if (unexistEntityPropertyMetaMap.containsKey(entityId)) {
                        unexistProperty = unexistEntityPropertyMetaMap.get(entityId);
                    } else {
                        unexistProperty = new ArrayList<>();
                    }
                    unexistProperty.add(customPropertyId);
                    unexistEntityPropertyMetaMap.put(entityId, unexistProperty);
                    result.put("health", false);
                }
            }
        }
        result.put("unExistModelIds", unExistModelIds);
        result.put("unExistProperty", unexistPropertyMetaMap);
        result.put("unExistEntityIds", unExistModelIds);
        result.put("unExistEntityProperty", unexistEntityPropertyMetaMap);

        return result;
    }

    @SDK.MethodService(description = "获取请求路径信息")
    public Map<String, Object> getHttpInfo(RecordSet rs) {
        // The request is read from the context under the key request and cast to
        // HttpServletRequest, so this service expects to be called within an HTTP request.
        HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
        Map<String, Object> result = new HashMap<>();
        result.put("serverName", httpServletRequest.getServerName());
        result.put("requestURI", httpServletRequest.getRequestURI());
        result.put("localName", httpServletRequest.getLocalName());
        return result;
    }

    /**
     * A blank triggerMode returns all three quote chains, keyed 1, 2 and 3. A single mode returns
     * only its chain, and any other value returns an empty map.
     */
    @SDK.MethodService(description = "获取触发方式缓存")
    public Object getAllQuoteCache(RecordSet rs, String triggerMode) {
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isBlank(triggerMode)) {
            result.put("1", CacheManager.QuoteCache.quoteChain_One);
            result.put("2", CacheManager.QuoteCache.quoteChain_Two);
            result.put("3", CacheManager.QuoteCache.quoteChain_Three);
        } else {
            if ("1".equals(triggerMode)) {
                result.put("1", CacheManager.QuoteCache.quoteChain_One);
            } else if ("2".equals(triggerMode)) {
                result.put("2", CacheManager.QuoteCache.quoteChain_Two);
            } else if ("3".equals(triggerMode)) {
                result.put("3", CacheManager.QuoteCache.quoteChain_Three);
            }
        }
        return result;
    }

    @SDK.MethodService(description = "获取触发方式1缓存")
    public Object getQuoteCacheByTriggerMode(RecordSet rs, String triggerMode, String modelName, String customPropertyId) {
        // Dispatches on the mode text. Modes other than 1, 2 and 3 get a message string instead of
        // cache content.
        if ("1".equals(triggerMode)) {
            return getQuoteCache1(rs, modelName, customPropertyId);
        } else if ("2".equals(triggerMode)) {
            return getQuoteCache2(rs, modelName, customPropertyId);
        } else if ("3".equals(triggerMode)) {
            return getQuoteCache3(rs, modelName, customPropertyId);
        }
        return "触发方式:" + triggerMode + "暂未实现";
    }

    @SDK.MethodService(description = "获取触发方式1缓存")
    public Object getQuoteCache1(RecordSet rs, String modelName, String customPropertyId) {
        // Chain one maps a model name to a set of custom property ids. A blank model name returns
        // the whole map.
        if (StringUtils.isBlank(modelName)) {
            return CacheManager.QuoteCache.quoteChain_One;
        }
        // With a model but no property, the model's set is returned, or null when the model has no
        // entry.
        if (StringUtils.isBlank(customPropertyId)) {
            return CacheManager.QuoteCache.quoteChain_One.get(modelName);
        } else {
            ConcurrentSkipListSet<String> customPropertyIds = CacheManager.QuoteCache.quoteChain_One.get(modelName);
            if (CollectionUtils.isEmpty(customPropertyIds)) {
                return null;
            } else {
                // With both given, this answers a membership question: it returns the property id
                // itself when the model's set contains it. It returns null otherwise, including
                // when the set is missing or empty.
                if (customPropertyIds.contains(customPropertyId)) {
                    return customPropertyId;
                } else {
                    return null;
                }
            }
        }

    }

    @SDK.MethodService(description = "获取触发方式2缓存")
    public Object getQuoteCache2(RecordSet rs, String modelName, String customPropertyId) {
        // modelName为空时,chain2返回整个map
        if (StringUtils.isBlank(modelName)) {
            return CacheManager.QuoteCache.quoteChain_Two;
        }
        // 模型有值, propertyId为空。需要遍历,找到对应前缀的value(ConcurrentSkipListSet<String>),然后返回多个set
        if (StringUtils.isBlank(customPropertyId)) {
            // Chain two keys join model and property as model_property. With only a model given,
            // every value whose key starts with the model name plus an underscore is collected;
            // for example, model yy01 collects the sets under yy01_a and yy01_b. An empty list
            // means no key matched.
            List<Set<String>> result = new ArrayList<>();
            for (Map.Entry<String, ConcurrentSkipListSet<String>> entry : CacheManager.QuoteCache.quoteChain_Two.entrySet()) {
                // 模型id_属性id-------》触发器id
                String entryKey = entry.getKey();
                // 判断entryKey是否有前缀modelName, 如yy01_
                if (entryKey.startsWith(modelName + "_")) {
                    result.add(entry.getValue());
                }
            }
            return result;
        } else {
            // With both names given, the exact joined key is looked up, which gives its set or
            // null.
            ConcurrentSkipListSet<String> customPropertyIds = CacheManager.QuoteCache.quoteChain_Two.get(modelName + "_" + customPropertyId);
            return customPropertyIds;
        }
    }

    @SDK.MethodService(description = "获取触发方式3缓存")
    public Object getQuoteCache3(RecordSet rs, String modelName, String customPropertyId) {
        // Chain three maps a model name to an inner map from property id to a string set. A blank
        // model name returns the whole outer map.
        if (StringUtils.isBlank(modelName)) {
            return CacheManager.QuoteCache.quoteChain_Three;
        }
        if (StringUtils.isBlank(customPropertyId)) {
            return CacheManager.QuoteCache.quoteChain_Three.get(modelName);
        } else {
            ConcurrentHashMap<String, ConcurrentSkipListSet<String>> propertyIdTriggerIds = CacheManager.QuoteCache.quoteChain_Three.get(modelName);
            // A missing or empty inner map returns null before the property lookup. An unknown
            // property also yields null from the inner get.
            if (MapUtils.isEmpty(propertyIdTriggerIds)) {
                return null;
            }
            return propertyIdTriggerIds.get(customPropertyId);
        }
    }
}
