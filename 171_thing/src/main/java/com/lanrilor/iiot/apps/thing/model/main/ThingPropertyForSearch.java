/*
 * Searches, counts and reports on thing-property records, and is mostly a filter-rewriting layer
 * over the parent ThingProperty search and count. convertFilter turns an entity_id or model_id
 * condition into a model_id "in" condition that also covers every ancestor model, and rewrites a
 * labels condition to match one item of a comma-separated list. When the converted search or count
 * finds nothing for an entity, getStopEntityFilter swaps the entity condition for the entity's
 * model and the query is repeated. The other services read model metadata and a per-entity hash of
 * current values to report serial numbers, labels, data types, formatted node data and real-time
 * values. getTagCount multiplies entity counts by inherited property counts, and
 * checkPropertyLimit compares that total with a configured limit. The helpers change the caller's
 * Filter in place rather than copying it.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.AESUtils;
import com.lanrilor.iiot.apps.thing.common.CustomSqlUtils;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name and parent are both iiot_thing_property; the methods below reach the ThingProperty
 * implementations through rs.callSuper.
 */
@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property")
public class ThingPropertyForSearch extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyForSearch.class);


    /**
     * Runs the converted search and marks each row as the requested model's own property or an
     * inherited one. If that search returns nothing and an entity was given, it runs once more
     * with the entity condition replaced by the entity's model.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Both ids are read before convertFilter runs, because convertFilter changes the matching
        // entity_id or model_id op in place into model_id "in" a set, and after that these lookups
        // would no longer find the original values.
        String entityId = getPropertyIdByFilter(filter, "entity_id");
        String modelId = getPropertyIdByFilter(filter, "model_id");
        // Works on a copy so that adding model_id does not change the caller's list of returned
        // columns.
        List<String> propertiesCustom = new ArrayList<>(properties);
        Filter convertedFilter = convertFilter(rs, filter);
        // model_id has to be in each row for the isParentsProperty marking below, so it is
        // requested even when the caller left it out.
        if (StringUtils.isNotBlank(modelId) && !propertiesCustom.contains("model_id")) {
            propertiesCustom.add("model_id");
        }
        if (StringUtils.isNotBlank(entityId)) {
            // Puts an entity_id equality filter into the meta arguments before the delegated
            // search, so any code that reads those arguments during the search sees the entity.
            Map<String, Object> context = new HashMap<String, Object>() {
                {
                    put("filter", Filter.equal("entity_id", entityId));
                }
            };
            rs.getMeta().setArguments(context);
        }
        // Delegates to the parent implementation with the model_id-in filter. Rows can therefore
        // come from the entity's model or from any of its ancestors.
        List<Map<String, Object>> resultList = (List) rs.callSuper(ThingProperty.class, "search", convertedFilter, propertiesCustom, limit, offset, order);
        if (resultList != null && resultList.size() > 0) {
            //标记字段是否是父集的属性
            for (Map<String, Object> propertyItem : resultList) {
                // Without a model_id in the filter there is nothing to compare against, so rows
                // are returned without the flag.
                if (StringUtils.isNotBlank(modelId)) {
                    if (propertyItem.get("model_id") != null) {
                        String modelIdByProperty = null;
                        Object modelIdObj = propertyItem.get("model_id");
                        // model_id can come back as a reference map holding the id under "value",
                        // or as a plain id. Both forms are reduced to a string before they are
                        // compared.
                        if (modelIdObj instanceof Map) {
                            modelIdByProperty = ((Map<String, Object>) modelIdObj).get("value").toString();
                        } else {
                            modelIdByProperty = propertyItem.get("model_id").toString();
                        }
                        // For example, if model A inherits from B and the filter asks for A, rows
                        // whose model_id is A get false and rows whose model_id is B get true.
                        if (modelId.equals(modelIdByProperty)) {
                            propertyItem.put("isParentsProperty", false);
                        } else {
                            propertyItem.put("isParentsProperty", true);
                        }
                    }
                }
            }
            // A non-empty first result always ends the method here, so the fallback below runs
            // only when the converted search found nothing.
            return resultList;
        }
        // The fallback needs an entity to look up, so a request by model or with no id at all
        // returns the empty result as it is.
        if (StringUtils.isBlank(entityId)) {
            return resultList;
        }
        // The same filter object that convertFilter has already modified is handed on here. A null
        // return means the entity record was not found.
        Filter filterByStop = getStopEntityFilter(rs, filter, entityId);
        if (filterByStop == null) {
            return resultList;
        }
        Filter filterByModel = convertFilter(rs, filterByStop);
        // The retry uses the caller's original properties list and does not set isParentsProperty
        // on its rows.
        return (List) rs.callSuper(ThingProperty.class, "search", filterByModel, properties, limit, offset, order);
    }

    /**
     * Resolves each entity's model with one ModelUtil lookup per distinct model id, cached in
     * modelMap, then emits one row for each entity and property id that the model's metadata
     * contains. Entities with a blank or unresolvable model, and property ids missing from a
     * model, produce no rows. For example, two entities of model M and three property ids, two of
     * them in M, give four rows and one model lookup. Row order follows HashMap iteration, not
     * input order.
     */
    @SDK.MethodService(name = "searchSerialNumbers", description = "查询指定实体ID列表和属性ID列表的属性序号")
    public List<Map<String, Object>> searchSerialNumbers(RecordSet rs, List<String> entityIds, List<String> propertyIds) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        HashMap<String, ModelMeta> entityModelMap = new HashMap<>();
        HashMap<String, ModelMeta> modelMap = new HashMap<>();
        for (String entityId : entityIds) {
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            if (StringUtils.isNotBlank(modelId)) {
                if (modelMap.containsKey(modelId)) {
                    entityModelMap.put(entityId, modelMap.get(modelId));
                } else {
                    ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                    if (modelMeta != null) {
                        modelMap.put(modelId, modelMeta);
                        entityModelMap.put(entityId, modelMeta);
                    }
                }
            }
        }
        // The cache is only needed while resolving models; from here on only entityModelMap is
        // read.
        modelMap = null;
        for (Map.Entry<String, ModelMeta> entry : entityModelMap.entrySet()) {
            String entityId = entry.getKey();
            ModelMeta modelMeta = entry.getValue();
            if (modelMeta != null) {
                for (String propertyId : propertyIds) {
                    PropertyMeta propertyMeta = PropertyUtil.getPropertyById(modelMeta, propertyId);
                    if (propertyMeta != null) {
                        // The serial number is taken from the property metadata attributes, not
                        // from a stored property record.
                        Integer serialNumber = propertyMeta.getAttrAsInt("serial_number");
                        resultList.add(new HashMap<String, Object>() {
                            {
                                put("entity_id", entityId);
                                put("property_id", propertyId);
                                put("serial_number", serialNumber);
                            }
                        });
                    }
                }
            }
        }
        return resultList;

    }

    /**
     * Returns an empty list unless the filter holds an entity_id parameter and that entity exists.
     * Each returned row gains keys that combine the entity with the property, so the same property
     * of different entities can be told apart.
     */
    @SDK.MethodService(name = "searchByEntityId", description = "根据实体ID查询属性列表")
    public List<Map<String, Object>> searchByEntityId(RecordSet rs,
                                                      Filter filter,
                                                      List<String> properties,
                                                      Integer limit,
                                                      Integer offset,
                                                      String order) {
        // A null filter is replaced by an empty one, which holds no entity_id and so leads to the
        // empty result.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }

        List<Map<String, Object>> ePropertyList = new ArrayList<>();

        String entityId = (String) filter.getParameter("entity_id");
        if (StringUtils.isBlank(entityId)) {
            return ePropertyList;
        }

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        // Only the entity's name is needed, so a single row is fetched.
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId),
                Arrays.asList("id", "name"), 1, 0, "");

        if (CollectionUtils.isNotEmpty(entityList)) {
            //根据filter 查询属性
            List<Map<String, Object>> mPropertyList = rs.search(filter, properties, limit, offset, order);
            if (CollectionUtils.isNotEmpty(mPropertyList)) {
                for (Map<String, Object> mProperty : mPropertyList) {
                    // 追加实体标识，区分不同实体的同名属性
                    mProperty.put("entity_custom_property_id", entityId + "_" + MapUtils.getString(mProperty, "custom_property_id"));
                    mProperty.put("entity_custom_property_name", MapUtils.getString(entityList.get(0), "name") + "_" + MapUtils.getString(mProperty, "name"));
                }
                ePropertyList.addAll(mPropertyList);
            }
        }
        return ePropertyList;
    }

    // 直接调用父模型的原始查询
    public List<Map<String, Object>> search_original(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        return (List) rs.callSuper(ThingProperty.class, "search", filter, properties, limit, offset, order);
    }

    /**
     * 根据模型ID和属性ID获取模型下所有实体指定属性的当前值信息
     *
     * @param rs          record set
     * @param filter      实体的筛选条件
     * @param model_id    模型ID，必输
     * @param property_id 属性ID，必输
     * @return 各实体指定属性的名称及当前值
     */
    @SDK.MethodService(name = "search_ext", description = "根据模型ID和属性ID获取模型下所有实体指定属性的当前值信息")
    public List<Map<String, Object>> search_ext(RecordSet rs, Filter filter, String model_id, String property_id, Integer limit, Integer offset) {
        // Builds one row per matching entity with its id, name and the current value of the given
        // property record.
        List<Map<String, Object>> result = new ArrayList<>();

        // Combines the caller's entity filter with the model condition and caps the lookup at
        // 100000 entities.
        RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(Filter.AND(filter, Filter.equal("model_id", model_id)), 100000, 0, "");
        if (!entities.any()) {
            return result;
        }

        for (RecordSet entity : entities) {
            Map<String, Object> map = new HashMap<>();
            String entity_id = entity.getId();
            // The arguments are replaced on every pass before getCurrentValue is called, so each
            // call sees only its own entity. After the loop the last entity's filter stays in the
            // meta arguments.
            Map<String, Object> context = new HashMap<String, Object>() {{
                put("filter", Filter.equal("entity_id", entity_id));
            }};
            rs.getMeta().setArguments(context);

            // property_id here is a property record id, not a custom property id, because browse
            // opens a record by id.
            Object value = rs.browse(property_id).call("getCurrentValue", "value");

            map.put("value", value);
            map.put("entity_id", entity_id);
            map.put("entity_name", entity.getStr("name"));

            result.add(map);
        }

        return result;
    }

    /**
     * 根据模型ID和属性ID获取模型下所有实体指定属性的当前值信息
     *
     * @param rs               record set
     * @param filter           实体的筛选条件
     * @param modelId          模型ID，必输
     * @param customPropertyId 属性ID，必输
     * @return 各实体指定属性的名称及当前值
     */
    @SDK.MethodService(name = "searchPropertyValue", description = "根据模型ID和属性ID获取模型下所有实体指定属性的当前值信息")
    public List<Map<String, Object>> searchPropertyValue(RecordSet rs, Filter filter, String modelId, String customPropertyId, Integer limit, Integer offset) {
        // Maps the custom property id to a property record within the model. One matching record
        // is enough.
        RecordSet propertyRs = rs.find(Filter.equal("custom_property_id", customPropertyId).and(Filter.equal("model_id", modelId)), 1, 0, "");
        if (!propertyRs.any()) {
            // This method returns null, not an empty list, when the model has no such property.
            // search_ext returns an empty list when there are no entities.
            return null;
        }
        // Paging is fixed at 100000 and 0 here, whatever limit and offset the caller passed.
        return search_ext(rs, filter, modelId, propertyRs.getId(), 100000, 0);
    }

    /**
     * Loads property rows for the entities in the filter and turns their values into display form.
     * Property metadata comes from the first entity's model: online status is derived, Double
     * values are rounded, unlimited maximum counts are labelled by authorization status, and coded
     * values are replaced through value_map. The caller's properties list must be modifiable,
     * because the two columns this method needs are added to it.
     */
    @SDK.MethodService(description = "物实体的详情，对里面工况值进行转义输出")
    public List<Map<String, Object>> searchNodeData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (!properties.contains("value_map")) {
            properties.add("value_map");
        }
        if (!properties.contains("custom_property_id")) {
            properties.add("custom_property_id");
        }
        //获取实体id
        List<String> entityIds = getPropertyByFilter(filter, "entity_id");
        if (CollectionUtils.isEmpty(entityIds)) {
            return new ArrayList<>();
        }
        // Goes through the record set's search dispatch with the properties list that now includes
        // value_map and custom_property_id.
        List<Map<String, Object>> result = (List) rs.call("search", filter, properties, limit, offset, order);
        if (result == null || result.size() == 0) {
            return result;
        }
        Filter entityFilter = Filter.in("id", entityIds);
        List<String> entitySearchProperties = Arrays.asList("is_enable");
        Integer entityLimit = 1000;
        Integer entityOffset = 0;
        String entitySearchOrder = "";
        // Fetches is_enable for at most 1000 of the filtered entities. Only the first entity's row
        // is used below.
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search", entityFilter, entitySearchProperties, entityLimit, entityOffset, entitySearchOrder);
        //获取授权的最大测点数和最大实体量
        boolean needSearchAuthorizationStatus = false;
        Map<String, Object> sieAuthorizationStatusMap = null;
        // The first entity id alone decides the enable state, the model used for metadata and the
        // entity whose authorization status is looked up.
        String entityId = entityIds.get(0);
        //实体的启用状态
        String isEnable = (String) entityList.stream().filter(bean -> entityId.equals(bean.get("id"))).map(bean -> bean.get("is_enable")).findFirst().orElse(null);
        //获取模型Id
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        // The authorization status is needed only when a maximum-count property is present. The
        // first such row found stops the scan.
        for (Map<String, Object> propertyMap : result) {
            String customIdByMap = MapUtils.getString(propertyMap, "custom_property_id", null);
            if ("sie_MaxTagCount".equals(customIdByMap)
                    || "sie_MaxDeviceCount".equals(customIdByMap)) {
                needSearchAuthorizationStatus = true;
                break;
            }
        }

        if (needSearchAuthorizationStatus) {
            // An sie_AuthorizationStatus row already in the result is preferred. Otherwise a
            // one-row search for the first entity supplies it, and it stays null if that search
            // finds nothing.
            sieAuthorizationStatusMap = result
                    .stream()
                    .filter(bean -> bean.get("custom_property_id") != null && "sie_AuthorizationStatus".equals(bean.get("custom_property_id").toString()))
                    .findFirst()
                    .orElse(null);
            if (sieAuthorizationStatusMap == null) {
                if (entityIds.size() > 0) {
                    Filter filterByAuthorizationStatus = Filter.equal("entity_id", entityId).and(Filter.equal("custom_property_id", "sie_AuthorizationStatus"));
                    List<Map<String, Object>> resultByAuthorizationStatus = (List) rs.call("search", filterByAuthorizationStatus, properties, 1, 0, null);
                    if (resultByAuthorizationStatus != null && resultByAuthorizationStatus.size() > 0) {
                        sieAuthorizationStatusMap = resultByAuthorizationStatus.get(0);
                    }
                }
            }
        }

        // Rows whose property is not in the first entity's model metadata are left as the search
        // returned them.
        for (Map<String, Object> propertyMap : result) {
            String customIdByMap = MapUtils.getString(propertyMap, "custom_property_id", null);
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, customIdByMap);
            if (propertyMeta == null) {
                continue;
            }
            //在线状态：禁用的实体为4，无值时为3
            if ("sie_online".equals(customIdByMap)) {
                if ("0".equals(isEnable)) {
                    propertyMap.put("value", "4");
                } else {
                    propertyMap.putIfAbsent("value", "3");
                }
            }
            //对Double 进行精度处理
            String dataType = propertyMeta.getAttrAsStr("data_type");
            // Rounding uses the property's decimal_digits attribute and applies only to Double
            // properties that have a value.
            if ("Double".equals(dataType) && propertyMap.get("value") != null) {
                String decimalDigits = propertyMeta.getAttrAsStr("decimal_digits");
                Object valueFormat = DoubleFormatUtils.formatDigits(propertyMap.get("value"), decimalDigits);
                propertyMap.put("value", valueFormat);
            }
            // Applies only when the authorization row has a value. A "-1" maximum becomes "不限制" if
            // the status is "1", and "未授权" for any other status.
            if (customIdByMap != null && sieAuthorizationStatusMap != null && sieAuthorizationStatusMap.get("value") != null) {
                String valueByMap = MapUtils.getString(propertyMap, "value", null);
                if (("sie_MaxTagCount".equals(customIdByMap)
                        || "sie_MaxDeviceCount".equals(customIdByMap))
                        && "-1".equals(valueByMap)) {
                    if ("1".equals(sieAuthorizationStatusMap.get("value").toString())) {
                        //已授权
                        propertyMap.put("value", "不限制");
                    } else {
                        //未授权
                        propertyMap.put("value", "未授权");
                    }
                }
            }
            //处理value_map
            if (propertyMap.get("value_map") != null && !StringUtils.isBlank(propertyMap.get("value_map").toString())) {
                if (propertyMap.get("value") == null) {
                    propertyMap.remove("value_map");
                    continue;
                }
                String valueMap = propertyMap.get("value_map").toString();
                // Text that does not parse as a JSON array makes fastjson throw, and the whole
                // call fails.
                List<Map> valueMapList = JSON.parseObject(valueMap, List.class);
                for (Map valueDefMap : valueMapList) {
                    if (valueDefMap.containsKey("value") && valueDefMap.get("value") != null && valueDefMap.containsKey("define") && valueDefMap.get("define") != null) {
                        String valueByDef = valueDefMap.get("value").toString();
                        if (valueByDef.equals(propertyMap.get("value").toString())) {
                            propertyMap.put("value", valueDefMap.get("define"));
                        }
                    }
                }
                propertyMap.remove("value_map");
                continue;
            }
            // value_map is removed from every processed row, so callers never see the mapping
            // table, only its result.
            propertyMap.remove("value_map");
        }
        return result;
    }

    /**
     * Counts only when the filter names an entity_id, and returns 0 otherwise. The count runs
     * through this class's count with its conversion and fallback.
     */
    @SDK.MethodService(description = "用于数据编织统计属性总数")
    public long countByEntity(RecordSet rs, Filter filter) {
        String entityId = getPropertyIdByFilter(filter, "entity_id");
        if (StringUtils.isBlank(entityId)) {
            return 0;
        }
        return this.count(rs, filter);
    }

    /**
     * 如果选择了厂站虚拟实体，需要将型号Id转换为厂站型号Id
     */
    public long count(RecordSet rs, Filter filter) {
        // The entity id must be read first, because convertFilter rewrites the entity_id op into
        // model_id "in".
        String entityId = getPropertyIdByFilter(filter, "entity_id");
        filter = convertFilter(rs, filter);
        Long countResult = (Long) rs.callSuper(ThingProperty.class, "count", filter);
        // A non-zero count is final. Only a zero count leads on to the entity-to-model fallback,
        // which mirrors the one in search.
        if (countResult != 0) {
            return countResult;
        }

        if (StringUtils.isBlank(entityId)) {
            return countResult;
        }
        Filter filterByStop = getStopEntityFilter(rs, filter, entityId);
        if (filterByStop == null) {
            return countResult;
        }
        // The rewritten filter is converted again, so the entity's model plus all of its ancestors
        // are counted.
        filterByStop = convertFilter(rs, filterByStop);
        return (Long) rs.callSuper(ThingProperty.class, "count", filterByStop);

    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }

    /**
     * Returns the labels that, across all matching properties, are used with exactly one data
     * type.
     */
    @SDK.MethodService(description = "获取属性的标签列表，只返回同一数据类型的标签")
    public Set<String> getLabels(RecordSet rs, Filter filter) {
        //将型号Id转换为厂站型号Id
        filter = convertFilter(rs, filter);
        // Properties without labels are excluded before the search, and the label filter is
        // appended to the filter object returned by convertFilter.
        filter.and(Filter.notEqualNull("labels"));
        List<Map<String, String>> resultByLabel = (List) rs.callSuper(ThingProperty.class, "search", filter, Arrays.asList("labels", "data_type"), 0, 0, "");
        if (resultByLabel == null || resultByLabel.size() == 0) {
            return new HashSet<>();
        }
        Map<String, Set<String>> labelDataTypeMap = new HashMap<>();
        for (Map<String, String> labelMap : resultByLabel) {
            if (labelMap.containsKey("labels") && StringUtils.isNotBlank(labelMap.get("labels"))) {
                // labels holds a comma-separated list. For example, ("a,b", Double) and ("b", Int)
                // give a with {Double} and b with {Double, Int}, so only a is returned.
                String[] labels = labelMap.get("labels").split(",");
                String dataType = labelMap.get("data_type");
                for (String label : labels) {
                    if (labelDataTypeMap.containsKey(label)) {
                        labelDataTypeMap.get(label).add(dataType);
                    } else {
                        // A null data_type is stored as a set member too, so it counts as one of a
                        // label's types.
                        labelDataTypeMap.put(label, new HashSet<>(Collections.singletonList(dataType)));
                    }
                }
            }
        }
        Set<String> result = new HashSet<>();
        labelDataTypeMap.forEach((labelKey, dataTypes) -> {
            if (dataTypes.size() == 1) {
                result.add(labelKey);
            }
        });
        return result;
    }

    @SDK.MethodService(description = "获取属性的类型列表")
    public Set<String> getDataTypes(RecordSet rs, Filter filter) {
        //将型号Id转换为厂站型号Id
        filter = convertFilter(rs, filter);
        List<Map<String, String>> resultByLabel = (List) rs.callSuper(ThingProperty.class, "search", filter, Arrays.asList("data_type"), 0, 0, "");
        if (resultByLabel == null || resultByLabel.size() == 0) {
            return new HashSet<>();
        }
        Set<String> result = new HashSet<>();
        for (Map<String, String> dataTypeMap : resultByLabel) {
            if (dataTypeMap.containsKey("data_type") && StringUtils.isNotBlank(dataTypeMap.get("data_type"))) {
                String dataType = dataTypeMap.get("data_type");
                result.add(dataType);
            }
        }
        return result;
    }

    /**
     * 查询实体的实时工况
     *
     * @param rs                 record set
     * @param entityIds          物实体ID列表，必输
     * @param customPropertyIds  属性ID列表，为空时查询全部属性
     */
    @SDK.MethodService(name = "searchRealData", description = "查询实时工况", auth = "searchRealData")
    public List<Map<String, Object>> searchRealData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds) {
        // An empty entity list is an error. Entities whose model or properties cannot be resolved
        // are skipped silently.
        if (entityIds == null || entityIds.size() == 0) {
            throw new AppException("物实体id不能为空");
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (String entityId : entityIds) {
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            if (StringUtils.isBlank(modelId)) {
                continue;
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                continue;
            }
            Collection<PropertyMeta> propertiesByModel = modelMeta.getProperties();
            if (propertiesByModel == null || propertiesByModel.size() == 0) {
                continue;
            }
            // Works on the metadata attribute maps of all the model's properties, not on stored
            // property records.
            List<Map<String, Object>> modelProperties = propertiesByModel.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
            //根据customPropertyId过滤出需要的属性
            if (customPropertyIds != null && customPropertyIds.size() > 0) {
                // A null or empty customPropertyIds list keeps every property of the model.
                modelProperties = modelProperties.stream().filter(map -> map.containsKey("custom_property_id") && customPropertyIds.contains(map.get("custom_property_id"))).collect(Collectors.toList());
            }
            // All of an entity's current values are held in one hash. Each property is one field
            // in it, named by ThingConstant from the entity and the custom property id.
            String key = ThingConstant.getTagValueKey(entityId);
            List<String> fields = new ArrayList<>();
            for (Map<String, Object> propertyMap : modelProperties) {
                String field = ThingConstant.getTagValueField(entityId, MapUtils.getString(propertyMap, "custom_property_id"));
                fields.add(field);
            }
            if (CollectionUtils.isEmpty(fields)) {
                continue;
            }
            // hmget returns values in the order of the requested fields, so index i below refers
            // back to modelProperties.get(i). The two lists must stay built in the same order.
            List<String> propertyRealData = (List) ThingConstant.Rs.RS_REDIS.call("hmget", key, fields);
            if(propertyRealData == null || propertyRealData.size() == 0){
                continue;
            }
            for (int i = 0; i < propertyRealData.size(); i++) {
                Map<String, Object> propertyAttrMap = modelProperties.get(i);
                String propertyItem = propertyRealData.get(i);
                // A blank entry means the hash has no stored value for that property, and no row
                // is produced.
                if (StringUtils.isBlank(propertyItem)) {
                    continue;
                }
                Map<String, Object> propertyDataMap = JSON.parseObject(propertyItem);
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("entity_id", entityId);
                // property_id is the metadata id passed through DataUtil2.transFinalId2OriginalId.
                resultItem.put("property_id", DataUtil2.transFinalId2OriginalId((String) propertyAttrMap.get("id")));
                resultItem.put("custom_property_id", propertyAttrMap.get("custom_property_id"));
                resultItem.put("value", propertyDataMap.get("value"));
                resultItem.put("description", propertyAttrMap.get("description"));
                resultItem.put("unit", propertyAttrMap.get("unit"));
                if (propertyDataMap.get("ts") != null){
                    // ts is cast to Long and formatted as a date string with milliseconds. When
                    // there is no ts, time is set to null.
                    String  basicTsStr = DateUtil.formatDateMilliSecond((Long) propertyDataMap.get("ts"));
                    resultItem.put("time",basicTsStr);
                }else{
                    resultItem.put("time", propertyDataMap.get("ts"));
                }

                result.add(resultItem);
            }
        }
        return result;
    }


    /**
     * 根据实体id和属性id查询实时工况
     *
     * @param rs                         record set
     * @param entityIdCustomPropertyIds  实体ID(entityId)与属性ID列表(customPropertyId)的集合，必输
     * @return 各实体指定属性的当前值
     */
    @SDK.MethodService(name = "searchPropertyRealData", description = "指定测点查询实时工况", auth = "searchPropertyRealData")
    public List<Map<String, Object>> searchPropertyRealData(RecordSet rs, List<Map<String, Object>> entityIdCustomPropertyIds) {
        // Each item names one entity under "entityId" and a list of custom property ids under
        // "customPropertyId". A blank entity id or a non-list property entry makes the whole call
        // fail. Otherwise this works like searchRealData, but its rows have no description or
        // unit.
        if (entityIdCustomPropertyIds == null || entityIdCustomPropertyIds.size() == 0) {
            throw new AppException("参数不能为空");
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> entityItem : entityIdCustomPropertyIds) {
            String entityId = (String) entityItem.get("entityId");
            if (StringUtils.isBlank(entityId)) {
                throw new AppException("物实体id不能为空");
            }
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            if (StringUtils.isBlank(modelId)) {
                continue;
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                continue;
            }
            Collection<PropertyMeta> propertiesByModel = modelMeta.getProperties();
            if (propertiesByModel == null || propertiesByModel.size() == 0) {
                continue;
            }
            // An empty list passes this check and, because the filter below needs a non-empty
            // list, selects every property of the model.
            if (!(entityItem.get("customPropertyId") instanceof List)) {
                throw new AppException("属性id不能为空");
            } else {
                List<String> customPropertyIds = (List<String>) entityItem.get("customPropertyId");
                if (customPropertyIds != null && customPropertyIds.size() == 0) {
                }
                List<Map<String, Object>> modelProperties = propertiesByModel.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
                //根据customPropertyId过滤出需要的属性
                if (customPropertyIds != null && customPropertyIds.size() > 0) {
                    modelProperties = modelProperties.stream().filter(map -> map.containsKey("custom_property_id") && customPropertyIds.contains(map.get("custom_property_id"))).collect(Collectors.toList());
                }
                String key = ThingConstant.getTagValueKey(entityId);
                List<String> fields = new ArrayList<>();
                for (Map<String, Object> propertyMap : modelProperties) {
                    String field = ThingConstant.getTagValueField(entityId, MapUtils.getString(propertyMap, "custom_property_id"));
                    fields.add(field);
                }
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }
                // As in searchRealData, the returned values line up by index with the requested
                // fields and with modelProperties.
                List<String> propertyRealData = (List) ThingConstant.Rs.RS_REDIS.call("hmget", key, fields);
                if(propertyRealData == null || propertyRealData.size() == 0){
                    continue;
                }
                for (int i = 0; i < propertyRealData.size(); i++) {
                    Map<String, Object> propertyAttrMap = modelProperties.get(i);
                    String propertyItem = propertyRealData.get(i);
                    if (StringUtils.isBlank(propertyItem)) {
                        continue;
                    }
                    Map<String, Object> propertyDataMap = JSON.parseObject(propertyItem);
                    Map<String, Object> resultItem = new HashMap<>();
                    resultItem.put("entity_id", entityId);
                    resultItem.put("property_id", DataUtil2.transFinalId2OriginalId((String) propertyAttrMap.get("id")));
                    resultItem.put("custom_property_id", propertyAttrMap.get("custom_property_id"));
                    resultItem.put("value", propertyDataMap.get("value"));
                    if (propertyDataMap.get("ts") != null){
                        String  basicTsStr = DateUtil.formatDateMilliSecond((Long) propertyDataMap.get("ts"));
                        resultItem.put("time",basicTsStr);
                    }else{
                        resultItem.put("time", propertyDataMap.get("ts"));
                    }
                    result.add(resultItem);
                }
            }

        }
        return result;
    }


    /**
     * 判断测点数是否超限制
     *
     * @param addEntityModelIds  本次新增实体集合
     * @param addPropertyModelId 本次新增属性所属实体
     * @return true:新增之后未超过最大限制;
     */
    @SDK.MethodService(description = "判断测点数是否超限制")
    public Boolean checkPropertyLimit(RecordSet rs, List<String> addEntityModelIds, String addPropertyModelId) {
        //校验授权的最大测点数
        final String maxTagConfig = (String) rs.getMeta().get("iiot_system_configuration").call("getByKey", "thing.tag_secret_key");
        // The limit comes from the encrypted configuration value thing.tag_secret_key. A missing
        // value or a failed decryption raises AppException.
        if (StringUtils.isBlank(maxTagConfig)) {
            throw new AppException("系统配置'thing.tag_secret_key'的值不能为空， 请联系管理员处理");
        }
        String limitStr = "";
        try {
            limitStr = AESUtils.decrypt(maxTagConfig);
        } catch (Exception e) {
            throw new AppException("系统配置'thing.tag_secret_key'的值不对， 请联系管理员处理");
        }
        // The count already includes the planned entities and property. It is rejected when it
        // reaches the limit, so with a limit of 1000 a count of 1000 fails and 999 passes. The
        // method either returns true or throws, and decrypted text that is not a number escapes as
        // NumberFormatException.
        Long currTagCount = this.getTagCount(rs ,addEntityModelIds, addPropertyModelId,null,false);
        if (currTagCount >= Long.parseLong(limitStr)) {
            throw new AppException("测点数量已超系统限制" + Long.parseLong(limitStr) + "，请删除不使用的物实体");
        }
        return true;
    }

    /**
     * 获取指定项目的测点总数
     *
     */
    @SDK.MethodService(description = "获取指定项目的测点总数")
    public Long getOverviewTagCount(RecordSet rs,String projectId){
        // Counts tags for one project with nothing to add, and sets statOverviewFlag so that
        // entities whose sie_online is '3' are left out.
        return this.getTagCount(rs,null, null,projectId,true);

    }
    /**
     * 查询用于授权的总测点数
     *
     * @param addEntityModelIds  本次新增实体集合
     * @param addPropertyModelId 本次新增属性所属实体
     */
    @SDK.MethodService(name = "getTagCount", description = "查询总测点数", auth = "getTagCount")
    public Long getTagCount(RecordSet rs,
                            List<String> addEntityModelIds,
                            String addPropertyModelId,
                            String projectId,Boolean statOverviewFlag) {
        // The tenant id is formatted into the SQL text. Models of this tenant and models with a
        // null or empty tenant are counted.
        final String tenantId = rs.getMeta().getTenantId();

        //统计属性sql
        final String countPropertySql = String.format("SELECT m.id as model_id," +
                "m.model_type, count(p.id) " +
                "as total " +
                "from iiot_thing_model m " +
                "left join iiot_thing_property p on m.id = p.model_id " +
                "where (m.tenant_id='%s' or m.tenant_id is null or m.tenant_id='') GROUP BY m.id,m.model_type", tenantId);
        // The left join keeps models that have no properties, each with a total of 0.
        List<Map<String, Object>> countPropertyResult = CustomSqlUtils.query(rs, countPropertySql);
        if (countPropertyResult == null || countPropertyResult.size() == 0) {
            return 0L;
        }
        // 本次新增属性所属实体属性个数+1
        Map<String, Long> modelPropertyMap = new HashMap<>();
        //厂站模型
        Set<String> factoryModelSet = new HashSet<>();
        for (Map<String, Object> modelItem : countPropertyResult) {
            final String modelId = modelItem.get("model_id").toString();
            if (modelItem.get("model_type") != null) {
                String modelType = modelItem.get("model_type").toString();
                // Models with model_type "4" are collected here so that their inherited count can
                // leave out the system thing model below.
                if (modelType.equals("4")){
                    factoryModelSet.add(modelId);
                }
            }
            long countItem = Long.parseLong(modelItem.get("total").toString());
            //本次新增属性所属的模型，属性数加1
            if (StringUtils.isNotBlank(addPropertyModelId) && modelId.equals(addPropertyModelId)) {
                // The model that is about to gain a property is counted as having one more.
                countItem += 1;
            }
            modelPropertyMap.put(modelId, countItem);
        }
        //追加继承属性
        Map<String, Long> finalModelPropertyMap = new HashMap<>();
        // Each model's total becomes its own count plus the own counts of all its ancestors. For
        // example, C with 5 own properties and parents B (3) and A (2) gives 10. Ancestors missing
        // from the query add nothing.
        for(Map.Entry<String,Long> entry : modelPropertyMap.entrySet()){
            String modelId = entry.getKey();
            Long countItem = entry.getValue();
            try {
                List<String> parentIds = ModelUtil.getParentIds(rs, modelId);
                //厂站模型不计入系统物模型的属性
                if (factoryModelSet.contains(modelId)){
                    // Removes the system thing model from the list returned by ModelUtil before
                    // summing.
                    parentIds.remove(SysModelEnums.SYS_THING_MODEL.getId());
                }
                for (String parentId : parentIds) {
                    Long parentPropertyCount = modelPropertyMap.get(parentId);
                    //判断父集属性是否存在
                    if (parentPropertyCount != null) {
                        countItem += parentPropertyCount;
                    }
                }
            } catch (Exception e) {
                // A model whose ancestors cannot be read is logged and left out of
                // finalModelPropertyMap, so its entities add nothing to the total.
                logger.error("查询模型属性异常，模型id:{}", modelId, e);
                continue;
            }
            finalModelPropertyMap.put(modelId, countItem);
        }

        final boolean filterByProject = StringUtils.isNotBlank(projectId);
        StringBuilder countEntitySqlBuilding = new StringBuilder();
        if (filterByProject) {
            // 按项目分组统计，再按项目ID筛选
            countEntitySqlBuilding.append( "SELECT model_id,project_id,count(1) as total from iiot_thing_entity where 1=1");
            countEntitySqlBuilding.append(" and project_id is not null");
        } else {
            countEntitySqlBuilding.append( "SELECT model_id,count(1) as total from iiot_thing_entity where 1=1");
        }

        if (statOverviewFlag != null && statOverviewFlag){
            // Overview counts exclude entities whose sie_online is '3'.
            countEntitySqlBuilding.append(" and sie_online != '3'");
        }
        countEntitySqlBuilding.append(filterByProject ? " GROUP BY model_id,project_id" : " GROUP BY model_id");
        List<Map<String, Object>> countEntityResult =  CustomSqlUtils.query(rs,countEntitySqlBuilding.toString());
        if (countEntityResult == null || countEntityResult.size() == 0) {
            // No entity rows means 0, even when new entities were passed in.
            return 0L;
        }
        // 本次新增实体所属模型实体+1
        Map<String, Long> entityCountMap = new HashMap<>();
        Long result = 0L;
        Map<String, Long> addEntityModelIdCount = null;
        if (addEntityModelIds != null && addEntityModelIds.size() > 0) {
            // Duplicate ids count once each, so ["M", "M"] means two new entities of model M.
            addEntityModelIdCount = addEntityModelIds.stream()
                    .collect(Collectors.groupingBy(s -> s, Collectors.counting()));
        }
        for (Map<String, Object> modelCountItem : countEntityResult) {
            if (filterByProject && (modelCountItem.get("project_id") == null
                    || !projectId.equals(modelCountItem.get("project_id").toString()))) {
                continue;
            }
            entityCountMap.put((modelCountItem.get("model_id")).toString(), Long.parseLong(modelCountItem.get("total").toString()));
            //物实体数量
            final String modelId = (modelCountItem.get("model_id")).toString();
            Long entityCount = Long.parseLong(modelCountItem.get("total").toString());
            // New entities are added only for models that already have a row in the entity query
            // result.
            if (addEntityModelIdCount != null && addEntityModelIdCount.containsKey(modelId)) {
                entityCount += addEntityModelIdCount.get(modelId);
            }
            //判断是否存在
            if (!finalModelPropertyMap.containsKey(modelId)) {
                continue;
            }
            //属性个数
            Long propertyCount = finalModelPropertyMap.get(modelId);
            //测点数
            Long modelTags = entityCount * propertyCount;
            result += modelTags;
        }
        return result;
    }

    public String getCustomPropertyId(RecordSet rs, String modelId, String propertyName) {
        // Delegates the lookup by model and property name to PropertyUtil.
        return PropertyUtil.getCustomPropertyIdByModel(rs, modelId, propertyName);
    }

    /**
     * 实体（型号）属性是否存在
     */
    public Boolean entityExistProperty(RecordSet rs, String entityId, String customPropertyId) {
        // Resolves the entity's model and then checks whether that model's metadata has the custom
        // property.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, customPropertyId);
        return propertyMeta != null;
    }

    /**
     * Lists the model's metadata properties for a forwarding configuration, each with the same
     * fixed set of tag-value subfields. Returns null for a blank model id or unknown model
     * metadata.
     */
    @SDK.MethodService(description = "获取转发配置里的模型的属性")
    public List<Map<String, Object>> getDataServiceProgramProperties(RecordSet rs, final String modelId, Filter property_filter) {
        if (StringUtils.isBlank(modelId)) {
            return null;
        }
        ModelMeta modelMeta = (ModelMeta) rs.getMeta().get("iiot_thing_model").call("getModelMeta", modelId);
        if (modelMeta == null) {
            return null;
        }
        // This single map instance is shared by every result row.
        final Map<String, String> tagvalue_property_map = new HashMap<String, String>() {
            {
                put("value$", "当前值");
                put("ts$", "时间戳");
                put("qs$", "质量戳");
                put("_propertyId$", "属性ID");
            }
        };
        List<Map<String, Object>> result = new ArrayList<>();
        Collection<PropertyMeta> properties = modelMeta.getProperties();
        // property_filter is read as one [field, op, value] triple. Only "!=" removes properties;
        // any other op keeps them all.
        if (CollectionUtils.isNotEmpty(property_filter)) {
            String field = (String) property_filter.get(0);
            String op = (String) property_filter.get(1);
            String value = (String) property_filter.get(2);
            if ("!=".equals(op)) {
                properties = properties.stream().filter(u -> !u.getAttrAsStr(field).equals(value)).collect(Collectors.toList());
            }
        }
        for (PropertyMeta propertyMeta : properties) {
            String property_name = propertyMeta.getName();
            String property_id = propertyMeta.getAttrAsStr("custom_property_id");
            String desc = propertyMeta.getDescription();
            // A blank description falls back to the property name.
            if (StringUtils.isBlank(desc)) {
                desc = propertyMeta.getName();
            }
            String finalDesc = desc;
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("name", property_name);
            resultItem.put("id", property_id);
            resultItem.put("display_name", property_name);
            resultItem.put("description", finalDesc);
            resultItem.put("properties", tagvalue_property_map);
            result.add(resultItem);
        }
        return result;
    }

    @SDK.MethodService(description = "获取属性名称")
    public String getNameByCustomPropertyId(RecordSet rs, final String modelId, final String readyCustomPropertyId) {
        // An unknown property is an error here rather than a null result.
        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, readyCustomPropertyId);
        if (propertyMeta == null) {
            throw new AppException("找不到属性信息");
        }
        return propertyMeta.getAttrAsStr("name");
    }

    /**
     * Returns the value of the first top-level op on the named field, whatever its operator, as a
     * string. Non-op items such as "&" are skipped, and a null value gives null.
     */
    private String getPropertyIdByFilter(Filter filter, String propertyId) {
        if (filter == null) {
            return null;
        }
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                if (propertyId.equals(field)) {
                    if (value == null) {
                        return null;
                    }
                    return value.toString();
                }
            }
        }
        return null;
    }

    /**
     * 转换成厂站实体Filter
     */
    private Filter convertFilter(RecordSet rs, Filter filter) {
        Filter.FilterOp modelChild = null;
        Set<String> model_ids = new HashSet<>();
        if (filter != null) {
            Filter.FilterOp filterOpByLabel = null;
            int indexByLabelOp = -1;
            for (int i = 0; i < filter.size(); i++) {
                Object filterOp = filter.get(i);
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    String op = child.getOp();
                    Object value = child.getValue();
                    if ("model_id".equals(field)) {
                        if (child.getOp().equals("=")) {
                            // If several model or entity ops are present, only the last one is
                            // rewritten, but the models of all of them go into the set.
                            modelChild = child;
                            model_ids.add(value.toString());
                        }
                    } else if ("entity_id".equals(field)) {
                        if (child.getOp().equals("=")) {
                            modelChild = child;
                            // For entity ops the stored ids are the entities' models, looked up
                            // through getModelId.
                            model_ids.add((String) rs.getMeta().get("iiot_thing_entity").call("getModelId", value.toString()));
                        } else if (child.getOp().equals("in")) {
                            modelChild = child;
                            for (Object o : (List) value) {
                                model_ids.add((String) rs.getMeta().get("iiot_thing_entity").call("getModelId", o.toString()));
                            }
                        }
                    } else if ("labels".equals(field) && "=".equals(op)) {
                        filterOpByLabel = child;
                        if (filter.size() > 1 && "&".equals(filter.get(0))) {
                            // Records the leading "&" at index 0 as a second position to
                            // remove, so the remaining conditions stay joined. For a
                            // one-element filter it stays -1 and only the label op is removed.
                            indexByLabelOp = 0;
                        }
                    }
                }
            }
            //处理标签labels
            if (filterOpByLabel != null) {
                // The label op is removed before index 0, so the leading "&" is still at position
                // 0 when it is removed.
                filter.remove(filterOpByLabel);
                if (indexByLabelOp > -1) {
                    filter.remove(indexByLabelOp);
                }
                Filter.FilterOp finalFilterOpByLabel = filterOpByLabel;
                String field = finalFilterOpByLabel.getField().toString();
                String value = finalFilterOpByLabel.getValue().toString();
                // For label "a" the replacement matches "a", "a,%", "%,a,%" or "%,a", that is, a
                // whole item at any position in the list.
                Filter filterByLabel = Filter.equal(field, value);
                filterByLabel.or(Filter.like(field, value + ",%"));
                filterByLabel.or(Filter.like(field, "%," + value + ",%"));
                filterByLabel.or(Filter.like(field, "%," + value));
                filter.and(filterByLabel);
            }
        }
        if (!model_ids.isEmpty()) {
            // Iterates over an array copy because addAll grows the set during the loop.
            for (String model_id : model_ids.toArray(new String[0])) {
                Set<String> modelIds = getModelAndParentIds(rs, model_id);
                model_ids.addAll(modelIds);
            }
            // The reused op now carries the model field, the "in" operator and the whole id set.
            modelChild.setField("model_id");
            modelChild.setOp("in");
            modelChild.setValue(model_ids);
            filter = filter.and(Filter.notIn("custom_property_id",
                    Arrays.asList("sie_first_report_time", "sie_last_report_time")));
        }
        return filter;
    }

    /**
     * Returns the model id together with all its ancestor ids. Known metadata is walked by model
     * name; otherwise the model records are followed through their "parents" field until it is
     * blank.
     */
    private Set<String> getModelAndParentIds(RecordSet rs, final String modelId) {
        final ModelMeta model = ModelUtil.getModelById(rs, modelId);
        if (model != null) {
            final String modelName = model.getName();
            return getAllParentModelIds(rs, modelName);
        } else {
            final RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
            final Set<String> modelIds = new HashSet<>();
            String currentModelId = modelId;
            while (StringUtils.isNotBlank(currentModelId)) {
                modelIds.add(currentModelId);
                final RecordSet browse = modelRs.browse(currentModelId);
                currentModelId = browse.getStr("parents");
            }
            return modelIds;
        }
    }

    /**
     * Walks the parent graph depth-first with a stack, starting from the given model. Ids pass
     * through DataUtil2.transFinalId2OriginalId, and the set removes repeats when a parent is
     * reached along more than one path.
     */
    private Set<String> getAllParentModelIds(RecordSet rs, String modelName) {
        ModelMeta modelMeta = rs.getMeta().get(modelName).getModel();
        Set<String> result = new HashSet<>();
        Deque<String> stack = new ArrayDeque<>();
        result.add(DataUtil2.transFinalId2OriginalId(modelMeta.getId()));
        stack.push(modelName);
        while (!stack.isEmpty()) {
            ModelMeta current = rs.getMeta().get(stack.pop()).getModel();
            Optional.ofNullable(current.getParents()).ifPresent(parents -> {
                for (String parent : parents) {
                    result.add(DataUtil2.transFinalId2OriginalId(rs.getMeta().get(parent).getModel().getId()));
                    stack.push(parent);
                }
            });
        }
        return result;
    }

    /**
     * 生成厂站实例Filter
     */
    private Filter getStopEntityFilter(RecordSet rs, Filter filter, String entityId) {
        List<String> propertyByEntity = new ArrayList<>();
        propertyByEntity.add("model_id");
        List<Map<String, Object>> entityDatas = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId), propertyByEntity, 0, 0, null);
        if (entityDatas == null || entityDatas.size() == 0) {
            return null;
        }
        String modelId = null;
        for (Map<String, Object> entityItem : entityDatas) {
            if (!entityItem.containsKey("model_id")) {
                continue;
            }
            if (entityItem.get("model_id") == null) {
                continue;
            }
            Object modelIdObj = entityItem.get("model_id");
            // As in search, the model id may be a reference map holding it under "value".
            if (modelIdObj instanceof Map) {
                modelId = ((Map<String, Object>) modelIdObj).get("value").toString();
            } else {
                modelId = entityItem.get("model_id").toString();
            }
        }
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if ("entity_id".equals(field)) {
                    child.setField("model_id");
                    child.setValue(modelId);
                }
            }
        }
        return filter;
    }

    /**
     * Collects every value given for the field: an "in" list is added whole, and "like" or "="
     * values are added with % removed, so "%e1%" gives "e1". A null value stops the scan and
     * returns what was collected so far.
     */
    private List<String> getPropertyByFilter(Filter filter, String property) {
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if (property.equals(field)) {
                if (Objects.isNull(value)) {
                    return result;
                }
                if ("in".equals(child.getOp())) {
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                } else if ("=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }
        }
        return result;
    }
}
