/*
 * Keeps entity records in memory in process-wide static maps, so every instance of the model
 * shares one store. dataMap holds each record's properties by id, and three index maps point from
 * a model_id, gateway or mark value to the ids that carry it. create writes the data and adds
 * index entries, update moves index entries before it merges the new values, and delete drops the
 * index entries before it drops the data. find and count answer filters from the indexes alone,
 * with an AND across parameters. read and get fill defaults for four properties and store them
 * back.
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

@SDK.Model(name = "iiot_entity_info", displayName = "物实体内存缓存模型", type = SDK.Model.ModelType.Data)
public class EntityInfoCache extends Model {

    /**
     * Placeholder value for the index buckets: each inner map is used as a concurrent set of ids,
     * and only its key set is ever read.
     */
    private static final Object EMPTY_OBJECT = new Object();
    /**
     * Record id to property map; null values are never stored, because a ConcurrentHashMap rejects
     * null values, so an absent key means null.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> dataMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the model_id value itself and compared with equals, so a Long 5 and a String "5"
     * fall into different buckets; the same holds for gatewayMap and markMap.
     */
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> modelIdMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> gatewayMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> markMap = new ConcurrentHashMap<>();


    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        List<String> ids = new ArrayList<>(valuesList.size());

        for (Map<String, Object> values : valuesList) {
            // Uses the caller's id, converted to a string, when one is present, and otherwise
            // generates one.
            String id = MapUtils.getString(values, "id", IdGenerator.nextId());
            // Removes id from the caller's own map, so id is never stored among the record's
            // properties.
            values.remove("id");

            ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
            // Skips nulls because putting a null into the ConcurrentHashMap would throw.
            values.forEach((k, v) -> { if (v != null) data.put(k, v); });
            // A record that already exists under this id is replaced as a whole.
            dataMap.put(id, data);
            ids.add(id);

            // model_id, gateway and mark are indexed only when their value is not null.
            if (values.get("model_id") != null) {
                modelIdMap.computeIfAbsent(values.get("model_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            }
            if (values.get("gateway") != null) {
                gatewayMap.computeIfAbsent(values.get("gateway"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            }
            if (values.get("mark") != null) {
                markMap.computeIfAbsent(values.get("mark"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            }
        }
        // The returned record set lists the ids in input order.
        return rs.browse(ids);
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Works on one record only, and expects that id to be present in dataMap already, since
        // every branch below reads its current data.
        String id = rs.getId();

        if (values.containsKey("mark")) {
            Object newValue = values.get("mark");
            Object oldValue = dataMap.get(id).get("mark");
            if (!Objects.equals(oldValue, newValue)) {
                if (oldValue != null) {
                    // Relies on every stored non-null mark having a bucket. The bucket is left in
                    // place even when it becomes empty.
                    markMap.get(oldValue).remove(id);
                }
                // A null new value is not indexed, so a record cleared to null is listed under no
                // key.
                if (newValue != null) {
                    markMap.computeIfAbsent(newValue, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
                }
            }
        }
        if (values.containsKey("gateway")) {
            Object newValue = values.get("gateway");
            Object oldValue = dataMap.get(id).get("gateway");
            if (!Objects.equals(oldValue, newValue)) {
                if (oldValue != null) {
                    gatewayMap.get(oldValue).remove(id);
                }
                if (newValue != null) {
                    gatewayMap.computeIfAbsent(newValue, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
                }
            }
        }
        if (values.containsKey("model_id")) {
            Object newValue = values.get("model_id");
            Object oldValue = dataMap.get(id).get("model_id");
            if (!Objects.equals(oldValue, newValue)) {
                if (oldValue != null) {
                    modelIdMap.get(oldValue).remove(id);
                }
                if (newValue != null) {
                    modelIdMap.computeIfAbsent(newValue, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
                }
            }
        }

        // The merge comes last because all index updates read the old values from this map.
        ConcurrentHashMap<String, Object> data = dataMap.get(id);
        // A key given with a null value is removed, any other key is overwritten, and keys not in
        // values keep their data. Example: data {mark:a, sort:1} with values {mark:null} leaves
        // mark a's bucket without this id and data {sort:1}.
        values.forEach((k, v) -> { if (v == null) data.remove(k); else data.put(k, v); });

        return rs;
    }

    @Override
    public boolean delete(RecordSet rs) {
        // Ids with no stored record are skipped.
        for (String id : rs.getIds()) {
            ConcurrentHashMap<String, Object> dataById = dataMap.get(id);
            if (dataById != null) {
                Object modelId = dataById.get("model_id");
                if (modelId != null) {
                    modelIdMap.get(modelId).remove(id);
                }
                // gateway and mark are optional, so they are only indexed when present
                Object gateway = dataById.get("gateway");
                if (gateway != null) {
                    gatewayMap.get(gateway).remove(id);
                }
                Object mark = dataById.get("mark");
                if (mark != null) {
                    markMap.get(mark).remove(id);
                }

                dataMap.remove(id);
            }
        }
        // Returns true whether or not any id was found.
        return true;
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // find returns null when nothing matches, and search passes that null on instead of an
        // empty list.
        rs = rs.find(filter, limit, offset, order);
        if (rs == null)
            return null;
        return rs.read(properties);
    }

    @Override
    public RecordSet find(RecordSet rs, Filter filter, Integer limit, Integer offset, String order) {
        Set<String> ids = getIdsByFilter(rs, filter);
        // When no id matches, the result is null rather than an empty record set; callers of find
        // must check for it.
        if (CollectionUtils.isEmpty(ids)) return null;

        // A null or zero limit means no limit. Paging follows the iteration order of the id set:
        // with five ids, offset 2 and limit 2, the third and fourth ids come back.
        if (offset == null) offset = 0;
        if (limit == null || limit == 0) {
            return rs.browse(ids.stream().skip(offset).collect(Collectors.toList()));
        } else {
            return rs.browse(ids.stream().skip(offset).limit(limit).collect(Collectors.toList()));
        }
    }

    @Override
    public List<Map<String, Object>> read(RecordSet rs, List<String> properties) {
        // A null property list gives an empty list, not all properties.
        if (properties == null) return new ArrayList<>();

        List<Map<String, Object>> result = new ArrayList<>();
        // Ids with no stored record are left out, so the result can be shorter than the record
        // set.
        for (String id : rs.getIds()) {
            if (dataMap.containsKey(id)) {
                // id is always put first and is skipped in the loop, so asking for it does not
                // look it up in the data.
                Map<String, Object> map = new HashMap<String, Object>() {
                    {
                        put("id", id);
                    }
                };
                for (String property : properties) {
                    if ("id".equals(property)) continue;
                    Object value = dataMap.get(id).get(property);
                    // These four properties get a default when absent, and the default is written
                    // back. Later reads then see the same value, and the thread_stop map handed
                    // out is the stored instance, so changes to it stay in the record. Any other
                    // absent property comes back as null.
                    switch (property) {
                        case "keep_original_message":
                            if (value == null) {
                                value = false;
                                dataMap.get(id).put("keep_original_message", value);
                            }
                            break;
                        case "sort":
                            if (value == null) {
                                value = 0;
                                dataMap.get(id).put("sort", value);
                            }
                            break;
                        case "online_version":
                            if (value == null) {
                                value = 0;
                                dataMap.get(id).put("online_version", value);
                            }
                            break;
                        case "thread_stop":
                            if (value == null) {
                                value = new HashMap<>();
                                dataMap.get(id).put("thread_stop", value);
                            }
                            break;
                    }
                    map.put(property, value);
                }
                result.add(map);
            }
        }
        return result;
    }

    @Override
    public long count(RecordSet rs, Filter filter) {
        Set<String> ids = getIdsByFilter(rs, filter);
        // A null id set from the filter counts as 0.
        if (CollectionUtils.isEmpty(ids)) return 0L;
        return ids.size();
    }

    @Override
    public Object get(RecordSet rs, String propertyName) {
        String id = rs.getId();
        // An unknown id gives null for every property.
        if (!dataMap.containsKey(id))
            return null;
        Object value = dataMap.get(id).get(propertyName);
        // Same defaults as in read, written back in the same way.
        switch (propertyName) {
            case "keep_original_message":
                if (value == null) {
                    value = false;
                    dataMap.get(id).put("keep_original_message", value);
                }
                break;
            case "sort":
                if (value == null) {
                    value = 0;
                    dataMap.get(id).put("sort", value);
                }
                break;
            case "online_version":
                if (value == null) {
                    value = 0;
                    dataMap.get(id).put("online_version", value);
                }
                break;
            case "thread_stop":
                if (value == null) {
                    value = new HashMap<>();
                    dataMap.get(id).put("thread_stop", value);
                }
                break;
        }
        return value;
    }

    private Set<String> getIdsByFilter(RecordSet rs, Filter filter) {
        // An empty filter returns the live key set of dataMap, not a copy.
        if (CollectionUtils.isEmpty(filter)) {
            return dataMap.keySet();
        }
        Set<String> result = null;
        boolean isFirst = true;
        Map<String, List<Object>> params = filter.getParameterMap();
        for (Map.Entry<String, List<Object>> param : params.entrySet()) {
            String name = param.getKey();
            // Only the first value of each parameter is used.
            Object value = param.getValue().get(0);
            if (isFirst) {
                // The first parameter seeds the result, and each later one is intersected with it.
                // Example: model_id M holds {a,b,c} and gateway G holds {b,c,d}, which gives
                // {b,c}.
                result = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
                isFirst = false;
            } else {
                Set<String> tempIds = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
                result = getIntersection(result, tempIds);
            }
            // Stops once the result is null or empty, since no further intersection can add ids.
            if (CollectionUtils.isEmpty(result)) {
                break;
            }
        }
        return result;
    }

    /**
     * Resolves one condition to ids using only id and the three indexed properties, with the
     * operators "in" and "="; any other name or operator throws an AppException.
     */
    private Set<String> getIdsByParameter(String name, Object value, String op) {
        switch (name) {
            case "id":
                Set<String> allIds = dataMap.keySet();
                if (op.equals("in")) {
                    // For "in" on id the value must be a Collection. Ids without a stored record
                    // are dropped by the intersection, which returns null if none remain.
                    Set<String> ids = new HashSet<>((Collection<? extends String>) value);
                    return getIntersection(allIds, ids);
                } else if (op.equals("=")) {
                    // Compares the string form of the value, since record ids are strings.
                    String id = Objects.toString(value);
                    return allIds.contains(id) ? new HashSet<>(Collections.singleton(id)) : null;
                } else {
                    throw new AppException("iiot_entity_info-->不支持的比较运算符：%s", op);
                }
            case "model_id":
                if (op.equals("in")) {
                    Set<Object> propertyValues = new HashSet<>();
                    // The value may be an array or a Collection; the ids of every matching bucket
                    // are joined into a new set, which is empty rather than null when no value
                    // matches.
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) propertyValues.add(obj);
                    } else if (value instanceof Collection) {
                        propertyValues.addAll((Collection<?>) value);
                    } else {
                        throw new AppException("iiot_entity_info-->Unsupported value type: %s", value.getClass());
                    }
                    Set<String> result = new HashSet<>();
                    for (Object propertyValue : propertyValues) {
                        if (modelIdMap.containsKey(propertyValue)) {
                            Set<String> ids = modelIdMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    // Returns the bucket's live key set, or null if the value has no bucket; an
                    // emptied bucket gives an empty set.
                    return modelIdMap.containsKey(value) ? modelIdMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_entity_info-->不支持的比较运算符：%s", op);
                }
            case "gateway":
                if (op.equals("in")) {
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) propertyValues.add(obj);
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
                    // Same behaviour as the model_id "=" case, against the gateway index.
                    return gatewayMap.containsKey(value) ? gatewayMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_entity_info-->不支持的比较运算符：%s", op);
                }
            case "mark":
                if (op.equals("in")) {
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) propertyValues.add(obj);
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
                    // Same behaviour as the model_id "=" case, against the mark index.
                    return markMap.containsKey(value) ? markMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_entity_info-->不支持的比较运算符：%s", op);
                }
            default:
                throw new AppException("iiot_entity_info-->不支持非索引属性作为查询条件");
        }
    }

    /**
     * Returns null when either side is null or empty. Otherwise it copies the smaller set and
     * keeps only the ids also found in the larger one, so the work grows with the smaller set. The
     * result is a new HashSet, never a live view.
     */
    private Set<String> getIntersection(Set<String> set1, Set<String> set2) {
        if (CollectionUtils.isEmpty(set1) || CollectionUtils.isEmpty(set2)) {
            return null;
        } else {
            Set<String> set;
            if (set1.size() > set2.size()) {
                set = new HashSet<>(set2);
                set.remove(null);
                set.retainAll(set1);
            } else {
                set = new HashSet<>(set1);
                set.remove(null);
                set.retainAll(set2);
            }
            return set;
        }
    }

    /**
     * Returns the live key set of the gateway's bucket, which reflects later changes, or null if
     * no record was ever indexed under this gateway. The lookup uses equals, so only a String
     * gateway key can match.
     */
    public Set<String> getByGateway(RecordSet rs, String gateway) {
        if (gatewayMap.containsKey(gateway)) {
            return gatewayMap.get(gateway).keySet();
        }
        return null;
    }

}
