/*
 * Resolves model metadata from ids through the record set's meta. Each resolver sets the App
 * argument and translates the incoming id with DataUtil2.transOriginalId2FinalId. It then looks
 * the model up, and all but getOriginalModelById look it up a second time by its name.
 * getModelMetaById and refreshModelMetaById share the static id2ModelMeta cache, which is keyed by
 * the id as given, before translation. getEntityMetaById only reads that cache. getParentIds
 * climbs the "parents" attribute upward one model at a time.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelUtil {

    private final static Logger logger = LoggerFactory.getLogger(ModelUtil.class);

    public static ModelMeta getModelById(RecordSet rs, String id){
        //进来id是上一版本数据，要转换为新版本的数据
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        id = DataUtil2.transOriginalId2FinalId(id);

        // The first lookup only finds the model's name. The metadata returned is the one looked up
        // by that name.
        ModelMeta result = rs.getMeta().get(id).getModel();
        if (result == null){
            return null;
        }
        String name = result.getName();
        result = rs.getMeta().get(name).getModel();

        return result;
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id){
        //进来id是上一版本数据，要转换为新版本的数据
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        id = DataUtil2.transOriginalId2FinalId(id);

        // This returns the base metadata for the translated id directly, with no second lookup by
        // name.
        return (ModelMeta) rs.getMeta().getBaseMeta(id);
    }

    public static List<String> getParentIds(RecordSet rs, String id) {
        List<String> result = new ArrayList<>();
        // Each pass records the current model's parent and continues from it. For example, A with
        // parent B, and B with parent C, and C with no parent, gives [B, C]. The loop stops at a
        // blank parent or at an id with no metadata.
        while (StringUtils.isNotBlank(id)) {
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, id);
            if (modelMeta == null) {
                break;
            }
            String parents = modelMeta.getAttrAsStr("parents");
            if (StringUtils.isNotBlank(parents)) {
                result.add(parents);
            }
            id = parents;
        }
        return result;
    }

    /**
     * Keys are the untranslated ids callers pass in. Only non-null results are stored, so a miss
     * means either never loaded or not found.
     */
    public static Map<String, ModelMeta> id2ModelMeta = new ConcurrentHashMap<>();
    public static ModelMeta getEntityMetaById(RecordSet rs, String id) {
        // This reads the cache only and never loads. It returns null for an id that
        // getModelMetaById has not yet cached.
        if (id2ModelMeta.containsKey(id)) {
            return id2ModelMeta.get(id);
        } else {
            return null;
        }
    }

    public static ModelMeta getModelMetaById(RecordSet rs, String id) {
        if (id2ModelMeta.containsKey(id)) {
            return id2ModelMeta.get(id);
        }
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        String finalId = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result = rs.getMeta().get(finalId).getModel();
        if (null == result) {
            logger.info("无modelMeta:" + id);
            return null;
        } else {
            String name = result.getName();
            result = rs.getMeta().get(name).getModel();
            // The result is cached under the original id, so a later call with the same id skips
            // both the translation and the meta lookups.
            ModelUtil.id2ModelMeta.put(id, result);
            return result;
        }
    }

    public static String getModelNameById(RecordSet rs, String id) {
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, id);
        return modelMeta == null ? null : modelMeta.getName();
    }

    /**
     * Reloads the cached metadata of one model id. The old entry is removed first, so if the
     * reload finds nothing the id stays uncached and the next getModelMetaById loads it again.
     */
    public static void refreshModelMetaById(Meta meta, String id) {
        id2ModelMeta.remove(id);
        meta.addArgument("App", ThingConstant.CURRENT_APP_NAME);
        String finalId = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result = meta.get(finalId).getModel();
        if (result == null) {
            return;
        }
        result = meta.get(result.getName()).getModel();
        if (result == null) {
            return;
        }
        id2ModelMeta.put(id, result);
    }
}
