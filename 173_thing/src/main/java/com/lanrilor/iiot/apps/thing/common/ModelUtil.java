/*
 * Resolves model metadata by id through the RecordSet's meta store and caches the results in a
 * static map keyed by the caller's untranslated id. Each query sets the App argument to the
 * current app name and translates the id with DataUtil2 first. getModelMetaById fills the cache,
 * getEntityMetaById only reads it, and getParentIds walks the parents attribute using uncached
 * base lookups.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.iiot.apps.thing.model.main.TagValue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelUtil {

    public static Map<String, ModelMeta> id2ModelMeta = new ConcurrentHashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(TagValue.class);
    /**
     * Reads only the cache, so it returns null until getModelMetaById has loaded this id.
     */
    public static ModelMeta getEntityMetaById(RecordSet rs, String id) {
        if (id2ModelMeta.containsKey(id)) {
            return id2ModelMeta.get(id);
        } else {
            return null;
        }
    }

    public static void removeModelMetaById(RecordSet rs, String id) {
        if (StringUtils.isNotBlank(id)) {
            id2ModelMeta.remove(id);
        }
    }

    public static ModelMeta getModelMetaById(RecordSet rs, String id) {
        if (id2ModelMeta.containsKey(id)) {
            return id2ModelMeta.get(id);
        }
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        String finalId = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result = rs.getMeta().get(finalId).getModel();
        // A null result is not cached, so an unknown id is queried again on every call.
        if (null == result) {
            logger.info("无modelMeta:" + id);
            return null;
        } else {
            // The model found by the translated id is looked up again by its own name, and that
            // second result is the one cached and returned.
            String name = result.getName();
            result = rs.getMeta().get(name).getModel();
            ModelUtil.id2ModelMeta.put(id, result);
            return result;
        }
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        id = DataUtil2.transOriginalId2FinalId(id);
        return (ModelMeta) rs.getMeta().getBaseMeta(id);
    }

    /**
     * Collects the parents chain nearest first. If A has parents B, B has C, and C has none, the
     * result is [B, C]. It stops at a blank id or a missing model.
     */
    public static List<String> getParentIds(RecordSet rs, String id) {
        List<String> result = new ArrayList<>();
        while (StringUtils.isNotBlank(id)) {
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, id);
            if (null == modelMeta) {
                return result;
            }
            String parents = modelMeta.getAttrAsStr("parents");
            if (StringUtils.isNotBlank(parents)) {
                result.add(parents);
            }
            id = parents;
        }
        return result;
    }

    public static String getModelNameById(RecordSet rs, String id) {
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, id);
        return modelMeta == null ? null : modelMeta.getName();
    }
}
