/*
 * Keeps the records of data models in memory and answers queries on them through hand-kept
 * indexes. Cache.dataMap maps each model name to its rows by id, and each row is a map of non-null
 * property values. Cache.indexMap maps each model name, then each indexed property, then each
 * value, to a map whose keys are the ids of rows holding that value. create sets up both
 * structures for a model, update and delete keep the index in step with the rows, and find, search
 * and count resolve filters only through ids or indexed properties. Two service methods report row
 * totals and index entry totals per model.
 */
package com.lanrilor.iiot.apps.base.model.cache;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.base.common.datacache.Cache;
import com.lanrilor.snest.engine.container.EngineContainer;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存模型: 将数据直接缓存在内存中, 并为索引属性维护索引
 *
 */
@Model(name = "iiot_cache_model", displayName = "内存缓存模型", type = Model.ModelType.Data)
public class CacheModel extends BaseModel<CacheModel> {

    private static final Logger logger = LoggerFactory.getLogger(CacheModel.class);

    /**
     * Returns null when valuesList is null. Otherwise returns a record set over the new ids in
     * input order. Each input map is changed, because its "id" key is removed.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList == null) {
            return null;
        }

        String modelName = rs.getModel().getName();
        Cache.dataMap.computeIfAbsent(modelName, p -> new ConcurrentHashMap<>());
        // The set of indexed properties (those with isDbIndex) is built only on the first create
        // for a model and is reused as it is afterwards.
        Cache.indexMap.computeIfAbsent(modelName, p -> {
            Collection<PropertyMeta> propertyMetas = rs.getModel().getProperties();
            ConcurrentHashMap<String, ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>>> temp = new ConcurrentHashMap<>();
            for (PropertyMeta propertyMeta : propertyMetas) {
                if (propertyMeta.isDbIndex()) {
                    temp.put(propertyMeta.getName(), new ConcurrentHashMap<>());
                }
            }
            return temp;
        });

        List<String> ids = new ArrayList<>(valuesList.size());
        for (Map<String, Object> values : valuesList) {
            // The id comes from the map's "id" entry, or from a generated id when that entry is
            // absent or null; IdGenerator.nextId() is evaluated on every pass either way. Example:
            // {"id":"a1","code":"X","note":null} gets id a1 and the stored row {code=X}.
            String id = MapUtils.getString(values, "id", IdGenerator.nextId());
            // Removing "id" keeps it out of the stored row; read puts the id back into each result
            // map.
            values.remove("id");

            ConcurrentHashMap<String, Object> row = new ConcurrentHashMap<>();
            values.forEach((k, v) -> {
                if (v != null) {
                    row.put(k, v);
                }
            });
            Cache.dataMap.get(modelName).put(id, row);
            ids.add(id);

            for (Map.Entry<String, ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>>> indexEntry : Cache.indexMap.get(modelName).entrySet()) {
                String indexName = indexEntry.getKey();
                if (values.containsKey(indexName)) {
                    Object value = values.get(indexName);
                    if (value != null) {
                        // Index buckets are keyed by the value's equals/hashCode; the id is stored
                        // as a key, with Cache.EMPTY_OBJECT as its placeholder value.
                        indexEntry.getValue().computeIfAbsent(value, k -> new ConcurrentHashMap<>()).put(id, Cache.EMPTY_OBJECT);
                    }
                }
            }
        }

        return rs.browse(ids);
    }

    /**
     * The record set must hold exactly one record. An empty or null values map returns null and
     * changes nothing. A model with no cached data throws AppException.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        rs.ensureOne();

        if (MapUtils.isEmpty(values)) {
            return null;
        }

        String modelName = rs.getModel().getName();
        if (!Cache.dataMap.containsKey(modelName)) {
            throw new AppException("iiot_cache_model-->找不到模型的实例数据：%s", modelName);
        }

        String id = rs.getId();
        // The index loop must run before the row is written further down, because the old value is
        // read from the row as it still stands. Cache.indexMap.get(modelName) is expected to exist
        // here, since create makes it together with the model's data map.
        for (Map.Entry<String, ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>>> modelIndexEntry : Cache.indexMap.get(modelName).entrySet()) {
            String indexName = modelIndexEntry.getKey();
            if (values.containsKey(indexName)) {
                Object newValue = values.get(indexName);
                Object oldValue = Cache.dataMap.get(modelName).get(id).get(indexName);

                ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> indexMap = modelIndexEntry.getValue();
                // Example: if the indexed property status goes from "A" to "B", the id leaves
                // bucket "A" and joins bucket "B". Setting status to null only removes the id from
                // "A". An emptied bucket stays in the index.
                if (oldValue != null && indexMap.get(oldValue) != null) {
                    indexMap.get(oldValue).remove(id);
                }
                if (newValue != null) {
                    indexMap.computeIfAbsent(newValue, k -> new ConcurrentHashMap<>()).put(id, Cache.EMPTY_OBJECT);
                }
            }
        }
        // the cached row takes no null values: a field set to null leaves the row
        Map<String, Object> row = Cache.dataMap.get(modelName).get(id);
        values.forEach((k, v) -> {
            if (v == null) {
                row.remove(k);
            } else {
                row.put(k, v);
            }
        });

        return rs;
    }

    /**
     * Always returns true. A model with no cached data is a no-op, and ids not in the cache leave
     * both the rows and the indexes untouched.
     */
    public boolean delete(RecordSet rs) {
        String modelName = rs.getModel().getName();
        if (Cache.dataMap.containsKey(modelName)) {
            for (String id : rs.getIds()) {
                // 先移除该id在各索引中的记录，再删除数据；id不存在时不改动索引
                for (Map.Entry<String, ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>>> modelIndexEntry : Cache.indexMap.get(modelName).entrySet()) {
                    String indexName = modelIndexEntry.getKey();
                    // This is the same map as modelIndexEntry.getValue(), fetched again by
                    // property name.
                    ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> indexValueMap = Cache.indexMap.get(modelName).get(indexName);
                    ConcurrentHashMap<String, Object> dataById = Cache.dataMap.get(modelName).get(id);
                    if(dataById==null){
                        continue;
                    }
                    Object value = dataById.get(indexName);

                    if (value == null || !indexValueMap.containsKey(value)) {
                        continue;
                    }

                    indexValueMap.get(value).remove(id);
                }
                // The row is dropped only after its index entries are gone, while its values can
                // still be read to find the buckets.
                Cache.dataMap.get(modelName).remove(id);
            }
        }

        return true;
    }

    /**
     * Delegates the filter and paging to find, then projects the properties through read. It
     * returns null when nothing matches.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
                                            Integer limit, Integer offset, String order) {
        RecordSet recordSet = rs.find(filter, limit, offset, order);
        if(recordSet == null){
            return null;
        }

        return recordSet.read(properties);
    }

    /**
     * A null offset means 0, and a null or zero limit means no limit. Example: with 5 matching
     * ids, offset 2 and limit 2 yield the third and fourth ids in the id set's iteration order.
     */
    public RecordSet find(RecordSet rs, Filter filter, Integer limit, Integer offset, String order) {
        Set<String> ids = getIdsByFilter(rs, filter);
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }

        if (offset == null) {
            offset = 0;
        }

        if (limit == null || limit == 0) {
            return rs.browse(ids.stream().skip(offset).collect(Collectors.toList()));
        } else {
            return rs.browse(ids.stream().skip(offset).limit(limit).collect(Collectors.toList()));
        }
    }

    /**
     * A null properties list yields maps holding only the id. A model with no cached data logs a
     * warning and returns null. Rows appear in the order of rs.getIds().
     */
    public List<Map<String, Object>> read(RecordSet rs, List<String> properties) {
        if (properties == null) {
            properties = new ArrayList<>();
        }

        String modelName = rs.getModel().getName();
        if (!Cache.dataMap.containsKey(modelName)) {
            logger.warn("iiot_cache_model-->找不到模型的实例数据：{}", modelName);
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (String id : rs.getIds()) {
            if (Cache.dataMap.get(modelName).containsKey(id)) {
                // 缓存中不存在的id不会加入结果集
                Map<String,Object> map = new HashMap<String, Object>(){{
                    put("id",id);
                }};
                for (String property : properties) {
                    if ("id".equals(property)) {
                        // id需要单独处理
                        continue;
                    }
                    Object value = Cache.dataMap.get(modelName).get(id).get(property);
                    if (value == null) {
                        // 值为空时取属性默认值
                        PropertyMeta propertyMeta = rs.getModel().getProperty(property);
                        if (propertyMeta != null) {
                            Object defaultValue = propertyMeta.getDefaultValue();
                            // A converted non-null default is stored into the cached row, so later
                            // reads and gets return it without converting again.
                            value = convert(defaultValue, propertyMeta);
                            if (value != null) {
                                Cache.dataMap.get(modelName).get(id).put(property, value);
                            }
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
     * Counts the same id set that find would page over, and returns 0 when that set is null or
     * empty.
     */
    public long count(RecordSet rs, Filter filter) {
        Set<String> ids = getIdsByFilter(rs, filter);
        if (CollectionUtils.isEmpty(ids)) {
            return 0;
        }
        return ids.size();
    }


    /**
     * 获取记录中某个属性的数据
     *
     * @param rs           记录
     * @param propertyName 属性名称
     * @return 属性数据
     */
    public Object get(RecordSet rs, String propertyName) {
        // The record set must hold exactly one record. A model with no cached data throws
        // AppException, while a missing id returns null.
        rs.ensureOne();

        String modelName = rs.getModel().getName();
        if (!Cache.dataMap.containsKey(modelName)) {
            throw new AppException("iiot_cache_model-->找不到模型的实例数据：%s", modelName);
        }

        String id = rs.getId();
        if (!Cache.dataMap.get(modelName).containsKey(id)) {
            return null;
        }

        Object value = Cache.dataMap.get(modelName).get(id).get(propertyName);
        // As in read, a null value is replaced by the property's converted default, which is then
        // cached into the row.
        if (value == null) {
            // 值为空时取属性默认值
            PropertyMeta propertyMeta = rs.getModel().getProperty(propertyName);
            Object defaultValue = propertyMeta.getDefaultValue();
            value = convert(defaultValue, propertyMeta);
            if (value != null) {
                Cache.dataMap.get(modelName).get(id).put(propertyName, value);
            }
        }

        return value;
    }

    @MethodService(name = "getModelInstantCount", auth = "getModelInstantCount", description = "获取IIOT数据模型的模型实例数")
    public Map<String, Long> getModelInstantCount(RecordSet rs) {
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> dataEntry : Cache.dataMap.entrySet()) {
            result.put(dataEntry.getKey(), (long) dataEntry.getValue().size());
        }

        Map<String, ModelMeta> modelMetaMap = EngineContainer.getBussinessAppGroupContainer().getModels();
        for (Map.Entry<String, ModelMeta> modelMetaEntry : modelMetaMap.entrySet()) {
            if (modelMetaEntry.getValue().getType().equals(ModelTypeEnum.Data)) {
                String modelName = modelMetaEntry.getKey();
                try {
                    // The returned value is cast to Long.
                    Long count = (Long) rs.getMeta().get(modelName).call("count", new Filter());
                    result.put(modelName, count);
                } catch (Exception e) {
                    // ignore it
                }
            }
        }

        return result;
    }


    @MethodService(name = "getModelIndexCount", auth = "getModelIndexCount", description = "获取IIOT数据模型的模型索引数量")
    public Map<String, Long> getModelIndexCount(RecordSet rs) {
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>>>> indexEntry : Cache.indexMap.entrySet()) {
            String modelName = indexEntry.getKey();

            int all = 0;
            for (Map.Entry<String, ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>>> pEntry : indexEntry.getValue().entrySet()) {
                int count = 0;
                for (Map.Entry<Object, ConcurrentHashMap<String, Object>> vEntry : pEntry.getValue().entrySet()) {
                    count += vEntry.getValue().size();
                }

                all += count;
            }
            result.put(modelName, (long) all);
        }

        return result;
    }

    private Set<String> getIdsByFilter(RecordSet rs, Filter filter) {
        String modelName = rs.getModel().getName();

        // An empty filter returns the model's whole live id key set, not a copy, or null when the
        // model has no data.
        if (CollectionUtils.isEmpty(filter)) {
            return Cache.dataMap.containsKey(modelName) ? Cache.dataMap.get(modelName).keySet() : null;
        }

        Set<String> indexes = Cache.indexMap.containsKey(modelName) ? Cache.indexMap.get(modelName).keySet() : null;
        // With a non-empty filter, a model without any index map returns null, so nothing matches.
        if (CollectionUtils.isEmpty(indexes)) {
            return null;
        }

        Set<String> result = null;
        boolean isFirst = true;
        Map<String, List<Object>> params = filter.getParameterMap();
        for (Map.Entry<String, List<Object>> param : params.entrySet()) {
            String name = param.getKey();
            // Only the first value of each filter parameter is used; for "in" that value is the
            // whole collection or array.
            Object value = param.getValue().get(0);

            if (isFirst) {
                result = getIdsByParamter(modelName, indexes, name, value, filter.getFilterOp(name).getOp());
                isFirst = false;
            } else {
                Set<String> tempIds = getIdsByParamter(modelName, indexes, name, value, filter.getFilterOp(name).getOp());
                // Parameters combine with AND: each later result is intersected with the ids so
                // far, and the loop stops as soon as the running set is empty or null.
                result = getIntersection(result, tempIds);
            }

            if (CollectionUtils.isEmpty(result)) {
                break;
            }
        }

        return result;
    }

    /**
     * Applies only when the property declares a deserialize type and the value is non-null. A
     * value already of that type is returned as is; otherwise the value is parsed as a JSON string
     * into the type. An unloadable class is logged and the value is returned unchanged.
     */
    private Object convert(Object value, PropertyMeta property) {
        String deserializeJavaType = property.getDeserializeJavaType();
        if (!StringUtils.isBlank(deserializeJavaType) && value != null) {
            try {
                Class<?> clazz = Class.forName(deserializeJavaType, true, property.getClassLoader());
                if (clazz.isAssignableFrom(value.getClass())) {
                    return value;
                } else {
                    return JSON.parseObject((String) value, clazz);
                }
            } catch (ClassNotFoundException e) {
                logger.warn(e.getMessage());
                return value;
            }
        }

        return value;
    }

    /**
     * Supports only the "in" and "=" operators, and only on "id" or an indexed property; any other
     * operator or property throws AppException.
     */
    private Set<String> getIdsByParamter(String modelName, Set<String> indexes, String name, Object value, String op) {
        if ("id".equals(name)) {
            //查询属性是id
            Set<String> allIds = Cache.dataMap.get(modelName).keySet();
            if (op.equals("in")) {
                // For "id" with "in", the value is treated as a collection of ids, and only those
                // present in the cache survive the intersection.
                Set<String> ids = new HashSet<>((Collection<String>) value); //需要查询的id集合
                return getIntersection(allIds, ids);
            } else if (op.equals("=")) {
                String id = Objects.toString(value);
                // For "id" with "=", the result is a one-element set, or null when the id is not
                // cached.
                return allIds.contains(id) ? new HashSet<>(Collections.singleton(id)) : null;
            } else {
                throw new AppException("iiot_cache_model-->不支持的比较运算符：%s", op);
            }
        } else if (indexes.contains(name)) {
            Map<Object, ConcurrentHashMap<String, Object>> propertyIndexMap = Cache.indexMap.get(modelName).get(name);

            if (op.equals("in")) {
                Set<Object> propertyValues;
                // For an indexed property, "in" accepts either an Object array or a Collection;
                // any other value type throws.
                if (value instanceof Object[]) {
                    propertyValues = Arrays.stream((Object[]) value).collect(Collectors.toSet());
                }else  if(value instanceof Collection){
                    propertyValues = new HashSet<>((Collection<Object>) value);
                }else{
                    throw new AppException("Unsupported value type: %s", value.getClass());
                }

                // The buckets of all listed values are united. Example: with A mapping to {1,2}
                // and B to {2,3}, "in [A,B]" gives {1,2,3}; a value with no bucket adds nothing.
                Set<String> result = new HashSet<>();
                for (Object propertyValue : propertyValues) {
                    if (propertyIndexMap.containsKey(propertyValue)) {
                        Set<String> ids = propertyIndexMap.get(propertyValue).keySet();
                        result.addAll(ids);
                    }
                }
                return result;
            } else if (op.equals("=")) {
                // "=" returns the bucket's live key set, or null when no row holds that value.
                return propertyIndexMap.containsKey(value) ? propertyIndexMap.get(value).keySet() : null;
            } else {
                throw new AppException("iiot_cache_model-->不支持的比较运算符：%s", op);
            }
        } else {
            throw new AppException("iiot_cache_model-->不支持非索引属性作为查询条件");
        }
    }

    /**
     * Returns null if either set is null or empty. Otherwise the smaller set is copied into a new
     * HashSet, null is dropped, and the copy keeps only the elements also in the larger set.
     * Because the work is done on the copy, live key sets passed in are never changed. Example:
     * {1,2,3} and {2,3,4,5} give {2,3}.
     */
    private Set<String> getIntersection(Set<String> set1, Set<String> set2) {
        if (CollectionUtils.isEmpty(set1) || CollectionUtils.isEmpty(set2)) {
            return null;
        }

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
