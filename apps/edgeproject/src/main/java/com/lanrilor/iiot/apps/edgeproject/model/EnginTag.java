/*
 * Defines the engineering-tag business model for an edge project and works out, from its detail
 * rows, which thing entities and properties each tag is bound to. Entity ids, entity names and the
 * two binding flags are not stored. The get_ methods compute them for one record, while search
 * rebuilds them for a whole result list by loading detail rows and entity names in bulk. search
 * holds back filter terms on those computed fields, runs the base query unpaged, fills in the
 * computed fields, filters in memory and then pages; count reuses it. updateBatch and
 * removeBinding write through the framework's create, update and delete.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgesync_engintag", type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "工程Tag")
public class EnginTag extends Model {
	private static final Logger logger = LoggerFactory.getLogger(EnginTag.class);

	/**
	 * Each tag belongs to one required edge project record; search also reads this field to load
	 * the detail rows of the same projects.
	 */
	static Property edge_id = ((ManyToOneProperty) (Object) Property.ManyToOne("iiot_edgesync").displayName("工程")).isRequired();
	static Property tag_name = Property.String().displayName("Tag名称");

	static Property class_type = Property.String().displayName("tag数据类型");

	static Property desc = Property.String().length(500).displayName("描述");

	/**
	 * Detail rows point back through engintag_id and carry the thing_entity and thing_property
	 * links that every binding field below is derived from.
	 */
	static Property engintag_details = Property.OneToMany("iiot_edgesync_engintag_detail", "engintag_id").displayName("enginTag详情");
	/**
	 * Fields marked isStore False have no stored column; their values come from the get_ methods
	 * and from search, which is why search cannot pass filters on them to the base query.
	 */
	static Property entity_ids = Property.String().displayName("物实体ID列表").isStore(Bool.False);
	static Property entity_names = Property.String().displayName("物实体名称").isStore(Bool.False);
	static Property is_binding_entity = ((BooleanProperty) (Object) Property.Boolean().displayName("是否绑定实体")).isStore(Bool.False);
	static Property is_binding_property = ((BooleanProperty) (Object) Property.Boolean().displayName("是否绑定属性")).isStore(Bool.False);
	static Property Description = Property.String().displayName("TagInfo描述");
	static Property MinValue = Property.String().displayName("TagInfo最小值");
	static Property MaxValue = Property.String().displayName("TagInfo最大值");
	static Property ClassType = Property.String().displayName("TagInfo数据类型");
	static Property InitValue = Property.String().displayName("TagInfo初始化值");
	static Property Unit = Property.String().displayName("TagInfo单位");
	static Property Name = Property.String().displayName("测点名");

	/**
	 * True when at least one detail row of this tag has a thing_entity set; the query asks for a
	 * single id with limit 1, since only existence matters.
	 */
	public boolean get_is_binding_entity(RecordSet rs, String propertyName) {
		RecordSet enginTagDetailRs = rs.getMeta().get("iiot_edgesync_engintag_detail");

		List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(
				Filter.AND(
						Filter.equal("engintag_id", rs.getId()),
						Filter.notEqualNull("thing_entity")),
				Collections.singletonList("id"), 1, 0, "");

		return CollectionUtils.isNotEmpty(enginTagDetailMapList);
	}

	/**
	 * Same existence check as get_is_binding_entity, but on the thing_property link.
	 */
	public boolean get_is_binding_property(RecordSet rs, String propertyName) {
		RecordSet enginTagDetailRs = rs.getMeta().get("iiot_edgesync_engintag_detail");

		List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(
				Filter.AND(
						Filter.equal("engintag_id", rs.getId()),
						Filter.notEqualNull("thing_property")),
				Collections.singletonList("id"), 1, 0, "");

		return CollectionUtils.isNotEmpty(enginTagDetailMapList);
	}

	/**
	 * Joins the names of linked entities in detail order with commas, skipping details without an
	 * entity. A blank name while the result is still empty adds nothing, so the next name starts
	 * the list without a leading comma; e.g. names "", "A", "B" give "A,B".
	 */
	public String get_entity_name(RecordSet rs, String propertyName) {
		RecordSet engintagDetails = (RecordSet) rs.get("engintag_details");
		String names = "";
		// A tag with no details gives an empty string.
		if (!engintagDetails.any()) {
			return names;
		}
		for (RecordSet engintagDetail : engintagDetails) {
			RecordSet thing_entity = (RecordSet) engintagDetail.get("thing_entity");
			if (!thing_entity.any()) {
				continue;
			}
			String entityName = thing_entity.getStr("name");
			if(StringUtils.isBlank(names)) {
				names += StringUtils.isNotBlank(entityName)?entityName:"";
			}else {
				names += ",";
				names += StringUtils.isNotBlank(entityName)?entityName:"";
			}
		}
		return names;
	}

	/**
	 * Same walk as get_entity_name but joins entity ids, e.g. "7,9"; returns "" when no detail has
	 * an entity.
	 */
	public String get_entity_ids(RecordSet rs, String propertyName) {
		RecordSet engintagDetails = (RecordSet) rs.get("engintag_details");
		String ids = "";
		if (!engintagDetails.any()) {
			return ids;
		}
		for (RecordSet engintagDetail : engintagDetails) {
			RecordSet thing_entity = (RecordSet) engintagDetail.get("thing_entity");
			if (!thing_entity.any()) {
				continue;
			}
			if(StringUtils.isBlank(ids)) {
				ids += thing_entity.getId();
			}else {
				ids += ",";
				ids += thing_entity.getId();
			}
		}
		return ids;
	}

	@SDK.MethodService(description = "批量更新")
	public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values) {
		for (Map<String, Object> value : values) {
			if (value.containsKey("id") && !StringUtils.isBlank((String) value.get("id"))) { // 更新
				rs.browse((String) value.get("id")).callSuper(EnginTag.class, "update", value);
			} else { // 添加
				value.remove("id");
				rs.callSuper(EnginTag.class, "create", Arrays.asList(value));
			}
		}
		return true;
	}

	/**
	 * Serves list queries with the computed fields filled in. The base search runs with a large
	 * fixed limit and offset 0. Detail rows and entity names are then loaded in bulk, the computed
	 * fields set on every row, the held-back terms applied in memory, and only then limit and
	 * offset. Helper fields the caller did not ask for are removed at the end.
	 */
	public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset,
											String order) {
		// Columns to fetch: the caller's list, plus any computed field that the filter names, so
		// it exists for in-memory filtering. An empty or null list starts from an empty set.
		Set<String> searchProperty = new HashSet<>();
		if (CollectionUtils.isNotEmpty(properties)) {
			searchProperty = new HashSet<>(properties);
		}
		if (filter != null && filter.getParameter("is_binding_entity") != null) {
			searchProperty.add("is_binding_entity"); // 将绑定状态属性添加到查询属性
		}
		if (filter != null && filter.getParameter("is_binding_property") != null) {
			searchProperty.add("is_binding_property"); // 将绑定状态属性添加到查询属性
		}
		if (filter != null && filter.getParameter("entity_ids") != null) {
			searchProperty.add("entity_ids"); // 将物实体ID列表属性添加到查询属性
		}
		// Unless all columns are requested, edge_id is added because the detail lookup below is
		// keyed by the tag's project.
		if (!searchProperty.contains("*")) {
			searchProperty.add("edge_id"); // 需要额外添加edge_id字段用于关联工程
		}

		Filter newFilter = new Filter();
		// Only the last entity_ids term's value is kept; it is applied as a whole-id match after
		// the join.
		String entityFilterValue = "";
		// Entity_ids and the two binding flags are not columns of this table; they are computed
		// from detail rows below. So those terms are held back from the base query and applied
		// after the join; in newFilter they restrict nothing. Every other term is copied into
		// newFilter in its place, with the operators and nested groups kept (see IoTag.flatPolish).
		if (filter != null) { // 不能将过滤条件传递到enginTag查询中，是否绑定实体和属性的字段由detail表提供，或含物实体ID的字段
			for (Object filterOp : IoTag.flatPolish(filter)) {
				if (!(filterOp instanceof Filter.FilterOp)) {
					newFilter.add(filterOp); // 运算符原样保留
					continue;
				}
				Filter.FilterOp child = (Filter.FilterOp) filterOp;
				String field = child.getField().toString();
				Object value = child.getValue();
				String op = child.getOp();
				if (field.equals("entity_ids")) {
					entityFilterValue = (String) value;
					newFilter.add(new Filter()); // 空Filter占位（不再限制），运算符的操作数保持完整
					continue;
				}
				if (field.equals("is_binding_entity") || field.equals("is_binding_property")) {
					newFilter.add(new Filter());
					continue;
				}
				// Every other term is rebuilt with its original field, operator and value.
				newFilter.add(Filter.where(field, op, value));
			}
		}

		// The limit 1000000 with offset 0 fetches everything at once, since the in-memory filters
		// below can drop rows and paging must count only kept rows.
		List<Map<String, Object>> enginTagMapList = (List<Map<String, Object>>) rs.callSuper(
				EnginTag.class, "search", IoTag.flatPolish(newFilter), new ArrayList<>(searchProperty), 1000000, 0, order);

		// With no rows the list is returned directly, skipping the joins and paging.
		if (CollectionUtils.isNotEmpty(enginTagMapList)) {
			// 获取所有enginTag明细数据
			Set<String> enginTagIdSet = new HashSet<>();
			// Many-to-one values may come back as a map whose "value" holds the id, or as a plain
			// id string; both forms are read. The set holds project ids, not tag ids, so details
			// of every tag in those projects are loaded.
			for (Map<String, Object> enginTagMap : enginTagMapList) {
				Object edge = enginTagMap.get("edge_id");
				if (edge instanceof Map) {
					enginTagIdSet.add(MapUtils.getString((Map<?, ?>) edge, "value"));
				} else if (edge instanceof String) {
					enginTagIdSet.add(edge.toString());
				}
			}

			RecordSet enginTagDetailRs = rs.getMeta().get("iiot_edgesync_engintag_detail");
			List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(
					Filter.in("edge_id", enginTagIdSet), Arrays.asList("thing_entity", "thing_property", "engintag_id"), 1000000, 0, "");

			Map<String, List<Map<String, Object>>> enginTagId2DetailMapListMap = new HashMap<>();
			Set<String> entityIdSet = new HashSet<>();
			// Each detail's three links are rewritten in place to plain id strings, with "" when
			// unset, so the grouping and blank checks below see one form. Details are then grouped
			// by tag id.
			for (Map<String, Object> enginTagDetailMap : enginTagDetailMapList) {
				Object thingEntity = enginTagDetailMap.get("thing_entity");
				if (thingEntity instanceof Map) {
					String entityId = MapUtils.getString((Map<?, ?>) thingEntity, "value");
					// Entity ids are gathered so all names can be fetched in one query below.
					entityIdSet.add(entityId);
					enginTagDetailMap.put("thing_entity", entityId);
				} else if (thingEntity instanceof String) {
					String entityId = thingEntity.toString();
					entityIdSet.add(entityId);
					enginTagDetailMap.put("thing_entity", entityId);
				} else {
					enginTagDetailMap.put("thing_entity", "");
				}

				Object thingProperty = enginTagDetailMap.get("thing_property");
				if (thingProperty instanceof Map) {
					enginTagDetailMap.put("thing_property", MapUtils.getString((Map<?, ?>) thingProperty, "value"));
				} else if (thingProperty instanceof String) {
					enginTagDetailMap.put("thing_property", thingProperty.toString());
				} else {
					enginTagDetailMap.put("thing_property", "");
				}

				Object enginTag = enginTagDetailMap.get("engintag_id");
				if (enginTag instanceof Map) {
					enginTagDetailMap.put("engintag_id", MapUtils.getString((Map<?, ?>) enginTag, "value"));
				} else if (enginTag instanceof String) {
					enginTagDetailMap.put("engintag_id", enginTag.toString());
				} else {
					enginTagDetailMap.put("engintag_id", "");
				}

				String enginTagId = MapUtils.getString(enginTagDetailMap, "engintag_id");

				if (!enginTagId2DetailMapListMap.containsKey(enginTagId)) {
					enginTagId2DetailMapListMap.put(enginTagId, new ArrayList<>());
				}
				enginTagId2DetailMapListMap.get(enginTagId).add(enginTagDetailMap);
			}

			// 获取所有实体的名称
			RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
			// One query fetches the names for all collected entity ids.
			List<Map<String, Object>> entityMapList = entityRs.search(Filter.in("id", entityIdSet),
					Arrays.asList("id", "name"), 1000000, 0, "");
			Map<String, String> entityId2NameMap = new HashMap<>();
			for (Map<String, Object> entityMap : entityMapList) {
				entityId2NameMap.put(MapUtils.getString(entityMap, "id"),
						MapUtils.getString(entityMap, "name"));
			}

			// 设置属性值
			for (Map<String, Object> enginTagMap : enginTagMapList) {
				// Every row gets all four computed fields, empty or false when the tag has no
				// details, so getResultByFilter can cast the flags without null checks.
				String enginTagId = MapUtils.getString(enginTagMap, "id");
				if (enginTagId2DetailMapListMap.containsKey(enginTagId)) {
					// 设置实体ID列表、实体名称，并设置绑定实体标志
					List<String> entityIds = enginTagId2DetailMapListMap.get(enginTagId).stream()
							.map(m -> MapUtils.getString(m, "thing_entity"))
							.filter(StringUtils::isNotBlank).collect(Collectors.toList());
					// e.g. details with entities "7", "" and "9" give entity_ids "7,9",
					// entity_names with the two names in the same order, and is_binding_entity
					// true.
					if (CollectionUtils.isNotEmpty(entityIds)) {
						enginTagMap.put("entity_ids", String.join(",", entityIds));
						enginTagMap.put("entity_names", String.join(",",
								entityIds.stream().map(id -> entityId2NameMap.get(id)).collect(Collectors.toList())));
						enginTagMap.put("is_binding_entity", true);
					} else {
						enginTagMap.put("entity_ids", "");
						enginTagMap.put("entity_names", "");
						enginTagMap.put("is_binding_entity", false);
					}

					// 设置绑定属性标志
					List<String> propertyIds = enginTagId2DetailMapListMap.get(enginTagId).stream()
							.map(m -> MapUtils.getString(m, "thing_property"))
							.filter(StringUtils::isNotBlank).collect(Collectors.toList());
					// One detail with a non-blank property is enough to mark the tag as bound.
					if (CollectionUtils.isNotEmpty(propertyIds)) {
						enginTagMap.put("is_binding_property", true);
					} else {
						enginTagMap.put("is_binding_property", false);
					}
				} else {
					enginTagMap.put("entity_ids", "");
					enginTagMap.put("entity_names", "");
					enginTagMap.put("is_binding_entity", false);
					enginTagMap.put("is_binding_property", false);
				}
			}

			// 实体ID列表过滤
			if (StringUtils.isNotBlank(entityFilterValue)) {
				// Copied into an effectively final local so the lambda below can use it.
				String finalEntityFilterValue = entityFilterValue;
				// Matches whole ids in the comma-joined list: filter "12" does not match entity_ids "112,5".
				enginTagMapList = enginTagMapList.stream().filter(u -> Arrays.asList(MapUtils.getString(u, "entity_ids").split(",")).contains(finalEntityFilterValue))
						.collect(Collectors.toList());
			}

			// The binding-flag terms are read from the caller's original filter, not from
			// newFilter.
			List<Map<String, Object>> resultListByIsBinding = getResultByFilter(enginTagMapList, filter); // 过滤条件中的是否绑定实体和属性实体，将过滤条件的过滤作用于整体
			// Pagination runs here, after the binding and entity filters, so limit and offset
			// count only rows that passed them. Example: offset 20, limit 10 over 25 kept rows
			// gives subList(20, 25). An offset past the end gives an empty list, not an error, and no
			// limit (null or 0) keeps all remaining rows.
			resultListByIsBinding = resultListByIsBinding.subList(Math.min(offset, resultListByIsBinding.size()),
					(limit == null || limit <= 0) ? resultListByIsBinding.size() : Math.min(limit + offset, resultListByIsBinding.size())); // 绑定状态的过滤实现了之后再将limit和offset作用于过滤结果上
			for (Map<String, Object> resultByIsBinding : resultListByIsBinding) {
				// A flag is kept only when the caller listed it or "*"; a null list removes it.
				// entity_ids and entity_names stay even when not requested.
				if (properties == null || !properties.contains("*") && !properties.contains("is_binding_entity")) {
					resultByIsBinding.remove("is_binding_entity"); // 移除不需要返回结果中的绑定状态
				}
				if (properties == null || !properties.contains("*") && !properties.contains("is_binding_property")) {
					resultByIsBinding.remove("is_binding_property");
				}

				// This reads the caller's properties, not searchProperty. A null properties list
				// counts as not asking for the field.
				if (properties == null || !properties.contains("*") && !properties.contains("edge_id")) {
					resultByIsBinding.remove("edge_id"); // 移除仅供查询使用的工程字段
				}
			}
			return resultListByIsBinding;
		}
		return enginTagMapList;
	}

	/**
	 * Counts by running the full search with only id requested and offset 0, so rows dropped by
	 * the in-memory binding and entity filters are not counted. The base query inside search is
	 * capped at the same 1000000 rows.
	 */
	public long count(RecordSet rs, Filter filter) {
		List<Map<String, Object>> list = search(rs, filter, Collections.singletonList("id"), 1000000, 0, "");
		return list.size();
	}

	/**
	 * Applies top-level terms on the two binding flags in turn, each one narrowing the list. Only
	 * "=" with a Boolean value acts; other operators or value types are ignored. It iterates the
	 * filter directly rather than through IoTag.flatPolish, and relies on search having set both
	 * flags on every row. A null or empty list is returned unchanged.
	 */
	private List<Map<String, Object>> getResultByFilter(List<Map<String, Object>> resultList, Filter filter) {
		if (Objects.isNull(resultList) || resultList.isEmpty()) {
			return resultList;
		}
		if (filter != null) { // 不能将过滤条件传递到enginTag查询中，是否绑定实体和属性的字段由detail表提供
			for (Object filterOp : filter) {
				if (!(filterOp instanceof Filter.FilterOp)) {
					continue;
				}
				Filter.FilterOp child = (Filter.FilterOp) filterOp;
				String field = child.getField().toString();
				Object value = child.getValue();
				String op = child.getOp();

				// e.g. is_binding_entity = false keeps only rows whose flag is false.
				if (field.equals("is_binding_entity") && "=".equals(op) && value instanceof Boolean) {
					boolean boolValue = (boolean) value;
					if (boolValue) {
						resultList = resultList.stream().filter(u -> (boolean) u.get("is_binding_entity")).collect(Collectors.toList());
					} else {
						resultList = resultList.stream().filter(u -> !((boolean) u.get("is_binding_entity"))).collect(Collectors.toList());
					}
				}

				if (field.equals("is_binding_property") && "=".equals(op) && value instanceof Boolean) {
					boolean boolValue = (boolean) value;
					if (boolValue) {
						resultList = resultList.stream().filter(u -> (boolean) u.get("is_binding_property")).collect(Collectors.toList());
					} else {
						resultList = resultList.stream().filter(u -> !((boolean) u.get("is_binding_property"))).collect(Collectors.toList());
					}
				}
			}
		}
		return resultList;
	}

	@SDK.MethodService(description = "批量移除Tag绑定关系")
	public Boolean removeBinding(RecordSet rs) {
		String[] ids = rs.getIds();
		if (ids == null || ids.length == 0) {
			throw new AppException("请输入要移除点位的ID信息");
		}
		RecordSet tagDetailRs = rs.getMeta().get("iiot_edgesync_engintag_detail");
		List<Map<String, Object>> mapList = tagDetailRs.search(
				Filter.AND(
						Filter.in("engintag_id", ids),
						Filter.notEqualNull("thing_entity").or(Filter.notEqualNull("thing_property"))
				), Collections.singletonList("id"), 100000, 0, "");

		if (CollectionUtils.isNotEmpty(mapList)) {
			// Only the ids of the matched details are needed for the deletes below.
			List<String> detailIds = mapList.stream().map(map -> (String) map.get("id"))
					.collect(Collectors.toList());

			for (String detailId : detailIds) {
				tagDetailRs.browse(detailId).delete();
			}
		}
		return true;
	}
}
