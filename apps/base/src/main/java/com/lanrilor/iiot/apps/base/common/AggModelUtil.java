/*
 * Builds aggregation model ids from a model id, a rule id and an optional entity id, and looks
 * them up in the Thing app's metadata. Each lookup first sets the App argument on the record set's
 * meta, then tries the prefixed id; getModelById and existAggModel then fall back to the plain
 * name or id.
 */
package com.lanrilor.iiot.apps.base.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggModelUtil {

    private static final Logger logger = LoggerFactory.getLogger(AggModelUtil.class);

    /**
     * Joins with underscores: ("m", "r", "e") gives "m_r_e", and a null, empty or whitespace-only
     * entity gives "m_r".
     */
    public static String getAggModelId(String modelId, String aggRuleId, String entityId) {
        String dataTable = null;
        if (StringUtils.isBlank(entityId)) {
            dataTable = modelId + "_" + aggRuleId;
        } else {
            dataTable = modelId + "_" + aggRuleId + "_" + entityId;
        }
        return dataTable;
    }

    public static ModelMeta getModelById(RecordSet rs, String nameOrId) {
        // 指定 Thing App
        rs.getMeta().addArgument("App", BaseConstants.THING_APP_NAME);
        // id 加上 iiot_thing.agg. 前缀，区分聚合模型
        String id = AggDataUtil.transOriginalId2FinalId(nameOrId);

        // id形式的
        RecordSet nameOrIdRs = rs.getMeta().get(id);
        if (nameOrIdRs != null && nameOrIdRs.getModel() != null){
            return nameOrIdRs.getModel();
        }

        // 名称形式
        nameOrIdRs = rs.getMeta().get(nameOrId);
        if (nameOrIdRs != null && nameOrIdRs.getModel() != null){
            return nameOrIdRs.getModel();
        }


        // Reached when neither the prefixed id nor the plain value yields a record set holding a
        // model.
        return null;
    }

    public static ModelMeta getOriginalModelById(RecordSet rs, String id) {
        // 指定 Thing App
        rs.getMeta().addArgument("App", BaseConstants.THING_APP_NAME);
        // id 加上 iiot_thing.agg. 前缀，区分聚合模型
        id = AggDataUtil.transOriginalId2FinalId(id);
        // Only the prefixed id is looked up here, with no fallback to the plain value.
        return (ModelMeta) rs.getMeta().getBaseMeta(id);
    }

    public static Boolean existAggModel(RecordSet rs,String nameOrId){
        // 指定 Thing App
        rs.getMeta().addArgument("App", BaseConstants.THING_APP_NAME);
        // id 加上 iiot_thing.agg. 前缀，区分聚合模型
        String id = AggDataUtil.transOriginalId2FinalId(nameOrId);

        // id形式的
        BaseMeta meta = rs.getMeta().getBaseMeta(id);
        if (meta != null) {
            return true;
        }

        // 名称形式
        meta = rs.getMeta().getBaseMeta(nameOrId);
        if (meta != null) {
            return true;
        }

        return false;
    }
}
