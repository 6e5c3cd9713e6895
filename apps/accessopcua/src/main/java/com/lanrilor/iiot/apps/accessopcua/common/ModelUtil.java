/*
 * Resolves thing-app model metadata from original ids and walks a model's parents chain. The
 * lookups first set the App argument on the shared meta to iiot_thing, then query with the
 * prefixed id.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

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
     * 根据模型id获取模型元数据
     *
     * @param id 模型id
     */
    public static ModelMeta getModelById(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", AccessOpcuaConstant.THING_APP_NAME);
        id = ModelUtil.transOriginalId2FinalId(id);
        // The prefixed id resolves a model whose name is looked up again, and that second model is
        // returned; null from the first lookup returns null.
        ModelMeta result =rs.getMeta().get(id).getModel();
        if(result ==null){
            return null;
        }
        String name = result.getName();
        result = rs.getMeta().get(name).getModel();
        return result;
    }
    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {
        rs.getMeta().addArgument("App", AccessOpcuaConstant.THING_APP_NAME);
        id = ModelUtil.transOriginalId2FinalId(id);
        return (ModelMeta)(Object)rs.getMeta().getBaseMeta(id);
    }

    public static List<String> getParentIds(RecordSet rs, String id) {
        List<String> result = new ArrayList<>();

        // Follows the parents attribute one id at a time, e.g. c with parent b and b with parent a
        // gives [b, a]; it stops at a blank parent or a missing model.
        while (StringUtils.isNotBlank(id)) {
            ModelMeta modelMeta = getOriginalModelById(rs,id);
            if(modelMeta == null){
                return result;
            }
            String parents = modelMeta.getAttrAsStr("parents");
            if(StringUtils.isNotBlank(parents)) {
                result.add(parents);
            }
            id = parents;
        }
        return result;
    }
    public static String transOriginalId2FinalId(Object original_id) {
        return AccessOpcuaConstant.THING_APP_NAME + "." + original_id;
    }
}
