package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Static caches that all callers share, filled lazily without locking.
 */
public class ForwardCache {
    //主动转发心跳间隔
    public static Map<String, Long> last_reportdata_time = new HashMap<>();
    //实体信息缓存：实体ID -> 模板变量($ 等) -> 值
    public static Map<String, Map<String, String>> entityInfoCache = new java.util.concurrent.ConcurrentHashMap<>();
    //模型和系统的数据点位跟踪
    public static Map<String, Tuple<Long, List<String>>> model2EntityIds = new HashMap<>();

    private static Map forwardConfigType2Model = new HashMap();
    private static Map forwardConfigType2ClientModel = new HashMap();

    /**
     * Builds the cache only once. If no models match, the map stays empty and the scan runs again
     * on every call.
     */
    public static Map<String, String> getForwardConfigType2Model(RecordSet rs) {
        if (!forwardConfigType2Model.isEmpty()) {
            return forwardConfigType2Model;
        }
        String currentModelName = "iiot_forwardconfig";
        List<String> model_names = new ArrayList<>();
        for (Map.Entry<String, ModelMeta> entry : rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet()) {
            ModelMeta modelMeta = entry.getValue();
            // Only models that inherit from iiot_forwardconfig are collected.
            if (modelMeta.getParents().contains(currentModelName)) {
                model_names.add(entry.getKey());
            }
        }
        for (String model_name : model_names) {
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            Optional<PropertyMeta> typeKeyOptional = properties.stream()
                    .filter(property -> property.getName().equals("type_key"))
                    .findFirst();
            if (typeKeyOptional.isPresent()) {
                // The default value of type_key is used as the map key. If two models share a
                // default, the later one wins.
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                forwardConfigType2Model.put(typeKey, model_name);
            }
        }
        return forwardConfigType2Model;
    }

    /**
     * 获取转发客户端模型的类型和模型名称的对应关系
     */
    public static Map<String, String> getForwardConfigType2ClientModel(RecordSet rs) {
        if (!forwardConfigType2ClientModel.isEmpty()) {
            return forwardConfigType2ClientModel;
        }
        String currentModelName = "iiot_forward_client";
        List<String> model_names = new ArrayList<>();
        for (Map.Entry<String, ModelMeta> entry : rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet()) {
            ModelMeta modelMeta = entry.getValue();
            if (modelMeta.getParents().contains(currentModelName)) {
                model_names.add(entry.getKey());
            }
        }
        for (String model_name : model_names) {
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            Optional<PropertyMeta> typeKeyOptional = properties.stream()
                    .filter(property -> property.getName().equals("type_key"))
                    .findFirst();
            if (typeKeyOptional.isPresent()) {
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                forwardConfigType2ClientModel.put(typeKey, model_name);
            }
        }
        return forwardConfigType2ClientModel;
    }
}
