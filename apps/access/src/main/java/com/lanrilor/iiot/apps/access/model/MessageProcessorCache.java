/*
 * Keeps a static routing table, shared by every instance, that maps a message format and a message
 * type to a processor model name. addProcessor and removeProcessor change it through model calls.
 * The static getProcessor reads it, so the MQTT handler can look up routes without a record set.
 */
package com.lanrilor.iiot.apps.access.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于提供接入服务的消息处理转发映射
 */
@SDK.Model(name = "iiot_message_processor_cache", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "消息处理器缓存")
public class MessageProcessorCache extends Model {
    // 缓存所有消息转发映射关系
    private static final Map<String, Map<Object, String>> processorCache = new HashMap<>();

    /**
     * 根据指定的转发标志写入转发映射
     * 转发标志由消息类型确定
     *
     * @param rs        模型记录集本身
     * @param format    消息格式
     * @param type      消息类型
     * @param modelName 去往的模型名
     */
    public boolean addProcessor(RecordSet rs, String format, Object type, String modelName) {
        // An existing entry for the same format and type is overwritten, and the method returns
        // true in every case.
        Map<Object, String> typeMap = processorCache.computeIfAbsent(format, k -> new HashMap<>());
        typeMap.put(type, modelName);
        return true;
    }

    /**
     * 根据指定的转发标志移除转发映射
     */
    public boolean removeProcessor(RecordSet rs, String format, Object type) {
        // Returns false when the format or the type is absent. Type keys match by equals, so
        // Integer 1 and String "1" are separate entries.
        if (processorCache.containsKey(format)) {
            Map<Object, String> typeMap = processorCache.get(format);
            if (typeMap.containsKey(type)) {
                typeMap.remove(type);
                // 当Map内已无元素，即对于某个格式的处理器来说
                // 已没有对应的需要处理的类型
                if (typeMap.isEmpty()) {
                    processorCache.remove(format);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 获取一个转发处理器，如果无果则返回null
     */
    public static String getProcessor(String format, Object type) {
        // Returns null both for an unknown format and for an unregistered type within a known
        // format.
        if (processorCache.containsKey(format)) {
            Map<Object, String> typeMap = processorCache.get(format);
            return typeMap.get(type);
        }
        return null;
    }
}
