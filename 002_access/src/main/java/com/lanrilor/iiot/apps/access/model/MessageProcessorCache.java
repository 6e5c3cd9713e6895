/*
 * Keeps a process-wide registry of processor model names, keyed first by format and then by type.
 * addProcessor and removeProcessor change it through a model record, and the static getProcessor
 * reads it without one. Because the map is static, every instance of the model shares the same
 * entries.
 */
package com.lanrilor.iiot.apps.access.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;

@Model(
    name = "iiot_message_processor_cache",
    parent = "iiot_cache_model",
    type = Model.ModelType.Data,
    displayName = "消息处理器缓存"
)
public class MessageProcessorCache extends BaseModel {


    /**
     * Inner maps are created on the first add and dropped once emptied, so any format present
     * holds at least one type.
     */
    private static final Map<String, Map<Object,String>> processorCache = new HashMap<>();

    /**
     * 添加处理器缓存，传参设备类型和处理器名称
     * @param rs
     * @param format
     * @param type
     * @param modelName
     * @return
     */
    public boolean addProcessor(RecordSet rs, String format, Object type, String modelName){
        // A second add for the same format and type overwrites the earlier model name.
        Map<Object, String> typeMap = processorCache.computeIfAbsent(format, k -> new HashMap<>());
        typeMap.put(type, modelName);
        return true;
    }


    /**
     * 移除缓存
     * @param rs
     * @param format
     * @param type
     * @return
     */
    public boolean removeProcessor(RecordSet rs, String format, Object type){
        if(processorCache.containsKey(format)){
            Map<Object, String> typeMap = processorCache.get(format);
            if(typeMap.containsKey(type)){
                typeMap.remove(type);
                if(typeMap.isEmpty()){
                    processorCache.remove(format);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * 获取
     * @param format
     * @param type
     * @return
     */
    public static String getProcessor(String format, Object type){
        if(processorCache.containsKey(format)){
            Map<Object, String> typeMap = processorCache.get(format);
            // Returns null for a known format that lacks this type, just as for an unknown format.
            return typeMap.get(type);
        }
        return null;
    }
}
