/*
 * Extends the iiot_thing_entity model with a lookup from an entity's mark, or its id, to its id,
 * backed by two static maps that every instance in the process shares. getIdByMark checks the
 * cache first, then the iiot_entity_info model, then the parent model's search_origin, and caches
 * only results from that last source. updateMarkCache keeps both maps in step when a mark changes.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity",parent = "iiot_thing_entity")
public class ThingEntityForCache extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForCache.class);
    private static final Map<String, String> entityMark2Id = new HashMap<>();
    private static final Map<String, String> entityId2Mark = new HashMap<>();

    @SDK.MethodService(description = "根据物标识获取实体id")
    public String getIdByMark(RecordSet rs,String mark){
        if(entityMark2Id.containsKey(mark)){
            return entityMark2Id.get(mark);
        }
        // A match by mark here is returned without being cached, so repeat calls search again.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_entity_info").search(Filter.equal("mark", mark), Arrays.asList("id", "mark"), 1, 0,null);
        if(CollectionUtils.isNotEmpty(entityList)){
            return entityList.get(0).get("id").toString();
        }
        // If the argument is already an id in iiot_entity_info, it is returned unchanged.
        entityList = rs.getMeta().get("iiot_entity_info").search(Filter.equal("id", mark), Arrays.asList("id", "mark"), 1, 0,null);
        if(CollectionUtils.isNotEmpty(entityList)){
            return mark;
        }
        Filter filter=Filter.equal("mark", mark).or(Filter.equal("id", mark));
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", filter, Arrays.asList("id", "mark"), 1, 0, "");
        if(CollectionUtils.isNotEmpty(mapList)){
            String entityId = (String) mapList.get(0).get("id");
            entityMark2Id.put(mark, entityId);
            entityId2Mark.put(entityId, mark);
            return entityId;
        }
        // Returns an empty string rather than null; getIdByMarks relies on this to drop unresolved
        // marks.
        return "";
    }

    @SDK.MethodService(description = "根据物标识获取实体id")
    public List<String> getIdByMarks(RecordSet rs, List<String> marks){
        List<String> entityIds = new ArrayList<>();
        for(String mark: marks){
            String entityId = getIdByMark(rs, mark);
            if(StringUtils.isBlank(entityId)){
                continue;
            }
            entityIds.add(entityId);
        }
        return entityIds;
    }

    /**
     * The id's previous mark is removed first so that it no longer resolves from the cache.
     */
    public void updateMarkCache(RecordSet rs,String id,String mark){
        String oldMark = entityId2Mark.get(id);
        if(oldMark != null){
            entityMark2Id.remove(oldMark);
        }
        entityMark2Id.put(mark, id);
        entityId2Mark.put(id, mark);
    }
}
