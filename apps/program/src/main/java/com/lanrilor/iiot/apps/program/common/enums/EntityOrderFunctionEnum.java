/*
 * Builds, for an order and an entity, function entries as id, label, path and describe maps whose
 * path calls the order's execute_order through an iiot.rs script expression.
 * getProgramFunctionList produces one entry per constant.
 */
package com.lanrilor.iiot.apps.program.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EntityOrderFunctionEnum {
    EXECUTE_ORDER("execute_order","指令执行, 参数(实体ID)"),

    ;

    private String name;
    private String describe;

    EntityOrderFunctionEnum(String name, String describe) {
        this.name = name;
        this.describe = describe;
    }

    /**
     * For orderId "o1" and entityId "e1" the id is "o1_e1_execute_order", and describe is the
     * path, a blank line, then the help text.
     */
    public Map toProgramFunction(String orderId, String entityId) {
        Map programFunction = new HashMap<>();
        programFunction.put("id",orderId+"_"+entityId+"_"+this.name);
        programFunction.put("label",this.name);
        String path = String.format("iiot.rs.getMeta().get(\"iiot_thing_order\").browse(\"%s\").call(\"execute_order\",\"%s\")", orderId, entityId);
        programFunction.put("path",path);
        programFunction.put("describe",programFunction.get("path")+"\n\n"+describe);
        return programFunction;
    }

    /**
     * With the single constant this returns a one-element list.
     */
    public static List<Map> getProgramFunctionList(String orderId, String entityId) {
        List<Map> result = new ArrayList<>();
        for(EntityOrderFunctionEnum entityTagFunctionEnum : values()){
            Map programFunction = entityTagFunctionEnum.toProgramFunction(orderId, entityId);
            result.add(programFunction);
        }
        return result;
    }

}
