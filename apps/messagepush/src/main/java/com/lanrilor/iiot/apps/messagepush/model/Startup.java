/*
 * Seeds iiot_messagepush_type records when the startUp service event fires. It scans every final
 * model whose parents include the channel model, and then every one whose parents include the
 * template model. For each match, it reads the default values of the type_key and type_value
 * properties. It creates one record per type and key unless such a record already exists. Channel
 * seeding runs first, and any exception it throws is only logged, so template seeding is then
 * skipped.
 */
package com.lanrilor.iiot.apps.messagepush.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息推送服务管理
 */

@SDK.Model(name = "iiot_messagepush_startup",
        type = SDK.Model.ModelType.Data,
        displayName = "消息推送服务管理")
public class Startup extends Model {


    /**
     * Used only to log failures of the startup event.
     */
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @SDK.MethodService(name = "startUp",
            description = "消息推送服务启动事件",
            auth = "startUp")
    public void startUp(RecordSet rs) {

        // Both steps share one try block, so an exception from channel seeding skips template
        // seeding, and the caller never sees the failure.
        try {
            initChannelType(rs);
            initTemplateType(rs);
        } catch (Exception e) {
            logger.error("消息推送服务-->启动事件异常", e);
        }
    }

    private List<Map<String, String>> initChannelType(RecordSet rs) {

        // A model is treated as a channel child only if this exact name is in its getParents()
        // collection.
        String currentModelName = "iiot_messagepush_channel";
        //所有发送策略模型
        List<String> model_names = new ArrayList<>();
        //查询出当前模型的所有子模型
        Map<String, ModelMeta> finalModelMap = rs.getMeta().getCurrentMetaContainer().getFinalModelMap();
        // Walks every model in the current meta container's final model map, so children from any
        // loaded app are picked up.
        for (Map.Entry<String, ModelMeta> entry : finalModelMap.entrySet()) {
            ModelMeta modelMeta = entry.getValue();
            if (modelMeta.getParents().contains(currentModelName)) {
                model_names.add(entry.getKey());
            }
        }

        List<Map<String, String>> resultMap = new ArrayList<>();

        RecordSet messagePushTypeRs = rs.getMeta().get("iiot_messagepush_type");
        for (String model_name : model_names) {

            //获取当前模型的字段
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            // Properties are matched by exact name. A child model missing either type_key or
            // type_value is skipped without any record or log.
            Optional<PropertyMeta> typeKeyOptional = properties.stream().filter(property -> property.getName().equals("type_key")).findFirst();
            Optional<PropertyMeta> typeValueOptional = properties.stream().filter(property -> property.getName().equals("type_value")).findFirst();
            if (typeKeyOptional.isPresent() && typeValueOptional.isPresent()) {
                // The key and display name are the properties' declared default values. A default
                // that is not a String throws ClassCastException and aborts the remaining startup
                // work.
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                String typeValue = (String) typeValueOptional.get().getDefaultValue();

                // The filter requires both the category and the key to match. Uniqueness is
                // therefore per category, so a channel and a template may share the same type_key.
                Filter filter = Filter.equal("type", "channel");
                filter.and(Filter.equal("type_key", typeKey));
                // Only the id field is requested, because the search just needs to show whether a
                // matching record exists.
                List<Map<String, Object>> mapList = messagePushTypeRs.search(filter, Collections.singletonList("id"), 1, 0, "");
                // Creating only on an empty result keeps repeated startUp events from adding
                // duplicates. Records that already exist are left unchanged, even if the child's
                // defaults have changed since.
                if (CollectionUtils.isEmpty(mapList)) {
                    messagePushTypeRs.create(new HashMap<String,Object>(){
                        {
                            put("type","channel");
                            put("type_key",typeKey);
                            put("type_value",typeValue);
                            // Stores the child model's name so the type record can be traced back
                            // to the model that declared it.
                            put("model_name",model_name);
                        }
                    });
                }

            }
        }
        return resultMap;
    }

    /**
     * Follows the same steps as initChannelType, but for children of the template model, and
     * writes the category "template".
     */
    public List<Map<String, String>> initTemplateType(RecordSet rs) {

        String currentModelName = "iiot_messagepush_template";
        //所有发送策略模型
        List<String> model_names = new ArrayList<>();
        //查询出当前模型的所有子模型
        Map<String, ModelMeta> finalModelMap = rs.getMeta().getCurrentMetaContainer().getFinalModelMap();
        for (Map.Entry<String, ModelMeta> entry : finalModelMap.entrySet()) {
            ModelMeta modelMeta = entry.getValue();
            if (modelMeta.getParents().contains(currentModelName)) {
                model_names.add(entry.getKey());
            }
        }

        List<Map<String, String>> resultMap = new ArrayList<>();

        RecordSet messagePushTypeRs = rs.getMeta().get("iiot_messagepush_type");
        for (String model_name : model_names) {

            //获取当前模型的字段
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            Optional<PropertyMeta> typeKeyOptional = properties.stream().filter(property -> property.getName().equals("type_key")).findFirst();
            Optional<PropertyMeta> typeValueOptional = properties.stream().filter(property -> property.getName().equals("type_value")).findFirst();
            if (typeKeyOptional.isPresent() && typeValueOptional.isPresent()) {
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                String typeValue = (String) typeValueOptional.get().getDefaultValue();

                // The search and the create both use "template", so template records never collide
                // with channel records.
                Filter filter = Filter.equal("type", "template");
                filter.and(Filter.equal("type_key", typeKey));
                List<Map<String, Object>> mapList = messagePushTypeRs.search(filter, Collections.singletonList("id"), 1, 0, "");
                if (CollectionUtils.isEmpty(mapList)) {
                    messagePushTypeRs.create(new HashMap<String,Object>(){
                        {
                            put("type","template");
                            put("type_key",typeKey);
                            put("type_value",typeValue);
                            put("model_name",model_name);
                        }
                    });
                }

            }
        }
        return resultMap;
    }
}
