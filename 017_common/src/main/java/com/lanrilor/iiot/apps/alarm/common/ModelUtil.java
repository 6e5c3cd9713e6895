/*
 * Finds thing models through a record set's meta and walks the parents links to list ancestor ids.
 * Both lookups first pass the id through DataUtil2.transOriginalId2FinalId.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ModelUtil {

    /**
     * Resolves the id, then resolves again by the found model's name and returns that model;
     * returns null if the first lookup holds no model.
     */
    public static ModelMeta getModelById(RecordSet rs, String id) {
        id = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result;
        result = rs.getMeta().get(id, new String[0]).getModel();
        if (result == null) {
            return null;
        }
        String name = result.getName();
        result = rs.getMeta().get(name, new String[0]).getModel();
        return result;
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {
        id = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result;
        result = rs.getMeta().get(id, new String[0]).getModel();
        return result;
    }


    /**
     * When the id resolves, the result leaves out the id itself. The walk stops at a blank parents
     * value, a missing model or a repeat: if A's parents is B, B's is C and C's is A, the result
     * is [B, C].
     */
    public static List<String> getParentIds(RecordSet rs, String id) {
        ModelMeta model = ModelUtil.getModelById(rs, id);
        if (model != null) {
            List<String> result = new ArrayList<>();
            String startId = id;
            while (StringUtils.isNotBlank(id)) {
                ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, id);
                if (modelMeta == null) {
                    return result;
                }
                String parents = modelMeta.getAttrAsStr("parents");
                if (StringUtils.isNotBlank(parents)) {
                    if (parents.equals(startId) || result.contains(parents)) {
                        return result;
                    }
                    result.add(parents);
                }
                id = parents;
            }
            return result;
        }

        // Otherwise parents is read from iiot_thing_model records and the list includes the start
        // id: if A's parents is B and B's is A, the result is [A, B].
        RecordSet modelRs = rs.getMeta().get(AlarmConstant.IIOT_THING_MODEL, new String[0]);
        List<String> modelIds = new ArrayList<>();
        String modelId = id;
        while (StringUtils.isNotBlank(modelId)) {
            modelIds.add(modelId);
            modelId = modelRs.browse(new String[]{modelId}).getStr("parents");
            if (modelIds.contains(modelId)) {
                return modelIds;
            }
        }
        return modelIds;
    }

}
