/*
 * Extends the thing-entity model so aggregation rules track which entities they apply to. Creating
 * or enabling entities adds their ids to all rules through addEntityIdToAllAggRule. Deleting or
 * disabling them removes the ids through removeEntityIdToAllAggRule. Each method runs the parent
 * implementation first and the rule update second.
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

@Model(name = "iiot_thing_entity", parent = "iiot_thing_entity", displayName = "物实体", displayFormat = "{name}", type = Model.ModelType.Buss)
public class ThingEntityExt extends BaseModel<ThingEntityExt> {

     /**
      * Two non-stored one-to-many views onto the same rule model, one joined on the rule's
      * model_id and one on its entity_id.
      */
     @Property(displayName = "聚合服务", store = false)
     @OneToMany(targetModel = "iiot_aggregation_rule", targetProperty = "model_id")
     private List<AggregationRule> aggregation_rule;

     @Property(displayName = "聚合规则", store = false)
     @OneToMany(targetModel = "iiot_aggregation_rule", targetProperty = "entity_id")
     private List<AggregationRule> aggregation_rule2;

     private final static Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

     public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
          // The new ids are read from the RecordSet returned by the parent create.
          RecordSet result = (RecordSet) rs.callSuper(ThingEntityExt.class, "create", valuesList);
          // A failure here is only logged, so the entity is still created. The other three methods
          // let such failures propagate.
          try {
               // 添加聚合规则的上下文
               rs.getMeta().get("iiot_aggregation_rule").call("addEntityIdToAllAggRule", Arrays.asList(result.getIds()));
          } catch (Exception e) {
               logger.error("实体的关联聚合规则的上下文添加失败", e);
          }
          return result;
     }

     public boolean delete(RecordSet rs) {
          // The parent delete runs first, and the same ids are still read from rs afterwards to
          // clear them from the rules.
          Boolean result = (Boolean) rs.callSuper(ThingEntityExt.class, "delete");
          // 删除聚合规则的上下文
          rs.getMeta().get("iiot_aggregation_rule").call("removeEntityIdToAllAggRule", Arrays.asList(rs.getIds()));
          return result;
     }

     @MethodService(description = "启用")
     public boolean startUsing(RecordSet rs) {
          // The parent's return value is ignored, and this method returns true whenever the rule
          // update does not throw.
          rs.callSuper(ThingEntityExt.class, "startUsing");
          // 添加聚合规则的上下文
          rs.getMeta().get("iiot_aggregation_rule").call("addEntityIdToAllAggRule", Arrays.asList(rs.getIds()));
          return true;
     }

     @MethodService(description = "停用")
     public boolean stopUsing(RecordSet rs) {
          rs.callSuper(ThingEntityExt.class, "stopUsing");
          // 删除聚合规则的上下文
          rs.getMeta().get("iiot_aggregation_rule").call("removeEntityIdToAllAggRule", Arrays.asList(rs.getIds()));
          return true;
     }

}
