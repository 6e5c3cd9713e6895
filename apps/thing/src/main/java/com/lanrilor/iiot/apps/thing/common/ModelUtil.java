package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up model metadata by an id that may belong to an earlier data version.
 */
public class ModelUtil {

    private final static Logger logger = LoggerFactory.getLogger(ModelUtil.class);

    public static ModelMeta getModelById(RecordSet rs, String id){
        //进来id是上一版本数据，要转换为新版本的数据
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        // The incoming id is mapped to its current-version id before lookup.
        id = DataUtil2.transOriginalId2FinalId(id);

        ModelMeta result = rs.getMeta().get(id).getModel();
        if (result == null){
            return null;
        }
        // The first lookup only yields the name; the model is then fetched again by name, and that
        // second result is returned.
        String name = result.getName();
        result = rs.getMeta().get(name).getModel();

        return result;
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id){
        //进来id是上一版本数据，要转换为新版本的数据
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        id = DataUtil2.transOriginalId2FinalId(id);

        // Returns the base metadata for the id, cast to ModelMeta, without the by-name second
        // lookup.
        ModelMeta result = (ModelMeta) rs.getMeta().getBaseMeta(id);

        return result;
    }

    /**
     * Walks the parents chain upward, collecting each non-blank parents value in order from
     * nearest to farthest. The loop stops on a blank id or a missing model; a chain that cycles
     * would not end.
     */
    public static List<String> getParentIds(RecordSet rs, String id) {
        List<String> result = new ArrayList<>();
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
}
