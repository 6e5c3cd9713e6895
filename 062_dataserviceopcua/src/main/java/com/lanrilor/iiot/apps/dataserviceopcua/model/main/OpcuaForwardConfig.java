/*
 * Stores OPC UA forwarding configurations and drives their runtime effects. Each record links a
 * forwarding protocol record (forward_info) to a thing model, a choice of entities and properties,
 * an event mode (working data or alarm) and message formatting settings. create, update and
 * startUsing save and commit the record, rebuild its row in iiot_forwardconfig_opcua_cache through
 * initForwardConfig, then call initOpcuaNodesAndWsSubscribe asynchronously. That call registers
 * OPC UA nodes on iiot_forward_opcua_server and starts or reuses websocket clients whose
 * subscriptions live in the static maps of WebSocketSubscribe and WebSocketAlarmSubscribe. At
 * runtime the matchingConfig* methods read the cache rows to pick configs for an entity, and
 * handlerMatchMessage writes "entityId.key" values to the OPC UA server; delete and stopUsing
 * remove cache rows so matching no longer finds the config.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.dataserviceopcua.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceopcua.common.DataServiceOpcuaConstant;
import com.lanrilor.iiot.apps.dataserviceopcua.common.IpHelper;
import com.lanrilor.iiot.apps.dataserviceopcua.common.JSONHelper;
import com.lanrilor.iiot.apps.dataserviceopcua.common.ModelUtil;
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
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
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
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OPCUA转发配置
 */
@Model(name = "iiot_forwardconfig_opcua",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "OPCUA转发配置")
public class OpcuaForwardConfig extends BaseModel {
    /**
     * Must be non-blank, unique, and made only of CJK ideographs and word characters (letters,
     * digits, underscore); copyedByName builds copy names by appending "_N" to this value.
     */
    @Property(displayName = "转发配置名称", dataType = DataType.STRING, length = 128)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.Unique
    @Validate.NotBlank
    private String name;

    /**
     * Free-text tag list of up to 2560 characters; it is copied by forwardConfigCopy but is not
     * put into the cache row.
     */
    @Property(displayName = "标签", dataType = DataType.STRING, length = 2560)
    private String label;

    @Property(displayName = "描述", dataType = DataType.STRING, length = 500)
    private String desc;

    /**
     * Kept as the string "1" or "0"; create, update and startUsing filter on "1", and
     * initForwardConfig skips any row whose value is "0".
     */
    @Property(displayName = "启用状态", defaultValue = "1")
    @Selection(values = {@Option(label = "启用", value = "1"), @Option(label = "停用", value = "0")})
    private String is_enable;

    /**
     * Not stored; search fills it per row from the Redis counters read by getAllStatMsg, and only
     * when the caller asks for it.
     */
    @Property(displayName = "订阅消息总数", dataType = DataType.LONG, store = false)
    private Long msg_total;

    /**
     * Not stored; getAllStatMsg caps it at msg_total before search puts it into a row.
     */
    @Property(displayName = "转发消息总数", dataType = DataType.LONG, store = false)
    private Long msg_success;

    /**
     * Not stored; getAllStatMsg reports 0 for it in every case.
     */
    @Property(displayName = "缓存消息总数", dataType = DataType.LONG, store = false)
    private Long msg_cache;

    /**
     * Not stored; fixed protocol key shown with the record through its default value.
     */
    @Property(displayName = "协议类型key", dataType = DataType.STRING, store = false, defaultValue = "opcua")
    private String type_key;

    @Property(displayName = "协议类型名称", dataType = DataType.STRING, store = false, defaultValue = "OPCUA")
    private String type_value;

    /**
     * Many-to-one link to the forwarding protocol; search rows carry its id, which is matched
     * against protocol ids in getForwardId2EntityProperty and getForwardId2EntityIds and saved as
     * forward_id in the cache row.
     */
    @ManyToOne(displayName = "opcua转发协议", cascade = CascadeType.DELETE)
    @JoinColumn(name = "forward_id", referencedProperty = "id")
    @Validate.NotBlank
    private OpcuaForward forward_info;

    /**
     * Only the option "direct" is offered; the value is copied unchanged into the cache row.
     */
    @Property(displayName = "发送方式设置", defaultValue = "direct")
    @Selection(values = @Option(label = "上报即转发", value = "direct"))
    private String dispatcher_config;


    /**
     * Used to list every entity of the model when use_all_entity is true, and saved as model_id in
     * the cache row, where the matchingConfig* methods look it up.
     */
    @Property(displayName = "关联物模型")
    @Validate.NotBlank
    private String thing_model_id;

    /**
     * When true, the entity list comes from all entities of thing_model_id and thing_entity_ids is
     * ignored when nodes and subscriptions are built.
     */
    @Validate.NotBlank
    @Property(displayName = "应用全实体")
    private Boolean use_all_entity;

    /**
     * Read either as a list of ids or as a JSON string of objects that each carry an "id" key;
     * both forms are accepted wherever this field is read.
     */
    @Property(displayName = "需要监听的设备实体ID集合", dataType = DataType.LIST, length = 1000000)
    private List<String> thing_entity_ids;

    /**
     * Selects the branch taken in initOpcuaNodesAndWsSubscribe, matchingConfigByEventMode,
     * handlerMatchMessage and getSendMsg; values other than "working_data" take the alarm branch
     * in initOpcuaNodesAndWsSubscribe.
     */
    @Property(displayName = "转发事件类型", defaultValue = "working_data")
    @Selection(values = {@Option(label = "工况数据", value = "working_data"), @Option(label = "报警事件", value = "alarm")})
    private String event_mode;

    /**
     * For alarms this text is the template whose "$key$" placeholders formatMessage replaces with
     * values from the alarm JSON.
     */
    @Property(displayName = "消息格式", dataType = DataType.TEXT)
    private String message_format;

    /**
     * One of json, xml or custom; the code here only copies it into the cache row.
     */
    @Property(displayName = "消息格式类型", defaultValue = "json")
    @Selection(values = {@Option(label = "json", value = "json"), @Option(label = "xml", value = "xml"), @Option(label = "custom", value = "custom")})
    private String message_format_type;

    /**
     * Copied into the cache row; no code in this class reads it after that.
     */
    @Property(displayName = "终止符", defaultValue = "%")
    private String terminator;

    @Property(displayName = "变量标识符", defaultValue = "$", dataType = DataType.STRING)
    private String variable_flag;

    @Property(displayName = "键值对分隔符", defaultValue = ":", dataType = DataType.STRING)
    private String kv_separator;

    //数据关联 {"key": [{"local": "要转发的值", "remote": "客户端的节点"},...],...}
    @Property(displayName = "数据关联", dataType = DataType.MAP)
    private String data_binding;

    //表达式 {"转发属性名称": "表达式"}
    @Property(displayName = "表达式", dataType = DataType.MAP)
    private String expression;

    /**
     * When true every property of a chosen entity counts as "*"; a missing value is treated as
     * true both in the cache row and by the readers of this field.
     */
    @Validate.NotBlank
    @Property(displayName = "应用全属性",defaultValue = "false")
    private Boolean use_all_properties;

    /**
     * Model property ids; initForwardConfigCache turns them into custom_property_id values, which
     * matchingConfigByReportData compares with reported property ids.
     */
    @Property(displayName = "需要监听的实体的模型属性ID集合", dataType = DataType.LIST,defaultValue="[]", length = 1000000)
    private List<String> thing_property_ids;

    /**
     * Entries of the form "entityId|propertyId"; matchingConfigByReportData keeps the part after
     * "|" for entries that start with the reported entity's id.
     */
    @Property(displayName = "需要监听的实体的实体属性ID集合", dataType = DataType.LIST, defaultValue = "[]",length = 1000000)
    private List<String> thing_entity_property_ids;

    private static final Logger logger = LoggerFactory.getLogger(OpcuaForwardConfig.class);


    /**
     * Runs the inherited search, then adds the three unstored counters to each row, but only if
     * the caller asked for at least one of them, since each row costs one Redis read; properties
     * must not be null.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(OpcuaForwardConfig.class, "search", filter, properties, limit, offset, order);
        if (result != null && (properties.contains("msg_total") || properties.contains("msg_success") || properties.contains("msg_cache"))) {
            for (Map<String, Object> resultItem : result) {
                // Each row must contain "id", because the Redis key of its counters is built from
                // the config id.
                Map<String, Long> statResult = this.getAllStatMsg(rs, resultItem.get("id").toString());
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

    /**
     * The record is created, flushed and committed before the cache and node setup run, so the
     * searches in initForwardConfig and in the async call see the new row.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet createResult = (RecordSet) rs.callSuper(OpcuaForwardConfig.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        // forwardFilter selects every enabled protocol, while forwardConfigFilter narrows the
        // configs to the one just created and only if it is enabled.
        Filter forwardFilter = Filter.equal("is_enable", "1");
        Filter forwardConfigFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("id", createResult.getId()));
        this.initForwardConfig(rs, forwardConfigFilter);

        // The event mode is taken from the first values map only.
        String eventMode = (String) valuesList.get(0).get("event_mode");
        // Node creation and websocket subscription run asynchronously, so a slow or unreachable
        // websocket endpoint does not hold up the create request.
        rs.callAsync("initOpcuaNodesAndWsSubscribe", forwardFilter, forwardConfigFilter, eventMode);

        return createResult;
    }

    /**
     * Mirrors create: save, flush and commit, then rebuild the cache row and set up nodes and
     * subscriptions for this record if it is enabled.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        RecordSet updateResult = (RecordSet) rs.callSuper(OpcuaForwardConfig.class , "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        Filter forwardFilter = Filter.equal("is_enable", "1");
        Filter forwardConfigFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("id", rs.getId()));
        this.initForwardConfig(rs, forwardConfigFilter);

        // The event mode is read back from the stored row because values may not contain it; if
        // the row is not found, the async setup is skipped and the update result is still
        // returned.
        List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("event_mode"), 1, 0, null);
        if (CollectionUtils.isEmpty(valuesList)) {
            return updateResult ;
        }
        String eventMode = (String) valuesList.get(0).get("event_mode");

        rs.callAsync("initOpcuaNodesAndWsSubscribe", forwardFilter, forwardConfigFilter, eventMode);

        return updateResult ;
    }

    /**
     * Before the rows go, removes OPC UA nodes for entities that only the deleted configs use.
     * Example: deleted configs of a protocol cover {A, B} and the other configs of it cover {B,
     * C}; only A's nodes are removed.
     */
    public boolean delete(RecordSet rs) {
        for(RecordSet r : rs ){
            String forwardId = r.getStr("forward_info") ;
            // The config filter takes every id in the deleted set, so deleted configs that share a
            // protocol are counted together; no event mode filter applies, so alarm and
            // working-data configs both count.
            Map<String, Set<String>> currentEntityMap = this.getForwardId2EntityIds(rs, Filter.equal("id",forwardId), Filter.in("id",rs.getIds())) ;
            Map<String, Set<String>> otherEntityMap = this.getForwardId2EntityIds(rs, Filter.equal("id",forwardId), Filter.notIn("id",rs.getIds())) ;

            Set<String> entityIds = currentEntityMap.get(forwardId);
            Set<String> otherEntityIds = otherEntityMap.get(forwardId);
            // A config whose protocol yields no entities needs no node removal.
            if(CollectionUtils.isEmpty(entityIds)){
                continue;
            }
            Set<String> deleteKeys = new HashSet<>(entityIds);
            if(CollectionUtils.isNotEmpty(otherEntityIds)){
                deleteKeys.removeAll(otherEntityIds);
            }
            //删除仅由待删除配置引用的实体节点
            if(CollectionUtils.isNotEmpty(deleteKeys)){
                // deleteNodes receives the protocol id and the entity ids whose nodes are to go.
                rs.getMeta().get("iiot_forward_opcua_server",new String[0]).call("deleteNodes",forwardId,deleteKeys);
            }
        }
        // The rows are deleted and committed before the cache rows are removed.
        boolean result = (boolean) rs.callSuper(OpcuaForwardConfig.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        //更新缓存
        RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        // Every cache row found among the deleted configs is removed.
        List<Map<String, Object>> mapList = cacheRs.search(Filter.in("forward_config_id", rs.getIds()), Collections.singletonList("id"), 10000, 0, "");
        if (CollectionUtils.isNotEmpty(mapList)) {
            for (Map<String, Object> mapEntry : mapList) {
                String cacheId = (String) mapEntry.get("id");
                cacheRs.browse(cacheId).delete();
            }
        }
        return result ;
    }

    /**
     * Requires exactly one record. It reads the listed stored fields with useDisplayForModel set
     * to false, gives the copy the next free numbered name and saves it with rs.create.
     */
    @MethodService(description = "转发配置复制")
    public RecordSet forwardConfigCopy(RecordSet rs){
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("RecordSet参数异常，请检查");
        }

        // These are the copied fields. "name" is listed twice.
        List<String> searchProperties = Arrays.asList("name",
                 "label",
                 "desc",
                 "is_enable",
                 "name",
                "dispatcher_config",
                 "thing_model_id",
                "use_all_entity",
                "thing_entity_ids",
                "event_mode",
                 "forward_info",
                 "message_format",
                 "message_format_type",
                 "terminator",
                "variable_flag",
                "kv_separator",
                 "data_binding",
                 "expression",
                 "use_all_properties",
                 "thing_property_ids",
                 "thing_entity_property_ids");

        rs.getMeta().addArgument("useDisplayForModel",false);
        List<Map<String, Object>> searchMapList = rs.search(Filter.equal("id",rs.getId()),searchProperties,1,0,"");
        if (CollectionUtils.isEmpty(searchMapList)) {
            throw new AppException(String.format("未找到id为【%s】的mqtt转发配置信息",rs.getId()));
        }
        Map<String, Object> map = searchMapList.get(0);
        // Example: copying "Pump" gives "Pump_1" if that name is free, otherwise "Pump_2" and so
        // on.
        String newName = this.copyedByName(rs,(String) map.get("name"));
        map.put("name",newName);
        // The source id is dropped so the map does not carry the id of the record being copied.
        map.remove("id");
        return rs.create(map);
    }

    /**
     * 根据转发配置筛选条件获取转发协议ID-> Map<实体ID,Set<属性ID>>
     *
     * @param rs
     * @param forwardFilter
     * @param forwardConfigFilter
     * @return
     */
    public Map<String, Map<String, Set<String>>> getForwardId2EntityProperty(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter) {
        // Builds protocol id → entity id → property ids. A "*" property marks "all properties".
        // Every protocol row is compared with every config row, and a later config of the same
        // protocol replaces, rather than merges with, the set of an entity it shares with an
        // earlier one.
        Map<String, Map<String, Set<String>>> result = new HashMap<>();
        RecordSet forwardRs = rs.getMeta().get("iiot_forward_opcua");
        // Returns an empty map, not null, when no protocol or config matches; callers test it with
        // MapUtils.isNotEmpty.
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
                String forwardInfoId = MapUtils.getString(forwardConfig, "forward_info");
                if (forwardInfoId.equals(forwardId)) {
                    // 是否使用全实体
                    boolean isUseAllEntity = MapUtils.getBooleanValue(forwardConfig, "use_all_entity");
                    // 是否使用全属性
                    boolean isUseAllProperty = MapUtils.getBooleanValue(forwardConfig, "use_all_properties", true);
                    List<String> thingPropertyIds = new ArrayList<>();
                    Object oThingPropertyIds = forwardConfig.get("thing_property_ids");
                    if (! Objects.isNull(oThingPropertyIds)){
                        // JSON string form, for example '[{"id":"p1"},{"id":"p2"}]', becomes the
                        // list [p1, p2].
                        if (oThingPropertyIds instanceof String) {
                            JSONArray idJsonArray = JSON.parseArray((String) oThingPropertyIds);
                            List<Map<String, Object>> propertyIdMap = idJsonArray.toJavaObject(List.class);
                            thingPropertyIds = propertyIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                        } else if (oThingPropertyIds instanceof List) {
                            thingPropertyIds = (List<String>) oThingPropertyIds;
                        }
                    }

                    if (isUseAllEntity) {
                        String thingModelId = MapUtils.getString(forwardConfig, "thing_model_id");
                        List<Map<String, Object>> entityList = thingEntityRs.search(Filter.equal("model_id", thingModelId),
                                Arrays.asList("id", "name"), 10000, 0, "");
                        if (CollectionUtils.isEmpty(entityList)) {
                            logger.warn(String.format("数据转发：转发协议ID【%s】相应实体列表空,modelId:%s", forwardId, thingModelId));
                            // Skips only this config; other configs of the same protocol are still
                            // processed.
                            continue;
                        }
                        if (isUseAllProperty) {
                            for (Map<String, Object> entity : entityList) {
                                String entityId = MapUtils.getString(entity, "id");
                                if (result.containsKey(forwardId)) {
                                    // "*" stands for every property of the entity;
                                    // getUnionPropertyByEntityId carries it into the websocket
                                    // subscription map.
                                    result.get(forwardId).put(entityId, Collections.singleton("*"));
                                } else {
                                    // A protocol's inner map is created on first use, holding this
                                    // first entity.
                                    result.put(forwardId, new HashMap<String, Set<String>>() {{
                                        put(entityId, Collections.singleton("*"));
                                    }});
                                }
                            }
                        } else {
                            // A config that selects neither all properties nor any property ids
                            // contributes nothing.
                            if(CollectionUtils.isEmpty(thingPropertyIds)) {
                                logger.warn(String.format("数据转发：转发协议ID【%s】相应实体属性列表空", forwardId));
                                continue;
                            }
                            for (Map<String, Object> entity : entityList) {
                                String entityId = MapUtils.getString(entity, "id");
                                if (result.containsKey(forwardId)) {
                                    result.get(forwardId).put(entityId, new HashSet<>(thingPropertyIds));
                                } else {
                                    // The anonymous initializer can only capture an effectively
                                    // final variable, hence the copy.
                                    List<String> finalThingPropertyIds = thingPropertyIds;
                                    result.put(forwardId, new HashMap<String, Set<String>>() {{
                                        put(entityId, new HashSet<>(finalThingPropertyIds));
                                    }});
                                }
                            }
                        }
                    } else {
                        // Explicit entity selection: ids come from thing_entity_ids in either list
                        // or JSON-string form.
                        List<String> entityIds = new ArrayList<>();
                        Object oThingEntityIds = MapUtils.getObject(forwardConfig, "thing_entity_ids");
                        if (! Objects.isNull(oThingEntityIds)){
                            if (oThingEntityIds instanceof String) {
                                JSONArray idJsonArray = JSON.parseArray((String) oThingEntityIds);
                                List<Map<String, Object>> entityIdMap = idJsonArray.toJavaObject(List.class);
                                entityIds = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                            } else if (oThingEntityIds instanceof List) {
                                entityIds = (List<String>) oThingEntityIds;
                            }
                        }

                        // A config with no selected entities is skipped with a warning.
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
                            if(CollectionUtils.isEmpty(thingPropertyIds)) {
                                logger.warn(String.format("数据转发：转发协议ID【%s】相应实体属性列表空", forwardId));
                                continue;
                            }
                            for (String entityId : entityIds) {
                                if (result.containsKey(forwardId)) {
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
        }
        return result;
    }

    /**
     * Returns the first unused name of the form prefix_N, checked against every stored name (up to
     * 1,000,000). If baseName ends with "_digits", counting continues after that number; otherwise
     * "_0" is appended so counting starts at 1.
     */
    public String copyedByName(RecordSet recordSet,String baseName){

        List<Map<String ,Object>> recordList = recordSet.search(null,Arrays.asList("name"),1_000_000,0,"");
        List<String> existingNames = recordList.stream().map(record -> (String) record.get("name")).collect(Collectors.toList());
        int index = 0;
        String[] nameParts;
        // Example "Line_3": the last part parses to 3, the parts are [Line, 3], and the candidates
        // are "Line_4", "Line_5"… until one is free.
        if (baseName.contains("_")) {
            nameParts = baseName.split("_");
            String lastPart = nameParts[nameParts.length - 1];
            try {
                index = Integer.parseInt(lastPart);
            } catch (NumberFormatException ex) {
                // Example "Line_A": "A" is not a number, so the name becomes "Line_A_0" and the
                // candidates start at "Line_A_1".
                baseName = baseName + "_0";
                nameParts = baseName.split("_");
            }
        } else {
            baseName = baseName + "_0";
            nameParts = baseName.split("_");
        }
        boolean shouldContinue = true;
        do {
            index++;
            StringBuilder checkNameBuilder = new StringBuilder();
            // All parts but the last are joined again with "_", so names with several underscores
            // keep their inner parts.
            for (int i = 0; i < nameParts.length - 1; i++) {
                if (i > 0) {
                    checkNameBuilder.append("_");
                }
                checkNameBuilder.append(nameParts[i]);
            }
            String checkName = checkNameBuilder + "_" + index;
            String finalCheckName = checkName;
            // Each candidate is checked by a linear scan of the loaded names.
            if(!existingNames.stream().anyMatch(name -> name.equals(finalCheckName))){
                shouldContinue = false;
                baseName = finalCheckName;
            }
        }while (shouldContinue);
        return baseName;
    }

    /**
     * 根据转发配置初始化OPCUA节点并订阅websocket
     *
     * @param rs
     * @param forwardFilter
     * @param forwardConfigFilter
     * @param eventMode
     */
    public void initOpcuaNodesAndWsSubscribe(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter, String eventMode) {
        // Runs in three phases: derive the protocol → entity mapping for the event mode, register
        // OPC UA nodes for it, then group the entities by websocket IP. For each IP it records the
        // subscription in the static maps and either starts a client or sends a subscribe job to
        // the existing one.
        Map<String, Map<String, Set<String>>> forward2EntityProperties = new HashMap<>();
        Set<String> allEntityIds = new HashSet<>();

        if ("working_data".equals(eventMode)) {
            // The config filter is narrowed to the event mode, so only configs of that mode feed
            // the nodes and subscriptions.
            forwardConfigFilter = forwardConfigFilter.and(Filter.equal("event_mode", "working_data"));
            // 转发协议ID -> Map<实体ID, Set<属性ID>>
            forward2EntityProperties = this.getForwardId2EntityProperty(rs, forwardFilter, forwardConfigFilter);

            // 根据转发协议ID -> Map<实体ID, Set<属性ID>> 添加OPCUA节点
            if(MapUtils.isNotEmpty(forward2EntityProperties)){
                this.addNodesByEntityProperty(rs, forward2EntityProperties);
            }
            if(MapUtils.isNotEmpty(forward2EntityProperties)){
                // The entity ids of every protocol are merged into one set that keeps first-seen
                // order and drops duplicates.
                List<Set<String>> entityIdList = forward2EntityProperties.values().stream().map(Map::keySet).collect(Collectors.toList());
                allEntityIds =entityIdList.stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            }
        } else {
            forwardConfigFilter = forwardConfigFilter.and(Filter.equal("event_mode", "alarm"));
            // 根据转发协议筛选条件，获取每个转发协议的订阅实体ID列表
            Map<String, Set<String>> forward2AlarmEntityIds = this.getForwardId2EntityIds(rs, forwardFilter, forwardConfigFilter);
            if(MapUtils.isNotEmpty(forward2AlarmEntityIds)){
                this.addNodesByEventMode(rs, forward2AlarmEntityIds, "alarm");
            }
            if(MapUtils.isNotEmpty(forward2AlarmEntityIds)){
                // An "all" marker from a config stays in this set as a plain id; isSubscribeAll
                // tests for it below.
                allEntityIds = forward2AlarmEntityIds.values().stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
            }
        }

        Map<String, Set<String>> ip2EntityIds = null;
        if ("working_data".equals(eventMode)) {
            // getIpAddressByIds groups the entity ids by the websocket address serving them, as
            // Map<ip, Set<entity id>>.
            ip2EntityIds = (Map<String, Set<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", allEntityIds, "websocket");
        } else {
            // Only a set that holds exactly "all" counts as subscribe-all.
            Boolean isSubAll = isSubscribeAll(allEntityIds);
            if (isSubAll) {
                // websocket所有的服务
                Map<String, String> allServices = (Map<String, String>) rs.getMeta().get("iiot_thing_entity").call("getAllIpAddress", "websocket");
                ip2EntityIds = new HashMap<>();
                if (allServices != null && allServices.size() > 0) {
                    for (String key : allServices.keySet()) {
                        String ip = allServices.get(key);
                        // All addresses share the one set instance.
                        ip2EntityIds.put(ip, allEntityIds);
                    }
                }
            } else {
                // 根据实体ID获取该实体所属的ws客户端IP地址,Map<ip, Set<entity_id>>
                ip2EntityIds = (Map<String, Set<String>>) rs.getMeta().get("iiot_thing_entity").call("getIpAddressByIds", allEntityIds, "websocket");
            }
        }

        // websocket 客户端启动并订阅
        if (MapUtils.isNotEmpty(ip2EntityIds)) {
            String appName = DataServiceOpcuaConstant.CURRENT_APP_NAME;
            RecordSet netManager = rs.getMeta().get("net_manager");
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            for (Map.Entry<String, Set<String>> ipEntrySet : ip2EntityIds.entrySet()) {
                String ip = ipEntrySet.getKey();

                List<String> entityIds = null;
                // The called services return untyped maps, so a value may arrive as a List at run
                // time; any other collection is copied into a new list.
                if (ipEntrySet.getValue() instanceof List) {
                    entityIds = (List<String>) ipEntrySet.getValue();
                } else {
                    entityIds = new ArrayList<>(ipEntrySet.getValue());
                }

                // One websocket client per application and address key; the same id is used to
                // find a channel, start a client and key the static subscription maps.
                String clientId = appName + "_"  + ip;
                RecordSet channel = (RecordSet) netManager.call("findClientChannel", appName, clientId);

                if ("working_data".equals(eventMode)) {
                    //订阅该客户端所需的实体ID、实体属性ID列表
                    Map<String, Set<String>> entity2Properties = new HashMap<>();
                    for (String entityId : entityIds) {
                        // 合并该实体在各转发协议下的属性ID，应用全属性则包含"*"
                        Set<String> properties = this.getUnionPropertyByEntityId(forward2EntityProperties, entityId);
                        entity2Properties.put(entityId, properties);
                    }

                    // The static map outlives this call, so a client's entry is created once and
                    // then merged into by later calls.
                    if(!WebSocketSubscribe.clientId2EntityIds.containsKey(clientId)){
                        WebSocketSubscribe.clientId2EntityIds.put(clientId,new HashMap<>());
                    }
                    Map<String, Set<String>> clientId2EntityIdsMap = WebSocketSubscribe.clientId2EntityIds.get(clientId);
                    // The property set of an entity already present is merged with the union just
                    // computed for it.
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
                    // Alarm subscriptions per client are plain entity id sets kept in a separate
                    // static map.
                    if(!WebSocketAlarmSubscribe.clientId2EntityIds.containsKey(clientId)){
                        WebSocketAlarmSubscribe.clientId2EntityIds.put(clientId,new HashSet<>());
                    }

                    //订阅该客户端所需的实体ID列表
                    Set<String> existEntityIds = WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId);
                    // Once a client's set is exactly {"all"}, further ids are not added, so it
                    // stays subscribed to everything.
                    Boolean isSubAll = isSubscribeAll(existEntityIds);
                    if(!isSubAll){
                        WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId).addAll(entityIds);
                    }
                }

                // With no live channel a new client is started through the task scheduler; the
                // subscriptions recorded above remain in the static maps.
                if (Objects.isNull(channel) || !channel.any()) {
                    //开启websocket 客户端
                    Tuple3<Boolean, String, Integer> resolevIpResult = IpHelper.resolveIp(ip);
                    if (resolevIpResult.getItem1()) {
                        String ipAddress = resolevIpResult.getItem2();
                        Integer portNumber = resolevIpResult.getItem3();

                        Map<String, Object> args = new HashMap<>();
                        args.put("flag", appName);
                        args.put("ip", ipAddress);
                        args.put("port", portNumber);
                        args.put("protocol_type", "ws");
                        args.put("route", "/ws");
                        args.put("clientId", clientId);
                        // Reconnect delay is 5000 ms and the client is given 5 threads.
                        args.put("reconnectTime", 5000L);
                        args.put("thread_num", 5);

                        // The callbacks send receive, connect and disconnect events to the
                        // websocket processor model.
                        Map<String, String> callMap = this.getCallMap();
                        args.put("callBackMap", callMap);

                        // Runs startWebSocketClient2Agg on net_manager as a real-time job with
                        // jobRank 1.
                        task.call("realTimeTaskWithArgs", "net_manager", "startWebSocketClient2Agg", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }}, args);
                        logger.info("opcua转发服务-->开启websocket客户端，ip:{},port:{},clientId:{}",ipAddress,portNumber,clientId);
                    }
                } else {
                    // 已有连接，直接订阅
                    if ("working_data".equals(eventMode)) {
                        Map<String, Object> args = new HashMap<>();
                        args.put("wsClientId", clientId);
                        args.put("entityPropertyIds", WebSocketSubscribe.clientId2EntityIds.get(clientId));
                        task.call("realTimeTaskWithArgs", "iiot_forward_opcua_websocket_subscribe", "subscribe1", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }}, args);
                    } else {
                        Map<String, Object> args = new HashMap<>();
                        args.put("wsClientId", clientId);
                        // For alarms only this call's entity ids are sent, copied into a new list.
                        args.put("entityIds", new ArrayList<>(entityIds));
                        task.call("realTimeTaskWithArgs", "iiot_forward_opcua_websocket_alarm_subscribe", "subscribe1", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }}, args);
                    }
                }
            }
        }
    }

    /**
     * Merges every protocol's property set for one entity; returns an empty set when no protocol
     * lists the entity.
     */
    private Set<String> getUnionPropertyByEntityId(Map<String, Map<String, Set<String>>> forward2EntityProperties, String tEntityId) {
        Set<String> properties = new HashSet<String>();
        for(Map<String, Set<String>> item : forward2EntityProperties.values()){
            for (Map.Entry<String, Set<String>> entry : item.entrySet()) {
                String entityId = entry.getKey();
                Set<String> propertyIds = entry.getValue();
                if(entityId.equals(tEntityId)){
                    properties.addAll(propertyIds);
                }
            }
        }
        return properties;
    }

    /**
     * Maps the receive, connected and disconnected events to service names on
     * iiot_opcua_dataservice_websocket_processor; a new map is built on each call.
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
     * 获取websocket客户端回调配置
     */
    public Map<String, String> getOpcuaWsCallMap(RecordSet rs) {
        // Public service form of the same callback map used when clients are started here.
        return getCallMap();
    }
    
    /**
     * For each protocol, builds node keys "entityId.customPropertyId" mapped to the property's
     * data_type and sends them in one addNodes call. Example: entity "e1" with custom property
     * "temp" gives key "e1.temp". A failed property search skips only that entity; any other
     * exception stops the remaining protocols and is logged with the input.
     */
    public void addNodesByEntityProperty(RecordSet rs, Map<String, Map<String, Set<String>>> forwardId2EntityProperty) {
        RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");

        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");

        try {
            for (Map.Entry<String, Map<String, Set<String>>> entry : forwardId2EntityProperty.entrySet()) {
                Map<String, String> keyMap = new HashMap<>();
                String forwardId = entry.getKey();
                for (Map.Entry<String, Set<String>> entityPropertyEntry : entry.getValue().entrySet()) {
                    String entityId = entityPropertyEntry.getKey();
                    Set<String> propertyIds = entityPropertyEntry.getValue();
                    Filter propertyFilter = Filter.equal("entity_id", entityId);
                    if (!propertyIds.contains("*")) {
                        propertyFilter.and(Filter.in("id", propertyIds));
                    }

                    List<Map<String, Object>> propertyList = null;
                    try {
                        // Property rows give the custom_property_id used in the node key and the
                        // data_type used as the node type, up to 100000 per entity.
                        propertyList = propertyRs.search(propertyFilter, Arrays.asList("custom_property_id", "data_type"), 100000, 0, "");
                    } catch (Exception e){
                        logger.error("opcua转发服务-->propertyRs.search异常",e);
                    }

                    if (CollectionUtils.isEmpty(propertyList)) {
                        continue;
                    }
                    for (Map<String, Object> property : propertyList) {
                        String customPropertyId = MapUtils.getString(property, "custom_property_id");
                        String dataType = MapUtils.getString(property, "data_type");
                        keyMap.put(String.format("%s.%s", entityId, customPropertyId), dataType);
                    }
                }
                // addNodes is called even when keyMap is empty, for example when no entity had
                // properties.
                opcuaServerRs.call("addNodes", forwardId, keyMap);
            }
        } catch (Exception e){
            logger.error("opcua转发服务-->addNodesByEntityProperty异常",e);
            logger.info("forwardId2EntityProperty:"+JSON.toJSONString(forwardId2EntityProperty));
        }
    }

    /**
     * Registers one node per entity named "entityId.alarm_message" of type "String". An entity set
     * of exactly {"all"} is expanded to every entity through search_origin. For modes other than
     * "alarm" the call still goes out with an empty key map.
     */
    public void addNodesByEventMode(RecordSet rs, Map<String, Set<String>> forward2EntityIds,String event_mode) {
        RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
        for (Map.Entry<String, Set<String>> entry : forward2EntityIds.entrySet()) {
            Map<String, String> keyMap = new HashMap<>();
            String forwardId = entry.getKey();
            Set<String> entityIds = entry.getValue();
            if("alarm".equals(event_mode)){
                if(entityIds.size()==1 && entityIds.contains("all")){
                    // An empty Filter with up to 10,000,000 rows is used to list every entity id.
                    List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", new Filter(), Arrays.asList("id"), 10000000, 0, null);
                    for(Map<String, Object> entityItem:entityList){
                        String entityId = entityItem.get("id").toString();
                        keyMap.put(String.format("%s.%s", entityId, "alarm_message"), "String");
                    }
                } else {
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

        String statRedisKey = String.format("iiot-dataservice:msg:stat:%s", configId);
        Map<String, String> values = (Map<String, String>) redis.call("hgetAll", statRedisKey);
        Long total = 0L, success = 0L, cache = 0L;
        if (values != null) {
            if (values.containsKey("msg_total")) {
                total = Long.valueOf(values.get("msg_total"));
            }
            if (values.containsKey("msg_success")) {
                success = Long.valueOf(values.get("msg_success"));
            }
        }

        // msg_success is capped at msg_total. Example: total 10 and success 12 are reported as 10
        // and 10.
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
     * 初始化OPCUA服务转发配置：查找符合条件的转发配置，设置缓存
     *
     * @param rs
     * @param forwardConfigFilter 转发配置过滤条件
     */
    public void initForwardConfig(RecordSet rs, Filter forwardConfigFilter) {
        // useDisplayForModel is set to false before up to 100000 matching configs are read. Each
        // config is handled in its own try block, so one failing config is logged and the rest
        // still get their cache rows.
        rs.getMeta().addArgument("useDisplayForModel",false);
        List<Map<String, Object>> forwardConfigList = rs.search(forwardConfigFilter, Collections.singletonList("*"), 100000, 0, "");
        logger.info(String.format("OPCUA转发服务-->转发配置初始化-->转发配置数量为%s", Objects.isNull(forwardConfigList) ? 0 : forwardConfigList.size()));
        RecordSet forwardRs = rs.getMeta().get("iiot_forward_opcua");
        for (Map<String, Object> forwardConfig : forwardConfigList) {
            try {
                String forwardId = MapUtils.getString(forwardConfig, "forward_info");
                // Configs or protocols marked "0" get no cache row from this call; existing rows
                // are left as they are.
                if ("0".equals(MapUtils.getString(forwardConfig, "is_enable"))) {
                    logger.warn("OPCUA转发服务-->转发配置初始化-->转发配置【{}】已禁用", forwardId);
                    continue;
                }
                // The protocol row is needed for the cache's forward_name and to check that the
                // protocol is enabled.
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
                // 缓存转发配置信息 iiot_forwardconfig_opcua_cache
                this.initForwardConfigCache(rs, forwardConfig, forward);
            } catch (Exception ex) {
                logger.error("OPCUA转发服务-->转发配置初始化-->初始化失败，转发配置信息: {}", JSON.toJSONString(forwardConfig), ex);
            }
        }
    }

    /**
     * 初始化转发配置信息(iiot_forwardconfig_opcua_cache)
     *
     * @param rs
     * @param forwardConfigMap
     * @param forwardMap
     */
    private void initForwardConfigCache(RecordSet rs, Map<String, Object> forwardConfigMap, Map<String, Object> forwardMap) {
        // Flattens one config and its protocol into a cache row, then updates the existing row for
        // this config id or creates one, so each config keeps a single cache row.
        String forwardConfigId = MapUtils.getString(forwardConfigMap, "id");
        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("forward_id", forwardConfigMap.get("forward_info"));     // 转发协议ID
        cacheMap.put("forward_name", forwardMap.get("name"));            // 转发协议名称
        cacheMap.put("forward_config_id", forwardConfigMap.get("id"));     // 转发配置ID
        cacheMap.put("name", forwardConfigMap.get("name"));              // 转发配置名称
        cacheMap.put("model_id", forwardConfigMap.get("thing_model_id"));     // 关联物模型ID
        cacheMap.put("use_all_entity", forwardConfigMap.get("use_all_entity"));  // 是否应用全实体
        // entity_ids and thing_entity_property_ids are written only when thing_entity_ids is
        // present; entity_ids is always stored as a list of plain ids.
        if(forwardConfigMap.get("thing_entity_ids") != null) {
            if (forwardConfigMap.get("thing_entity_ids") instanceof String) {
                JSONArray idJsonArray = JSON.parseArray((String) forwardConfigMap.get("thing_entity_ids"));
                List<Map<String, Object>> entityIdMap = idJsonArray.toJavaObject(List.class);
                List<String> thing_entity_ids = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                cacheMap.put("entity_ids", thing_entity_ids);
            } else if (forwardConfigMap.get("thing_entity_ids") instanceof List) {
                List<String> thing_entity_ids = (List<String>) forwardConfigMap.get("thing_entity_ids");
                cacheMap.put("entity_ids", thing_entity_ids);
            }

            // 实体属性
            cacheMap.put("thing_entity_property_ids", MapUtils.getObject(forwardConfigMap, "thing_entity_property_ids"));
        }

        cacheMap.put("dispatcher_config", forwardConfigMap.get("dispatcher_config"));
        cacheMap.put("event_mode", forwardConfigMap.get("event_mode"));           //转发事件类型
        cacheMap.put("message_format", forwardConfigMap.get("message_format"));      // 消息格式
        cacheMap.put("message_format_type", forwardConfigMap.get("message_format_type"));      // 消息格式类型
        cacheMap.put("terminator", forwardConfigMap.get("terminator"));           // 终止符
        cacheMap.put("variable_flag", forwardConfigMap.get("variable_flag"));        // 变量标识符
        cacheMap.put("kv_separator", forwardConfigMap.get("kv_separator"));        // 键值对分隔符
        cacheMap.put("data_binding", forwardConfigMap.get("data_binding"));        //完整的转发字段
        cacheMap.put("expression", forwardConfigMap.get("expression"));            //完整的表达式
        Object isUseAllProperties = forwardConfigMap.get("use_all_properties");
        // A null use_all_properties is stored as true, matching the default that the readers of
        // the cache row apply.
        if(Objects.isNull(isUseAllProperties)){
            cacheMap.put("use_all_properties", true);
        } else {
            cacheMap.put("use_all_properties", isUseAllProperties);
        }

        List<String> thingPropertyIds = new ArrayList<>();
        Object oThingPropertyIds = forwardConfigMap.get("thing_property_ids");
        if (! Objects.isNull(oThingPropertyIds)){
            if (oThingPropertyIds instanceof String) {
                JSONArray idJsonArray = JSON.parseArray((String) oThingPropertyIds);
                List<Map<String, Object>> propertyIdMap = idJsonArray.toJavaObject(List.class);
                thingPropertyIds = propertyIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            } else if (oThingPropertyIds instanceof List) {
                thingPropertyIds = (List<String>) oThingPropertyIds;
            }
        }
        //根据模型属性ID，存入模型属性的物标识ID
        if (CollectionUtils.isNotEmpty(thingPropertyIds)) {
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            CommonUtils.setToken(propertyRs);
            List<Map<String, Object>> propertyList = propertyRs.search(Filter.in("id", thingPropertyIds), Arrays.asList("id", "custom_property_id"), 100000, 0, "");
            List<String> customPropertyIds = propertyList.stream().map(u -> (String) u.get("custom_property_id")).collect(Collectors.toList());
            cacheMap.put("thing_custom_property_ids", customPropertyIds);
        }

        //更新缓存数据
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        // At most one existing row is looked up by forward_config_id, and it is updated in place
        // when found.
        RecordSet forwardConfigCache = forwardConfigCacheRs.find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
        if (forwardConfigCache != null && forwardConfigCache.any()) { // 更新
            forwardConfigCache.update(cacheMap);
        } else {
            forwardConfigCacheRs.create(cacheMap);
        }
    }

    /**
     * 根据设备实体ID和属性ID，获取对应的转发配置
     *
     * @param rs
     * @param entityId  实体ID
     * @param propertyIds 实体属性ID
     * @return
     */
    public RecordSet matchingConfigByReportData(RecordSet rs, String entityId, List<String> propertyIds) {
        // Finds the entity's model through the cache, then tests each working-data cache row of
        // that model. A row with all entities and all properties always matches. Otherwise, if the
        // row covers the entity, it matches when any reported property id is in its custom
        // property ids plus this entity's entity-property ids. The result is null when nothing
        // matches.
        Set<String> configIds = new HashSet<>();
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        String modelId = (String) configCacheRs.call("getModelId", entityId);
        List<Map<String, Object>> forwardConfigCacheList = configCacheRs.search(Filter.AND(Filter.equal("model_id", modelId), Filter.equal("event_mode", "working_data")),
                Arrays.asList("use_all_entity", "entity_ids", "use_all_properties", "thing_custom_property_ids", "thing_entity_property_ids", "forward_config_id"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigCacheList)) {
            return null;
        }
        for (Map<String, Object> forwardConfigCache : forwardConfigCacheList) {
            boolean isUseAllEntity = MapUtils.getBooleanValue(forwardConfigCache, "use_all_entity");
            boolean isUseAllProperties = MapUtils.getBooleanValue(forwardConfigCache, "use_all_properties", true);
            if (isUseAllEntity) {
                if (isUseAllProperties) {
                    configIds.add(MapUtils.getString(forwardConfigCache, "forward_config_id"));
                    continue;
                }
                List<String> mergedPropertyIds = new ArrayList<>();
                List<String> selectedPropertyIds = (List<String>) MapUtils.getObject(forwardConfigCache, "thing_custom_property_ids");
                // thing_custom_property_ids is only written to the cache when the config has model
                // property IDs. If the key is absent, no model-level IDs are added.
                if (selectedPropertyIds != null) {
                    mergedPropertyIds.addAll(selectedPropertyIds);
                }
                List<String> selectedEntityPropertyIds = (List<String>) MapUtils.getObject(forwardConfigCache, "thing_entity_property_ids");
                // Example: ["e1|speed", "e2|temp"] with entityId "e1" yields ["speed"]; the "|"
                // after the id keeps "e10|x" from matching "e1".
                List<String> entityPropertyIds = selectedEntityPropertyIds.stream().filter(e -> e.startsWith(entityId + "|")).map(e -> e.substring(e.indexOf("|") + 1)).collect(Collectors.toList());
                mergedPropertyIds.addAll(entityPropertyIds);
                if (CollectionUtils.isEmpty(mergedPropertyIds)) {
                    continue;
                }
                // One shared reported property is enough; the loop stops at the first hit.
                for (String propertyId : propertyIds) {
                    if (mergedPropertyIds.contains(propertyId)) {
                        configIds.add(MapUtils.getString(forwardConfigCache, "forward_config_id"));
                        break;
                    }
                }
                continue;
            }
            // Rows with explicit selection match only entities listed in entity_ids.
            List<String> selectedEntityIds = (List<String>) MapUtils.getObject(forwardConfigCache, "entity_ids");
            if (CollectionUtils.isEmpty(selectedEntityIds)) {
                continue;
            }

            if (!selectedEntityIds.contains(entityId)) {
                continue;
            }
            if (isUseAllProperties) {
                configIds.add(MapUtils.getString(forwardConfigCache, "forward_config_id"));
                continue;
            }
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

        if (CollectionUtils.isEmpty(configIds)) {
            return null;
        }

        // The matched config ids, with duplicates removed by the set, are opened as records of
        // this model.
        return rs.browse(configIds);
    }

    /**
     * 根据设备实体ID和转发事件类型，获取对应的转发配置
     *
     * @param rs
     * @param entityIds   实体ID
     * @param eventMode 转发事件类型
     * @return
     */
    public RecordSet matchingConfigByEventMode(RecordSet rs, List<String> entityIds, String eventMode) {
        // Returns null for an empty list. For each entity, cache rows of that entity's model and
        // the given event mode are checked. An all-entity row matches outright; otherwise it
        // matches when any of its chosen entities is anywhere in entityIds, not only the entity
        // being looped over.
        if(CollectionUtils.isEmpty(entityIds)){
            return null;
        }

        Set<String> config_ids = new HashSet<>();
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        for(String entityId : entityIds) {
            String modelId = (String) configCacheRs.call("getModelId", entityId);
            Filter filter = Filter.equal("model_id", modelId)
                    .and(Filter.equal("event_mode", eventMode));
            // Up to 10000 cache rows are checked for each entity.
            RecordSet configRs = configCacheRs.find(filter, 10000, 0, "");
            if (Objects.isNull(configRs) || !configRs.any()) {
                continue;
            }
            for (RecordSet config : configRs) {
                Boolean use_all = config.getBoolean("use_all_entity");
                if (use_all) {
                    config_ids.add(config.getStr("forward_config_id"));
                    continue;
                }
                List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) {
                    continue;
                }
                for (String choose_entity_id : choose_entity_ids) {
                    if (!entityIds.contains(choose_entity_id)) {
                        continue;
                    }
                    config_ids.add(config.getStr("forward_config_id"));
                }
            }
        }
        if (config_ids.size() == 0) {
            return null;
        }

        return rs.browse(config_ids);
    }

    /**
     * 根据转发配置处理上报数据，并返回是否处理成功
     *
     * @param rs
     * @param event_mode
     * @param message
     * @return
     */
    public boolean handlerMatchMessage(RecordSet rs, String event_mode, Object message) {
        // Works on exactly one config and returns false, with no exception, for bad input.
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.warn("转发服务-->opcua转发配置处理上报数据失败，rs参数异常");
            return false;
        }

        if (StringUtils.isBlank(event_mode)) {
            logger.warn("转发服务-->处理匹配到的上报参数event_mode不能为空");
            return false;
        }
        if (Objects.isNull(message)) {
            return false;
        }

        // The config's own cache row supplies the protocol id the values are written under.
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache").find(Filter.equal("forward_config_id", rs.getId()), 1, 0, "");
        if (Objects.isNull(configCacheRs) || !configCacheRs.any()) {
            logger.warn("转发服务-->OPCUA转发配置处理上报数据失败，未找到转发配置ID为【{}】的缓存信息", rs.getId());
            return false;
        }

        List<String> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();

        if("working_data".equals(event_mode)){
            // Working data: each property value map becomes "entityId.key" → value pairs, skipping
            // the "qs" key. Example: entity "e1" with {"temp": 21, "qs": 0} gives key "e1.temp"
            // and value 21.
            for (Entity2 model : ((Message2) message).data.models) {
                String entityId = model.id;
                Collection<LinkedHashMap<String, Object>> valueMapList = model.ps.values();
                for (LinkedHashMap<String, Object> valuesMap : valueMapList) {
                    for (Map.Entry<String, Object> entry : valuesMap.entrySet()) {
                        if ("qs".equals(entry.getKey())) {
                            continue;
                        }
                        String key = String.format("%s.%s", entityId, entry.getKey());
                        Object value = entry.getValue();
                        keys.add(key);
                        values.add(value);
                    }
                }
            }
        }else{
            // Alarm: data.value is a JSON string whose entity_id names the node
            // "<entity_id>.alarm_message"; the raw string is kept as the value for formatting
            // below.
            String value = ((Message2) message).data.value;
            Map<String, Object> alarmData = JSONObject.parseObject(value);
            String key = String.format("%s.%s", alarmData.get("entity_id"), "alarm_message");
            keys.add(key);
            values.add(value);
        }

        RecordSet opcuaServerRs = rs.getMeta().get("iiot_forward_opcua_server");
        for (RecordSet configCacheR : configCacheRs) {
            String forwardId = configCacheR.getStr("forward_id");
            if("alarm".equals(event_mode)){
                // The alarm text is rendered with the config's template; getSendMsg returns null
                // when the template or cache row is missing.
                String originAlarmMsg = (String) values.get(0);
                String forwardConfigId = configCacheR.getStr("forward_config_id");
                List<String> finalMsg = this.getSendMsg(rs, forwardConfigId, event_mode, originAlarmMsg);
                opcuaServerRs.call("writeData", forwardId, keys, finalMsg);
            } else {
                // Working-data keys and values are written as collected, matched by position.
                opcuaServerRs.call("writeData", forwardId, keys, values);
            }
        }
        return true;
    }

    /**
     * 转发协议ID -> Set<实体ID>
     *
     * @param rs
     * @param forwardFilter
     * @param forwardConfigFilter
     */
    public Map<String, Set<String>> getForwardId2EntityIds(RecordSet rs, Filter forwardFilter, Filter forwardConfigFilter) {
        // Maps protocol id to the entity ids of its configs. A protocol gets an empty set even
        // when its configs resolve no entities, and configs of one protocol add to its set rather
        // than replace it. All-entity configs expand to up to 10000 entities of their model.
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        Map<String, Set<String>> forward2EntityIds = new HashMap<>();
        List<Map<String, Object>> forwardMapList = rs.getMeta().get("iiot_forward_opcua")
                .search(forwardFilter, Collections.singletonList("id"), 10000, 0, "");
        if (CollectionUtils.isEmpty(forwardMapList)) {
            return forward2EntityIds;
        }
        List<String> forwardIds = forwardMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
        List<Map<String, Object>> configMapList = rs.search(forwardConfigFilter, Collections.singletonList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(configMapList)) {
            return forward2EntityIds;
        }
        for (Map<String, Object> configMap : configMapList) {
            String forwardId = (String) configMap.get("forward_info");
            // Configs whose protocol is not among the matched protocols are skipped.
            if (!forwardIds.contains(forwardId)) {
                continue;
            }
            Boolean useAllEntity = (Boolean) configMap.get("use_all_entity");
            List<String> thingEntityIds = null;
            if (useAllEntity) {
                String thingModelId = (String) configMap.get("thing_model_id");
                List<Map<String, Object>> entityMapList = entityRs.search(Filter.equal("model_id", thingModelId),
                        Collections.singletonList("id"), 10000, 0, "");
                if (CollectionUtils.isNotEmpty(entityMapList)) {
                    thingEntityIds = entityMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                }
            } else {
                // For selected entities the JSON string form is decoded here. A value that is
                // already a list is used as it is.
                if (configMap.get("thing_entity_ids") instanceof String) {
                    JSONArray idJsonArray = JSON.parseArray((String) configMap.get("thing_entity_ids"));
                    List<Map<String, Object>> entityIdMap = idJsonArray.toJavaObject(List.class);
                    thingEntityIds = entityIdMap.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                } else if (configMap.get("thing_entity_ids") instanceof List) {
                    thingEntityIds = (List<String>) configMap.get("thing_entity_ids");
                }
            }
            if (!forward2EntityIds.containsKey(forwardId)) {
                forward2EntityIds.put(forwardId, new HashSet<>());
            }
            if (CollectionUtils.isNotEmpty(thingEntityIds)) {
                forward2EntityIds.get(forwardId).addAll(thingEntityIds);
            }
        }
        return forward2EntityIds;
    }

    @MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        // Sets is_enable to "1" through the inherited update, so this class's update hook does not
        // run, commits, then rebuilds the cache row and starts node and subscription setup as
        // update does.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            rs.callSuper(OpcuaForwardConfig.class, "update", new HashMap<String, Object>(){{
                put("is_enable", "1");
            }});
            rs.getMeta().flush();
            rs.getMeta().commit();

            Filter forwardFilter = Filter.equal("is_enable", "1");
            Filter forwardConfigFilter = Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("id", rs.getId()));
            this.initForwardConfig(rs, forwardConfigFilter);

            List<Map<String, Object>> valuesList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("event_mode"), 1, 0, null);
            if (CollectionUtils.isEmpty(valuesList)) {
                return true;
            }
            String eventMode = (String) valuesList.get(0).get("event_mode");

            rs.callAsync("initOpcuaNodesAndWsSubscribe", forwardFilter, forwardConfigFilter, eventMode);
        } else {
            throw new IllegalArgumentException("参数异常，请选择要启用的转发配置");
        }
        return true;
    }

    @MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        // Sets is_enable to "0" through the inherited update and removes the config's cache row,
        // so the matchingConfig* and handlerMatchMessage paths no longer find it.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            rs.callSuper(OpcuaForwardConfig.class, "update", new HashMap<String, Object>(){{
                put("is_enable", "0");
            }});
            //更新缓存
            RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
            List<Map<String, Object>> mapList = cacheRs.search(Filter.equal("forward_config_id", rs.getId()), Collections.singletonList("id"), 1, 0, "");
            if (CollectionUtils.isNotEmpty(mapList)) {
                String cacheId = (String) mapList.get(0).get("id");
                cacheRs.browse(cacheId).delete();
            }
        } else {
            throw new IllegalArgumentException("参数异常，请选择要停用的转发配置");
        }
        return true;
    }

    /**
     * 获取最后需要发送的消息内容
     *
     * @param rs
     * @param forwardConfigId
     * @param event_mode
     * @param message
     * @return
     */
    public List<String> getSendMsg(RecordSet rs, String forwardConfigId, String event_mode, Object message) {
        // Chooses the renderer by event mode; a blank or unknown mode yields null.
        if (StringUtils.isBlank(event_mode)) {
            logger.warn("数据服务-->获取最终转发消息内容参数event_mode不能为空");
            return null;
        }
        if ("working_data".equals(event_mode)) {
            return this.getReportSendMsg(rs, forwardConfigId, message);
        } else if ("alarm".equals(event_mode)){
            return this.getAlarmSendMsg(rs, forwardConfigId, message);
        }else {
            return null;
        }
    }

    /**
     * Finds the message-transfer model whose bus_id is this config id and throws AppException if
     * there is none. With a blank format the whole input is sent as one JSON string. Otherwise
     * getReadyDataInfo shapes the data, null fields are filled, and the transfer model renders the
     * final strings.
     */
    private List<String> getReportSendMsg(RecordSet rs, String forwardConfigId, Object message) {
        // {entityId : {propertyId : {key: value,_propertyId:propertyId,value,ts}}}
        Map<String, Map<String, Map<String, Object>>> entities = (Map<String, Map<String, Map<String, Object>>>) message;
        RecordSet transfer = rs.getMeta().get("iiot_messagetransfer_model").find(Filter.equal("bus_id", forwardConfigId), 1, 0,  null);
        if (transfer == null || !transfer.any()) {
            throw new AppException("找不到转发配置的消息协转模型");
        }
        String message_format = transfer.getStr("message_format");
        if (StringUtils.isBlank(message_format)) {
            return Arrays.asList(JSONHelper.toJSONString(entities));
        }

        // dataMap: {entityId : {propertyId : {key: v}}}
        Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) transfer.call("getReadyDataInfo", entities);
        // 补全为空的值
        if (MapUtils.isNotEmpty(dataMap)) {
            for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
                String entity_id = data.getKey();
                for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
                    String property_id = property.getKey();
                    List<Map<String, Object>> valueList = null;
                    for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (!Objects.isNull(value)) {
                            continue;
                        }
                        // A null _propertyId is filled with the property key of the map it sits
                        // in.
                        if ("_propertyId".equals(key)) {
                            value = property_id;
                        } else {
                            if (Objects.isNull(valueList)) {
                                // Real-time data is fetched at most once per property, and only if
                                // a field other than _propertyId is null.
                                valueList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entity_id), Arrays.asList(property_id));
                            }
                            if (!Objects.isNull(valueList) && !valueList.isEmpty()) {
                                // value and _propertyName take the first real-data row's "value"
                                // and "name"; other null keys stay null.
                                if ("value".equals(key)) {
                                    value = valueList.get(0).get("value");
                                } else if ("_propertyName".equals(key)) {
                                    value = valueList.get(0).get("name");
                                }
                            }
                        }
                        if (value != null) {
                            entry.setValue(value);
                        }
                    }
                }
            }
        }
        return (List<String>) transfer.call("transfer", dataMap);
    }

    private List<String> getAlarmSendMsg(RecordSet rs, String forwardConfigId, Object message) {
        if(Objects.isNull(message)){
            logger.error("iiot_forwardconfig_opcua getAlarmSendMsg异常，message不能为空");
            return null;
        }

        // The message's text is parsed as a JSON object whose keys match the "$key$" placeholders
        // of the template.
        Map<String,Object> alarmMessage = JSONObject.parseObject(message.toString(),Map.class);
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_opcua_cache");
        List<Map<String,Object>> forwardConfigCacheList = forwardConfigCacheRs.search(Filter.equal("forward_config_id", forwardConfigId), Collections.singletonList("message_format"), 1, 0, "");
        if (CollectionUtils.isEmpty(forwardConfigCacheList)) {
            return null;
        }
        Map<String, Object> forwardConfigCache = forwardConfigCacheList.get(0);
        String messageFormat = (String) forwardConfigCache.get("message_format");
        // A blank template yields null, so handlerMatchMessage writes null for that config.
        if (StringUtils.isBlank(messageFormat)) {
            logger.warn("数据服务-->OPCUA报警转发配置ID：{}配置的消息格式为空", forwardConfigId);
            return null;
        }
        logger.debug("messageFormat:"+messageFormat);
        logger.debug("alarmMessage:"+JSON.toJSONString(alarmMessage));
        logger.debug("message:"+JSON.toJSONString(message));

        String formattedMessage = formatMessage(messageFormat, alarmMessage);
        return Collections.singletonList(formattedMessage);
    }

    /**
     * Replaces every "$key$" in the template with the value's text, or with "" for null;
     * quoteReplacement makes "$" and "\" in values literal. Example: "$alarm_name$ on $entity_id$"
     * with {alarm_name: "High", entity_id: "e1"} gives "High on e1".
     */
    private static String formatMessage(String messageFormat, Map<String, Object> alarmMessage) {
        for (Map.Entry<String, Object> entry : alarmMessage.entrySet()) {
            String pattern = "\\$" + entry.getKey() + "\\$";
            String checkPattern = String.format("$%s$",entry.getKey());
            logger.debug("pattern:"+pattern);
            // The literal "$key$" form is checked first, so keys absent from the template cost no
            // regex replacement.
            if (messageFormat.contains(checkPattern)) {
                logger.debug("messageFormat.contains(pattern):true");
                try {
                    messageFormat = messageFormat.replaceAll(pattern, Matcher.quoteReplacement(entry.getValue() != null ? entry.getValue().toString() : ""));
                } catch (Exception e){
                    logger.error(String.format("iiot_forwardconfig_opcua formatMessage异常，entry.getValue()：%s",entry.getValue()),e);
                }
            }
        }
        return messageFormat;
    }

    @MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfigForAdd(RecordSet rs, String modelId, Filter property_filter, List<String> entityIds) {
        // Builds the template elements (model properties, entity fields, alarm fields and
        // per-entity properties) for the given entities, or for every entity of the model when the
        // list is empty. If rs holds a record, its data_binding adds "column.value$" entries.
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("【模型ID】不能为空");
        }
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        List<Map<String, Object>> modelMapList = modelRs.search(Filter.equal("id", modelId), Arrays.asList("name", "description"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelMapList)) {
            return null;
        }
        Map<String, Object> modelMap = modelMapList.get(0);
        String mName = MapUtils.getString(modelMap, "name");
        String mDescription = MapUtils.getString(modelMap, "description");

        String entityIdDbName = null;                    // 实体id映射到表中的列名称
        Set<String> propertyDbNames = null;              // 属性id映射到表中的列名称set
        Map<String, String> propertyId2DbName = new HashMap<>();    // 属性id -> 属性映射到表中的列名称

        if (rs != null && rs.any()) {
            // data_binding has the form {"column": [{"local": ..., "remote": ...}, ...]}; only the
            // first binding of each column is used.
            HashMap<String, List<LinkedHashMap<String, String>>> dataBinding = (HashMap<String, List<LinkedHashMap<String, String>>>) rs.getObject("data_binding");  // 字段关联
            if (dataBinding != null) {
                propertyDbNames = new HashSet<>(dataBinding.keySet());      // 表中字段列表（包含实体id字段）
                // The entity id column is the first one whose first binding's local value is
                // "entityId$".
                Map.Entry<String, List<LinkedHashMap<String, String>>> entityIdKV = dataBinding.entrySet().stream().filter(p -> "entityId$".equals(p.getValue().get(0).get("local"))).findFirst().orElse(null) ;
                if (entityIdKV != null) {
                    entityIdDbName = entityIdKV.getKey();
                    propertyDbNames.remove(entityIdDbName); // 去掉实体id字段，剩下的为属性字段
                }
                for (Map.Entry<String, List<LinkedHashMap<String, String>>> dataBindingEntry : dataBinding.entrySet()) {
                    String dbName = dataBindingEntry.getKey();
                    List<LinkedHashMap<String, String>> value = dataBindingEntry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        String localPropertyId = value.get(0).get("local");
                        // Local property id → column name; if two columns bind the same local id,
                        // the later one in iteration order wins.
                        propertyId2DbName.put(localPropertyId, dbName);
                    }
                }
            }
        }

        // The property list is held in a one-element array and read back as properties[0].
        List<ModelProperty>[] properties = new List[]{getProgramProperties(rs, modelId, property_filter)};
        if (MapUtils.isNotEmpty(propertyId2DbName)) {
            for (Map.Entry<String, String> entry : propertyId2DbName.entrySet()) {
                String propertyId = entry.getKey();
                String dbName = entry.getValue();

                for (ModelProperty property : properties[0]) {
                    // 填写了映射关系的属性，显示“属性维表值”
                    if (propertyId.equals(property.id)) {
                        // The property's map is copied before the column entry is added, because
                        // getProgramProperties gives every property the same map instance.
                        Map<String, String> proMap = new HashMap<>();
                        proMap.putAll(property.properties);
                        // Example: column "temp_col" adds the key "temp_col.value$".
                        proMap.put(String.format("%s.value$", dbName), "属性维表值");
                        property.properties = proMap;
                    }
                }
            }
        }

        ModelProperty entity = new ModelProperty();
        entity.name = "实体ID";
        entity.id = "entityId$";
        entity.display_name = "实体ID";
        entity.description = "实体ID";
        entity.properties = new HashMap<>();
        // 在实体id对应的字段名称列表中找到了实体id维表中的value$
        if (StringUtils.isNotBlank(entityIdDbName)) {
            entity.properties.put(String.format("%s.value$", entityIdDbName), "实体ID维表值");
        }

        // The four "#…$" wildcard elements are appended after the model properties.
        this.addWildCardProperties(properties[0]);

        ProgramConfig config = new ProgramConfig();
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = mName;
        modelInfo.display_name = mName;
        modelInfo.description = mDescription;
        modelInfo.properties = properties[0];
        modelInfo.entities = this.getEntityProgram();
        modelInfo.alarms = this.getAlarmProgram();
        config.models.add(modelInfo);

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        List<Map<String, Object>> entityMapList;
        if (CollectionUtils.isEmpty(entityIds)) {
            entityMapList = entityRs.search(Filter.equal("model_id", modelId), Arrays.asList("id", "name", "description"), 0, 0, "");
        } else {
            entityMapList = entityRs.search(Filter.in("id", entityIds), Arrays.asList("id", "name", "description"), 0, 0, "");
        }
        if (CollectionUtils.isNotEmpty(entityMapList)) {
            entityIds = entityMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            // Only entity properties with status "1" are listed for the chosen entities.
            List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) propertyRs.call("searchEntityProperties", Filter.in("entity_id", entityIds).and(Filter.equal("status", "1")), Arrays.asList("entity_id", "custom_property_id", "name", "description"), 0, 0, "");
            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                Map<String, Map<String, Object>> entityId2EntityMap = entityMapList.stream().collect(Collectors.toMap(m -> MapUtils.getString(m, "id"), m -> m));
                // entityId2PropertyMap -> {"id1": [array], "id2": [array]}
                Map<String, List<Map<String, Object>>> entityId2PropertyMap = propertyMapList.stream().collect(Collectors.groupingBy(m -> MapUtils.getString(m, "entity_id")));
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
                            // Every entity property offers the four tag fields: value, timestamp,
                            // quality and property id.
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
    public ProgramConfig getProgramConfig(RecordSet rs, String modelId, Filter property_filter) {
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("【模型ID】不能为空");
        }
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        List<Map<String, Object>> modelMapList = modelRs.search(Filter.equal("id", modelId), Arrays.asList("name", "description"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelMapList)) {
            return null;
        }
        Map<String, Object> modelMap = modelMapList.get(0);
        String mName = MapUtils.getString(modelMap, "name");
        String mDescription = MapUtils.getString(modelMap, "description");

        String entityIdDbName = null;                    // 实体id映射到表中的列名称
        Set<String> propertyDbNames = null;              // 属性id映射到表中的列名称set
        Map<String, String> propertyId2DbName = new HashMap<>();    // 属性id -> 属性映射到表中的列名称

        if (rs != null && rs.any()) {
            HashMap<String, List<LinkedHashMap<String, String>>> dataBinding = (HashMap<String, List<LinkedHashMap<String, String>>>) rs.getObject("data_binding");  // 字段关联
            if (dataBinding != null) {
                propertyDbNames = new HashSet<>(dataBinding.keySet());      // 表中字段列表（包含实体id字段）
                Map.Entry<String, List<LinkedHashMap<String, String>>> entityIdKV = dataBinding.entrySet().stream().filter(p -> "entityId$".equals(p.getValue().get(0).get("local"))).findFirst().orElse(null) ;
                if (entityIdKV != null) {
                    entityIdDbName = entityIdKV.getKey();
                    propertyDbNames.remove(entityIdDbName); // 去掉实体id字段，剩下的为属性字段
                }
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

        List<ModelProperty> properties = this.getProgramProperties(rs, modelId, property_filter);

        if (MapUtils.isNotEmpty(propertyId2DbName)) {
            for (Map.Entry<String, String> entry : propertyId2DbName.entrySet()) {
                String propertyId = entry.getKey();
                String dbName = entry.getValue();

                for (ModelProperty property : properties) {
                    // 填写了映射关系的属性，显示“属性维表值”
                    if (propertyId.equals(property.id)) {
                        Map<String, String> proMap = new HashMap<>();
                        proMap.putAll(property.properties);
                        proMap.put(String.format("%s.value$", dbName), "属性维表值");
                        property.properties = proMap;
                    }
                }
            }
        }

        ModelProperty entity = new ModelProperty();
        entity.name = "实体ID";
        entity.id = "entityId$";
        entity.display_name = "实体ID";
        entity.description = "实体ID";
        entity.properties = new HashMap<String, String>() {{
            put("value$", "当前值");
        }};
        // 在实体id对应的字段名称列表中找到了实体id维表中的value$
        if (StringUtils.isNotBlank(entityIdDbName)) {
            entity.properties.put(String.format("%s.value$", entityIdDbName), "实体ID维表值");
        }

        this.addWildCardProperties(properties);

        ProgramConfig config = new ProgramConfig();
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = mName;
        modelInfo.display_name = mName;
        modelInfo.description = mDescription;
        modelInfo.properties = properties;
        modelInfo.entities = this.getEntityProgram();
        modelInfo.alarms = this.getAlarmProgram();
        config.models.add(modelInfo);

        // The first config id of rs selects the cache row; AppException is thrown when no row is
        // found.
        List<String> forwardConfigIds = Arrays.asList(rs.getIds());
        if (CollectionUtils.isEmpty(forwardConfigIds)) {
            throw new AppException("转发配置ID不能为空");
        }
        String forwardConfigId = forwardConfigIds.get(0);
        RecordSet forwardConfigCacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        List<Map<String, Object>> forwardConfigCacheList = forwardConfigCacheRs.search(Filter.equal("forward_config_id", forwardConfigId), Arrays.asList("type", "use_all_entity", "entity_ids"), 1, 0, "");
        if(CollectionUtils.isEmpty(forwardConfigCacheList)){
            throw new AppException(String.format("未查找到转发配置【%s】信息", forwardConfigId));
        }
        Map<String, Object> forwardConfigCache = forwardConfigCacheList.get(0);

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        List<Map<String, Object>> entityMapList = null;
        // An all-entity cache row lists every entity of the model; otherwise the stored entity_ids
        // list is used.
        boolean isUseAllEntity = MapUtils.getBooleanValue(forwardConfigCache, "use_all_entity");
        if (isUseAllEntity) {
            entityMapList = entityRs.search(Filter.equal("model_id", modelId), Arrays.asList("id", "name", "description"), 0, 0, "");
        } else {
            List<String> entityIds = new ArrayList<>((List<String>) MapUtils.getObject(forwardConfigCache, "entity_ids"));
            entityMapList = entityRs.search(Filter.in("id", entityIds), Arrays.asList("id", "name", "description"), 0, 0, "");
        }
        if (CollectionUtils.isNotEmpty(entityMapList)) {
            List<String> entityIds = entityMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) propertyRs.call("searchEntityProperties", Filter.in("entity_id", entityIds), Arrays.asList("entity_id", "custom_property_id", "name", "description"), 0, 0, "");
            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                Map<String, Map<String, Object>> entityId2EntityMap = entityMapList.stream().collect(Collectors.toMap(m -> MapUtils.getString(m, "id"), m -> m));
                // entityId2PropertyMap -> {"id1": [array], "id2": [array]}
                Map<String, List<Map<String, Object>>> entityId2PropertyMap = propertyMapList.stream().collect(Collectors.groupingBy(m -> MapUtils.getString(m, "entity_id")));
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
     * Returns a new map with the value$, ts$, qs$ and propertyId$ tag fields on every call.
     */
    private Map<String, String> getTagValuePropertyMap() {
        return new HashMap<String, String>() {{
            put("value$", "当前值");
            put("ts$", "时间戳");
            put("qs$", "质量戳");
            put("propertyId$", "属性ID");
        }};
    }

    @MethodService(description = "获取模型的属性")
    public List<ModelProperty> getProgramProperties(RecordSet rs, String modelId, Filter property_filter) {
        if (StringUtils.isBlank(modelId)) {
            return null;
        }

        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return null;
        }
        Map<String, String> tagvalue_property_map = getTagValuePropertyMap();
        List<ModelProperty> result = new ArrayList<>();

        Collection<PropertyMeta> properties = modelMeta.getProperties();
        // The filter is read by position, so the first three elements must be strings.
        if (CollectionUtils.isNotEmpty(property_filter)) {
            String field = (String) property_filter.get(0);
            String op = (String) property_filter.get(1);
            String value = (String) property_filter.get(2);
            if ("!=".equals(op)) {
                properties = properties.stream().filter(u -> !u.getAttrAsStr(field).equals(value)).collect(Collectors.toList());
            }
        }

        RecordSet thingProperty = rs.getMeta().get("iiot_thing_property");
        CommonUtils.setToken(thingProperty);
        List<Map<String, Object>> propertyMapList = thingProperty.search(Filter.AND(Filter.equal("status", "2"), Filter.equal("model_id", modelId)), Collections.singletonList("custom_property_id"), 10000, 0, "");
        Set<String> property_id_set = propertyMapList.stream().map(u -> (String) u.get("custom_property_id")).collect(Collectors.toSet());

        for (PropertyMeta propertyMeta : properties) {
            String property_id = propertyMeta.getAttrAsStr("custom_property_id");
            if( property_id_set.contains(property_id)){
                continue;
            }
            String property_name = propertyMeta.getName();
            String desc = propertyMeta.getDescription();
            if (StringUtils.isBlank(desc)) {
                desc = propertyMeta.getName();
            }
            String finalDesc = desc;

            ModelProperty entity1 = new ModelProperty();
            entity1.name = property_name;
            entity1.id = property_id;
            entity1.display_name = property_name;
            entity1.description = finalDesc;
            // Every property built in this call shares this one map, which is why the callers copy
            // it before changing it.
            entity1.properties = tagvalue_property_map;
            result.add(entity1);
        }

        return result;
    }

    /**
     * Appends four wildcard elements whose ids start with "#" and end with "$"; each has an empty
     * map of tag fields.
     */
    private void addWildCardProperties(List<ModelProperty> properties) {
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
     * Display label → alarm placeholder; the "$key$" form is what formatMessage replaces, and
     * LinkedHashMap keeps the display order.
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
     * Display label → entity field placeholder in the same "$key$" form, in display order.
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
     * True only for a set that holds exactly "all"; {"all", "e1"}, an empty set and null all give
     * false.
     */
    private Boolean isSubscribeAll(Set<String> entityIds) {
        if (entityIds == null) {
            return false;
        }
        if (entityIds.size() == 1 && entityIds.contains("all")) {
            return true;
        }
        return false;
    }


}
