/*
 * Keeps the engine's registered property metadata and the in-memory reference caches in step with
 * property changes on a thing model. Registering and updating both build a PropertyMeta from an
 * attribute map, bind it to the model, and register it on the meta. Both then pass the attribute
 * maps of the model's properties to computeReferences, which clears each property's cache entries
 * before rebuilding them, so it can be rerun. Removal clears the quote caches under the model and
 * each of its parents, then unregisters the meta. The property cache keyed by serial number is
 * written or cleared for every id returned by iiot_thing_model.getAllChildrenModelIds.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property")
public class ThingPropertyForRegister extends Model {

    /**
     * References are computed over the attribute maps of the properties modelMeta reports, not
     * only the new ones, because ordered chains and script variables are resolved across sibling
     * properties.
     */
    public void registerPropertyToEngine(RecordSet rs, ModelMeta modelMeta, List<Map<String, Object>> valuesList) {
        String finalModelId = modelMeta.getId();

        // A null result becomes an empty set, so the property cache loop below does nothing
        // instead of failing.
        Set<String> childrenModelIds = (Set<String>) rs.getMeta().get("iiot_thing_model").call("getAllChildrenModelIds", modelMeta.getName());
        if (childrenModelIds == null) {
            childrenModelIds = new HashSet<>();
        }
        for (Map<String, Object> values : valuesList) {
            PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(values);
            propertyMeta.setAttrs(values);
            propertyMeta.setModel(modelMeta);
            propertyMeta.setParentPath(finalModelId);
            rs.getMeta().registerBaseMeta(propertyMeta);
            String pid = MapUtils.getString(values, "custom_property_id");
            String serialNumber = MapUtils.getString(values, "serial_number");
            //更新属性信息缓存
            for (String modelId : childrenModelIds) {
                // Each child model gets its own pid and serial number entry, so a property of this
                // model is visible from every model in the set.
                CacheManager.PropertyCache.putProperty(modelId, pid, serialNumber);
            }
        }
        List<Map<String, Object>> allProperties = modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        //计算引用关系，并缓存到内存中
        computeReferences(rs, modelMeta, allProperties);
    }

    /**
     * The incoming values carry the original id, so each stored id is converted with
     * transFinalId2OriginalId before comparing.
     */
    public void updatePropertyToEngine(RecordSet rs, ModelMeta modelMeta, Map<String, Object> values) {
        //更新过的属性impl,需要覆盖后置参数
        List<Map<String, Object>> allProperties = modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        for (Map<String, Object> property : allProperties) {
            String propertyId = DataUtil2.transFinalId2OriginalId(MapUtils.getString(property, "id"));
            if (propertyId.equals(MapUtils.getString(values, "id"))) {
                // Merging into the stored map keeps attributes that the update omits, and the
                // change is also seen by computeReferences through allProperties; with no match,
                // values stays as given and the meta is built from those keys only.
                property.putAll(values);
                values = property;
                break;
            }
        }
        //计算引用关系，并缓存到内存中
        computeReferences(rs, modelMeta, allProperties);

        PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(values);
        propertyMeta.setAttrs(values);
        propertyMeta.setModel(modelMeta);
        propertyMeta.setParentPath(modelMeta.getId());
        // The old meta is removed under the merged map's id before the rebuilt one is registered,
        // so a single entry remains.
        rs.getMeta().removeBaseMeta(MapUtils.getString(values, "id"));
        rs.getMeta().registerBaseMeta(propertyMeta);
    }

    /**
     * Properties whose custom_property_id has no meta on the model are skipped. Each remaining
     * property first loses its store-mode-4 entry and its script, type-one and type-two quote
     * entries, so a property that is no longer published ends with none of these.
     */
    public void computeReferences(RecordSet rs, ModelMeta modelMeta, List<Map<String, Object>> allProperties) {
        for (Map<String, Object> property : allProperties) {
            String pid = MapUtils.getString(property, "custom_property_id");
            PropertyMeta propertyMeta = modelMeta.getProperty(pid);
            if(propertyMeta == null) {
                continue;
            }
            String status = MapUtils.getString(property, "status");
            String data_save_mode = MapUtils.getString(property, "data_save_mode");
            String script = MapUtils.getString(property, "linear_relationship_exp");
            String is_linear_relationship = MapUtils.getString(property, "is_linear_relationship");
            String property_source = MapUtils.getString(property, "property_source");
            String trigger_mode = MapUtils.getString(property, "trigger_mode");
            // StoreConfig_Four is keyed by the original model id, while QuoteCache is keyed by the
            // model name.
            String modelId = DataUtil2.transFinalId2OriginalId(modelMeta.getId());
            if(CacheManager.StoreConfig_Four.containsKey(modelId)) {
                CacheManager.StoreConfig_Four.get(modelId).remove(pid);
                // An emptied set is dropped, so a present key always means at least one pid uses
                // data_save_mode 4.
                if(CollectionUtils.isEmpty(CacheManager.StoreConfig_Four.get(modelId))) {
                    CacheManager.StoreConfig_Four.remove(modelId);
                }
            }
            CacheManager.QuoteCache.removeScript(modelMeta.getName(), pid);
            CacheManager.QuoteCache.removeOne(modelMeta.getName(), pid);
            CacheManager.QuoteCache.removeTwo(modelMeta.getName(), pid);
            if ("1".equals(status)) {//将发布状态的的属性进行以下缓存
                //处理 第四种引用缓存
                if ("4".equals(data_save_mode)) {
                    // The concurrent set is created on first use for the model id.
                    CacheManager.StoreConfig_Four.computeIfAbsent(modelId, p -> new ConcurrentSkipListSet<>()).add(pid);
                }
                //处理第二种引用的缓存
                List<String> chain = PropertyUtil.getOrderedProperties(allProperties, pid, MapUtils.getString(property, "name"));
                if (CollectionUtils.isNotEmpty(chain)) {
                    // The chain from PropertyUtil.getOrderedProperties is cached only when it is
                    // non-empty.
                    CacheManager.QuoteCache.putTwo(modelMeta.getName(), pid, chain);
                }
                //处理非线性关系的脚本缓存 和 第一种以及第三种缓存的处理
                if ("nonlinear".equals(is_linear_relationship) && !"3".equals(property_source) && StringUtils.isNotBlank(script)) {
                    CacheManager.QuoteCache.putScript(modelMeta.getName(), pid, script);

                    // 缓存属性的引用（第一种 和 第三种引用缓存）
                    switch (StringUtils.defaultString(trigger_mode)) {
                        case "1":
                            CacheManager.QuoteCache.putOne(modelMeta.getName(), pid);
                            break;
                        case "3":
                            Set<String> names = PropertyUtil.getVariables(script);
                            Set<String> pids = modelMeta.getProperties().stream().filter(p -> names.contains(p.getAttrAsStr("name"))).map(BaseMeta::getName).collect(Collectors.toSet());
                            if (CollectionUtils.isNotEmpty(pids)) {
                                CacheManager.QuoteCache.putThree(modelMeta.getName(), pid, pids);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every id is assumed to belong to one model: modelMeta and childrenModelIds are taken from
     * the first property and reused for the rest.
     */
    public void removePropertyFromEngine(RecordSet rs, String[] propertyIds) {
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        ModelMeta modelMeta = null;
        Set<String> childrenModelIds = null;
        for (String propertyId : propertyIds) {
            PropertyMeta propertyMeta = (PropertyMeta) rs.getMeta().getBaseMeta(propertyId);
            String pid =  propertyMeta.getName();
            String serialNumber = propertyMeta.getAttrAsStr("serial_number");
            if (modelMeta == null) {
                modelMeta = propertyMeta.getModel();
                childrenModelIds = (Set<String>) rs.getMeta().get("iiot_thing_model").call("getAllChildrenModelIds", modelMeta.getName());
                if (childrenModelIds == null) {
                    childrenModelIds = new HashSet<>();
                }
            }

            //移除引用
            CacheManager.QuoteCache.removeScript(modelMeta.getName(), pid);
            CacheManager.QuoteCache.removeOne(modelMeta.getName(), pid);
            CacheManager.QuoteCache.removeTwo(modelMeta.getName(), pid);
            CacheManager.QuoteCache.removeThree(modelMeta.getName(), pid);

            // 处理父模型下的引用
            List<String> parents = modelMeta.getParents();
            if (CollectionUtils.isNotEmpty(parents)) {
                for (String parent : parents) {
                    CacheManager.QuoteCache.removeScript(parent, pid);
                    CacheManager.QuoteCache.removeOne(parent, pid);
                    CacheManager.QuoteCache.removeTwo(parent, pid);
                    CacheManager.QuoteCache.removeThree(parent, pid);
                }
            }

            //移除属性信息缓存
            for (String modelId : childrenModelIds) {
                // The property cache is cleared by serial number for every child model.
                CacheManager.PropertyCache.removeProperty(modelId, serialNumber);
            }

            // The meta is unregistered last, after its name, serial number and model have been
            // read from it.
            rs.getMeta().removeBaseMeta(propertyId);
        }
    }
}
