/*
 * Defines the thing model business record: rows form an inheritance tree through the
 * self-referencing parents field, own property and order rows, and hold connection, certification
 * and timing settings. The create, update and delete overrides validate input, hand off to the
 * framework through callSuper, flush and commit. Only after that do they publish an add, update or
 * delete message with the affected ids on the iiot:queue:data:model channel through
 * ThingConstant.Rs.RS_REDIS. Copying reuses create, enabling and disabling go through the record
 * set's update, and temporary storage calls the framework directly. Lookups, searches and counts
 * rewrite their filters around the system models from SysModelEnums, and a static protocol type
 * list is shared by every call in the process.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.iiot.apps.thing.model.order.ThingOrder;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the model as iiot_thing_model under iiot_factory_scope, listing newest records first
 * by descending id and displaying each record by its name.
 */
@SDK.Model(
        name = "iiot_thing_model",
        parent = "iiot_factory_scope",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "物模型",
        displayFormat = "{name}",
        orderBy = "id desc"
)
public class ThingModel extends Model {

    /**
     * Used only by thingModelCopy, to log a failing afterCopy hook without aborting the copy.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingModel.class);

    /**
     * Loaded once at class initialisation and shared by every caller; addProtocolType and
     * removeProtocolType change it in place, so later getProtocolTypeList calls in the same
     * process see their changes.
     */
    private static final List<Map<String, Object>> protocolTypeList = DefaultValueUtils.getDefaultProtocolTypeList();
    /**
     * Create also fills in MQTT itself when the key is missing from a values map.
     */
    static Property protocol_type = Property.String().displayName("协议类型").isRequired().defaultValue("MQTT").isDbIndex();
    /**
     * Besides the unique flag, create rejects a name already registered in the meta or found on a
     * stored row, and update and checkParentId refuse any change to it.
     */
    static Property name = Property.String().displayName("模型名称").length(128).tooltips("请输入模型名称").isRequired().validationType("english_chinese").isUnique().isDisplayForModel().isDbIndex();
    /**
     * Code 3 is the only one checked in code: a thing_model parent is redirected to the system
     * SMDC model for it and to the system device model for every other code; update refuses to
     * change the type of a registered model.
     */
    static Property model_type = Property.Enum().displayName("模型类型").isRequired().values(new LinkedHashMap<String, String>() {
        {
            put("1", "设备");
            put("2", "网关");
            put("3", "SMDC");
            put("4", "工厂模型");
        }
    }).defaultValue("1").isDbIndex();
    /**
     * Self reference forming the inheritance tree; create, update and temporary_storage reject a
     * parent with five or more ancestors outside the system models.
     */
    static Property parents = Property.ManyToOne("iiot_thing_model").displayName("继承于").isRequired().isDbIndex();

    /**
     * Not stored; only read to name the parent in the missing-parent error, falling back to the
     * raw parents id when blank.
     */
    static Property parents_name = Property.String().displayName("继承于模型名称").isStore(Bool.False);

    /**
     * Deleting a model cascades to its property rows, and delete additionally calls deleteOrigin
     * on any that remain.
     */
    static Property property_ids = Property.OneToMany("iiot_thing_property", "model_id").displayName("属性").onDelete("cascade");
    static Property order_ids = Property.OneToMany("iiot_thing_order", "model_id").displayName("指令").onDelete("cascade");

    /**
     * Create and update cap the list at 20 entries.
     */
    static Property category = Property.List().displayName("分类").tooltips("请选择分类").length(2048).isRequired();

    static Property manufactor = Property.String().displayName("厂商").tooltips("请输入厂商").length(128);

    static Property model_number = Property.String().displayName("型号").tooltips("请输入型号").length(128);

    static Property firmware_version = Property.String().displayName("固件版本号").tooltips("请输入固件版本号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");

    static Property hardware_version = Property.String().displayName("硬件版本号").tooltips("请输入硬件版本号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");

    /**
     * Comma separated text; create and update reject more than 20 pieces after splitting on
     * commas.
     */
    static Property labels = Property.String().displayName("标签");

    static Property description = Property.String().displayName("描述").tooltips("请输入描述").length(500);

    /**
     * The string codes "1" and "0" are compared directly by update when choosing its message and
     * by startUsing and stopUsing.
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {
        {
            put("1", "启用");
            put("0", "停用");
        }
    }).defaultValue("1");

    /**
     * Set to true by temporary_storage and cleared again by startUsing.
     */
    static Property is_temporary_storage = Property.Boolean().displayName("是否暂存状态").defaultValue(false);

    /**
     * The create and update overrides also require the raw value to pass StringUtils.isNumeric, so
     * a negative sign or a decimal point is rejected by them whatever the range.
     */
    static Property offline_monitor = Property.Integer().displayName("离线监测周期（秒）").defaultValue(300).minValue(60).maxValue(3600).tooltips("请输入离线监测周期").isRequired();

    static Property report_time_unit = Property.Enum().displayName("工况生产时间最小单位（秒/毫秒）").tooltips("请选择工况生产时间最小单位").values(new LinkedHashMap<String, String>() {
        {
            put("second", "秒");
            put("millisecond", "毫秒");
        }
    }).defaultValue("millisecond").isRequired();

    /**
     * Code 1 makes valid_work_time_hour mandatory in create and update; on create, any other code
     * clears that hour value.
     */
    static Property report_time_config = Property.Enum().displayName("工况基准时间设置").tooltips("请选择工况基准时间").values(new LinkedHashMap<String, String>() {
        {
            put("1", "默认为生产时间（若无生产时间则由入云时间补充）");
            put("2", "默认为入云时间");
        }
    }).defaultValue("1").isRequired();

    /**
     * The upper bound of 8760 hours equals 365 days of 24 hours.
     */
    static Property valid_work_time_hour = Property.Double().displayName("有效工况时间范围（小时）").tooltips("请输入有效工况时间范围").minValue(1).maxValue(8760).defaultValue(24);

    /**
     * When true, create copies the record's id (given or generated) into certification, and update
     * copies the existing record id.
     */
    static Property use_id_for_certification = Property.Boolean().displayName("自动使用模型ID作为认证标识").defaultValue(false);

    /**
     * Four to 64 word characters or hyphens; findByCertificationAndAuthKey matches it exactly
     * together with auth_key.
     */
    static Property certification = Property.String().displayName("模型认证标识").tooltips("请输入模型认证标识").validationType("[\\w-]{4,64}").isUnique();

    /**
     * Flagged as a password field; 12 to 64 characters drawn from word characters and the symbols
     * @#$%^&*-.
     */
    static Property auth_key = Property.String().password().displayName("模型认证密钥").tooltips("请输入模型认证密钥").validationType("[\\w@#$%^&*-]{12,64}");

    static Property data_format = Property.Enum().displayName("数据格式").tooltips("请选择数据格式").values(new LinkedHashMap<String, String>() {
        {
            put("Json", "JSON");
            put("Binary", "二进制码流");
        }
    }).defaultValue("Json");

    /**
     * Not stored on the model row itself.
     */
    static Property aggregation_rule = Property.OneToMany("iiot_aggregation_rule", "model_id").displayName("聚合规则").isStore(Bool.False);

    /**
     * Validates every values map before a single framework create for the whole list, so one bad
     * map fails the batch before anything is written. Each map needs no properties, a name unused
     * in the meta and among stored rows, an existing parent within the depth limit, a numeric
     * offline_monitor and at most 20 categories and labels. Missing id, protocol_type and
     * data_format are filled in. Example: two maps given ids 11 and 12 publish add|11,12 after the
     * commit.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("valuesList元素数量必须为1");
        }

        for (Map<String, Object> values : valuesList) {
            // Any non-empty property list is refused; properties are created separately against
            // the new model's id, as thingModelCopy does.
            if (values.get("property_ids") != null && CollectionUtils.isNotEmpty((List<Map<String, Object>>) values.get("property_ids"))) {
                throw new AppException("请先添加物模型，再添加物模型的属性");
            }

            String name = (String) values.get("name");
            // A model already registered in the meta under this name counts as a clash even when
            // no stored row carries it.
            if (rs.getMeta().get(name).getModel() != null) {
                throw new AppException(String.format("模型名称【%s】重复", name));
            }

            // Stored rows are checked as well, which also catches names held by rows written
            // through temporary_storage.
            RecordSet existsDb = rs.getMeta().get("iiot_thing_model").find(Filter.equal("name", name), 1, 0, "");
            if (!Objects.isNull(existsDb) && existsDb.any()) {
                throw new AppException(String.format("暂存状态模型名称【%s】重复", name));
            }

            // A missing report_time_config counts as 1, so the hour range is required by default.
            String report_time_config = MapUtils.getString(values, "report_time_config", "1");
            if ("1".equals(report_time_config)) {
                if (values.get("valid_work_time_hour") == null) {
                    throw new AppException("有效工况时间范围不能为空");
                }
            } else {
                //不允许设置有效工况时间，把工况时间设为空
                values.put("valid_work_time_hour", null);
            }

            //未传入id时生成模型ID
            String id = IdGenerator.nextId();
            // An id is generated on every pass but used only when the map has no id or a blank
            // one; a supplied id is kept.
            if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id", ""))) {
                values.put("id", id);

            }
            //如果使用模型ID作为认证标识，那么直接将模型ID作为认证标识
            if (values.containsKey("use_id_for_certification") && MapUtils.getBoolean(values, "use_id_for_certification", false) == true) {
                // Runs after the id fill-in, so a generated id is the one copied into
                // certification.
                values.put("certification", MapUtils.getString(values, "id"));
            }

            // The raw parents value drives the existence and depth checks; the thing_model
            // redirect further down changes only what is stored.
            String parent_id = MapUtils.getString(values, "parents");
            ModelMeta modelMeta = ModelUtil.getModelById(rs, parent_id);
            if (modelMeta == null) {
                String parentName = MapUtils.getString(values, "parents_name");
                if (StringUtils.isBlank(parentName)) {
                    parentName = parent_id;
                }
                throw new AppException(String.format("找不到模型%s", parentName));
            }
            // After system model ids are removed from the ids ModelUtil.getParentIds gives for the
            // parent, a count of four still passes and five is rejected.
            List<String> parentIds = ModelUtil.getParentIds(rs, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();

            parentIds.removeAll(systemModelIds);
            if (parentIds.size() >= 5) {
                throw new AppException("物模型继承不能超过6层");
            }

            // MapUtils.getString yields null for an absent key and StringUtils.isNumeric(null) is
            // false, so offline_monitor is mandatory here; "300" passes while "300.0" or "-1"
            // fails.
            String offlineMonitor = MapUtils.getString(values, "offline_monitor");
            if (!StringUtils.isNumeric(offlineMonitor)) {
                throw new AppException("\"离线检测周期\"必须是整数");
            }

            // thing_model is a placeholder parent; the stored parent becomes the system SMDC model
            // for model_type 3 and the system device model otherwise.
            if ("thing_model".equals(parent_id)) {
                String modelType = MapUtils.getString(values, "model_type");
                if ("3".equals(modelType)) {
                    values.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                } else {
                    values.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
                }
            }

            List<String> cateList = (List<String>) values.get("category");
            if (!Objects.isNull(cateList)) {
                if (cateList.size() > 20) throw new AppException("物模型分类最多可以选择20个分类，请检查");
            }

            // Example: "a,b,,c" splits into four pieces, while trailing commas add nothing because
            // String.split drops trailing empty strings.
            if (values.containsKey("labels") && StringUtils.isNotBlank((String) values.get("labels"))) {
                String[] labelsList = values.get("labels").toString().split(",");

                if (labelsList.length > 20) throw new AppException("【标签】最多可以选择20个，请检查");
            }

            // Map.putIfAbsent also replaces a key mapped to null, so both a missing and a null
            // protocol type become MQTT.
            values.putIfAbsent("protocol_type", "MQTT");

            values.putIfAbsent("data_format", "Json");
        }
        RecordSet result = (RecordSet) rs.callSuper(ThingModel.class, "create", new Object[]{valuesList});
        // Flushing and committing before publishing means the ids in the message refer to rows
        // that are already committed.
        rs.getMeta().flush();
        rs.getMeta().commit();

        // The message has the form add|id1,id2, with the created ids joined by commas.
        String idStr = StringUtils.join(result.getIds(), ",");
        String message = String.format("add|%s", idStr);
        ThingConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:model", message});
        return result;
    }

    /**
     * Refuses the whole delete if any selected model registered in the meta still has a child
     * model or a mounted entity; one sample of each is fetched only for the error text. Ids of
     * registered models are collected for the delete message, while unregistered ones are deleted
     * without a message. After the framework delete is committed, remaining property rows of the
     * selected ids are passed to deleteOrigin and committed separately.
     */
    public boolean delete(RecordSet rs) {
        RecordSet thing_entity_rs = rs.getMeta().get("iiot_thing_entity");
        List<String> notTempStorageOrStop = new ArrayList<>();
        for (RecordSet r : rs) {

            // Only records that resolve to a registered model are checked for children and
            // entities and announced afterwards.
            ModelMeta modelMeta = ModelUtil.getModelById(r, r.getId());
            if (modelMeta != null) {
                // The search runs over all thing models by parents, so deleting a parent together
                // with its child in one call is still refused.
                RecordSet sonsCheck = rs.find(Filter.equal("parents", r.getId()), 1, 0, "");
                //该模型已继承
                if (sonsCheck != null && sonsCheck.any()) {
                    throw new AppException(String.format("删除失败，因物模型已被继承:示例子模型：【%s】", sonsCheck.getStr("name")));
                }

                RecordSet entityCheck = thing_entity_rs.find(Filter.equal("model_id", r.getId()), 1, 0, "");
                //该模型已挂载物实体
                if (entityCheck != null && entityCheck.any()) {
                    throw new AppException(String.format("删除失败，因该物模型已挂载物实体:示例实体：【%s】", entityCheck.getStr("name")));
                }

                notTempStorageOrStop.add(r.getId());
            }
        }

        boolean result = (boolean) rs.callSuper(ThingModel.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();

        // Up to 1000000 property rows of the selected ids are fetched and removed through
        // deleteOrigin, in addition to the cascade declared on property_ids.
        RecordSet propertyRs = rs.getMeta().get("iiot_thing_property").find(Filter.in("model_id", Arrays.asList(rs.getIds())), 1000000, 0, null);
        if (propertyRs != null && propertyRs.any()) {
            propertyRs.call("deleteOrigin", new Object[]{});
            propertyRs.getMeta().flush();
            propertyRs.getMeta().commit();
        }

        // Nothing is published when none of the selected records was registered in the meta.
        if (CollectionUtils.isNotEmpty(notTempStorageOrStop)) {
            String idStr = StringUtils.join(notTempStorageOrStop, ",");
            String message = String.format("delete|%s", idStr);
            ThingConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:model", message});
        }

        return result;
    }

    /**
     * Validates the change, compares it with the stored row and, for a registered model, with the
     * meta, then updates, commits and publishes. Property commands may only reference this model's
     * own properties, and parents, name and model_type are fixed once registered. The message is
     * add for an unregistered model with is_enable "1", delete for a registered one with is_enable
     * "0", update for any other registered case, and nothing otherwise.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Uses rs.getId(), so the property ownership check works on a single record; up to 1000000
        // properties are loaded.
        RecordSet property_ids = rs.getMeta().get("iiot_thing_property").find(Filter.equal("model_id", rs.getId()), 1000000, 0, "");
        if (values.get("property_ids") != null) {

            List<List<Object>> arrays = (List<List<Object>>) values.get("property_ids");
            for (List<Object> propertyArr : arrays) {
                // In each property command only the first String element is checked, and it must
                // be one of this model's own property ids; a command without any String element
                // passes.
                propertyArr.stream().filter(s -> s instanceof String).findFirst().ifPresent(o1 -> {
                    if (!Arrays.stream(property_ids.getIds()).anyMatch(p -> p.equals(o1))) {
                        throw new AppException("禁止修改或删除父模型的属性");
                    }
                });
            }
        }

        // Unlike create, a missing offline_monitor is allowed; only a supplied value must be
        // numeric.
        if (values.containsKey("offline_monitor")) {
            String offlineMonitor = MapUtils.getString(values, "offline_monitor");
            if (!StringUtils.isNumeric(offlineMonitor)) {
                throw new AppException("\"离线检测周期\"必须是整数");
            }
        }

        // Only an explicit 1 requires the hour range; unlike create, other codes leave
        // valid_work_time_hour untouched.
        String report_time_config = (String) values.get("report_time_config");
        if ("1".equals(report_time_config)) {
            if (values.get("valid_work_time_hour") == null) {
                throw new AppException("有效工况时间范围不能为空");
            }
        }

        if (values.containsKey("parents")) {
            String parent_id = MapUtils.getString(values, "parents");
            // Compares against SYS_THING_MODEL's id, whereas create and temporary_storage compare
            // against the literal thing_model.
            if (SysModelEnums.SYS_THING_MODEL.getId().equals(parent_id)) {
                String modelType = MapUtils.getString(values, "model_type");
                if ("3".equals(modelType)) {
                    values.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                } else {
                    values.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
                }
            }
            // The depth check uses the parent id as received, before the redirect above.
            List<String> parentIds = ModelUtil.getParentIds(rs, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();

            parentIds.removeAll(systemModelIds);
            if (parentIds.size() >= 5) {
                throw new AppException("物模型继承不能超过6层");
            }
        }
        if (values.containsKey("category") && values.get("category") instanceof List) {
            List<String> cateList = (List<String>) values.get("category");
            if (!Objects.isNull(cateList)) {
                if (cateList.size() > 20) throw new AppException("物模型分类最多可以选择20个分类，请检查");
            }
        }
        //如果使用模型ID作为认证标识，将模型ID直接作为认证标识
        if (values.containsKey("use_id_for_certification") && MapUtils.getBoolean(values, "use_id_for_certification", false) == true) {
            values.put("certification", rs.getId());
        }

        if (values.containsKey("labels") && StringUtils.isNotBlank((String) values.get("labels"))) {
            String[] labelsList = values.get("labels").toString().split(",");
            if (labelsList.length > 20) throw new AppException("【标签】最多可以选择20个，请检查");
        }

        ModelMeta model = ModelUtil.getModelById(rs, rs.getId());
        boolean needRegisterToMeta = false;
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<String> properties = Arrays.asList("model_type", "parents");
        // Reads the stored model_type and parents for the comparisons below; modelList.get(0)
        // needs the record to exist.
        List<Map<String, Object>> modelList = rs.search(Filter.equal("id", rs.getId()), properties, 1, 0, null);

        Map<String, Object> oldModelData = modelList.get(0);

        // Compared after the thing_model redirect, so sending the placeholder passes only when the
        // stored parent is the matching system model.
        if (values.get("parents") != null && !values.get("parents").equals(oldModelData.get("parents"))) {
            throw new AppException("【继承于】不允许修改");
        }

        // An unregistered model is checked against its stored row by checkParentId; a registered
        // one against the meta, whose first parent name is resolved to an original id through
        // DataUtil2.
        if (model == null) {
            checkParentId(rs, values);
        } else {
            String parent_name = (String) model.getParents().get(0);
            String originalParentId = DataUtil2.transFinalId2OriginalId(rs.getMeta().get(parent_name).getModel().getId());

            if (values.containsKey("parents")) {
                String newParentId = MapUtils.getString(values, "parents");
                // A parent change is refused here only when the old and new parents are both
                // non-system models and differ.
                if (newParentId != null && !SysModelEnums.isSystemModel(newParentId) && !SysModelEnums.isSystemModel(originalParentId) && !newParentId.equals(originalParentId)) {
                    throw new AppException("禁止修改父模型");
                }
            }

            if (values.containsKey("name")) {
                String name = model.getName();
                String newName = MapUtils.getString(values, "name");
                if (newName != null && !newName.equals(name)) {
                    throw new AppException("禁止修改模型名称");
                }
            }

            // model_type may be resent unchanged but not altered for a registered model.
            String newModelType = MapUtils.getString(values,"model_type");
            if (newModelType!=null&&!newModelType.equals(oldModelData.get("model_type"))){
                throw new AppException("禁止修改模型类型");
            }

            needRegisterToMeta = true;
        }

        RecordSet result = (RecordSet) rs.callSuper(ThingModel.class, "update", new Object[]{values});
        rs.getMeta().flush();
        rs.getMeta().commit();
        String idStr = StringUtils.join(rs.getIds(), ",");

        // Example: a registered model updated with is_enable "0" publishes delete|id; an
        // unregistered one updated without is_enable "1" publishes nothing.
        String message = null;
        if (model == null) {
            if ("1".equals(values.get("is_enable"))) {
                message = String.format("add|%s", idStr);
            }
        } else {
            if ("0".equals(values.get("is_enable"))) {
                message = String.format("delete|%s", idStr);
            } else {
                message = String.format("update|%s", idStr);
            }
        }

        if (StringUtils.isNotBlank(message)) {
            ThingConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:model", message});
        }

        return result;
    }

    @SDK.MethodService(description = "物模型复制")
    public RecordSet thingModelCopy(RecordSet rs, String name, Object category) {
        if (Objects.isNull(rs) || rs.size() != 1) throw new AppException("请选择要复制的模型，仅能选择一个");
        if (StringUtils.isBlank(name)) throw new AppException("模型名称不能为空");
        // Trimmed before create's name checks, so " Pump " clashes with an existing "Pump".
        name = name.trim();

        String model_id = rs.getId();
        List<Map<String, Object>> mapList = rs.search(Filter.equal("id", model_id), Arrays.asList("*"), 1, 0, "");
        if (Objects.isNull(mapList) || mapList.isEmpty()) throw new AppException("未找到模型信息");

        Map<String, Object> modelMap = mapList.get(0);
        modelMap.put("name", name);
        modelMap.put("category", category);
        // Removing id makes create generate a new one; parents, certification and other fields are
        // copied as stored, except that use_id_for_certification set to true makes create replace
        // certification with the new id.
        modelMap.remove("id");

        RecordSet result = create(rs, mapList);
        String create_model_id = result.getId();

        List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").callSuper(ThingModel.class, "search", new Object[]{Filter.equal("model_id", model_id), Arrays.asList("*"), 10000, 0, "id"});
        if (!Objects.isNull(propertyMapList) && !propertyMapList.isEmpty()) {
            for (Map<String, Object> propertyMap : propertyMapList) {
                // Each copied row points at the new model and loses its id, so the create call
                // inserts new rows instead of touching the source's.
                propertyMap.put("model_id", create_model_id);
                propertyMap.remove("id");
            }
            rs.getMeta().get("iiot_thing_property").call("create", new Object[]{propertyMapList});
        }

        List<Map<String, Object>> orderMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_order").callSuper(ThingOrder.class, "search", new Object[]{Filter.equal("model_id", model_id), Arrays.asList("*"), 10000, 0, "id"});
        if (!Objects.isNull(orderMapList) && !orderMapList.isEmpty()) {
            for (Map<String, Object> orderMap : orderMapList) {
                orderMap.put("model_id", create_model_id);
                orderMap.remove("id");
            }
            rs.getMeta().get("iiot_thing_order").call("create", new Object[]{orderMapList});
        }

        try {
            // Dispatched through rs.call so a model overriding afterCopy can add follow-up work;
            // an exception is only logged and the copy is kept.
            rs.call("afterCopy", model_id, create_model_id);
        } catch (Exception ex) {
            logger.error("物模型复制-->执行复制后续逻辑失败：{}", ex.getMessage());
        }
        return result;
    }

    // 复制完成后的扩展点，默认不做处理
    public void afterCopy(RecordSet rs, String old_model_id, String new_model_id) {

    }

    /**
     * Every lookup on this model, including the one lookupExt makes, has the system model
     * exclusion appended to the caller's filter, which is changed in place.
     */
    public List<Map<String, Object>> lookup(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
        //过滤掉系统模型
        filter.and(Filter.notIn("id", SysModelEnums.getSysModelExcludeThing()));
        return (List<Map<String, Object>>) rs.callSuper(ThingModel.class, "lookup", new Object[]{filter, field, keyword, limit, offset, order});
    }

    @SDK.MethodService(description = "仅用于物模型的继承于的接口，剔除smdc_model、device_model的系统内置模型，只保留thing_model，目的是用作占位，并在前端显示“无”；剔除当前模型及其子模型")
    public List<Map<String, Object>> lookupExt(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
        // Without an id in the filter nothing is excluded beyond the lookup override's own rule.
        String modelId = (String) FilterParamsUtils.getParamsFromFilter(filter, "id");
        if (StringUtils.isNotBlank(modelId)) {
            Boolean hasChild = true;
            List<String> allModelIds = new ArrayList<>();
            allModelIds.add(modelId);

            List<String> parentIds = new ArrayList<>();
            parentIds.add(modelId);
            while (hasChild) {
                Filter filterByParents = Filter.equal("is_enable", "1").and(Filter.in("parents", parentIds));
                List<Map<String, Object>> models = rs.search(filterByParents, Arrays.asList("parents", "id"), 100000000, null, null);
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
            //设置排除条件
            filter.and(Filter.notIn("id", allModelIds));
        }
        //添加or条件，用作模型的占位，显示“无”
        filter.or(Filter.equal("id", SysModelEnums.SYS_THING_MODEL.getId()));
        // Goes through rs.call, so the lookup override above adds its exclusion as well.
        return (List<Map<String, Object>>) rs.call("lookup", new Object[]{filter, field, keyword, limit, offset, order});
    }

    @SDK.MethodService(name = "searchList", description = "查询模型", auth = "searchList")
    public List<Map<String, Object>> searchList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        transferFilterParents(filter);
        return rs.search(filter, properties, limit, offset, order);
    }

    @SDK.MethodService(name = "countList", description = "统计模型数量", auth = "countList")
    public long countList(RecordSet rs, Filter filter) {
        transferFilterParents(filter);
        return rs.count(filter);
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        Map result = new HashMap();
        if (fields == null || fields.size() == 0) {
            return result;
        }
        String timeStr = DateUtil.getDefaultTimeStr();
        for (Map.Entry<String, String> currField : fields.entrySet()) {
            if ("category".equals(currField.getKey())) {
                Filter filter = Filter.equal("name", "其他").and(Filter.equalNull("parent_id"));
                RecordSet categoryRs = rs.getMeta().get("iiot_category").find(filter, 1, 0, null);
                if (categoryRs != null && categoryRs.any()) {
                    result.put(currField.getKey(), categoryRs.get("id").toString());
                }
                continue;
            }
            result.put(currField.getKey(), currField.getValue() + "_" + timeStr);
        }
        return result;
    }

    @SDK.MethodService
    public List<String> getEntitiesByModelId(RecordSet rs, String model_id) {
        if (StringUtils.isBlank(model_id)) {
            return null;
        }
        List<Map<String, Object>> temp = ThingConstant.Rs.RS_ENTITY_INFO.search(Filter.equal("model_id", model_id), Collections.singletonList("id"), null, null, null);
        if (CollectionUtils.isNotEmpty(temp)) {
            return temp.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        }
        return null;
    }

    @SDK.MethodService
    public List<String> getEntitiesByModelIdFromDB(RecordSet rs, String model_id) {
        if (StringUtils.isBlank(model_id)) {
            return null;
        }
        List<Map<String, Object>> temp = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("model_id", model_id), Collections.singletonList("id"), null, null, null);
        if (CollectionUtils.isNotEmpty(temp)) {
            return temp.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * 获取指定模型 中 当前 及子孙的 所有模型ID
     */
    @SDK.MethodService
    public Set<String> getAllChildrenModelIds(RecordSet rs, String modelName) {
        ModelMeta modelMeta = rs.getMeta().get(modelName).getModel();
        Set<String> result = new HashSet<>();
        Deque<String> stack = new ArrayDeque<>();
        result.add(DataUtil2.transFinalId2OriginalId(modelMeta.getId()));
        stack.push(modelName);
        while (!stack.isEmpty()) {
            ModelMeta current = rs.getMeta().get(stack.pop()).getModel();
            Optional.ofNullable(current.getSons())
                    .ifPresent(sons -> {
                        for (ModelMeta son : sons) {
                            result.add(DataUtil2.transFinalId2OriginalId(son.getId()));
                            stack.push(son.getName());
                        }
                    });
        }
        return result;
    }

    @SDK.MethodService(description = "暂存")
    public RecordSet temporary_storage(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("valuesList元素数量必须为1");
        }
        valuesList.forEach(map -> {
            map.put("is_temporary_storage", true);
            map.put("is_enable", "0");
            String parent_id = MapUtils.getString(map, "parents");
            if ("thing_model".equals(parent_id)) {
                String modelType = MapUtils.getString(map, "model_type");
                if ("3".equals(modelType)) {
                    map.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                } else {
                    map.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
                }
            }
            // parent_id was read before the redirect, so the lookup and depth check use the value
            // as sent.
            ModelMeta modelMeta = ModelUtil.getModelById(rs, parent_id);
            if (modelMeta == null) {
                String parentName = MapUtils.getString(map, "parents_name");
                if (StringUtils.isBlank(parentName)) {
                    parentName = parent_id;
                }
                throw new AppException(String.format("找不到模型%s", parentName));
            }
            List<String> parentIds = ModelUtil.getParentIds(rs, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();

            parentIds.removeAll(systemModelIds);
            if (parentIds.size() >= 5) {
                throw new AppException("物模型继承不能超过6层");
            }
        });
        Map<String, Object> model_map = valuesList.get(0);
        if (model_map.containsKey("id") && !Objects.isNull(model_map.get("id"))) {
            return (RecordSet) rs.callSuper(ThingModel.class, "update", model_map);
        } else {
            return (RecordSet) rs.callSuper(ThingModel.class, "create", valuesList);
        }
    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        if (rs == null || !rs.any()) throw new AppException("请选择要启用的模型,id不能为空");
        //需要判断其父模型是否已启用
        RecordSet parent = (RecordSet) rs.get("parents");
        if (!"1".equals(parent.getStr("is_enable"))) {
            throw new AppException(String.format("当前模型的父模型【%s】未启用，请确保父模型为启用状态", parent.getStr("name")));
        }

        rs.update(new HashMap<String, Object>() {
            {
                put("is_enable", "1");
                put("is_temporary_storage", false);
            }
        });
        return true;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        if (rs == null || !rs.any() || rs.size() != 1) throw new AppException("可选择的模型数量不为1");
        long count = rs.getMeta().get("iiot_thing_entity").count(Filter.AND(Filter.equal("model_id", rs.getId()), Filter.equal("is_enable", "1")));
        if (count > 0) throw new AppException("停用失败，因该物模型已挂载物实体仍处于启用状态");

        long countSon = rs.count(Filter.AND(Filter.equal("parents", rs.getId()), Filter.equal("is_enable", "1")));
        if (countSon > 0) throw new AppException("停用失败，因该物模型已被继承");

        rs.update(new HashMap<String, Object>() {
            {
                put("is_enable", "0");
            }

        });
        return true;
    }

    @SDK.MethodService(description = "获取协议类型列表")
    public List<Map<String, Object>> getProtocolTypeList(RecordSet rs) {
        return protocolTypeList;
    }

    @SDK.MethodService(description = "添加协议类型")
    public boolean addProtocolType(RecordSet rs, String value) {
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

    @SDK.MethodService(description = "根据模型认证标识和认证密钥查找物模型")
    public Map<String, Object> findByCertificationAndAuthKey(RecordSet rs, String certification, String authKey) {
        List<Map<String, Object>> modelList = rs.search(Filter.AND(Filter.equal("certification", certification), Filter.equal("auth_key", authKey)), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelList)) {
            return null;
        }
        return modelList.get(0);
    }

    /**
     * Used by update for models not registered in the meta, comparing against the stored row: the
     * parent may differ only when either side is a system model, and the name may not change at
     * all.
     */
    private void checkParentId(RecordSet rs, Map<String, Object> values) throws AppException {
        String parentId = rs.getStr("parents");
        if (values.containsKey("parents") &&
                !SysModelEnums.isSystemModel(parentId) &&
                !SysModelEnums.isSystemModel(values.get("parents").toString()) &&
                !parentId.equals(values.get("parents"))) {
            throw new AppException("禁止修改父模型");
        }

        String name = rs.getStr("name");
        if (values.containsKey("name") && !name.equals(values.get("name"))) {
            throw new AppException("禁止修改模型名称");
        }
    }

    /**
     * 将 parents 为 thing_model 的查询条件转换为系统模型列表（不含 thing_model）的 in 条件
     */
    private void transferFilterParents(Filter filter) {
        if (filter == null) {
            return;
        }
        // Each FilterOp the filter yields is examined; for example parents = thing_model becomes
        // parents in the list from getSysModelExcludeThing, while other fields and values are left
        // alone.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = (String) child.field;
            if (!"parents".equals(field)) {
                continue;
            }
            if (!"thing_model".equals(child.value)) {
                continue;
            }

            child.setOp("in");
            List<String> sysModel = SysModelEnums.getSysModelExcludeThing();
            child.setValue(sysModel);
        }
    }
}
