/*
 * Looks up thing models and walks their "parents" chain. Ids get the iiot_thing. prefix and are
 * resolved through the RecordSet's Meta. getModelById then performs a second lookup by the name
 * the first model reports. When a model is found, both parent walks follow the "parents" model
 * attribute; otherwise they follow the parents field of iiot_thing_model records.
 * getParentIdsNewMeta does the record walk in a separately created Meta that it binds to the
 * context, then closes.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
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
     * 获取模型对象
     *
     * @param rs 资源
     * @param id 模型id
     * @return 模型
     */
    public static ModelMeta getModelById(RecordSet rs, String id) {
        // Two lookups: first by the prefixed id, then by the name that model reports; the second
        // result is what is returned.
        id = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result = rs.getMeta().get(id).getModel();
        if (result == null) {
            return null;
        }
        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
    }

    /**
     * 获取有属性的最终模型
     *
     * @param rs 资源
     * @param id 模型id
     * @return 模型
     */
    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {
        // A single lookup by prefixed id, without the name step that getModelById adds.
        id = DataUtil2.transOriginalId2FinalId(id);
        return rs.getMeta().get(id).getModel();
    }

    /**
     * 获取继承关系的parentIds
     *
     * @param rs   -
     * @param id 模型id
     * @return 列表
     */
    public static List<String> getParentIds(RecordSet rs, String id) {
        ModelMeta model = getModelById(rs, id);
        if (model != null) {
            List<String> result = new ArrayList<>();
            // The starting id is kept so a chain that loops back to it can stop.
            String startId = id;
            while (StringUtils.isNotBlank(id)) {
                model = getOriginalModelById(rs, id);
                if (model == null) {
                    return result;
                }
                String parents = model.getAttrAsStr("parents");
                if (StringUtils.isNotBlank(parents)) {
                    // Stops on a cycle. For example, for A with parent B whose parent is A, the
                    // result is [B], because the parent of B equals the start id. The starting id
                    // itself is never included in this branch.
                    if (parents.equals(startId) || result.contains(parents)) {
                        return result;
                    }
                    result.add(parents);
                }
                // A blank parent ends the loop with the list built so far.
                id = parents;
            }
            return result;
        }
        // This branch runs only when no model was found; it walks stored iiot_thing_model records
        // instead.
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        List<String> modelIds = new ArrayList<>();
        String modelId = id;
        while (StringUtils.isNotBlank(modelId)) {
            // Unlike the model branch, this list starts with the given id: A with parent B, where
            // B has no parent, yields [A, B].
            modelIds.add(modelId);
            modelId = modelRs.browse(modelId).getStr("parents");
            // A repeated id ends the walk without being added again, which protects against cyclic
            // parent data.
            if (modelIds.contains(modelId)) {
                return modelIds;
            }
        }

        return modelIds;
    }

    /**
     * 获取继承关系的parentIds，在新建的meta中查询
     *
     * @param rs   -
     * @param id 模型id
     * @return 列表
     */
    public static List<String> getParentIdsNewMeta(RecordSet rs, String id) {
        ModelMeta model = getModelById(rs, id);
        if (model != null) {
            List<String> result = new ArrayList<>();
            String startId = id;
            while (StringUtils.isNotBlank(id)) {
                model = getOriginalModelById(rs, id);
                if (model == null) {
                    return result;
                }
                String parents = model.getAttrAsStr("parents");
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
        List<String> modelIds = new ArrayList<>();
        // A new Meta derived from the current one is bound to the context, so engine lookups made
        // during browse use it.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            RecordSet modelRs = meta.get("iiot_thing_model");
            String modelId = id;
            while (StringUtils.isNotBlank(modelId)) {
                modelIds.add(modelId);
                modelId = modelRs.browse(modelId).getStr("parents");
                if (modelIds.contains(modelId)) {
                    // Returning here skips flush, but the finally block still closes the Meta and
                    // clears the context.
                    return modelIds;
                }
            }
            // Flush runs only after the walk ends at a blank parent.
            meta.flush();
        } catch (Exception ex) {
            // On any exception the error is logged and the ids collected so far are returned.
            logger.error("报警服务，获取物模型的父id异常, modelId:{}", id, ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            // The context binding is removed, and the Meta that was bound before this call is not
            // bound again.
            BaseContextHandler.remove();
        }
        return modelIds;
    }
}
