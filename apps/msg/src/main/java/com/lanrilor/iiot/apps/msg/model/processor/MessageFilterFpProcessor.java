/*
 * Cleans report messages: process parses the JSON text into Message2, walks every model's ps map
 * and passes each inner property map through filterMsg, which removes or replaces the strings
 * listed in FilterFpConstant.specialMap inside string values. The cleaned maps go back under the
 * same keys, and the whole message is written out again with fastjson in Message2's declared field
 * order. Input that fails to parse yields null.
 */
package com.lanrilor.iiot.apps.msg.model.processor;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.msg.common.FilterFpConstant;
import com.lanrilor.iiot.apps.msg.common.message.Entity2;
import com.lanrilor.iiot.apps.msg.common.message.Message2;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_message_filter_fp_processor", displayName = "示例客户数据过滤处理", type = SDK.Model.ModelType.Data)
public class MessageFilterFpProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(MessageFilterFpProcessor.class);

    public Object process(RecordSet rs, String msg) {
        // By default Jackson also rejects fields that Message2 does not declare, and that failure
        // lands in the catch below.
        ObjectMapper objectMapper = new ObjectMapper();
        Message2 message = null;
        try {
            message = objectMapper.readValue(msg, Message2.class);
        } catch (JsonProcessingException e) {
            logger.warn("设备服务-->接收到的上报数据【{}】json解析异常，处理结束", msg);
            // Returns null rather than the original text, so input that cannot be parsed is not
            // passed on.
            return null;
        }

        // A missing data, models or ps field leaves that part of the message unfiltered.
        if (message.data == null || message.data.models == null) {
            return JSONObject.toJSONString(message);
        }
        for (Entity2 model : message.data.models) {
            Map<String, LinkedHashMap<String, Object>> ps = model.ps;
            if (ps == null) {
                continue;
            }

            for (Map.Entry<String, LinkedHashMap<String, Object>> psItemEntry : ps.entrySet()) {
                String psItemKey = psItemEntry.getKey();
                LinkedHashMap<String, Object> psItemValue = psItemEntry.getValue();
                // filterMsg returns a new map, so this put swaps it in; replacing the value of an
                // existing key does not upset the entrySet iteration.
                psItemValue = this.filterMsg(psItemValue);
                ps.put(psItemKey, psItemValue);
            }
        }
        return JSONObject.toJSONString(message);
    }

    /**
     * 过滤指定的字符串
     */
    private LinkedHashMap<String, Object> filterMsg(LinkedHashMap<String, Object> psItemValue){
        // Edits go into this copy while the loop reads the original; values that are not strings,
        // such as numbers or nested objects, carry over unchanged.
        LinkedHashMap<String,Object > newPsIemValue = new LinkedHashMap<>(psItemValue);
        for (Map.Entry<String, Object> propertyEntry : psItemValue.entrySet()) {
            Object propertyValue =  propertyEntry.getValue();
            if (propertyValue != null && propertyValue instanceof String){
                // Each special string is checked against the latest result, so several kinds can
                // be cleared from one value: "a&b\nc" becomes "abc", and "it's" becomes "it s".
                for (String key : FilterFpConstant.specialMap.keySet()) {
                    String propertyValueStr = (String)propertyValue;
                    if (propertyValueStr.contains(key)){
                        String propertyValueNew =  propertyValueStr.replace(key,FilterFpConstant.specialMap.get(key));
                        newPsIemValue.put(propertyEntry.getKey(), propertyValueNew);
                        // 继续在已替换的结果上过滤其余字符
                        propertyValue = propertyValueNew;
                    }
                }
            }
        }
        return newPsIemValue;
    }
}
