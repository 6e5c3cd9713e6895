/*
 * Handles entity scheduling messages made of a flag, a pipe, then comma-separated entity ids.
 * analysisMessageFlag extracts the flag. update re-reads each listed entity's mark from the entity
 * model and writes it into the mark cache, using a fresh context Meta. add and del do nothing.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_entity_cache_update_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "实体调度模型")
public class EntityCacheAsync extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EntityCacheAsync.class);

    /**
     * Returns the text before the first pipe, so "update|7,9" gives "update"; a message with no
     * pipe is logged and yields null.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            logger.error("实体缓存更新-->实体调度消息格式错误：" + message);
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message) {
    }

    public void del(RecordSet rs, String message) {
    }

    //更新实体缓存数据mark字段
    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        // StringUtils.split drops empty tokens, so "update|,," yields no ids and returns before
        // any lookup.
        String[] ids = StringUtils.split(entityIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        List<String> entityIds = Arrays.asList(ids);
        Meta meta = rs.getMeta().createNewMeta();
        try{
            // The new Meta is bound to the context so the calls below run against it; finally
            // closes it and clears the context, even on the early returns.
            BaseContextHandler.setMeta(meta);
            List<Map<String, Object>> entities = (List)rs.getMeta().get("iiot_thing_entity").call("search_origin",
                    Filter.in("id", entityIds), Arrays.asList("mark"), entityIds.size(),0, null);
            if (CollectionUtils.isEmpty(entities)) {
                return;
            }
            for (Map<String, Object> entity: entities) {
                String mark = MapUtils.getString(entity, "mark");
                String entityId = MapUtils.getString(entity, "id");
                rs.getMeta().get("iiot_thing_entity").call("updateMarkCache", entityId, mark);
            }

            // Flush runs once after all cache updates; any exception before it is logged with the
            // ids and skips the flush.
            meta.flush();

        }catch (Exception ex){
            logger.error("设备缓存数据更新, {},错误信息", entityIds, ex);
            return;
        } finally {
            if(meta != null){
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

}
