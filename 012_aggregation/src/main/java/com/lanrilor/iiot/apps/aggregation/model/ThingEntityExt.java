/*
 * Extends the thing-entity model so that aggregation rules follow each entity's lifecycle.
 * Creating or enabling entities passes their ids to addEntityIdToAllAggRule on the rule model, and
 * deleting or disabling them passes the ids to removeEntityIdToAllAggRule. Every override first
 * runs the parent behaviour through callSuper and only then notifies the rule model, so the rule
 * update happens after the entity change itself.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 继承物实体的模型，
 * 在物实体变化时同步更新聚合规则
 */
@Model(
        name = "iiot_thing_entity",
        parent = "iiot_thing_entity",
        displayName = "物实体",
        displayFormat = "{name}",
        type = Model.ModelType.Buss
)
public class ThingEntityExt extends BaseModel<ThingEntityExt> {

    /**
     * Not stored; this is a one-to-many view of the aggregation rules whose model_id points at
     * this record.
     */
    @Property(displayName = "聚合规则", store = false)
    @OneToMany(targetModel = "iiot_aggregation_rule", targetProperty = "model_id")
    private List<AggregationRule> aggregation_rule;

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // The ids come from the record set returned by the parent create, because the new entities
        // have no ids before it runs.
        RecordSet result = (RecordSet) rs.callSuper(ThingEntityExt.class, "create", valuesList);
        //将新建的物实体添加到所有聚合规则中
        rs.getMeta().get("iiot_aggregation_rule")
                .call("addEntityIdToAllAggRule", Arrays.asList(result.getIds()));
        return result;
    }

    @Override
    public boolean delete(RecordSet rs) {
        // After the parent delete, the ids are still read from rs, so the rule model receives
        // exactly the deleted ids.
        Boolean result = (Boolean) rs.callSuper(ThingEntityExt.class, "delete");
        //从所有聚合规则中移除被删除的物实体
        rs.getMeta().get("iiot_aggregation_rule")
                .call("removeEntityIdToAllAggRule", Arrays.asList(rs.getIds()));
        return result;
    }

    @MethodService(description = "启用")
    public boolean startUsing(RecordSet rs){
        // The parent result is not checked, and this method returns true whenever no exception is
        // thrown.
        rs.callSuper(ThingEntityExt.class, "startUsing");
        rs.getMeta().get("iiot_aggregation_rule")
                .call("addEntityIdToAllAggRule", Arrays.asList(rs.getIds()));
        return true;
    }

    @MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs){
        // As with startUsing, the parent result is ignored and the rule removal always follows.
        rs.callSuper(ThingEntityExt.class, "stopUsing");
        rs.getMeta().get("iiot_aggregation_rule")
                .call("removeEntityIdToAllAggRule", Arrays.asList(rs.getIds()));
        return true;
    }
}
