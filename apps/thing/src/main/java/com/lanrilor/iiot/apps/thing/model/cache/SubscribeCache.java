/*
 * Keeps subscription records in process-wide static maps and answers queries over them through
 * secondary indexes. create stores each record's fields under its id and indexes it by session,
 * entity, property, group, business id and the "entity_property" path. It also fills the
 * session-to-client, session-to-group and group-to-property lookups. find, count and search turn a
 * filter into id sets, one per indexed field, and intersect them; read and get then take field
 * values from the main map. delete removes a record from the main map and from each index.
 * getSessionIds, getClientIds and getGroups use the path and session lookups to tell which
 * sessions, clients and groups subscribe to an entity property.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 订阅内存缓存模型
 */
@SDK.Model(name = "iiot_thing_subscribe", displayName = "订阅内存缓存模型", type = SDK.Model.ModelType.Data)
public class SubscribeCache extends Model {

    /**
     * 模型日志
     */
    private static final Logger logger = LoggerFactory.getLogger(SubscribeCache.class);
    /**
     * 空对象
     */
    private static final Object EMPTY_OBJECT = new Object();
    /**
     * 主数据
     */
    private final static ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> dataMap = new ConcurrentHashMap<>();
    /**
     * Session ID缓存哈希表
     */
    private final static ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> sessionIdMap = new ConcurrentHashMap<>();
    /**
     * Entity ID缓存哈希表
     */
    private final static ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> entityIdMap = new ConcurrentHashMap<>();
    /**
     * 组名缓存哈希表
     */
    private final static ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> groupMap = new ConcurrentHashMap<>();
    /**
     * Business id to the set of record ids, used as a set through the ignored values. Only records
     * with a non-blank business_id are indexed here.
     */
    private final static ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> businessIdMap = new ConcurrentHashMap<>();
    /**
     * 属性标识符缓存哈希表
     */
    private final static ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> customPropertyIdMap = new ConcurrentHashMap<>();
    /**
     * 路径缓存哈希表
     */
    private final static ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> idPathMap = new ConcurrentHashMap<>();
    /**
     * 路径到Session ID的缓存哈希表
     */
    private final static ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> idPathSessionIdMap = new ConcurrentHashMap<>();
    /**
     * Session id to client id. Only the first non-blank client id seen for a session is kept.
     * delete never touches this map; clearSessionCache drops the entry.
     */
    private final static ConcurrentHashMap<Object, String> session2ClientIdMap = new ConcurrentHashMap<>();
    /**
     * Session id to every non-blank group seen on that session's created records. delete does not
     * shrink these sets; clearSessionCache drops a session's entry as a whole.
     */
    private final static ConcurrentHashMap<Object, Set<String>> session2GroupMap = new ConcurrentHashMap<>();
    /**
     * Group to the property ids of the records created in that group. A "*" member makes getGroups
     * match the group for any property. No method here removes entries.
     */
    private final static ConcurrentHashMap<Object, Set<String>> group2CustomPropertyIdMap = new ConcurrentHashMap<>();

    /**
     * 将记录写入内存缓存并建立索引
     *
     * @param rs         数据集对象
     * @param valuesList 待写入记录数据值列表
     * @return 创建后的数据集对象
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // The ids are collected in input order and browsed at the end, so the returned record set
        // follows the order of valuesList.
        List<String> ids = new ArrayList<>(valuesList.size());
        for (Map<String, Object> values : valuesList) {
            // A caller-supplied id is kept, otherwise one is generated. "id" is then removed from
            // the caller's own map, so stored field maps never hold it and read() adds it back
            // from the key.
            String id = MapUtils.getString(values, "id", IdGenerator.nextId());
            values.remove("id");
            // ConcurrentHashMap rejects null keys and values. Each record therefore needs non-null
            // session_id, entity_id and property_id, and no null field values, or this loop throws
            // NullPointerException.
            dataMap.put(id, new ConcurrentHashMap<>(values));
            ids.add(id);
            sessionIdMap.computeIfAbsent(values.get("session_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            entityIdMap.computeIfAbsent(values.get("entity_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            customPropertyIdMap.computeIfAbsent(values.get("property_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            // The path joins entity and property with an underscore: entity "e1" and property "p2"
            // give "e1_p2". delete and getSessionIds build the same key.
            String path = values.get("entity_id") + "_" + values.get("property_id");
            idPathMap.computeIfAbsent(path, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            // This index holds session ids, not record ids, so two records of one session on the
            // same path share one entry. That is why delete searches for other records before
            // removing a session from a path.
            idPathSessionIdMap.computeIfAbsent(path, k -> new ConcurrentHashMap<>()).put(MapUtils.getString(values, "session_id"), EMPTY_OBJECT);
            String clientId = MapUtils.getString(values, "client_id");
            String group = MapUtils.getString(values, "group");
            String businessId = MapUtils.getString(values, "business_id");
            if (StringUtils.isNotBlank(clientId)) {
                // putIfAbsent means a later record of the same session with a different client id
                // does not replace the stored one.
                session2ClientIdMap.putIfAbsent(values.get("session_id"), clientId);
            }
            if (StringUtils.isNotBlank(group)) {
                session2GroupMap.computeIfAbsent(values.get("session_id"), u -> new HashSet<>()).add(group);
                // Records in group "g" with properties "a" and "*" leave {"a","*"} here, and
                // getGroups then matches "g" for any property.
                group2CustomPropertyIdMap.computeIfAbsent(group, k -> new HashSet<>()).add(MapUtils.getString(values, "property_id"));
                groupMap.computeIfAbsent(group, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            }
            if (StringUtils.isNotBlank(businessId)) {
                businessIdMap.computeIfAbsent(businessId, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            }
        }
        // The browse runs after every index is filled, so the returned records are already visible
        // to find and read.
        return rs.browse(ids);
    }

    /**
     * 不支持更新，始终抛出异常
     *
     * @param rs     数据集对象
     * @param values 新记录数据值列表
     * @return 不返回
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        throw new AppException("建模服务-->不支持更新操作");
    }

    /**
     * 删除指定结果集对应的缓存数据
     *
     * @param rs 数据集对象
     * @return 删除操作是否成功
     */
    public boolean delete(RecordSet rs) {
        // Ids missing from the main map are skipped, so deleting an unknown or already deleted id
        // does nothing.
        for (String id : rs.getIds()) {
            ConcurrentHashMap<String, Object> dataById = dataMap.get(id);
            if (dataById != null) {
                Object sessionId = dataById.get("session_id");
                sessionIdMap.get(sessionId).remove(id);
                Object propertyId = dataById.get("property_id");
                List<Map<String, Object>> allCheckList = new ArrayList<>();
                Filter filter = Filter.equal("entity_id", dataById.get("entity_id"));
                filter.and(Filter.equal("property_id", propertyId));
                filter.and(Filter.equal("session_id", sessionId));
                // Finds up to two records of this session on the same entity and property. This
                // record has already left the session index, so any match is another record.
                List<Map<String, Object>> checkExistsList = rs.search(filter, Collections.singletonList("session_id"), 2, 0, "");
                if (CollectionUtils.isNotEmpty(checkExistsList)) {
                    allCheckList.addAll(checkExistsList);
                }
                // A record of the same session on the same entity with property "*" also keeps the
                // session on this path. Only whether a search finds anything matters; the limit of
                // 2 just keeps each search small.
                Filter filter2 = Filter.equal("entity_id", dataById.get("entity_id"));
                filter2.and(Filter.equal("property_id", "*"));
                filter2.and(Filter.equal("session_id", sessionId));
                List<Map<String, Object>> checkExistsList1 = rs.search(filter2, Collections.singletonList("session_id"), 2, 0, "");
                if (CollectionUtils.isNotEmpty(checkExistsList1)) {
                    allCheckList.addAll(checkExistsList1);
                }
                // 只有当前记录引用该路径时才移除路径上的Session
                if (allCheckList.isEmpty()) {
                    // Runs only when no other record of this session was found.
                    // The path key is built with the same format as in create().
                    idPathSessionIdMap.get(dataById.get("entity_id") + "_" + propertyId).remove(MapUtils.getString(dataById, "session_id"));
                }
                // Group and business indexes are touched only for non-blank values present as
                // keys, matching create, which indexed them only when non-blank. Inner index maps
                // left empty are not removed.
                entityIdMap.get(dataById.get("entity_id")).remove(id);
                if (StringUtils.isNotBlank((String) dataById.get("group")) && groupMap.containsKey(dataById.get("group"))) {
                    groupMap.get(dataById.get("group")).remove(id);
                }
                if (StringUtils.isNotBlank((String) dataById.get("business_id")) && businessIdMap.containsKey(dataById.get("business_id"))) {
                    businessIdMap.get(dataById.get("business_id")).remove(id);
                }
                customPropertyIdMap.get(propertyId).remove(id);
                idPathMap.get(dataById.get("entity_id") + "_" + propertyId).remove(id);
                // The main entry goes last because every index step above reads the record's
                // fields from it. The method returns true whether or not any id was found.
                dataMap.remove(id);
            }
        }
        return true;
    }


    /**
     * Drops only the session's client-id and group lookups. The session's records, their indexes
     * and its path entries stay until delete removes them. A blank session id changes nothing.
     */
    public void clearSessionCache(RecordSet rs, String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        try {
            session2ClientIdMap.remove(sessionId);
            session2GroupMap.remove(sessionId);
        } catch (Exception e) {
            logger.error("clearSessionCache清除session缓存异常", e);
        }
    }

    /**
     * 从数据集获取指定属性的记录数据
     *
     * @param rs         数据集对象
     * @param filter     过滤条件
     * @param properties 待获取属性列表
     * @return 获取到的记录数据值列表
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // find returns null when no id matches, so this also returns null in that case, not an
        // empty list.
        RecordSet recordSet = rs.find(filter, limit, offset, order);
        if (recordSet == null) {
            return null;
        }
        return recordSet.read(properties);
    }

    /**
     * 通过指定的查询条件查找对应的数据集
     *
     * @param rs     数据集对象
     * @param filter 查询条件
     * @param limit  返回的最大记录数
     * @return 符合查询条件的数据集
     */
    public RecordSet find(RecordSet rs, Filter filter, Integer limit, Integer offset, String order) {
        // The ids come in the iteration order of a hash-based set, so offset and limit page over
        // that order, not over insertion order. Example: with 5 matching ids, offset 2 and limit 2
        // give the third and fourth ids in iteration order.
        Set<String> ids = getIdsByFilter(rs, filter);
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        if (offset == null) {
            offset = 0;
        }
        // A limit of null or 0 means no limit, so everything after the offset is returned.
        if (limit == null || limit == 0) {
            return rs.browse(ids.stream().skip(offset).collect(Collectors.toList()));
        }

        return rs.browse(ids.stream().skip(offset).limit(limit).collect(Collectors.toList()));
    }

    /**
     * 读取记录属性值，支持一次读取多条记录指定的多个属性
     *
     * @param rs         数据集对象
     * @param properties 待获取属性列表
     * @return 获取到的属性值列表
     */
    public List<Map<String, Object>> read(RecordSet rs, List<String> properties) {
        // A null property list gives an empty list. An empty list still gives one map per live
        // record holding only "id".
        if (properties == null) {
            return new ArrayList<>();
        }
        String[] ids = rs.getIds();
        List<Map<String, Object>> result = new ArrayList<>(ids.length);
        for (String id : ids) {
            // Ids no longer in the main map are dropped, so the result can be shorter than the
            // record set. A requested property the record lacks is returned as null.
            if (dataMap.containsKey(id)) {
                Map<String, Object> map = new HashMap<>(properties.size() + 1);
                map.put("id", id);
                for (String property : properties) {
                    if ("id".equals(property)) {
                        continue;
                    }
                    map.put(property, dataMap.get(id).get(property));
                }
                result.add(map);
            }
        }

        return result;
    }

    /**
     * 用于返回指定查询条件的记录数量
     *
     * @param rs     数据集对象
     * @param filter 查询条件
     * @return 符合条件的记录数量
     */
    public long count(RecordSet rs, Filter filter) {
        // Uses the same index lookup as find, so a filter on a non-indexed field throws here too.
        // An empty filter counts every record.
        Set<String> ids = getIdsByFilter(rs, filter);
        if (CollectionUtils.isEmpty(ids)) {
            return 0;
        }
        return ids.size();
    }

    /**
     * 读取指定记录指定属性的值
     *
     * @param rs           数据集对象
     * @param propertyName 待获取的属性
     * @return 属性值
     */
    public Object get(RecordSet rs, String propertyName) {
        // Reads only the first id of the record set and gives null when that record is not cached.
        String id = rs.getId();
        if (!dataMap.containsKey(id)) {
            return null;
        }
        return dataMap.get(id).get(propertyName);
    }

    /**
     * 按索引属性逐个取ID集合并求交集
     */
    private Set<String> getIdsByFilter(RecordSet rs, Filter filter) {
        // An empty filter returns the main map's live key view, not a copy, so later creates and
        // deletes show through it.
        if (CollectionUtils.isEmpty(filter)) {
            return dataMap.keySet();
        }
        Set<String> result = null;
        boolean isFirst = true;
        Map<String, List<Object>> params = filter.getParameterMap();
        for (Map.Entry<String, List<Object>> param : params.entrySet()) {
            String name = param.getKey();
            // Only the first value of each parameter is used. For "in" that value must itself be
            // the array or collection of candidates.
            Object value = param.getValue().get(0);
            if (isFirst) {
                result = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
                isFirst = false;
            } else {
                Set<String> tempIds = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
                result = getIntersection(result, tempIds);
            }

            // Once the running result is empty or null, the remaining parameters are skipped,
            // because the intersection can only stay empty. Example: session_id = "s1" gives
            // {1,2,3} and entity_id = "e1" gives {2,3,4}, so the result is {2,3}.
            if (CollectionUtils.isEmpty(result)) {
                break;
            }
        }
        return result;
    }

    /**
     * Each indexed field accepts "=" and "in"; any other field or operator throws AppException.
     * "=" returns the index's live key view, or null when the value is absent. "in" builds a new
     * union over every candidate value found in the index.
     */
    @SuppressWarnings("unchecked")
    private Set<String> getIdsByParameter(String name, Object value, String op) {
        switch (name) {
            case "id":
                Set<String> allIds = dataMap.keySet();
                if (op.equals("in")) {
                    // For the id field, "in" needs a Collection, because it is cast here with no
                    // array branch. Ids not in the main map fall out through the intersection.
                    Set<String> ids = new HashSet<>((Collection<String>) value);
                    return getIntersection(allIds, ids);
                } else if (op.equals("=")) {
                    String id = Objects.toString(value);
                    // A fresh one-element set is returned, so callers can change it without
                    // affecting the main map.
                    return allIds.contains(id) ? new HashSet<>(Collections.singleton(id)) : null;
                } else {
                    throw new AppException("iiot_thing_subscribe-->不支持的比较运算符：%s", op);
                }
            case "session_id":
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
                        throw new AppException("iiot_thing_subscribe-->Unsupported value type: %s", value.getClass());
                    }
                    Set<String> result = new HashSet<>();
                    for (Object propertyValue : propertyValues) {
                        if (sessionIdMap.containsKey(propertyValue)) {
                            Set<String> ids = sessionIdMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    return sessionIdMap.containsKey(value) ? sessionIdMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_thing_subscribe-->不支持的比较运算符：%s", op);
                }
            case "group":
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
                        throw new AppException("iiot_thing_subscribe-->Unsupported value type: %s", value.getClass());
                    }
                    Set<String> result = new HashSet<>();
                    for (Object propertyValue : propertyValues) {
                        if (groupMap.containsKey(propertyValue)) {
                            Set<String> ids = groupMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    return groupMap.containsKey(value) ? groupMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_thing_subscribe-->不支持的比较运算符：%s", op);
                }
            case "business_id":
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
                        throw new AppException("iiot_thing_subscribe-->Unsupported value type: %s", value.getClass());
                    }
                    Set<String> result = new HashSet<>();
                    for (Object propertyValue : propertyValues) {
                        if (businessIdMap.containsKey(propertyValue)) {
                            Set<String> ids = businessIdMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    return businessIdMap.containsKey(value) ? businessIdMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_thing_subscribe-->不支持的比较运算符：%s", op);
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
                        throw new AppException("iiot_thing_subscribe-->Unsupported value type: %s", value.getClass());
                    }
                    Set<String> result = new HashSet<>();
                    for (Object propertyValue : propertyValues) {
                        if (entityIdMap.containsKey(propertyValue)) {
                            Set<String> ids = entityIdMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    return entityIdMap.containsKey(value) ? entityIdMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_thing_subscribe-->不支持的比较运算符：%s", op);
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
                        throw new AppException("iiot_thing_subscribe-->Unsupported value type: %s", value.getClass());
                    }
                    Set<String> result = new HashSet<>();
                    for (Object propertyValue : propertyValues) {
                        if (customPropertyIdMap.containsKey(propertyValue)) {
                            Set<String> ids = customPropertyIdMap.get(propertyValue).keySet();
                            result.addAll(ids);
                        }
                    }
                    return result;
                } else if (op.equals("=")) {
                    return customPropertyIdMap.containsKey(value) ? customPropertyIdMap.get(value).keySet() : null;
                } else {
                    throw new AppException("iiot_thing_subscribe-->不支持的比较运算符：%s", op);
                }
            default:
                throw new AppException("iiot_thing_subscribe-->不支持非索引属性作为查询条件");
        }
    }

    /**
     * Either input being null or empty gives null. Otherwise the smaller set is copied, null is
     * removed from the copy, and it is kept to ids present in the larger set. Example: sizes 3 and
     * 10 give a copy of the 3-element set cut down to shared ids. Neither input is modified.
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

    /**
     * Gives the live view of session ids subscribed to the exact "entity_property" path, or null
     * when the path was never created. No "*" path is added in here.
     */
    public Set<String> getSessionIds(RecordSet rs, String entityId, String propertyId) {
        String key = entityId + "_" + propertyId;
        if (idPathSessionIdMap.containsKey(key)) {
            return idPathSessionIdMap.get(key).keySet();
        } else {
            return null;
        }
    }

    /**
     * Sessions with no recorded client id are left out of the result. A null sessionIds throws
     * NullPointerException.
     */
    public Map<String, String> getClientIds(RecordSet rs, Set<String> sessionIds) {
        Map<String, String> result = new HashMap<>();
        for (String sessionId : sessionIds) {
            if (session2ClientIdMap.containsKey(sessionId)) {
                result.put(sessionId, session2ClientIdMap.get(sessionId));
            }
        }
        return result;
    }

    /**
     * For each session, keeps the groups whose property set holds "*" or any of propertyIds.
     * Sessions with no matching group are left out. Example: a session in groups {"g1","g2"},
     * where g1 holds {"a"} and g2 holds {"b"}, with propertyIds {"b"}, maps to {"g2"}.
     */
    public static Map<String, Set<String>> getGroups(RecordSet rs, Set<String> sessionIds, Set<String> propertyIds) {
        Map<String, Set<String>> result = new HashMap<>();
        for (String sessionId : sessionIds) {
            if (session2GroupMap.containsKey(sessionId)) {
                Set<String> groups = session2GroupMap.get(sessionId);
                Set<String> groupsFinal = new HashSet<>();
                for (String group : groups) {
                    Set<String> propertyIdsByGroup = group2CustomPropertyIdMap.get(group);
                    if (propertyIdsByGroup == null || propertyIdsByGroup.size() == 0) {
                        continue;
                    }
                    if (propertyIdsByGroup.contains("*")) {
                        groupsFinal.add(group);
                        continue;
                    }
                    for (String propertyId : propertyIds) {
                        if (propertyIdsByGroup.contains(propertyId)) {
                            groupsFinal.add(group);
                            break;
                        }
                    }
                }
                if(groupsFinal.size() > 0){
                    result.put(sessionId, groupsFinal);
                }
            }
        }
        return result;
    }

    /**
     * Returns the cached set itself, not a copy, so changes through it alter what getGroups sees.
     * An unknown group gives null.
     */
    public Set<String> getPropertyIdsByGroup(RecordSet rs, String group) {
        if (!group2CustomPropertyIdMap.containsKey(group)) {
            return null;
        }
        return group2CustomPropertyIdMap.get(group);
    }
}
