/*
 * Keeps tag-value records in static in-process maps and serves them through the model's create,
 * update, delete, find, search, read, count and get operations. Each record lives in dataMap under
 * its id. Three secondary indexes map an entity_id, property_id or custom_property_id value to the
 * ids that hold it, and idPathMap maps the string entity_id + "_" + custom_property_id to one id.
 * Writes keep these structures in step with dataMap. Queries turn a Filter into ids through the
 * indexes, intersect the results per parameter, and pass the ids to rs.browse. The maps are
 * static, so every instance shares one store.
 */
package com.lanrilor.iiot.apps.thing.model.cache;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every record operation below is overridden to work only on the static maps declared next.
 */
@SDK.Model(name = "iiot_thing_entity_tagvalue", displayName = "测点值内存缓存模型", type = SDK.Model.ModelType.Data)
public class TagValueCache extends Model {

	// 索引表中作为占位值
	private static final Object EMPTY_OBJECT = new Object();

	/*****************/
	/***
	 * 数据存储缓存
	 ***/
	/**************************/

	// id -> dataMap
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> dataMap = new ConcurrentHashMap<>();

	// 索引为 entity_id
	private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> entityIdMap = new ConcurrentHashMap<>();

	// 索引为 property_id
	private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> propertyIdMap = new ConcurrentHashMap<>();

	// 索引为 custom_property_id
	private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> customPropertyIdMap = new ConcurrentHashMap<>();

	// entity_id_custom_property_id 路径 -> id
	private static final ConcurrentHashMap<String, String> idPathMap = new ConcurrentHashMap<>();


    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

		List<String> ids = new ArrayList<>(valuesList.size());
		for (Map<String, Object> values : valuesList) {
			// MapUtils.getString falls back to a fresh IdGenerator id when "id" is absent or null,
			// so a caller may supply its own ids.
			String id = MapUtils.getString(values, "id", IdGenerator.nextId());
			// The id is removed from the caller's map so that the stored data never holds "id";
			// read puts it back from the key.
			values.remove("id");
			// The values are copied into a new ConcurrentHashMap, so a later putAll in update
			// changes only the cache's copy.
			dataMap.put(id, new ConcurrentHashMap<>(values));
			ids.add(id);

			// ConcurrentHashMap rejects null keys, so each created record needs entity_id,
			// property_id and custom_property_id set.
			entityIdMap.computeIfAbsent(values.get("entity_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
			propertyIdMap.computeIfAbsent(values.get("property_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
			customPropertyIdMap.computeIfAbsent(values.get("custom_property_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);

			// For example, entity_id "e1" and custom_property_id "c7" give "e1_c7". A later record
			// with the same pair replaces the id stored for that path.
			String path = values.get("entity_id") + "_" + values.get("custom_property_id");
			idPathMap.put(path, id);
		}

		return rs.browse(ids);
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
		// The id must already be in dataMap, because reindex and the path lines read
		// dataMap.get(id) without a null check.
		String id = rs.getId();
		// entity_id, property_id and custom_property_id are re-indexed on update; the path is moved
		// after putAll below when its entity_id or custom_property_id changes.
		reindex(entityIdMap, "entity_id", id, values);
		reindex(propertyIdMap, "property_id", id, values);
		reindex(customPropertyIdMap, "custom_property_id", id, values);
		// The old path is built before putAll, because after putAll the old field values are gone.
		String oldPath = dataMap.get(id).get("entity_id") + "_" + dataMap.get(id).get("custom_property_id");
		// 更新数据
		dataMap.get(id).putAll(values);
		String newPath = dataMap.get(id).get("entity_id") + "_" + dataMap.get(id).get("custom_property_id");
		if (!oldPath.equals(newPath)) {
			// The two-argument remove drops the path only while it still points to this id, so a
			// path that another record has since claimed is kept.
			idPathMap.remove(oldPath, id);	//删除旧 id 索引缓存路径
			idPathMap.put(newPath, id);	//添加新 id 索引缓存路径
		}
		return rs;
	}

	/**
	 * Moves the record from its old index bucket to the new one when the update changes the field.
	 */
	private static void reindex(ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> index, String field, String id, Map<String, Object> values) {
		// Only fields present in the update map are re-indexed. Objects.equals lets an unchanged
		// value, including null, skip the move.
		if (values.containsKey(field)) {
			Object newValue = values.get(field);
			Object oldValue = dataMap.get(id).get(field);
			if (!Objects.equals(oldValue, newValue)) {
				// The id is taken out of the old bucket, but the bucket itself stays in the index
				// even when it becomes empty.
				if(index.get(oldValue) != null) {
					index.get(oldValue).remove(id);	//删除旧索引
				}
				index.computeIfAbsent(newValue, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);	//添加新索引
			}
		}
	}

	@Override
	public boolean delete(RecordSet rs) {

		// Ids not found in dataMap are skipped, and the method returns true whatever it removed.
		for (String id : rs.getIds()) {
			ConcurrentHashMap<String, Object> dataById = dataMap.get(id);
			if (dataById != null) {
				entityIdMap.get(dataById.get("entity_id")).remove(id);
				propertyIdMap.get(dataById.get("property_id")).remove(id);
				customPropertyIdMap.get(dataById.get("custom_property_id")).remove(id);

				// As in update, the conditional remove leaves the path alone if it now maps to a
				// different id.
				idPathMap.remove(dataById.get("entity_id") + "_" + dataById.get("custom_property_id"), id);

				dataMap.remove(id);
			}
		}

		return true;
	}

	@Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        // A null from find, meaning no matching ids, is passed on as null rather than an empty
        // list.
        RecordSet recordSet = rs.find(filter, limit, offset, order);

        if (recordSet == null) {
            return null;
        }

        return recordSet.read(properties);
    }

    @Override
    public RecordSet find(RecordSet rs, Filter filter, Integer limit, Integer offset, String order) {
        Set<String> ids = getIdsByFilter(rs, filter);

        if (CollectionUtils.isEmpty(ids)) {
			return null;
		}

        // A null offset starts at the first id. A null or zero limit means no limit.
        if (offset == null) offset = 0;

		if (limit != null && limit != 0) {
			// Paging follows the iteration order of the id set, and the order argument is not
			// applied. For example, with five ids, offset 2 and limit 2, the third and fourth ids
			// in iteration order are browsed.
			return rs.browse( ids.stream().skip(offset).limit(limit).collect(Collectors.toList()) );
		}

        return rs.browse( ids.stream().skip(offset).collect(Collectors.toList()) );
    }


	@Override
    public List<Map<String, Object>> read(RecordSet rs, List<String> properties) {

		// A null property list yields an empty list, not every field.
		if (properties == null) {
			return new ArrayList<>();
		}

        String[] ids = rs.getIds();

		List<Map<String, Object>> result = new ArrayList<>(ids.length);
		for (String id : ids) {
			// Ids with no cached data are dropped, so the result can be shorter than rs.getIds().
			if (!dataMap.containsKey(id)) {
				continue;
			}
			// The capacity has one extra slot for the "id" entry added first.
			Map<String, Object> map = new HashMap<>(properties.size() + 1);

			map.put("id", id);
			for (String property : properties) {
				// "id" is skipped because it was already put from the key and is never stored in
				// the data map.
				if("id".equals(property)) {
					continue;
				}

				map.put(property, dataMap.get(id).get(property));
			}
			result.add(map);
		}

		return result;
    }

	@Override
	public long count(RecordSet rs, Filter filter) {

        // getIdsByFilter can return null when nothing matches, which counts as 0.
        Set<String> ids = getIdsByFilter(rs, filter);

		if (CollectionUtils.isEmpty(ids)) {
			return 0;
		}

		return ids.size();
	}


	@Override
    public Object get(RecordSet rs, String propertyName) {
        String id = rs.getId();
        if (!dataMap.containsKey(id)) {
            return null;
        }

        return dataMap.get(id).get(propertyName);
    }


	/**
	 * An empty filter returns dataMap's live key set. Otherwise each parameter narrows the result.
	 */
	private Set<String> getIdsByFilter(RecordSet rs, Filter filter) {
		// 如果没有传参，则全查
		if (CollectionUtils.isEmpty(filter)) {
			return dataMap.keySet();
		}

		Set<String> result = null;
		boolean isFirst = true;

		Map<String, List<Object>> params = filter.getParameterMap();

		for (Map.Entry<String, List<Object>> param : params.entrySet()) {
			String name = param.getKey();
			// Only the first value listed for each parameter is used, so several values must
			// arrive as one collection with the "in" operator.
			Object value = param.getValue().get(0);
			if(isFirst) {
				// The first parameter seeds the result, and each later one is intersected with it.
				// For example, entity_id = e1 giving {a, b} and property_id = p2 giving {b, c}
				// leave {b}.
				result = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
				isFirst = false;
			} else {
				Set<String> tempIds = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
				result = getIntersection(result, tempIds);
			}
			// Once the result is empty or null, no later intersection can add ids, so the loop
			// stops.
			if(CollectionUtils.isEmpty(result)) break;
		}

		return result;
	}

	//根据参数名、参数值及比较运算符，获取到所有匹配的id
	private Set<String> getIdsByParameter(String name, Object value, String op) {
		Set<String> ids;
		// Only id and the three indexed fields can be queried, with "=" or "in". Any other name or
		// operator throws. "=" returns null on no match, while "in" returns an empty set.
		switch (name) {
			case "id":
				Set<String> allIds = dataMap.keySet();
				if (op.equals("in")) {
					// For id, "in" casts the value to a Collection, whereas the indexed fields
					// below also accept an Object[].
					ids = new HashSet<>((Collection<String>) value);
					return getIntersection(allIds, ids);
				} else if (op.equals("=")) {
					String id = Objects.toString(value);
					// A new set is returned so that callers never hold dataMap's key set for a
					// single id.
					return allIds.contains(id) ? new HashSet<>(Collections.singleton(id)) : null;
				} else {
					throw new AppException("iiot_thing_entity_tagvalue-->不支持的比较运算符：%s", op);
				}
			case "entity_id":
				if (op.equals("in")) {
					Set<Object> propertyValues = new HashSet<>();

					if (value instanceof Object[]) {
						Object[] values = (Object[]) value;
						for (Object obj : values) {
							propertyValues.add(obj);
						}
					} else if (value instanceof Collection) {
						propertyValues.addAll((Collection<?>) value);
					} else {
						throw new AppException("iiot_thing_entity_tagvalue-->Unsupported value type: %s", value.getClass());
					}

					Set<String> result = new HashSet<>();
					for (Object propertyValue : propertyValues) {
						if (entityIdMap.containsKey(propertyValue)) {
							Set<String> ids_ = entityIdMap.get(propertyValue).keySet();
							result.addAll(ids_);
						}
					}
					return result;
				} else if (op.equals("=")) {

					// A match returns the index bucket's key set itself, not a copy.
					return (entityIdMap.containsKey(value) ? entityIdMap.get(value).keySet() : null);
				} else {
					throw new AppException("iiot_thing_entity_tagvalue-->不支持的比较运算符：%s", op);
				}
			case "property_id":
				if (op.equals("in")) {
					Set<Object> propertyValues = new HashSet<>();

					if (value instanceof Object[]) {
						Object[] values = (Object[]) value;
						for (Object obj : values) {
							propertyValues.add(obj);
						}
					} else if (value instanceof Collection) {
						propertyValues.addAll((Collection<?>) value);
					} else {
						throw new AppException("iiot_thing_entity_tagvalue-->Unsupported value type: %s", value.getClass());
					}

					Set<String> result = new HashSet<>();
					for (Object propertyValue : propertyValues) {
						if (propertyIdMap.containsKey(propertyValue)) {
							Set<String> ids_ = propertyIdMap.get(propertyValue).keySet();
							result.addAll(ids_);
						}
					}
					return result;
				} else if (op.equals("=")) {

					return (propertyIdMap.containsKey(value) ? propertyIdMap.get(value).keySet() : null);
				} else {
					throw new AppException("iiot_thing_entity_tagvalue-->不支持的比较运算符：%s", op);
				}
			case "custom_property_id":
				if (op.equals("in")) {
					Set<Object> propertyValues = new HashSet<>();

					if (value instanceof Object[]) {
						Object[] values = (Object[]) value;
						for (Object obj : values) {
							propertyValues.add(obj);
						}
					} else if (value instanceof Collection) {
						propertyValues.addAll((Collection<?>) value);
					} else {
						throw new AppException("iiot_thing_entity_tagvalue-->Unsupported value type: %s", value.getClass());
					}

					Set<String> result = new HashSet<>();
					for (Object propertyValue : propertyValues) {
						if (customPropertyIdMap.containsKey(propertyValue)) {
							Set<String> ids_ = customPropertyIdMap.get(propertyValue).keySet();
							result.addAll(ids_);
						}
					}
					return result;
				} else if (op.equals("=")) {

					return (customPropertyIdMap.containsKey(value) ? customPropertyIdMap.get(value).keySet() : null);
				} else {
					throw new AppException("iiot_thing_entity_tagvalue-->不支持的比较运算符：%s", op);
				}
			default:
				throw new AppException("iiot_thing_entity_tagvalue-->不支持非索引属性作为查询条件");
		}
	}

	//对两个集合取交集
	private Set<String> getIntersection(Set<String> set1, Set<String> set2) {
		// An empty or null side yields null, which callers treat as no match.
		if (CollectionUtils.isEmpty(set1) || CollectionUtils.isEmpty(set2))
			return null;
		Set<String> set;

		// The smaller set is copied and then retained against the larger, so the copy and the
		// retainAll loop stay as small as possible.
		if (set1.size() > set2.size()) {
			set = new HashSet<>(set2);
			// Any null element is dropped from the copy before the intersection.
			set.remove(null);
			set.retainAll(set1);
		} else {
			set = new HashSet<>(set1);
			set.remove(null);
			set.retainAll(set2);
		}

		return set;
	}

	//根据实体id与自定义属性id获取测点值
	public RecordSet getTagValue(RecordSet rs, String entity_id, String custom_property_id) {
		// The key is built in the same entity_id + "_" + custom_property_id form that create and
		// update store.
		String id = idPathMap.get(entity_id + "_" + custom_property_id);

		// A missing or blank id gives null rather than an empty RecordSet.
		if (StringUtils.isNotBlank(id)) {
			return rs.browse(id);
		}

		return null;
	}
}
