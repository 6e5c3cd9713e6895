package com.lanrilor.iiot.apps.factory.common;

import com.lanrilor.snest.engine.container.Meta;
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
     * The lookup by prefixed id is repeated by the found model's name, so the returned model is
     * the one registered under that name; null when the id is unknown.
     */
    public static ModelMeta getModelById(RecordSet rs, String id) {
        return getModelById(rs.getMeta(), id);
    }

    public static ModelMeta getModelById(Meta meta, String id) {
        meta.addArgument("App", FactoryConstant.CURRENT_APP_NAME);
        id = DataUtil2.transOriginalId2FinalId(id);
        ModelMeta result = meta.get(id).getModel();
        if (result == null) {
            return null;
        }
        String name = result.getName();
        result = meta.get(name).getModel();
        return result;
    }

    /**
     * Returns the base meta for the prefixed id without the second lookup by name; may be null.
     */
    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", FactoryConstant.CURRENT_APP_NAME);
        id = DataUtil2.transOriginalId2FinalId(id);
        return (ModelMeta)rs.getMeta().getBaseMeta(id);
    }

    /**
     * 沿 parents 属性逐级向上查找，收集所有上级模型id
     */
    public static List<String> getParentIds(RecordSet rs,
                                            String id) {

        List<String> result = new ArrayList<>();
        // Stops on a blank id or an unknown model. Each step adds the "parents" attribute as one
        // entry, nearest first; a cycle in parents would never end.
        while (StringUtils.isNotBlank(id)) {
            ModelMeta modelMeta = getOriginalModelById(rs, id);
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
}
