/*
 * Serves real-time condition queries on thing properties, as a paged search and a matching count.
 * When the filter carries an entity_id, both methods hand the query to the record set's own
 * searchNodeData or count. Otherwise they load every matching property row. Rows with no entity_id
 * are expanded to every entity of their model and its descendant models. Rows bound to an entity
 * are attached to that entity, and the combined list is deduplicated per entity and custom
 * property id. The search then pages that list in memory, fetches real-time values per entity
 * through searchPropertyRealData, and rewrites each id as entityId_id, keeping the stored id in
 * database_origin_id.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工况实时查询 1.查询 2.计数
 */
@SDK.Model(name = "iiot_thing_property",
	parent = "iiot_thing_property")
public class ThingPropertyForRealData extends Model {
	/**
	 * The three static properties below are declared with isStore false, so they are not stored
	 * columns; the query methods fill them into each returned row.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ThingPropertyForRealData.class);

	//属性扩展字段
	static Property entity_name = Property.String().length(1000).displayName("实体名称").isStore(Bool.False); //实体名称
	static Property database_origin_id = Property.String().length(100).displayName("数据库id").isStore(Bool.False);
	/**
	 * Boolean flag set per row: true when the row came from a property bound to a specific entity,
	 * false when it was inherited from a model.
	 */
	static Property is_entity_property = ((BooleanProperty) (Object) ((BooleanProperty) (Object) Property.Boolean().length(100)).displayName("数据库id")).isStore(Bool.False);

	/**
	 * 工况查询接口
	 *
	 * @param rs         RecordSet
	 * @param filter     查询条件
	 * @param properties 显示字段属性
	 * @param limit      每页记录数
	 * @param offset     偏移量
	 * @param order      排序
	 * @return 查询结果
	 */
	@SDK.MethodService(description = "工况查询接口")
	public List<Map<String, Object>> searchTagRealData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
		// An absent or empty filter yields an empty page instead of an unfiltered search over all
		// properties.
		if (filter == null || filter.size() == 0) {
			return new ArrayList<>();
		}
		String entityId = (String) filter.getParameter("entity_id");
		List<Map<String, Object>> result = new ArrayList<>();
		if (StringUtils.isNotBlank(entityId)) {//只有具体某个实体工况查询才会带上entity_id
			List<Map<String, Object>> entityListById;
			rs.getMeta().addArgument("useDisplayForModel", false);
			// Looks the entity up by id only to confirm it exists and to read its name; an unknown
			// id returns an empty list before any property query runs.
			entityListById = (List) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.equal("id", entityId),
				Arrays.asList("model_id", "name"), 1, 0, "");
			if (CollectionUtils.isEmpty(entityListById)) {
				return new ArrayList<>();

			}
			result = (List) rs.call("searchNodeData", filter, properties, limit, offset, order);
			if (result == null) {
				result = new ArrayList<>();
			}
			String entityName = (String) entityListById.get(0).get("name");
			for (Map<String, Object> map : result) {
				// The flag is judged from the entity_id the row came back with, so it must be read
				// before the next lines overwrite entity_id with the requested one.
				if (StringUtils.isBlank((String) map.get("entity_id"))) {
					map.put("is_entity_property", false);
				} else {
					map.put("is_entity_property", true);
				}
				map.put("entity_id", entityId);
				map.put("entity_name", entityName);
				map.put("database_origin_id", map.get("id"));
				// Uses the entity_id just written, so a row with id 7 for entity E1 becomes
				// "E1_7", while database_origin_id keeps 7.
				map.put("id", map.get("entity_id") + "_" + map.get("id"));
			}
		} else {
			// Works on a copy so the caller's filter object is left as it was.
			Filter filter_temp = Filter.copyTo(filter);

			//关联查询属性对应的model_id and entity_id entity_id为空的说明是模型属性
			if (!properties.contains("model_id")) {
				properties.add("model_id");
			}
			if (!properties.contains("entity_id")) {
				properties.add("entity_id");
			}
			rs.getMeta().addArgument("useDisplayForModel", false);
			// Fetches all matches with limit 100000000 and offset 0, since paging can only happen
			// after model properties are expanded to entities.
			List<Map<String, Object>> propertyList = (List) rs.call("search_original", filter_temp, properties, 100000000, 0, null);
			if (propertyList == null || propertyList.size() == 0) {
				return new ArrayList<>();
			}
			//模型属性id列表
			Map<String, List<Map<String, Object>>> modelPropertiesMap = propertyList.stream().filter(item -> {
				return StringUtils.isBlank((String) item.get("entity_id"));
			}).collect(Collectors.groupingBy(item -> item.get("model_id").toString()));
			//如果当前属性是模型属性需要在所有的实体下都加上该属性,并且这些属性也需要有对应实体的实时数据
			List<Map<String, Object>> entityPropertyListByModel = getListByModel(rs, modelPropertiesMap);
			if (CollectionUtils.isNotEmpty(entityPropertyListByModel)) {
				result.addAll(entityPropertyListByModel);
			}
			//实体属性id列表
			Map<String, List<Map<String, Object>>> entityPropertiesMap = propertyList.stream().filter(item -> {
				return StringUtils.isNotBlank((String) item.get("entity_id"));
			}).collect(Collectors.groupingBy(item -> item.get("entity_id").toString()));
			List<Map<String, Object>> entityPropertyListByEntity = getListByEntity(rs, entityPropertiesMap);
			if (CollectionUtils.isNotEmpty(entityPropertyListByEntity)) {
				result.addAll(entityPropertyListByEntity);
			}
			//属性去重 key:entity_id_custom_property_id
			result = result.stream().collect(Collectors.toMap(p -> p.get("entity_id") + "_" + p.get("custom_property_id"), p -> p, (k, v) -> k)).values().stream().collect(Collectors.toList());
			//分页截取
			if (offset > result.size()) {
				return new ArrayList<>();
			}
			int finalOffset = offset + limit;
			finalOffset = finalOffset > result.size() ? result.size() : finalOffset;
			result = result.subList(offset, finalOffset);
			if (result.size() == 0) {
				return new ArrayList<>();
			}
			//实体id和属性id组成map,用来查询实时数据列表 key---实体id values---属性id列表
			Map<String, List<String>> entityId2CustomPropertyIdsMap = new HashMap<>();
			for (Map<String, Object> propertyMap : result) {
				String currentEntityId = (String) propertyMap.get("entity_id");
				String customPropertyId = (String) propertyMap.get("custom_property_id");
				if (!entityId2CustomPropertyIdsMap.containsKey(currentEntityId)) {
					entityId2CustomPropertyIdsMap.put(currentEntityId, new ArrayList<>());
				}
				entityId2CustomPropertyIdsMap.get(currentEntityId).add(customPropertyId);
			}
			List<Map<String, Object>> entityIdCustomPropertyIds = new ArrayList<>();
			for (String entityIdByMap : entityId2CustomPropertyIdsMap.keySet()) {
				Map<String, Object> entityIdCustomPropertyIdsMap = new HashMap<>();
				entityIdCustomPropertyIdsMap.put("entityId", entityIdByMap);
				entityIdCustomPropertyIdsMap.put("customPropertyId", entityId2CustomPropertyIdsMap.get(entityIdByMap));
				entityIdCustomPropertyIds.add(entityIdCustomPropertyIdsMap);
			}
			List<Map<String, Object>> realDataList = (List<Map<String, Object>>) rs.call("searchPropertyRealData", entityIdCustomPropertyIds);
			if (realDataList == null) {
				realDataList = new ArrayList<>();
			}
			//属性名 设置实时数据 唯一值设置为 实体id_属性id
			for (Map<String, Object> resultItem : result) {
				String entityIdByResult = (String) resultItem.get("entity_id");
				String customPropertyIdByResult = (String) resultItem.get("custom_property_id");
				// Linear scan of the real-time list for each page row, matching on both entity_id
				// and custom_property_id; rows with no match keep no value or basic_timeStr.
				Map<String, Object> realDataItem = realDataList.stream().filter(item -> entityIdByResult.equals(item.get("entity_id")) && customPropertyIdByResult.equals(item.get("custom_property_id"))).findFirst().orElse(null);
				if (realDataItem != null) {
					resultItem.put("value", realDataItem.get("value"));
					resultItem.put("basic_timeStr", realDataItem.get("time"));
				}
				//增加前端工况查询控件唯一值
				resultItem.put("database_origin_id", resultItem.get("id"));
				// Same id rewrite as the single-entity branch, so ids are unique across entities
				// sharing one model property.
				resultItem.put("id", resultItem.get("entity_id") + "_" + resultItem.get("id"));
			}
		}
		return result;
	}

	/**
	 * 工况查询总条数接口
	 *
	 * @param rs     RecordSet
	 * @param filter 查询条件
	 * @return 总条数
	 */
	@SDK.MethodService(description = "工况查询接口")
	public Long searchTagRealDataCount(RecordSet rs, Filter filter) {
		// Must follow the same branching and expansion as searchTagRealData so that the total
		// agrees with the pages it returns.
		if (filter == null || filter.size() == 0) {
			return 0L;
		}
		String entityId = (String) filter.getParameter("entity_id");
		List<Map<String, Object>> result = new ArrayList<>();
		if (StringUtils.isNotBlank(entityId)) {
			// The single-entity case counts the filtered rows directly, mirroring the
			// searchNodeData path.
			return (Long) rs.call("count", filter);
		} else {
			Filter filter_temp = Filter.copyTo(filter);
			//关联查询属性对应的model_id and entity_id entity_id为空的说明是模型属性
			List<String> properties = new ArrayList<>();
			properties.add("model_id");
			properties.add("entity_id");
			// Only the fields needed for grouping and the dedup key are requested.
			properties.add("custom_property_id");
			rs.getMeta().addArgument("useDisplayForModel", false);
			List<Map<String, Object>> propertyList = (List) rs.call("search_original", filter_temp, properties, 100000000, 0, null);
			if (propertyList == null || propertyList.size() == 0) {
				return 0L;
			}
			//模型属性id列表
			Map<String, List<Map<String, Object>>> modelPropertiesMap = propertyList.stream().filter(item -> {
				return StringUtils.isBlank((String) item.get("entity_id"));
			}).collect(Collectors.groupingBy(item -> item.get("model_id").toString()));
			//如果当前属性是模型属性需要在所有的实体下都加上该属性,并且这些属性也需要有对应实体的实时数据
			List<Map<String, Object>> entityPropertyListByModel = getListByModel(rs, modelPropertiesMap);
			if (CollectionUtils.isNotEmpty(entityPropertyListByModel)) {
				result.addAll(entityPropertyListByModel);
			}
			//实体属性id列表
			Map<String, List<Map<String, Object>>> entityPropertiesMap = propertyList.stream().filter(item -> {
				return StringUtils.isNotBlank((String) item.get("entity_id"));
			}).collect(Collectors.groupingBy(item -> item.get("entity_id").toString()));
			List<Map<String, Object>> entityPropertyListByEntity = getListByEntity(rs, entityPropertiesMap);
			if (CollectionUtils.isNotEmpty(entityPropertyListByEntity)) {
				result.addAll(entityPropertyListByEntity);
			}
			// Same dedup key as the search, so both methods count the same set of entity and
			// property pairs.
			result = result.stream().collect(Collectors.toMap(p -> p.get("entity_id") + "_" + p.get("custom_property_id"), p -> p, (k, v) -> k)).values().stream().collect(Collectors.toList());
			return Long.parseLong(result.size() + "");
		}
	}

	/**
	 * Expands each model's property rows to every entity whose model is that model or one of its
	 * descendants.
	 */
	private List<Map<String, Object>> getListByModel(RecordSet rs, Map<String, List<Map<String, Object>>> modelPropertiesMap) {
		//模型树
		rs.getMeta().addArgument("useDisplayForModel", false);
		List<Map<String, Object>> allModels = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_model").call("search_origin", Filter.notEqual("model_type", "4"), Arrays.asList("parents"), 10000000, 0, "");
		if (CollectionUtils.isEmpty(allModels)) {
			return new ArrayList<>();
		}
		Map<String, List<String>> parentId2ChildrenModelIdsMap = new HashMap<>();
		for (Map<String, Object> modelItem : allModels) {
			String parentId = (String) modelItem.get("parents");
			if (StringUtils.isBlank(parentId)) {
				continue;
			}
			// A model with a non-blank parents value is registered as a child of it; each parent
			// key lists its direct children.
			parentId2ChildrenModelIdsMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(modelItem.get("id").toString());
		}
		//当前modelKeys以及其子孙节点
		Set<String> allModelIds = getAllModelId(rs, modelPropertiesMap.keySet());
		Filter filterEntity = Filter.in("model_id", allModelIds);
		// Entities whose entity_type is "4" are left out of the expansion.
		filterEntity.and(Filter.notEqual("entity_type", "4"));
		rs.getMeta().addArgument("useDisplayForModel", false);
		List<Map<String, Object>> allEntities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", filterEntity, Arrays.asList("model_id", "name"), 10000000, 0, "");
		if (CollectionUtils.isEmpty(allEntities)) {
			return new ArrayList<>();
		}
		List<Map<String, Object>> entityPropertyListAll = new ArrayList<>();//返回给前端的属性列表
		for (String modelId : modelPropertiesMap.keySet()) {
			//当前模型的子孙模型
			Set<String> childModelIds = getAllChildrenModelIds(rs, modelId, parentId2ChildrenModelIdsMap);
			if (childModelIds == null) {
				childModelIds = new HashSet<>();
			}
			// The descendant set excludes the starting model, so it is added here; otherwise
			// entities of the model itself would be missed.
			childModelIds.add(modelId);
			List<Map<String, Object>> propertiesByModel = modelPropertiesMap.get(modelId);//当前模型下属性列表
			List<String> finalParentModelIds = new ArrayList<>(childModelIds);
			List<Map<String, Object>> entityByModel = allEntities.stream().filter(item -> {
				//只查询当前模型下实体
				return finalParentModelIds.contains(item.get("model_id"));
			}).collect(Collectors.toList());

			if (CollectionUtils.isEmpty(entityByModel)) {
				// A model with no matching entities contributes no rows at all, so its properties
				// do not appear in the result.
				continue;
			}
			List<Map<String, Object>> entityPropertyList = mergeEntityAndProperty(rs, entityByModel, propertiesByModel, false);
			entityPropertyListAll.addAll(entityPropertyList);
		}
		return entityPropertyListAll;
	}

	/**
	 * Attaches each entity-bound property group to its own entity, fetching all those entities in
	 * one query.
	 */
	private List<Map<String, Object>> getListByEntity(RecordSet rs, Map<String, List<Map<String, Object>>> entityPropertiesMap) {
		if (entityPropertiesMap == null || entityPropertiesMap.isEmpty()) {
			return new ArrayList<>();
		}
		List<String> entityIds = new ArrayList<>(entityPropertiesMap.keySet());
		//实体树
		rs.getMeta().addArgument("useDisplayForModel", false);
		List<Map<String, Object>> allEntities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", entityIds), Arrays.asList("model_id", "name"), 10000000, 0, "");
		// Entity ids are expected to be unique here; toMap with no merge function throws
		// IllegalStateException on a duplicate key.
		Map<String, Map<String, Object>> id2Entity = allEntities.stream().collect(Collectors.toMap(item -> item.get("id").toString(), item -> item));
		List<Map<String, Object>> entityPropertyListAll = new ArrayList<>();//返回给前端的属性列表
		for (String entityId : entityPropertiesMap.keySet()) {
			Map<String, Object> entityItem = id2Entity.get(entityId);
			// Property groups whose entity no longer comes back from the entity query are dropped.
			if (entityItem == null) {
				continue;
			}
			List<Map<String, Object>> entityListById = new ArrayList<>();
			entityListById.add(entityItem);
			List<Map<String, Object>> entityPropertyList = mergeEntityAndProperty(rs, entityListById, entityPropertiesMap.get(entityId), true);
			entityPropertyListAll.addAll(entityPropertyList);
		}
		return entityPropertyListAll;
	}

	/**
	 * Produces the cross product of entities and properties, for example 2 entities and 3
	 * properties give 6 rows; each row is a new HashMap copy of the property, so rows for
	 * different entities do not share state.
	 */
	private List<Map<String, Object>> mergeEntityAndProperty(RecordSet rs, List<Map<String, Object>> entityByModel, List<Map<String, Object>> propertiesByModel, Boolean isEntityProperty) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> entity : entityByModel) {
			for (Map<String, Object> property : propertiesByModel) {
				Map<String, Object> entityProperty = new HashMap<>(property);
				entityProperty.put("entity_id", entity.get("id"));
				entityProperty.put("entity_name", entity.get("name"));
				entityProperty.put("is_entity_property", isEntityProperty);
				result.add(entityProperty);
			}
		}
		return result;
	}

	/**
	 * 根据属性集合中的modelKey去找模型集合以及子孙模型
	 */
	private Set<String> getAllModelId(RecordSet rs, Set<String> modelIds) {
		//模型树
		rs.getMeta().addArgument("useDisplayForModel", false);
		// Unlike getListByModel, this reads every model with a null filter, so descendants reached
		// through models of type "4" are included.
		List<Map<String, Object>> allModels = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_model").call("search_origin", null, Arrays.asList("parents"), 10000000, 0, "");
		if (CollectionUtils.isEmpty(allModels)) {
			return new HashSet<>();
		}
		Map<String, List<String>> parentId2ChildrenModelIdsMap = new HashMap<>();
		for (Map<String, Object> modelItem : allModels) {
			String parentId = (String) modelItem.get("parents");
			if (StringUtils.isBlank(parentId)) {
				continue;
			}
			parentId2ChildrenModelIdsMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(modelItem.get("id").toString());
		}
		//当前modelKeys以及其子孙节点
		Set<String> allModelIds = new HashSet<>();
		for (String modelId : modelIds) {
			String modelName = ModelUtil.getModelNameById(rs, modelId);
			if (modelName != null) {
				//当前模型的子孙模型
				Set<String> allChildrenModelIds = getAllChildrenModelIds(rs, modelId, parentId2ChildrenModelIdsMap);
				allModelIds.addAll(allChildrenModelIds);
			}
		}
		allModelIds.addAll(modelIds);
		return allModelIds;
	}

	/**
	 * 根据ModelId获取其所有子孙节点ID
	 */
	private static Set<String> getAllChildrenModelIds(RecordSet rs, String modelId, Map<String, List<String>> parentId2ChildrenModelIdsMap) {
		// Iterative depth-first walk over the parent map. For {A:[B,C], B:[D]} starting at A it
		// returns {B,C,D}; the start id is excluded unless a cycle leads back to it.
		Set<String> result = new HashSet<>();
		Deque<String> stack = new ArrayDeque<>();
		stack.push(modelId);
		Set<String> existModelIds = new HashSet<>();

		while (!stack.isEmpty()) {
			String currentModelId = stack.pop();
			List<String> childrens = parentId2ChildrenModelIdsMap.get(currentModelId);
			// A node with no children is skipped before being marked visited, which is harmless
			// because it pushes nothing.
			if (childrens == null) {
				continue;
			}
			// The visited set stops a cycle in the parents data from looping forever; each
			// parent's children are expanded once.
			if (existModelIds.contains(currentModelId)) {//防止存在死循环
				continue;
			}
			existModelIds.add(currentModelId);
			result.addAll(childrens);
			for (String children : childrens) {
				stack.push(children);
			}
		}

		return result;
	}
}
