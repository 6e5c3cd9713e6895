/*
 * Exposes order services that each find the first iiot_thing_order record whose order_id matches,
 * then call a named method on it and cast the reply to boolean. The entity id and any parameters
 * are passed through unchanged, so all execution, stopping and writing logic sits in the called
 * methods.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_thing_order"
        , parent = "iiot_thing_order")
public class ThingOrderForThreePart extends Model {


    @SDK.MethodService(description = "指令执行")
    public boolean executeOrder(RecordSet rs, String orderId, String entityId) {
        // Runs the parameterised execution with a null parameter map.
        return executeOrderWithParamsById(rs, orderId, entityId, null);
    }
    @SDK.MethodService(description = "指令终止")
    public boolean stopOrderById(RecordSet rs, String orderId,String entityId){
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        // If no record matches, the call is made on whatever find returned for an empty match.
        return (boolean)orderRs.call("stopEntityOrder",entityId);
    }


    @SDK.MethodService(description = "组合指令服务")
    public boolean executeCombinationOrder1(RecordSet rs, String orderId, String entityId) {
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        // The second argument is passed as an empty string here, which sets no parent request for
        // the combination.
        return (boolean) orderRs.call("combinationOrder", entityId, "");
    }


    @SDK.MethodService(description = "webapi指令下发服务")
    public boolean executeWebapiOrderById(RecordSet rs, String orderId, String entityId, String url, Map<String, Object> args) {
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        return (boolean) orderRs.call("webapiOrder", entityId, url, args);
    }



    @SDK.MethodService(description = "启用指令")
    public boolean startOrderById(RecordSet rs, String orderId) {
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        return (boolean) orderRs.call("startOrder");
    }

    @SDK.MethodService(description = "指令执行,带参数")
    public boolean executeOrderWithParamsById(RecordSet rs, String orderId, String entityId, Map<String, Object> parameterMap) {
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        // Both this and executeOrder go through execute_order_with_params, so they differ only in
        // the parameter map passed.
        return (boolean) orderRs.call("execute_order_with_params", entityId, parameterMap);
    }

    @SDK.MethodService(description = "属性点写值服务")
    public boolean propertyUpdateOrderWithParamsByOrderId(RecordSet rs, String orderId, String entityId, Map parameterMap) {
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        return (boolean) orderRs.call("propertyUpdateOrderWithParams", entityId, parameterMap);
    }

    @SDK.MethodService(description = "自定义指令服务")
    public boolean customOrderWithParamsByOrderId(RecordSet rs, String orderId, String entityId, Map parameterMap) {
        RecordSet orderRs = rs.find(Filter.equal("order_id", orderId), 1, 0, "");
        return (boolean) orderRs.call("customOrderWithParams", entityId, parameterMap);
    }
}
