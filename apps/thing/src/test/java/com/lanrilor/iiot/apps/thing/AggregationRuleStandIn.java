package com.lanrilor.iiot.apps.thing;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;

/**
 * Test stand-in for the aggregation app's iiot_aggregation_rule (thing's own older copy stays out of
 * the build): the members thing calls, with no rules to act on.
 */
@Model(name = "iiot_aggregation_rule", type = Model.ModelType.Data, displayName = "aggregation rules (test stand-in)")
public class AggregationRuleStandIn extends BaseModel<AggregationRuleStandIn> {
    /**
     * Reports zero models initialised. The other members do nothing and hasEasyCondition is always
     * false, so thing's calls into aggregation rules succeed and change nothing.
     */
    public Integer initAggModels(RecordSet rs) {
        return 0;
    }

    public void execAllHistoryData(RecordSet rs) {
    }

    public void addEntityIdToAllAggRule(RecordSet rs, List<String> entityIds) {
    }

    public void removeEntityIdToAllAggRule(RecordSet rs, List<String> entityIds) {
    }

    public Boolean hasEasyCondition(RecordSet rs, Object condition) {
        return false;
    }
}
