/*
 * Stores thing models (named device, gateway, SMDC or factory templates that inherit from one
 * parent) and mirrors enabled ones into the engine as abstract in-memory models. The create,
 * update and delete overrides validate input, write through the superclass, flush and commit, and
 * then publish an add, update or delete message on one queue channel so the engine copy can
 * follow. initModelsById loads enabled stored models into the engine, parents before children,
 * numbering and registering their properties and caching property serial numbers in
 * CacheManager.PropertyCache. The remaining methods copy models, save drafts, enable and disable
 * models, feed lookups and the program editor, and keep a process-wide protocol type list.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.iiot.apps.thing.common.program.MethodParamter;
import com.lanrilor.iiot.apps.thing.common.program.ModelInfo;
import com.lanrilor.iiot.apps.thing.common.program.ModelProperty;
import com.lanrilor.iiot.apps.thing.common.program.ModelService;
import com.lanrilor.iiot.apps.thing.common.program.ProgramConfig;
import com.lanrilor.iiot.apps.thing.model.order.ThingOrder;
import com.lanrilor.snest.engine.container.EngineContainer;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.data.service.ApiSpec;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.model.ServiceMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.DoubleProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ListProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.OneToManyProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Registers the class as model iiot_thing_model: lists are ordered by id descending, records
 * display by their name, and changes are logged automatically.
 */
@SDK.Model(name = "iiot_thing_model", displayName = "物模型", orderBy = "id desc", type = SDK.Model.ModelType.Buss, displayFormat = "{name}", isAutoLog = Bool.True)
public class ThingModel extends Model {
    /**
     * Only thingModelCopy, when afterCopy fails, and registerServiceToEngine, when a program is
     * missing, write to this logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingModel.class);
    /**
     * Built once when the class loads and then changed in place by addProtocolType and
     * removeProtocolType, so the list returned by DefaultValueUtils has to accept add and remove
     * calls.
     */
    private static final List<Map<String, Object>> protocolTypeList = DefaultValueUtils.getDefaultProtocolTypeList();
    /**
     * Besides the declared uniqueness, create checks the name against both loaded engine models
     * and stored rows before inserting.
     */
    static Property name = Property.String().displayName("模型名称").length(128).tooltips("请输入模型名称").isRequired().validationType("english_chinese").isUnique().isDisplayForModel().isDbIndex();
    /**
     * A LinkedHashMap keeps the four types in the order listed. Code elsewhere only tests for "3",
     * which picks smdc_model instead of device_model as the system root.
     */
    static Property model_type = Property.Enum().displayName("模型类型").isRequired().values(new LinkedHashMap<String, String>() {{
        put("1", "设备");
        put("2", "网关");
        put("3", "SMDC");
        put("4","工厂模型");
    }}).defaultValue("1").isDbIndex();
    /**
     * Self reference to this model. Records always store a concrete parent, because create, update
     * and temporary_storage replace the "thing_model" placeholder before saving.
     */
    static Property parents = Property.ManyToOne("iiot_thing_model").displayName("继承于").isRequired().isDbIndex();
    /**
     * Not stored; create and temporary_storage use it only for a readable name in the "model not
     * found" error, and fall back to the raw parent id when it is blank.
     */
    static Property parents_name = Property.String().displayName("继承于模型名称").isStore(Bool.False);
    /**
     * Child property rows are declared to be deleted with the model. create refuses a non-empty
     * list, so properties can only be added once the model exists.
     */
    static Property property_ids = Property.OneToMany("iiot_thing_property", "model_id").displayName("属性").onDelete("cascade");
    /**
     * Order rows are declared to be deleted with the model; thingModelCopy copies them by
     * model_id.
     */
    static Property order_ids = Property.OneToMany("iiot_thing_order", "model_id").displayName("指令").onDelete("cascade");
    /**
     * Holds a list; create and update allow at most 20 entries, and repair_catagory_data writes
     * each entry as a path of category ids from the root down.
     */
    static Property category = Property.List(String.class).displayName("分类").tooltips("请选择分类").length(2048).isRequired();
    static Property manufactor = Property.String().displayName("厂商").tooltips("请输入厂商").length(128);
    static Property model_number = Property.String().displayName("型号").tooltips("请输入型号").length(128);
    /**
     * The pattern accepts one or more CJK ideographs, ASCII letters, digits, underscores or dots;
     * spaces and hyphens are rejected. hardware_version uses the same pattern.
     */
    static Property firmware_version = Property.String().displayName("固件版本号").tooltips("请输入固件版本号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");
    static Property hardware_version = Property.String().displayName("硬件版本号").tooltips("请输入硬件版本号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");
    static Property labels = Property.String().displayName("标签");
    static Property description = Property.String().displayName("描述").tooltips("请输入描述").length(500);
    /**
     * Values are the strings "1" and "0". update, startUsing, stopUsing, lookupExt and
     * initModelsById all compare against the string form.
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {{
        put("1", "启用");
        put("0", "停用");
    }}).defaultValue("1");
    /**
     * Set to true by temporary_storage and reset to false by startUsing.
     */
    static Property is_temporary_storage = Property.Boolean().displayName("是否暂存状态").defaultValue(false);
    /**
     * The declared range is 60 to 3600 seconds; create and update also reject values that are not
     * plain digits.
     */
    static Property offline_monitor = Property.Integer().displayName("离线监测周期（秒）").defaultValue(300).minValue(60).maxValue(3600).tooltips("请输入离线监测周期").isRequired();
    static Property report_time_unit = Property.Enum().displayName("工况生产时间最小单位（秒/毫秒）").tooltips("请选择工况生产时间最小单位").values(new LinkedHashMap<String, String>() {{
        put("second", "秒");
        put("millisecond", "毫秒");
    }}).defaultValue("millisecond").isRequired();
    /**
     * When this is "1", create and update require valid_work_time_hour; create clears the hour
     * window for any other value.
     */
    static Property report_time_config = Property.Enum().displayName("工况基准时间设置").tooltips("请选择工况基准时间").values(new LinkedHashMap<String, String>() {{
        put("1", "默认为生产时间（若无生产时间则由入云时间补充）");
        put("2", "默认为入云时间");
    }}).defaultValue("1").isRequired();

    /**
     * The range runs from one hour up to 8760 hours, which is 365 × 24, one year.
     */
    static Property valid_work_time_hour = Property.Double().displayName("有效工况时间范围（小时）").tooltips("请输入有效工况时间范围").minValue(1).maxValue(8760).defaultValue(24);
    static Property is_auto_register = Property.Boolean().displayName("是否支持自动注册物实体").defaultValue(false);
    /**
     * When true, create copies the record id into certification and replaces any value the caller
     * sent.
     */
    static Property use_id_for_certification = Property.Boolean().displayName("自动使用模型ID作为认证标识").defaultValue(false);
    /**
     * The pattern accepts 4 to 64 word characters or hyphens.
     */
    static Property certification = Property.String().displayName("模型认证标识").tooltips("请输入模型认证标识").validationType("[\\w-]{4,64}");
    /**
     * Marked as a password field; the pattern accepts 12 to 64 word characters or the listed
     * symbols.
     */
    static Property auth_key = Property.String().password().displayName("模型认证密钥").tooltips("请输入模型认证密钥").validationType("[\\w@#$%^&*-]{12,64}");

    /**
     * Not stored; the related rules are reached through their model_id.
     */
    static Property aggregation_rule = Property.OneToMany("iiot_aggregation_rule", "model_id").displayName("聚合规则").isStore(Bool.False);

    /**
     * All checks for every map run before anything is written, so one invalid map stops the whole
     * batch. The maps are changed in place (id, certification, parents, valid_work_time_hour) and
     * then passed to the superclass create in a single call.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) throw new UserException("valuesList元素数量必须为1");
        for (Map<String, Object> values : valuesList) {
            // A missing or empty property_ids passes; any non-empty list is refused.
            if (values.get("property_ids") != null && CollectionUtils.isNotEmpty((List) values.get("property_ids")))
                throw new UserException("请先添加物模型，再添加物模型的属性");

            String name = (String) values.get("name");
            // A model already registered in the engine under this name is a duplicate; the
            // database lookup below also catches stored records that are not loaded, such as
            // temporary-storage ones.
            if (rs.getMeta().get(name).getModel() != null)
                throw new UserException(String.format("模型名称【%s】重复", name));
            //暂存状态验证名称
            RecordSet existsDb = rs.getMeta().get("iiot_thing_model").find(Filter.equal("name",name), 1, 0, "");
            // find is limited to one row because only its existence matters; a null result counts
            // as no duplicate.
            if (!Objects.isNull(existsDb)&&existsDb.any())
                throw new UserException(String.format("暂存状态模型名称【%s】重复", name));
            // 工况生产时间
            String report_time_config = MapUtils.getString(values, "report_time_config", "1");
            // With report_time_config "1" (production time) a valid window is required; with any
            // other setting the window is cleared so a stale value is not stored.
            if ("1".equals(report_time_config)) {
                if (values.get("valid_work_time_hour") == null) {
                    throw new UserException("有效工况时间范围不能为空");
                }
            } else {
                values.put("valid_work_time_hour", null);
            }

            // A fresh id is generated every time, but only used when the caller supplies none;
            // certification then uses the id that is stored.
            String id = IdGenerator.nextId();
            if(!values.containsKey("id")||StringUtils.isBlank(MapUtils.getString(values,"id",""))) {
                values.put("id", id);
            }
            // use_id_for_certification overrides any certification value the caller passed.
            if (values.containsKey("use_id_for_certification") && MapUtils.getBoolean(values, "use_id_for_certification", false)) {
                values.put("certification", MapUtils.getString(values, "id"));
            }
            String parent_id = MapUtils.getString(values, "parents");
            // Uses the id as sent. When the caller chose the "thing_model" placeholder, that
            // system model itself must be loaded for this lookup to succeed.
            ModelMeta modelMeta = ModelUtil.getModelById(rs, parent_id);
            if (modelMeta == null) {
                String parentName = MapUtils.getString(values, "parents_name");
                // Falls back to the raw id when the caller sent no display name.
                if (StringUtils.isBlank(parentName)) parentName = parent_id;
                throw new UserException(String.format("找不到模型%s", parentName));
            }
            // The depth count also starts from the id as sent, before any placeholder is replaced
            // below.
            List<String> parentIds = ModelUtil.getParentIds(rs, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();
            // System models are dropped from the ancestor list, so five or more user-defined
            // ancestors is the limit; the new model itself makes the sixth level named in the
            // message.
            parentIds.removeAll(systemModelIds);
            // Example: parent chain A→B→C→D→E plus system root gives five user ancestors and is
            // rejected.
            if (parentIds.size() >= 5) {
                throw new UserException("物模型继承不能超过6层");
            }
            String offlineMonitor = MapUtils.getString(values, "offline_monitor");
            // StringUtils.isNumeric is false for null, empty, negative and decimal input, so
            // offline_monitor is required here and must be digits only.
            if (!StringUtils.isNumeric(offlineMonitor))
                throw new UserException("\"离线检测周期\"必须是整数");
            // The "thing_model" placeholder chosen in the UI as "none" is replaced by a concrete
            // system root: smdc_model for model type 3, otherwise device_model.
            if ("thing_model".equals(parent_id)) {
                String modelType = MapUtils.getString(values, "model_type");
                if ("3".equals(modelType)) values.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                else values.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
            }


            // create casts without checking the type, so category must arrive as a list; update
            // instead skips values that are not lists.
            List<String> cateList = (List<String>) values.get("category");
            if (!Objects.isNull(cateList) && cateList.size() > 20) {
                throw new UserException("物模型分类最多可以选择20个分类，请检查");
            }

            if (values.containsKey("labels") && StringUtils.isNotBlank((String) values.get("labels"))) {
                // Labels are a comma-separated string; more than 20 pieces after splitting is
                // rejected, and empty pieces from doubled commas still count unless trailing.
                String[] labelsList = values.get("labels").toString().split(",");
                if (labelsList.length > 20) {
                    throw new UserException("【标签】最多可以选择20个，请检查");
                }
            }
        }

        // do create
        RecordSet result = (RecordSet) rs.callSuper(ThingModel.class, "create", valuesList);
        // Flushing and committing before the publish ensures that a consumer reloading on the
        // message can read the new rows.
        rs.getMeta().flush();
        rs.getMeta().commit();
        /*
         * 发布模型到引擎的消息格式如下：
         * add|model_id1,model_id2 表示将id为model_id1,model_id2的模型添加到引擎中
         * update|model_id1,model_id2 表示将id为model_id1,model_id2的模型更新到引擎中
         * delete|model_id1,model_id2 表示将id为model_id1,model_id2的模型从引擎中删除
         */
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(result.getIds(), ",");
        String message = String.format("add|%s", idStr);
        // create, update and delete all publish on this channel and differ only in the add, update
        // or delete prefix. With two rows the message reads "add|id1,id2".
        redis.call("publish", "iiot:queue:data:model", message);
        return result;
    }

    /**
     * Every record is checked before anything is removed, so one blocked model stops the delete
     * for the whole set.
     */
    public boolean delete(RecordSet rs) {
        RecordSet thing_entity_rs = rs.getMeta().get("iiot_thing_entity");
        List<String> notTempStorageOrStop = new ArrayList<>();
        for (RecordSet r : rs) {
            // This engine lookup only decides whether the model needs a delete message later; the
            // checks below use stored rows.
            ModelMeta modelMeta = ModelUtil.getModelById(r, r.getId());
            // Deletion is refused while any model inherits from this one or any entity is mounted
            // on it; models not loaded in the engine get no delete message.
            RecordSet sonsCheck = rs.find(Filter.equal("parents", r.getId()), 1, 0, "");
            if (sonsCheck != null && sonsCheck.any()) {
                throw new UserException(String.format("删除失败，因物模型已被继承:示例子模型：【%s】", sonsCheck.getStr("name")));
            }
            RecordSet entityCheck = thing_entity_rs.find(Filter.equal("model_id", r.getId()), 1, 0, "");
            if (entityCheck != null && entityCheck.any()) {
                throw new UserException(String.format("删除失败，因该物模型已挂载物实体:示例实体：【%s】", entityCheck.getStr("name")));
            }
            // 收集已加载到引擎中的模型id，用于后续通知引擎删除
            if (modelMeta != null) notTempStorageOrStop.add(r.getId());
        }
        // The superclass removes every record in rs; the property and order children are declared
        // to cascade.
        boolean result = (boolean) rs.callSuper(ThingModel.class, "delete");
        rs.getMeta().flush();

        // Commit precedes the delete message so consumers never reload a model that still exists
        // in the database.
        rs.getMeta().commit();
        // Nothing is published when none of the deleted models was loaded, for example drafts or
        // disabled models.
        if (CollectionUtils.isNotEmpty(notTempStorageOrStop)) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(notTempStorageOrStop, ",");
            String message = String.format("delete|%s", idStr);
            redis.call("publish", "iiot:queue:data:model", message);
        }
        return result;
    }

    /**
     * Works on the current record: checks the fields present, blocks changes to parent, name and
     * type, writes and commits through the superclass, and finally publishes add, update or delete
     * depending on whether the engine holds the model and on is_enable.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Property ids owned directly by this model; at most 1000000 are read.
        RecordSet property_ids = rs.getMeta().get("iiot_thing_property").find(Filter.equal("model_id", rs.getId()), 1000000, 0, "");
        // Each entry is read as a list, and its first String element is taken as a property id.
        // Example: an entry [1, "p9", {...}] checks "p9"; if "p9" is not one of this model's own
        // rows, the change is refused. Entries without a string are not checked.
        if (values.get("property_ids") != null)
            for (Object propertyArr : ((List) values.get("property_ids"))) {
                ((List<String>) propertyArr).stream().filter(s -> s instanceof String).findFirst().ifPresent(o -> {
                    if (Arrays.stream(property_ids.getIds()).noneMatch(p -> p.equals(o))) {
                        throw new UserException("禁止修改或删除父模型的属性");
                    }
                });
            }

        // A key that is present but null fails isNumeric, just like non-digit text.
        if (values.containsKey("offline_monitor")) {
            String offlineMonitor = MapUtils.getString(values, "offline_monitor");
            if (!StringUtils.isNumeric(offlineMonitor))
                throw new UserException("\"离线检测周期\"必须是整数");
        }

        String report_time_config = (String) values.get("report_time_config");
        // Only checked when report_time_config is in this update; unlike create, the window is not
        // cleared when the setting changes to "2".
        if ("1".equals(report_time_config) && values.get("valid_work_time_hour") == null) {
            throw new UserException("有效工况时间范围不能为空");
        }

        if (values.containsKey("parents")) {
            // The placeholder is swapped in values, but the depth check below still walks from the
            // id as sent.
            String parent_id = MapUtils.getString(values, "parents");
            if (SysModelEnums.SYS_THING_MODEL.getId().equals(parent_id)) {
                String modelType = MapUtils.getString(values, "model_type");
                if ("3".equals(modelType)) values.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                else values.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
            }

            List<String> parentIds = ModelUtil.getParentIds(rs, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();
            parentIds.removeAll(systemModelIds);
            if (parentIds.size() >= 5) {
                throw new UserException("物模型继承不能超过6层");
            }
        }

        if (values.containsKey("category") && values.get("category") instanceof List) {
            List<String> cateList = (List<String>) values.get("category");
            if (!Objects.isNull(cateList) && cateList.size() > 20) {
                throw new UserException("物模型分类最多可以选择20个分类，请检查");
            }
        }

        if (values.containsKey("labels") && StringUtils.isNotBlank((String) values.get("labels"))) {
            String[] labelsList = values.get("labels").toString().split(",");
            if (labelsList.length > 20) {
                throw new UserException("【标签】最多可以选择20个，请检查");
            }
        }

        // The engine lookup decides three things: which parent and name checks run, whether
        // model_type is checked, and which message is published after the write.
        ModelMeta model = ModelUtil.getModelById(rs, rs.getId());
        boolean needRegisterToMeta = false;

        rs.getMeta().addArgument("useDisplayForModel", false);
        List<String> properties = Arrays.asList("model_type", "parents");
        // Reads the stored model_type and parents for this id; get(0) assumes the row exists and
        // throws IndexOutOfBoundsException on an empty result.
        List<Map<String, Object>> modelList = rs.search(Filter.equal("id", rs.getId()), properties, 1, 0, null);
        Map<String, Object> oldModelData = modelList.get(0);
        // Any change of parent is rejected here, before the engine-based checks below, which
        // therefore only run for unchanged parents.
        if(values.get("parents") != null && !values.get("parents").equals(oldModelData.get("parents"))){
            throw new UserException("【继承于】不允许修改");
        }
        // Models not loaded in the engine (disabled or temporarily stored) are checked against the
        // stored record instead.
        if (model == null) {
            checkParentId(rs, values);
        } else {
            // The engine stores the parent by its model name. That name is resolved to the engine
            // id and turned back into the stored id, so it can be compared with the parents value
            // the caller sent.
            String parent_name = model.getParents().get(0);
            String originalParentId = DataUtil2.transFinalId2OriginalId(rs.getMeta().get(parent_name).getModel().getId());
            if (values.containsKey("parents")) {
                String newParentId = MapUtils.getString(values, "parents");
                // A move is allowed whenever either side is a system model, because the
                // placeholder swap can change a parent between system roots.
                if (newParentId != null && !SysModelEnums.isSystemModel(newParentId) &&  !SysModelEnums.isSystemModel(originalParentId) && !newParentId.equals(originalParentId)) {
                    throw new UserException("禁止修改父模型");
                }
            }
            if (values.containsKey("name")) {
                String name = model.getName();
                String newName = MapUtils.getString(values, "name");
                if (newName != null && !newName.equals(name)) {
                    throw new UserException("禁止修改模型名称");
                }
            }

            // Model type is fixed after creation; this raises MetaException rather than
            // UserException.
            String newModelType = MapUtils.getString(values, "model_type");
            // Compared with the stored value read above, not with the engine copy.
            if(newModelType != null && !newModelType.equals(oldModelData.get("model_type"))){
                throw new MetaException("禁止修改模型类型");
            }

            needRegisterToMeta = true;
        }
        // do update
        RecordSet result = (RecordSet) rs.callSuper(ThingModel.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        // 引擎中已有该模型则更新（停用时删除），否则启用时新增
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = null;
        // A model not yet in the engine is only added when this update enables it; a loaded model
        // is removed when disabled and otherwise refreshed.
        if (model == null) {
            // The check uses the string "1"; an integer 1 does not equal it, and then nothing is
            // published.
            if ("1".equals(values.get("is_enable"))) message = String.format("add|%s", idStr);
        } else {
            if ("0".equals(values.get("is_enable"))) message = String.format("delete|%s", idStr);
            else message = String.format("update|%s", idStr);
        }
        if (StringUtils.isNotBlank(message)) {
            rs.getMeta().get("redis_utils").call("publish", "iiot:queue:data:model", message);
        }
        return result;
    }

    @SDK.MethodService(description = "物模型复制")
    public RecordSet thingModelCopy(RecordSet rs, String name, Object category) {
        // Exactly one source model is copied; its properties and orders are copied up to 10000
        // rows each.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("请选择要复制的模型，仅能选择一个");
        }

        if (StringUtils.isBlank(name)) {
            throw new UserException("模型名称不能为空");
        }

        // 复制前处理逻辑
        name = name.trim();

        // The source record is read with every field so the copy keeps all its settings except the
        // ones overwritten below.
        String model_id = rs.getId();
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> mapList = rs.search(Filter.equal("id", model_id), Arrays.asList("*"), 1, 0, "");
        if (Objects.isNull(mapList) || mapList.isEmpty()) {
            throw new UserException("未找到模型信息");
        }
        Map<String, Object> modelMap = mapList.get(0);
        modelMap.put("name", name);
        modelMap.put("category", category); // 新的分类
        // Removing id lets create generate a new one; create also reruns every validation, so the
        // new name must be unique.
        modelMap.remove("id"); // 新的模型id
        // Called directly, so the copy passes every create check, is committed, and has its add
        // message published before its properties and orders exist.
        RecordSet result = create(rs, mapList); // 生成新的模型
        String create_model_id = result.getId();

        // 查询并创建属性
        List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").callSuper(ThingModel.class, "search", Filter.equal("model_id", model_id), Arrays.asList("*"), 10000, 0, "");
        if (!Objects.isNull(propertyMapList) && !propertyMapList.isEmpty()) {
            for (Map<String, Object> propertyMap : propertyMapList) {
                // Each copied row is pointed at the new model and loses its id so a new one is
                // created.
                propertyMap.put("model_id", create_model_id);
                propertyMap.remove("id");
            }
            // Created through call, so the property model's own create handles the rows.
            rs.getMeta().get("iiot_thing_property").call("create", propertyMapList);
        }

        // 查询并创建指令
        List<Map<String, Object>> orderMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_order").callSuper(ThingOrder.class, "search", Filter.equal("model_id", model_id), Arrays.asList("*"), 10000, 0, "");
        if (!Objects.isNull(orderMapList) && !orderMapList.isEmpty()) {
            for (Map<String, Object> orderMap : orderMapList) {
                orderMap.put("model_id", create_model_id);
                orderMap.remove("id");
            }
            rs.getMeta().get("iiot_thing_order").call("create", orderMapList);
        }

        // 后续逻辑
        try {
            // A failure here is only logged; the copied model, properties and orders stay in place
            // and the result is still returned.
            rs.call("afterCopy", model_id, create_model_id);
        } catch (Exception ex) {
            logger.error("物模型复制-->执行复制后续逻辑失败：{}", ex.getMessage());
        }

        // 返回
        return result;
    }

    /**
     * 物模型复制后执行的方法
     *
     * @param old_model_id 被复制的模型id
     * @param new_model_id 新生成的模型id
     */
    public void afterCopy(RecordSet rs, String old_model_id, String new_model_id) {
    }

    /**
     * 各种创建时的下拉（lookup）优化，去掉系统模型
     */
    @Override
    public List<Map<String, Object>> lookup(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
        // Hides system models except thing_model from ordinary dropdowns.
        filter.and(Filter.notIn("id", SysModelEnums.getSysModelExcludeThing()));
        // The caller's filter object is changed in place before the superclass lookup runs with
        // it.
        return (List<Map<String, Object>>) rs.callSuper(ThingModel.class, "lookup", filter, field,
                keyword, limit, offset, order);
    }

    /**
     * 物模型继承lookup专用
     */
    @SDK.MethodService(description = "仅用于物模型的继承于的接口，剔除smdc_model、device_model的系统内置模型，只保留thing_model，目的是用作占位，并在前端显示“无”；剔除当前模型及其子模型")
    public List<Map<String, Object>> lookupExt(RecordSet rs, Filter filter, String field,
                                               String keyword, Integer limit, Integer offset, String order) {

        // The filter's id is the model being edited; it and all its enabled descendants are
        // excluded so a model cannot inherit from itself or a child.
        String modelId = (String) FilterParamsUtils.getParamsFromFilter(filter, "id");
        if (StringUtils.isNotBlank(modelId)) {
            Boolean hasChild = true;
            List<String> allModelIds = new ArrayList<>();
            allModelIds.add(modelId);
            List<String> parentIds = new ArrayList<>();
            parentIds.add(modelId);
            // Breadth-first walk down the parents field; stops when a level is empty or returns an
            // id already seen, which guards against cycles but also drops that whole level.
            while (hasChild) {
                // Only enabled children are followed, so disabled descendants stay selectable.
                // Example: editing A with child B and grandchild C finds [B], then [C], then
                // nothing, and excludes A, B and C.
                Filter filterByParents = Filter.equal("is_enable", "1").and(Filter.in("parents", parentIds));
                List<Map<String, Object>> models = rs.search(filterByParents, Arrays.asList("parents", "id"),
                        100000000, null, null);
                if (models != null && models.size() > 0) {
                    parentIds = (List) models.stream().map(bean -> bean.get("id")).collect(Collectors.toList());
                    if (parentIds.stream().anyMatch(id -> allModelIds.contains(id))) {
                        hasChild = false;
                        continue;
                    }
                    allModelIds.addAll(parentIds);
                } else {
                    hasChild = false;
                }
            }
            filter.and(Filter.notIn("id", allModelIds));
        }
        // 找出thing_model
        filter.or(Filter.equal("id", SysModelEnums.SYS_THING_MODEL.getId()));
        // Goes through rs.call, so this class's lookup override also runs and adds its own
        // exclusion of system models other than thing_model.
        return (List<Map<String, Object>>) rs.call("lookup", filter, field, keyword, limit, offset, order);
    }

    @SDK.MethodService(name = "searchList", description = "查询模型", auth = "searchList")
    public List<Map<String, Object>> searchList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A filter "parents = thing_model" is rewritten to match the concrete system roots, since
        // stored records never point at thing_model directly.
        transferFilterParents(filter);
        return rs.search(filter, properties, limit, offset, order);
    }

    @SDK.MethodService(name = "countList", description = "统计模型数量", auth = "countList")
    public long countList(RecordSet rs, Filter filter) {
        // Uses the same rewrite as searchList, so counts match the list for a thing_model parent
        // filter.
        transferFilterParents(filter);
        return rs.count(filter);
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        Map result = new HashMap();
        // Category gets the id of the top-level "其他" category; every other field gets its given
        // value suffixed with "_" and a default time string.
        if (fields == null || fields.size() == 0) return result;
        // The time string is read once, so every field in one call gets the same suffix.
        String timeStr = DateUtil.getDefaultTimeStr();
        for (Map.Entry<String, String> currField : fields.entrySet()) {
            if ("category".equals(currField.getKey())) {
                Filter filter = Filter.equal("name", "其他").and(Filter.equalNull("parent_id"));
                RecordSet categoryRs = rs.getMeta().get("iiot_category").find(filter, 1, 0, null);
                // find returns a RecordSet even when nothing matches, so an empty result is
                // skipped before its id is read.
                if (categoryRs != null && categoryRs.any()) {
                    result.put(currField.getKey(), categoryRs.get("id").toString());
                }
                continue;
            }
            // Example: a field name with value "温控" returns "温控_" followed by the default time
            // string.
            result.put(currField.getKey(), currField.getValue() + "_" + timeStr);
        }
        return result;
    }

    /**
     * Returns null for a blank id and also when nothing matches, never an empty list; the search
     * passes null for limit and offset.
     */
    public List<String> getEntitiesByModelId(RecordSet rs, String model_id) {
        if (StringUtils.isBlank(model_id)) return null;
        List<Map<String, Object>> temp = rs.getMeta().get("iiot_entity_info").search(Filter.equal("model_id", model_id), Collections.singletonList("id"), null, null, null);
        if (CollectionUtils.isNotEmpty(temp)) {
            return temp.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        }
        return null;
    }

    @SDK.MethodService(name = "getAllModelData", description = "获取全部模型的缓存", auth = "getAllModelData")
    public Object getAllModelData(RecordSet rs, List<String> modelIds) {
        List<Map> result = new ArrayList();
        Map<String, ModelMeta> models = new HashMap<>();
        // With no ids, every model of the current app's master container is read straight from
        // EngineContainer, keyed by engine id.
        if (modelIds == null || modelIds.size() == 0) {
            // 未指定模型ID时获取主应用下的全部模型
            models = EngineContainer.getBaseAppGroupContainer().getAppContainerMap()
                    .get(ThingConstant.CURRENT_APP_NAME + ".master").getModels();
        } else {
            // 若有modelId则获取该模型缓存
            for (String modelId : modelIds) {
                // Unknown ids are skipped; an error is raised only when none of the given ids
                // resolve.
                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                if (modelMeta != null) {
                    models.put(modelMeta.getId(), modelMeta);
                }
            }
            if (models.size() == 0) {
                throw new UserException("找不到模型数据:id：" + modelIds);
            }
        }
        // 将模型数据按储存格式进行整合
        for (Map.Entry<String, ModelMeta> entry : models.entrySet()) {
            // Only models whose ids start with "iiot_thing." are returned; the caller's ids are
            // resolved through getModelById first.
            if (!entry.getKey().startsWith("iiot_thing.")) {
                continue;
            }
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("id", entry.getKey());
            ModelMeta modelMeta = entry.getValue();
            resultItem.put("name", modelMeta.getName());
            // Parents here are the engine's parent model names, not stored ids.
            resultItem.put("parents", modelMeta.getParents());
            // 获取该模型的property
            List<Map> propertyMapList = new ArrayList();
            Collection<PropertyMeta> properties = modelMeta.getProperties();
            if (properties != null && !properties.isEmpty()) {
                for (PropertyMeta propertyMeta : properties) {
                    propertyMapList.add(propertyMeta.getAttrs());
                }
            } else {
                resultItem.put("properties", propertyMapList);
            }
            resultItem.put("properties", propertyMapList);
            result.add(resultItem);
        }
        return result;
    }

    @SDK.MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfig(RecordSet rs, String modelId, String factoryEntityId, Filter property_filter) {
        ProgramConfig config = new ProgramConfig(modelId);
        if (StringUtils.isBlank(modelId)) return config;

        String modelName, description;
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta != null) {
            modelName = modelMeta.getName();
            description = modelMeta.getDescription();
        } else {
            // Models that are not loaded are read from the stored record; a missing record stops
            // with "model not found".
            List<Map<String, Object>> searchResult = rs.getMeta().get("iiot_thing_model").search(Filter.equal("id", modelId), Arrays.asList("description", "name"), 1, 0, "");
            if (CollectionUtils.isEmpty(searchResult)) throw new UserException("找不到模型");
            Map<String, Object> result = searchResult.get(0);
            modelName = (String) result.get("name");
            description = (String) result.get("description");
        }
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = modelName;
        modelInfo.display_name = modelName;
        modelInfo.description = description;

        // Engine metadata is preferred; a model only in the database falls back to name and
        // description from its record.
        modelInfo.properties = getProgramProperties(rs, modelId, property_filter);
        modelInfo.services = getProgramServices(rs, modelId);
        config.models.add(modelInfo);
        // Common functions are added only when the user program model exists and is loaded.
        if (rs.getMeta().get("iiot_program_user_program") != null && rs.getMeta().get("iiot_program_user_program").getModel() != null) {
            List<Map<String, Object>> commonFunctionList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program").call("getCommonFuncConfig");
            config.methods.addAll(commonFunctionList);
        }

        // Factory children are added only when a factory entity id is given.
        if (StringUtils.isNotBlank(factoryEntityId)) {
            List<Map<String, Object>> childList = getFactoryChild(rs, factoryEntityId);
            config.factoryChild.addAll(childList);
        }
        return config;
    }

    @SDK.MethodService(description = "获取模型的属性")
    public List<ModelProperty> getProgramProperties(RecordSet rs, String modelId, Filter property_filter) {
        if (StringUtils.isBlank(modelId)) return null;
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        // A model not in the engine has its properties read from the database, including all
        // ancestors.
        if (modelMeta == null) {
            List<Map<String, Object>> searchResult = rs.getMeta().get("iiot_thing_model").search(Filter.equal("id", modelId), Collections.singletonList("id"), 1, 0, "");
            if (searchResult.isEmpty()) throw new UserException("找不到模型");
            return getPropertiesInDb(rs, modelId, property_filter);
        }

        List<Map<String, String>> tagvalue_property_map = ProgramConfig.getTagProperty();
        List<ModelProperty> result = new ArrayList<>();
        Collection<PropertyMeta> properties = modelMeta.getProperties();

        // 仅支持 != 过滤条件
        if (!CollectionUtils.isEmpty(property_filter)) {
            String field = (String) property_filter.get(0);
            String op = (String) property_filter.get(1);
            String value = (String) property_filter.get(2);
            if ("!=".equals(op)) {
                properties = properties.stream().filter(u -> u.getAttrAsStr(field) == null || !u.getAttrAsStr(field).equals(value)).collect(Collectors.toList());
            }
        }

        for (PropertyMeta propertyMeta : properties) {
            String property_name = propertyMeta.getName();
            String property_key = propertyMeta.getAttrAsStr("custom_property_id"); // dbName
            String desc = propertyMeta.getDescription();
            if (StringUtils.isBlank(desc)) desc = propertyMeta.getName();
            String finalDesc = desc;
            // Here id and display_name both carry the property name, while getPropertiesInDb fills
            // them with custom_property_id.
            result.add(new ModelProperty() {{
                name = property_name;
                id = property_name;//value
                display_name = property_name;//label
                description = finalDesc;
                this.properties = tagvalue_property_map;
            }});
        }
        return result;
    }

    /**
     * Unlike the engine path, a blank id is an error here instead of returning null.
     */
    public List<ModelProperty> getPropertiesInDb(RecordSet rs, String modelId, Filter property_filter) {
        if (StringUtils.isBlank(modelId)) throw new UserException("模型ID不能为空");

        List<Map<String, String>> tagvalue_property_map = ProgramConfig.getTagProperty();
        // 逐级找出继承的所有模型id
        Set<String> model_ids = new HashSet<>();
        // Climbs the parent chain until thing_model or a blank parent; a cycle in parents would
        // loop forever.
        while (StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)) {
            model_ids.add(modelId);
            // Each browse reads one ancestor, so a chain of n user models costs n reads.
            RecordSet browse = rs.browse(modelId);
            modelId = browse.getStr("parents");
        }
        // 生成过滤器
        Filter filter = Filter.in("model_id", model_ids);
        // Here the operator is passed through Filter.where, so any operator applies, unlike the
        // engine path, which only honours "!=".
        if (!Objects.isNull(property_filter)) {
            String field = (String) property_filter.get(0);
            String op = (String) property_filter.get(1);
            String value = (String) property_filter.get(2);
            Filter filterByProperty = Filter.where(field, op, value);
            filter.and(filterByProperty);
        }
        // Limit 0 is passed to find; the property rows of the model and all its ancestors are
        // returned.
        RecordSet property_rs = rs.getMeta().get("iiot_thing_property").find(filter, 0, 0, "");
        List<ModelProperty> result = new ArrayList<>();
        for (RecordSet property : property_rs) {
            ModelProperty modelProperty = new ModelProperty();
            modelProperty.name = property.getStr("name");
            modelProperty.id = property.getStr("custom_property_id");//value
            modelProperty.display_name = property.getStr("custom_property_id");//label
            modelProperty.description = property.getStr("description");
            modelProperty.properties = tagvalue_property_map;
            result.add(modelProperty);
        }
        return result;
    }

    @SDK.MethodService(description = "获取模型的服务")
    public List<ModelService> getProgramServices(RecordSet rs, String modelId) {
        if (StringUtils.isBlank(modelId)) return null;
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) return new ArrayList<>();
        String modelName = modelMeta.getName();
        List<ModelService> result = new ArrayList<>();
        Collection<ServiceMeta> services = modelMeta.getServices();
        for (ServiceMeta service : services) {
            result.add(new ModelService() {{
                name = service.getName();
                display_name = service.getName();
                description = service.getDescription();
                // Parameter descriptions come from each service's argument spec for this model.
                paramters = getParamterDescs(service, modelMeta);
            }});
        }
        return result;
    }

    @SDK.MethodService(description = "获取工厂实体子工厂")
    public List<Map<String, Object>> getFactoryChild(RecordSet rs, String factoryEntityId) {
        if (StringUtils.isBlank(factoryEntityId)) return new ArrayList<>();
        List<Map<String, Object>> childList = new ArrayList<>();

        Set<String> childEntityIdSet = (Set<String>) rs.getMeta().get("iiot_thing_entity").call("getChildFactoryEntityIds", factoryEntityId);
        // Copied into a new list so adding the deployed entity ids does not change the set that
        // was returned.
        List<String> childEntityIds = new ArrayList<>(childEntityIdSet);
        List<Map<String, Object>> deployMapList = rs.getMeta().get("iiot_factory_entity_deploy").search(Filter.equal("factory_entity_id", factoryEntityId), Collections.singletonList("*"), 10000000, 0, "");
        if (deployMapList != null && deployMapList.size() > 0) {
            List<String> deployEntityIds = (List) deployMapList.stream().map(bean -> bean.get("deploy_entity_id")).collect(Collectors.toList());
            childEntityIds.addAll(deployEntityIds);
        }
        if (childEntityIds == null || childEntityIds.size() == 0) return new ArrayList<>();
        List<Map<String, Object>> childEntityList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", childEntityIds), Arrays.asList("name", "model_id"), 10000000, 0, "");
        Map<String, List<Map<String, Object>>> modelPropertyListMap = new HashMap<>();

        for (Map<String, Object> entityItem : childEntityList) {
            Map<String, Object> childItem = new HashMap<>();
            // Example: factory "f1" and entity "e2" give the id "f1_e2" and the path
            // iiot.entity.getTagValue("e2","").
            childItem.put("id", factoryEntityId + "_" + entityItem.get("id"));
            childItem.put("currPath", "iiot.entity.getTagValue");
            childItem.put("label", entityItem.get("name"));
            childItem.put("path", "iiot.entity.getTagValue(\"" + entityItem.get("id") + "\",\"\") ");
            String modelIdByEntity = (String) entityItem.get("model_id");
            String childEntityId = entityItem.get("id").toString();
            // An entity without a model_id gets a node without children.
            if (StringUtils.isNotBlank(modelIdByEntity)) {
                // 获取子实体的物模型
                List<Map<String, Object>> propertyList = null;
                // Property lists are cached per model id, but nothing is ever put into the cache,
                // so each entity queries again.
                if (modelPropertyListMap.containsKey(modelIdByEntity)) {
                    propertyList = modelPropertyListMap.get(modelIdByEntity);
                } else {
                    propertyList = rs.getMeta().get("iiot_thing_property").search(Filter.equal("model_id", modelIdByEntity), Arrays.asList("name"), 100000, 0, null);
                }
                // 计算实体info
                if (propertyList != null) {
                    List<Map<String, Object>> entityPropertyResult = new ArrayList<>();
                    for (Map<String, Object> propertyItem : propertyList) {
                        Map<String, Object> propertyResultItem = new HashMap<>();
                        // Ids are built as factory id, entity id and property id joined by "_" to
                        // stay unique across the tree.
                        propertyResultItem.put("id", factoryEntityId + "_" + childEntityId + "_" + propertyItem.get("id"));
                        propertyResultItem.put("currPath", "iiot.entity.");
                        propertyResultItem.put("label", propertyItem.get("name"));
                        propertyResultItem.put("path", "iiot.entity.");
                        // The leaf children are built by ProgramConfig from the entity id and
                        // property name.
                        propertyResultItem.put("children", ProgramConfig.getFactoryTagProperty(childEntityId, propertyItem.get("name").toString()));
                        entityPropertyResult.add(propertyResultItem);
                    }
                    childItem.put("children", entityPropertyResult);
                }
            }
            childList.add(childItem);
        }

        return childList;
    }

    @SDK.MethodService(description = "暂存")
    public RecordSet temporary_storage(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Temporary storage is always disabled; it skips name and field validation done by create
        // and publishes nothing to the engine.
        if (CollectionUtils.isEmpty(valuesList)) throw new UserException("valuesList元素数量必须为1");
        valuesList.forEach(map -> {
            map.put("is_temporary_storage", true);
            map.put("is_enable", "0");
            String parent_id = MapUtils.getString(map, "parents");
            if ("thing_model".equals(parent_id)) {
                String modelType = MapUtils.getString(map, "model_type");
                if ("3".equals(modelType)) map.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                else map.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
            }
            // The original parent id is looked up, so choosing "thing_model" checks the
            // placeholder rather than the substituted system root.
            ModelMeta modelMeta = ModelUtil.getModelById(rs, parent_id);
            if (modelMeta == null) {
                String parentName = MapUtils.getString(map, "parents_name");
                if (StringUtils.isBlank(parentName)) parentName = parent_id;
                throw new UserException(String.format("找不到模型%s", parentName));
            }
            List<String> parentIds = ModelUtil.getParentIds(rs, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();
            parentIds.removeAll(systemModelIds);
            if (parentIds.size() >= 5) {
                throw new UserException("物模型继承不能超过6层");
            }
        });
        // A new draft is created without the create override, so no engine message is sent and the
        // name is not checked for duplicates.
        Map<String, Object> model_map = valuesList.get(0);
        // Only the first map decides create or update; with an id present just that one map is
        // updated.
        if (!model_map.containsKey("id") || Objects.isNull(model_map.get("id"))) {
            return (RecordSet) rs.callSuper(ThingModel.class, "create", valuesList);
        } else {
            return (RecordSet) rs.callSuper(ThingModel.class, "update", model_map);
        }

    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        if (rs == null || !rs.any()) {
            throw new UserException("请选择要启用的模型,id不能为空");
        }
        // A model may only be enabled when its parent is enabled; the update goes through update,
        // which publishes the add message.
        RecordSet parent = (RecordSet) rs.get("parents");
        if (!"1".equals(parent.getStr("is_enable"))) {
            throw new UserException(String.format("当前模型的父模型【%s】未启用，请确保父模型为启用状态", parent.getStr("name")));
        }
        rs.update(new HashMap<String, Object>() {{
            put("is_enable", "1");
            // Clearing the draft flag turns a temporarily stored model into a normal one.
            put("is_temporary_storage", false);
        }});
        return true;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        if (rs == null || !rs.any() || rs.size() != 1) {
            throw new UserException("可选择的模型数量不为1");
        }
        ModelMeta modelMeta = ModelUtil.getModelById(rs, rs.getId());
        assert modelMeta != null;
        // 检查是否继承
        if (modelMeta.getSons() != null && modelMeta.getSons().size() > 0) {
            throw new UserException("停用失败，因该物模型已被继承");
        }
        // 检查是否挂载处于启用状态的物实体
        long count = rs.getMeta().get("iiot_thing_entity").count(Filter.AND(Filter.equal("model_id", DataUtil2.transFinalId2OriginalId(modelMeta.getId())), Filter.equal("is_enable", "1")));
        if (count > 0) {
            throw new UserException("停用失败，因该物模型已挂载物实体仍处于启用状态");
        }
        rs.update(new HashMap<String, Object>() {{
            put("is_enable", "0");
        }});
        return true;
    }

    @SDK.MethodService(description = "获取协议类型列表")
    public List<Map<String, Object>> getProtocolTypeList(RecordSet rs) {
        // This list is static and shared by all callers; changes made by add and remove last only
        // as long as the process runs and are seen by everyone.
        return protocolTypeList;
    }

    @SDK.MethodService(description = "添加协议类型")
    public boolean addProtocolType(RecordSet rs, String value) {
        // Adding an existing value returns false; a new entry uses the value as both label and
        // value.
        for (Map<String, Object> typeMap : protocolTypeList) {
            if (typeMap.get("value").equals(value)) {
                return false;
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("label", value);
        map.put("value", value);
        protocolTypeList.add(map);
        return true;
    }

    @SDK.MethodService(description = "移除协议类型")
    public boolean removeProtocolType(RecordSet rs, String typeName) {
        Map<String, Object> typeMap = null;
        for (Map<String, Object> map : protocolTypeList) {
            if (map.get("value").equals(typeName)) {
                typeMap = map;
                break;
            }
        }
        if (typeMap == null) {
            return false;
        }
        protocolTypeList.remove(typeMap);
        return true;
    }

    @SDK.MethodService(description = "移除协议类型")
    public ModelMeta getModelMeta(RecordSet rs, String modelId) {
        return ModelUtil.getModelById(rs, modelId);
    }

    /**
     * Passing a blank modelId reloads every enabled model; passing an id reloads just that one,
     * whose parent must already be loaded. Returns the number of models handled. Any failure is
     * logged and rethrown as UserException carrying the exception text.
     */
    public Integer initModelsById(RecordSet rs, String modelId) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Only enabled models are loaded; drafts are always disabled and so never reach the engine
        // here.
        Filter modelFilter = Filter.equal("is_enable", "1");
        if (StringUtils.isNotBlank(modelId)) {
            modelFilter.and(Filter.equal("id", modelId));
        }
        // The limit of 100000000 effectively loads every enabled model; with a blank modelId all
        // enabled models are loaded at once.
        List<Map<String, Object>> models = rs.search(modelFilter, Arrays.asList("name", "description", "parents", "model_type", "category", "manufactor", "model_number", "firmware_version", "hardware_version", "labels", "offline_monitor", "report_time_unit", "report_time_config", "valid_work_time_hour", "is_auto_register", "use_id_for_certification", "certification", "auth_key"), 100000000, null, "id");
        Filter propertyFilter = new Filter();
        Filter orderFilter = new Filter();
        // Without an id, the property filter has no condition, so all property rows are read in
        // one search and split per model further down.
        if (StringUtils.isNotBlank(modelId)) {
            propertyFilter = Filter.equal("model_id", modelId);
            orderFilter = Filter.equal("model_id", modelId);
        }
        List<Map<String, Object>> properties = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original", propertyFilter, Arrays.asList("property_source", "custom_property_id", "model_id", "name", "description", "data_type", "default_value", "data_save_mode", "cycle_save_second", "decimal_digits", "min_value", "max_value", "status", "length", "is_linear_relationship", "linear_relationship_exp", "multi_power", "offset", "read_write_conf", "trigger_mode", "trigger_second", "constant", "value_map", "unit", "labels", "sampling_scheme", "passthrough_entity_id", "passthrough_property_id", "serial_number"), 100000000, null, null);
        // Properties are queried before this empty check, so a load with no enabled models still
        // pays for one full property search.
        if (CollectionUtils.isEmpty(models)) return 0;
        try {
            // system models first, in the order listed here, then the rest by inheritance depth and id
            List<String> builtInIds = Arrays.asList("thing_model", "device_model", "smdc_model", "factory_model");
            // Maps each loaded model id to its parent id, unwrapping the map form of the
            // many-to-one. It is used only by depthOf for sorting.
            Map<String, String> parentOf = new HashMap<>();
            for (Map<String, Object> m : models) {
                Object p = m.get("parents");
                parentOf.put(MapUtils.getString(m, "id"), Objects.toString(p instanceof Map ? ((Map) p).get("value") : p, null));
            }
            models.sort((map1, map2) -> {
                String model_id1 = MapUtils.getString(map1, "id");
                String model_id2 = MapUtils.getString(map2, "id");
                int rank1 = builtInIds.indexOf(model_id1);
                int rank2 = builtInIds.indexOf(model_id2);
                // Example: thing_model (rank 0) sorts before smdc_model (rank 2), and any listed
                // system model sorts before a user model.
                if (rank1 >= 0 && rank2 >= 0) return Integer.compare(rank1, rank2);
                if (rank1 >= 0) return -1;
                if (rank2 >= 0) return 1;
                // Non-system models are sorted by inheritance depth within the loaded models, then
                // by id, so a parent is always registered before its children.
                int depthCompare = Integer.compare(depthOf(parentOf, model_id1), depthOf(parentOf, model_id2));
                return depthCompare != 0 ? depthCompare : model_id1.compareTo(model_id2);
            });
            for (Map<String, Object> model : models) {


                String model_id = MapUtils.getString(model, "id");

                Object parentObject = model.get("parents");
                // The search may return a many-to-one as a map; only its "value" entry, the parent
                // id, is kept so later code can read parents as a string.
                if (parentObject instanceof Map) {
                    model.put("parents", ((Map) parentObject).get("value"));
                }
                // The model's attributes are copied from the row; parents, type and abstract flag
                // are set afterwards.
                ModelMeta modelMeta = DataUtil2.transMap2ModelMeta(model);

                String parents = MapUtils.getString(model, "parents");
                List<Map<String, Object>> allProperties = new ArrayList<>();
                if (StringUtils.isNotBlank(parents)) {
                    // The sort puts parents from the same load first; a single-id load relies on
                    // the parent loaded earlier.
                    ModelMeta parent_model = ModelUtil.getModelById(rs, parents);
                    if (parent_model == null) {
                        KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), String.format("模型【%s】的父模型【%s】信息未正常加载，请检查数据源", model_id, parents));
                        throw new UserException(String.format("模型【%s】的父模型【%s】信息未正常加载，请检查数据源", model_id, parents));
                    }
                    String parent_name = parent_model.getName();
                    modelMeta.setParents(Collections.singletonList(parent_name));
                    // Inherited properties are copied from the already registered parent so the
                    // expression ordering below sees the whole chain, not just this model's own
                    // rows.
                    allProperties = parent_model.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
                }
                modelMeta.setAttrs(model);
                modelMeta.setType(ModelTypeEnum.Memory);
                modelMeta.setIsAbstract(Bool.True);
                // The App argument is set before each registration, since registration reads it
                // from the meta.
                rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
                // Registration order matters: base meta, memory model and memory base meta must
                // all exist before the model can be looked up again by id further down.
                rs.getMeta().registerBaseMeta(modelMeta);
                rs.getMeta().registerMemoryModel(modelMeta);
                rs.getMeta().registerMemoryBaseMeta(modelMeta);
                // The model's own rows are matched by stored model_id and numbered before their
                // PropertyMeta is built, so the serial number ends up in the registered
                // attributes.
                List<Map<String, Object>> current_properties = properties.stream().filter(p -> model_id.equals(p.get("model_id"))).collect(Collectors.toList());
                numberProperties(rs, modelMeta.getName(), current_properties);
                current_properties.forEach(p -> {
                    PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(p);
                    propertyMeta.setAttrs(p);
                    propertyMeta.setModel(modelMeta);
                    propertyMeta.setParentPath(modelMeta.getId());
                    rs.getMeta().registerBaseMeta(propertyMeta);
                });
                allProperties.addAll(current_properties);
                List<Map<String, Object>> finalAllProperties = allProperties;
                // For each property, exp_paths lists the properties it depends on in computed
                // order; the attrs are written back only when that list is non-empty.
                allProperties.forEach(p -> {
                    // Both inherited and own properties are cached under this model's id, mapping
                    // custom_property_id to serial_number.
                    CacheManager.PropertyCache.putProperty(model_id, MapUtils.getString(p, "custom_property_id"), MapUtils.getString(p, "serial_number"));
                    // The model is looked up again after registration because the engine copy, not
                    // the local modelMeta, holds the registered PropertyMeta objects.
                    ModelMeta modelMeta1 = ModelUtil.getModelById(rs, model_id);
                    assert modelMeta1 != null;
                    PropertyMeta propertyMeta = modelMeta1.getProperty(MapUtils.getString(p, "name"));
                    List<String> exp_paths = PropertyUtil.getOrderedProperties(finalAllProperties, MapUtils.getString(p, "custom_property_id"), MapUtils.getString(p, "name"));
                    if (CollectionUtils.isNotEmpty(exp_paths)) {
                        p.put("exp_paths", exp_paths);
                        propertyMeta.setAttrs(p);
                    }
                });

            }
            // Counts models, not properties.
            return models.size();
        } catch (Exception ex) {
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "物模型初始化失败：" + ex);
            throw new UserException("物模型初始化失败：" + ex);
        }
    }

    /**
     * Same as initModelsById with no id: every enabled model is loaded.
     */
    public Integer initModels(RecordSet rs) {
        return initModelsById(rs, null);
    }

    /**
     * Counts ancestor steps only while the parent is itself among the loaded models; the size
     * limit ends the walk on a cycle. Example: {A: device_model, B: A, C: B} with device_model not
     * loaded gives A 0, B 1 and C 2.
     */
    private static int depthOf(Map<String, String> parentOf, String id) {
        int depth = 0;
        for (String p = parentOf.get(id); p != null && parentOf.containsKey(p) && depth < parentOf.size(); p = parentOf.get(p)) {
            depth++;
        }
        return depth;
    }

    /**
     * 为模型尚无序号的属性编号并存入属性行：接着模型、其父模型与子模型属性中的最大序号递增，都没有序号时从10001起
     */
    public void numberProperties(RecordSet rs, String modelName, List<Map<String, Object>> valuesList) {
        // A missing serial_number or 0 counts as unnumbered; if every row has a number, nothing is
        // read or written.
        List<Map<String, Object>> unnumbered = valuesList.stream().filter(p -> MapUtils.getIntValue(p, "serial_number", 0) == 0).collect(Collectors.toList());
        if (unnumbered.isEmpty()) return;
        // the model, its parents (registered before it) and its children, these from the model rows: at start the children are registered after the model
        RecordSet models = rs.getMeta().get("iiot_thing_model");
        // The model is found by its engine name, so it must be registered before this call;
        // initModelsById registers it first.
        String modelId = DataUtil2.transFinalId2OriginalId(rs.getMeta().get(modelName).getModel().getId());
        Set<String> family = new HashSet<>(ModelUtil.getParentIds(rs, modelId));
        family.add(modelId);
        // Walks down from the model through stored rows level by level, adding each new level to
        // family after every search. Ids already in family are dropped, so a revisited id ends the
        // walk.
        for (List<String> level = Collections.singletonList(modelId); !level.isEmpty(); family.addAll(level)) {
            level = models.search(Filter.in("parents", level), Collections.singletonList("id"), 100000000, 0, null).stream()
                    .map(m -> MapUtils.getString(m, "id")).filter(id -> !family.contains(id)).collect(Collectors.toList());
        }
        List<Map<String, Object>> familyProperties = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original",
                Filter.in("model_id", new ArrayList<>(family)), Collections.singletonList("serial_number"), 100000000, null, null);
        int currentMaxSerialNumber = Stream.concat(valuesList.stream(), familyProperties.stream())
                .mapToInt(p -> MapUtils.getIntValue(p, "serial_number", 0)).max().orElse(0);
        // Example: a highest number of 10012 and three unnumbered rows gives 10013, 10014 and
        // 10015; with no numbers at all they become 10001 to 10003.
        if (currentMaxSerialNumber == 0) currentMaxSerialNumber = 10000;
        List<Map<String, Object>> updatePropertyValuesList = new ArrayList<>();
        for (Map<String, Object> propertyValues : unnumbered) {
            propertyValues.put("serial_number", ++currentMaxSerialNumber);
            // Map.of rejects null values, so every unnumbered row must carry an id. The in-memory
            // map is updated as well, which lets the caller register it with its number.
            updatePropertyValuesList.add(new HashMap<>(Map.of("id", propertyValues.get("id"), "serial_number", currentMaxSerialNumber)));
        }
        rs.getMeta().get("iiot_thing_property").batchUpdate(updatePropertyValuesList);
    }

    public Integer initServices(RecordSet rs) {
        return initModelsById(rs, null);
    }

    /**
     * Registers each map as an abstract in-memory model under its parent's engine name; a parent
     * that is not loaded makes requireNonNull throw. Only the model is registered, without its own
     * property metas.
     */
    public void registerModelToEngine(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values : valuesList) {
            // Converted from a copy, so the caller's map is not touched when the meta takes its
            // attributes.
            Map<String, Object> temp = new HashMap<>(values);
            String parent_name = Objects.requireNonNull(ModelUtil.getModelById(rs, MapUtils.getString(values, "parents"))).getName();
            ModelMeta modelMeta = DataUtil2.transMap2ModelMeta(temp);
            modelMeta.setParents(Collections.singletonList(parent_name));
            modelMeta.setAttrs(temp);
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);
            rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
            rs.getMeta().registerBaseMeta(modelMeta);
            rs.getMeta().registerMemoryModel(modelMeta);
            rs.getMeta().registerMemoryBaseMeta(modelMeta);
            // the tags it inherits are found by number at once, as the start caches them (its own come with their registration)
            rs.getMeta().get(parent_name).getModel().getProperties().stream().map(BaseMeta::getAttrs).filter(p -> p.get("custom_property_id") != null)
                    .forEach(p -> CacheManager.PropertyCache.putProperty(MapUtils.getString(values, "id"), MapUtils.getString(p, "custom_property_id"), MapUtils.getString(p, "serial_number")));
        }
    }

    /**
     * The service is attached to the loaded model and runs the stored program content as a script;
     * a missing program only logs a warning.
     */
    public void registerServiceToEngine(RecordSet rs, String model_id, String program_id, String order_name) {
        String serviceName = order_name;
        // The model must be loaded, because its name is used for the service id and the service is
        // added to it.
        ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
        List<Map<String, Object>> programMapList = rs.getMeta().get("iiot_program_user_program").search(Filter.equal("id", program_id), Arrays.asList("content"), 1, 0, "");
        if (Objects.isNull(programMapList) || programMapList.isEmpty()) {
            logger.warn("模型服务同步-->未找到用户编程相关信息，ID：" + program_id);
            return;
        }
        String script = (String) programMapList.get(0).get("content");
        ServiceMeta serviceMeta = new ServiceMeta();
        // The id is made of app name, model name and service name, followed by "@Service:master".
        serviceMeta.setId(String.format("%s.%s.%s@Service:master", ThingConstant.CURRENT_APP_NAME, modelMeta.getName(), serviceName));
        serviceMeta.setName(serviceName);
        serviceMeta.setDisplayName(serviceName);
        serviceMeta.setModel(modelMeta);
        serviceMeta.setScript(Bool.True);
        serviceMeta.setScript(script);
        modelMeta.addService(serviceMeta);
    }

    /**
     * Rebuilds the engine model from the new values but keeps services, properties, removed
     * services, display property and children from the current engine copy, then recomputes
     * property references.
     */
    public void updateModelToEngine(RecordSet rs, Map<String, Object> values) {
        // Built from a copy of values, while the attributes are then set from values itself.
        ModelMeta modelMeta = DataUtil2.transMap2ModelMeta(new HashMap<String, Object>(values));
        if (values.containsKey("parents")) {
            String parent_name = Objects.requireNonNull(ModelUtil.getModelById(rs, MapUtils.getString(values, "parents"))).getName();
            modelMeta.setParents(Collections.singletonList(parent_name));
        } else {
            // Without a new parent, the parent list of the model currently in the engine is kept.
            modelMeta.setParents(Objects.requireNonNull(ModelUtil.getModelById(rs, MapUtils.getString(values, "id"))).getParents());
        }

        modelMeta.setAttrs(values);
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);
        // The original engine model supplies services, properties, display property and children,
        // so rebuilding from a values map loses none of them.
        ModelMeta originModel = ModelUtil.getOriginalModelById(rs, MapUtils.getString(values, "id"));
        modelMeta.setServices(originModel.getServicesMap());
        modelMeta.setProperties(originModel.getPropertiesMap());
        modelMeta.setRemoveServices(originModel.getRemoveServices());
        modelMeta.setDisplayPropertyName(originModel.getDisplayPropertyName());
        modelMeta.setSons(originModel.getSons());

        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(modelMeta);
        rs.getMeta().registerMemoryModel(modelMeta);
        rs.getMeta().registerMemoryBaseMeta(modelMeta);

        List<Map<String, Object>> allProperties = modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        // References are recomputed by the property model over every property the rebuilt model
        // carries.
        rs.getMeta().get("iiot_thing_property").call("computeReferences", modelMeta, allProperties);
    }

    public void removeModelFromEngine(RecordSet rs, Set<String> modelIds) {
        // Set once before the loop, since every removal reads the same App argument.
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        for (String modelId : modelIds) {
            // Engine ids differ from stored ids, so each id is converted to its final form before
            // removal.
            rs.getMeta().removeBaseMeta(DataUtil2.transOriginalId2FinalId(modelId));
        }
    }

    @SDK.MethodService(description = "获取已注入引擎的模型属性信息")
    public List<Map<String, Object>> getModelProperties(RecordSet rs, String modelId) {
        // The model must be loaded; each property is returned as its attribute map.
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        assert modelMeta != null;
        return modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
    }

    @SDK.MethodService(name = "alarmAuth", description = "报警", auth = "alarmAuth")
    public Object getAlarmAuth(RecordSet rs) {
        // Always returns true.
        return true;
    }

    @SDK.MethodService(description = "修复物模型历史分类字段数据")
    public void repair_catagory_data(RecordSet rs) {
        // Old category values held a single id; they are rewritten as the path from the root down
        // to that category, e.g. child c under b under a becomes [[a, b, c]].
        List<Map<String, Object>> modelList = rs.search(null, Arrays.asList("category"), 100000, 0, "");
        List<Map<String, Object>> cateList = rs.getMeta().get("iiot_category").search(null, Arrays.asList("parent_id"), 100000, 0, "");
        for (Map<String, Object> modelMap : modelList) {
            String cateId = (String) modelMap.get("category");
            // Blank or unknown categories fall back to iiot_category_all; values already starting
            // with "[" are treated as converted.
            if (cateId == null || StringUtils.isBlank(cateId)) {
                List result = new ArrayList();
                result.add(new ArrayList(Collections.singleton("iiot_category_all")));
                // 更新分类
                rs.browse(((String) modelMap.get("id"))).callSuper(ThingModel.class, "update", new HashMap<String, Object>() {{
                    put("category", result);
                }});
                continue;
            }
            if (cateId.startsWith("[")) continue;
            boolean exists = cateList.stream().anyMatch(u -> u.get("id").equals(cateId));
            if (!exists) {
                List result = new ArrayList();
                result.add(new ArrayList(Collections.singleton("iiot_category_all")));
                // 更新分类
                rs.browse(((String) modelMap.get("id"))).callSuper(ThingModel.class, "update", new HashMap<String, Object>() {{
                    put("category", result);
                }});
                continue;
            }
            List<String> cates = new ArrayList<>();
            List<List<String>> cateResult = new ArrayList<>();
            String currentId = cateId;
            Boolean finish = false;
            while (!finish) {
                cates.add(currentId);
                String finalCurrentId = currentId;
                // Finds the parent of the current category in the preloaded list; a missing or
                // blank parent marks the root and ends the walk.
                String parent_id = (String) cateList.stream().filter(map -> map.get("parent_id") != null && finalCurrentId.equals(map.get("id"))).map(map -> map.get("parent_id")).findFirst().orElse(null);
                if (StringUtils.isNotBlank(parent_id)) {
                    currentId = parent_id;
                    continue;
                }
                finish = true;
                // Ids were gathered from the leaf upward, so reversing puts the root first.
                Collections.reverse(cates);
                cateResult.add(cates);
                // 更新分类
                rs.browse(((String) modelMap.get("id"))).callSuper(ThingModel.class, "update", new HashMap<String, Object>() {{
                    put("category", cateResult);
                }});
            }
        }
    }

    private void checkParentId(RecordSet rs, Map<String, Object> values) throws UserException {
        // Used only for models not in the engine; compares against the stored parent and name.
        String parentId = rs.getStr("parents");
        // A change is allowed when either side is a system model; otherwise the new parent must
        // equal the stored one.
        if (values.containsKey("parents") && !SysModelEnums.isSystemModel(parentId) && !SysModelEnums.isSystemModel(values.get("parents").toString()) && !parentId.equals(values.get("parents"))) {
            throw new UserException("禁止修改父模型");
        }
        String name = rs.getStr("name");
        // The stored name must not be null here, since equals is called on it.
        if (values.containsKey("name") && !name.equals(values.get("name"))) {
            throw new UserException("禁止修改模型名称");
        }

    }

    /**
     * One entry per argument in the service's spec; name and display name are both the argument
     * key.
     */
    private List<MethodParamter> getParamterDescs(ServiceMeta service, ModelMeta modelMeta) {
        Map<String, ApiSpec> params = service.getArgsSpec(modelMeta);
        List<MethodParamter> result = new ArrayList<>();
        for (Map.Entry<String, ApiSpec> param : params.entrySet()) {
            result.add(new MethodParamter() {{
                name = param.getKey();
                display_name = param.getKey();
                dataType = param.getValue().getType();
                description = param.getValue().getDescription();
            }});
        }
        return result;
    }

    private void transferFilterParents(Filter filter) {
        if (filter == null) return;
        // Only top-level conditions are inspected; nested filters are left unchanged.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) continue;
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = (String) child.field;
            // Example: ["parents", "=", "thing_model"] becomes ["parents", "in", system roots
            // other than thing_model], changed in place on the caller's filter.
            if ("parents".equals(field) && "thing_model".equals(child.value)) {
                child.setOp("in");
                List<String> sysModel = SysModelEnums.getSysModelExcludeThing();
                child.setValue(sysModel);
            }
        }
    }

    @SDK.MethodService
    public Set<String> getAllChildrenModelIds(RecordSet recordSet, String modelName) {
        ModelMeta modelMeta = recordSet.getMeta().get(modelName).getModel();
        Set<String> result = new HashSet<>();
        if (modelMeta == null) {
            return result;
        }
        // Depth-first walk over engine metadata. The result holds ids in original form and
        // includes the starting model itself.
        Deque<String> stack = new ArrayDeque<>();
        result.add(DataUtil2.transFinalId2OriginalId(modelMeta.getId()));
        stack.push(modelName);
        while (!stack.isEmpty()) {
            // Children are pushed by name and resolved again through the meta on the next pop.
            ModelMeta current = recordSet.getMeta().get(stack.pop()).getModel();
            if (current != null) {
                Optional.ofNullable(current.getSons()).ifPresent((sons) -> {
                    for (ModelMeta son : sons) {
                        result.add(DataUtil2.transFinalId2OriginalId(son.getId()));
                        stack.push(son.getName());
                    }
                });
            }
        }
        return result;
    }
}
