/*
 * Prepares queries on aggregation model data: it rewrites a search filter for the data table and
 * picks which aggregation model id a search should read. The model_id and aggregation_rule_id
 * conditions select the model, so the filter copies drop them, and the Td and Influxdb variants
 * also turn exec_time text into a millisecond value through DateUtil.toTimeMillis.
 * getAggModelIdBySearch resolves per-entity models through AggModelUtil and falls back to the
 * shared model of a model and rule.
 */
package com.lanrilor.iiot.apps.base.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Iterator;
import java.util.List;

/**
 * 聚合模型的一些公共类
 */
public class DataModelUtils {
    /**
     * A null filter yields an empty Filter; otherwise each top-level FilterOp other than the two
     * model selectors is copied and joined with and, and any entry that is not a FilterOp is
     * skipped.
     */
    public static Filter getSearchFilterTd(Filter filter) {
        if (filter == null) {
            return new Filter();
        }

        Filter result = new Filter();
        for (Iterator iterator = filter.iterator(); iterator.hasNext(); ) {
            Object filterOp = iterator.next();
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                if (!"model_id".equals(child.getField()) && !"aggregation_rule_id".equals(child.getField())) {

                    if("exec_time".equals(child.getField())){
                        String timeStr =  child.getValue().toString();
                        Long time = DateUtil.toTimeMillis(timeStr);
                        // The value is set on the input's own FilterOp, so the caller's filter
                        // holds the converted number afterwards too.
                        child.setValue(time);
                    }
                    result.and(Filter.where(child.getField().toString(), child.getOp(), child.getValue()));
                }
            }
        }
        return result;
    }

    public static Filter getSearchFilterInfluxdb(Filter filter) {
        if (filter == null) {
            return new Filter();
        }

        Filter result = new Filter();
        for (Iterator iterator = filter.iterator(); iterator.hasNext(); ) {
            Object filterOp = iterator.next();
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                if (!"model_id".equals(child.getField()) && !"aggregation_rule_id".equals(child.getField())) {

                    if("exec_time".equals(child.getField())){
                        String timeStr =  child.getValue().toString();
                        Long time = DateUtil.toTimeMillis(timeStr);
                        child.setValue(time);
                    }
                    result.and(Filter.where(child.getField().toString(), child.getOp(), child.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * Same copy as the two variants above, with values passed through unchanged.
     */
    public static Filter getSearchFilter(Filter filter) {
        if (filter == null) {
            return new Filter();
        }

        Filter result = new Filter();
        for (Iterator iterator = filter.iterator(); iterator.hasNext(); ) {
            Object filterOp = iterator.next();
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                if (!"model_id".equals(child.getField()) && !"aggregation_rule_id".equals(child.getField())) {
                    result.and(Filter.where(child.getField().toString(), child.getOp(), child.getValue()));
                }
            }
        }
        return result;
    }

    public static String getAggModelIdBySearch(RecordSet rs, Filter filter) {
        // A missing model or rule id becomes the text "null" inside the built id.
        String modelId = (String) filter.getParameter("model_id");
        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        String aggModelId = null;
        // An absent entity_id gives the shared id, e.g. model "m" and rule "r" give "m_r".
        if (filter.getParameter("entity_id") == null) {
            // 获取默认模型
            aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, null);
        } else {
            Object entityId = filter.getParameter("entity_id");
            // 如果是单个数据，直接获取
            if (entityId instanceof String) {
                aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId.toString());
                // For entity "e1" this checks "m_r_e1" and returns it if it exists, else falls
                // back to "m_r" without checking that one.
                if(AggModelUtil.existAggModel(rs,aggModelId)){
                    // 存在某个物实体的聚合表，则使用其数据表，不存在则使用全局的数据表
                    return aggModelId;
                }
                // 获取默认模型
                aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, null);
            } else { // 如果是数组数据，则检查各物实体的聚合表是否一致，不一致则报错
                // With a list, each entity's own model is used if it has one, otherwise the shared
                // model. Models that point to different agg_dest_table values cause an error, so
                // the returned id reads the one table all entities share. An empty list returns null.
                List<String> entityIds = (List<String>) entityId;
                String destTable = null;
                for (String entityIdItem : entityIds) {
                    aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityIdItem);
                    if(!AggModelUtil.existAggModel(rs,aggModelId)) {
                        // 获取默认模型
                        aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, null);
                    }
                    // A model that cannot be found gives an empty table name, which compares equal
                    // to another missing model's.
                    ModelMeta modelMeta = AggModelUtil.getModelById(rs,aggModelId);
                    String destTableByModel = modelMeta == null ? "" : modelMeta.getAttrAsStr("agg_dest_table");
                    if(destTable == null){
                        destTable = destTableByModel;
                    }else{
                        if(!destTable.equals(destTableByModel)){
                            throw new AppException("物实体的聚合数据存在不同的表，不能查询");
                        }
                    }
                }
            }
        }
        // For a list, this is the id resolved for the last entity.
        return aggModelId;
    }
}
