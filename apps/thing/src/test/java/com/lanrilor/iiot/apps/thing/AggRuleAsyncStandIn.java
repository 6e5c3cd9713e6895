package com.lanrilor.iiot.apps.thing;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

/** Test stand-in for the aggregation app's iiot_agg_rule_async, which thing's start subscribes (init of its parent). */
@Model(name = "iiot_agg_rule_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "aggregation rule sync (test stand-in)")
public class AggRuleAsyncStandIn extends BaseModel<AggRuleAsyncStandIn> {
}
