/*
 * Manages data-model definitions. Each record describes a user-defined table, its fields in
 * iiot_data_field, and where its rows are stored: a relational table or a time-series store,
 * chosen through dest_source and time_series_store. A record may also carry an optional custom
 * menu and, for thingDevice models, the thing properties that feed it in real time. The create,
 * update, delete and search overrides keep physical storage, default fields, menus and realtime
 * subscriptions in step with the records, and publish removeModelCache messages on a Redis channel
 * so listeners drop stale copies. Service methods enable and disable models, set the unique key,
 * and turn stored link ids, status codes and decimals into display values. A per-instance map
 * caches models with their fields by identify, and order matters throughout: records are committed
 * before tables and subscriptions are touched, and batchCreate adds the default fields that supply
 * the unique key before it calls startUsing.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.DataModelUtil;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.iiot.apps.datafabric.common.KeyLogUtils;
import com.lanrilor.iiot.apps.datafabric.common.SeedModelUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the class as the iiot_data_model business model under the iiot_factory_scope parent,
 * with isAutoLog switched on. The methods below also reach records of this same model through
 * rs.getMeta().get("iiot_data_model").
 */
@Model(
        name = "iiot_data_model",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "数据建模模型"
)
public class DataModel extends BaseModel<DataModel> {

    private static final Logger logger = LoggerFactory.getLogger(DataModel.class);

    /**
     * Not stored. The one-to-many link exposes the iiot_data_field rows whose data_model_id points
     * at this model. The methods below do not use this property; they query the field model
     * directly with that same data_model_id filter.
     */
    @Property(displayName = "数据字段", store = false)
    @OneToMany(
            targetModel = "iiot_data_field",
            targetProperty = "data_model_id"
    )
    private List<DataField> data_field_ids;

    /**
     * The name must be non-blank and unique, and may contain only ideographs from the basic CJK
     * block plus word characters (letters, digits and underscore). Spaces, hyphens and other
     * punctuation are rejected.
     */
    @Property(displayName = "模型名称", dataType = DataType.STRING, length = 128, toolTips = "请输入模型名称", unique = true, displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.NotBlank
    private String name;

    /**
     * Allows only lowercase letters, digits and underscore. The identify feeds
     * DataModelUtil.getTableName, is the key of the per-instance cache, and is the value published
     * in removeModelCache messages. Changing it therefore affects table names, cache entries and
     * realtime listeners.
     */
    @Property(displayName = "模型标识", dataType = DataType.STRING, length = 128, toolTips = "请输入模型标识", unique = true, displayForModel = true)
    @Validate.Pattern(regexp = "^[a-z0-9_]+$")
    @Validate.NotBlank
    private String identify;

    /**
     * thingDevice is the value most branches test for. Only that type gets an entity_id default
     * field, has its unique key fields turned into time-series tags, and gets realtime
     * subscriptions. The type also picks the record model in getDataList and the link field type
     * in checkDeleteDataPermission.
     */
    @Property(displayName = "模型类型", defaultValue = "thingDevice")
    @Selection(
            values = {
                    @Option(label = "物联设备", value = "thingDevice"),
                    @Option(label = "业务数据", value = "businessData"),
                    @Option(label = "数据字典", value = "dataDictionary")
            }
    )
    private String type;

    @Property(displayName = "描述", length = 500)
    private String description;

    /**
     * Starts false. It is changed through updates by startUsing and stopUsing. search reads it to
     * decide whether rows are counted, and whether a time-series thingDevice model's unique key is
     * locked.
     */
    @Property(displayName = "是否启用", defaultValue = "false")
    private Boolean enable;

    /**
     * Stored as a comma-separated string of iiot_data_field ids, as written by createDefaultField
     * and setUniqueIdentify. search can replace it in returned rows with a label/value list.
     * createTable and getDataList accept either form.
     */
    @Property(displayName = "唯一标识")
    private String unique_identify;

    /**
     * create and batchCreate force this to true whenever time_series_store is true, overriding the
     * value that was sent.
     */
    @Property(displayName = "是否自动关联物实体", defaultValue = "false")
    private Boolean auto_link_thing_entity;

    /**
     * update reacts only when this key is sent with a non-null value. A false value clears the
     * menu fields and deletes the recorded menu. A true value creates or updates a menu through
     * iiot_data_model_menu.
     */
    @Property(displayName = "自定义菜单", defaultValue = "false")
    private Boolean custom_menu;

    /**
     * searchWithMenuName replaces this value in returned rows with the product line's display
     * name, or keeps the id when no name is found.
     */
    @Property(displayName = "产品线")
    private String product_line_id;

    @Property(displayName = "菜单名称")
    private String menu_name;

    /**
     * searchWithMenuName overwrites this value in returned rows with the display name of the menu
     * it points at.
     */
    @Property(displayName = "菜单路径")
    private String parent_menu_id;

    /**
     * Set from the id returned by addOrUpdateFabricMenu. delete removes the menu with this id
     * after the model records are gone.
     */
    @Property(displayName = "菜单id")
    private String menu_id;

    /**
     * model_length, data_length, data_count and set_unique are not stored. search fills all four
     * per row, but only when the caller lists data_count among the requested properties.
     */
    @Property(displayName = "模型总大小", store = false)
    private Integer model_length;

    @Property(displayName = "数据大小", store = false)
    private Integer data_length;

    @Property(displayName = "数据总行数", store = false)
    private Integer data_count;

    @Property(displayName = "是否允许设置唯一标识", store = false)
    private Boolean set_unique;

    /**
     * Defaults to true. update adds or removes the realtime subscription when this value changes.
     * startUsing subscribes only when it is true and a thing model is set.
     */
    @Property(displayName = "订阅实时工况", defaultValue = "true")
    private Boolean subscribe_working_data;

    /**
     * Both bounds are compile-time constants so they can be used inside the Validate.Range
     * annotation on store_delay_duration. A value below 1 or above 600 is rejected.
     */
    public static final int maxStoreDuration = 600;

    public static final int minStoreDuration = 1;

    @Property(displayName = "落库时延（s）")
    @Validate.Range(max = maxStoreDuration, min = minStoreDuration)
    private Integer store_delay_duration;

    @Property(displayName = "时间窗口", defaultValue = "false")
    private Boolean store_delay;

    /**
     * 是否应用全实体
     */
    @Property(displayName = "应用全实体")
    private Boolean use_all_entity;

    /**
     * 物模型id
     */
    @Property(displayName = "物模型id")
    private String thing_model_id;

    /**
     * Declared as a raw list. Entries may be plain id strings or maps with an id key, and
     * checkNeedToKeyLog handles both. update compares only the sizes of the old and new lists. The
     * subscription builder copies the entries into its entityIds set when use_all_entity is false.
     */
    @Property(displayName = "实体id列表", dataType = DataType.LIST)
    private List thing_entity_ids;

    /**
     * When true, batchCreate stores an empty thing_property_ids list. The subscription then uses
     * the wildcard "*" for propertyIds and reads neither property list.
     */
    @Property(displayName = "应用全属性", defaultValue = "false")
    private Boolean use_all_properties;

    /**
     * 需要监听的实体的模型属性ID集合
     */
    @Property(displayName = "需要监听的实体的模型属性ID集合", dataType = DataType.LIST, length = 1000000)
    private List<String> thing_property_ids;

    /**
     * Each entry has the form entityId|propertyId. batchCreate rewrites the property part to an
     * iiot_thing_property record id. The subscription builder accepts either a record id or a
     * custom id in that part.
     */
    @Property(displayName = "需要监听的实体的拓展属性ID集合", dataType = DataType.LIST, length = 1000000)
    private List<String> thing_entity_property_ids;

    /**
     * Passed to iiot_data_fabric_timeseries_store.isTimeSeriesStore to choose between the
     * relational and time-series table paths in create, batchCreate and search. It is also passed
     * to every time-series store call as the source name.
     */
    @Property(displayName = "目标数据源")
    private String dest_source;

    /**
     * Read through MapUtils with a false default, so a null value counts as relational storage.
     * create and batchCreate choose the table path from dest_source instead. createTable, delete,
     * update and startUsing go by this flag.
     */
    @Property(displayName = "是否时序库存储")
    private Boolean time_series_store;

    /**
     * Not stored. search computes it per row only when the caller requests it.
     */
    @Property(displayName = "唯一标识是否可编辑", store = false)
    private Boolean unique_editable;

    /**
     * This per-instance cache maps a model identify to its record, with its field list stored
     * under "fields". Entries are added by getDataModelAndFieldByCache and removed only by
     * removeCache. They are never refreshed on update.
     */
    private Map<String, Map<String, Object>> cacheModelAndFieldsByIdentify = new HashMap<>();

    /**
     * Before saving, this normalises the unique key and syncs the custom menu. After saving, it
     * commits and then pushes cache eviction and subscription changes for time-series thingDevice
     * models.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        //唯一标识处理
        if (values.containsKey("unique_identify") && values.get("unique_identify") instanceof ArrayList) {
            // Only a value whose runtime class is ArrayList, or a subclass of it, goes through the
            // utility. A String, or a List of another implementation, is saved exactly as sent.
            values.put("unique_identify", DataModelUtil.getUniqueIdentifyByObject((List) values.get("unique_identify")));
        }

        // rs is expected to hold one record. Its id is used for the old-row lookup, the menu
        // calls, the re-subscription and checkNeedToKeyLog.
        String id = rs.getId();
        // The old record is read before the update, so later steps can compare old and new values
        // for the menu, enable state and subscription settings.
        List<Map<String, Object>> oldDataList = rs.search(Filter.equal("id", id), Arrays.asList("*"), 1, 0, null);
        // An unknown id fails here, before any menu change or write happens.
        if (CollectionUtils.isEmpty(oldDataList)) {
            throw new AppException("该模型不存在，请刷新重试");
        }

        // oldData is the full stored row and is not modified. The steps below read type,
        // time_series_store and the previous flag values from it.
        Map<String, Object> oldData = oldDataList.get(0);
        if (values.containsKey("custom_menu") && values.get("custom_menu") != null) {
            //自定义菜单有变化的时候
            String menuIdOld = (String) oldData.get("menu_id");
            Boolean customMenuCurrent = (Boolean) values.get("custom_menu");
            // Turning the custom menu off clears the product line and menu fields in the same
            // update. The old menu is deleted only if one was recorded.
            if (!customMenuCurrent) {
                //关闭自定义菜单，需要置空产品线、菜单，并且将菜单给物理删除
                values.put("product_line_id", "");
                values.put("menu_id", "");
                values.put("menu_name", "");
                //删除菜单信息
                if (StringUtils.isNotBlank(menuIdOld)) {
                    // The call receives the model id and the old menu id. The emptied menu fields
                    // in values are saved by the update below.
                    rs.getMeta().get("iiot_data_model_menu").call("deleteMenuByMenuId", id, menuIdOld);
                }
            } else {
                //打开自定义菜单
                Map<String, Object> valuesWithMenu = new HashMap<>(oldData);
                valuesWithMenu.putAll(values);
                //菜单处理
                String menuId = (String) rs.getMeta().get("iiot_data_model_menu").call("addOrUpdateFabricMenu", valuesWithMenu);
                // The returned menu id is written back only when one was produced. Otherwise the
                // stored menu_id stays as it was.
                if (StringUtils.isNotBlank(menuId)) {
                    values.put("menu_id", menuId);
                }
            }
        }

        // The update is flushed and committed before Redis messages and subscription calls are
        // sent. This ensures listeners that re-read the model see the new values.
        RecordSet result = rs.callSuper(DataModel.class, "update", values);
        result.getMeta().flush();
        result.getMeta().commit();

        // Storage type and model type come from the old record, so the cache and subscription
        // branch depends on what was stored before this update.
        Boolean isTimeSeriesStore = MapUtils.getBoolean(oldData, "time_series_store", false);
        String modelType = MapUtils.getString(oldData, "type");

        // The identify is taken from the incoming values when given, and otherwise from the saved
        // record. This means a renamed model publishes its new identify.
        String identify = MapUtils.getString(values, "identify");
        if (StringUtils.isEmpty(identify)) {
            identify = (String) result.get("identify");
        }

        // The effective enable state is the new value when the update sends one, and otherwise the
        // stored value. A null in the update counts as disabled.
        Boolean enable = MapUtils.getBoolean(oldData, "enable");
        if (values.containsKey("enable")) {
            // 是否启动可能被更新
            enable = MapUtils.getBoolean(values, "enable", false);
        }

        // The flag is never null here, because the getBoolean overload with a default is used.
        // Relational models, and time-series models of other types, skip both the cache message
        // and all subscription work.
        if (isTimeSeriesStore && "thingDevice".equals(modelType)) {
            if (StringUtils.isNotEmpty(identify)) {
                // Every update of a time-series thingDevice model tells realtime subscribers to
                // drop their cached copy of this model, even when no subscription setting changed.
                String message = String.format("removeModelCache|" + identify);
                // The message is the prefix removeModelCache, a pipe, then the identify; for
                // example, model m1 sends removeModelCache|m1. delete and setUniqueIdentify
                // publish on the same channel with the same prefix, and delete joins several
                // identifies with commas.
                FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub", message);
            }
            // Subscription changes apply only when subscribe_working_data is sent with a non-null
            // value. Turning it off removes the subscription whether or not the model is enabled.
            if (values.containsKey("subscribe_working_data") && values.get("subscribe_working_data") != null) {
                Boolean subscribeWorkingData = (Boolean) values.get("subscribe_working_data");
                if (!subscribeWorkingData) {
                    // Removal goes straight to the processor by identify. It skips the thing-model
                    // and field checks that removeDataSubscribeByDataModelId applies.
                    FabricConstant.Rs.RS_REALTIME_STORE_AFTER_PROCESSOR.call("removeDataSubscribe", identify);
                } else {
                    // Re-subscribing happens only for enabled models, and only if something that
                    // shapes the subscription changed. The checks stop at the first reason found.
                    if (enable) {
                        // The reasons are checked in this order: subscription newly switched on,
                        // use_all_entity flipped, entity count changed, then any property setting
                        // sent. For example, an update that sends only thing_property_ids for a
                        // model already subscribed passes the first three checks and triggers on
                        // the last one.
                        Boolean needUpdateSubscribe = false;
                        Boolean oldSubscribeWorkingData = MapUtils.getBoolean(oldData, "subscribe_working_data", false);
                        //没开启 触发订阅
                        if (!oldSubscribeWorkingData) {
                            needUpdateSubscribe = true;
                        }

                        //实体类型有变化，触发订阅
                        if (!needUpdateSubscribe && values.containsKey("use_all_entity")) {
                            Boolean useAllEntity = MapUtils.getBoolean(values, "use_all_entity", false);
                            //实体类型有变化
                            Boolean oldUseAllEntity = MapUtils.getBoolean(oldData, "use_all_entity", false);
                            // The two flags are Boolean objects compared with !=. This relies on
                            // MapUtils returning the cached Boolean.TRUE and Boolean.FALSE
                            // instances.
                            if (useAllEntity != oldUseAllEntity) {
                                needUpdateSubscribe = true;
                            }
                        }
                        //实体有变化 触发订阅
                        if (!needUpdateSubscribe && values.containsKey("thing_entity_ids")) {
                            List<String> thingEntityIds = (List<String>) values.get("thing_entity_ids");
                            if (thingEntityIds == null) {
                                thingEntityIds = new ArrayList<>();
                            }
                            List<String> oldThingEntityIds = (List<String>) oldData.get("thing_entity_ids");
                            if (oldThingEntityIds == null) {
                                oldThingEntityIds = new ArrayList<>();
                            }
                            // Only the number of entity ids is compared. Replacing one entity with
                            // another keeps the same count and does not trigger a re-subscribe
                            // here.
                            if (thingEntityIds.size() != oldThingEntityIds.size()) {
                                needUpdateSubscribe = true;
                            }
                        }

                        //属性修改 触发订阅
                        if (!needUpdateSubscribe && (values.containsKey("use_all_properties") || values.containsKey("thing_property_ids") || values.containsKey("thing_entity_property_ids"))) {
                            // Here the mere presence of a key is enough; its value is not compared
                            // with the old one. Resending an unchanged property list therefore
                            // still re-subscribes.
                            needUpdateSubscribe = true;
                        }

                        if (needUpdateSubscribe) {
                            // The helper re-reads the model by id, so it sees the values committed
                            // above rather than the partial values map.
                            updateDataSubscribeByDataModelId(rs, rs.getId());
                        }
                    }
                }
            }
        }
        // Entity list changes are checked after saving, so a warning can be logged for fields
        // bound to entities that were removed.
        if (values.containsKey("thing_entity_ids")) {
            checkNeedToKeyLog(rs, values);
        }
        // The record set from the superclass update is returned. No re-read of the record follows.
        return result;
    }

    /**
     * Runs the caller's search, then swaps product_line_id and parent_menu_id in each returned row
     * for display names. Each distinct id is looked up once. A name that cannot be found leaves
     * the raw id in place. The rows are modified in place and returned.
     */
    @MethodService
    public List<Map<String, Object>> searchWithMenuName(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // An empty or null result is returned as it is, before any lookup runs.
        List<Map<String, Object>> dataList = rs.search(filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(dataList)) {
            return dataList;
        }

        // Blank values are filtered out before collecting, and the casts require the stored values
        // to be strings.
        List<String> productLineIds = dataList.stream().filter(item -> StringUtils.isNotBlank((String) item.get("product_line_id")))
                .map(item -> (String) item.get("product_line_id")).distinct().collect(Collectors.toList());

        List<String> menuIds = dataList.stream().filter(item -> StringUtils.isNotBlank((String) item.get("parent_menu_id")))
                .map(item -> (String) item.get("parent_menu_id")).distinct().collect(Collectors.toList());

        Map<String, String> productLineId2Name = new HashMap<>();
        Map<String, String> menuId2Name = new HashMap<>();

        if (CollectionUtils.isNotEmpty(productLineIds)) {
            // Product lines are resolved in one batch search. Menus are looked up one id at a time
            // through the menu model.
            List<Map<String, Object>> productLineList = rs.getMeta().get("meta_product_line")
                    .search(Filter.in("id", productLineIds), Arrays.asList("display_name"), 1000000, 0, null);
            // The map is keyed by each row's id, which is read even though only display_name is
            // listed among the requested properties.
            for (Map<String, Object> productLine : productLineList) {
                productLineId2Name.put((String) productLine.get("id"), (String) productLine.get("display_name"));
            }
        }
        // The menu model is obtained through SeedModelUtils whether or not any menu ids were
        // collected.
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        if (CollectionUtils.isNotEmpty(menuIds)) {
            for (String menuId : menuIds) {
                // One search runs per distinct menu id. A missing menu is logged and skipped, so
                // rows pointing at it keep the raw id.
                List<Map<String, Object>> menuList = menuRs.search(Filter.equal("id", menuId), Arrays.asList("display_name"), 1, 0, null);
                if (CollectionUtils.isEmpty(menuList)) {
                    logger.error("dataModelIdentifyItem-> searchWithMenuName 未查找到meta_menu[{}]", menuId);
                    continue;
                }
                Map<String, Object> menuMap = menuList.get(0);
                menuId2Name.put((String) menuMap.get("id"), (String) menuMap.get("display_name"));
            }
        }

        // For example, a row with product_line_id p1, where p1 is named Line A, leaves with
        // product_line_id set to Line A. A row whose p1 has no name keeps p1.
        for (Map<String, Object> data : dataList) {
            String productLineId = (String) data.get("product_line_id");
            if (StringUtils.isNotBlank(productLineId)) {
                String productLineName = productLineId2Name.get(productLineId);
                if (StringUtils.isBlank(productLineName)) {
                    productLineName = productLineId;
                }
                data.put("product_line_id", productLineName);
            }
            String parentMenuId = (String) data.get("parent_menu_id");
            if (StringUtils.isNotBlank(parentMenuId)) {
                String menuName = menuId2Name.get(parentMenuId);
                if (StringUtils.isBlank(menuName)) {
                    menuName = parentMenuId;
                }
                data.put("parent_menu_id", menuName);
            }
        }
        return dataList;
    }

    /**
     * Returns cached model and field definitions by identify, loading misses from the database. An
     * empty or null input returns null, not an empty map. Identifies with no model or no fields
     * are absent from the result and are not cached, so they are looked up again on the next call.
     */
    public Map<String, Map<String, Object>> getDataModelAndFieldByCache(RecordSet rs, Set<String> dataModelIdentify) {
        if (CollectionUtils.isEmpty(dataModelIdentify)) {
            return null;
        }
        // result holds only the entries that were found in the cache or loaded by this call. Its
        // values are the same map objects kept in the cache, so a caller that changes them also
        // changes the cached copy.
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (String dataModelIdentifyItem : dataModelIdentify) {
            // A cached entry is returned without touching the database, even if the model or its
            // fields changed after it was loaded.
            if (cacheModelAndFieldsByIdentify.containsKey(dataModelIdentifyItem)) {
                result.put(dataModelIdentifyItem, cacheModelAndFieldsByIdentify.get(dataModelIdentifyItem));
            } else {
                // Each miss is loaded through a fresh Meta bound to the current thread. This keeps
                // the lookup independent of the caller's transaction. The finally block closes
                // that Meta and clears the thread binding even when the search throws.
                Meta meta = rs.getMeta().createNewMeta();
                try {
                    BaseContextHandler.setMeta(meta);
                    List<Map<String, Object>> dataModelList = meta.get("iiot_data_model").search(Filter.equal("identify", dataModelIdentifyItem), Stream.of("*").collect(Collectors.toList()), 1, 0, null);
                    if (CollectionUtils.isNotEmpty(dataModelList)) {
                        Map<String, Object> dataModel = dataModelList.get(0);
                        // Fields are matched by the model's id, not by its identify.
                        String id = dataModel.get("id").toString();
                        // Only this fixed column list is loaded, at most 100000 rows. Any field
                        // column that cache users need later must be added to this list.
                        List<Map<String, Object>> fieldList = meta.get("iiot_data_field").search(Filter.equal("data_model_id", id), Arrays.asList("name", "type", "identify", "string_length", "unique_identify", "data_type_extend", "fill_strategy","custom_property_id","property_entity_id"), 100000, 0, null);
                        if (CollectionUtils.isEmpty(fieldList)) {
                            logger.error("dataModelIdentifyItem-> getDataModelAndFieldByCache 未查找到数据字段模型[{}]", dataModelIdentifyItem);
                            // continue inside the try still runs the finally block, so the Meta is
                            // closed and the thread binding is cleared before the next identify.
                            continue;
                        }
                        // The field list is stored inside the model map under the key fields, so
                        // one map gives both the model columns and its fields.
                        dataModel.put("fields", fieldList);
                        result.put(dataModelIdentifyItem, dataModel);
                        cacheModelAndFieldsByIdentify.put(dataModelIdentifyItem, dataModel);
                        logger.info("dataModelIdentifyItem-> getDataModelAndFieldByCache 增加数据模型缓存[{}]", dataModelIdentifyItem);
                    } else {
                        logger.error("dataModelIdentifyItem-> getDataModelAndFieldByCache 未查找到数据模型[{}]", dataModelIdentifyItem);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and swallowed for each identify separately. A failing
                    // identify is simply absent from the result and is not cached.
                    logger.error("dataModelIdentifyItem-> getDataModelAndFieldByCache 未知异常", e);
                } finally {
                    if (meta != null) {
                        meta.close();
                    }
                    BaseContextHandler.remove();
                }
            }
        }
        return result;
    }

    /**
     * Evicts the given identifies from this cache and then from DataModelForThird. A failure in
     * the second step is logged and does not propagate.
     */
    public void removeCache(RecordSet rs, Set<String> dataModelIdentify) {
        // The set must not be null. An empty set removes nothing locally but still reaches
        // DataModelForThird.
        for (String dataModelIdentifyItem : dataModelIdentify) {
            // Removing an absent key does nothing, so identifies that were never cached can be
            // passed safely.
            cacheModelAndFieldsByIdentify.remove(dataModelIdentifyItem);
            logger.info("dataModelIdentifyItem-> refreshCache 移除数据模型缓存[{}]", dataModelIdentifyItem);
        }
        try {
            DataModelForThird.removeIdentifyCacheByIdentify(dataModelIdentify);
        } catch (Exception e) {
            logger.error("刷新缓存失败", e);
        }
    }


    /**
     * Overrides the platform search so that computed columns can appear in results, with the
     * requested property list deciding which extra work runs. properties must be non-null, because
     * it is copied. Rows from the superclass search are changed in place. The extra keys
     * model_length, data_count, data_length, set_unique, unique_editable and a converted
     * unique_identify appear only when requested.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The caller's property list is copied before it is extended, so the list passed in is
        // left unchanged. "enable" is always added because the size, count and editability logic
        // below reads it on every row.
        List<String> propertiesFinal = new ArrayList<>(properties);
        propertiesFinal.add("enable");
        //开启了可编辑查询字段
        if (propertiesFinal.contains("unique_editable")) {
            // identify and dest_source are added only when missing, because the time-series table
            // check below needs both. Adding them also makes them appear in the returned rows.
            if (!propertiesFinal.contains("identify")) {
                propertiesFinal.add("identify");
            }
            if (!propertiesFinal.contains("dest_source")) {
                propertiesFinal.add("dest_source");
            }
        }
        // The superclass search receives the extended list, so every returned row carries enable,
        // even when the caller did not ask for it.
        List<Map<String, Object>> resultList = rs.callSuper(DataModel.class, "search", filter, propertiesFinal, limit, offset, order);

        // The per-record field lookups and counts run only when the caller asks for data_count or
        // unique_identify, because each returned row costs extra searches and possibly a table
        // count.
        if (!resultList.isEmpty() && (propertiesFinal.contains("data_count") || propertiesFinal.contains("unique_identify"))) {
            for (Map<String, Object> map : resultList) {
                String id = map.get("id").toString();
                // time_series_store is read from the row even when the caller did not list it. An
                // absent value is null, which the unique_editable logic treats as not time-series.
                Boolean isSeriesStore = (Boolean) map.get("time_series_store");
                // This field search runs for every row in the loop, even when only unique_identify
                // was requested. Its result is used only by the size calculation.
                List<Map<String, Object>> fieldList = rs.getMeta().get("iiot_data_field").search(Filter.equal("data_model_id", id), Arrays.asList("name", "type", "identify", "string_length", "unique_identify", "data_type_extend", "dest_source"), 100000, 0, null);
                if (propertiesFinal.contains("data_count")) {
                    String type = map.get("type").toString();
                    String tableName = DataModelUtil.getTableName(map.get("identify").toString());
                    // The per-row size starts from the default columns of the model type, and each
                    // field then adds its own width. Integer adds 4, Date, Double and BigDecimal
                    // add 8, the two status types add 1, and String adds its declared length.
                    // Dimension and link fields add the character length of the referenced id.
                    long modelLength = DataModelUtil.getDefaultColumnLength(type);
                    if (!fieldList.isEmpty()) {
                        for (Map<String, Object> fieldMap : fieldList) {
                            String filedType = fieldMap.get("type").toString();
                            // Worked example: a model whose default columns give D, with one
                            // Integer field, one Date field and one String field of length 64,
                            // ends at D + 4 + 8 + 64. Types not listed, such as ModelProperty,
                            // Float and Boolean, add nothing.
                            switch (filedType) {
                                case "Integer":
                                    modelLength = modelLength + 4;
                                    break;
                                case "Date":
                                case "Double":
                                case "BigDecimal":
                                    modelLength = modelLength + 8;
                                    break;
                                case "String":
                                    if (fieldMap.containsKey("string_length") && fieldMap.get("string_length") != null) {
                                        // string_length is cast to Integer, so it must be stored
                                        // as an integer value.
                                        modelLength += ((Integer) fieldMap.get("string_length")).longValue();
                                    }
                                    break;
                                case "ThingStatus":
                                case "WorkStatus":
                                    modelLength = modelLength + 1;
                                    break;
                                case "Dimension":
                                    // data_type_extend must be a map here. The dimension id adds
                                    // its number of characters, not a byte width; for example, a
                                    // 19-character id adds 19.
                                    Map<String, Object> dimensionExtendMap = (Map<String, Object>) fieldMap.get("data_type_extend");
                                    if (dimensionExtendMap.containsKey("dimension_id")) {
                                        modelLength += dimensionExtendMap.get("dimension_id").toString().length();
                                    }
                                    break;
                                case "LinkThingDevice":
                                case "LinkBusiness":
                                case "LinkDictionary":
                                    Map<String, Object> extendMap = (Map<String, Object>) fieldMap.get("data_type_extend");
                                    if (extendMap.containsKey("link_data_model_id")) {
                                        modelLength += extendMap.get("link_data_model_id").toString().length();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // model_length is stored as a long, although the property is declared Integer.
                    map.put("model_length", modelLength);
                    long count = 0L;
                    // Disabled models are never counted, so data_count is 0 and data_length equals
                    // model_length.
                    if (map.get("enable") != null && (Boolean) map.get("enable")) {
                        String destSource = (String) map.get("dest_source");
                        // For counting, the storage path is chosen from dest_source, not from the
                        // row's time_series_store flag.
                        Boolean isTimeSeries = (Boolean) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("isTimeSeriesStore", destSource);
                        if (!isTimeSeries) {
                            count = (long) rs.getMeta().get("iiot_base_data_model").call("countData", tableName, null);
                        } else {
                            count = (long) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("countData", destSource, tableName, null);
                        }
                    }
                    map.put("data_count", count);
                    // The estimated data size is one row per stored record plus one extra row, so
                    // an empty table still reports one model length. For example, a model length
                    // of 40 with 3 rows gives 3 * 40 + 40 = 160.
                    map.put("data_length", count * modelLength + modelLength);
                    // A unique key may only be set while the table holds no rows. A count of zero,
                    // including the zero used for disabled models whose table is never counted,
                    // leaves it settable.
                    map.put("set_unique", count <= 0);
                }

                if (propertiesFinal.contains("unique_identify") && map.get("unique_identify") != null) {
                    // The stored unique_identify is a comma-separated list of field ids. It is
                    // replaced in the returned row by a label/value list for the form. If none of
                    // the ids resolve, the raw string is kept.
                    String[] uniqueIdentifyList = map.get("unique_identify").toString().split(",");
                    // The label list follows the order in which the field search returns rows,
                    // which need not match the order of ids in the stored string.
                    List<Map<String, Object>> uniqueFieldList = rs.getMeta().get("iiot_data_field").search(Filter.in("id", uniqueIdentifyList), Arrays.asList("id", "name"), 100000, 0, null);
                    if (!uniqueFieldList.isEmpty()) {
                        List<Map<String, String>> uniqueList = new ArrayList<>();
                        for (Map<String, Object> uniqueFieldMap : uniqueFieldList) {
                            String uniqueId = uniqueFieldMap.get("id").toString();
                            String uniqueName = uniqueFieldMap.get("name").toString();
                            Map<String, String> lableMap = new HashMap<>();
                            lableMap.put("label", uniqueName);
                            lableMap.put("value", uniqueId);
                            uniqueList.add(lableMap);
                        }
                        map.put("unique_identify", uniqueList);
                    }
                }
                if (propertiesFinal.contains("unique_editable")) {
                    // Only enabled time-series thingDevice models lock their unique key. Disabled
                    // ones stay editable whether or not their table already exists.
                    if (isSeriesStore != null && isSeriesStore && "thingDevice".equals(map.get("type"))) {
                        if (map.get("enable") != null && (Boolean) map.get("enable")) {
                            //已启用，不允许修改
                            map.put("unique_editable", false);
                            continue;
                        }

                        String identify = MapUtils.getString(map, "identify");
                        String destSource = MapUtils.getString(map, "dest_source");
                        String tableName = DataModelUtil.getTableName(identify);
                        //判断数据表是否存在
                        Boolean existTable = (Boolean) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("existsTable", destSource, tableName);
                        if (!existTable) {
                            //停用状态，数据没有，就允许修改: 首次编辑
                            map.put("unique_editable",true);
                            continue;
                        } else {
                            //停用状态，数据表已存在：再次编辑
                            map.put("unique_editable", true);
                            continue;
                        }
                    } else if (isSeriesStore != null && isSeriesStore) {
                        //时序库存储的非物联设备，不允许编辑
                        map.put("unique_editable", false);
                        // Time-series models of any other type are locked whether they are enabled
                        // or not. Only relational models, and disabled time-series thingDevice
                        // models, reach true.
                        continue;
                    }
                    //其他类型可编辑
                    map.put("unique_editable", true);
                }
            }
        }
        return resultList;
    }

    /**
     * Creates the records, then prepares storage for each one. Relational targets get a table
     * built from the type's default columns. Time-series targets get the default time field, and
     * entity_id for thingDevice, instead of a table. Unlike batchCreate, this path does not commit
     * before the storage step, does not convert property ids, and does not enable models.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet record = null;

        // An empty list skips the create and returns null, not an empty record set.
        if (!valuesList.isEmpty()) {
            for (Map<String, Object> valueMap : valuesList) {
                //是否存储到时序库里面
                Boolean time_series_store = MapUtils.getBoolean(valueMap, "time_series_store", false);
                if (time_series_store) {
                    // The flag is written into the caller's own maps, which are the same maps
                    // passed to the create below.
                    valueMap.put("auto_link_thing_entity", true);
                }
            }
            record = rs.callSuper(DataModel.class, "create", valuesList);
            String[] ids = record.getIds();
            // ids[i] is assumed to match valuesList[i], so the create must return ids in input
            // order.
            for (int i = 0; i < valuesList.size(); i++) {
                Map<String, Object> valueMap = valuesList.get(i);
                // The new id is written into each input map so createTable can find the model's
                // fields by id. ids[i] must belong to valuesList[i].
                valueMap.put("id", ids[i]);
                //传统关系型数据库：创建表
                Boolean isTimeSeries = (Boolean) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("isTimeSeriesStore", valueMap.get("dest_source"));
                if (!isTimeSeries) {
                    // A brand-new model has no fields yet, so this table gets only the type's
                    // default columns.
                    createTable(rs, valueMap);
                } else {
                    if ("thingDevice".equals(MapUtils.getString(valueMap, "type"))) {
                    }
                    //物联、业务、字典：创建默认字段
                    createDefaultField(rs, ids[i], MapUtils.getString(valueMap, "type"));
                }
            }
        }
        return record;
    }

    /**
     * Bulk import path. Each input map is normalised, and its thing property references are
     * resolved before any record is written, so one bad entry fails the whole batch before
     * creation. After the records are created and committed, storage is prepared for each model,
     * and the models that asked to be enabled go through startUsing.
     */
    @MethodService(description = "批量创建")
    public RecordSet batchCreate(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet record = null;

        if (!valuesList.isEmpty()) {
            //是否需要在创建之后立即启用
            List<Integer> enableIndex = new ArrayList<>();
            for (int i = 0; i < valuesList.size(); i++) {
                Map<String, Object> valueMap = valuesList.get(i);

                Boolean enable = MapUtils.getBoolean(valueMap, "enable", false);
                // Models requested as enabled are first created disabled, then enabled through
                // startUsing after their tables and default fields exist. startUsing refuses
                // models without a unique key, so the default fields must be created first.
                if (enable) {
                    // 已启用单独处理
                    enableIndex.add(i);
                    valueMap.put("enable", false);
                }

                //是否存储到时序库里面
                Boolean time_series_store = MapUtils.getBoolean(valueMap, "time_series_store", false);
                if (time_series_store) {
                    valueMap.put("auto_link_thing_entity", true);
                }

                //应用全属性选择
                Boolean useAllProperties = MapUtils.getBoolean(valueMap, "use_all_properties", false);

                // With all properties selected, the explicit property list is stored empty.
                if (useAllProperties) {
                    //应用全属性
                    List<String> thingPropertyIds = new ArrayList<>();
                    // The empty list replaces whatever was sent, so any property ids given
                    // alongside use_all_properties are dropped.
                    valueMap.put("thing_property_ids", thingPropertyIds);
                } else {
                    // A null or empty list is stored exactly as sent.
                    Object thingPropertyIds = MapUtils.getObject(valueMap, "thing_property_ids");
                    if (null != thingPropertyIds) {
                        List<String> thingPropertyIdsList = (List<String>) thingPropertyIds;
                        if (CollectionUtils.isNotEmpty(thingPropertyIdsList)) {
                            // The incoming ids are custom_property_id values. They are mapped to
                            // iiot_thing_property ids within the given thing model and stored in
                            // the tree-option format. A model id is required, and if no property
                            // matches the whole batch fails.
                            String thingModelId = MapUtils.getString(valueMap, "thing_model_id");
                            if (StringUtils.isEmpty(thingModelId)) {
                                throw new AppException("物模型id没有填写");
                            }
                            //customPropertyIds -> iiot_thing_property.id
                            List<Map<String, Object>> thingPropertyList = rs.getMeta().get("iiot_thing_property").search(Filter.in("custom_property_id", thingPropertyIdsList).and(Filter.equal("model_id", thingModelId)), Arrays.asList("id", "name"), 10000000, 0, null);
                            // Ids that match no property are dropped silently as long as at least
                            // one matches. For example, sending t1 and t2 when only t1 exists in
                            // the thing model stores just t1's record.
                            if (CollectionUtils.isEmpty(thingPropertyList)) {
                                throw new AppException("模型属性未找到");
                            }
                            List<Map<String, Object>> formatThingPropertyList = buildThingPropertyIdsFormat(thingPropertyList);
                            valueMap.put("thing_property_ids", formatThingPropertyList);
                        }
                    }
                }

                //应用全实体类型
                Boolean useAllEntity = MapUtils.getBoolean(valueMap, "use_all_entity", false);

                // With all entities selected, the per-entity property list is stored empty.
                if (useAllEntity) {
                    //应用全实体
                    List<String> thingEntityPropertyIds = new ArrayList<>();
                    // As with properties, the empty list replaces whatever was sent.
                    valueMap.put("thing_entity_property_ids", thingEntityPropertyIds);
                } else {
                    //[{实体id}|{实体的属性id}]
                    Object thingEntityPropertyIds = MapUtils.getObject(valueMap, "thing_entity_property_ids");
                    if (null != thingEntityPropertyIds) {
                        List<String> thingEntityPropertyIdsList = (List<String>) thingEntityPropertyIds;
                        if (CollectionUtils.isNotEmpty(thingEntityPropertyIdsList)) {
                            // The entity list is required only when entity-specific properties are
                            // given.
                            Object thingEntityIds = MapUtils.getObject(valueMap, "thing_entity_ids");
                            if (null == thingEntityIds) {
                                throw new AppException("实体id列表没有填写");
                            }
                            List<String> thingEntityIdsList = (List<String>) thingEntityIds;
                            if (CollectionUtils.isEmpty(thingEntityIdsList)) {
                                throw new AppException("实体id列表没有填写");
                            }
                            List<String> newThingEntityPropertyList = new ArrayList<>(thingEntityPropertyIdsList.size());
                            // Each entry must be "entityId|customPropertyId". It is rewritten to
                            // "entityId|propertyRecordId", where the property record id comes from
                            // the entity and custom id pair. For example, "e1|temp" becomes "e1|"
                            // followed by the matching record id. A missing pipe or an unmatched
                            // pair fails the whole batch.
                            for (int j = 0; j < thingEntityPropertyIdsList.size(); j++) {
                                String entityIdAndPropertyId = thingEntityPropertyIdsList.get(j);
                                if (!entityIdAndPropertyId.contains("|")) {
                                    throw new AppException("实体属性id列表格式错误");
                                }
                                // The pipe is escaped because split takes a regex. Parts after the
                                // second are ignored, so e1|p1|x is read as entity e1 with
                                // property p1.
                                String[] entityIdAndPropertyIdArray = entityIdAndPropertyId.split("\\|");
                                String entityId = entityIdAndPropertyIdArray[0];
                                String propertyId = entityIdAndPropertyIdArray[1];
                                //实体id + custom_property_id -> iiot_thing_property.id
                                Filter filter = Filter.equal("entity_id", entityId).and(Filter.equal("custom_property_id", propertyId));
                                // One search runs per entry. Both entity_id and custom_property_id
                                // must match, so the entity must own the property.
                                List<Map<String, Object>> thingPropertyList = rs.getMeta().get("iiot_thing_property").search(filter, Arrays.asList("id"), 1, 0, null);
                                if (CollectionUtils.isEmpty(thingPropertyList)) {
                                    throw new AppException(String.format("实体[%s]属性[%s]未找到", entityId, propertyId));
                                }
                                Map<String, Object> thingPropertyMap = thingPropertyList.get(0);
                                Object id = MapUtils.getObject(thingPropertyMap, "id");
                                String propertyIdStr = String.format("%s|%s", entityId, id);
                                newThingEntityPropertyList.add(propertyIdStr);
                            }
                            valueMap.put("thing_entity_property_ids", newThingEntityPropertyList);
                        }
                    }
                }
            }
            // All records are created in one call, after every entry has passed its checks.
            record = rs.callSuper(DataModel.class, "create", valuesList);
            // The batch is committed before tables are created and models are enabled, so those
            // later steps read the saved records.
            rs.getMeta().flush();
            rs.getMeta().commit();
            String[] ids = record.getIds();
            for (int i = 0; i < valuesList.size(); i++) {
                Map<String, Object> valueMap = valuesList.get(i);
                valueMap.put("id", ids[i]);
                //传统关系型数据库：创建表
                Boolean isTimeSeries = (Boolean) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("isTimeSeriesStore", valueMap.get("dest_source"));
                // This is the same storage split as in create. The models are still disabled at
                // this point.
                if (!isTimeSeries) {
                    createTable(rs, valueMap);
                } else {
                    //物联、业务、字典：创建默认字段
                    createDefaultField(rs, ids[i], MapUtils.getString(valueMap, "type"));
                }
            }

            // A relational model sent as enabled must carry unique_identify in its input.
            // Otherwise startUsing throws, and the records committed above remain, disabled.
            if (!enableIndex.isEmpty()) {
                // The saved positions are mapped back to the new ids, which relies on ids
                // following input order.
                List<String> enableIds = enableIndex.stream().map(index -> ids[index]).collect(Collectors.toList());
                // 需要启用的模型
                startUsing(rs, enableIds);
            }
        }
        return record;
    }

    //转换成 [{id, label, isRootInsert: true, elm: {}}] 格式
    private List<Map<String, Object>> buildThingPropertyIdsFormat(List<Map<String, Object>> valueMap) {
        // Produces one entry per property, in search order. The record's id and name become id and
        // label, and elm starts as an empty map.
        List<Map<String, Object>> result = new ArrayList<>(valueMap.size());
        for (Map<String, Object> value : valueMap) {
            String id = MapUtils.getString(value, "id");
            String name = MapUtils.getString(value, "name");
            Map<String, Object> formatMap = new HashMap<>();
            formatMap.put("id", id);
            formatMap.put("label", name);
            formatMap.put("isRootInsert", true);
            formatMap.put("elm", new HashMap<String, Object>());
            result.add(formatMap);
        }
        return result;
    }

    /**
     * Builds the column set from the type's default columns plus one column per existing field,
     * then creates the table or extends it. For time-series thingDevice models, unique key fields
     * other than time become tags instead of columns.
     */
    private void createTable(RecordSet rs, Map<String, Object> valueMap) {
        // valueMap needs id, type and identify; a missing one fails on toString here.
        String dataModelId = valueMap.get("id").toString();
        String type = valueMap.get("type").toString();
        String identify = valueMap.get("identify").toString();
        String tableName = DataModelUtil.getTableName(identify);
        // In this method the flag, not dest_source, decides the time-series branch.
        Boolean isTimeSeries = MapUtils.getBoolean(valueMap, "time_series_store", false);
        String destSource = MapUtils.getString(valueMap, "dest_source");
        Map<String, Map<String, Object>> columns = new HashMap<>();
        // Defaults go in first, so a field whose identify matches a default column replaces that
        // column's definition.
        Map<String, Map<String, Object>> defaultColumns = DataModelUtil.getDefaultColumn(type, isTimeSeries);
        if (!defaultColumns.isEmpty()) {
            columns.putAll(defaultColumns);
        }
        // All fields of the model are read, including fields added after creation. Calling this
        // again therefore extends the table with new fields.
        List<Map<String, Object>> existFields = rs.getMeta().get("iiot_data_field").search(Filter.equal("data_model_id", dataModelId), Arrays.asList("*"), 10000000, 0, "");
        Map<String, Map<String, Object>> tagMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(existFields)) {
            for (Map<String, Object> fieldMap : existFields) {
                String fieldType = fieldMap.get("type").toString();
                // A ModelProperty field takes its column type from property_data_type, and falls
                // back to String when that is missing or blank.
                if ("ModelProperty".equals(fieldType)) {
                    Map<String, Object> dataTypeExtend = (Map<String, Object>) fieldMap.get("data_type_extend");
                    String fieldTypeTemp = "";
                    if (dataTypeExtend != null) {
                        fieldTypeTemp = (String) dataTypeExtend.get("property_data_type");
                    }
                    if (StringUtils.isBlank(fieldTypeTemp)) {
                        fieldTypeTemp = "String";
                    }
                    fieldType = fieldTypeTemp;
                }
                if (isTimeSeries) {
                    // The time field is skipped for time-series tables, which supply their own
                    // time column through the defaults. String length defaults to 128 when the
                    // field has none.
                    if ("time".equals(fieldMap.get("identify"))) {
                        continue;
                    }
                    Integer length = 128;
                    if (fieldMap.containsKey("string_length") && fieldMap.get("string_length") != null) {
                        // string_length is parsed from its text form, so numeric and string
                        // storage both work.
                        length = Integer.parseInt(fieldMap.get("string_length").toString());
                    }
                    columns.put(fieldMap.get("identify").toString(), DataModelUtil.getDefaultColumnInfo(fieldType, length));
                } else {
                    // Relational columns use the single-argument overload, without a length.
                    columns.put(fieldMap.get("identify").toString(), DataModelUtil.getDefaultColumnInfo(fieldType));
                }
            }
        }
        if (isTimeSeries) {
            //关联设备类型，需要处理tag和字段
            if ("thingDevice".equals(type)) {
                List<String> uniqueIdentifyIdList = new ArrayList<>();
                Object uniqueIdentifyObj = valueMap.get("unique_identify");
                // unique_identify can be a comma-separated id string or a list of label/value
                // maps. Both are reduced to a list of field ids.
                if (uniqueIdentifyObj instanceof String) {
                    String[] uniqueIdentifyArray = uniqueIdentifyObj.toString().split(",");
                    uniqueIdentifyIdList.addAll(Arrays.asList(uniqueIdentifyArray));
                } else if (uniqueIdentifyObj instanceof List) {
                    List<Map<String, Object>> uniqueIdentifyList = (List<Map<String, Object>>) uniqueIdentifyObj;
                    for (Map<String, Object> uniqueIdentifyMap : uniqueIdentifyList) {
                        uniqueIdentifyIdList.add(MapUtils.getString(uniqueIdentifyMap, "value"));
                    }
                }
                List<Map<String, Object>> uniqueIdentifyMapList = rs.getMeta().get("iiot_data_field").search(Filter.in("id", uniqueIdentifyIdList), Arrays.asList("id", "identify", "string_length", "type"), 100000, 0, "");

                // Worked example: a thingDevice model with unique key time,entity_id and a field
                // temp ends with the defaults plus temp as columns and entity_id as a tag. time is
                // neither, because it is skipped both as a column and as a tag.
                for (Map<String, Object> uniqueIdentifyMap : uniqueIdentifyMapList) {
                    String identifyStr = (String) uniqueIdentifyMap.get("identify");
                    //时间字段不作为tag
                    if ("time".equalsIgnoreCase(identifyStr)) {
                        continue;
                    } else {
                        String fieldType = uniqueIdentifyMap.get("type").toString();
                        if ("ModelProperty".equals(fieldType)) {
                            Map<String, Object> dataTypeExtend = (Map<String, Object>) uniqueIdentifyMap.get("data_type_extend");
                            String fieldTypeTemp = "";
                            if (dataTypeExtend != null) {
                                fieldTypeTemp = (String) dataTypeExtend.get("property_data_type");
                            }
                            if (StringUtils.isBlank(fieldTypeTemp)) {
                                fieldTypeTemp = "String";
                            }
                            fieldType = fieldTypeTemp;
                        }
                        // The tag length comes straight from string_length and may be null.
                        Integer length = (Integer) uniqueIdentifyMap.get("string_length");
                        String tagType = fieldType;
                        // A unique key field is moved from the column set to the tag set, so it is
                        // never sent as both a column and a tag.
                        columns.remove(identifyStr);
                        // The anonymous map captures length and tagType, which are effectively
                        // final locals for this reason.
                        tagMap.put(identifyStr, new HashMap<String, Object>() {
                            {
                                put("length", length);
                                put("type", tagType);
                            }
                        });
                    }
                }
            }
            // An existing time-series table is only extended with columns and tags, never dropped.
            // Both maps may repeat names the table already has.
            Boolean existTable = (Boolean) rs.getMeta().get("iiot_data_fabric_timeseries_store").call("existsTable", destSource, tableName);
            if (!existTable) {
                rs.getMeta().get("iiot_data_fabric_timeseries_store").call("createTable", destSource, tableName, columns, tagMap);
            } else {
                if (columns.size() > 0) {
                    rs.getMeta().get("iiot_data_fabric_timeseries_store").call("addColumns", destSource, tableName, columns);
                }
                if (tagMap.size() > 0) {
                    rs.getMeta().get("iiot_data_fabric_timeseries_store").call("addTags", destSource, tableName, tagMap);
                }
            }
        } else {
            // For relational storage, an existing table is passed the full column set through
            // updateTable.
            Boolean existTable = (Boolean) rs.getMeta().get("iiot_base_data_model").call("existsTable", tableName);
            if (!existTable) {
                rs.getMeta().get("iiot_base_data_model").call("createTable", tableName, columns);
            } else {
                rs.getMeta().get("iiot_base_data_model").call("updateTable", tableName, columns);
            }
        }
    }

    /**
     * Deletion runs in a fixed order: reference check, subscription removal, then for each model a
     * table drop and field collection, then field deletion, record deletion, menu deletion and one
     * cache message. An exception from the reference check stops the method before anything is
     * removed.
     */
    @Override
    public boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();
        // The reference check throws when any field references one of these models. Its false
        // result for unknown ids is ignored here.
        checkDeleteModelPermission(rs, Arrays.asList(rs.getIds()));
        // Subscriptions are removed before the records are deleted, because the removal looks the
        // models up by id.
        removeDataSubscribeByDataModelId(rs, Arrays.asList(ids));
        List<String> fieldIds = new ArrayList<>();
        List<String> delMenuIds = new ArrayList<>();
        List<String> identifyList = new ArrayList<>();
        for (String id : ids) {
            // Each id is looked up separately. An id without a record is skipped, so nothing is
            // dropped or collected for it.
            List<Map<String, Object>> dataModelList = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", id), Arrays.asList("id", "name", "identify", "type", "unique_identify", "menu_id", "time_series_store", "dest_source"), 1000, 0, null);
            if (!dataModelList.isEmpty()) {
                Map<String, Object> dataModel = dataModelList.get(0);
                String tableName = DataModelUtil.getTableName(dataModel.get("identify").toString());
                identifyList.add(dataModel.get("identify").toString());
                Boolean isTimeSeries = MapUtils.getBoolean(dataModel, "time_series_store", false);
                String destSource = MapUtils.getString(dataModel, "dest_source");
                // The drop follows the stored time_series_store flag, and dest_source names the
                // time-series source.
                if (!isTimeSeries) {
                    rs.getMeta().get("iiot_base_data_model").call("dropTable", tableName);
                } else {
                    rs.getMeta().get("iiot_data_fabric_timeseries_store").call("dropTable", destSource, tableName);
                }
                // At most 10000 field ids are collected for each model.
                List<Map<String, Object>> dataFieldList = rs.getMeta().get("iiot_data_field").search(Filter.equal("data_model_id", id), Collections.singletonList("id"), 10000, 0, null);
                if (!dataFieldList.isEmpty()) {
                    for (Map<String, Object> map : dataFieldList) {
                        fieldIds.add(map.get("id").toString());
                    }
                }
                if (StringUtils.isNotBlank((String) dataModel.get("menu_id"))) {
                    delMenuIds.add(dataModel.get("menu_id").toString());
                }
            }
        }
        if (!fieldIds.isEmpty()) {
            // Fields are deleted through deleteField in one batch before the model records are
            // deleted.
            rs.getMeta().get("iiot_data_field").call("deleteField", fieldIds);
        }
        // The model records in rs are deleted only after their fields.
        rs.callSuper(DataModel.class, "delete");
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        if (delMenuIds.size() > 0) {
            // Menus are deleted by record id after the models are gone.
            menuRs.browse(delMenuIds).delete();
            logger.info("数据编织，删除时删除菜单，菜单id:【{}】, 编织模型id:【{}】", delMenuIds, Arrays.toString(ids));
        }
        // All deleted identifies are sent in one comma-joined message after deletion.
        String message = String.format("removeModelCache|" + String.join(",", identifyList));
        FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub", message);
        // Always returns true. Failures surface only as exceptions.
        return true;
    }


    /**
     * Lists the model's fields whose type can serve in a unique key: Integer, String, Float,
     * BigDecimal and Date. Double, ModelProperty, link and status types are left out. Up to 10000
     * fields are read.
     */
    @MethodService(description = "获取可以设置为唯一标志的属性字段列表")
    public List<Map<String, Object>> getUniqueIdentifyList(RecordSet rs, String id) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> dataFieldList = rs.getMeta().get("iiot_data_field").search(Filter.equal("data_model_id", id), Arrays.asList("id", "name", "identify", "type"), 10000, 0, null);
        for (Map<String, Object> map : dataFieldList) {
            String type = map.get("type").toString();
            if (Objects.equals(type, "Integer") || Objects.equals(type, "String") || Objects.equals(type, "Float") || Objects.equals(type, "BigDecimal") || Objects.equals(type, "Date")) {
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Makes exactly the given field ids the model's unique key. Each selected field becomes
     * required, visible and unique, every other field of the model loses the unique flag, and the
     * model's unique_identify is rewritten. A null list is treated as empty, which clears the
     * unique flag on every field.
     */
    @MethodService(description = "设置唯一标识")
    public Boolean setUniqueIdentify(RecordSet rs, String modelId, List<String> ids) {
        if (ids == null) {
            ids = new ArrayList<>();
        }
        RecordSet fieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> allFields = fieldRs.search(Filter.equal("data_model_id", modelId), Collections.singletonList("id"), 10000, 0, null);
        for (Map<String, Object> filed : allFields) {
            String id = filed.get("id").toString();
            // Deselected fields keep their not_blank and visible flags; only unique_field is
            // cleared.
            if (ids.contains(id)) {
                //设置为勾选
                filed.put("not_blank", true);
                filed.put("visible", true);
                filed.put("unique_field", true);
            } else {
                //设置为不勾选下
                filed.put("unique_field", false);
            }

            // The search result row is reused as the update payload, so only id and the flags set
            // above are written.
            fieldRs.browse(id).update(filed);
        }
        Map<String, Object> updateModelMap = new HashMap<>();
        updateModelMap.put("unique_identify", DataModelUtil.getUniqueIdentify(ids));
        RecordSet modelRs = rs.getMeta().get("iiot_data_model").browse(modelId);
        modelRs.update(updateModelMap);
        //更新缓存
        String message = String.format("removeModelCache|" + modelRs.getStr("identify"));
        // Unlike update, this message is sent for every model type and storage kind. The identify
        // is read from the browsed record.
        FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub", message);
        return true;
    }

    /**
     * Enables models in two passes. The first pass checks every model for a unique key, so one
     * failure enables none. The second enables each model, creates or extends its storage and, for
     * time-series models, adds the subscription. Menus are switched on for the whole id list at
     * the end.
     */
    @MethodService(description = "启用")
    public boolean startUsing(RecordSet rs, List<String> model_ids) {
        // Up to 1000 models are read with all columns. These rows, read before enabling, are what
        // createTable and the subscription builder receive.
        List<Map<String, Object>> dataModelList = rs.getMeta().get("iiot_data_model").search(Filter.in("id", model_ids), Arrays.asList("*"), 1000, 0, null);
        Map<String, Map<String, Object>> id2DataModel = new HashMap<>();
        for (Map<String, Object> dataModel : dataModelList) {
            //判断唯一标识是否为空
            if (dataModel.get("unique_identify") == null) {
                // For example, a time-series businessData model without a unique key passes. A
                // relational model of any type, or a thingDevice model, without one stops the
                // whole call before any model is enabled.
                Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
                String type = dataModel.get("type").toString();
                //时序库存储的非物联设备类型不校验唯一标识
                if (!isTimeSeriesStore || "thingDevice".equals(type)) {
                    throw new AppException("【" + dataModel.get("name") + "】未设置唯一标识，启用失败");
                }
            }
            id2DataModel.put(dataModel.get("id").toString(), dataModel);
        }
        for (String modelId : model_ids) {
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("id", modelId);
            updateMap.put("enable", true);

            RecordSet modelRs = rs.getMeta().get("iiot_data_model").browse(modelId);
            // Each model is enabled by its own update before its storage is prepared.
            modelRs.update(updateMap);
            Map<String, Object> dataModel = id2DataModel.get(modelId);
            Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
            if (isTimeSeriesStore) {
                // Enabling always runs createTable, so fields added while disabled become columns
                // or tags.
                createTable(rs, dataModel);
                Boolean subscribeWorkingData = MapUtils.getBoolean(dataModel, "subscribe_working_data", false);
                String thingModelId = MapUtils.getString(dataModel, "thing_model_id");
                // A subscription is added only when working data is subscribed and a thing model
                // is set. addDataSubscribe is used here instead of an update.
                if (subscribeWorkingData && StringUtils.isNotBlank(thingModelId)) {
                    updateDataSubscribeByDataModel(rs, dataModel, false);
                }
            } else {
                // Relational models also go through createTable. Because their table already
                // exists from creation, updateTable receives the full column set.
                createTable(rs, dataModel);
            }
        }
        // Called once with the full id list, after every model has been enabled.
        rs.getMeta().get("iiot_data_model_menu").call("startUsingMenuByDataModelIds", model_ids);
        return true;
    }

    /**
     * Disables each model, switches off their menus, and removes realtime subscriptions. Any
     * exception is logged and swallowed, and true is returned in every case.
     */
    @MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs, List<String> model_ids) {
        try {
            for (String modelId : model_ids) {

                Map<String, Object> updateMap = new HashMap<>();
                updateMap.put("id", modelId);
                updateMap.put("enable", false);
                // Each model is updated on its own, in list order.
                rs.browse(modelId).update(updateMap);
            }
            rs.getMeta().get("iiot_data_model_menu").call("stopUsingMenuByDataModelIds", model_ids);
            // Subscriptions are removed only for time-series thingDevice models that have a thing
            // model and at least one field. Other models are passed over.
            removeDataSubscribeByDataModelId(rs, model_ids);

        } catch (Exception e) {
            logger.error("数据建模-->建模停用失败：", e);
        }
        return true;
    }

    /**
     * Returns enabled models of one type, newest first, each with its visible Dimension fields and
     * their nodes. The type comes from the data_model_type filter parameter. A name containing %
     * is used as a like pattern; any other name must match exactly. Only models with at least one
     * visible Dimension field get a dimensions key, and that list always starts with a synthetic
     * default dimension.
     */
    @MethodService(name = "getModelList", description = "获取数据模型列表（含维度）")
    public List<Map<String, Object>> getModelList(RecordSet rs, Filter filter) {
        List<Map<String, Object>> mList = new ArrayList<>();
        String dataModelType = (String) filter.getParameter("data_model_type");
        String dataModelName = (String) filter.getParameter("name");

        Filter searchFilter = Filter.AND(
                Filter.equal("type", dataModelType), Filter.equal("enable", true)
        );

        if (StringUtils.isNotBlank(dataModelName)) {
            if (dataModelName.contains("%")) {
                searchFilter = searchFilter.and(Filter.like("name", dataModelName));
            } else {
                searchFilter = searchFilter.and(Filter.equal("name", dataModelName));
            }
        }

        // At most 10000 models are returned.
        List<Map<String, Object>> dataModelList = rs.search(
                searchFilter
                , Collections.singletonList("*"), 10000, 0, "create_date desc");

        // When no enabled model of the type exists, a new empty list is returned.
        if (CollectionUtils.isEmpty(dataModelList)) {
            return new ArrayList<>();
        }

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");

        RecordSet dimDetailRs = rs.getMeta().get("iiot_dimension_detail");
        for (Map<String, Object> dataModel : dataModelList) {
            Map<String, Object> mListElement = new HashMap<>();
            // Only id, name, identify and time_series_store are copied out of each model row.
            Map<String, Object> dataModelMap = new HashMap<String, Object>() {
                {
                    put("id", MapUtils.getString(dataModel, "id"));
                    put("name", MapUtils.getString(dataModel, "name"));
                    put("identify", MapUtils.getString(dataModel, "identify"));
                    put("time_series_store", MapUtils.getBoolean(dataModel, "time_series_store", false));
                }
            };
            mListElement.put("data_model", dataModelMap);
            String dataModelId = MapUtils.getString(dataModel, "id");
            List<Map<String, Object>> dataFieldList = dataFieldRs.search(
                    Filter.AND(
                            Filter.equal("data_model_id", dataModelId),
                            Filter.equal("type", "Dimension"),
                            Filter.equal("visible", true)
                    ),
                    Collections.singletonList("*"), 10000, 0, "sequence,create_date desc");

            if (CollectionUtils.isNotEmpty(dataFieldList)) {
                List<Map<String, Object>> dimList = new ArrayList<>();

                for (Map<String, Object> dataField : dataFieldList) {
                    Map<String, Object> dim = new HashMap<>();
                    Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
                    // The dimension id comes from the field's data_type_extend, and the nodes are
                    // returned in creation order.
                    String dimensionId = MapUtils.getString(dataTypeExtend, "dimension_id");
                    List<Map<String, Object>> dimDetailList = dimDetailRs.search(
                            Filter.equal("dimension_id", dimensionId)
                            , Arrays.asList("id", "node_id", "node_name", "parent_node", "description", "dimension_id"), 10000, 0, "create_date asc");
                    // A Dimension field whose dimension has no nodes is left out of the list
                    // entirely.
                    if (CollectionUtils.isNotEmpty(dimDetailList)) {
                        List<Map<String, Object>> dimDetailListCopy = new ArrayList<>();
                        for (Map<String, Object> dimDetail : dimDetailList) {
                            Map<String, Object> dimDetailMap = new HashMap<String, Object>() {
                                {
                                    put("id", MapUtils.getString(dimDetail, "id"));
                                    put("node_id", MapUtils.getString(dimDetail, "node_id"));
                                    put("name", MapUtils.getString(dimDetail, "node_name"));
                                    put("parent_id", MapUtils.getString(dimDetail, "parent_node"));
                                    put("description", MapUtils.getString(dimDetail, "description"));
                                    put("dimension_id", MapUtils.getString(dimDetail, "dimension_id"));
                                }
                            };
                            // 没有父节点时挂到 DEFAULT_ALL 下
                            if (StringUtils.isBlank(MapUtils.getString(dimDetailMap, "parent_id"))) {
                                dimDetailMap.put("parent_id", "DEFAULT_ALL");
                            }
                            dimDetailListCopy.add(dimDetailMap);
                        }

                        dim.put("dim_key", new HashMap<String, Object>() {
                            {
                                put("id", MapUtils.getString(dataField, "id"));
                                put("name", MapUtils.getString(dataField, "name"));
                                put("identify", MapUtils.getString(dataField, "identify"));
                            }
                        });
                        dim.put("dim_values", dimDetailListCopy);
                        dimList.add(dim);
                    }
                }
                // The default dimension has two fixed nodes: DEFAULT_ALL as the root with a null
                // parent, and DEFAULT_NONE beneath it. Real top-level nodes were pointed at
                // DEFAULT_ALL above, so they hang under the same root.
                List<Map<String, Object>> defaultDimDetailList = new ArrayList<>();
                Map<String, Object> allGroupDimDetailMap = new HashMap<String, Object>() {
                    {
                        put("id", "DEFAULT_ALL");
                        put("node_id", "DEFAULT_ALL");
                        put("name", "全部分组");
                        put("parent_id", null);
                        put("description", "全部分组");
                        put("dimension_id", "defaultDimensionId");
                    }
                };
                Map<String, Object> unGroupDimDetailMap = new HashMap<String, Object>() {
                    {
                        put("id", "DEFAULT_NONE");
                        put("node_id", "DEFAULT_NONE");
                        put("name", "未分组");
                        put("parent_id", "DEFAULT_ALL");
                        put("description", "未分组");
                        put("dimension_id", "defaultDimensionId");
                    }
                };
                defaultDimDetailList.add(allGroupDimDetailMap);
                defaultDimDetailList.add(unGroupDimDetailMap);
                Map<String, Object> defaultDim = new HashMap<>();
                defaultDim.put("dim_key", new HashMap<String, Object>() {
                    {
                        put("id", "defaultDimensionId");
                        put("name", "默认维度");
                        put("identify", "defaultDimensionId");
                    }
                });
                defaultDim.put("dim_values", defaultDimDetailList);
                // The default dimension is inserted at index 0, so it always comes first in the
                // list.
                dimList.add(0, defaultDim);
                mListElement.put("dimensions", dimList);
            }
            mList.add(mListElement);
        }

        return mList;
    }


    /**
     * Returns records from the record model that the data model's type selects, together with the
     * model's unique key fields. The filter must carry a data_model_id parameter. That same
     * filter, including the parameter, is then passed to the record model's search along with the
     * caller's properties, paging and order.
     */
    @MethodService(name = "getDataList", description = "获取数据模型的数据列表")
    public Map<String, Object> getDataList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        String dataModelId = (String) filter.getParameter("data_model_id");
        if (StringUtils.isBlank(dataModelId)) {
            throw new AppException("数据模型id不能为空");
        }

        // The model is read with all columns; only the first row is used.
        List<Map<String, Object>> dataModelList = rs.search(
                Filter.equal("id", dataModelId)
                , Arrays.asList("*"), 1000000, 0, null);
        if (CollectionUtils.isEmpty(dataModelList)) {
            throw new AppException("该数据模型不存在，数据模型id:" + dataModelId);
        }
        Map<String, Object> dataModel = dataModelList.get(0);
        // A missing or blank unique key fails before any record search runs.
        if (dataModel.get("unique_identify") == null || StringUtils.isBlank(dataModel.get("unique_identify").toString())) {
            throw new AppException("该数据模型还没配置唯一标识");
        }
        List<String> uniqueIdentifyFieldList = new ArrayList<>();
        Object uniqueIdentifyField = MapUtils.getObject(dataModel, "unique_identify");
        // As in createTable, the key may be a comma-separated string or a list of label/value
        // maps.
        if (uniqueIdentifyField instanceof String) {
            String[] uniqueIdentifyFieldArray = ((String) uniqueIdentifyField).split(",");
            uniqueIdentifyFieldList.addAll(Arrays.asList(uniqueIdentifyFieldArray));
        } else if (uniqueIdentifyField instanceof List) {
            List<Map<String, Object>> uniqueIdentifyList = (List<Map<String, Object>>) uniqueIdentifyField;
            for (Map<String, Object> uniqueIdentifyMap : uniqueIdentifyList) {
                uniqueIdentifyFieldList.add(MapUtils.getString(uniqueIdentifyMap, "value"));
            }
        }
        String type = dataModel.get("type").toString();
        String dataModelName = "";
        // An unknown type leaves the record model name empty.
        if ("thingDevice".equals(type)) {
            dataModelName = "iiot_thing_device";
        } else if ("businessData".equals(type)) {
            dataModelName = "iiot_business";
        } else if ("dataDictionary".equals(type)) {
            dataModelName = "iiot_data_dictionary";
        }
        //查找所有的
        Filter filterField = Filter.equal("data_model_id", dataModelId);
        filterField.and(Filter.in("id", uniqueIdentifyFieldList));
        // Fields come back ordered by sequence. changeLinkIdToName builds display names from them
        // in that order.
        List<Map<String, Object>> fieldList = rs.getMeta().get("iiot_data_field").search(filterField, Arrays.asList("identify", "name", "data_type_extend"), 10000000, 0, "sequence");
        // No matching field makes the whole call fail.
        if (CollectionUtils.isEmpty(fieldList)) {
            throw new AppException("该数据模型还没配置字段，请先配置字段");
        }

        Map<String, Object> result = new HashMap<>();


        List<Map<String, Object>> valuesList = rs.getMeta().get(dataModelName).search(filter, properties, limit, offset, order);

        result.put("valuesList", valuesList);
        result.put("uniqueFieldList", fieldList);
        return result;
    }

    /**
     * Replaces stored ids in the link and dimension columns of dataList with readable names, in
     * place. Dimension values become node names. Link values become the linked records' unique key
     * values joined with "-". Multi-valued cells hold comma-separated ids and come out as
     * comma-separated names, and ids without a name are dropped. Any exception is logged, and the
     * list is returned in whatever state it had reached.
     */
    @MethodService(name = "changeLinkIdToName", description = "关联 维度、物联设备、业务数据的数据，需要把id转成名称")
    public List<Map<String, Object>> changeLinkIdToName(RecordSet rs, List<Map<String, Object>> dataFieldList, List<Map<String, Object>> dataList) {
        try {

            Map<String, String> identifyDimensionIdMap = new HashMap<>();
            Map<String, String> identifyDataModelIdMap = new HashMap<>();
            //判断 有没有 维度、关联物联设备、关联物业务数据的 字段
            for (Map<String, Object> dataField : dataFieldList) {
                String identify = MapUtils.getString(dataField, "identify");
                // 是维度
                Map<String, Object> data_type_extend = (Map<String, Object>) dataField.get("data_type_extend");
                // Both dimension and link fields are picked up only when data_type_extend also has
                // a dimension_id.
                if (data_type_extend != null && data_type_extend.get("dimension_id") != null) {
                    if ("Dimension".equals(dataField.get("type"))) {
                        String dimension_id = data_type_extend.get("dimension_id").toString();
                        identifyDimensionIdMap.put(identify, dimension_id);
                    } else if ("LinkThingDevice".equals(dataField.get("type")) || "LinkBusiness".equals(dataField.get("type")) || "LinkDictionary".equals(dataField.get("type"))) {//是 物联设备、业务数据
                        // link_data_model_id must be present in the same extend map. A missing one
                        // throws, and the catch below ends the conversion for all remaining
                        // fields.
                        String link_data_model_id = data_type_extend.get("link_data_model_id").toString();
                        // Links to a model that no longer exists are ignored, so their values stay
                        // as raw ids.
                        List<Map<String, Object>> modelList = search(rs, Filter.equal("id", link_data_model_id), Arrays.asList("identify"), 1, 0, null);
                        if (modelList == null || modelList.size() == 0) {
                            continue;
                        }
                        identifyDataModelIdMap.put(identify, link_data_model_id);
                    }
                }
            }

            Map<String, Map<String, String>> finaleIdentifyIdName = new HashMap<>();
            for (String identify : identifyDimensionIdMap.keySet()) {
                String dimension_id = identifyDimensionIdMap.get(identify);
                List<String> dimensionNodeIdsByData = dataList.stream().filter(bean -> bean.get(identify) != null).map(bean -> bean.get(identify).toString()).collect(Collectors.toList());

                Filter filterNode = Filter.equal("dimension_id", dimension_id);
                filterNode.and(Filter.in("id", dimensionNodeIdsByData));
                // The search limit is the number of collected values.
                List<Map<String, Object>> nodeList = rs.getMeta().get("iiot_dimension_detail").search(filterNode, Arrays.asList("node_name"), dimensionNodeIdsByData.size(), 0, null);
                Map<String, String> nodeIdNameMap = new HashMap<>();
                if (CollectionUtils.isNotEmpty(nodeList)) {
                    for (Map<String, Object> nodeItem : nodeList) {
                        // The name map is keyed by each node row's id, which is read even though
                        // only node_name is requested.
                        nodeIdNameMap.put(nodeItem.get("id").toString(), nodeItem.get("node_name").toString());
                    }
                }

                finaleIdentifyIdName.put(identify, nodeIdNameMap);

            }

            for (String identify : identifyDataModelIdMap.keySet()) {
                String linkDataModelId = identifyDataModelIdMap.get(identify);
                Map<String, String> idNameMap = new HashMap<>();
                List<String> dataIds = new ArrayList<>();
                for (Map<String, Object> dataItem : dataList) {

                    if (dataItem.get(identify) == null) {
                        continue;
                    }

                    String dataId = dataItem.get(identify).toString();
                    // A link cell may hold several ids joined by commas, and each of them is
                    // looked up.
                    String[] dataIdPart = dataId.split(",");
                    dataIds.addAll(Arrays.asList(dataIdPart));
                }
                if (dataIds.size() == 0) {
                    continue;
                }
                // Duplicates are removed, so the limit passed to getDataList matches the number of
                // distinct ids.
                dataIds = dataIds.stream().distinct().collect(Collectors.toList());
                Filter filterDataList = Filter.equal("data_model_id", linkDataModelId);
                filterDataList.and(Filter.in("id", dataIds));
                // getDataList requires the linked model to exist and to have a unique key. If
                // either is missing it throws, and the catch below ends the conversion for all
                // fields.
                Map<String, Object> linkDataMap = getDataList(rs, filterDataList, Arrays.asList("*"), dataIds.size(), 0, null);
                List<Map<String, Object>> valueList = (List<Map<String, Object>>) linkDataMap.get("valuesList");
                List<Map<String, Object>> uniqueFieldList = (List<Map<String, Object>>) linkDataMap.get("uniqueFieldList");
                if (CollectionUtils.isNotEmpty(valueList) && CollectionUtils.isNotEmpty(uniqueFieldList)) {
                    for (Map<String, Object> valueItem : valueList) {
                        String dataId = valueItem.get("id").toString();
                        List<String> uniqueValues = new ArrayList<>();
                        for (Map<String, Object> uniqueField : uniqueFieldList) {
                            String identifyUnique = uniqueField.get("identify").toString();
                            if (valueItem.get(identifyUnique) != null) {
                                uniqueValues.add(valueItem.get(identifyUnique).toString());
                            }
                        }
                        // A linked record is named by its unique key values joined with "-". For
                        // example, time 10:00 and entity e1 give "10:00-e1".
                        idNameMap.put(dataId, String.join("-", uniqueValues));
                    }
                }
                // The map is stored even when empty. In that case every non-null cell of this
                // column is rewritten to an empty string below.
                finaleIdentifyIdName.put(identify, idNameMap);
            }
            if (finaleIdentifyIdName.size() > 0) {
                for (String identify : finaleIdentifyIdName.keySet()) {
                    Map<String, String> nodeIdName = finaleIdentifyIdName.get(identify);
                    for (Map<String, Object> dataItem : dataList) {
                        // Null cells are left as they are.
                        if (dataItem.get(identify) == null) {
                            continue;
                        }
                        String nodeIdByData = dataItem.get(identify).toString();
                        String[] dataIds = nodeIdByData.split(",");
                        List<String> nameList = new ArrayList<>();
                        for (String dataId : dataIds) {
                            if (nodeIdName.containsKey(dataId)) {
                                nameList.add(nodeIdName.get(dataId));
                            }
                        }
                        // For example, a cell holding e1,e3 where only e1 resolved to 10:00-d1
                        // becomes 10:00-d1.
                        dataItem.put(identify, String.join(",", nameList));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("数据标志，id转名称异常，{}", e);
        }
        return dataList;
    }

    /**
     * Works like changeLinkIdToName, with two differences: only link fields are converted, and
     * each cell becomes a list of maps with id, name, value and label instead of a joined string.
     * Dimension values are left as stored. Any exception is logged, and the list is returned as
     * far as it got.
     */
    @MethodService(name = "changeLinkIdToObject", description = "将关联ID转换成对象")
    public List<Map<String, Object>> changeLinkIdToObject(RecordSet rs, List<Map<String, Object>> dataFieldList, List<Map<String, Object>> dataList) {
        try {
            Map<String, String> identifyDimensionIdMap = new HashMap<>();
            Map<String, String> identifyDataModelIdMap = new HashMap<>();
            //判断 有没有 维度、关联物联设备、关联物业务数据的 字段
            for (Map<String, Object> dataField : dataFieldList) {
                String identify = MapUtils.getString(dataField, "identify");
                // 是维度
                Map<String, Object> data_type_extend = (Map<String, Object>) dataField.get("data_type_extend");
                if (data_type_extend != null && data_type_extend.get("dimension_id") != null) {
                    if ("Dimension".equals(dataField.get("type"))) {
                        String dimension_id = data_type_extend.get("dimension_id").toString();
                        identifyDimensionIdMap.put(identify, dimension_id);
                    } else if ("LinkThingDevice".equals(dataField.get("type")) || "LinkBusiness".equals(dataField.get("type")) || "LinkDictionary".equals(dataField.get("type"))) {//是 物联设备、业务数据
                        String link_data_model_id = data_type_extend.get("link_data_model_id").toString();
                        List<Map<String, Object>> modelList = search(rs, Filter.equal("id", link_data_model_id), Arrays.asList("identify"), 1, 0, null);
                        if (modelList == null || modelList.size() == 0) {
                            continue;
                        }
                        identifyDataModelIdMap.put(identify, link_data_model_id);
                    }
                }
            }

            // 设置标识-> id-name
            Map<String, Map<String, String>> finaleIdentifyIdName = new HashMap<>();
            //遍历标识-> 关联模型id
            for (String identify : identifyDataModelIdMap.keySet()) {
                String linkDataModelId = identifyDataModelIdMap.get(identify);
                List<String> dataIds = new ArrayList<>();
                for (Map<String, Object> dataItem : dataList) {
                    Object fieldValue = dataItem.get(identify);
                    if (Objects.isNull(fieldValue)) {
                        continue;
                    }
                    // String.valueOf accepts any cell type, so a non-string value is split by its
                    // text form.
                    String strFiledValue = String.valueOf(fieldValue);
                    String[] dataIdPart = strFiledValue.split(",");
                    dataIds.addAll(Arrays.asList(dataIdPart));
                }
                // getDataList is called for each link field even when no cell had a value.
                dataIds = dataIds.stream().distinct().collect(Collectors.toList());
                Filter filterDataList = Filter.equal("data_model_id", linkDataModelId);
                filterDataList.and(Filter.in("id", dataIds));
                Map<String, Object> linkDataMap = getDataList(rs, filterDataList, Arrays.asList("*"), dataIds.size(), 0, null);
                Map<String, String> idNameMap = new HashMap<>();
                List<Map<String, Object>> valueList = (List<Map<String, Object>>) linkDataMap.get("valuesList");
                List<Map<String, Object>> uniqueFieldList = (List<Map<String, Object>>) linkDataMap.get("uniqueFieldList");
                if (CollectionUtils.isNotEmpty(valueList) && CollectionUtils.isNotEmpty(uniqueFieldList)) {
                    for (Map<String, Object> valueItem : valueList) {
                        String dataId = valueItem.get("id").toString();
                        List<String> uniqueValues = new ArrayList<>();
                        for (Map<String, Object> uniqueField : uniqueFieldList) {
                            String identifyUnique = uniqueField.get("identify").toString();
                            if (valueItem.get(identifyUnique) != null) {
                                uniqueValues.add(valueItem.get(identifyUnique).toString());
                            }
                        }
                        idNameMap.put(dataId, String.join("-", uniqueValues));
                    }
                }
                finaleIdentifyIdName.put(identify, idNameMap);
            }
            if (finaleIdentifyIdName.size() > 0) {

                for (String identify : finaleIdentifyIdName.keySet()) {
                    Map<String, String> nodeIdName = finaleIdentifyIdName.get(identify);
                    for (Map<String, Object> dataItem : dataList) {
                        // 业务数据的值
                        String nodeIdByData = MapUtils.getString(dataItem, identify);
                        // Blank cells keep their value. Every other cell is replaced by a list,
                        // which may be empty.
                        if (StringUtils.isBlank(nodeIdByData)) {
                            continue;
                        }
                        String[] dataIds = nodeIdByData.split(",");
                        List<Map<String, Object>> mapList = new ArrayList<>();
                        for (String dataId : dataIds) {
                            if (nodeIdName.containsKey(dataId)) {
                                // For example, a cell holding d1,d2 where only d1 is named
                                // 10:00-e1 becomes a one-element list: id and value are d1, and
                                // name and label are 10:00-e1.
                                mapList.add(new HashMap<String, Object>() {{
                                    put("id", dataId);
                                    put("name", nodeIdName.get(dataId));
                                    put("value", dataId);
                                    put("label", nodeIdName.get(dataId));
                                }});
                            }
                        }
                        dataItem.put(identify, mapList);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("数据标志，ID转ID名称字典异常", e);
        }
        return dataList;
    }

    /**
     * Replaces the values of one ThingStatus column and one WorkStatus column with labels from
     * each field's value_map. The lookup uses live data, not the stored cell: the thing status
     * comes from the entity record's sie_online, and the work status from the real-time
     * sie_workStatus property. If several fields share a type, the last one decides the column
     * name, while all their value maps are merged.
     */
    @MethodService(description = "物联状态、工作状态值转名称")
    public List<Map<String, Object>> changeStatusValueToName(RecordSet rs, List<Map<String, Object>> dataFieldList, List<Map<String, Object>> dataList) {
        String thingStatusFieldName = null;
        String workStatusFieldName = null;

        Map<String, Map<String, Object>> thingStatusMap = new HashMap<>();
        Map<String, Map<String, Object>> workStatusMap = new HashMap<>();

        if (CollectionUtils.isNotEmpty(dataFieldList)) {
            for (Map<String, Object> dataField : dataFieldList) {
                //物联状态
                if (MapUtils.getString(dataField, "type").equals("ThingStatus")) {
                    thingStatusFieldName = MapUtils.getString(dataField, "identify");
                    Map<String, Object> dataTypeExtendMap = MapUtils.getMap(dataField, "data_type_extend");
                    List<Map<String, Object>> statusValueMap = (List<Map<String, Object>>) MapUtils.getObject(dataTypeExtendMap, "value_map");
                    for (Map<String, Object> statusValue : statusValueMap) {
                        // value_map entries are indexed by their value key. Each entry's define
                        // key is the label written below.
                        thingStatusMap.put(MapUtils.getString(statusValue, "value"), statusValue);
                    }
                } else if (MapUtils.getString(dataField, "type").equals("WorkStatus")) {
                    //工作状态
                    workStatusFieldName = MapUtils.getString(dataField, "identify");
                    Map<String, Object> dataTypeExtendMap = MapUtils.getMap(dataField, "data_type_extend");
                    List<Map<String, Object>> statusValueMap = (List<Map<String, Object>>) MapUtils.getObject(dataTypeExtendMap, "value_map");
                    for (Map<String, Object> statusValue : statusValueMap) {
                        workStatusMap.put(MapUtils.getString(statusValue, "value"), statusValue);
                    }
                }
            }
        }
        //不存在 物联状态、工作状态 字段 退出值转名称逻辑
        if (StringUtils.isBlank(thingStatusFieldName) && StringUtils.isBlank(workStatusFieldName)) {
            // Without either status field, the list is returned untouched.
            return dataList;
        }
        if (CollectionUtils.isNotEmpty(dataList)) {
            List<String> entityIds = new ArrayList<>();
            for (Map<String, Object> device : dataList) {
                if (device.get("entity_id") == null) {
                    continue;
                }
                entityIds.add(MapUtils.getString(device, "entity_id"));
            }
            entityIds = entityIds.stream().distinct().collect(Collectors.toList());
            Map<String, Map<String, Object>> entityMap = new HashMap<>();
            Map<String, Map<String, Object>> workStateMap = new HashMap<>();
            if (!entityIds.isEmpty()) {
                //设备数据
                List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Collections.singletonList("*"), 100000, 0, null);
                for (Map<String, Object> entity : entities) {
                    entityMap.put(MapUtils.getString(entity, "id"), entity);
                }
                //工作状态值
                List<Map<String, Object>> works = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", entityIds, Arrays.asList("sie_workStatus", "sie_online"));
                // Only sie_workStatus rows are kept, keyed by entity id. sie_online is requested
                // too, but the thing status is read from the entity record instead.
                for (Map<String, Object> property : works) {
                    if ("sie_workStatus".equals(property.get("custom_property_id"))) {
                        workStateMap.put(MapUtils.getString(property, "entity_id"), property);
                    }
                }
            }


            for (Map<String, Object> data : dataList) {
                // The loop walks the row's own keys, so a status column is rewritten only when the
                // row already contains that key. Replacing the value of an existing key is not a
                // structural change, so the iteration can continue.
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (StringUtils.isNotBlank(thingStatusFieldName) && entry.getKey().equals(thingStatusFieldName)) {
                        String thingStatusFieldValue = "";
                        // Rows without a known entity get an empty thing status.
                        if (data.get("entity_id") == null || !entityMap.containsKey(data.get("entity_id").toString())) {
                            // 空值处理
                        } else {
                            // The entity's sie_online value is the lookup key. For example, a
                            // value x with a value_map entry whose value is x gives that entry's
                            // define.
                            thingStatusFieldValue = MapUtils.getString(entityMap.get(data.get("entity_id").toString()), "sie_online");
                        }

                        if (StringUtils.isNotBlank(thingStatusFieldValue)) {
                            // A value with no matching value_map entry gives null, because getMap
                            // returns null and getString on a null map also returns null.
                            data.put(thingStatusFieldName, MapUtils.getString(MapUtils.getMap(thingStatusMap, thingStatusFieldValue), "define"));
                        } else {
                            data.put(thingStatusFieldName, "");
                        }
                    }

                    if (StringUtils.isNotBlank(workStatusFieldName) && entry.getKey().equals(workStatusFieldName)) {
                        // Without a real-time work status, the lookup key UKnown is used, so its
                        // label comes from the value_map.
                        String workStatusFieldValue = "UKnown";
                        if (data.get("entity_id") == null || !workStateMap.containsKey(data.get("entity_id").toString())) {
                            // 空值处理

                        } else {
                            // The raw real-time value passes through DataModelUtil.getWorkStatus
                            // before the value_map lookup.
                            workStatusFieldValue = DataModelUtil.getWorkStatus(MapUtils.getString(workStateMap.get(data.get("entity_id").toString()), "value"));
                        }

                        data.put(workStatusFieldName, MapUtils.getString(MapUtils.getMap(workStatusMap, workStatusFieldValue), "define"));
                    }
                }
            }
        }
        return dataList;
    }

    /**
     * Rounds Double and BigDecimal fields to each field's "decimal" scale with HALF_UP, optionally
     * as strings. A missing scale rounds to 0 places. For example, 2.345 at scale 2 gives 2.35.
     * Null values are skipped.
     */
    public List<Map<String, Object>> changeDecimalScala(RecordSet rs, List<Map<String, Object>> dataFieldList, List<Map<String, Object>> dataList, Boolean decimalToString) {
        if (decimalToString == null) {
            decimalToString = false;
        }
        Map<String, Map<String, Object>> decimalFieldMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(dataFieldList)) {
            for (Map<String, Object> dataField : dataFieldList) {
                String type = MapUtils.getString(dataField, "type");
                if (type.equals("Double") || type.equals("BigDecimal")) {
                    String identify = MapUtils.getString(dataField, "identify");
                    decimalFieldMap.put(identify, dataField);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (Map<String, Object> data : dataList) {
                for (Map.Entry<String, Map<String, Object>> entry : decimalFieldMap.entrySet()) {
                    String identify = entry.getKey();
                    Map<String, Object> dataField = entry.getValue();
                    int decimalScala = MapUtils.getIntValue(dataField, "decimal");
                    Object value = MapUtils.getObject(data, identify);
                    if (!Objects.isNull(value)) {
                        // Values are parsed from their text form, so a non-numeric string throws
                        // NumberFormatException and stops the whole conversion.
                        BigDecimal newValue = (new BigDecimal(value.toString())).setScale(decimalScala, RoundingMode.HALF_UP);
                        // For example, 2.5 at scale 0 becomes 3, returned as the string 3 when
                        // decimalToString is true.
                        if (decimalToString) {
                            // 转换为字符串
                            data.put(identify, newValue.toString());
                        } else {
                            data.put(identify, newValue);
                        }
                    }
                }
            }
        }
        return dataList;
    }




    /**
     * Returns a flat list of all nodes of the model's Dimension fields, each tagged with the
     * identify of the field that uses it as dimension_name, preceded by two synthetic nodes.
     * Unlike getModelList, invisible Dimension fields are included, and top-level nodes keep their
     * blank parent.
     */
    @MethodService(description = "获取数据模型列表（含维度）")
    public List<Map<String, Object>> getDimensionList(RecordSet rs, String dataModelId) {

        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(
                Filter.AND(
                        Filter.equal("data_model_id", dataModelId),
                        Filter.equal("type", "Dimension")
                ),
                Collections.singletonList("*"), 10000, 0, "sequence,create_date desc");

        // A model without Dimension fields gives an empty list, without the synthetic nodes.
        if (CollectionUtils.isEmpty(dataFieldList)) {
            return new ArrayList<>();
        }

        RecordSet dimDetailRs = rs.getMeta().get("iiot_dimension_detail");
        Map<String, String> dimIdIdentifyMap = new HashMap<>();
        List<String> dimIds = new ArrayList<>();
        for (Map<String, Object> dataField : dataFieldList) {
            Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
            String dimensionId = MapUtils.getString(dataTypeExtend, "dimension_id");
            String dimensionIdentify = MapUtils.getString(dataField, "identify");
            // If two fields use the same dimension, the later field's identify wins and the
            // dimension id appears twice in the id list.
            dimIdIdentifyMap.put(dimensionId, dimensionIdentify);
            dimIds.add(dimensionId);
        }
        List<Map<String, Object>> dimDetailList = dimDetailRs.search(
                Filter.in("dimension_id", dimIds)
                , Arrays.asList("id", "node_id", "node_name", "parent_node", "description", "dimension_id"), 10000, 0, "create_date asc");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> dimDetail : dimDetailList) {
            Map<String, Object> dimDetailMap = new HashMap<String, Object>() {
                {
                    put("id", MapUtils.getString(dimDetail, "id"));
                    put("node_id", MapUtils.getString(dimDetail, "node_id"));
                    put("name", MapUtils.getString(dimDetail, "node_name"));
                    put("parent_id", MapUtils.getString(dimDetail, "parent_node"));
                    put("description", MapUtils.getString(dimDetail, "description"));
                    put("dimension_id", MapUtils.getString(dimDetail, "dimension_id"));
                    put("dimension_name", dimIdIdentifyMap.get(MapUtils.getString(dimDetail, "dimension_id")));
                }
            };
            result.add(dimDetailMap);
        }
        Map<String, Object> allGroupDimDetailMap = new HashMap<String, Object>() {
            {
                put("id", "DEFAULT_ALL");
                put("node_id", "DEFAULT_ALL");
                put("name", "全部分组");
                put("parent_id", null);
                put("description", "全部分组");
                put("dimension_id", "defaultDimensionId");
                put("dimension_name", "defaultDimensionId");
            }
        };
        Map<String, Object> unGroupDimDetailMap = new HashMap<String, Object>() {
            {
                put("id", "DEFAULT_NONE");
                put("node_id", "DEFAULT_NONE");
                put("name", "未分组");
                put("parent_id", null);
                put("description", "未分组");
                put("dimension_id", "defaultDimensionId");
                put("dimension_name", "defaultDimensionId");
            }
        };
        // Inserting DEFAULT_NONE and then DEFAULT_ALL at index 0 puts DEFAULT_ALL first and
        // DEFAULT_NONE second. Here both have a null parent.
        result.add(0, unGroupDimDetailMap);
        result.add(0, allGroupDimDetailMap);

        return result;
    }

    /**
     * Builds the options for the target data source. There is one relational entry derived from
     * the url in dbcp.properties. A time-series entry is added when the time_series_store model
     * reports a default store model other than itself.
     */
    @MethodService(description = "查询下拉数据源表格")
    public List<Map<String, Object>> searchDestDataSource(RecordSet rs) {
        List<Map<String, Object>> result = new ArrayList<>();
        Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
        String url = dbcpProperty.getProperty("url", "");
        Map<String, Object> dbcpMap = new HashMap<>();
        // The first keyword found in the url decides the label and value. Keywords are matched
        // case-sensitively, and a url matching none of them leaves only isTimeSeries in the entry.
        if (url.contains("mysql")) {
            dbcpMap.put("label", "Mysql(默认)");
            dbcpMap.put("value", "Mysql");
        } else if (url.contains("oracle")) {
            dbcpMap.put("label", "Oracle(默认)");
            dbcpMap.put("value", "Oracle");
        } else if (url.contains("gaussdb")) {
            dbcpMap.put("label", "Gaussdb(默认)");
            dbcpMap.put("value", "Gaussdb");
        } else if (url.contains("OceanBase")) {
            dbcpMap.put("label", "OceanBase(默认)");
            dbcpMap.put("value", "OceanBase");
        } else if (url.contains("postgresql")) {
            dbcpMap.put("label", "Postgresql(默认)");
            dbcpMap.put("value", "Postgresql");
        }
        dbcpMap.put("isTimeSeries", false);
        result.add(dbcpMap);

        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // An unrecognised store model name still adds an entry, holding only isTimeSeries true.
        if (!"time_series_store".equals(storeModelName)) {
            Map<String, Object> timeSeriesMap = new HashMap<>();
            timeSeriesMap.put("isTimeSeries", true);
            if ("iiot_tdengine".equals(storeModelName)) {
                timeSeriesMap.put("label", "TDengine(默认)");
                timeSeriesMap.put("value", "TDengine");
            } else if ("iiot_influxdb".equals(storeModelName)) {
                timeSeriesMap.put("label", "InfluxDB(默认)");
                timeSeriesMap.put("value", "InfluxDB");
            }
            result.add(timeSeriesMap);
        }
        return result;
    }

    /**
     * Blocks deleting records of a model while any linking field in another model still references
     * one of the given ids. The link fields are found by the model id appearing in
     * data_type_extend, and for each referencing model one matching row is enough to fail.
     */
    public Boolean checkDeleteDataPermission(RecordSet rs, String dataModelId, List<String> ids) {
        //1根据数据模型id 查找所在模型
        RecordSet modelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> modelList = modelRs.search(Filter.equal("id", dataModelId), Arrays.asList("*"), 10000000, 0, null);
        if (CollectionUtils.isEmpty(modelList)) {
            throw new AppException("数据模型【" + dataModelId + "】不存在");
        }

        Map<String, Object> modelData = modelList.get(0);
        String modelType = MapUtils.getString(modelData, "type");
        //2 根据模型id 和 模型type 查找关联字段
        Filter filterField = Filter.like("data_type_extend", dataModelId);
        // The link field type follows this model's type; for example, records of a thingDevice
        // model are referenced through LinkThingDevice fields. An unknown type leaves only the
        // like filter.
        if ("thingDevice".equals(modelType)) {
            filterField.and(Filter.equal("type", "LinkThingDevice"));
        } else if ("businessData".equals(modelType)) {
            filterField.and(Filter.equal("type", "LinkBusiness"));
        } else if ("dataDictionary".equals(modelType)) {
            filterField.and(Filter.equal("type", "LinkDictionary"));
        }
        RecordSet fieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> fieldList = fieldRs.search(filterField, Arrays.asList("*"), 10000000, 0, null);
        if (CollectionUtils.isEmpty(fieldList)) {
            return true;
        }

        // Fields are grouped by the model that owns them, so each referencing model is searched
        // once.
        Map<String, List<Map<String, Object>>> dataModelId2List = fieldList.stream().collect(Collectors.groupingBy(field -> MapUtils.getString(field, "data_model_id")));
        List<String> modelIds = dataModelId2List.keySet().stream().collect(Collectors.toList());
        List<Map<String, Object>> modelListByField = modelRs.search(Filter.in("id", modelIds), Arrays.asList("*"), 10000000, 0, null);
        Map<String, Map<String, Object>> id2Model = modelListByField.stream().collect(Collectors.toMap(model -> (String) model.get("id"), model -> model));
        for (String dataModelIdItem : dataModelId2List.keySet()) {
            List<Map<String, Object>> fieldListByModelId = dataModelId2List.get(dataModelIdItem);
            // The filter starts empty and gains one in-condition per link field, joined by or. For
            // example, link fields a and b give: a in ids, or b in ids.
            Filter filter = new Filter();
            for (Map<String, Object> field : fieldListByModelId) {
                String identify = MapUtils.getString(field, "identify");
                // Within one referencing model, a row matches if any of its link fields holds one
                // of the ids.
                filter.or(Filter.in(identify, ids));
            }
            Map<String, Object> modelDataByField = id2Model.get(dataModelIdItem);
            String currentModelType = MapUtils.getString(modelDataByField, "type");
            String currentIdentify = MapUtils.getString(modelDataByField, "identify");
            String currentName = MapUtils.getString(modelDataByField, "name");

            // At most one row of the referencing model's data is read, which is enough to show
            // that a reference exists.
            List<Map<String, Object>> dataListByModel = (List<Map<String, Object>>) modelRs.call("searchData", currentModelType, currentIdentify, filter, Arrays.asList("*"), 1, 0, null);
            if (CollectionUtils.isNotEmpty(dataListByModel)) {
                // The first referencing model found stops the check, and its name appears in the
                // message.
                throw new AppException("所选数据被【" + currentName + "】数据编织模型关联，不允许删除");
            }
        }

        return true;


    }

    /**
     * Fails if any field references one of the models through data_type_extend. The first match is
     * reported, and false is returned when none of the ids exist.
     */
    public Boolean checkDeleteModelPermission(RecordSet rs, List<String> dataModelIds) {
        RecordSet modelRs = rs.getMeta().get("iiot_data_model");
        List<Map<String, Object>> modelList = modelRs.search(Filter.in("id", dataModelIds), Arrays.asList("*"), 10000000, 0, null);
        if (CollectionUtils.isEmpty(modelList)) {
            return false;
        }
        // One like condition per model id, joined by or, is matched against the data_type_extend
        // of every field.
        Filter filterField = new Filter();
        for (String currentModelId : dataModelIds) {
            filterField.or(Filter.like("data_type_extend", currentModelId));
        }
        RecordSet fieldRs = rs.getMeta().get("iiot_data_field");
        // At most 10 fields are read, and only the first is reported.
        List<Map<String, Object>> fieldList = fieldRs.search(filterField, Arrays.asList("*"), 10, 0, null);
        if (CollectionUtils.isEmpty(fieldList)) {
            return true;
        }
        Map<String, Object> fieldItem = fieldList.get(0);
        String currentModelId = MapUtils.getString(fieldItem, "data_model_id");
        // The owner of that field is reported, and the check throws only if the owner record still
        // exists.
        List<Map<String, Object>> modelLinkList = modelRs.search(Filter.equal("id", currentModelId), Arrays.asList("*"), 10000000, 0, null);
        if (CollectionUtils.isNotEmpty(modelLinkList)) {
            throw new AppException("当前数据已被【" + MapUtils.getString(modelLinkList.get(0), "name") + "】数据模型关联，不允许删除");
        }
        return true;
    }

    /**
     * Re-subscribes a thingDevice model from its stored record using update semantics. Other types
     * and unknown ids do nothing.
     */
    public void updateDataSubscribeByDataModelId(RecordSet rs, String dataModelId) {
        // The model record is read fresh, with all columns.
        List<Map<String, Object>> dataModelList = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId), Arrays.asList("*"), 10000000, 0, null);
        if (CollectionUtils.isEmpty(dataModelList)) {
            return;
        }
        Map<String, Object> dataModel = dataModelList.get(0);
        String type = MapUtils.getString(dataModel, "type");
        if (!"thingDevice".equals(type)) {
            return;
        }
        updateDataSubscribeByDataModel(rs, dataModel, true);
    }

    /**
     * Builds the subscription from the model record. modelSub maps the thing model to propertyIds
     * and entityIds, where "*" means all. entitySub maps an entity to its custom property ids. The
     * processor is called only when at least one side is non-empty.
     */
    public void updateDataSubscribeByDataModel(RecordSet rs, Map<String, Object> dataModel, Boolean isUpdate) {
        String type = MapUtils.getString(dataModel, "type");
        if (!"thingDevice".equals(type)) {
            return;
        }
        // The model identify is the key under which the processor stores this subscription.
        String modelIdentify = MapUtils.getString(dataModel, "identify");
        String thingModelId = MapUtils.getString(dataModel, "thing_model_id");
        if (StringUtils.isBlank(thingModelId)) {
            removeDataSubscribeByDataModelId(rs, Arrays.asList(thingModelId));
            return;
        }
        Boolean useAllProperties = MapUtils.getBoolean(dataModel, "use_all_properties", false);
        Map<String, Map<String, Set<String>>> modelSub = new HashMap<>();
        Map<String, Set<String>> entitySub = new HashMap<>();
        // use_all_properties replaces both property lists, so neither thing_property_ids nor
        // thing_entity_property_ids is read.
        if (useAllProperties) {
            Map<String, Set<String>> modelSubItem = new HashMap<>();
            Set<String> modelSubPropertyIdsSet = new HashSet<>();
            modelSubPropertyIdsSet.add("*");
            modelSubItem.put("propertyIds", modelSubPropertyIdsSet);
            modelSub.put(thingModelId, modelSubItem);
        } else {
            //模型属性
            List<Map> thingPropertyIdMaps = null;
            Object thingPropertyIdsStr = dataModel.get("thing_property_ids");
            if (thingPropertyIdsStr != null) {
                // Both property lists may arrive as stored JSON strings or as already parsed
                // lists.
                if (thingPropertyIdsStr instanceof String) {
                    // The stored text is parsed into maps. Each map needs an id key, as in the
                    // tree-option format written by batchCreate.
                    thingPropertyIdMaps = JSONObject.parseArray(thingPropertyIdsStr.toString(), Map.class);
                } else {
                    thingPropertyIdMaps = (List<Map>) thingPropertyIdsStr;
                }
            }

            if (CollectionUtils.isNotEmpty(thingPropertyIdMaps)) {
                Map<String, Set<String>> modelSubItem = new HashMap<>();
                Set<String> modelSubPropertyIdsSet = new HashSet<>();
                // These are iiot_thing_property record ids, and the subscription needs their
                // custom_property_id values.
                List<String> thingPropertyIds = thingPropertyIdMaps.stream().map(item -> item.get("id").toString()).collect(Collectors.toList());
                //获取customProperties
                List<Map<String, Object>> propertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original", Filter.in("id", thingPropertyIds), Arrays.asList("custom_property_id"), 10000000, 0, null);
                // If none of the ids resolve, no propertyIds entry is made for the thing model.
                if (CollectionUtils.isNotEmpty(propertyList)) {
                    List<String> customPropertyIds = propertyList.stream().map(item -> item.get("custom_property_id").toString()).collect(Collectors.toList());
                    modelSubPropertyIdsSet.addAll(customPropertyIds);
                    modelSubItem.put("propertyIds", modelSubPropertyIdsSet);
                    modelSub.put(thingModelId, modelSubItem);
                }
            }

            List<String> thingEntityPropertyIds = null;
            Object thingEntityPropertyIdsStr = dataModel.get("thing_entity_property_ids");
            if (thingEntityPropertyIdsStr != null) {
                if (thingEntityPropertyIdsStr instanceof String) {
                    thingEntityPropertyIds = JSONObject.parseArray(thingEntityPropertyIdsStr.toString(), String.class);
                } else {
                    thingEntityPropertyIds = (List<String>) thingEntityPropertyIdsStr;
                }
            }

            if (CollectionUtils.isNotEmpty(thingEntityPropertyIds)) {
                Map<String, List<String>> entityId2PropertyIds = new HashMap<>();
                List<String> propertyIdsAll = new ArrayList<>();
                List<String> entityIds = new ArrayList<>();
                for (String thingEntityPropertyId : thingEntityPropertyIds) {
                    // Entries not in "entity|property" form are skipped. The property part may be
                    // a record id or a custom id, so both are searched and unmatched parts are
                    // kept as they are.
                    String[] thingEntityPropertyIdArray = thingEntityPropertyId.split("\\|");
                    // For example, e1|p1 gives entity e1 and property p1, while a|b|c has three
                    // parts and is skipped.
                    if (thingEntityPropertyIdArray.length != 2) {
                        continue;
                    }
                    String entityId = thingEntityPropertyIdArray[0];
                    String propertyId = thingEntityPropertyIdArray[1];
                    List<String> propertyIds = entityId2PropertyIds.get(entityId);
                    if (propertyIds == null) {
                        propertyIds = new ArrayList<>();
                    }
                    propertyIds.add(propertyId);
                    entityId2PropertyIds.put(entityId, propertyIds);
                    propertyIdsAll.add(propertyId);
                    entityIds.add(entityId);
                }

                if (CollectionUtils.isNotEmpty(propertyIdsAll)) {
                    // The property part is matched against both record ids and custom ids, limited
                    // to the listed entities.
                    Filter propertyFilter = Filter.in("id", propertyIdsAll).or(Filter.in("custom_property_id", propertyIdsAll));
                    propertyFilter.and(Filter.in("entity_id", entityIds));
                    List<Map<String, Object>> propertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original", propertyFilter, Arrays.asList("custom_property_id"), propertyIdsAll.size(), 0, null);
                    if (CollectionUtils.isNotEmpty(propertyList)) {
                        // The map translates a record id into its custom id. A part already given
                        // as a custom id has no key here and is kept as it is.
                        Map<String, String> id2CustomPropertyId = propertyList.stream().collect(Collectors.toMap(item -> item.get("id").toString(), item -> item.get("custom_property_id").toString()));
                        for (String entityId : entityId2PropertyIds.keySet()) {
                            Set<String> entitySubSet = entitySub.get(entityId);
                            if (entitySubSet == null) {
                                entitySubSet = new HashSet<>();
                            }
                            List<String> propertyIds = entityId2PropertyIds.get(entityId);
                            for (String propertyId : propertyIds) {
                                //填写是property id;需要转成自定义id
                                String customPropertyId = id2CustomPropertyId.get(propertyId);
                                if (customPropertyId == null) {
                                    customPropertyId = propertyId;
                                }
                                entitySubSet.add(customPropertyId);

                            }
                            entitySub.put(entityId, entitySubSet);
                        }
                    }
                }
            }

        }
        // modelItem may already hold propertyIds from above, and entityIds is added to that same
        // map.
        Map<String, Set<String>> modelItem = modelSub.get(thingModelId);
        if (modelItem == null) {
            modelItem = new HashMap<>();
        }

        Boolean useAllEntity = MapUtils.getBoolean(dataModel, "use_all_entity", false);
        if (useAllEntity) {
            Set<String> entityIds = new HashSet<>();
            entityIds.add("*");
            modelItem.put("entityIds", entityIds);
            modelSub.put(thingModelId, modelItem);

            //全实体的时候，额外添加订阅
            Filter filterEntityProperty = Filter.equal("model_id", thingModelId);
            // With all entities selected, entity-level properties of the thing model are also
            // subscribed per entity.
            filterEntityProperty.and(Filter.notEqualNull("entity_id").or(Filter.equal("entity_id", "")));
            // Each result adds its custom property id to the set for its entity, merging with any
            // sets already in entitySub.
            List<Map<String, Object>> thingEntityPropertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original", filterEntityProperty, Arrays.asList("model_id", "entity_id", "custom_property_id"), 10000000, 0, null);
            if (CollectionUtils.isNotEmpty(thingEntityPropertyList)) {
                for (Map<String, Object> thingEntityProperty : thingEntityPropertyList) {
                    String entityId = (String) thingEntityProperty.get("entity_id");
                    String customPropertyId = (String) thingEntityProperty.get("custom_property_id");
                    Set<String> entitySubSet = entitySub.get(entityId);
                    if (entitySubSet == null) {
                        entitySubSet = new HashSet<>();
                    }
                    entitySubSet.add(customPropertyId);
                    entitySub.put(entityId, entitySubSet);
                }
            }

        } else {
            // When not using all entities, entityIds is set only if the list is non-empty. With
            // neither properties nor entities, no entry exists for the thing model.
            List<String> thingEntityIds = (List<String>) dataModel.get("thing_entity_ids");
            if (CollectionUtils.isNotEmpty(thingEntityIds)) {
                Set<String> entityIds = new HashSet<>();
                for (String thingEntityId : thingEntityIds) {
                    entityIds.add(thingEntityId);
                }
                modelItem.put("entityIds", entityIds);
                modelSub.put(thingModelId, modelItem);
            }
        }
        // For example, use_all_properties true and thing_entity_ids [e1] give modelSub
        // {thingModelId: {propertyIds: [*], entityIds: [e1]}} and an empty entitySub.
        if (modelSub.size() > 0 || entitySub.size() > 0) {
            // update reaches this method with isUpdate true, and startUsing with false.
            if (isUpdate) {
                rs.getMeta().get("iiot_fabric_realtime_store_after_processor").call("updateDataSubscribe", modelIdentify, modelSub, entitySub);
            } else {
                rs.getMeta().get("iiot_fabric_realtime_store_after_processor").call("addDataSubscribe", modelIdentify, modelSub, entitySub);
            }
        }
    }


    /**
     * Time-series models start with a time field, plus an entity_id field for thingDevice. These
     * become the model's default unique key, stored as "timeId" or "timeId,entityId". Negative
     * sequences keep them ahead of user fields.
     */
    private void createDefaultField(RecordSet rs, String dataModelId, String type) {

        //插入时间字段
        Map<String, Object> timeField = new HashMap<>();
        // The time field is flagged is_system and unique_field, and its extend map carries
        // date_type Ts and date_init_type SystemDate.
        timeField.put("data_model_id", dataModelId);
        timeField.put("name", "时间戳");
        timeField.put("identify", "time");
        timeField.put("type", "Date");
        Map<String, Object> dataTypeExtend = new HashMap<>();
        dataTypeExtend.put("date_type", "Ts");
        dataTypeExtend.put("date_init_type", "SystemDate");
        timeField.put("data_type_extend", dataTypeExtend);
        timeField.put("not_blank", true);
        timeField.put("visible", true);
        timeField.put("queryable", true);
        timeField.put("is_system", true);
        timeField.put("unique_field", true);
        timeField.put("sequence", -2);

        // The created record set is kept because its id goes into unique_identify.
        RecordSet timeRs = rs.getMeta().get("iiot_data_field").create(timeField);

        Map<String, Object> values = new HashMap<>();
        //插入 物实体id字段
        if ("thingDevice".equals(type)) {
            Map<String, Object> entityIdField = new HashMap<>();
            entityIdField.put("data_model_id", dataModelId);
            entityIdField.put("name", "物实体");
            entityIdField.put("identify", "entity_id");
            entityIdField.put("type", "String");
            // entity_id is a String of length 64, and createTable later turns it into a tag.
            entityIdField.put("string_length", 64);
            entityIdField.put("not_blank", true);
            entityIdField.put("visible", true);
            entityIdField.put("queryable", true);
            entityIdField.put("is_system", true);
            entityIdField.put("unique_field", true);
            entityIdField.put("sequence", -1);
            RecordSet entityIdRs = rs.getMeta().get("iiot_data_field").create(entityIdField);
            values.put("unique_identify", timeRs.getId() + "," + entityIdRs.getId());
        } else {
            values.put("unique_identify", timeRs.getId());
        }
        // The model's unique_identify is overwritten with the default key, replacing any key sent
        // at creation.
        rs.browse(dataModelId).update(values);
    }

    /**
     * Only enabled-style time-series thingDevice models with a thing model and at least one field
     * get a removal call. Models without fields are skipped.
     */
    private void removeDataSubscribeByDataModelId(RecordSet rs, List<String> dataModelIds) {
        // The limit equals the number of ids, one row each.
        List<Map<String, Object>> dataModels = rs.getMeta().get("iiot_data_model").search(Filter.in("id", dataModelIds), Arrays.asList("*"), dataModelIds.size(), 0, null);
        if (CollectionUtils.isEmpty(dataModels)) {
            return;
        }
        // Fields of all the given models are read in one search and grouped by owning model.
        List<Map<String, Object>> existFields = rs.getMeta().get("iiot_data_field").search(Filter.in("data_model_id", dataModelIds), Arrays.asList("*"), 10000000, 0, "");
        Map<String, List<Map<String, Object>>> fieldListMap = existFields.stream().collect(Collectors.groupingBy(field -> MapUtils.getString(field, "data_model_id")));
        for (Map<String, Object> dataModel : dataModels) {
            Boolean timeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
            if (!timeSeriesStore) {
                continue;
            }
            String type = MapUtils.getString(dataModel, "type");
            if (!"thingDevice".equals(type)) {
                continue;
            }
            String thingModelId = MapUtils.getString(dataModel, "thing_model_id");
            if (StringUtils.isBlank(thingModelId)) {
                continue;
            }
            List<Map<String, Object>> existFieldsByModel = fieldListMap.get(dataModel.get("id"));
            if (CollectionUtils.isEmpty(existFieldsByModel)) {
                continue;
            }
            String modelIdentify = MapUtils.getString(dataModel, "identify");
            // Removal is by identify, through the shared processor handle in FabricConstant.
            FabricConstant.Rs.RS_REALTIME_STORE_AFTER_PROCESSOR.call("removeDataSubscribe", modelIdentify);
        }
    }


    /**
     * Warns when entities are unticked while fields are still bound to them, since those fields
     * cannot show their values. Failures are logged and never affect the update.
     */
    private void checkNeedToKeyLog(RecordSet rs, Map<String, Object> values) {
        try {
            // Nothing is checked when the list is null or all entities are used, because then no
            // entity was unticked.
            if (values.get("thing_entity_ids") == null || Boolean.TRUE.equals(values.get("use_all_entity"))) {
                return;
            }
            // The id is that of the single record being updated.
            String dataModelId = rs.getId();
            List<Object> thingEntityIdsObj = (List<Object>) values.get("thing_entity_ids");
            Set<String> thingEntityIds = new HashSet<>();
            // Entity ids may arrive as strings or as option maps with an id key.
            for (Object thingEntityIdObj : thingEntityIdsObj) {
                if (thingEntityIdObj instanceof String) {
                    thingEntityIds.add((String) thingEntityIdObj);
                } else if (thingEntityIdObj instanceof Map) {
                    thingEntityIds.add(MapUtils.getString((Map<String, Object>) thingEntityIdObj, "id"));
                }
            }
            // 查找绑定了实体的模型属性字段
            Filter fieldFilter = Filter.equal("data_model_id", dataModelId);
            fieldFilter.and(Filter.equal("type", "ModelProperty"));
            // Only ModelProperty fields bound to a specific entity are considered.
            fieldFilter.and(Filter.notEqualNull("property_entity_id").and(Filter.notEqual("property_entity_id", "")));
            List<Map<String, Object>> modelPropertyList = rs.getMeta().get("iiot_data_field").search(fieldFilter, Arrays.asList("*"), 10000000, 0, "");
            if (CollectionUtils.isEmpty(modelPropertyList)) {
                return;
            }
            Map<String, Set<String>> entityIdPropertyMap = new HashMap<>();
            for (Map<String, Object> modelProperty : modelPropertyList) {
                String entityId = MapUtils.getString(modelProperty, "property_entity_id");
                // A field whose entity is still ticked is skipped. The rest are grouped by entity;
                // for example, fields f1 and f2 bound to the unticked entity e2 give e2 mapped to
                // {f1, f2}.
                if (StringUtils.isBlank(entityId) || thingEntityIds.contains(entityId)) {
                    continue;
                }
                String fieldIdentify = MapUtils.getString(modelProperty, "identify");
                if (!entityIdPropertyMap.containsKey(entityId)) {
                    entityIdPropertyMap.put(entityId, new HashSet<>());
                }
                entityIdPropertyMap.get(entityId).add(fieldIdentify);
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Set<String>> entry : entityIdPropertyMap.entrySet()) {
                String entityId = entry.getKey();
                Set<String> propertyIdentifySet = entry.getValue();
                // The identify in the message comes from values, so it prints as null when the
                // update did not send identify.
                sb.append("数据编织-》模型" + values.get("identify") + "取消了勾选实体" + entityId + "，会导致字段" + propertyIdentifySet.toString() + "页面回显异常;");
            }
            KeyLogUtils.warn(FabricConstant.Rs.RS_LOG, sb.toString());
        } catch (Exception e) {
            logger.error("检查编织【{}】修改实体， 判断拓展属性回显逻辑异常，不影响功能", rs.getId(), e);
        }
    }
}
