/*
 * Keeps entity records in static concurrent maps shared by every instance, and answers create,
 * update, delete, find, search, read, count and get calls from memory. The main map holds each
 * entity's properties by id. Three index maps link a model_id, gateway or mark value to the set of
 * ids that carry it, so filters are resolved through these indexes instead of scanning records.
 * Writes must keep the indexes in step with the main map, because queries trust the indexes alone.
 * Two further static caches hold lookups fetched from other models through rs.getMeta(): entity id
 * to model id, and service to entity ids.
 */
package com.lanrilor.iiot.apps.thing.model.cache;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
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

@SDK.Model(name = "iiot_entity_info", displayName = "物实体内存缓存模型", type = SDK.Model.ModelType.Data)
public class EntityInfoCache extends Model {
    /**
     * Shared placeholder value for the index maps, whose inner maps serve as concurrent sets of
     * ids; ConcurrentHashMap rejects null values, so a real object is needed.
     */
    private static final Object EMPTY_OBJECT = new Object();

    // 记录entity_id为键，值为需要的属性值
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> dataMap = new ConcurrentHashMap<>();

    // 以model_id为键，值为entity_id,方便根据索引查询
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> modelIdMap = new ConcurrentHashMap<>();
    // 以gateway为键，值为entity_id,方便根据索引查询
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> gatewayMap = new ConcurrentHashMap<>();
    // 以mark为键，值为entity_id,方便根据索引查询
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> markMap = new ConcurrentHashMap<>();

    // entityId -> modelId 的映射
    private static final ConcurrentHashMap<String, String> entityId2ModelIdMap = new ConcurrentHashMap<>();

    // service -> 实例ID列表 映射
    private static final ConcurrentHashMap<String, List<String>> service2EntityIdsMap = new ConcurrentHashMap<>();

    /**
     * 创建对象，用于模拟底层新增对象
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Ids are collected in input order, so the returned RecordSet follows the order of
        // valuesList.
        List<String> ids = new ArrayList<>(valuesList.size());

        // 遍历valuesList，将数据添加到dataMap中
        for (Map<String, Object> values : valuesList) {
            // A caller-supplied id is kept; when the key is absent a new id is generated.
            String id = MapUtils.getString(values, "id", IdGenerator.nextId());
            // The id is taken out of the caller's map so it is not stored as a property; read puts
            // it back under "id" from the key.
            values.remove("id");

            // 将数据添加到dataMap中
            dataMap.put(id, new ConcurrentHashMap<>(values));

            ids.add(id);

            // 将数据添加到modelIdMap中
            modelIdMap.computeIfAbsent(values.get("model_id"), k -> new ConcurrentHashMap<>())
                    .put(id, EMPTY_OBJECT);

            // 将数据添加到gatewayMap中
            if (values.containsKey("gateway")) {
                // The key check only tests presence; a gateway key mapped to null would still
                // reach computeIfAbsent and throw.
                gatewayMap.computeIfAbsent(values.get("gateway"), k -> new ConcurrentHashMap<>())
                        .put(id, EMPTY_OBJECT);
            }

            // 将数据添加到markMap中
            if (values.containsKey("mark")) {
                markMap.computeIfAbsent(values.get("mark"), k -> new ConcurrentHashMap<>())
                        .put(id, EMPTY_OBJECT);
            }

        }
        return rs.browse(ids);
    }

    /**
     * 更新对象，用于模拟底层更新对象
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Works on a single record, whose id must already be in dataMap, or the get below returns
        // null and throws.
        String id = rs.getId();

        // 更新索引
        if (values.containsKey("mark")) {
            Object newValue = values.get("mark");
            // The old value must be read before putAll at the end overwrites it, otherwise the id
            // could not be taken out of its old bucket.
            Object oldValue = dataMap.get(id).get("mark");
            // Example: mark changing from "A" to "B" removes the id from markMap["A"] and adds it
            // to markMap["B"]; an unchanged value leaves the index alone.
            if (!Objects.equals(oldValue, newValue)) {
                if (oldValue != null && markMap.get(oldValue) != null) {
                    // The emptied bucket is kept, so a later "=" query on "A" returns an empty set
                    // rather than null.
                    markMap.get(oldValue).remove(id);
                }
                if (markMap.get(newValue) == null) {
                    markMap.put(newValue, new ConcurrentHashMap<>());
                }
                markMap.get(newValue).put(id, EMPTY_OBJECT);
            }
        }

        // Gateway is re-indexed the same way as mark.
        if (values.containsKey("gateway")) {
            Object newValue = values.get("gateway");
            Object oldValue = dataMap.get(id).get("gateway");
            if (!Objects.equals(oldValue, newValue)) {
                if (oldValue != null && gatewayMap.get(oldValue) != null) {
                    gatewayMap.get(oldValue).remove(id);
                }
                if (gatewayMap.get(newValue) == null) {
                    gatewayMap.put(newValue, new ConcurrentHashMap<>());
                }
                gatewayMap.get(newValue).put(id, EMPTY_OBJECT);
            }
        }

        // Properties merge into the stored record; keys not in values keep their old values.
        dataMap.get(id).putAll(values);

        return rs;
    }

    /**
     * 删除对象，用于模拟底层删除对象
     */
    public boolean delete(RecordSet rs) {
        // Ids with no stored record are skipped, so deleting twice does nothing and still returns
        // true.
        for (String id : rs.getIds()) {
            ConcurrentHashMap<String, Object> dataById = dataMap.get(id);
            if (dataById != null) {
                // Each index entry is removed before the record, because the record supplies the
                // values that locate the index buckets.
                if (dataById.get("model_id") != null && modelIdMap.get(dataById.get("model_id")) != null) {
                    modelIdMap.get(dataById.get("model_id")).remove(id);
                }

                if (dataById.get("gateway") != null && gatewayMap.get(dataById.get("gateway")) != null) {
                    gatewayMap.get(dataById.get("gateway")).remove(id);
                }

                if (dataById.get("mark") != null && markMap.get(dataById.get("mark")) != null) {
                    markMap.get(dataById.get("mark")).remove(id);
                }
                dataMap.remove(id);
            }
        }
        return true;
    }


    /**
     * 搜索对象，用于模拟底层搜索对象
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        RecordSet recordSet = rs.find(filter, limit, offset, order);
        if (recordSet == null) {
            // A null from the find step is returned as null rather than an empty list.
            return null;
        }
        return recordSet.read(properties);
    }

    public RecordSet find(RecordSet rs, Filter filter, Integer limit, Integer offset, String order) {
        // An empty filter yields every stored id.
        Set<String> ids = getIdsByFilter(rs, filter);
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }

        // A null offset means start at the first id.
        if (offset == null) {
            offset = 0;
        }

        // A limit of null or 0 means no limit. Example: with 10 matching ids, offset 3 and limit 4
        // browse the 4th to 7th ids in the set's iteration order.
        if (limit == null || limit == 0) {
            return rs.browse(ids.stream().skip(offset).collect(Collectors.toList()));
        }
        return rs.browse(ids.stream().skip(offset).limit(limit).collect(Collectors.toList()));
    }

    /**
     * 读取对象，用于模拟底层读取对象
     */
    public List<Map<String, Object>> read(RecordSet rs, List<String> properties) {
        // Null properties give an empty list, even when records exist.
        if (properties == null) {
            return new ArrayList<>();
        }
        // Ids of rs that are not stored are skipped, so the list can be shorter than rs.
        List<Map<String, Object>> result = new ArrayList<>();
        for (String id : rs.getIds()) {
            if (dataMap.containsKey(id)) {
                // Every row carries "id", whether or not it was requested.
                Map<String, Object> map = new HashMap<String, Object>() {{
                    put("id", id);
                }};
                for (String property : properties) {
                    if ("id".equals(property)) {
                        continue;
                    }
                    Object value = dataMap.get(id).get(property);
                    // A missing value for one of four known properties gets a default, which is
                    // written back so later reads and get calls see the same stored value; any
                    // other missing property is returned as null.
                    if (value == null) {
                        switch (property) {
                            case "keep_original_message":
                                value = false;
                                dataMap.get(id).put("keep_original_message", value);
                                break;
                            case "sort":
                                value = 0;
                                dataMap.get(id).put("sort", value);
                                break;
                            case "online_version":
                                value = 0;
                                dataMap.get(id).put("online_version", value);
                                break;
                            case "thread_stop":
                                value = new HashMap<>();
                                dataMap.get(id).put("thread_stop", value);
                                break;
                        }
                    }
                    map.put(property, value);
                }
                result.add(map);
            }
        }

        return result;
    }

    /**
     * 统计对象数量，用于模拟底层统计对象数量
     */
    public long count(RecordSet rs, Filter filter) {
        // Uses the same index lookup as find, so a filter on a non-indexed property throws here
        // too.
        Set<String> ids = getIdsByFilter(rs, filter);
        if (CollectionUtils.isEmpty(ids)) {
            return 0L;
        }

        return ids.size();
    }

    /**
     * 获取对象属性值，用于模拟底层获取对象属性值,不存在时返回默认值
     */
    public Object get(RecordSet rs, String propertyName) {
        String id = rs.getId();
        // An id with no stored record gives null.
        if (!dataMap.containsKey(id)) {
            return null;
        }

        Object value = dataMap.get(id).get(propertyName);
        // Defaults match those in read and are stored the same way.
        if (value == null) {
            switch (propertyName) {
                case "keep_original_message":
                    value = false;
                    dataMap.get(id).put("keep_original_message", value);
                    break;
                case "sort":
                    value = 0;
                    dataMap.get(id).put("sort", value);
                    break;
                case "online_version":
                    value = 0;
                    dataMap.get(id).put("online_version", value);
                    break;
                case "thread_stop":
                    value = new HashMap<>();
                    dataMap.get(id).put("thread_stop", value);
                    break;
            }
        }

        return value;
    }

    /**
     * 获取实例所属的模型ID
     */
    public static String getModelId(RecordSet rs, String entity_id) {
        // The first lookup for an entity asks the iiot_thing_entity model; later calls are served
        // from the static map.
        String modelId = entityId2ModelIdMap.get(entity_id);
        if (modelId == null) {
            modelId = (String) rs.getMeta()
                    .get("iiot_thing_entity")
                    .call("getModelId", new Object[]{entity_id});
            entityId2ModelIdMap.put(entity_id, modelId);
        }

        return modelId;
    }

    /**
     * 获取service对应的实例ID列表
     *
     * @return 返回service对应的实例ID列表
     */
    public static List<String> getEntityIdsByService(RecordSet rs, String service) {
        List<String> entityIds = service2EntityIdsMap.get(service);
        // Only non-empty results are cached, so an empty or null answer is fetched again on the
        // next call.
        if (entityIds == null) {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            entityIds = (List<String>) sideCar.call("searchResourceByService", new Object[]{service});
            if (CollectionUtils.isNotEmpty(entityIds)) {
                // The cached list is returned to later callers as this same object.
                service2EntityIdsMap.put(service, entityIds);
            }
        }

        return entityIds;
    }

    /**
     * Drops the cached list so the next getEntityIdsByService call fetches it again; rs is not
     * used.
     */
    public static void removeServiceEntityIds(RecordSet rs, String service) {
        service2EntityIdsMap.remove(service);
    }

    /**
     * 根据过滤条件，获取匹配的id列表
     *
     * @return 返回匹配的id列表
     */
    private Set<String> getIdsByFilter(RecordSet rs, Filter filter) {
        // With no filter the live key view of dataMap is returned, so callers see later inserts
        // and deletes.
        if (CollectionUtils.isEmpty(filter)) {
            return dataMap.keySet();
        }

        Set<String> result = null;
        boolean isFirst = true;

        // Parameters combine with AND: each name's id set is intersected with the result so far.
        Map<String, List<Object>> params = filter.getParameterMap();
        for (Map.Entry<String, List<Object>> param : params.entrySet()) {
            String name = param.getKey();

            // Only the first value listed for a parameter is used.
            Object value = param.getValue().get(0);
            if (isFirst) {
                // The first set can be a live index view; it is copied only once an intersection
                // is taken.
                result = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
                isFirst = false;
            } else {
                Set<String> tempIds = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
                // Example: model_id = "m1" matching {a, b, c} and gateway = "g1" matching {b, c,
                // d} leave {b, c}.
                result = getIntersection(result, tempIds);
            }

            // Once nothing matches, further parameters cannot add ids, so the loop stops, and the
            // result may be null.
            if (CollectionUtils.isEmpty(result)) {
                break;
            }
        }

        return result;
    }

    /**
     * 根据参数值，获取匹配的id列表
     *
     * @param name  param名称
     * @param value 参数值
     * @param op    param操作,比如：in,=
     * @return 返回名称、值、操作对应的id列表
     */
    private Set<String> getIdsByParameter(String name, Object value, String op) {
        switch (name) {
            case "id":
                Set<String> allIds = dataMap.keySet();
                if (op.equals("in")) {
                    // For "in" the value must be a Collection of ids; only ids that are actually
                    // stored are kept.
                    Set<String> ids = new HashSet<>((Collection) value);
                    return getIntersection(allIds, ids);
                } else if (op.equals("=")) {
                    String id = Objects.toString(value);
                    // A fresh mutable set is returned, or null when the id is not stored.
                    return allIds.contains(id) ? new HashSet<>(Collections.singleton(id)) : null;
                } else {
                    throw new AppException("iiot_entity_info-->不支持的比较运算符：%s", op);
                }

            case "model_id":
                if (op.equals("in")) {
                    // 将name值转换为parameterValues集合，支持name值为数组、集合
                    Set<Object> propertyValues = new HashSet<>();
                    // "in" accepts an array or a Collection; values are put into a set so repeats
                    // are looked up once.
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) {
                            propertyValues.add(obj);
                        }
                    } else if (value instanceof Collection) {
                        propertyValues.addAll((Collection<?>) value);
                    } else {
                        throw new AppException("iiot_entity_info-->Unsupported value type: %s", value.getClass());
                    }

                    Set<String> result = new HashSet<>();
                    // The result is the union of the matching buckets; values with no bucket add
                    // nothing, so no match gives an empty set rather than null.
                    for (Object propertyValue : propertyValues) {
                        if (modelIdMap.containsKey(propertyValue)) {
                            Set<String> ids = modelIdMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    // "=" returns the live key view of the bucket, or null when the value was
                    // never indexed.
                    return modelIdMap.containsKey(value) ? modelIdMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_entity_info-->不支持的比较运算符：%s", op);
                }


            // Gateway follows the same rules as model_id.
            case "gateway":
                if (op.equals("in")) {
                    // 将name值转换为parameterValues集合，支持name值为数组、集合
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) {
                            propertyValues.add(obj);
                        }
                    } else if (value instanceof Collection) {
                        propertyValues.addAll((Collection<?>) value);
                    } else {
                        throw new AppException("iiot_entity_info-->Unsupported value type: %s", value.getClass());
                    }

                    Set<String> result = new HashSet<>();
                    for (Object propertyValue : propertyValues) {
                        if (gatewayMap.containsKey(propertyValue)) {
                            Set<String> ids = gatewayMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    return gatewayMap.containsKey(value) ? gatewayMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_entity_info-->不支持的比较运算符：%s", op);
                }


            // Mark follows the same rules as model_id.
            case "mark":
                if (op.equals("in")) {
                    // 将name值转换为parameterValues集合，支持name值为数组、集合
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) {
                            propertyValues.add(obj);
                        }
                    } else if (value instanceof Collection) {
                        propertyValues.addAll((Collection<?>) value);
                    } else {
                        throw new AppException("iiot_entity_info-->Unsupported value type: %s", value.getClass());
                    }

                    Set<String> result = new HashSet<>();
                    for (Object propertyValue : propertyValues) {
                        if (markMap.containsKey(propertyValue)) {
                            Set<String> ids = markMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    return markMap.containsKey(value) ? markMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_entity_info-->不支持的比较运算符：%s", op);
                }

            // Only id and the three indexed properties can be queried; any other name throws.
            default:
                throw new AppException("iiot_entity_info-->不支持非索引属性作为查询条件");
        }
    }

    /**
     * 获取两个集合的交集,任一集合为空时返回null
     *
     * @return 返回两个集合的交集
     */
    private Set<String> getIntersection(Set<String> set1, Set<String> set2) {
        // Either side being null or empty gives null, which callers treat as no match.
        if (CollectionUtils.isEmpty(set1) || CollectionUtils.isEmpty(set2)) {
            return null;
        }

        Set<String> set;
        // The smaller set is copied and the larger is used only for lookups, so retainAll iterates
        // the smaller one. Example: sizes 5 and 2 copy the 2-element set.
        if (set1.size() > set2.size()) {
            set = new HashSet<>(set2);
            // 移除null元素
            set.remove(null);
            set.retainAll(set1);
        } else {
            set = new HashSet<>(set1);
            // 移除null元素
            set.remove(null);
            set.retainAll(set2);
        }

        // The result is always a new set, so changing it does not touch the indexes.
        return set;
    }

    /**
     * Returns the live key view of the gateway bucket, which reflects later writes, or null when
     * the gateway has no bucket.
     */
    public Set<String> getByGateway(RecordSet rs, String gateway) {
        if (gatewayMap.containsKey(gateway)) {
            return gatewayMap.get(gateway).keySet();
        }
        return null;
    }
}
