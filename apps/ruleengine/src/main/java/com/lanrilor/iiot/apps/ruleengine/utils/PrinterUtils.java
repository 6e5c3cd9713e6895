/*
 * Builds error payloads for a flow's debug channel. makeMsgMap wraps an error name, message and
 * stack in a map marked with __enc__ and type "error". sendErrorMessage turns such a map into a
 * JSON string, wraps it with node and flow details under topic "debug", and sends it for the flow.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumSubscribeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterUtils {

    public static void sendErrorMessage(String flowId, String nodeId, String nodeName, String nodeType, Map<String, Object> msgMap) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("topic", "debug");
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", nodeId);
        dataMap.put("format", "error");
        dataMap.put("name", nodeName);
        dataMap.put("level", 20);
        // The message map is stored as a JSON string, not as a nested map.
        dataMap.put("msg", JSON.toJSONString(msgMap));
        dataMap.put("path", flowId);
        // The flow id fills both path and z.
        dataMap.put("z", flowId);
        dataMap.put("timestamp", System.currentTimeMillis());
        dataMap.put("type", nodeType);
        errorMap.put("data", dataMap);
        // The sender takes a list, so the single payload goes in a one-element immutable list.
        List<Map<String, Object>> errorMapList = Collections.singletonList(errorMap);
        //发送节点消息
        AsyncWsSenderUtils.send(flowId, errorMapList, EnumSubscribeType.DEBUG);
    }

    public static Map<String, Object> makeMsgMap(String name, String message, String stack) {
        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("__enc__", true);
        msgMap.put("type", "error");
        Map<String, Object> msgDataMap = new HashMap<>();
        msgDataMap.put("name", name);
        msgDataMap.put("message", message);
        msgDataMap.put("stack", stack);
        msgMap.put("data", msgDataMap);
        return msgMap;
    }

}
