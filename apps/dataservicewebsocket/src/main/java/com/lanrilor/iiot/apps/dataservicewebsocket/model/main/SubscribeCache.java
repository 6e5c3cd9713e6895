package com.lanrilor.iiot.apps.dataservicewebsocket.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.AppUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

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

@Model(name = "iiot_dataservice_websocket_subscribe", displayName = "订阅内存缓存模型", type = Model.ModelType.Data)
public class SubscribeCache extends BaseModel<SubscribeCache> {

    private static final Logger logger = LoggerFactory.getLogger(SubscribeCache.class);

    private static final Object EMPTY_OBJECT = new Object();

    // {id:{entity_id,property_id,session_id,client_id,group,business_id}}
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> dataMap =
            new ConcurrentHashMap<>();
    // {session_id:{id:{}}}
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> sessionIdMap = new ConcurrentHashMap<>();
    // {entity_id:{id:{}}}
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> entityIdMap = new ConcurrentHashMap<>();
    // {group:{id:{}}}
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> groupMap = new ConcurrentHashMap<>();
    // {business_id:{id:{}}}
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> businessIdMap = new ConcurrentHashMap<>();
    // {property_id:{id:{}}}
    private static final ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> customPropertyIdMap =
            new ConcurrentHashMap<>();
    // {entity_id_customPropertyId:{id:{}}}
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> idPathMap = new ConcurrentHashMap<>();
    // {entity_id_customPropertyId:{session_id:{}}}
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> idPathSessionIdMap = new ConcurrentHashMap<>();
    // {session_id:client_id}
    private static final ConcurrentHashMap<Object, String> session2ClientIdMap = new ConcurrentHashMap<>();
    // {session_id:[group]}
    private static final ConcurrentHashMap<Object, Set<String>> session2GroupMap = new ConcurrentHashMap<>();
    // {group:[property_id]}
    private static final ConcurrentHashMap<Object, Set<String>> group2CustomPropertyIdMap =
            new ConcurrentHashMap<>();

    @MethodService(description = "物实体ID_自定义属性ID索引缓存-会话数据缓存")
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getIdPathSessionIdMap(RecordSet rs) {
        return idPathSessionIdMap;
    }

    @MethodService(description = "会话ID索引缓存")
    public ConcurrentHashMap<Object, Set<String>> getSession2GroupMap(RecordSet rs) {
        return session2GroupMap;
    }

    @MethodService(description = "分组名称索引缓存")
    public ConcurrentHashMap<Object, Set<String>> getGroup2CustomPropertyIdMap(RecordSet rs) {
        return group2CustomPropertyIdMap;
    }

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // The id comes from the "id" value when present, otherwise a fresh IdGenerator id; it is
        // removed from values so dataMap and the published message hold only the indexed fields.
        List<String> ids = new ArrayList<>(valuesList.size());
        for (Map<String, Object> values : valuesList) {
            String id = MapUtils.getString(values, "id", IdGenerator.nextId());
            values.remove("id");
            dataMap.put(id, new ConcurrentHashMap<>(values));
            ids.add(id);

            // sessionIdMap
            sessionIdMap.computeIfAbsent(values.get("session_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            // entityIdMap
            entityIdMap.computeIfAbsent(values.get("entity_id"), k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            // customPropertyIdMap
            customPropertyIdMap.computeIfAbsent(values.get("property_id"), k -> new ConcurrentHashMap<>()).put(id,
                    EMPTY_OBJECT);
            // The path key joins entity and property with "_", for example "e1" and "temp" give
            // "e1_temp"; delete and getSessionIds must build the same string or lookups miss.
            String path = values.get("entity_id") + "_" + values.get("property_id");
            // idPathMap
            idPathMap.computeIfAbsent(path, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            // idPathSessionIdMap
            idPathSessionIdMap.computeIfAbsent(path, k -> new ConcurrentHashMap<>())
                    .put(MapUtils.getString(values, "session_id"), Collections.emptyMap());
            // 客户端id、分组、业务id
            String clientId = MapUtils.getString(values, "client_id");
            // Client, group and business id are optional: blank values are left out of their
            // indexes, and delete checks for blank before touching groupMap and businessIdMap.
            String group = MapUtils.getString(values, "group");
            String businessId = MapUtils.getString(values, "business_id");
            if (StringUtils.isNotBlank(clientId)) {
                // putIfAbsent keeps the first client id seen for a session; later rows of the same
                // session with another client id do not replace it.
                session2ClientIdMap.putIfAbsent(values.get("session_id"), clientId);
            }
            if (StringUtils.isNotBlank(group)) {
                session2GroupMap.computeIfAbsent(values.get("session_id"), u -> new HashSet<>()).add(group);
                // group2CustomPropertyIdMap only grows here; single deletes never shrink it, and
                // only clearSessionCache drops whole groups of a session.
                group2CustomPropertyIdMap.computeIfAbsent(group, k -> new HashSet<>())
                        .add(MapUtils.getString(values, "property_id"));
                groupMap.computeIfAbsent(group, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            }
            if (StringUtils.isNotBlank(businessId)) {
                businessIdMap.computeIfAbsent(businessId, k -> new ConcurrentHashMap<>()).put(id, EMPTY_OBJECT);
            }

        }

        // 发布到业务集群
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The message is built after the loop, so the serialized values carry no "id" keys;
        // receivers get the field values only.
        String msg = JSON.toJSONString(valuesList);
        String websocketGroup = AppUtil.getWebsocketGroup();
        String message = String.format("ws_subscribe|create|%s|%s", websocketGroup, msg);
        redis.call("publish", "iiot:queue:data:ws_subscribe", message);
        return rs.browse(ids);
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Rows are immutable; a change must be done as delete plus create so every index is
        // rebuilt.
        throw new AppException("websocket转发服务-->不支持更新操作");
    }

    @Override
    public boolean delete(RecordSet rs) {
        for (String id : rs.getIds()) {
            ConcurrentHashMap<String, Object> dataById = dataMap.get(id);
            if (dataById != null) {
                Object sessionId = dataById.get("session_id");
                // sessionIdMap
                sessionIdMap.get(sessionId).remove(id);
                // idPathSessionIdMap
                Object propertyId = dataById.get("property_id");

                // The two searches look only at this session's rows. This row has already left the
                // session index above, so any match is another row.
                List<Map<String, Object>> allCheckList = new ArrayList<>();
                // 1.params中是否包含id为:指定property_id + 会话id
                Filter filter = Filter.equal("entity_id", dataById.get("entity_id"));
                filter.and(Filter.equal("property_id", propertyId));
                filter.and(Filter.equal("session_id", sessionId));
                List<Map<String, Object>> checkExistsList = rs.search(filter, Collections.singletonList("session_id"), 2, 0, "");
                if (CollectionUtils.isNotEmpty(checkExistsList)) {
                    allCheckList.addAll(checkExistsList);
                }

                // 2.params中是否包含id为:全部property_id + 会话id
                Filter filter2 = Filter.equal("entity_id", dataById.get("entity_id"));
                filter2.and(Filter.equal("property_id", "*"));
                filter2.and(Filter.equal("session_id", sessionId));
                List<Map<String, Object>> checkExistsList1 = rs.search(filter2, Collections.singletonList("session_id"), 2, 0, "");
                if (CollectionUtils.isNotEmpty(checkExistsList1)) {
                    allCheckList.addAll(checkExistsList1);
                }
                // The session leaves the path index only when no other row of it matches; another
                // row of this session, including a "*" property row for the same entity, keeps it.
                if (allCheckList.isEmpty()) {
                    // 不存在其它指定会话存储的属性了,只有正在删除的数据,有对应属性的判断了
                    idPathSessionIdMap.get(dataById.get("entity_id") + "_" + propertyId).remove(sessionId);
                    // 发布到业务集群
                    RecordSet redis = rs.getMeta().get("redis_utils");
                    // Payload is "entity,property,session" joined by commas, for example
                    // "e1,temp,s1".
                    String msg = dataById.get("entity_id") + "," + propertyId + "," + sessionId;
                    String websocketGroup = AppUtil.getWebsocketGroup();
                    String message = String.format("ws_subscribe|idPathSessionIdMapDelete|%s|%s", websocketGroup, msg);
                    redis.call("publish", "iiot:queue:data:ws_subscribe", message);
                }

                // entityIdMap
                entityIdMap.get(dataById.get("entity_id")).remove(id);
                // groupMap
                if (StringUtils.isNotBlank((String) (dataById.get("group"))) && groupMap.containsKey(dataById.get(
                        "group"))) {
                    // containsKey is checked first because group and business indexes exist only
                    // for rows that had non-blank values.
                    groupMap.get(dataById.get("group")).remove(id);
                }
                // businessIdMap
                if (StringUtils.isNotBlank((String) (dataById.get("business_id"))) && businessIdMap.containsKey(dataById.get("business_id"))) {
                    businessIdMap.get(dataById.get("business_id")).remove(id);
                }
                // customPropertyIdMap
                customPropertyIdMap.get(propertyId).remove(id);
                // idPathMap
                idPathMap.get(dataById.get("entity_id") + "_" + propertyId).remove(id);

                // dataMap is cleared last, after every index, because the searches above and the
                // index lookups read this row while it is still present.
                dataMap.remove(id);
            }
        }

        return true;
    }

    /**
     * Drops the per-session client and group lookups and announces the clear to the cluster; row
     * indexes are removed by delete, not here. Errors are logged and not rethrown.
     */
    public void clearSessionCache(RecordSet rs, String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        try {
            session2ClientIdMap.remove(sessionId);
            Set<String> groups = session2GroupMap.remove(sessionId);
            if (CollectionUtils.isNotEmpty(groups)) {
                for (String group : groups) {
                    // The whole group entry is removed, even if another session uses the same
                    // group name.
                    group2CustomPropertyIdMap.remove(group);
                }
            }

            RecordSet redis = rs.getMeta().get("redis_utils");
            String websocketGroup = AppUtil.getWebsocketGroup();
            String message = String.format("ws_subscribe|clearSessionCache|%s|%s", websocketGroup, sessionId);
            redis.call("publish", "iiot:queue:data:ws_subscribe", message);
        } catch (Exception e) {
            logger.error("clearSessionCache清除session缓存异常", e);
        }
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit,
                                            Integer offset, String order) {
        // Returns null, not an empty list, when nothing matches, because find returns null for no
        // ids.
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

        if (offset == null) {
            offset = 0;
        }

        // A limit of 0 or null means no limit; only offset is applied. The order argument is
        // ignored, and paging follows the iteration order of the id set.
        if (limit == null || limit == 0) {
            return rs.browse(ids.stream().skip(offset).collect(Collectors.toList()));
        }

        return rs.browse(ids.stream().skip(offset).limit(limit).collect(Collectors.toList()));
    }

    @Override
    public List<Map<String, Object>> read(RecordSet rs, List<String> properties) {
        // A null property list yields an empty result. Ids no longer in dataMap are skipped
        // silently, so the result can be shorter than the record set.
        if (properties == null) {
            return new ArrayList<>();
        }

        String[] ids = rs.getIds();
        List<Map<String, Object>> result = new ArrayList<>(ids.length);
        for (String id : ids) {
            Map<String, Object> map;
            if (dataMap.containsKey(id)) {
                map = new HashMap<>(properties.size() + 1);
                // id在外面单独处理
                map.put("id", id);
                for (String property : properties) {
                    if ("id".equals(property)) {
                        continue;
                    }
                    // Unknown property names map to null rather than failing.
                    map.put(property, dataMap.get(id).get(property));
                }
                result.add(map);
            }
        }
        return result;
    }

    @Override
    public long count(RecordSet rs, Filter filter) {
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
            // Only the first value of each parameter is used, and parameters are combined with AND
            // by intersection; the loop stops early once the result is empty or null.
            Object value = param.getValue().get(0);
            if (isFirst) {
                // A single-parameter "=" filter returns the live key set of an index map, so
                // callers see later changes.
                result = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
                isFirst = false;
            } else {
                Set<String> tempIds = getIdsByParameter(name, value, filter.getFilterOp(name).getOp());
                result = getIntersection(result, tempIds);
            }

            if (CollectionUtils.isEmpty(result)) {
                break;
            }
        }
        return result;
    }

    private Set<String> getIdsByParameter(String name, Object value, String op) {
        switch (name) {
            case "id": {
                Set<String> allIds = dataMap.keySet();
                if (op.equals("in")) {
                    // The "in" value for id must be a Collection; an array here causes a
                    // ClassCastException, unlike the other fields.
                    Set<String> ids = new HashSet<>((Collection<? extends String>) value);
                    return getIntersection(allIds, ids);
                } else if (op.equals("=")) {
                    String id = Objects.toString(value);
                    // A missing id gives null, which callers treat the same as an empty set.
                    return allIds.contains(id) ? new HashSet<>(Collections.singleton(id)) : null;
                } else {
                    throw new AppException("iiot_thing_subscribe-->不支持的比较运算符：%s", op);
                }
            }
            case "session_id": {
                if (op.equals("in")) {
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) {
                            propertyValues.add(obj);
                        }
                    } else if (value instanceof Collection) {
                        propertyValues.addAll(((Collection<?>) value));
                    } else {
                        // "in" accepts an array or a Collection; any other value type is rejected,
                        // and a null value throws NullPointerException at getClass.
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
            }
            case "group": {
                if (op.equals("in")) {
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) {
                            propertyValues.add(obj);
                        }
                    } else if (value instanceof Collection) {
                        propertyValues.addAll(((Collection<?>) value));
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
            }
            case "business_id": {
                if (op.equals("in")) {
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) {
                            propertyValues.add(obj);
                        }
                    } else if (value instanceof Collection) {
                        propertyValues.addAll(((Collection<?>) value));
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
            }
            case "entity_id": {
                if (op.equals("in")) {
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) {
                            propertyValues.add(obj);
                        }
                    } else if (value instanceof Collection) {
                        propertyValues.addAll(((Collection<?>) value));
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
            }

            case "property_id": {
                if (op.equals("in")) {
                    Set<Object> propertyValues = new HashSet<>();
                    if (value instanceof Object[]) {
                        Object[] values = (Object[]) value;
                        for (Object obj : values) {
                            propertyValues.add(obj);
                        }
                    } else if (value instanceof Collection) {
                        propertyValues.addAll(((Collection<?>) value));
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
            }
            default:
                // Only indexed fields can be queried: id, session_id, group, business_id,
                // entity_id and property_id.
                throw new AppException("iiot_thing_subscribe-->不支持非索引属性作为查询条件");
        }
    }

    private Set<String> getIntersection(Set<String> set1, Set<String> set2) {
        // null means empty here; null elements are removed from the copy before intersecting. The
        // smaller set is copied, so for sizes 3 and 1000 only 3 entries are copied.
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

    public Set<String> getSessionIds(RecordSet rs, String entityId, String propertyId) {
        String key = entityId + "_" + propertyId;
        if (idPathSessionIdMap.containsKey(key)) {
            // Returns the live key set of session ids for the path, or null when the path has
            // never been subscribed.
            return idPathSessionIdMap.get(key).keySet();
        }
        return null;
    }


    @MethodService(description = "根据sessionIds获取客户端id")
    public Map<String, String> getClientIds(RecordSet rs, Set<String> sessionIds) {
        Map<String, String> result = new HashMap<>();
        // sessionIds must not be null; sessions without a stored client id are left out of the
        // map.
        for (String sessionId : sessionIds) {
            if (session2ClientIdMap.containsKey(sessionId)) {
                result.put(sessionId, session2ClientIdMap.get(sessionId));
            }
        }
        return result;
    }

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
                    // A group subscribed with property "*" matches any property list, even an
                    // empty one.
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
                // Sessions with no matching group are left out of the result, never mapped to an
                // empty set.
                if (groupsFinal.size() > 0) {
                    result.put(sessionId, groupsFinal);
                }
            }
        }
        return result;
    }

    public Set<String> getPropertyIdsByGroup(RecordSet rs, String group) {
        if (!group2CustomPropertyIdMap.containsKey(group)) {
            return null;
        }
        return group2CustomPropertyIdMap.get(group);
    }


}
