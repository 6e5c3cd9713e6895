/*
 * Resolves thing model metadata through a RecordSet's meta registry, converting between short ids
 * and ids prefixed with iiot_thing., and walks the parents attribute to collect ancestor ids. Each
 * lookup first sets the App argument to iiot_thing on the registry, then prefixes the id before
 * querying.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelUtil {
    private static final Logger logger = LoggerFactory.getLogger(ModelUtil.class);
    /**
     * Looks up the prefixed id, then looks up again by the found model's name, so the result is
     * whatever the registry holds under that name; returns null when the first lookup finds no
     * model.
     */
    public static ModelMeta getModelById(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", "iiot_thing");
        id = transOriginalId2FinalId(id);
        ModelMeta result = rs.getMeta().get(id).getModel();
        if (result == null) {
            return null;
        }
        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", "iiot_thing");
        id = transOriginalId2FinalId(id);
        // The cast through Object compiles whatever getBaseMeta's declared type is, and throws
        // ClassCastException at runtime if the object is not a ModelMeta.
        return (ModelMeta) (Object) rs.getMeta().getBaseMeta(id);
    }

    /**
     * Drops everything up to the first dot: iiot_thing.pump becomes pump, a.b.c becomes b.c, and
     * an id with no dot is returned whole because indexOf gives -1.
     */
    public static String transFinalId2OriginalId(String final_id) {
        return final_id.substring(final_id.indexOf(".") + 1);
    }

    /**
     * Plain string concatenation, so pump becomes iiot_thing.pump and null becomes
     * iiot_thing.null.
     */
    public static String transOriginalId2FinalId(Object original_id) {
        return "iiot_thing." + original_id;
    }

    /**
     * Follows the parents attribute upward, using each value as the next id, so the list holds the
     * nearest parent first; it stops at a blank parents value or when no base meta is found.
     */
    public static List<String> getParentIds(RecordSet rs, String id) {
        List<String> result = new ArrayList<>();
        while (StringUtils.isNotBlank(id)) {
            ModelMeta modelMeta = getOriginalModelById(rs, id);
            if (modelMeta == null) {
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
}
