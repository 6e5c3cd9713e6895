/*
 * Stores OPC UA forwarding configurations and keeps three things in step with each saved row: a
 * per-configuration cache row, the nodes on the forward's OPC UA server, and the websocket
 * subscription state held in the static maps of WebSocketSubscribe and WebSocketAlarmSubscribe.
 * create, update and startUsing commit first, then rebuild the cache through initForwardConfig and
 * initForwardConfigCache, schedule initOpcuaNodesAndWsSubscribe asynchronously and publish the
 * change over Redis. delete and stopUsing remove cache rows, and delete also removes nodes that no
 * remaining configuration uses. At runtime, matchingConfigByReportData and
 * matchingConfigByEventMode read only the cache rows to choose configurations, and
 * handlerMatchMessage writes the matched values to server nodes keyed "entityId.field".
 * getProgramConfig and getProgramConfigForAdd build the placeholder catalogue for message
 * templates from the model, its entities and the data_binding map.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.dataserviceopcua.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceopcua.common.DataServiceOpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.common.IpHelper;
import com.lanrilor.iiot.apps.dataserviceopcua.common.JSONHelper;
import com.lanrilor.iiot.apps.dataserviceopcua.common.OpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Entity2;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Message2;
import com.lanrilor.iiot.apps.dataserviceopcua.common.program.EntityInfo;
import com.lanrilor.iiot.apps.dataserviceopcua.common.program.EntityProperty;
import com.lanrilor.iiot.apps.dataserviceopcua.common.program.ModelInfo;
import com.lanrilor.iiot.apps.dataserviceopcua.common.program.ModelProperty;
import com.lanrilor.iiot.apps.dataserviceopcua.common.program.ProgramConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.CascadeType;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.JoinColumn;
import com.lanrilor.snest.sdk.annotation.orm.ManyToOne;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

/**
 * Business model for an OPC UA forwarding configuration. It selects which entities and properties
 * of one thing model are pushed to a forward (OPC UA server). Each save keeps a row in
 * iiot_forwardconfig_opcua_cache, keeps the server nodes and websocket subscriptions in step, and
 * announces the change over Redis pub/sub.
 */
@Model(name = "iiot_forwardconfig_opcua", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "OPCUA转发配置")
public class OpcuaForwardConfig extends BaseModel<OpcuaForwardConfig> {
    @Property(displayName = "转发配置名称", dataType = DataType.STRING, length = 128)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.Unique
    @Validate.NotBlank
    private String name;

    @Property(displayName = "标签", dataType = DataType.STRING, length = 2560)
    private String label;

    @Property(displayName = "描述", dataType = DataType.STRING, length = 500)
    private String desc;

    /**
     * Kept as the string "1" or "0". initForwardConfig skips a row only when this is exactly "0",
     * and create also accepts Boolean true in the incoming values. startUsing and stopUsing set it
     * through the base update so the overridden update logic does not run.
     */
    @Property(displayName = "启用状态", defaultValue = "1")
    @Selection(values = {@Option(label = "启用", value = "1"), @Option(label = "停用", value = "0")})
    private String is_enable;

    /**
     * @Description 订阅消息总数
     */
    @Property(displayName = "订阅消息总数", dataType = DataType.LONG, store = false)
    private Long msg_total;

    /**
     * @Description 转发消息总数
     */
    @Property(displayName = "转发消息总数", dataType = DataType.LONG, store = false)
    private Long msg_success;

    /**
     * @Description 缓存消息总数
     */
    @Property(displayName = "缓存消息总数", dataType = DataType.LONG, store = false)
    private Long msg_cache;
    
    /**
     * @Description 转发协议-类型key
     */
    @Property(displayName = "协议类型key", dataType = DataType.STRING, store = false, defaultValue = "opcua")
    private String type_key;

    /**
     * 转发协议-类型名称
     */
    @Property(displayName = "协议类型名称", dataType = DataType.STRING, store = false, defaultValue = "OPCUA")
    private String type_value;

    /**
     * Stored in the forward_id column. The code reads it back as a plain id string with
     * MapUtils.getString or getStr, which depends on searches being run with useDisplayForModel
     * set to false, as initForwardConfig and forwardConfigCopy do. Every forward-to-entity map in
     * this class is keyed by this id.
     */
    @ManyToOne(displayName = "opcua转发协议", cascade = CascadeType.DELETE)
    @JoinColumn(name = "forward_id", referencedProperty = "id")
    @Validate.NotBlank
    private OpcuaForward forward_info;

    /**
     * The only selectable value is "direct". It is copied into the cache row unchanged and is not
     * read anywhere else here.
     */
    @Property(displayName = "发送方式设置", defaultValue = "direct")
    @Selection(values = {@Option(label = "上报即转发", value = "direct")
    })
    private String dispatcher_config;

    /**
     * @Description 关联物模型
     */
    @Property(displayName = "关联物模型")
    @Validate.NotBlank
    private String thing_model_id;

    /**
     * @Description 是否应用于模型下全部实体
     */
    @Validate.NotBlank
    @Property(displayName = "应用全实体")
    private Boolean use_all_entity;

    /**
     * @Description 关联实体
     */
    @Property(displayName = "需要监听的设备实体ID集合", dataType = DataType.LIST, length = 1000000)
    private List<String> thing_entity_ids;

    /**
     * @Description 监听事件模式
     * <01> 工况数据 - working_data
     * <02> 报警事件 - alarm
     */
    @Property(displayName = "转发事件类型", defaultValue = "working_data")
    @Selection(values = {@Option(label = "工况数据", value = "working_data"), @Option(label = "报警事件", value = "alarm")})
    private String event_mode;

    /**
     * @Description 消息格式
     */
    @Property(displayName = "消息格式", dataType = DataType.TEXT)
    private String message_format;

    /**
     * @Description 消息格式类型
     */
    @Property(displayName = "消息格式类型", defaultValue = "json")
    @Selection(values ={@Option(label = "json", value = "json"), @Option(label = "xml", value = "xml"),
            @Option(label = "custom", value = "custom")})
    private String message_format_type;

    /**
     * @Description 终止符
     */
    @Property(displayName = "终止符",defaultValue = "%")
    private String terminator;

    /**
     * @Description 变量标识符
     */
    @Property(displayName = "变量标识符", defaultValue = "$", dataType = DataType.STRING)
    private String variable_flag;

    /**
     * @Description 键值对分隔符
     */
    @Property(displayName = "键值对分隔符", defaultValue = ":", dataType = DataType.STRING)
    private String kv_separator;

    /**
     * @Description: 数据关联
     */
    @Property(displayName = "数据关联", dataType = DataType.MAP)
   private String data_binding;

    /**
     * @Description: 表达式
     */
    @Property(displayName = "表达式", dataType = DataType.MAP)
    private String expression;

    /**
     * Readers differ from the declared default: initForwardConfigCache, searchWithPropertyIds,
     * getForwardId2EntityProperty and matchingConfigByReportData all treat a null value as true. A
     * stored false together with an empty thing_property_ids means the configuration forwards no
     * working-data properties, because neither getForwardId2EntityProperty nor the matcher falls
     * back to all properties.
     */
    @Validate.NotBlank
    @Property(displayName = "应用全属性", defaultValue = "false")
    private Boolean use_all_properties;

    /**
     * Holds record ids of iiot_thing_property, not the custom property ids found in reported data.
     * A search may return it either as a JSON string of objects that carry an "id" field or as a
     * List of strings, and every reader handles both forms. initForwardConfigCache converts these
     * ids into custom_property_id values before storing them in the cache.
     */
    @Property(displayName = "需要监听的实体的模型属性ID集合", dataType = DataType.LIST, length = 1000000)
    private List<String> thing_property_ids;

    /**
     * Entries have the form "entityId|propertyId". The list is copied into the cache only when
     * thing_entity_ids is present, and matchingConfigByReportData keeps only the entries whose
     * prefix is the reporting entity.
     */
    @Property(displayName = "需要监听的实体的实体属性ID集合", dataType = DataType.LIST, length = 1000000)
    private List<String> thing_entity_property_ids;

    /**
     * property_ids and entity_property_ids are not stored. searchWithPropertyIds fills them from
     * the cache row.
     */
    @Property(displayName = "需要监听的实体的模型属性ID集合", dataType = DataType.LIST, length = 1000000, store = false)
    private List<String> property_ids;

    /**
     * searchWithPropertyIds fills this from the cache's thing_entity_custom_property_ids as a map
     * from entity id to a list of ids, or as an empty HashMap when the cache has none.
     */
    @Property(displayName = "需要监听的实体的模型属性ID集合", dataType = DataType.LIST, length = 1000000, store = false)
    private List<String> entity_property_ids;

    private static final Logger logger = LoggerFactory.getLogger(OpcuaForwardConfig.class);

    /**
     * The message has the form "type|action|ids", for example
     * "iiot_forwardconfig_opcua|add|a1,b2". Failures are only logged, so a lost publish never
     * rolls back the database change that came before it.
     */
    public static void publishForwardRuleEngine(RecordSet rs, String forwardConfigType, String type, String forwardConfigIds) {
        try {
            // The Redis helper is reached through the model registry as a RecordSet and driven by
            // command name, so "publish" maps to the Redis PUBLISH command on the fixed
            // rule-engine channel below.
            RecordSet redis = rs.getMeta().get("redis_utils");
            String message = String.format("%s|%s|%s", forwardConfigType, type, forwardConfigIds);
            // Every create, update, delete, startUsing and stopUsing in this class publishes on
            // this one channel. stopUsing sends the action "delete", so a subscriber sees a
            // stopped configuration the same way as a deleted one.
            redis.call("publish", "iiot:queue:data:forward:rule_engine", message);
            logger.info("OpcuaForwardConfig-->publishForwardRuleEngine {} 发布转发配置缓存数据[{}]", type, forwardConfigIds);
        } catch (Exception ex){
            logger.error("OpcuaForwardConfig-->publishForwardRuleEngine {} 异常", type, ex);
        }
    }

    /**
     * Wraps the base search so that the three non-stored counters can be requested like normal
     * fields. Rows come from the base model unchanged, and only the counters the caller named are
     * added to each row.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(OpcuaForwardConfig.class, "search", filter, properties, limit, offset, order);
        // The three counters are not stored. They are read from Redis per row, but only when the
        // caller asked for at least one of them.
        if (result != null && (properties.contains("msg_total") || properties.contains("msg_success") || properties.contains("msg_cache"))) {
            for (Map<String, Object> resultItem : result) {
                // One Redis hgetAll is issued per returned row, so a page of 50 configurations
                // costs 50 Redis round trips whenever any counter is requested.
                Map<String, Long> statResult = getAllStatMsg(rs, resultItem.get("id").toString());
                if (properties.contains("msg_total")) {
                    resultItem.put("msg_total", statResult.get("msg_total"));
                }

                if (properties.contains("msg_success")) {
                    resultItem.put("msg_success", statResult.get("msg_success"));
                }

                if (properties.contains("msg_cache")) {
                    resultItem.put("msg_cache", statResult.get("msg_cache"));
                }
            }
        }
        return result;
    }

    @MethodService
    public List<Map<String, Object>> searchWithPropertyIds(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A copy is taken so that appending "id" below never changes the caller's list, and a null
        // or empty list of properties is tolerated here.
        List<String> propertiesFinal = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(properties)) {
            propertiesFinal.addAll(properties);
        }
        // The search always asks for "*" so that use_all_properties and id are present. The
        // caller's property list is applied afterwards by retainAll.
        List<Map<String, Object>> result = this.search(rs, filter, Arrays.asList("*"), limit, offset, order);
        // An empty or null search result gives a fresh empty list, never null, so callers can
        // iterate the result directly.
        if (CollectionUtils.isEmpty(result)) {
            return new ArrayList<>();
        }

        for (Map<String, Object> resultItem : result) {
            // The row id links this configuration to its cache row, whose forward_config_id holds
            // the same value.
            String id = MapUtils.getString(resultItem, "id");

            Object isUseAllProperties = resultItem.get("use_all_properties");
            if (Objects.isNull(isUseAllProperties)) {
                // The key is written as use_all_property (without the s) for the caller. A null
                // stored value counts as true.
                resultItem.put("use_all_property", true);
            } else {
                resultItem.put("use_all_property", isUseAllProperties);
            }

            // Only the first cache row is read (limit 1), since initForwardConfigCache keeps at
            // most one cache row per configuration.
            List<Map<String, Object>> cacheMaps = rs.getMeta().get("iiot_forwardconfig_opcua_cache").search(Filter.equal("forward_config_id", id), Arrays.asList("thing_custom_property_ids", "thing_entity_custom_property_ids"), 1, 0, null);
            if (CollectionUtils.isEmpty(cacheMaps)) {
                logger.error("OpcuaForwardConfig-->searchWithPropertyIds 获取转发配置缓存数据失败[{}]", id);
                // A row with no cache entry keeps all its fields and gets no property_ids or
                // entity_property_ids.
                continue;
            }
            Map<String, Object> cacheMap = cacheMaps.get(0);
            // The cache stores custom property ids here (the keys that reported data uses), not
            // the record ids kept in thing_property_ids.
            List<String> thingCustomPropertyIds = (List<String>) MapUtils.getObject(cacheMap, "thing_custom_property_ids");
            Map<String, List<String>> thingEntityPropertyIds = (Map<String, List<String>>) MapUtils.getObject(cacheMap, "thing_entity_custom_property_ids");

            if (CollectionUtils.isNotEmpty(thingCustomPropertyIds)) {
                resultItem.put("property_ids", thingCustomPropertyIds);
            } else {
                logger.error("OpcuaForwardConfig-->searchWithPropertyIds 转发配置缓存thing_custom_property_ids为空[{}]", id);
                resultItem.put("property_ids", new ArrayList<String>());
            }

            // An empty or missing map is replaced by an empty HashMap, so callers always get a map
            // under entity_property_ids once a cache row exists.
            if (MapUtils.isNotEmpty(thingEntityPropertyIds)) {
                resultItem.put("entity_property_ids", thingEntityPropertyIds);
            } else {
                logger.error("OpcuaForwardConfig-->searchWithPropertyIds 转发配置缓存thing_entity_property_ids为空[{}]", id);
                resultItem.put("entity_property_ids", new HashMap<String, List<String>>());
            }

            // id is always kept, even if the caller did not ask for it. Because propertiesFinal is
            // reused across the loop, "id" is added once per row, which has no effect on
            // retainAll.
            if (!propertiesFinal.contains("*")) {
                propertiesFinal.add("id");
                // retainAll trims each row in place to the requested keys plus "id". For example,
                // a request for ["name"] leaves only name and id, so the computed property_ids and
                // use_all_property are dropped unless they were asked for by name.
                resultItem.keySet().retainAll(propertiesFinal);
            }
        }

        return result;
    }

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // The base create inserts all rows. The record set it returns holds every new id in the
        // same order as valuesList, which the enable check below depends on.
        RecordSet createResult = (RecordSet) rs.callSuper(OpcuaForwardConfig.class, "create", valuesList);
        // The new rows are flushed and committed before the cache and node setup reads them back
        // with its own searches.
        rs.getMeta().flush();
        // Committing makes the new rows visible to the asynchronous initOpcuaNodesAndWsSubscribe,
        // which runs outside this call and must be able to find them.
        rs.getMeta().commit();

        // forwardFilter restricts node and subscription setup to enabled forwards, while
        // forwardConfigFilter limits it to the enabled new configuration.
        Filter forwardFilter = Filter.equal("is_enable", "1");
        // Only the first created id is used for the cache and node setup, and event_mode is taken
        // from the first values map. Publishing below, however, covers every enabled id.
        Filter forwardConfigFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("id", createResult.getId()));
        initForwardConfig(rs, forwardConfigFilter);
        // A values map without event_mode yields null here, and initOpcuaNodesAndWsSubscribe
        // handles any value other than "working_data" as alarm, so such a configuration gets alarm
        // nodes.
        String eventMode = (String) valuesList.get(0).get("event_mode");
        // Runs asynchronously, so the create returns before nodes and websocket clients exist. Any
        // failure there does not reach the caller.
        rs.callAsync("initOpcuaNodesAndWsSubscribe", forwardFilter, forwardConfigFilter, eventMode);

        // Example: ids [a, b, c] with is_enable values "1", "0" and missing give enableIds [a, c],
        // which is published as "a,c". If every row is disabled, nothing is published.
        String[] ids = createResult.getIds();
        List<String> enableIds = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            Map<String, Object> values = valuesList.get(i);
            // A missing is_enable counts as enabled, which matches the field default "1". Both the
            // string "1" and Boolean true are accepted.
            if (values.get("is_enable") != null) {
                Object isEnable = values.get("is_enable");
                // A Boolean true matches through equals(true). The string "0", Boolean false or
                // any other value leaves the id out.
                if (("1".equals(isEnable) || isEnable.equals(true))) {
                    enableIds.add(ids[i]);
                }
            } else {
                enableIds.add(ids[i]);
            }
        }
        if (enableIds.size() > 0) {
            String enableIdStr = StringUtils.join(enableIds, ",");
            publishForwardRuleEngine(rs, "iiot_forwardconfig_opcua", "add", enableIdStr);
        }

        return createResult;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The base update writes the changed fields. Committing right after makes them visible to
        // initForwardConfig and the asynchronous node setup that follow.
        RecordSet updateResult = (RecordSet) rs.callSuper(OpcuaForwardConfig.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        Filter forwardFilter = Filter.equal("is_enable", "1");
        // A config that is now disabled matches no rows here. The cache is then neither rebuilt
        // nor removed, but the update is still published.
        Filter forwardConfigFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("id", rs.getId()));
        initForwardConfig(rs, forwardConfigFilter);
        // event_mode is read back from the database because the update values may not include it.
        // If the row cannot be found, the method returns before scheduling setup or publishing.
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("event_mode"), 1, 0, null);
        if(CollectionUtils.isEmpty(valuesList)){
            return updateResult;
        }
        String eventMode = (String) valuesList.get(0).get("event_mode");
        // Setup is scheduled for the single id in rs.getId(), while the publish below joins every
        // id in rs.
        rs.callAsync("initOpcuaNodesAndWsSubscribe", forwardFilter, forwardConfigFilter, eventMode);

        String idStr = StringUtils.join(rs.getIds(), ",");
        publishForwardRuleEngine(rs, "iiot_forwardconfig_opcua", "update", idStr);
        return updateResult;
    }

    @Override
    public boolean delete(RecordSet rs) {
        for (RecordSet r : rs) {
            String forwardId = r.getStr("forward_info");
            // Both lookups use the whole set of ids being deleted, not just the current record, so
            // "other" means configurations outside this delete batch that share the same forward.
            Map<String, Set<String>> currentEntityMap = getForwardId2EntityIds(rs, Filter.equal("id", forwardId), Filter.in("id", rs.getIds()));
            // The notIn filter finds configurations outside this delete batch that point at the
            // same forward; their entity ids protect shared nodes from removal.
            Map<String, Set<String>> otherEntityMap = getForwardId2EntityIds(rs, Filter.equal("id", forwardId), Filter.notIn("id", rs.getIds()));
            // Example: deleting c1 with entities {e1, e2} while c2 of the same forward keeps {e2}
            // leaves deleteKeys {e1}, so only e1 is passed to deleteNodes.
            Set<String> entityIds = currentEntityMap.get(forwardId);
            Set<String> otherEntityIds = otherEntityMap.get(forwardId);
            // The copy is taken before the empty check, so a forward with no configurations (a
            // null set) throws here before the continue on the next line is reached.
            Set<String> deleteKeys = new HashSet<>(entityIds);
            if (CollectionUtils.isEmpty(entityIds)) {
                continue;
            }
            if (CollectionUtils.isNotEmpty(otherEntityIds)) {
                // Nodes that another remaining configuration of the same forward still uses are
                // kept. Only nodes that become unreferenced are removed from the OPC UA server.
                deleteKeys.removeAll(otherEntityIds);
            }
            if (CollectionUtils.isNotEmpty(deleteKeys)) {
                // deleteNodes receives the forward id and bare entity ids, not "entityId.property"
                // keys. What it removes for each entity is decided by iiot_forward_opcua_server.
                rs.getMeta().get("iiot_forward_opcua_server").call("deleteNodes", forwardId, deleteKeys);
            }
        }
        // Nodes are removed before the records are deleted, while the forward_info relation can
        // still be read from each record.
        boolean result = (boolean) rs.callSuper(OpcuaForwardConfig.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();

        // Cache rows are removed only after the configuration rows are committed, so a failure
        // here leaves the configurations deleted but their cache rows in place.
        RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        // The limit equals the number of deleted ids because each configuration has at most one
        // cache row.
        List<Map<String, Object>> mapList = cacheRs.search(Filter.in("forward_config_id", rs.getIds()), Collections.singletonList("id"), rs.getIds().length, 0, "");
        if (CollectionUtils.isNotEmpty(mapList)) {
            for (Map<String, Object> mapEntry : mapList) {
                String cacheId = (String) mapEntry.get("id");
                // Each cache row is browsed and deleted on its own, so the cache model's delete
                // logic runs once per row.
                cacheRs.browse(cacheId).delete();
            }
        }

        String idStr = StringUtils.join(rs.getIds(), ",");
        // Every deleted id is published in one message, for example
        // "iiot_forwardconfig_opcua|delete|c1,c2".
        publishForwardRuleEngine(rs, "iiot_forwardconfig_opcua", "delete", idStr);
        return result;
    }

    @MethodService(description = "转发配置复制")
    public RecordSet forwardConfigCopy(RecordSet rs) {
        // Exactly one record must be selected.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数异常，请检查");
        }

        // The copy carries the stored selection and message settings of the source. The computed
        // fields, such as the message counters and property_ids, are not listed and are not
        // copied.
        List<String> searchProperties = Arrays.asList("name", "label",
                "desc", "is_enable", "name", "dispatcher_config",
                "thing_model_id","use_all_entity", "thing_entity_ids", "event_mode", "forward_info",
                "message_format", "message_format_type", "terminator", "variable_flag",
                "kv_separator", "data_binding", "expression", "use_all_properties", "thing_property_ids", "thing_entity_property_ids");
        
        // Asks for raw relation values instead of display values, so that forward_info comes back
        // as an id that create can take.
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> searchMapList = rs.search(Filter.equal("id", rs.getId()), searchProperties, 1, 0, "");
        if (CollectionUtils.isEmpty(searchMapList)) {
            // An unknown id after the size check ends the copy with an AppException instead of
            // creating an empty record.
            throw new AppException(String.format("未找到id为【%s】的mqtt转发配置信息", rs.getId()));
        }

        Map<String, Object> map = searchMapList.get(0);
        // The copy gets the next free "_n" suffix, so it passes the unique check on name.
        String newName = this.copyedByName(rs, (String) map.get("name"));
        map.put("name", newName);

        // The search result may include id, and removing it makes the create insert a new row
        // instead of reusing the source id.
        map.remove("id");
        // The map is passed to create as it is, including the raw forward_info id, so the copy
        // points at the same forward.
        return rs.create(map);
    }

    /**
     * Builds forwardId -> entityId -> propertyIds. The value {"*"} means every property of that
     * entity. If a later configuration of the same forward lists the same entity, it overwrites
     * the earlier set instead of merging with it.
     */
    public Map<String, Map<String, Set<String>>> getForwardId2EntityProperty(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter) {
        // The result stays empty when no enabled forward or no matching configuration exists.
        // Callers check it with MapUtils.isNotEmpty before adding nodes.
        Map<String, Map<String, Set<String>>> result = new HashMap<>();

        RecordSet forwardRs = rs.getMeta().get("iiot_forward_opcua");
        // Up to 10000 forwards and 10000 configurations are loaded, and every configuration is
        // checked against every forward in the nested loop below.
        List<Map<String, Object>> forwardList = forwardRs.search(forwardFilter, Collections.singletonList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardList)) {
            logger.warn("转发配置: 未找到符合条件的转发协议信息.");
            return result;
        }

        List<Map<String, Object>> forwardConfigList = rs.search(forwardConfigFilter, Collections.singletonList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigList)) {
            logger.warn("转发配置: 未找到符合条件的转发配置信息.");
            return result;
        }

        RecordSet thingEntityRs = rs.getMeta().get("iiot_thing_entity");
        RecordSet thingPropertyRs = rs.getMeta().get("iiot_thing_property");
        CommonUtils.setToken(thingEntityRs);
        CommonUtils.setToken(thingPropertyRs);

        for (Map<String, Object> forward : forwardList) {
            String forwardId = MapUtils.getString(forward, "id");
            for (Map<String, Object> forwardConfig : forwardConfigList) {
                // forward_info comes back as the raw forward id, because initForwardConfig sets
                // useDisplayForModel to false on the shared meta before this runs.
                String forwardInfoId = MapUtils.getString(forwardConfig, "forward_info");
                if (!forwardInfoId.equals(forwardId)) {
                    continue;
                }
                // getBooleanValue returns false for a missing or unparsable use_all_entity, so
                // such a configuration uses the explicit thing_entity_ids.
                boolean isUseAllEntity = MapUtils.getBooleanValue(forwardConfig, "use_all_entity");
                // A missing use_all_properties is treated as true. A missing use_all_entity is
                // treated as false.
                boolean isUseAllProperty = MapUtils.getBooleanValue(forwardConfig, "use_all_properties", true);


                // 获取所有设备属性ID
                List<String> thingPropertyIds = new ArrayList<>();
                Object oThingPropertyIds = forwardConfig.get("thing_property_ids");
                if (!Objects.isNull(oThingPropertyIds)) {
                    // The list may come back either as a JSON string of objects with an "id"
                    // field, or as an already-built List of id strings.
                    if (oThingPropertyIds instanceof String) {
                        // Example: '[{"id":"p1"},{"id":"p2"}]' becomes ["p1", "p2"]. Objects
                        // without an "id" field give null entries.
                        JSONArray idJsonArray = JSON.parseArray((String)oThingPropertyIds);
                        List<Map<String, Object>> propertyIdMap= idJsonArray.toJavaObject(List.class);
                        thingPropertyIds = propertyIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                    } else if(oThingPropertyIds instanceof List) {
                        thingPropertyIds = (List<String>) oThingPropertyIds;
                    }
                }

                // With use_all_entity set, the entity set comes from iiot_thing_entity filtered by
                // the model, limited to 10000 entities.
                if (isUseAllEntity) {
                    String thingModelId = MapUtils.getString(forwardConfig, "thing_model_id");
                    // 获取该模型下所有实体ID
                    List<Map<String, Object>> entityList = thingEntityRs.search(Filter.equal("model_id", thingModelId),
                            Arrays.asList("id", "name"), 10000, 0, "");
                    if (CollectionUtils.isEmpty(entityList)) {
                        logger.warn(String.format("数据转发：转发协议ID【%s】相应实体列表空,modelId:%s", forwardId, thingModelId));
                        continue;
                    }

                    if (isUseAllProperty) {
                        for (Map<String, Object> entity : entityList) {
                            String entityId = MapUtils.getString(entity, "id");
                            if (result.containsKey(forwardId)) {
                                // Collections.singleton gives an immutable one-element set. It is
                                // only read later by addNodesByEntityProperty and
                                // getUnionPropertyByEntityId.
                                result.get(forwardId).put(entityId, Collections.singleton("*"));
                            } else {
                                // The anonymous HashMap subclass with an initializer block creates
                                // the forward's inner map with its first entity in one expression.
                                // Later entities of the same forward reach the first branch.
                                result.put(forwardId, new HashMap<String, Set<String>>() {{
                                    put(entityId, Collections.singleton("*"));
                                }});
                            }
                        }
                    } else {
                        // When no property ids are selected, the configuration adds nothing. It
                        // does not fall back to all properties.
                        if (CollectionUtils.isEmpty(thingPropertyIds)) {
                            logger.warn(String.format("数据转发：转发协议ID【%s】相应实体属性列表空", forwardId));
                            continue;
                        }
                        for (Map<String, Object> entity : entityList) {
                            String entityId = MapUtils.getString(entity, "id");
                            if (result.containsKey(forwardId)) {
                                result.get(forwardId).put(entityId, new HashSet<>(thingPropertyIds));
                            } else {
                                // thingPropertyIds is reassigned above, so it is not effectively
                                // final and cannot be captured by the initializer block. This
                                // final copy is captured instead.
                                List<String> finalThingPropertyIds = thingPropertyIds;
                                result.put(forwardId, new HashMap<String, Set<String>>() {{
                                    put(entityId, new HashSet<>(finalThingPropertyIds));
                                }});
                            }
                        }
                    }
                } else {
                    // 获取所有实体ID
                    List<String> entityIds = new ArrayList<>();
                    // Example: use_all_entity false, thing_entity_ids [e1, e2], use_all_properties
                    // false and thing_property_ids [p1] produce {forwardId: {e1: {p1}, e2: {p1}}}.
                    Object oThingEntityIds = MapUtils.getObject(forwardConfig, "thing_entity_ids");
                    if (!Objects.isNull(oThingEntityIds)) {
                        if (oThingEntityIds instanceof String) {
                            JSONArray idJsonArray = JSON.parseArray((String)oThingEntityIds);
                            List<Map<String, Object>> entityIdMap= idJsonArray.toJavaObject(List.class);
                            entityIds = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                        } else if (oThingEntityIds instanceof List) {
                            entityIds = (List<String>) oThingEntityIds;
                        }
                    }
                    // An empty entity selection skips the configuration without adding an entry
                    // for the forward.
                    if (CollectionUtils.isEmpty(entityIds)) {
                        logger.warn(String.format("数据转发：转发协议ID【%s】相应实体列表空", forwardId));
                        continue;
                    }

                    if (isUseAllProperty) {
                        for (String entityId : entityIds) {
                            if (result.containsKey(forwardId)) {
                                result.get(forwardId).put(entityId, Collections.singleton("*"));
                            } else {
                                result.put(forwardId, new HashMap<String, Set<String>>() {{
                                    put(entityId, Collections.singleton("*"));
                                }});
                            }
                        }
                    } else {
                        if (CollectionUtils.isEmpty(thingPropertyIds)) {
                            logger.warn(String.format("数据转发：转发协议ID【%s】相应实体属性列表空", forwardId));
                            continue;
                        }

                        for (String entityId : entityIds) {
                            if (result.containsKey(forwardId)) {
                                // Each entity gets its own HashSet copy, so changing one entity's
                                // set never affects another's.
                                result.get(forwardId).put(entityId, new HashSet<>(thingPropertyIds));
                            } else {
                                List<String> finalThingPropertyIds = thingPropertyIds;
                                result.put(forwardId, new HashMap<String, Set<String>>() {{
                                    put(entityId, new HashSet<>(finalThingPropertyIds));
                                }});
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first name of the form prefix_n (n counting up from the current suffix + 1) that
     * no record uses yet. Examples: "abc" becomes "abc_1", "abc_3" becomes "abc_4" or higher, and
     * "a_b" becomes "ab_1".
     */
    public String copyedByName(RecordSet recordSet, String baseName) {
        // All names are loaded (null filter, limit 1000000) and compared in memory, so the check
        // sees every record that this search returns.
        List<Map<String, Object>> recordList = recordSet.search(null, Arrays.asList("name"), 1000000, 0, "");
        List<String> existingNames = recordList.stream()
                .map(record -> (String) record.get("name"))
                .collect(Collectors.toList());

        // index starts at the current numeric suffix, or at 0 when there is none, and the loop
        // increments it before its first check.
        int index = 0;
        String[] nameParts;
        if (baseName.contains("_")) {
            // String.split drops trailing empty parts, so the last element is the text after the
            // final underscore that is followed by text.
            nameParts = baseName.split("_");
            String lastPart = nameParts[nameParts.length - 1];
            try {
                // Example: "pump_2" gives index 2, so the first candidate is "pump_3". If "pump_3"
                // exists, the next candidate is "pump_4".
                index = Integer.parseInt(lastPart);
            } catch (NumberFormatException ex) {
                // Appending "_0" makes a name without a numeric suffix act like suffix 0, so "abc"
                // yields "abc_1" on the first attempt.
                baseName = baseName + "_0";
                nameParts = baseName.split("_");
            }
        } else {
            baseName = baseName + "_0";
            nameParts = baseName.split("_");
        }

        boolean shouldContinue = true;
        do {
            // The loop always ends, because each pass tries a new index and the list of existing
            // names is finite.
            index++;
            StringBuilder checkNameBuilder = new StringBuilder();
            // Every part except the last is joined with no separator, so underscores inside the
            // prefix are dropped. For example, "x_y_2" yields "xy_3".
            for (int i = 0; i < (nameParts.length - 1); i++) {
                checkNameBuilder.append(nameParts[i]);
            }
            String checkName = checkNameBuilder + "_" + index;
            String finalCheckName = checkName;
            // Name comparison is exact and case-sensitive, so "ABC_1" does not block "abc_1".
            if (!existingNames.stream().anyMatch(name -> name.equals(finalCheckName))) {
                shouldContinue = false;
                baseName = finalCheckName;
            }
        } while (shouldContinue);
        return baseName;
    }

    /**
     * Runs asynchronously after a save. It first creates OPC UA nodes for the matching
     * configurations. If websocket use is enabled, it then adds the entities to each websocket
     * client's subscription state and either resubscribes on an open channel or schedules a new
     * client.
     */
    public void initOpcuaNodesAndWsSubscribe(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter, String eventMode) {
        // The two results start empty, so with no matches the node step is skipped and the
        // websocket step subscribes to an empty entity list.
        Map<String, Map<String, Set<String>>> forward2EntityProperties = new HashMap<>();
        Set<String> allEntityIds = new HashSet<>();
        // The extra event_mode filter makes a working-data call handle only working-data
        // configurations, even though forwardConfigFilter alone would also match alarm ones.
        if ("working_data".equals(eventMode)) {
            // Any mode other than "working_data" is handled as alarm.
            forwardConfigFilter = forwardConfigFilter.and(Filter.equal("event_mode", "working_data"));
            // The map is forwardId to entityId to property ids. A value of {"*"} means every
            // property of the entity.
            forward2EntityProperties = getForwardId2EntityProperty(rs, forwardFilter, forwardConfigFilter);
            if (MapUtils.isNotEmpty(forward2EntityProperties)) {
                //创建opcua的nodes
                addNodesByEntityProperty(rs, forward2EntityProperties);
            }
            if(MapUtils.isNotEmpty(forward2EntityProperties)){
                List<Set<String>> entityIdList = forward2EntityProperties.values().stream().map(Map::keySet).collect(Collectors.toList());
                // LinkedHashSet removes entity ids that appear under several forwards and keeps
                // their first-seen order.
                allEntityIds = entityIdList.stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            }
        } else {
            // 报警事件，不需要获取实体属性，只需要获取实体ID
            forwardConfigFilter = forwardConfigFilter.and(Filter.equal("event_mode", "alarm"));
            // Alarm handling needs only forwardId to entity ids, with no properties, because each
            // entity gets a single alarm_message node.
            Map<String, Set<String>> forward2AlarmEntityIds = getForwardId2EntityIds(rs, forwardFilter, forwardConfigFilter);
            if (MapUtils.isNotEmpty(forward2AlarmEntityIds)) {
                //创建opcua的nodes
                addNodesByEventMode(rs, forward2AlarmEntityIds, "alarm");
            }
            if (MapUtils.isNotEmpty(forward2AlarmEntityIds)) {
                allEntityIds = forward2AlarmEntityIds.values().stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            }
        }

        // The nodes above are created either way. This flag only controls the websocket
        // subscription part.
        if (!OpcuaConstant.USE_WEBSOCKET) {
            logger.info("OpcuaForwardConfig-->initOpcuaNodesAndWsSubscribe 未启用Websocket功能，跳过Websocket订阅");
            return;
        }

        // Every websocket address from iiot_thing_entity gets the same entity list, so each
        // address is subscribed for all entities collected above, not only for its own.
        List<String> AllWsAddress = (List<String>) rs.getMeta().get("iiot_thing_entity").call("getAllWebsocketAddress");
        if (CollectionUtils.isEmpty(AllWsAddress)) {
            logger.error("数据转发：getAllWebsocketAddress未找到任何实体的Websocket地址");
            return;
        }

        // The application name is part of every client id and is the flag passed to the new
        // websocket client.
        String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
        RecordSet netManager = rs.getMeta().get("net_manager");
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");

        for (String ip : AllWsAddress) {
            logger.info("iiot_forwardconfig_opcua-> initOpcuaNodesAndWsSubscribe 准备订阅[{}]", ip);

            // The entity list is the same for every address. Each address gets its own client id,
            // made of the app name and the address.
            List<String> entityIds = new ArrayList<>(allEntityIds);
            // Because the client id depends only on the application and the address, repeated
            // calls for the same address share one entry in the static subscription maps.
            String clientId = appName + "_" + ip;
            // The channel lookup decides between subscribing on an existing connection and
            // scheduling a new client below.
            RecordSet channel = (RecordSet) netManager.call("findClientChannel", appName, clientId);
            if ("working_data".equals(eventMode)) {
                Map<String, Set<String>> entity2Properties = new HashMap<>();  // <entityId,[propertyIds]>
                for (String entityId : entityIds) {
                    // 根据实体ID获取属性ID集合
                    Set<String> properties = getUnionPropertyByEntityId(forward2EntityProperties, entityId);
                    entity2Properties.put(entityId, properties);
                }

                // The map is static, so its contents outlive this call and are shared by every
                // call that runs in the same process.
                if (!WebSocketSubscribe.clientId2EntityIds.containsKey(clientId)) {
                    WebSocketSubscribe.clientId2EntityIds.put(clientId, new HashMap<>());
                }
                Map<String, Set<String>> clientId2EntityIdsMap = WebSocketSubscribe.clientId2EntityIds.get(clientId);
                // Entries are merged into the existing client state, so entities from earlier
                // calls stay subscribed and an entity's existing property set is merged with the
                // union just computed for it. The put below stores the same map instance again.
                for (Map.Entry<String, Set<String>> entityEntry : entity2Properties.entrySet()) {
                    Set<String> mergedProperties = new HashSet<>(entityEntry.getValue());
                    Set<String> existProperties = clientId2EntityIdsMap.get(entityEntry.getKey());
                    if (existProperties != null) {
                        mergedProperties.addAll(existProperties);
                    }
                    clientId2EntityIdsMap.put(entityEntry.getKey(), mergedProperties);
                }
                WebSocketSubscribe.clientId2EntityIds.put(clientId, clientId2EntityIdsMap);

            } else {
                // Alarm subscription state is a flat set of entity ids per client, with no
                // properties.
                if (!WebSocketAlarmSubscribe.clientId2EntityIds.containsKey(clientId)) {
                    WebSocketAlarmSubscribe.clientId2EntityIds.put(clientId, new HashSet<>());
                }

                // 判断以前的实体ID订阅keys里的实体ID订阅是否是all
                Set<String> existEntityIds = WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId);
                // Once a client is subscribed to "all", specific ids are no longer added to it.
                Boolean isSubAll = isSubscribeAll(existEntityIds);
                if (!isSubAll) {
                    // The ids are added to the stored set itself, so they accumulate across calls
                    // for the same client. Repeated ids have no effect.
                    WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId).addAll(entityIds);
                }
            }

            // A channel that exists and holds records counts as connected. Otherwise a new
            // websocket client is scheduled.
            if (!Objects.isNull(channel) && channel.any()) {
                if ("working_data".equals(eventMode)) {
                    Map<String, Object> args = new HashMap<>();
                    args.put("wsClientId", clientId);
                    // The subscription sends the full accumulated state for this client, not only
                    // the entities added in this call.
                    args.put("entityPropertyIds", WebSocketSubscribe.clientId2EntityIds.get(clientId));
                    // Working-data subscriptions are sent with the whole map for the client, as
                    // arguments wsClientId and entityPropertyIds.
                    rs.getMeta().get("iiot_forward_opcua_websocket_subscribe").call("subscribe1", args);
                } else {
                    Map<String, Object> args = new HashMap<>();
                    args.put("wsClientId", clientId);
                    // Unlike the working-data branch, the alarm subscription sends only the entity
                    // ids of this call, not the full accumulated set for the client.
                    args.put("entityIds", new ArrayList<>(entityIds));
                    rs.getMeta().get("iiot_forward_opcua_websocket_alarm_subscribe").call("subscribe1", args);
                }
                logger.info("iiot_forwardconfig_opcua-> initOpcuaNodesAndWsSubscribe 已有连接完成订阅，ip:{}, mode:{}", ip, eventMode);
            } else {
                // resolveIp returns a flag that the address was usable, plus the host and the port
                // taken from it.
                Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                // Addresses that resolveIp rejects are skipped without a log entry.
                if (resolevIpResult.getItem1()) {
                    String ipAddress = resolevIpResult.getItem2();
                    Integer portNumber = resolevIpResult.getItem3();

                    Map<String, Object> args = new HashMap<>();
                    args.put("flag", appName);
                    args.put("ip", ipAddress);
                    // The cast to Object only makes the Integer port fit the map's value type. The
                    // value itself is unchanged.
                    args.put("port", (Object) portNumber);
                    args.put("protocol_type", "ws");
                    args.put("route", "/ws");
                    args.put("clientId", clientId);
                    // Reconnect time is in milliseconds, matching the Long type.
                    args.put("reconnectTime", 5000L);
                    // These settings are passed to net_manager as they are. Their meaning is
                    // decided by startWebSocketClient2Agg.
                    args.put("thread_num", 5);

                    // The callback map names the model and services that handle received messages
                    // and connect and disconnect events for the new client.
                    Map<String, String> callMap = getCallMap();
                    args.put("callBackMap", callMap);

                    // The client is started through the task scheduler as a real-time job with
                    // jobRank 1, so this method returns before the connection exists. The
                    // subscription state stored above stays in the static maps meanwhile.
                    task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }}, args);

                    logger.info("iiot_forwardconfig_opcua-> initOpcuaNodesAndWsSubscribe 开启websocket客户端，ip:{},port:{},clientId:{}", ipAddress, portNumber, clientId);
                }
            }
        }
    }

    /**
     * @Description 根据实体ID获取属性ID集合
     */
    private Set<String> getUnionPropertyByEntityId(Map<String, Map<String, Set<String>>> forward2EntityProperties, String tEntityId) {
        // Unions the property sets of this entity across every forward. If one forward uses {"*"},
        // the "*" is carried into the union.
        Set<String> properties = new HashSet<>();

        // 合并所有转发协议下该实体的属性ID
        for (Map<String, Set<String>> item : forward2EntityProperties.values()) {
            // Every forward's entity map is scanned, so the cost grows with the total number of
            // entity entries, not only with those for tEntityId.
            for (Map.Entry<String, Set<String>> entry : item.entrySet()) {
                String entityId = entry.getKey();
                Set<String> propertyIds = entry.getValue();

                // An entity missing from every forward yields an empty set, which is stored for it
                // in the client state.
                if (entityId.equals(tEntityId)) {
                    properties.addAll(propertyIds);
                }
            }
        }

        return properties;
    }

    /**
     * All three callbacks point at the same processor model, one service each for receive, connect
     * and disconnect. A fresh map is built on each call, so callers can change it.
     */
    private Map<String, String> getCallMap() {
        Map<String, String> callMap = new HashMap<>();
        callMap.put("receive_callback_model", "iiot_opcua_dataservice_websocket_processor");
        callMap.put("receive_callback_service", "onReceive");
        callMap.put("connected_callback_model", "iiot_opcua_dataservice_websocket_processor");
        callMap.put("connected_callback_service", "onClientConnected");
        callMap.put("disconnected_callback_model", "iiot_opcua_dataservice_websocket_processor");
        callMap.put("disconnected_callback_service", "onClientDisconnected");
        return callMap;
    }

    /**
     * Exposes the same callback map as used for new clients. The record set argument is not used.
     */
    public Map<String, String> getOpcuaWsCallMap(RecordSet rs) {
        return getCallMap();
    }


    /**
     * 根据模型属性创建Nodes
     */
    public void addNodesByEntityProperty(RecordSet rs, Map<String, Map<String, Set<String>>> forwardId2EntityProperty) {
        // Node keys are built per forward and sent in one addNodes call per forward.
        RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
        try {
            for (Map.Entry<String, Map<String, Set<String>>> entry : forwardId2EntityProperty.entrySet()) {
                // One node key map per forward. Each key has the form "entityId.customPropertyId"
                // and maps to its data type, for example "e1.temp" -> "Double".
                Map<String, String> keyMap = new HashMap<>();

                String forwardId = entry.getKey();
                for (Map.Entry<String, Set<String>> entityPropertyEntry : entry.getValue().entrySet()) {
                    String entityId = entityPropertyEntry.getKey();
                    Set<String> propertyIds = entityPropertyEntry.getValue();
                    // 获取该实体下的所有属性ID
                    Filter propertyFilter = Filter.equal("entity_id", entityId);
                    // "*" removes the id filter, so every property of the entity becomes a node.
                    // Otherwise only the listed property record ids are searched.
                    if (!propertyIds.contains("*")) {
                        propertyFilter = propertyFilter.and(Filter.in("id", propertyIds));
                    }
                    List<Map<String, Object>> propertyList = null;
                    try {
                        // A failed property search for one entity is logged and that entity is
                        // skipped. The other entities still produce nodes.
                        propertyList = propertyRs.search(propertyFilter, Arrays.asList("custom_property_id", "data_type"), 100000, 0, "");
                    }catch (Exception e){
                        logger.error("opcua转发服务-->propertyRs.search异常",e);
                    }
                    if (CollectionUtils.isEmpty(propertyList)) {
                        continue;
                    }
                    for (Map<String, Object> property : propertyList) {
                        String customPropertyId = MapUtils.getString(property, "custom_property_id");
                        String dataType = MapUtils.getString(property, "data_type");
                        // Keys collide only within one entity, so two properties with the same
                        // custom id collapse into one node, and the later data type wins.
                        keyMap.put(String.format("%s.%s", entityId, customPropertyId), dataType);
                    }
                }
                // addNodes is called even when every entity of the forward was skipped, in which
                // case it gets an empty key map.
                opcuaServerRs.call("addNodes", forwardId, keyMap);
            }
        }catch (Exception e){
            logger.error("opcua转发服务-->addNodesByEntityProperty异常",e);
            logger.info("forwardId2EntityProperty:"+JSON.toJSONString(forwardId2EntityProperty));
        }
    }

    /**
     * 根据事件模式创建Nodes
     */
    @MethodService
    public void addNodesByEventMode(RecordSet rs, Map<String, Set<String>> forward2EntityIds, String event_mode) {
        RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
        // One keyMap per forward, sent with one addNodes call, mirroring addNodesByEntityProperty.
        for (Map.Entry<String, Set<String>> entry : forward2EntityIds.entrySet()) {
            Map<String, String> keyMap = new HashMap<>();

            String forwardId = entry.getKey();
            Set<String> entityIds = entry.getValue();

            // Only "alarm" fills the key map. For any other event_mode, addNodes is still called,
            // with an empty map.
            if ("alarm".equals(event_mode)) {
                // A set that is exactly {"all"} expands to every entity, which can be a large
                // search.
                if (entityIds.size() == 1 && entityIds.contains("all")) {
                    // search_origin runs with an empty Filter and a limit of 10000000, so the
                    // "all" case creates one alarm node for each entity it returns.
                    List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", new Filter(), Arrays.asList("id"), 10000000, 0, null);
                    for (Map<String, Object> entityItem : entityList) {
                        String entityId = entityItem.get("id").toString();
                        // Each alarm node key has the form "entityId.alarm_message", typed as
                        // String.
                        keyMap.put(String.format("%s.%s", entityId, "alarm_message"), "String");
                    }
                } else {
                    // Example: entity ids {e1, e2} give the keys "e1.alarm_message" and
                    // "e2.alarm_message", both typed "String".
                    for (String entityId : entityIds) {
                        keyMap.put(String.format("%s.%s", entityId, "alarm_message"), "String");
                    }
                }
            }
            opcuaServerRs.call("addNodes", forwardId, keyMap);
        }
    }

    @MethodService(description = "获取统计消息")
    public Map<String, Long> getAllStatMsg(RecordSet rs, String configId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Example: configuration id "c1" reads the hash "iiot-dataservice:msg:stat:c1".
        String statRedisKey = String.format("iiot-dataservice:msg:stat:%s", configId);

        // The statistics hash is keyed by configuration id. A missing or empty hash gives zeros.
        // msg_cache is never read, so it is always 0.
        Map<String, String> values = (Map<String, String>) redis.call("hgetAll", statRedisKey);
        Long total = 0L;
        Long success = 0L;
        Long cache = 0L;

        if (values != null) {
            if (values.containsKey("msg_total")) {
                // Long.valueOf throws NumberFormatException on a non-numeric field, and that
                // exception reaches search for every row being decorated.
                total = Long.valueOf(values.get("msg_total"));
            }

            if (values.containsKey("msg_success")) {
                success = Long.valueOf(values.get("msg_success"));
            }
        }

        // The success count is capped at the total, so for example total 5 and success 7 reports
        // 5/5.
        if (success > total) {
            success = total;
        }

        Map<String, Long> result = new HashMap<>();
        result.put("msg_total", total);
        result.put("msg_success", success);
        result.put("msg_cache", cache);

        return result;
    }

    /**
     * 转发配置初始化
     */
    public void initForwardConfig(RecordSet rs, Filter forwardConfigFilter) {
        // Setting the argument on the shared meta also affects later searches through the same
        // meta, such as those in getForwardId2EntityProperty called from the asynchronous setup.
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Raw relation values are requested so that forward_info comes back as an id.
        List<Map<String, Object>> forwardConfigList = rs.search(forwardConfigFilter, Collections.singletonList("*"), 100000, 0, "");
        logger.info(String.format("OPCUA转发服务-->转发配置初始化-->转发配置数量为%s", Objects.isNull(forwardConfigList) ? 0 : forwardConfigList.size()));

        RecordSet forwardRs = rs.getMeta().get("iiot_forward_opcua");
        for (Map<String, Object> forwardConfig : forwardConfigList) {
            // Each configuration is handled in its own try, so one broken row is logged and the
            // others still get their cache rows.
            try {
                String forwardId = MapUtils.getString(forwardConfig, "forward_info");

                // Both the configuration and its forward must be enabled, otherwise no cache row
                // is written. An existing stale cache row is left untouched in that case.
                if ("0".equals(MapUtils.getString(forwardConfig, "is_enable"))) {
                    logger.warn("OPCUA转发服务-->转发配置初始化-->转发配置【{}】已禁用", forwardId);
                    continue;
                }

                // The forward is looked up separately for each configuration. Two configurations
                // on one forward cause two searches.
                List<Map<String, Object>> forwardList = forwardRs.search(Filter.equal("id", forwardId), Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isEmpty(forwardList)) {
                    logger.warn("OPCUA转发服务-->转发配置初始化-->没有找到转发协议【{}】", forwardId);
                    continue;
                }
                Map<String, Object> forward = forwardList.get(0);
                if ("0".equals(MapUtils.getString(forward, "is_enable"))) {
                    logger.warn("OPCUA转发服务-->转发配置初始化-->转发协议【{}】已禁用", forwardId);
                    continue;
                }
                // Only a configuration whose forward was found and is enabled reaches the cache
                // write.
                initForwardConfigCache(rs, forwardConfig, forward);
            } catch (Exception ex) {
                logger.error("OPCUA转发服务-->转发配置初始化-->初始化失败，转发配置信息: {}", JSON.toJSONString(forwardConfig), ex);
            }
        }
    }

    /**
     * 初始化缓存
     *
     * @param forwardConfigMap 转发配置
     * @param forwardMap       转发信息
     */
    private void initForwardConfigCache(RecordSet rs, Map<String, Object> forwardConfigMap, Map<String, Object> forwardMap) {
        String forwardConfigId = MapUtils.getString(forwardConfigMap, "id");

        Map<String, Object> cacheMap = new HashMap<>();

        // forward_id in the cache is what handlerMatchMessage later uses to choose the OPC UA
        // server to write to.
        cacheMap.put("forward_id", forwardConfigMap.get("forward_info"));
        cacheMap.put("forward_name", forwardMap.get("name"));

        cacheMap.put("forward_config_id", forwardConfigMap.get("id"));
        cacheMap.put("name", forwardConfigMap.get("name"));
        cacheMap.put("model_id", forwardConfigMap.get("thing_model_id"));

        // 模型下的实体
        cacheMap.put("use_all_entity", forwardConfigMap.get("use_all_entity"));
        // thing_entity_property_ids is only copied when thing_entity_ids is present.
        if (forwardConfigMap.get("thing_entity_ids") != null) {
            // Example: '[{"id":"e1"},{"id":"e2"}]' is stored as entity_ids ["e1", "e2"]. With
            // use_all_entity set, the matchers ignore entity_ids.
            if (forwardConfigMap.get("thing_entity_ids") instanceof String) {
                JSONArray idJsonArray = JSON.parseArray((String)forwardConfigMap.get("thing_entity_ids"));
                List<Map<String, Object>> entityIdMap= idJsonArray.toJavaObject(List.class);
                List<String> thing_entity_ids = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                cacheMap.put("entity_ids", thing_entity_ids);
            } else if (forwardConfigMap.get("thing_entity_ids") instanceof List) {
                List<String> thing_entity_ids = (List<String>) forwardConfigMap.get("thing_entity_ids");
                cacheMap.put("entity_ids", thing_entity_ids);
            }

            // The list is copied as it is, so its "entityId|propertyId" entries reach the matcher
            // without translation.
            cacheMap.put("thing_entity_property_ids", MapUtils.getObject(forwardConfigMap, "thing_entity_property_ids"));
        }
        // The message formatting settings are copied verbatim, so the cache row holds everything
        // needed to format a message without reading the configuration again.
        cacheMap.put("dispatcher_config", forwardConfigMap.get("dispatcher_config"));
        cacheMap.put("event_mode", forwardConfigMap.get("event_mode"));
        cacheMap.put("message_format", forwardConfigMap.get("message_format"));
        cacheMap.put("message_format_type", forwardConfigMap.get("message_format_type"));
        cacheMap.put("terminator", forwardConfigMap.get("terminator"));
        cacheMap.put("variable_flag", forwardConfigMap.get("variable_flag"));
        cacheMap.put("kv_separator", forwardConfigMap.get("kv_separator"));
        cacheMap.put("data_binding", forwardConfigMap.get("data_binding"));
        cacheMap.put("expression", forwardConfigMap.get("expression"));

        Object isUseAllProperties = forwardConfigMap.get("use_all_properties");
        // A null use_all_properties is cached as true, the same default that the matchers apply.
        if (Objects.isNull(isUseAllProperties)) {
            cacheMap.put("use_all_properties", true);
        } else {
            cacheMap.put("use_all_properties", isUseAllProperties);
        }

        // thing_property_ids中存储的是设备属性id，需要转换为自定义属性id
        List<String> thingPropertyIds = new ArrayList<>();
        Object oThingPropertyIds = forwardConfigMap.get("thing_property_ids");
        if (!Objects.isNull(oThingPropertyIds)) {
            if (oThingPropertyIds instanceof String) {
                JSONArray idJsonArray = JSON.parseArray((String)oThingPropertyIds);
                List<Map<String, Object>> propertyIdMap= idJsonArray.toJavaObject(List.class);
                thingPropertyIds = propertyIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            } else if(oThingPropertyIds instanceof List) {
                thingPropertyIds = (List<String>) oThingPropertyIds;
            }
        }

        // The cache stores custom property ids, the keys that reported data uses, not record ids.
        // With no selection, the previous cache value is kept on update.
        if (CollectionUtils.isNotEmpty(thingPropertyIds)) {
            // Property record ids are turned into custom_property_id values with one search,
            // limited to 100000 properties.
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            CommonUtils.setToken(propertyRs);
            List<Map<String, Object>> propertyList = propertyRs.search(
                    Filter.in("id", thingPropertyIds), Arrays.asList("id", "custom_property_id"), 100000, 0, "");

            // Example: record ids [r1, r2] whose custom ids are "temp" and "press" give ["temp",
            // "press"]. Order follows the search result, and ids that match no property are
            // dropped.
            List<String> customPropertyIds = propertyList.stream().map(u -> (String) u.get("custom_property_id")).collect(Collectors.toList());
            cacheMap.put("thing_custom_property_ids", customPropertyIds);
        }

        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        // Updates the single cache row for this configuration if one exists, otherwise creates it.
        RecordSet forwardConfigCache = forwardConfigCacheRs.find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
        if (forwardConfigCache != null && forwardConfigCache.any()) {
            // On update, only the keys in cacheMap change. Fields not put above, such as
            // thing_custom_property_ids with no selection, keep their previous values.
            forwardConfigCache.update(cacheMap);
        } else {
            forwardConfigCacheRs.create(cacheMap);
        }
    }

    /**
     * 根据上报数据，配对转发配置
     *
     * @param entityId    实体ID
     * @param propertyIds 属性ID集合
     */
    public RecordSet matchingConfigByReportData(RecordSet rs, String entityId, List<String> propertyIds) {
        // Returns the enabled working-data configurations whose cache matches this entity and at
        // least one of the reported property ids, or null if none match.
        Set<String> configIds = new HashSet<>();

        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");

        // The model is taken from the reporting entity, so only configurations of that entity's
        // model are considered.
        String modelId = (String) configCacheRs.call("getModelId", entityId);
        // Only the cache is searched, so disabled configurations, whose cache rows stopUsing
        // removed, cannot match. Up to 10000 cache rows are read.
        List<Map<String, Object>> forwardConfigCacheList = configCacheRs.search(Filter.AND(
                Filter.equal("model_id", modelId),
                Filter.equal("event_mode", "working_data")), Arrays.asList("use_all_entity", "entity_ids", "use_all_properties", "thing_custom_property_ids", "thing_entity_property_ids", "forward_config_id"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigCacheList)) {
            return null;
        }

        for (Map<String, Object> forwardConfigCache : forwardConfigCacheList) {
            // A missing use_all_entity counts as false and a missing use_all_properties counts as
            // true, the same defaults as getForwardId2EntityProperty.
            boolean isUseAllEntity = MapUtils.getBooleanValue(forwardConfigCache, "use_all_entity");
            boolean isUseAllProperties = MapUtils.getBooleanValue(forwardConfigCache, "use_all_properties", true);
            if (isUseAllEntity) {
                if (isUseAllProperties) {
                    // With all entities and all properties, any report from an entity of the model
                    // matches, whatever properties it carries.
                    configIds.add(MapUtils.getString(forwardConfigCache, "forward_config_id"));
                } else {
                    List<String> mergedPropertyIds = new ArrayList<>();

                    List<String> selectedPropertyIds = (List<String>) MapUtils.getObject(forwardConfigCache, "thing_custom_property_ids");
                    // A use_all_properties of false with no model-level selection gives null here;
                    // no model-level IDs are added then.
                    if (selectedPropertyIds != null) {
                        mergedPropertyIds.addAll(selectedPropertyIds);
                    }

                    List<String> selectedEntityPropertyIds = (List<String>) MapUtils.getObject(forwardConfigCache, "thing_entity_property_ids");
                    // Entries of thing_entity_property_ids have the form "entityId|propertyId".
                    // Only entries for this entity are kept, with the prefix removed, so "e1|p9"
                    // becomes "p9".
                    List<String> entityPropertyIds = selectedEntityPropertyIds.stream().filter(e -> e.startsWith(entityId + "|")).map(e -> e.substring(e.indexOf("|") + 1)).collect(Collectors.toList());
                    mergedPropertyIds.addAll(entityPropertyIds);

                    if (CollectionUtils.isEmpty(mergedPropertyIds)) {
                        continue;
                    }

                    // Example: the entity e1 reports [p2, p9], the cache has
                    // thing_custom_property_ids [p1] and thing_entity_property_ids ["e1|p9",
                    // "e2|p3"]. The merged list is [p1, p9], p9 matches, and the configuration is
                    // added once.
                    for (String propertyId : propertyIds) {
                        if (mergedPropertyIds.contains(propertyId)) {
                            configIds.add(MapUtils.getString(forwardConfigCache, "forward_config_id"));
                            break;
                        }
                    }
                }
            } else {
                List<String> selectedEntityIds = (List<String>) MapUtils.getObject(forwardConfigCache, "entity_ids");
                // With explicit entities, an entity not in entity_ids skips the configuration
                // before its properties are checked.
                if (CollectionUtils.isEmpty(selectedEntityIds) || !selectedEntityIds.contains(entityId)) {
                    continue;
                }

                if (isUseAllProperties) {
                    configIds.add(MapUtils.getString(forwardConfigCache, "forward_config_id"));
                } else {
                    List<String> mergedPropertyIds = new ArrayList<>();

                    List<String> selectedPropertyIds = (List<String>) MapUtils.getObject(forwardConfigCache, "thing_custom_property_ids");
                    if (selectedPropertyIds != null) {
                        mergedPropertyIds.addAll(selectedPropertyIds);
                    }

                    List<String> selectedEntityPropertyIds = (List<String>) MapUtils.getObject(forwardConfigCache, "thing_entity_property_ids");
                    List<String> entityPropertyIds = selectedEntityPropertyIds.stream().filter(e -> e.startsWith(entityId + "|")).map(e -> e.substring(e.indexOf("|") + 1)).collect(Collectors.toList());
                    mergedPropertyIds.addAll(entityPropertyIds);

                    if (CollectionUtils.isEmpty(mergedPropertyIds)) {
                        continue;
                    }

                    for (String propertyId : propertyIds) {
                        if (mergedPropertyIds.contains(propertyId)) {
                            configIds.add(MapUtils.getString(forwardConfigCache, "forward_config_id"));
                            break;
                        }
                    }
                }
            }
        }

        if (CollectionUtils.isEmpty(configIds)) {
            return null;
        }
        // The returned record set holds the matched configuration ids. handlerMatchMessage reads
        // them through getIds.
        return rs.browse(configIds);
    }

    /**
     * 根据事件模式（工况数据、报警事件），配对转发配置
     *
     * @param entityIds 实体ID
     */
    public RecordSet matchingConfigByEventMode(RecordSet rs, List<String> entityIds, String eventMode) {
        // An empty or null entity list returns null, the same as when nothing matches.
        if (CollectionUtils.isEmpty(entityIds)) {
            return null;
        }
        Set<String> config_ids = new HashSet<>();

        // 根据实体ID查询对应的缓存配置
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        // Every configuration for the model that lists any of the given entities is matched.
        // Because the whole list is checked each time, the per-entity loop only varies the model.
        for (String entityId : entityIds) {
            // getModelId is called once for each entity in the list. Entities of the same model
            // repeat the same search.
            String modelId = (String) configCacheRs.call("getModelId", entityId);
            Filter filter = Filter.equal("model_id", modelId).and(Filter.equal("event_mode", eventMode));
            // Both model and event_mode must match. Up to 10000 cache rows are returned per
            // entity.
            RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
            if (!Objects.isNull(configRs) && configRs.any()) {
                // 判断实体是否匹配
                for (RecordSet config : configRs) {
                    Boolean use_all = config.getBoolean("use_all_entity");
                    // A null use_all_entity in the cache would throw when unboxed.
                    if (use_all) {
                        config_ids.add(config.getStr("forward_config_id"));
                    } else {
                        List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                        if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                            continue;
                        }
                        // Example: entityIds [e1, e2] and a cache entity_ids [e2, e5] match
                        // through e2. The set keeps each configuration id once, however many
                        // entities match.
                        for (String choose_entity_id : choose_entity_ids) {
                            if (!entityIds.contains(choose_entity_id)) {
                                continue;
                            }
                            config_ids.add(config.getStr("forward_config_id"));
                        }
                    }
                }
            }
        }

        if (config_ids.size() == 0) {
            return null;
        }
        // The ids come back as one record set, with the order given by the set.
        return rs.browse(config_ids);
    }

    /**
     * 处理匹配到的上报数据
     */
    public boolean handlerMatchMessage(RecordSet rs, String event_mode, Object message) {
        // rs holds the matched configuration ids. Each one is written to its own forward.
        if (Objects.isNull(rs) || rs.getIds() == null) {
            logger.warn("转发服务-->opcua转发配置处理上报数据失败，rs参数异常 [{},{}]", event_mode, message);
            return false;
        }

        // event_mode decides how message is read below, so a blank mode cannot be handled.
        if (StringUtils.isBlank(event_mode)) {
            logger.warn("转发服务-->处理匹配到的上报参数event_mode不能为空");
            return false;
        }
        if (Objects.isNull(message)) {
            return false;
        }
        // Each matched configuration writes to its own forward, so a message matched by two
        // configurations is written twice, once per forward.
        for (String forwardConfigId : rs.getIds()) {
            // The cache row supplies the forward id, so a configuration without a cache row is
            // skipped with a warning.
            RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache").find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
            if (Objects.isNull(configCacheRs) || !configCacheRs.any()) {
                logger.warn("转发服务-->OPCUA转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", forwardConfigId);
                continue;
            }

            String forwardId = configCacheRs.getStr("forward_id");
            List<String> keys = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            if ("working_data".equals(event_mode)) {
                // The message must be a Message2. Each entry of data.models gives an entity id and
                // its property map ps.
                for (Entity2 model : ((Message2) message).data.models) {
                    String entityId = model.id;
                    // Only the inner maps of ps are read. The outer keys are not part of the node
                    // key; the inner field names are.
                    Collection<LinkedHashMap<String, Object>> valueMapList = model.ps.values();
                    for (LinkedHashMap<String, Object> valuesMap : valueMapList) {
                        for (Map.Entry<String, Object> entry : valuesMap.entrySet()) {
                            // The "qs" field is left out. Every other field of each property
                            // becomes its own node, for example "e1.temp".
                            if (!"qs".equals(entry.getKey())) {
                                // Example: for entity e1, ps {p1: {temp: 21, qs: 0}} yields the
                                // key "e1.temp" with the value 21, and qs is dropped.
                                String key = String.format("%s.%s", entityId, entry.getKey());
                                Object value = entry.getValue();
                                keys.add(key);
                                values.add(value);
                            }
                        }
                    }
                }
            } else {
                // For alarms, data.value carries the whole alarm record as a JSON string.
                String value = ((Message2) message).data.value;
                // The alarm value is a JSON string. Its entity_id selects the node, and the whole
                // string is written as the value.
                Map<String, Object> alarmData = JSONObject.parseObject(value);
                String key = String.format("%s.%s", alarmData.get("entity_id"), "alarm_message");
                keys.add(key);
                values.add(value);
            }

            RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
            // 如果是报警事件，需要格式化一下
            if ("alarm".equals(event_mode)) {
                // There is exactly one alarm value, the original JSON string added above.
                String originAlarmMsg = (String) values.get(0);
                // For alarms, getSendMsg returns the string unchanged in a one-element list, so
                // the node receives the raw alarm JSON.
                List<String> finalMsg = this.getSendMsg(rs, forwardConfigId, event_mode, originAlarmMsg);
                opcuaServerRs.call("writeData", forwardId, keys, finalMsg);
            } else {    // 工况数据
                // Working-data values are written unformatted, with keys and values in matching
                // order.
                opcuaServerRs.call("writeData", forwardId, keys, values);
            }
        }

        return true;
    }

    /**
     * @Description 获取转发协议ID与实体ID集合的映射
     */
    @MethodService
    public Map<String, Set<String>> getForwardId2EntityIds(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter) {
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        Map<String, Set<String>> forward2EntityIds = new HashMap<>();

        // Forward ids come from the forward filter. Configurations are then kept only when their
        // forward_info is among these ids.
        List<Map<String, Object>> forwardMapList = rs.getMeta().get("iiot_forward_opcua").search(forwardFilter, Collections.singletonList("id"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardMapList)) {
            return forward2EntityIds;
        }
        List<String> forwardIds = forwardMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());

        // 获取转发配置信息，主要获取use_all_entity和thing_entity_ids属性
        List<Map<String, Object>> configMapList = rs.search(forwardConfigFilter, Collections.singletonList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(configMapList)) {
            return forward2EntityIds;
        }

        for (Map<String, Object> configMap : configMapList) {
            String forwardId = (String) configMap.get("forward_info");
            if (!forwardIds.contains(forwardId)) {
                continue;
            }

            // The value is cast directly, so it must already be a Boolean.
            Boolean useAllEntity = (Boolean) configMap.get("use_all_entity");
            // 实体IDs
            List<String> thingEntityIds = null;
            // A null use_all_entity would throw when unboxed. A model with no entities leaves an
            // empty set for the forward.
            if (useAllEntity) {
                String thingModelId = (String) configMap.get("thing_model_id");
                List<Map<String, Object>> entityMapList = entityRs.search(Filter.equal("model_id", thingModelId), Collections.singletonList("id"), 10000, 0, "");
                if (CollectionUtils.isNotEmpty(entityMapList)) {
                    thingEntityIds = entityMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                }
            } else {
                // Example: '[{"id":"e1"}]' gives ["e1"]. A value that is neither a String nor null
                // is cast to List.
                if(configMap.get("thing_entity_ids") instanceof String) {
                    JSONArray idJsonArray = JSON.parseArray((String)configMap.get("thing_entity_ids"));
                    List<Map<String, Object>> entityIdMap= idJsonArray.toJavaObject(List.class);
                    thingEntityIds = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                }else {
                    thingEntityIds = (List<String>) configMap.get("thing_entity_ids");
                }
            }

            // Every matching forward gets an entry, even one with no entities, so callers can call
            // get without a null check.
            if (!forward2EntityIds.containsKey(forwardId)) {
                forward2EntityIds.put(forwardId, new HashSet<>());
            }

            if (CollectionUtils.isNotEmpty(thingEntityIds)) {
                // Unlike getForwardId2EntityProperty, entity ids from several configurations of
                // one forward are merged. Configurations with [e1, e2] and [e2, e3] give {e1, e2,
                // e3}.
                forward2EntityIds.get(forwardId).addAll(thingEntityIds);
            }
        }

        return forward2EntityIds;
    }

    @MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        // Exactly one configuration must be selected, because the filters below use rs.getId().
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new IllegalArgumentException("参数异常，请选择要启用的转发配置");
        }

        // 更新rs的DB数据为启用状态
        rs.callSuper(OpcuaForwardConfig.class, "update", new HashMap<String, Object>() {{
            put("is_enable", "1");
        }});
        // The flag change is committed before initForwardConfig searches for enabled rows.
        rs.getMeta().flush();
        rs.getMeta().commit();

        // 初始化rs的缓存
        Filter forwardFilter = Filter.equal("is_enable", "1");
        Filter forwardConfigFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("id", rs.getId()));
        // The cache row is rebuilt with the now enabled flag. If the forward itself is disabled,
        // initForwardConfig writes no cache row.
        initForwardConfig(rs, forwardConfigFilter);
        // event_mode is read back so that the asynchronous setup builds the right kind of nodes
        // and subscriptions.
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("event_mode"), 1, 0, null);
        if(CollectionUtils.isEmpty(valuesList)){
            return true;
        }
        String eventMode = (String) valuesList.get(0).get("event_mode");
        rs.callAsync("initOpcuaNodesAndWsSubscribe", forwardFilter, forwardConfigFilter, eventMode);

        // 发布该转发配置到规则引擎
        String idStr = StringUtils.join(rs.getIds(), ",");
        // A started configuration is announced as "add", the same action that create uses.
        publishForwardRuleEngine(rs, "iiot_forwardconfig_opcua", "add", idStr);

        return true;
    }

    @MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        // Exactly one configuration must be selected, because the cache lookup below uses
        // rs.getId().
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new IllegalArgumentException("参数异常，请选择要停用的转发配置");
        }

        // 更新rs的DB数据为停用状态
        rs.callSuper(OpcuaForwardConfig.class, "update", new HashMap<String, Object>() {{
            // This calls the super update, so the overridden update and its node setup do not run,
            // and no flush or commit follows here.
            put("is_enable", "0");
        }});

        // 清除转发配置缓存
        RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        // Only the cache row is removed. OPC UA nodes and websocket subscriptions are not touched.
        List<Map<String, Object>> mapList = cacheRs.search(Filter.equal("forward_config_id", rs.getId()), Collections.singletonList("id"), 1, 0, "");
        // At most one cache row exists per configuration, so only the first search result is
        // deleted.
        if (CollectionUtils.isNotEmpty(mapList)) {
            String cacheId = (String)mapList.get(0).get("id");
            cacheRs.browse(cacheId).delete();
        }

        // 发布该转发配置到规则引擎
        String idStr = StringUtils.join(rs.getIds(), ",");
        // A stop is published as "delete", so listeners drop the configuration as they do after a
        // real delete.
        publishForwardRuleEngine(rs, "iiot_forwardconfig_opcua", "delete", idStr);

        return true;
    }

    /**
     * @Description 获取最终转发消息内容
     */
    public List<String> getSendMsg(RecordSet rs, String forwardConfigId, String event_mode, Object message) {
        // A blank mode returns null, so handlerMatchMessage would then pass null as the values for
        // writeData.
        if (StringUtils.isBlank(event_mode)) {
            logger.warn("数据服务-->获取最终转发消息内容参数event_mode不能为空");
            return null;
        }
        if ("working_data".equals(event_mode)) {
            // Working data goes through the message transfer model bound to this configuration.
            return this.getReportSendMsg(rs, forwardConfigId, message);
        } else if ("alarm".equals(event_mode)) {
            // Alarm messages are passed through unchanged as a single-element list.
            return Collections.singletonList(message.toString());
        }

        // Any mode other than working_data or alarm returns null.
        return null;
    }

    private List<String> getReportSendMsg(RecordSet rs, String forwardConfigId, Object message) {
        // entityId--->propertyId-->key-->value
        // entityId--->propertyId-->_propertyId-->xxx
        // entityId--->propertyId-->_propertyName-->xxx
        // entityId--->propertyId-->value-->xxx
        // entityId--->propertyId-->ts-->xxx
        Map<String, Map<String, Map<String, Object>>> entities = (Map<String, Map<String, Map<String, Object>>>) message;
        // A transfer model is required. Without one, the call fails instead of sending raw data.
        RecordSet transfer = rs.getMeta().get("iiot_messagetransfer_model").find(Filter.equal("bus_id", forwardConfigId), 1, 0, null);
        if (transfer == null || !transfer.any()) {
            throw new AppException("找不到转发配置的消息协转模型");
        }

        String message_format = transfer.getStr("message_format");
        if (StringUtils.isBlank(message_format)) {
            // A blank format sends the entity map as one JSON string.
            return Arrays.asList(JSONHelper.toJSONString(entities));
        }

        // getReadyDataInfo returns the slots that the template needs, with null values still to be
        // filled in below.
        Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) transfer.call("getReadyDataInfo", entities);
        if (MapUtils.isNotEmpty(dataMap)) {
            /*
             * 补全dataMap中值为null的本地属性
             * _propertyId: 属性ID
             * _propertyName: 属性名称
             * value: 属性值（根据propertyId获取）
             * */
            for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
                String entity_id = data.getKey();
                for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
                    String property_id = property.getKey();
                    List<Map<String, Object>> valueList = null;
                    for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Slots that already hold a value are left alone. Only null slots are
                        // looked up.
                        if (!Objects.isNull(value)) {
                            continue;
                        }

                        // Only null slots are filled. The real-time data is fetched at most once
                        // per property, and only when a slot other than _propertyId is null.
                        if ("_propertyId".equals(key)) { // 设置propertyId
                            // _propertyId is filled from the property map key, with no database
                            // call.
                            value = property_id;
                        } else {
                            if (Objects.isNull(valueList)) {
                                // searchRealData is asked for one entity and one property, and
                                // only its first row is used for value and _propertyName.
                                valueList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entity_id), Arrays.asList(property_id));
                            }
                            if (Objects.isNull(valueList) || valueList.isEmpty()) {
                                continue;
                            }

                            // Keys other than value and _propertyName, such as ts, keep their null
                            // value, because value stays null and the check below skips the write.
                            if ("value".equals(key)) { // 设置value
                                value = valueList.get(0).get("value");
                            } else if ("_propertyName".equals(key)) { // 设置propertyName
                                value = valueList.get(0).get("name");
                            }
                        }

                        if (value != null) {
                            // setValue writes into the map that getReadyDataInfo returned, so the
                            // completed dataMap goes to transfer.
                            entry.setValue(value);
                        }
                    }
                }
            }
        }


        // transfer turns the completed data map into the final message strings, one list element
        // per message.
        return (List<String>) transfer.call("transfer", dataMap);
    }

    /**
     * Replaces each $key$ placeholder with the value's text, or with an empty string for null.
     * Example: "Alarm $alarm_name$ on $entity_id$" with alarm_name High and entity_id e1 becomes
     * "Alarm High on e1".
     */
    private static String formatMessage(String messageFormat, Map<String, Object> alarmMessage) {
        for (Map.Entry<String, Object> entry : alarmMessage.entrySet()) {
            // The key is put into the regex unquoted, so keys containing regex metacharacters may
            // fail. Such errors are logged and that key is skipped.
            String pattern = "\\$" + entry.getKey() + "\\$";
            String checkPattern = String.format("$%s$", entry.getKey());
            logger.debug("pattern:" + pattern);
            // The plain contains check runs first, so the regex replacement happens only for keys
            // that actually appear in the format.
            if (messageFormat.contains(checkPattern)) {
                logger.debug("messageFormat.contains(pattern):true");
                try {
                    // replaceAll treats $ and backslash in the replacement text as group syntax,
                    // so a value containing them can also throw. The catch below logs that case
                    // and keeps the format unchanged for that key.
                    messageFormat = messageFormat.replaceAll(pattern, entry.getValue() != null ? entry.getValue().toString() : "");
                } catch (Exception e) {
                    logger.error(String.format("iiot_forwardconfig_opcua formatMessage异常，entry.getValue()：%s", entry.getValue()), e);
                }
            }
        }
        return messageFormat;
    }

    @MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfigForAdd(RecordSet rs, String modelId, Filter property_filter, List<String> entityIds) {
        // A blank model id is rejected at once. An unknown model id returns null instead of a
        // config.
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("【模型ID】不能为空");
        }

        // Only name and description of the model are used, both for the ModelInfo.
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        List<Map<String, Object>> modelMapList = modelRs.search(Filter.equal("id", modelId),
                Arrays.asList("name", "description"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelMapList)) {
            return null;
        }
        Map<String, Object> modelMap = modelMapList.get(0);
        String mName = MapUtils.getString(modelMap, "name");
        String mDescription = MapUtils.getString(modelMap, "description");

        // take out entityid binding data
        String entityIdDbName = null;
        Set<String> propertyDbNames = null; // 维表名称
        Map<String, String> propertyId2DbName = new HashMap<>();     // 物模型属性与dbName映射
        // data_binding maps a dimension table name to a list whose first element's "local" names
        // the bound property. The table bound to "entityId$" is the one for the entity id.
        if (rs != null && rs.any()) {
            // Example: data_binding {dim_e: [{local: "entityId$"}], dim_t: [{local: "p1"}]} gives
            // entityIdDbName "dim_e" and maps p1 to "dim_t", so property p1 gains the field
            // "dim_t.value$".
            HashMap<String, List<LinkedHashMap<String, String>>> dataBinding = (HashMap<String, List<LinkedHashMap<String, String>>>) rs.getObject("data_binding");
            if (dataBinding != null) {
                propertyDbNames = new HashSet<>(dataBinding.keySet());
                // entityid 绑定数据表
                Map.Entry<String, List<LinkedHashMap<String, String>>> entityIdKV = dataBinding.entrySet().stream().filter(p -> "entityId$".equals(p.getValue().get(0).get("local"))).findFirst().orElse(null);
                if (entityIdKV != null) {
                    entityIdDbName = entityIdKV.getKey();
                    propertyDbNames.remove(entityIdDbName);
                }
                // 物模型属性绑定数据表
                for (Map.Entry<String, List<LinkedHashMap<String, String>>> dataBindingEntry : dataBinding.entrySet()) {
                    String dbName = dataBindingEntry.getKey();
                    List<LinkedHashMap<String, String>> value = dataBindingEntry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        // The entity id binding also enters this map, under the key "entityId$",
                        // since each entry is processed the same way.
                        String localPropertyId = value.get(0).get("local");
                        propertyId2DbName.put(localPropertyId, dbName);
                    }
                }
            }
        }

        // The property list is wrapped in an array but used only through index 0.
        List<ModelProperty>[] properties = new List[]{getProgramProperties(rs, modelId, property_filter)};

        if (MapUtils.isNotEmpty(propertyId2DbName)) {
            for (Map.Entry<String, String> entry : propertyId2DbName.entrySet()) {
                String propertyId = entry.getKey();
                String dbName = entry.getValue();

                // A new map replaces the property's field map, so the map that
                // getProgramProperties returned is not changed in place.
                for (ModelProperty property : properties[0]) {
                    if (propertyId.equals(property.id)) {
                        Map<String, String> proMap = new HashMap<>();
                        proMap.putAll(property.properties);
                        // Each bound property gets an extra selectable field "dbName.value$".
                        proMap.put(String.format("%s.value$", dbName), "属性维表值");
                        property.properties = proMap;
                    }
                }
            }
        }

        // 实体ID属性
        ModelProperty entity = new ModelProperty();
        entity.name = "实体ID";
        entity.id = "entityId$";
        entity.display_name = "实体ID";
        entity.description = "实体ID";
        entity.properties = new HashMap<String, String>();
        if (StringUtils.isNotBlank(entityIdDbName)) {
            entity.properties.put(String.format("%s.value$", entityIdDbName), "实体ID维表值");
        }

        // The four wildcard elements follow the model's own properties in the list.
        addWildCardProperties(properties[0]);

        ProgramConfig config = new ProgramConfig();

        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = mName;
        modelInfo.display_name = mName;
        modelInfo.description = mDescription;
        modelInfo.properties = properties[0];
        // Entity and alarm placeholders are fixed maps and do not depend on the model.
        modelInfo.entities = getEntityProgram();
        modelInfo.alarms = getAlarmProgram();

        config.models.add(modelInfo);

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");

        List<Map<String, Object>> entityMapList;
        // An empty entityIds argument means every entity of the model. Otherwise only the listed
        // entities are described.
        if (CollectionUtils.isEmpty(entityIds)) {
            entityMapList = entityRs.search(Filter.equal("model_id", modelId),
                    Arrays.asList("id", "name", "description"), 0, 0, "");
        } else {
            entityMapList = entityRs.search(Filter.in("id", entityIds),
                    Arrays.asList("id", "name", "description"), 0, 0, "");
        }

        if (CollectionUtils.isNotEmpty(entityMapList)) {
            // entityIds is replaced with the ids actually found, so ids that match no entity are
            // dropped before properties are searched.
            entityIds = entityMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            // Only properties with status "1" are listed, and each is shown by its
            // custom_property_id, the id used in reported data.
            List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) propertyRs.call("search_original",
                    Filter.in("entity_id", entityIds).and(Filter.equal("status", "1")),
                    Arrays.asList("entity_id", "custom_property_id", "name", "description"), 0, 0, "");
            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                // Entity ids must be unique, otherwise toMap throws.
                Map<String, Map<String, Object>> entityId2EntityMap = entityMapList.stream().collect(Collectors.toMap(m -> MapUtils.getString(m, "id"), m -> m));
                // groupingBy builds entity id to its property rows, so each entity's properties
                // are found without another search.
                Map<String, List<Map<String, Object>>> entityId2PropertyMap = propertyMapList.stream().collect(Collectors.groupingBy(m -> MapUtils.getString(m, "entity_id")));

                // Entities with no properties still get an EntityInfo with an empty property list.
                for (Map.Entry<String, Map<String, Object>> entry : entityId2EntityMap.entrySet()) {
                    String entityId = entry.getKey();
                    EntityInfo entityInfo = new EntityInfo();
                    entityInfo.name = MapUtils.getString(entry.getValue(), "name");
                    entityInfo.display_name = MapUtils.getString(entry.getValue(), "name");
                    entityInfo.description = MapUtils.getString(entry.getValue(), "description");

                    List<EntityProperty> entityProperties = new ArrayList<>();
                    if (entityId2PropertyMap.get(entityId) != null) {
                        for (Map<String, Object> propertyMap : entityId2PropertyMap.get(entityId)) {
                            EntityProperty entityProperty = new EntityProperty();
                            entityProperty.id = MapUtils.getString(propertyMap, "custom_property_id");
                            entityProperty.name = MapUtils.getString(propertyMap, "name");
                            entityProperty.display_name = MapUtils.getString(propertyMap, "name");
                            entityProperty.description = MapUtils.getString(propertyMap, "description");

                            // Each entity property offers the same four tag fields: value,
                            // timestamp, quality stamp and property id.
                            entityProperty.properties.add(getTagValuePropertyMap());

                            entityProperties.add(entityProperty);
                        }
                    }

                    entityInfo.properties = entityProperties;
                    config.entities.add(entityInfo);
                }
            }
        }

        return config;
    }

    @MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfig(RecordSet rs,String modelId,Filter property_filter) {
        if(StringUtils.isBlank(modelId)){
            throw new AppException("【模型ID】不能为空");
        }

        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        List<Map<String, Object>> modelMapList = modelRs.search(Filter.equal("id", modelId),
                                                                Arrays.asList("name", "description"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelMapList)) {
            return null;
        }
        Map<String, Object> modelMap = modelMapList.get(0);
        String mName = MapUtils.getString(modelMap, "name");
        String mDescription = MapUtils.getString(modelMap, "description");

        // take out entityid binding data
        String entityIdDbName = null;
        Set<String> propertyDbNames = null; // 维表名称
        Map<String, String> propertyId2DbName = new HashMap<>();     // 物模型属性与dbName映射
        if(rs != null && rs.any()){
            HashMap<String, List<LinkedHashMap<String, String>>> dataBinding = (HashMap<String, List<LinkedHashMap<String, String>>>) rs.getObject("data_binding");
            if(dataBinding != null){
                propertyDbNames = new HashSet<>(dataBinding.keySet());
                // entityid 绑定数据表
                Map.Entry<String, List<LinkedHashMap<String, String>>> entityIdKV = dataBinding.entrySet().stream().filter(p->"entityId$".equals(p.getValue().get(0).get("local"))).findFirst().orElse(null);
                if(entityIdKV != null){
                    entityIdDbName = entityIdKV.getKey();
                    propertyDbNames.remove(entityIdDbName);
                }
                // 物模型属性绑定数据表
                for (Map.Entry<String, List<LinkedHashMap<String, String>>> dataBindingEntry : dataBinding.entrySet()) {
                    String dbName = dataBindingEntry.getKey();
                    List<LinkedHashMap<String, String>> value = dataBindingEntry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        String localPropertyId = value.get(0).get("local");
                        propertyId2DbName.put(localPropertyId, dbName);
                    }
                }
            }
        }

        // The property filter is passed through, so the caller controls which model properties
        // appear.
        List<ModelProperty> properties = getProgramProperties(rs,modelId,property_filter);

        if(MapUtils.isNotEmpty(propertyId2DbName)) {
            for(Map.Entry<String, String> entry:propertyId2DbName.entrySet()){
                String propertyId = entry.getKey();
                String dbName = entry.getValue();

                for(ModelProperty property:properties){
                    if(propertyId.equals(property.id)){
                        Map<String, String> proMap = new HashMap<>();
                        proMap.putAll(property.properties);
                        proMap.put(String.format("%s.value$", dbName), "属性维表值");
                        property.properties = proMap;
                    }
                }
            }
        }

        // 实体ID属性
        ModelProperty entity = new ModelProperty();
        entity.name = "实体ID";
        entity.id = "entityId$";
        entity.display_name = "实体ID";
        entity.description = "实体ID";
        entity.properties = new HashMap<String,String>(){{
            put("value$","当前值");
        }};
        if(StringUtils.isNotBlank(entityIdDbName)) entity.properties.put(String.format("%s.value$", entityIdDbName), "实体ID维表值");
        // Wildcards are added after the data-binding fields are applied, so they never gain a
        // "dbName.value$" field.
        addWildCardProperties(properties);

        ProgramConfig config = new ProgramConfig();

        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = mName;
        modelInfo.display_name = mName;
        modelInfo.description = mDescription;
        modelInfo.properties = properties;
        modelInfo.entities = getEntityProgram();
        modelInfo.alarms = getAlarmProgram();
        config.models.add(modelInfo);

        // The configuration id comes from rs, so rs must hold a saved configuration. Only the
        // first id is used.
        List<String> forwardConfigIds = Arrays.asList(rs.getIds());
        if(CollectionUtils.isEmpty(forwardConfigIds)){
            throw new AppException("转发配置ID不能为空");
        }
        String forwardConfigId = forwardConfigIds.get(0);

        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        // The cache row decides the entity selection, so a configuration without a cache row, such
        // as a stopped one, ends in an AppException.
        List<Map<String, Object>> forwardConfigCacheList = forwardConfigCacheRs.search(
                Filter.equal("forward_config_id", forwardConfigId), Arrays.asList("type", "use_all_entity", "entity_ids"), 1, 0, "");
        if(CollectionUtils.isEmpty(forwardConfigCacheList)){
            throw new AppException(String.format("未查找到转发配置【%s】信息", forwardConfigId));
        }
        Map<String, Object> forwardConfigCache = forwardConfigCacheList.get(0);

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");

        List<Map<String, Object>> entityMapList = null;
        // A missing use_all_entity counts as false, so entity_ids from the cache is used.
        boolean isUseAllEntity = MapUtils.getBooleanValue(forwardConfigCache, "use_all_entity");
        if(isUseAllEntity) {
            entityMapList = entityRs.search(Filter.equal("model_id", modelId),
                    Arrays.asList("id", "name", "description"), 0, 0, "");
        } else {
            // A cache row without entity_ids throws here.
            List<String> entityIds =  new ArrayList<>((List<String>) MapUtils.getObject(forwardConfigCache, "entity_ids"));
            entityMapList = entityRs.search(Filter.in("id", entityIds),
                                                    Arrays.asList("id", "name", "description"), 0, 0, "");
        }

        if(CollectionUtils.isNotEmpty(entityMapList)) {
            List<String> entityIds = entityMapList.stream().map(m->MapUtils.getString(m, "id")).collect(Collectors.toList());
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            // Unlike getProgramConfigForAdd, properties of every status are listed.
            List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>)propertyRs.call("search_original",
                                            Filter.in("entity_id", entityIds),
                                            Arrays.asList("entity_id", "custom_property_id","name", "description"), 0, 0, "");
            if(CollectionUtils.isNotEmpty(propertyMapList)) {
                // Entity ids must be unique here too, or toMap throws.
                Map<String, Map<String, Object>> entityId2EntityMap = entityMapList.stream().collect(Collectors.toMap(m -> MapUtils.getString(m, "id"), m -> m));
                Map<String, List<Map<String, Object>>> entityId2PropertyMap = propertyMapList.stream().collect(Collectors.groupingBy(m -> MapUtils.getString(m, "entity_id")));

                for(Map.Entry<String, Map<String, Object>> entry:entityId2EntityMap.entrySet()) {
                    String entityId = entry.getKey();
                    EntityInfo entityInfo = new EntityInfo();
                    entityInfo.name = MapUtils.getString(entry.getValue(), "name");
                    entityInfo.display_name = MapUtils.getString(entry.getValue(), "name");
                    entityInfo.description = MapUtils.getString(entry.getValue(), "description");

                    List<EntityProperty> entityProperties = new ArrayList<>();
                    if(entityId2PropertyMap.get(entityId) != null) {
                        for (Map<String, Object> propertyMap : entityId2PropertyMap.get(entityId)) {
                            EntityProperty entityProperty = new EntityProperty();
                            entityProperty.id = MapUtils.getString(propertyMap, "custom_property_id");
                            entityProperty.name = MapUtils.getString(propertyMap, "name");
                            entityProperty.display_name = MapUtils.getString(propertyMap, "name");
                            entityProperty.description = MapUtils.getString(propertyMap, "description");

                            entityProperty.properties.add(getTagValuePropertyMap());

                            entityProperties.add(entityProperty);
                        }
                    }

                    entityInfo.properties = entityProperties;
                    config.entities.add(entityInfo);
                }
            }
        }

        return config;
    }

    /**
     * Placeholder names end with "$". The returned map is new on each call, so entities never
     * share it.
     */
    private Map<String, String> getTagValuePropertyMap() {
        return new HashMap<String,String>() {{
            put("value$","当前值");
            put("ts$","时间戳");
            put("qs$","质量戳");
            put("propertyId$","属性ID");
        }};
    }

    @MethodService(description = "获取模型的属性")
    public List<ModelProperty> getProgramProperties(RecordSet rs, String modelId, Filter property_filter) {
        // A blank model id returns null, not an empty list.
        if(StringUtils.isBlank(modelId)) {
            return null;
        }
        List<ModelProperty> result = new ArrayList<>();

        // The model's properties come from iiot_thing_property's getDataServiceProgramProperties,
        // with property_filter passed on as given.
        List<Map<String, Object>> propertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("getDataServiceProgramProperties", modelId, property_filter);
        // A null result from the property call would throw. Each item must have non-null name, id,
        // display_name and description.
        for (Map<String, Object> propertyItem : propertyList) {
            // Each item becomes a ModelProperty built in an anonymous subclass's initializer
            // block. The properties map is used as returned, without a copy.
            result.add(new ModelProperty() {{
                name = propertyItem.get("name").toString();
                id = propertyItem.get("id").toString();
                display_name = propertyItem.get("display_name").toString();
                description = propertyItem.get("description").toString();
                properties = (Map<String, String>) propertyItem.get("properties");
            }});
        }

        return result;
    }

    /**
     * Adds the four wildcard elements whose ids start with "#". They stand for per-property
     * placeholders rather than one fixed property.
     */
    private void addWildCardProperties(List<ModelProperty> properties) {
        // Each wildcard has an empty field map, so it offers no sub-fields in the catalogue.
        ModelProperty entity1 = new ModelProperty();
        entity1.name = "属性ID";
        entity1.id = "#_propertyId$";
        entity1.display_name = "属性ID";
        entity1.description = "属性ID";
        entity1.properties = new HashMap<>();
        properties.add(entity1);

        ModelProperty entity2 = new ModelProperty();
        entity2.name = "属性名称";
        entity2.id = "#_propertyName$";
        entity2.display_name = "属性名称";
        entity2.description = "属性名称";
        entity2.properties = new HashMap<>();
        properties.add(entity2);

        ModelProperty entity3 = new ModelProperty();
        entity3.name = "实时值";
        entity3.id = "#value$";
        entity3.display_name = "实时值";
        entity3.description = "实时值";
        entity3.properties = new HashMap<>();
        properties.add(entity3);

        ModelProperty entity4 = new ModelProperty();
        entity4.name = "时间戳";
        entity4.id = "#ts$";
        entity4.display_name = "时间戳";
        entity4.description = "时间戳";
        entity4.properties = new HashMap<>();
        properties.add(entity4);
    }

    /**
     * Fourteen alarm fields, each mapped to its $name$ placeholder. LinkedHashMap keeps them in
     * the listed order.
     */
    private Map<String, Object> getAlarmProgram() {
        Map<String, Object> result = new LinkedHashMap<>();

        result.put("触发时间", "$trigger_time$");
        result.put("解除时间", "$relieve_time$");
        result.put("报警名称", "$alarm_name$");
        result.put("报警ID", "$alarm_id$");
        result.put("报警级别", "$alarm_type$");
        result.put("同时上报的属性", "$attribute_value$");
        result.put("同时上报的属性初始值", "$initial_attribute_value$");
        result.put("报警原因", "$alarm_reason$");
        result.put("解决方案", "$solution$");
        result.put("标签", "$label$");
        result.put("初次触发时间", "$initial_trigger_time$");
        result.put("确认时间", "$confirmation_time$");
        result.put("报警状态", "$state$");
        result.put("实体ID", "$entity_id$");

        return result;
    }

    /**
     * Eight entity fields, each mapped to its $name$ placeholder, in the listed order.
     */
    private Map<String, Object> getEntityProgram() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("物标识", "$mark$");
        result.put("标签", "$entity_label$");
        result.put("型号", "$model_number$");
        result.put("厂商", "$manufacturer$");
        result.put("分组", "$group$");
        result.put("所属项目", "$project$");
        result.put("描述", "$description$");
        result.put("认证标识", "$conn_account$");

        return result;
    }

    /**
     * True only for the exact set {"all"}. A null set counts as not subscribing to all.
     */
    private Boolean isSubscribeAll(Set<String> entityIds) {
        if (entityIds == null) {
            return false;
        }

        // Example: {"all"} gives true, while {"all", "e1"} gives false, so a mixed set still
        // receives specific ids.
        if (entityIds.size() == 1 && entityIds.contains("all")) {
            return true;
        }

        return false;
    }
}
