/*
 * Holds script templates that, for each entity id, browse an iiot_thing_order record and call one
 * of its order methods with that entity. The dollar-sign placeholders $entityIds$, $orderId$,
 * $triggerPolicy$ and $parameterMap$ mark where values must be put in before a script can run.
 */
package com.lanrilor.iiot.apps.thing.common;

public class OrderScriptConstant {
    //标准指令脚本
    public final static String Standard_Order_Script = "$entityIds$.each { entityId ->\n" +
            "            iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"standardOrder\",entityId)\n" +
            "        }";
    //常规直接发送属性指令脚本
    public final static String Propertyupdate_Order_Script =
            "$entityIds$.each { entityId ->\n" +
            "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrder\",entityId,$triggerPolicy$) \n" +
            "}";

    /**
     * This matches the property update template, except that $parameterMap$ takes the place of the
     * trigger policy and a different order method is called.
     */
    public final static String Propertyupdate_Order_Script_With_Params = "$entityIds$.each { entityId ->\n" +
            "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrderWithParams\",entityId,$parameterMap$) \n" +
            "}";
    //组合指令脚本
    public final static String CombinationOrder_Order_Script = "$entityIds$.each { entityId ->\n" +
            "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"combinationOrder\",entityId,$triggerPolicy$) \n" +
            "}";
}
