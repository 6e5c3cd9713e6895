/*
 * Presents edge nodes as a view over the iiot_thing_entity model, merging in gateway metrics and
 * remote IPs kept in Redis. A search first strips Redis-backed property ids from the requested
 * columns. Filter conditions on those properties are turned into an id IN list by reading Redis
 * for each candidate entity, and the query is then delegated to the entity model. Results are
 * filled with Redis values, and machine-type codes are replaced with their defined labels. A Redis
 * hash maps each IP to a JSON set of entity ids, and addNodeRemoteIp keeps each id under its
 * newest IP.
 */
package com.lanrilor.iiot.apps.node.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.node.common.enums.NodePropertyRedisEnums;
import com.lanrilor.iiot.apps.node.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_node_manage", type = SDK.Model.ModelType.Data, isAutoLog = Bool.True, displayName = "边缘节点管理", parent = "iiot_thing_entity")
public class EdgeNodeManage extends Model {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Declared node properties; remote_ip is filled from the Redis IP index in getDataFromRedis
     * rather than taken only from the entity search.
     */
    static Property sie_ProjectName = Property.String().displayName("当前工程名称").tooltips("请输入当前工程名称");
    static Property sie_MachineType = Property.String().displayName("服务器类型").tooltips("请输入服务器类型");
    static Property sie_CPULoad = Property.String().displayName("CPU使用率(%)").tooltips("请输入CPU使用率");
    static Property sie_GatewayMemoryRate = Property.String().displayName("服务器内存占用(%)").tooltips("服务器内存占用");
    static Property sie_GatewayStartTime = Property.String().displayName("服务节点启动时间").tooltips("请输入服务节点启动时间");
    static Property remote_ip = Property.String().displayName("网关IP").tooltips("请输入网关IP");
    static Property sie_OSVersion = Property.String().displayName("操作系统版本").tooltips("请输入操作系统版本");

    public EdgeNodeManage() {

    }

    /**
     * Search pipeline: convert the filter, query the entity model, then fill in Redis values and
     * apply value-map labels, in that order.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (CollectionUtils.isNotEmpty(properties)) {
            // Redis-backed ids are removed from the caller's list itself, so the entity search
            // asks only for stored columns; getDataFromRedis adds those keys back to every row.
            properties.removeAll(Arrays.stream(NodePropertyRedisEnums.values()).map(bean -> bean.getPropertyId()).collect(Collectors.toList()));
        }
        // 处理redis中的物实体属性
        Filter filterByConvert = convertFilter(rs, filter);
        // Null means the Redis conditions matched no entity, so no entity query is made.
        if (filterByConvert == null) {
            return new ArrayList();
        }
        List<Map<String, Object>> resultList = rs.getMeta().get("iiot_thing_entity").call("search", filterByConvert, properties, limit, offset, order);
        resultList = getDataFromRedis(rs, resultList);
        resultList = changeByPropertyDef(rs, resultList);
        return resultList;
    }

    /**
     * Uses the same filter conversion as search, so counts agree with search results; a null
     * conversion counts as 0.
     */
    public long count(RecordSet rs, Filter filter) {
        Filter filterByConvert = convertFilter(rs, filter);
        if (filterByConvert == null) {
            return 0L;
        }
        return rs.getMeta().get("iiot_thing_entity").count(filterByConvert);
    }

    /**
     * Only direct FilterOp entries are checked, and the scan stops at the first field listed in
     * NodePropertyRedisEnums.
     */
    private Boolean needSearchRedis(Filter filter) {
        if (filter == null) {
            return false;
        }
        for (int i = 0; i < filter.size(); ++i) {
            Object filterOp = filter.get(i);
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if (NodePropertyRedisEnums.isInRedisProperty(field)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 从Redis中获取数据
     * @param rs 请求上下文对象
     * @param entityList 查询到物实体结果
     */
    private List<Map<String, Object>> getDataFromRedis(RecordSet rs, List<Map<String, Object>> entityList) {
        if (CollectionUtils.isEmpty(entityList)) {
            return entityList;
        }
        // 根据客户端ID搜索
        List<String> entityIds = entityList.stream().map(entity -> entity.get("id").toString()).collect(Collectors.toList());
        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisKey = getRedisIpKey("iiot_edge_node_manage", "remote_ip");
        // The hash fields are IP addresses, and each value is a JSON set of entity ids reported
        // from that IP.
        Map<String, String> values = redis.call("hgetAll", redisKey);
        Map<String, String> entityIdIpMap = new HashMap<>();
        if (values != null && !values.isEmpty()) {
            for (Map.Entry<String, String> fieldItem:values.entrySet()) {
                String clientIdStr = fieldItem.getValue();
                if (StringUtils.isBlank(clientIdStr)) {
                    continue;
                }
                Set clientIdsByRedis = JSONObject.parseObject(clientIdStr, HashSet.class);
                List<String> entityIdsByIp = entityIds.stream().filter(entityId -> clientIdsByRedis.contains(entityId)).collect(Collectors.toList());
                if (entityIdsByIp != null && entityIdsByIp.size() > 0) {
                    String ipByRedis = fieldItem.getKey();
                    // If an id appears under several IPs, the IP visited last overwrites the
                    // earlier ones in the map.
                    entityIdsByIp.stream().forEach(entityId -> entityIdIpMap.put(entityId , ipByRedis));
                }
            }
        }

        for (Map<String, Object> entityItem:entityList) {
            String entityId = entityItem.get("id").toString();
            // 从redis取属性value
            for (NodePropertyRedisEnums item:NodePropertyRedisEnums.values()) {
                // Every enum property is written to the row; properties that are not of type "tag"
                // get null from getValueFromRedis.
                entityItem.put(item.getPropertyId(), getValueFromRedis(redis, entityId,  item.getPropertyId()));
            }
            // remote_ip is replaced only when the index holds an IP for this entity; otherwise the
            // searched value stays.
            if (entityIdIpMap.containsKey(entityId)) {
                entityItem.put("remote_ip", entityIdIpMap.get(entityId));
            }
        }

        return entityList;
    }

    /**
     *  根据属性定义中的变量值定义进行转换
     * @param rs 请求上下文对象
     * @param entityList 查询到的物实体结果
     */
    private List<Map<String, Object>> changeByPropertyDef(RecordSet rs, List<Map<String, Object>> entityList) {
        // Loads value-map definitions of the system model, skipping rows without value_map and the
        // sie_online property.
        Filter filter = Filter.equal("model_id", SysModelEnums.SYS_SMDC_MODEL.getId());
        filter.and(Filter.notEqualNull("value_map"));
        filter.and(Filter.notEqual("custom_property_id", "sie_online"));
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").call("search", filter, Arrays.asList("custom_property_id", "value_map"), 0, 0, null);

        for (Map<String, Object> entityItem:entityList) {
            // Only sie_MachineType is translated; the other columns keep their raw values.
            Object valueByDef = getValueFromDef(propertyList, "sie_MachineType", entityItem.get("sie_MachineType"));
            entityItem.put("sie_MachineType", valueByDef);
        }
        return entityList;
    }

    /**
     * 从定义表获取替换值
     * @param propertyList 属性定义列表
     * @param customPropertyId 属性定义id
     * @param value 接口查询值
     */
    private Object getValueFromDef(List<Map<String, Object>> propertyList, String customPropertyId, Object value) {
        // Null or blank values are returned unchanged, with no lookup.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return value;
        }
        for (Map propertyItem:propertyList) {
            String customIdByMap = propertyItem.get("custom_property_id").toString();
            if (!customIdByMap.equals(customPropertyId) || propertyItem.get("value_map") == null || StringUtils.isBlank(propertyItem.get("value_map").toString())) {
                continue;
            }
            // value_map is a JSON array of {value, define} objects; e.g.
            // [{"value":"1","define":"Server A"}] turns the value 1 into "Server A", because both
            // sides are compared as strings.
            List<Map> valueMapList = JSON.parseObject(propertyItem.get("value_map").toString(), List.class);
            for (Map valueDefMap:valueMapList) {
                if (valueDefMap.containsKey("value") && valueDefMap.get("value") != null && valueDefMap.containsKey("define") && valueDefMap.get("define") != null) {
                    String valueByDef = valueDefMap.get("value").toString();
                    if (valueByDef.equals(value.toString())) {
                        return valueDefMap.get("define");
                    }
                }

            }

        }
        // With no matching definition, the original value is returned.
        return value;
    }

    /**
     * 从redis获取指定属性值
     * @param redisRs redis上下文对象
     * @param entityId 物实体ID
     * @param propertyId id
     */
    private Object getValueFromRedis(RecordSet redisRs, String entityId, String propertyId) {
        // Only properties whose enum type is "tag" are read; every other type yields null.
        String type = NodePropertyRedisEnums.getTypeById(propertyId);

        if ("tag".equals(type)) { // 从redis取最新值
            // Tag values are spread over 1000 hashes by id hash, e.g. a hashCode of -12345 gives
            // -345, then 345, so the key is "iiot:data:tag_value:345". Math.abs is applied after
            // the remainder, which keeps the bucket between 0 and 999.
            String key = String.format("%s:%s", "iiot:data:tag_value",  Math.abs(entityId.hashCode()%1000));
            // Within the bucket, the field is "<entityId>_<propertyId>".
            String field = String.format("%s_%s", entityId, propertyId);

            String redisStr = redisRs.call("hget", key, field);
            if (StringUtils.isBlank(redisStr)) {
                // A missing or blank entry is returned as is (null or blank).
                return redisStr;
            }
            Map<String, Object> valueMap = JSON.parseObject(redisStr, Map.class);
            // The stored entry is a JSON object, and only its "value" member is returned.
            return valueMap.get("value");
        }

        return null;
    }

    /**
     *  对筛选条件进行转换
     */
    private Filter convertFilter(RecordSet rs, Filter filter) {
        // Filters with no Redis-backed field pass through unchanged.
        Boolean needSearchRedisFlag = needSearchRedis(filter);
        if (!needSearchRedisFlag) { //筛选条件没有redis中的物实体属性
            return filter;
        }
        // 根据客户端ID搜索
        Map<String, String> valueMap = new HashMap<>();
        Filter filterResult = new Filter();
        String remoteIpReq = null;

        // Splits the conditions: stored fields are copied, AND-joined, into filterResult, while
        // Redis-backed ones are gathered for matching by hand.
        for (int i = 0; i < filter.size(); ++i) {
            Object filterOp = filter.get(i);
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                String op = child.getOp();
                Object value = child.getValue();
                if (NodePropertyRedisEnums.isInRedisProperty(field)) {
                    String type = NodePropertyRedisEnums.getTypeById(field);
                    if ("tag".equals(type)) {
                        if (value != null && StringUtils.isNotBlank(value.toString())) {
                            // "%" wildcards are stripped so the text can be used for substring
                            // matching, e.g. "%45%" becomes "45"; blank tag values are dropped.
                            valueMap.put(field, value.toString().replace("%", ""));
                        }
                    } else if (NodePropertyRedisEnums.SIE_REMOTE_IP.getPropertyId().equals(field)) {
                        // The IP condition is likewise stripped of "%" and later matched as a
                        // substring of the indexed IPs. Conditions on other Redis-backed fields
                        // are dropped.
                        remoteIpReq = value.toString().replace("%", "");
                    }
                } else {
                    filterResult.and(Filter.where(field, op, value));
                }
            }
        }

        // When no usable Redis condition remains, the original filter is returned as given.
        if (valueMap.size() == 0 && StringUtils.isBlank(remoteIpReq)) {
            return filter;
        }
        // 获取所有物实体id
        List<Map<String, Object>> resultList = rs.getMeta().get("iiot_thing_entity").call("search", filterResult, Arrays.asList("id"), 0, 0, null);
        if (CollectionUtils.isEmpty(resultList)) {
            return null;
        }
        List<String> entityIdAll = resultList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());

        List<String> entityIdAfterFilter = new ArrayList<>();
        RecordSet redis = rs.getMeta().get("redis_utils");

        if (StringUtils.isNotBlank(remoteIpReq)) {
            Set<String> entityIdsByRemoteIp = getEntityIdsByRemoteIp(rs, remoteIpReq);
            // No indexed IP contains the requested text, so nothing can match.
            if (entityIdsByRemoteIp.size() <= 0) {
                return null;
            }
            // Keeps only entities that are both in the stored-field result and under a matching
            // IP.
            entityIdAll = entityIdAll.stream().filter(bean -> entityIdsByRemoteIp.contains(bean)).collect(Collectors.toList());
        }

        if (entityIdAll == null || entityIdAll.size() == 0) {
            return null;
        }

        // An entity is kept only if every requested tag has a Redis value containing the requested
        // text. The loop condition stops at the first miss, e.g. CPU "45" matches "45.3", while a
        // missing value rejects the entity.
        for (String entityId:entityIdAll) {
            Boolean allEqualFlag = true;
            for (Iterator<Map.Entry<String, String>> it = valueMap.entrySet().iterator(); it.hasNext() && allEqualFlag;) {
                Map.Entry<String, String> entry = it.next();
                Object valueByRedisObj = getValueFromRedis(redis, entityId, entry.getKey());
                if (valueByRedisObj== null) {
                    allEqualFlag = false;
                    continue;
                }
                String valueByRedis = valueByRedisObj.toString();
                if (StringUtils.isBlank(valueByRedis) || !valueByRedis.contains(entry.getValue())) {
                    allEqualFlag = false;
                }
            }
            if (allEqualFlag) { // 如果全部满足，加入后续查询到的entityid列表
                entityIdAfterFilter.add(entityId);
            }
        }
        if (entityIdAfterFilter.size() > 0) {
            // The id list already reflects every condition, so this IN filter replaces the
            // original one.
            return Filter.in("id", entityIdAfterFilter);
        } else {
            return null;
        }
    }

    /**
     * update, startUsing and stopUsing forward to the entity model with the same selected ids.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        return rs.getMeta().get("iiot_thing_entity").browse(rs.getIds()).call("update", values);
    }

    public RecordSet startUsing(RecordSet rs) {
        return rs.getMeta().get("iiot_thing_entity").browse(rs.getIds()).call("startUsing");
    }

    public RecordSet stopUsing(RecordSet rs) {
        return rs.getMeta().get("iiot_thing_entity").browse(rs.getIds()).call("stopUsing");
    }

    /**
     * 当前ip对应clientId进入redis缓存
     * @param rs 上下文
     * @param ip ip地址
     * @param clientId 物实体id
     */
    public void addNodeRemoteIp(RecordSet rs, String ip, String clientId) {
        // Blank input is logged and ignored, and Redis is left untouched.
        if (StringUtils.isBlank(ip) || StringUtils.isBlank(clientId)) {
            logger.error("添加网关ip进redis失败，ip:{}, 物实体id:{}", ip, clientId);
            return ;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        List<String> clientIdsToRemove = new ArrayList<>();
        clientIdsToRemove.add(clientId);

        // Removes the id from every other IP first, so each entity ends up listed under one IP
        // only.
        removeOtherNodeRemoteIp(rs, ip, clientIdsToRemove);
        Set<String> clientIds = new HashSet<>();
        String redisKey = getRedisIpKey("iiot_edge_node_manage", "remote_ip");
        // Loads any ids already stored for this IP so the new id is added to them, not written
        // over them.
        if ((Boolean) redis.call("hexists", redisKey, ip)) { // 如果redis已存在，检查是否在内部
            String clientIdStr = redis.call("hget", redisKey, ip);
            if (StringUtils.isNotBlank(clientIdStr)) {
                Set clientIdsByRedis = JSONObject.parseObject(clientIdStr, HashSet.class);
                clientIds.addAll(clientIdsByRedis);
            }
        }
        // The whole set is written back only when the id is new, so repeated calls for the same
        // pair do not write again.
        if (!clientIds.contains(clientId)) { // 如果不存在，更新redis
            clientIds.add(clientId);
            redis.call("hsetObject", redisKey, ip, clientIds);
        }
    }

    /**
     *  从redis将其他ip移除
     * @param rs 上下文
     * @param currIp 当前ip
     * @param clientIds 其他ip对应的clientId
     */
    public void removeOtherNodeRemoteIp(RecordSet rs, String currIp, List<String> clientIds) {
        if (clientIds == null || clientIds.size() == 0) {
            logger.error("从redis移除网关ip失败，物实体id为空:{}", clientIds);
            return;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisKey = getRedisIpKey("iiot_edge_node_manage", "remote_ip");
        // A missing index key means there is nothing to remove.
        if (!(Boolean) redis.call("exists", redisKey)) {
            return;
        }
        Map<String, String> values = redis.call("hgetAll", redisKey);

        for (Map.Entry<String, String> fieldItem:values.entrySet()) {
            String clientIdStr = fieldItem.getValue();
            if (StringUtils.isBlank(clientIdStr)) {
                continue;
            }
            Set clientIdsByRedis = JSONObject.parseObject(clientIdStr, HashSet.class);
            String ipByRedis = fieldItem.getKey();

            // The current IP's set is left alone. Every other IP's set is rewritten without the
            // given ids, even when unchanged, and may be stored as an empty set.
            if (!ipByRedis.equals(currIp)) {
                Set clientIdsAfterFilter = (Set)clientIdsByRedis.stream().filter(bean -> !clientIds.contains(bean)).collect(Collectors.toSet());
                redis.call("hsetObject", redisKey, ipByRedis, clientIdsAfterFilter);
            }
        }
    }
    /**
     * 根据ip获取该ip下所有物实体id
     * @param rs 上下文请求对象
     * @param remoteIp ip
     */
    private Set<String> getEntityIdsByRemoteIp(RecordSet rs, String remoteIp) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String key = getRedisIpKey("iiot_edge_node_manage", "remote_ip");
        Map<String, String> ipClientIdsMap = redis.call("hgetAll", key);
        Set clientIdsByIp = new HashSet();
        if (ipClientIdsMap == null || ipClientIdsMap.size() == 0) {
            return clientIdsByIp;
        }

        for (Map.Entry<String, String> ipItem:ipClientIdsMap.entrySet()) {
            if (!ipItem.getKey().contains(remoteIp) || StringUtils.isBlank(ipItem.getValue())) {
                continue;
            }
            String clientIdStr = ipItem.getValue();
            Set clientIdsByRedis = JSONObject.parseObject(clientIdStr, HashSet.class);
            clientIdsByIp.addAll(clientIdsByRedis);
        }
        return clientIdsByIp;
    }

    /**
     * 拼装redis key
     * @param modelName 模型名称
     * @param propertyId 属性id
     */
    private String getRedisIpKey(String modelName, String propertyId) {
        // Builds the index key, e.g. "iiot:index:iiot_edge_node_manage_remote_ip".
        return String.format("iiot:index:%s_%s", modelName, propertyId);
    }
    @SDK.MethodService( description = "用户名密码验证")
    public Boolean checkPassword(RecordSet rs, String userId, String password) {
        try {
            // Looks up the user's login by id, because checkCredentials is passed the login
            // together with the password.
            List<Map<String, Object>> userList = rs.getMeta().get("rbac_user").search(Filter.equal("id", userId), Arrays.asList("login"), 1, 0, null);
            // An unknown user id returns false without checking credentials.
            if (userList == null || userList.size() == 0) {
                return false;
            }

            Map<String, Object> currUser = userList.get(0);
            // The return value of checkCredentials is not read. true results whenever it returns
            // without throwing, and any exception, including one from the lookup, is logged and
            // rethrown as UserException.
            rs.getMeta().get("rbac_user").browse(userId).call("checkCredentials",  userId, currUser.get("login"), password, new HashMap<>());
        } catch (Exception e) {
            logger.error("密码校验失败---", e);
            throw new UserException("密码校验失败");
        }
        return true;
    }
}
