/*
 * Rebuilds the Redis hash of per-entity cache data from the stored thing entity records. It loads
 * the requested entities, or every entity when no ids are given, and turns each row into a small
 * JSON object. It then writes all of them to the hash in a single hmset call and returns a status
 * message.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityTest extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingEntityTest.class);

    @SDK.MethodService(description = "修复redis中实体的信息")
    public String fixRedisEntityInfo(RecordSet rs, List<String> entityIds) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        Filter filter = new Filter();
        // A null or empty id list adds no condition, so the search then covers all entities.
        if (entityIds!=null && entityIds.size()>0){
            filter.and(Filter.in("id",entityIds));
        }

        // The row limit of 100000000 means the search effectively returns every matching record in
        // one list.
        List<Map<String, Object>> entities = rs.search(filter, Arrays.asList(
                "name"
                , "model_id"
                , "create_date"
                , "networkmode"
                , "conn_account"
                , "conn_password"
                , "gateway"
                , "entity_type"
                , "keep_original_message"
                , "first_original_message_time"
                , "mark"
        ), 100000000, null, null);
        logger.info("建模服务-->重新加载redis缓存实体数量：{}",CollectionUtils.isEmpty(entities)?0:entities.size());
        // When nothing matches, the method returns this message and never touches Redis.
        if (entities==null || entities.size()==0){
            return "无需要修复redis缓存数据的物实体，请检查";
        }

        ConcurrentHashMap<String, String> entityInfoMap = new ConcurrentHashMap<>();
        entities.forEach(notCacheEntity -> {
            HashMap<String, Object> values = new HashMap<String, Object>() {{
                put("model_id", MapUtils.getString(notCacheEntity, "model_id"));
                put("gateway", MapUtils.getString(notCacheEntity, "gateway"));
            }};

            // The two original-message fields are copied only when non-null, so the JSON omits
            // them rather than storing null.
            if (notCacheEntity.get("keep_original_message")!=null){
                values.put("keep_original_message",notCacheEntity.get("keep_original_message"));
            }
            if (notCacheEntity.get("first_original_message_time")!=null){
                values.put("first_original_message_time",notCacheEntity.get("first_original_message_time"));
            }

            // Only entities whose networkmode is exactly "directConn" get account and password in
            // their JSON.
            if ("directConn".equals(MapUtils.getString(notCacheEntity, "networkmode"))) {
                values.put("account", MapUtils.getString(notCacheEntity, "conn_account"));
                values.put("password", MapUtils.getString(notCacheEntity, "conn_password"));
            }
            // Each entry is keyed by the row's id, and a repeated id overwrites the earlier entry.
            // ConcurrentHashMap rejects null keys, so a row without an id throws here.
            entityInfoMap.put(MapUtils.getString(notCacheEntity, "id"), JSONHelper.toJSONString(values));
        });
        if (MapUtils.isNotEmpty(entityInfoMap)) {
            // hmset sets only the listed fields, so hash entries for entities not in this batch
            // stay as they were.
            ThingConstant.Rs.RS_REDIS.call("hmset", "iiot:data:entity_info", entityInfoMap);
        }
        return "修复成功， 修复物实体数量:"+entities.size();
    }
}
