/*
 * Caches resolved ModelMeta objects for thing models and entities by plain id, and remembers ids
 * that could not be resolved. getModelMetaById2 first checks the cache. It then reads the model
 * from the Meta under its iiot_thing.-prefixed id, asks iiot_model_async to inject the model when
 * it is absent, and re-reads the model by its name before caching it. refreshModelMetaById
 * replaces one entry and removeModelMetaById drops one. The original-model methods skip both
 * caches and read the base meta. Both static collections are concurrent and shared by all callers.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.common;

import cn.hutool.core.collection.ConcurrentHashSet;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelUtil {

    /**
     * Maps a plain id to its fully resolved ModelMeta. Only getModelMetaById2 and
     * refreshModelMetaById fill it.
     */
    public static Map<String, ModelMeta> id2ModelMeta = new ConcurrentHashMap<>();

    /**
     * Ids whose model was still absent after an injection attempt, so later lookups return null
     * without calling injectModel again. Once it holds 50 ids it is cleared.
     */
    public static Set<String> id2ModelMetaNull = new ConcurrentHashSet<>();

    private static final Logger logger = LoggerFactory.getLogger(ModelUtil.class);

    /**
     * Reads only the cache and never loads, so an entity not yet resolved through
     * getModelMetaById2 or refreshModelMetaById gives null. The RecordSet argument is not used.
     */
    public static ModelMeta getEntityMetaById(RecordSet rs, String id) {
        if (id2ModelMeta.containsKey(id)) {
            return id2ModelMeta.get(id);
        }
        return null;
    }

    /**
     * Blank ids are ignored.
     */
    public static void removeModelMetaById(RecordSet rs, String id) {
        if (StringUtils.isNotBlank(id)) {
            id2ModelMeta.remove(id);
        }
    }

    /**
     * Both overloads resolve with an empty tenant id, which getModelMetaById2 uses only in its log
     * messages.
     */
    public static ModelMeta getModelMetaById(RecordSet rs, String id) {
        return getModelMetaById2(rs.getMeta(), id, "");
    }

    public static ModelMeta getModelMetaById(Meta meta, String id) {
        return getModelMetaById2(meta, id, "");
    }

    /***
     * @param meta
     * @param id
     *            模型id
     * @param tenantId
     *            模型属于哪个租户
     * @return
     */
    public static ModelMeta getModelMetaById2(Meta meta, String id, String tenantId) {
        if (id2ModelMeta.containsKey(id)) {
            return id2ModelMeta.get(id);
        }

        meta.addArgument("App", DataServiceWebsocketConstant.THING_APP_NAME);

        //转为带APP名称的inner_id
        String finalId = DataUtil2.transOriginalId2FinalId(id);

        //获取缓存的ModelMeta
        ModelMeta result = meta.get(finalId).getModel();

        // When the model is absent, an id already in the null set returns null at once. Otherwise
        // injectModel is called on iiot_model_async with a one-element set holding the plain id,
        // and the lookup is tried again.
        if (result == null) {
            if (id2ModelMetaNull.contains(id)) {
                logger.error("getModelMetaById2-->模型存在id2ModelMetaNull中, 返回空,id:{},tenantId:{},finalId:{}", id, tenantId, finalId);
                return null;
            }
            logger.error("getModelMetaById2-->无modelMeta，准备调用injectModel注入模型,id:{},tenantId:{},finalId:{}", id, tenantId, finalId);
            RecordSet iiotModelAsync = meta.get("iiot_model_async");
            //尝试进行模型数据的注入
            iiotModelAsync.call("injectModel", Stream.of(id).collect(Collectors.toSet()));

            //重新获取的ModelMeta
            result = meta.get(finalId).getModel();
            if (result == null) {
                logger.error("getModelMetaById2-->调用injectModel注入模型后, 仍无modelMeta,id:{},tenantId:{},finalId:{}", id, tenantId, finalId);
                // The null set is emptied, not trimmed, when it reaches 50 entries, so after that
                // every failed id gets one more injection attempt.
                if (id2ModelMetaNull.size() >= 50) {
                    id2ModelMetaNull.clear();
                    logger.error("getModelMetaById2-->id2ModelMetaNull缓存已满50个，清空缓存");
                }
                id2ModelMetaNull.add(id);
                return null;
            }
        }

        //将可能嵌套的modelMeta获取到  缓存出来
        String name = result.getName();
        // The model found under the final id is re-read by its own name, and that nested meta is
        // what gets cached. A success also removes the id from the null set.
        result = meta.get(name).getModel();

        id2ModelMeta.put(id, result);
        id2ModelMetaNull.remove(id);
        return result;
    }

    /**
     * Drops the cached entry first, so if either lookup finds nothing the id stays uncached and
     * the next getModelMetaById2 resolves it again. Unlike getModelMetaById2, it never calls
     * injectModel and never adds to the null set.
     */
    public static void refreshModelMetaById(Meta meta, String id) {
        id2ModelMeta.remove(id);

        meta.addArgument("App", DataServiceWebsocketConstant.THING_APP_NAME);

        //转为带APP名称的inner_id
        String finalId = DataUtil2.transOriginalId2FinalId(id);

        //获取缓存的modelMeta
        ModelMeta result = meta.get(finalId).getModel();
        if (result == null) {
            //刷新失败
            return;
        }

        //将可能嵌套的modelMeta获取到  缓存出来
        String name = result.getName();
        result = meta.get(name).getModel();
        if (result == null) {
            return;
        }
        id2ModelMeta.put(id, result);
        id2ModelMetaNull.remove(id);
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {
        return getOriginalModelById(rs.getMeta(), id);
    }

    /**
     * Reads meta.getBaseMeta under the prefixed id and casts the result to ModelMeta. Neither
     * cache is read or written.
     */
    public static ModelMeta getOriginalModelById(Meta meta, String id) {
        meta.addArgument("App", DataServiceWebsocketConstant.THING_APP_NAME);

        //转为带APP名称的inner_id
        id = DataUtil2.transOriginalId2FinalId(id);
        //获取原始的未嵌套的ModelMeta
        return (ModelMeta) meta.getBaseMeta(id);
    }

    /**
     * Follows the parents attribute from model to model. If e1 has parents m1, and m1 has parents
     * m2 that has none, the result is [m1, m2]. The walk stops at a blank parent or at a model
     * that is not found, and a blank starting id gives an empty list.
     */
    public static List<String> getParentIds(RecordSet rs, String entityId) {
        List<String> result = new ArrayList<>();
        while (StringUtils.isNotBlank(entityId)) {
            ModelMeta modelMeta = getOriginalModelById(rs, entityId);
            if (modelMeta == null) {
                return result;
            }
            String parents = modelMeta.getAttrAsStr("parents");
            if (StringUtils.isNotBlank(parents)) {
                result.add(parents);
            }
            entityId = parents;
        }
        return result;
    }

    /**
     * Goes through the caching lookup, so it may trigger injectModel. It gives null when the model
     * cannot be resolved.
     */
    public static String getModelNameById(RecordSet rs, String entityId) {
        ModelMeta modelMeta = getModelMetaById(rs, entityId);
        return modelMeta == null ? null : modelMeta.getName();
    }
}
