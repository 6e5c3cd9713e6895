/*
 * Maintenance services on the thing-entity model that rebuild cached entity data in Redis from
 * database rows and list an entity's properties. fixRedisEntityInfo merges selected database
 * columns into the existing JSON of each entity in the Redis hash iiot:data:entity_info and writes
 * them back in one batch. fixRedisFirstReportTime resets the sie_first_report_time tag of given
 * entities in the database and pushes the same values to a Redis hash queue.
 * searchEntityPropertyByEntityId reads properties from engine metadata and falls back to a
 * database search when the entity has no metadata. The two fix methods set useDisplayForModel to
 * false on the meta before reading, and all Redis access goes through ThingConstant.Rs.RS_REDIS.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityTest extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityTest.class);

    /**
     * 修复redis中实体的信息，从数据库读取实体数据后写入redis
     * @param entityIds 为空时修复全部实体
     * @return 修复结果描述
     */
    @SDK.MethodService(description = "修复redis中实体的信息")
    public String fixRedisEntityInfo(RecordSet rs, List<String> entityIds) {
        // 非引擎展示模式
        rs.getMeta().addArgument("useDisplayForModel", false);
        // The id clause is added only for a non-empty list, so a null or empty entityIds leaves an
        // unconstrained filter that matches every entity row.
        Filter filter = new Filter();
        if (entityIds != null && entityIds.size() > 0) {
            filter.and(Filter.in("id", entityIds));
        }
        //读取数据库的实体数据(特定字段)写入到redis iiot:data:entity_info
        List<Map<String, Object>> entities = rs.search(filter, Arrays.asList("name", "model_id", "create_date", "networkmode", "conn_account", "conn_password", "gateway", "entity_type", "keep_original_message", "first_original_message_time","mark"),
            100000000, null, null);
        // A null result is logged as a count of 0 rather than dereferenced.
        logger.info("建模服务-->重新加载redis缓存实体数量：{}", CollectionUtils.isEmpty(entities) ? 0 : entities.size());
        if (entities == null || entities.size() == 0) {
            return "无需要修复redis缓存数据的物实体，请检查";
        }
        // Collects entity id to JSON text so that all entries go to Redis in one hmset rather than
        // one write per entity.
        ConcurrentHashMap<String, String> entityInfoMap = new ConcurrentHashMap<>();
        entities.forEach(notCacheEntity -> {
            // The cached JSON is read first so that fields not rebuilt here survive, e.g. cached
            // {"x":1,"model_id":"a"} with database model_id "b" becomes {"x":1,"model_id":"b"}.
            String temp = (String) ThingConstant.Rs.RS_REDIS.call("hget", "iiot:data:entity_info", notCacheEntity.get("id"));
            Map<String, Object> values = new HashMap<>();
            if (StringUtils.isNotBlank(temp)){
                try{
                    // If parsing throws, values keeps the empty map, so the entry is rebuilt from
                    // database columns only.
                    values = JSON.parseObject(temp, Map.class);
                } catch (Exception e) {

                }
            }
            // model_id and gateway are always written, as null when the column is missing,
            // overriding whatever the cache held.
            values.put("model_id", MapUtils.getString(notCacheEntity, "model_id"));
            //多级网关
            values.put("gateway", MapUtils.getString(notCacheEntity, "gateway"));
            // These two keys are written only when the row has a value, so a null column does not
            // erase a cached value.
            if (notCacheEntity.get("keep_original_message") != null) {
                values.put("keep_original_message", notCacheEntity.get("keep_original_message"));
            }
            if (notCacheEntity.get("first_original_message_time") != null) {
                values.put("first_original_message_time", notCacheEntity.get("first_original_message_time"));
            }
            // Credentials are copied only for networkmode "directConn"; for other modes any
            // account or password already in the cached JSON is left as it was.
            if("directConn".equals(MapUtils.getString(notCacheEntity, "networkmode"))){
                values.put("account", MapUtils.getString(notCacheEntity, "conn_account"));
                values.put("password", MapUtils.getString(notCacheEntity, "conn_password"));
            }
            entityInfoMap.put(MapUtils.getString(notCacheEntity, "id"), JSONHelper.toJSONString(values));
        });

        // Prevents hmset from being issued with an empty map.
        if (MapUtils.isNotEmpty(entityInfoMap)) {
            ThingConstant.Rs.RS_REDIS.call("hmset", "iiot:data:entity_info", entityInfoMap);
        }
        // The count is the number of rows read, e.g. three ids of which two exist report 2.
        return "修复成功， 修复物实体数量:" + entities.size();
    }

    /**
     * 修复属性首次上报时间
     * @param firstReportTime 为空表示当前时间
     * @return 修复结果描述
     */
    @SDK.MethodService(description = "修复redis中实体的首次上报时间信息")
    public String fixRedisFirstReportTime(RecordSet rs, List<String> entityIds, Long firstReportTime) {
        // A null time means now, in epoch milliseconds.
        if (firstReportTime == null) {
            firstReportTime = System.currentTimeMillis();
        }
        // 非引擎展示模式
        rs.getMeta().addArgument("useDisplayForModel", false);
        // One map is shared by every entity, so the database update and the Redis push get
        // identical values: value, ts and cloud_ts all equal firstReportTime, while old_value and
        // old_basic_ts are zeroed.
        HashMap<String, Object> updateValues = new HashMap<>(6);
        updateValues.put("old_value", 0L);
        updateValues.put("value", firstReportTime);
        updateValues.put("ts", firstReportTime);
        updateValues.put("old_basic_ts", 0L);
        updateValues.put("cloud_ts", firstReportTime);
        updateValues.put("qs", "good");
        // entityIds is iterated directly, so it must be non-null here.
        for (String entityId : entityIds) {
            //通过getTagValue 从数据库拿到首次上报时间标签值，存在则更新
            RecordSet firstTimeRs = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "sie_first_report_time");
            // The database row is updated only when the tag already exists, but the Redis push
            // below happens for every id.
            if (firstTimeRs != null && firstTimeRs.any()) {
                firstTimeRs.update(updateValues);
            }
            //重新推入sie_first_report_time 到redis哈希队列
            ThingConstant.Rs.RS_REDIS.call("putToHashQueue", entityId, "sie_first_report_time", updateValues);
        }
        // Counts every id given, including ids that had no tag row.
        return "修复成功， 修复物实体数量:" + entityIds.size();
    }

    /**
     * 获取实体的属性列表信息，优先从引擎元数据中获取，找不到时到数据库查询
     * @return 属性列表，source 标明数据来源
     */
    @SDK.MethodService(description = "获取实体的属性列表")
    public List<Map<String, Object>> searchEntityPropertyByEntityId(RecordSet rs, String entityId) {
        // A null meta means the entity is not loaded in the engine, which selects the database
        // branch.
        ModelMeta entityMeta = ModelUtil.getModelMetaById(rs, entityId);
        if (entityMeta == null) {
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            // Trailing arguments are limit 10000000, offset 0 and an empty order string.
            List<Map<String, Object>> propertyList = (List<Map<String, Object>>) propertyRs.call("search_original",
                    Filter.equal("entity_id", entityId),
                    Arrays.asList("id", "name", "custom_property_id"),
                    10000000,
                    0, "");
            for (Map<String, Object> property : propertyList) {
                property.put("source", "database");
            }
            return propertyList;
        } else {
            List<Map<String, Object>> propertyList = new ArrayList<>();
            // Both branches return maps with the keys id, name, custom_property_id and source, so
            // callers tell them apart only by source being "engine" or "database".
            List<PropertyMeta> propertyMetas = new ArrayList<>(entityMeta.getProperties());
            for (PropertyMeta propertyMeta : propertyMetas) {
                Map<String, Object> property = new HashMap<>();
                property.put("id", DataUtil2.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
                property.put("name", propertyMeta.getAttrAsStr("name"));
                property.put("custom_property_id", propertyMeta.getAttrAsStr("custom_property_id"));
                property.put("source", "engine");
                propertyList.add(property);
            }
            return propertyList;
        }
    }

}
