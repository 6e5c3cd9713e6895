/*
 * Records configuration operations, either address edits or edge configuration pushes, against an
 * SMDC entity and a request id. The create override fills missing ids with empty strings before
 * the inherited create runs. searchByEntityId runs the inherited search, then looks up user names
 * in rbac_user to replace operation_user ids and fills the unstored entity_name from
 * iiot_thing_entity. countByEntityId returns the inherited count for the same filter.
 * getOptEntityId finds the entity that a gateway's request acted on.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_log", displayName = "工程配置操作日志", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss)
public class ConfigLog extends Model {

    static Property entity_id = Property.String().displayName("物实体id").isDbIndex();
    /**
     * Not persisted, so its value exists only when searchByEntityId fills it in on the returned
     * rows.
     */
    static Property entity_name = Property.String().displayName("物实体名称").isStore(Bool.False);
    static Property belong_smdc = Property.String().displayName("所属SMDC实体").isRequired().isDbIndex();
    static Property request_id = Property.String().displayName("请求id").isDbIndex();
    static Property operation_time = (Property) Property.DateTime().dateRange(null, null).displayName("操作时间");
    static Property operation = Property.String().displayName("操作内容");
    static Property operation_type = (Property) Property.Enum().displayName("操作类型").values(new LinkedHashMap<String, String>() {
        {
            put("address", "地址位");
            put("edgeConfig", "配置下发");
        }
    }).defaultValue("edgeConfig");
    static Property operation_user = Property.String().displayName("操作人");
    static Property code = Property.String().displayName("响应码");
    static Property result = Property.String().displayName("执行结果");
    static Property progress = Property.Integer().displayName("进度");

    static Property ip = Property.String().displayName("IP地址");


    static Property remark = Property.Text().displayName("备注");


    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valueItem : valuesList) {
            // Map.putIfAbsent also replaces keys mapped to null, so after this loop every row has
            // entity_id and request_id as at least "". The caller's maps are changed in place.
            valueItem.putIfAbsent("entity_id", "");
            valueItem.putIfAbsent("request_id", "");
        }
        // Hands the adjusted maps to the inherited create and returns its record set.
        return (RecordSet)rs.callSuper(ConfigLog.class, "create", valuesList);
    }


    @SDK.MethodService(description = "查询网关下发日志列表")
    public List<Map<String, Object>> searchByEntityId(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Runs the inherited search first; the name lookups below only decorate its result rows.
        List<Map<String, Object>> logList = (List<Map<String, Object>>) rs.callSuper(ConfigLog.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(logList)) {
            return logList;
        }
        // 设置实体名称
        List<String> entityIds = logList.stream().map(bean -> (String) bean.get("entity_id")).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entityIds)) {
            return logList;
        }
        // Fetches all entity names in one query; the limit equals the number of distinct ids, so
        // one page holds every match.
        List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Arrays.asList("name"), entityIds.size(), 0, "");
        Map<String, String> entityIdNameMap = gatewayList.stream().collect(Collectors.toMap(bean -> (String) bean.get("id"), bean -> (String) bean.get("name")));
        // 设置操作人名称
        List<String> optUserIds = logList.stream().filter(bean -> StringUtils.isNotBlank(((String) bean.get("operation_user")))).map(bean -> (String) bean.get("operation_user")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(optUserIds)) {
            List<Map<String, Object>> optUserList = rs.getMeta().get("rbac_user").search(Filter.in("id", optUserIds), Arrays.asList("name"), optUserIds.size(), 0, "");
            if (CollectionUtils.isNotEmpty(optUserList)) {
                Map<String, String> userIdNameMap = optUserList.stream().collect(Collectors.toMap(bean -> (String) bean.get("id"), bean -> (String) bean.get("name")));
                for (Map<String, Object> logItem : logList) {
                    String userId = (String) logItem.get("operation_user");
                    // Ids with no matching user stay in operation_user as the raw id.
                    if (userIdNameMap.containsKey(userId)) {
                        logItem.put("operation_user", userIdNameMap.get(userId));
                    }
                }
            }
        }
        // Rows whose entity id matched no entity keep no entity_name key.
        for (Map<String, Object> logItem : logList) {
            String entityId = (String) logItem.get("entity_id");
            if (entityIdNameMap.containsKey(entityId)) {
                logItem.put("entity_name", entityIdNameMap.get(entityId));
            }
        }
        return logList;
    }

    @SDK.MethodService(description = "查询网关下发日志总数")
    public long countByEntityId(RecordSet rs, Filter filter) {
        // Unboxes the inherited count into a primitive long.
        return (Long) rs.callSuper(ConfigLog.class, "count", filter);
    }


    // 根据智能网关id和请求id获取
    public String getOptEntityId(RecordSet rs, String gatewayId, String requestId) {
        // An empty string, not null, means "no entity found", including when either argument is
        // blank.
        String optEntityId = "";
        if (StringUtils.isBlank(gatewayId) || StringUtils.isBlank(requestId)) {
            return optEntityId;
        }
        Filter filter = Filter.equal("request_id", requestId);
        filter.and(Filter.equal("belong_smdc", gatewayId));
        // Rows that create defaulted to "" and rows with a null entity_id are both excluded, so
        // only logs tied to a real entity match.
        filter.and(Filter.notEqual("entity_id", ""));
        filter.and(Filter.notEqualNull("entity_id"));
        // Reads at most one row with no sort order, so when several logs match, this code does not
        // decide which entity id is returned.
        List<Map<String, Object>> logList = rs.getMeta().get("iiot_config_log").search(filter, Arrays.asList("entity_id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(logList) && StringUtils.isNotBlank((String) logList.get(0).get("entity_id"))) {
            optEntityId = (String) logList.get(0).get("entity_id");
        }
        return optEntityId;
    }




}
