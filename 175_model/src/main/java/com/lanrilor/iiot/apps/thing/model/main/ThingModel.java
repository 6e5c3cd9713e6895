/*
 * Defines the engine's thing-model business model: field definitions followed by overrides of
 * create, update and delete. Each override validates the input maps, delegates to the engine
 * through callSuper, flushes and commits, and then publishes an "add|", "update|" or "delete|"
 * message with the affected ids on iiot:queue:data:model. Further service methods copy a model
 * together with its properties and orders, save drafts, enable and disable models, and serve
 * lookups that hide built-in system models. Inheritance is read from ModelMeta parents and sons,
 * and depth is limited by counting ancestors that are not system models. A static protocol-type
 * list is shared by every call in the process and is read and changed in memory by three service
 * methods.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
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
 * 功能描述：物模型
 */
@SDK.Model(name = "iiot_thing_model", parent = "iiot_factory_scope",
        type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "物模型", displayFormat = "{name}", orderBy = "id desc")
public class ThingModel extends Model {
    /**
     * Used only where an engine lookup or the post-copy hook fails and the failure is logged
     * instead of stopping the operation.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingModel.class);

    //region****属性****
    private static final List<Map<String, Object>> protocolTypeList = DefaultValueUtils.getDefaultProtocolTypeList();

    /**
     * create also applies this default itself through putIfAbsent, so the stored value is "MQTT"
     * even when the input map lacks the key.
     */
    static Property protocol_type = Property
            .String()
            .displayName("协议类型")
            .isRequired()
            .defaultValue("MQTT")
            .isDbIndex();

    /**
     * 物模型名称
     */
    static Property name = Property.String().displayName("模型名称")
            .length(128)
            .tooltips("请输入模型名称")
            .isRequired()
            .validationType("english_chinese")
            .isDisplayForModel().isDbIndex();

    /**
     * 模型类型:
     * 1: 设备
     * 2: 网关
     * 3: SMDC
     * 4: 工厂模型
     */
    static Property model_type = Property.Enum()
            .displayName("模型类型")
            .isRequired()
            .values(new LinkedHashMap<String, String>() {
                {
                    // Code elsewhere checks only for "3": when the parent is thing_model, "3" maps
                    // the parent to the SMDC system model and every other value maps it to the
                    // device system model.
                    put("1", "设备");
                    put("2", "网关");
                    put("3", "SMDC");
                    put("4", "工厂模型");
                }
            })
            .defaultValue("1")
            .isDbIndex();

    /**
     * Self-reference that forms the inheritance tree; create, update and temporary_storage limit
     * its depth, and update refuses any change to it.
     */
    static Property parents = Property.ManyToOne("iiot_thing_model").displayName("继承于").isRequired()
            .isDbIndex();
    /**
     * Not stored; create and temporary_storage read it only to name the parent in the "model not
     * found" error, falling back to the raw parent id.
     */
    static Property parents_name = Property.String().displayName("继承于模型名称").isStore(Bool.False);
    /**
     * 属性
     */
    static Property property_ids = Property.OneToMany("iiot_thing_property", "model_id")
            .displayName("属性").onDelete("cascade");

    /**
     * 指令
     **/
    static Property order_ids = Property.OneToMany("iiot_thing_order", "model_id")
            .displayName("指令").onDelete("cascade");

    /**
     * 属性分类
     */
    static Property category = Property.List()
            .displayName("分类").tooltips("请选择分类").length(2048).isRequired();

    /**
     * 所属厂商
     */
    static Property manufactor = Property.String().displayName("厂商").tooltips("请输入厂商").length(128);

    /**
     * 型号
     */
    static Property model_number = Property.String().displayName("型号").tooltips("请输入型号").length(128);
    /**
     * 固件版本号
     */
    static Property firmware_version = Property.String().displayName("固件版本号").tooltips("请输入固件版本号").length(128)
            .validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\. ]+$");
    /**
     * 硬件版本号
     */
    static Property hardware_version = Property.String().displayName("硬件版本号").tooltips("请输入硬件版本号").length(128)
            .validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\. ]+$");
    /**
     * 标签
     */
    static Property labels = Property.String().displayName("标签");


    /**
     * 模型描述
     */
    static Property description = Property.String().displayName("描述").tooltips("请输入描述").length(500);

    /**
     * 启用状态
     */
    static Property is_enable = Property.Enum()
            .displayName("启用状态").isRequired().values(new HashMap<String, String>() {
                {
                    // Kept as the strings "1" and "0", which update, startUsing, stopUsing and
                    // lookupExt compare literally.
                    put("1", "启用");
                    put("0", "停用");
                }
            }).defaultValue("1");

    /**
     * 是否暂存状态
     */
    static Property is_temporary_storage = Property.Boolean().displayName("是否暂存状态").defaultValue(false);

    /**
     * 离线监测周期
     */
    static Property offline_monitor = Property.Integer().displayName("离线监测周期（秒）").defaultValue(300)
            .minValue(60).maxValue(3600).tooltips("请输入离线监测周期").isRequired();

    /**
     * 工况生产时间最小单位: second->s, millisecond->ms
     */
    static Property report_time_unit = Property.Enum().displayName("工况生产时间最小单位（秒/毫秒）").tooltips("请选择工况生产时间最小单位")
            .values(new LinkedHashMap<String, String>() {
                {
                    put("second", "秒");
                    put("millisecond", "毫秒");
                }
            }).defaultValue("millisecond").isRequired();
    /**
     * 工况基准时间设置
     */
    static Property report_time_config = Property.Enum().displayName("工况基准时间设置").tooltips("请选择工况基准时间")
            .values(new LinkedHashMap<String, String>() {
                {
                    // With "1", create and update require valid_work_time_hour; in create any
                    // other value clears that hour to null before saving.
                    put("1", "默认为生产时间（若无生产时间则由入云时间补充）");
                    put("2", "默认为入云时间");
                }
            }).defaultValue("1").isRequired();
    //有效工况时间范围
    static Property valid_work_time_hour = Property.Double().displayName("有效工况时间范围（小时）").tooltips("请输入有效工况时间范围")
            .minValue(1).maxValue(8760).defaultValue(24);
    /**
     * 自动使用ID认证
     **/
    static Property use_id_for_certification = Property.Boolean()
            .displayName("自动使用模型ID作为认证标识").defaultValue(false);

    /**
     * 模型认证标识
     */
    static Property certification = Property.String().displayName("模型认证标识")
            .tooltips("请输入模型认证标识")
            .validationType("[\\w-]{4,64}")
            .isUnique();

    /**
     * 模型认证密钥
     */
    static Property auth_key = Property.String().password().displayName("模型认证密钥")
            .tooltips("请输入模型认证密钥")
            .validationType("[\\w@#$%^&*-]{12,64}");

    /**
     * 数据格式：
     * Json
     * Binary
     */
    static Property data_format = Property.Enum().displayName("数据格式").tooltips("请选择数据格式").values(new LinkedHashMap<String, String>() {
        {
            // create applies this default itself through putIfAbsent, as it does for
            // protocol_type.
            put("Json", "JSON");
            put("Binary", "二进制码流");
        }
    }).defaultValue("Json");
    /**
     * 聚合规则
     */
    static Property aggregation_rule = Property.OneToMany("iiot_aggregation_rule", "model_id")
            .displayName("聚合规则").isStore(Bool.False);
    //endregion****属性****


    //region****方法****
    public RecordSet create(RecordSet recordSet, List<Map<String, Object>> valuesList) {
        // Rejects only a null or empty list; a non-empty list of any size goes through the loop,
        // and every map in it is checked.
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("valuesList元素数量必须为1");
        }
        // The tenant id prefixes the name for the engine-level duplicate lookup, because engine
        // model names are tenant-qualified.
        String tenantId = recordSet.getMeta().getTenantId();

        // Each map is validated and changed in place; this same list is later passed to the super
        // create, so the defaults and ids added here are what gets stored.
        for (Map<String, Object> values : valuesList) {
            //存在属性，则不能进行物模型的新增，需要先新增物模型
            if (values.get("property_ids") != null && CollectionUtils.isNotEmpty((List<Object>) values.get("property_ids"))) {
                // Properties are linked through model_id, so they can only be added once the model
                // record exists.
                throw new AppException("请先添加物模型，再添加物模型的属性");
            }
            String name = (String) values.get("name");
            //判断模型名称是否重复
            String checkName = "";
            // Example: tenant "t1" and name "pump" give "t1.pump"; with a blank tenant the lookup
            // uses "pump" alone.
            if (StringUtils.isNotBlank(tenantId)) {
                checkName = tenantId + '.' + name;
            } else {
                checkName = name;
            }

            Boolean existModel = false;
            // 如果建模引擎查询不到模型，会抛出异常
            try {
                // When the model is absent the engine throws rather than returning null; the catch
                // below logs this and leaves existModel false, so the database check that follows
                // still runs.
                if (recordSet.getMeta().get(checkName).getModel() != null) {
                    // 表示有该模型直接提示
                    existModel = true;
                }
            } catch (Exception e) {
                logger.error("新增物模型时获取GetModel报错，查询模型名称【{}】失败， 如是引擎的报错可忽略，偶尔性问题，并且后面逻辑有兼容", name);
            }
            if (existModel) {
                throw new AppException(String.format("模型名称【%s】重复", name));
            }

            // 判断是否有脏数据,防止同步表与模型表出现异常，导致新增失败
            RecordSet existsDb = recordSet.getMeta().get("iiot_thing_model").find(Filter.equal("name", name), 1, 0, "");
            if (!Objects.isNull(existsDb) && existsDb.any()) {
                throw new AppException(String.format("暂存状态模型名称【%s】重复", name));
            }

            //当报时规则为基于生产时间时，需输入有效工况时间范围
            String report_time_config = MapUtils.getString(values, "report_time_config", "1");
            if ("1".equals(report_time_config)) {
                if (values.get("valid_work_time_hour") == null) {
                    throw new AppException("有效工况时间范围不能为空");
                }
            } else {
                values.put("valid_work_time_hour", null);
            }

            // A fresh id is generated on every pass; it becomes the record id only when none was
            // supplied, but the certification branch just below uses it in either case.
            String id = IdGenerator.nextId();
            if (!values.containsKey("id") || StringUtils.isBlank(MapUtils.getString(values, "id", ""))) {
                values.put("id", id);
            }
            if (values.containsKey("use_id_for_certification")) {
                boolean useIdForCertification = MapUtils.getBoolean(values, "use_id_for_certification", false);
                if (useIdForCertification) {
                    values.put("certification", id);
                }
            }
            // The parent must resolve to engine meta; a null result means the parent does not
            // exist or is still a draft, and creation is refused.
            String parent_id = MapUtils.getString(values, "parents");
            //parents必传，且父模型必须存在
            ModelMeta modelMeta = ModelUtil.getModelMetaById(recordSet, parent_id);
            if (modelMeta == null) {
                String parentName = MapUtils.getString(values, "parents_name");
                if (StringUtils.isBlank(parentName)) {
                    parentName = parent_id;
                }
                throw new AppException(String.format("找不到模型%s", parentName));
            }
            //不能超过6级
            List<String> parentIds = ModelUtil.getParentIds(recordSet, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();
            //"继承于"6级, 包括系统模型
            parentIds.removeAll(systemModelIds);
            if (parentIds.size() >= 5) {
                throw new AppException("物模型继承不能超过6层");
            }

            String offlineMonitor = MapUtils.getString(values, "offline_monitor");
            // StringUtils.isNumeric is false for null and "", so this field is effectively
            // required here; "300" passes, while "-5" and "1.5" fail because of the sign and the
            // dot.
            if (!StringUtils.isNumeric(offlineMonitor)) {
                throw new AppException("\"离线检测周期\"必须是整数");
            }
            //继承于thing_model时，按模型类型改为对应的系统内置模型
            //点击新建模型，"继承于"的下拉框中已经去掉设备模型相关的系统内置模型，只保留thing_model
            if ("thing_model".equals(parent_id)) {
                String modelType = MapUtils.getString(values, "model_type");
                if ("3".equals(modelType)) {
                    values.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                } else {
                    // 设备继承 device_model
                    values.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
                }
            }

            //最多只能选择20个分类，标签也最多20个
            List<String> cateList = (List<String>) values.get("category");
            // A null category skips this check; more than 20 entries is rejected.
            if (!Objects.isNull(cateList) && cateList.size() > 20) {
                throw new AppException("物模型分类最多可以选择20个分类，请检查");
            }
            if (values.containsKey("labels") && StringUtils.isNotBlank((String) values.get("labels"))) {
                // Labels are a comma-separated string; split drops trailing empty strings, so
                // "a,b," counts as 2 labels.
                String[] labelsList = values.get("labels").toString().split(",");
                if (labelsList.length > 20) {
                    throw new AppException("【标签】最多可以选择20个，请检查");
                }
            }

            values.putIfAbsent("protocol_type", "MQTT");
            values.putIfAbsent("data_format", "Json");
            //新增时，模型认证标识和认证密钥 默认由系统生成
            if (!values.containsKey("certification") || StringUtils.isBlank(MapUtils.getString(values, "certification", ""))) {
                values.put("certification", IdGenerator.nextId());
            }
            // auth_key gets a generated value only when it is missing or blank, so a supplied key
            // is kept.
            if (!values.containsKey("auth_key") || StringUtils.isBlank(MapUtils.getString(values, "auth_key", ""))) {
                values.put("auth_key", IdGenerator.nextId());
            }


        }

        //调用父类create方法,生成物模型
        RecordSet result = (RecordSet) recordSet.callSuper(ThingModel.class, "create", valuesList);
        //必须先flush和commit之后才能被数据部分读取到，（手动提交模拟事务提交阶段）
        recordSet.getMeta().flush();
        recordSet.getMeta().commit();

        // Example message for two new models: "add|id1,id2".
        String idStr = StringUtils.join(result.getIds(), ",");
        String message = String.format("add|%s", idStr);
        ThingConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:model", message});

        return result;
    }

    public boolean delete(RecordSet recordSet) {
        // Fetched once and reused for the entity check on every record in the loop.
        RecordSet thing_entity_rs = recordSet.getMeta().get("iiot_thing_entity");
        // Collects only records that have engine meta; drafts are still deleted but are left out
        // of the published delete message.
        List<String> notTempStorageOrStop = new ArrayList<>();
        //遍历检查是否有模型继承关系，或者该模型下是否存在有效实体,若存在无法删除
        for (RecordSet r : recordSet) {
            // A null meta marks a draft, which skips both the child and entity checks because it
            // cannot yet have been inherited or bound to entities.
            ModelMeta modelMeta = ModelUtil.getModelMetaById(r, r.getId());
            if (modelMeta != null) {
                // Searches the whole model for any record whose parents is this id; one match is
                // enough to block, and its name is shown as an example.
                RecordSet sonsCheck = recordSet.find(Filter.equal("parents", r.getId()), 1, 0, "");
                if (sonsCheck != null && sonsCheck.any()) {
                    throw new AppException(String.format("删除失败，因物模型已被继承:示例子模型：【%s】", sonsCheck.getStr("name")));
                }
                //检查该模型下是否有实体
                RecordSet entityCheck = thing_entity_rs.find(Filter.equal("model_id", r.getId()), 1, 0, "");
                if (entityCheck != null && entityCheck.any()) {
                    throw new AppException(String.format("删除失败，因该物模型已挂载物实体:示例实体：【%s】", entityCheck.getStr("name")));
                }
                notTempStorageOrStop.add(r.getId());
            }
        }
        // Runs only after every record has passed its checks, so a blocked record stops the whole
        // delete.
        boolean result = (boolean) recordSet.callSuper(ThingModel.class, "delete");

        //必须先flush和commit之后才能被数据部分读取到，（手动提交模拟事务提交阶段）
        recordSet.getMeta().flush();
        recordSet.getMeta().commit();

        // Property rows of all deleted ids, up to 1000000, are removed through deleteOrigin1 in a
        // separate flush and commit; the model delete has already been committed by this point.
        RecordSet propertyRs = recordSet.getMeta().get("iiot_thing_property").find(Filter.in("model_id", Arrays.asList(recordSet.getIds())), 1000000, 0, null);
        if (propertyRs != null && propertyRs.any()) {
            //手动删除所有模型下的属性定义
            propertyRs.call("deleteOrigin1");
            propertyRs.getMeta().flush();
            propertyRs.getMeta().commit();
        }
        if (CollectionUtils.isNotEmpty(notTempStorageOrStop)) {
            String idStr = StringUtils.join(notTempStorageOrStop, ",");
            String tenantId = recordSet.getMeta().getTenantId();
            // Example message: "delete|id1,id2|t1"; unlike add and update, it also carries the
            // tenant id.
            String message = String.format("delete|%s|%s", idStr, tenantId);
            ThingConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:model", message});
        }

        return result;
    }


    public RecordSet update(RecordSet recordSet, Map<String, Object> values) {
        RecordSet propertyRs = recordSet.getMeta().get("iiot_thing_property");
        // Properties that currently belong to the record being updated; used to reject property
        // edits that do not target this model's own properties.
        RecordSet propertyList = propertyRs.find(Filter.equal("model_id", recordSet.getId()), 1000000, 0, "");
        //不允许删除或修改模型的属性id
        if (values.get("property_ids") != null) {
            // Each entry is a list whose first String element is taken as a property id. Example:
            // [1, "p9", {...}] checks "p9". An entry with no String element is not checked.
            for (Object propertyArr : (List) values.get("property_ids")) {
                //获取每条propertyArr的属性id
                ((List) propertyArr).stream().filter(s -> s instanceof String).findFirst().ifPresent(firstStringValue -> {
                    //如果id不存在propertyList的id数组中，则检查不通过
                    if (Arrays.stream(propertyList.getIds()).noneMatch(p -> p.equals(firstStringValue))) {
                        throw new AppException("禁止修改或删除父模型的属性");
                    }
                });
            }
        }

        // Checked only when the key is present, whereas create fails when it is missing.
        if (values.containsKey("offline_monitor")) {
            String offlineMonitor = MapUtils.getString(values, "offline_monitor");
            if (!StringUtils.isNumeric(offlineMonitor)) {
                throw new AppException("\"离线检测周期\"必须是整数");
            }
        }
        //当报时规则为基于生产时间时，需输入有效工况时间范围
        String report_time_config = (String) values.get("report_time_config");
        if ("1".equals(report_time_config)) {
            if (values.get("valid_work_time_hour") == null) {
                throw new AppException("有效工况时间范围不能为空");
            }
        }

        if (values.containsKey("parents")) {
            String parent_id = MapUtils.getString(values, "parents");
            //继承于thing_model时，按模型类型改为对应的系统内置模型
            if (SysModelEnums.SYS_THING_MODEL.getId().equals(parent_id)) {
                String modelType = MapUtils.getString(values, "model_type");
                if ("3".equals(modelType)) {
                    values.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                } else {
                    values.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
                }
            }

            //不能超过6级
            List<String> parentIds = ModelUtil.getParentIds(recordSet, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();
            //"继承于"6级, 包括系统模型
            parentIds.removeAll(systemModelIds);
            if (parentIds.size() >= 5) {
                throw new AppException("物模型继承不能超过6层");
            }
        }
        //最多只能选择20个分类，标签也最多20个
        if (values.containsKey("category") && values.get("category") instanceof List) {
            List<String> cateList = (List<String>) values.get("category");
            if (!Objects.isNull(cateList) && cateList.size() > 20) {
                throw new AppException("物模型分类最多可以选择20个分类，请检查");
            }
        }

        // On update, the certification becomes the record's existing id rather than a newly
        // generated one.
        if (values.containsKey("use_id_for_certification")) {
            boolean useIdForCertification = MapUtils.getBoolean(values, "use_id_for_certification", false);
            if (useIdForCertification) {
                values.put("certification", recordSet.getId());
            }
        }

        //判断标签长度
        if (values.containsKey("labels") && StringUtils.isNotBlank((String) values.get("labels"))) {
            String[] labelsList = values.get("labels").toString().split(",");
            if (labelsList.length > 20) {
                throw new AppException("【标签】最多可以选择20个，请检查");
            }
        }

        //获取 modelMeta，判断是已有的模型，还是暂存态的模型
        ModelMeta model = null;
        // Retries the meta lookup once; if the second attempt also throws, the exception
        // propagates and the update stops.
        try {
            model = ModelUtil.getModelMetaById(recordSet, recordSet.getId());
        } catch (Exception ex) {
            logger.error("修改物模型时获取modelMeta第一次失败, 模型id:{}", recordSet.getId());
            model = ModelUtil.getModelMetaById(recordSet, recordSet.getId());
        }

        // 禁止修改模型父子关系、禁止修改模型名称、禁止修改模型类型
        boolean needRegisterToMeta = false;
        recordSet.getMeta().addArgument("useDisplayForModel", false);
        List<String> properties = Arrays.asList("model_type", "parents");
        // Reads the stored model_type and parents; get(0) relies on the record existing.
        List<Map<String, Object>> modelList = recordSet.search(Filter.equal("id", recordSet.getId()), properties, 1, 0, null);
        //在判断 parents 之前，先获取当前模型的旧 parents 值
        Map<String, Object> oldModelData = modelList.get(0);
        //禁止修改 parents 字段（给前端一个错误提示）
        if (values.get("parents") != null && !values.get("parents").equals(oldModelData.get("parents"))) {
            throw new AppException("【继承于】不允许修改");
        }
        // 暂存态的模型没有 modelMeta，按记录数据校验
        if (model == null) {
            checkParentId(recordSet, values);
        } else {
            //首先校验 parents
            String parent_name = (String) model.getParents().get(0);
            // The engine id of the first parent is converted back to a record id so it can be
            // compared with the ids used in values.
            String originalParentId = DataUtil2.transFinalId2OriginalId(recordSet.getMeta().get(parent_name).getModel().getId());
            if (values.containsKey("parents")) {
                String newParentId = MapUtils.getString(values, "parents");
                if (newParentId != null && !SysModelEnums.isSystemModel(newParentId) && !SysModelEnums.isSystemModel(originalParentId)) {
                    //新旧父模型均非系统内置模型时，不允许修改父模型
                    if (!newParentId.equals(originalParentId)) {
                        throw new AppException("禁止修改父模型");
                    }
                }
            }
            // 校验名称
            if (values.containsKey("name")) {
                String finalModelName = model.getName();
                String tenantId = recordSet.getMeta().getTenantId();
                // The engine name is tenant-qualified; converting it back gives the plain name
                // that the caller sends.
                String name = DataUtil2.transFinalName2OriginalName(finalModelName, tenantId);
                String newName = MapUtils.getString(values, "name");
                if (newName != null && !newName.equals(name)) {
                    throw new AppException("禁止修改模型名称");
                }
            }
            // 校验模型类型
            String newModelType = MapUtils.getString(values, "model_type");
            // The model type can be changed only for drafts, because this check runs only when
            // engine meta exists.
            if (newModelType != null && !newModelType.equals(oldModelData.get("model_type"))) {
                throw new AppException("禁止修改模型类型");
            }
            needRegisterToMeta = true;
        }


        //调用父类update方法
        RecordSet result = (RecordSet) recordSet.callSuper(ThingModel.class, "update", values);

        //必须先flush和commit之后才能被数据部分读取到（手动提交模拟事务提交阶段）
        recordSet.getMeta().flush();
        recordSet.getMeta().commit();

        String idStr = StringUtils.join(recordSet.getIds(), ",");
        String message = null;

        // 1、之前是暂存状态，启用时按新增推送 2、之前已有该模型，根据启用状态推送删除或更新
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

    /**
     * 物模型复制
     **/
    @SDK.MethodService(description = "物模型复制")
    public RecordSet thingModelCopy(RecordSet recordSet, String name, Object category) {
        //1.复制模型本身,name,category需要修改
        //2.查找对应的属性，复制，修改模型id，查找对应指令，复制，修改模型id,
        if (!Objects.isNull(recordSet) && recordSet.size() == 1) {
            if (StringUtils.isBlank(name)) {
                throw new AppException("模型名称不能为空");
            }
            //name去掉前后的空格
            name = name.trim();
            String model_id = recordSet.getId();
            recordSet.getMeta().addArgument("useDisplayForModel", false);
            // Reads every field of the source model; the same one-element list then serves as the
            // valuesList for create.
            List<Map<String, Object>> mapList = recordSet.search(Filter.equal("id", model_id), Arrays.asList("*"), 1, 0, "");
            if (Objects.isNull(mapList) || mapList.isEmpty()) {
                throw new AppException("未找到模型信息");
            }
            Map<String, Object> modelMap = mapList.get(0);
            modelMap.put("name", name);
            modelMap.put("category", category);
            // 去掉id,让他系统重新生成
            modelMap.remove("id");

            Boolean useIdForCertification = MapUtils.getBoolean(modelMap, "use_id_for_certification", false);
            //新增时，模型认证标识 默认由系统生成
            if (!useIdForCertification) {
                String certification = IdGenerator.nextId();
                modelMap.put("certification", certification);
            }
            //创建模型
            RecordSet result = this.create(recordSet, mapList);
            String create_model_id = result.getId();

            //查找对应的属性
            Filter filterProperty = Filter.equal("model_id", model_id);
            // Only model-level properties are copied; rows bound to an entity (non-empty
            // entity_id) are excluded. At most 10000 rows, ordered by id.
            filterProperty.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")));
            List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) recordSet.getMeta().get("iiot_thing_property").call("search_original", filterProperty, Arrays.asList("*"), 10000, 0, "id");
            if (!Objects.isNull(propertyMapList) && !propertyMapList.isEmpty()) {
                //遍历修改model_id，删除新增的属性id
                for (Map<String, Object> propertyMap : propertyMapList) {
                    propertyMap.put("model_id", create_model_id);
                    // The id is removed so the property model assigns new ids instead of clashing
                    // with the source rows.
                    propertyMap.remove("id");
                }
                //创建属性
                recordSet.getMeta().get("iiot_thing_property").call("create", propertyMapList);
            }

            // 查找对应的指令
            Filter filterOrder = Filter.equal("model_id", model_id);
            // Same model-level filter as for properties, applied to orders.
            filterOrder.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")));
            //直接数据库中查找
            List<Map<String, Object>> orderMapList = (List<Map<String, Object>>) recordSet.getMeta().get("iiot_thing_order").call("search_origin", filterOrder, Arrays.asList("*"), 10000, 0, "id");
            if (!Objects.isNull(orderMapList) && !orderMapList.isEmpty()) {
                //遍历修改model_id，删除新增的指令id
                for (Map<String, Object> orderMap : orderMapList) {
                    orderMap.put("model_id", create_model_id);
                    orderMap.remove("id");
                }
                // 创建指令
                recordSet.getMeta().get("iiot_thing_order").call("create", orderMapList);
            }
            try {
                // 所有新增结束之后, 方便数据部分订阅实时数据
                recordSet.call("afterCopy", model_id, create_model_id);
            } catch (Exception ex) {
                logger.error("物模型复制-->执行复制后续逻辑失败：{}", ex.getMessage());
            }

            return result;
        } else {
            throw new AppException("请选择要复制的模型，仅能选择一个");
        }

    }

    /**
     * Empty hook; thingModelCopy calls it with the source id and the new id once every create step
     * has finished.
     */
    public void afterCopy(RecordSet rs, String old_model_id, String new_model_id) {

    }

    /**
     * 查询，排除除thing_model外的系统内置模型
     */
    public List<Map<String, Object>> lookup(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
        // Changes the caller's filter in place, hiding every system model except thing_model.
        filter.and(Filter.notIn("id", SysModelEnums.getSysModelExcludeThing()));
        return (List<Map<String, Object>>) rs.callSuper(ThingModel.class, "lookup", filter, field, keyword, limit, offset, order);
    }

    @SDK.MethodService(description = "仅用于物模型的继承于的接口，剔除smdc_model、device_model的系统内置模型，只保留thing_model，目的是用作占位，并在前端显示“无”；剔除当前模型及其子模型")
    public List<Map<String, Object>> lookupExt(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
        //需要排除其自身及其子模型
        String modelId = (String) FilterParamsUtils.getParamsFromFilter(filter, "id");
        if (StringUtils.isNotBlank(modelId)) {
            Boolean hasChild = true;
            List<String> allModelIds = new ArrayList<>();
            allModelIds.add(modelId);
            List<String> parentIds = new ArrayList<>();
            parentIds.add(modelId);
            // Breadth-first walk through enabled models only. Example: A has B and C, B has D, D
            // has none, giving the set {A, B, C, D}.
            while (hasChild) {
                Filter filterByParents = Filter.equal("is_enable", "1").and(Filter.in("parents", parentIds));
                List<Map<String, Object>> models = rs.search(filterByParents, Arrays.asList("parents", "id"), 100000000, null, null);
                if (models != null && models.size() > 0) {
                    parentIds = models.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    // Stops as soon as a level contains an already-collected id; without this, a
                    // cycle in parents would loop forever.
                    if (parentIds.stream().anyMatch(id -> allModelIds.contains(id))) {
                        hasChild = false;
                    } else {
                        allModelIds.addAll(parentIds);
                    }
                } else {
                    hasChild = false;
                }
            }
            filter.and(Filter.notIn("id", allModelIds));
        }
        // The OR makes thing_model appear even though the clauses above would otherwise exclude
        // it, so the UI can show it as the "none" choice.
        filter.or(Filter.equal("id", SysModelEnums.SYS_THING_MODEL.getId()));
        // Goes through rs.call, so the lookup override above also adds its system-model exclusion.
        return (List<Map<String, Object>>) rs.call("lookup", filter, field, keyword, limit, offset, order);
    }

    @SDK.MethodService(name = "searchList", description = "查询模型", auth = "searchList")
    public List<Map<String, Object>> searchList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Rewrites the filter in place so that "parents = thing_model" matches models that inherit
        // from any other system model.
        transferFilterParents(filter);
        return rs.search(filter, properties, limit, offset, order);
    }

    @SDK.MethodService(name = "countList", description = "统计模型数量", auth = "countList")
    public long countList(RecordSet rs, Filter filter) {
        // Uses the same rewrite as searchList, so counts and lists agree for the same filter.
        transferFilterParents(filter);
        return rs.count(filter);
    }

    /**
     * 获取默认值
     */
    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet recordSet, Map<String, String> fields) {
        Map result = new HashMap<String, String>();
        // A null or empty request returns an empty map.
        if (fields == null || fields.size() == 0) {
            return result;
        }
        String timeStr = DateUtil.getDefaultTimeStr();
        for (Map.Entry<String, String> currField : fields.entrySet()) {
            if ("category".equals(currField.getKey())) {
                // The category default is the id of the top-level category named "其他" (no
                // parent_id).
                Filter filter = Filter.equal("name", "其他").and(Filter.equalNull("parent_id"));
                RecordSet categoryRs = recordSet.getMeta().get("iiot_category").find(filter, 1, 0, null);
                if (categoryRs != null) {
                    result.put(currField.getKey(), categoryRs.get("id").toString());
                }
                continue;
            }
            // Every other field gets its requested value plus "_" plus the current time string,
            // for example "模型" becomes "模型_" followed by that string.
            result.put(currField.getKey(), currField.getValue() + "_" + timeStr);
        }
        return result;
    }

    @SDK.MethodService
    public List<String> getEntitiesByModelId(RecordSet recordSet, String model_id) {
        if (StringUtils.isBlank(model_id)) {
            // Returns null, not an empty list, both for a blank id and when no entity matches.
            return null;
        }
        // Reads from the shared RS_ENTITY_INFO record set, whereas getEntitiesByModelIdFromDB
        // reads the iiot_thing_entity model.
        List<Map<String, Object>> temp = ThingConstant.Rs.RS_ENTITY_INFO.search(Filter.equal("model_id", model_id), Collections.singletonList("id"), null, null, null);
        if (CollectionUtils.isNotEmpty(temp)) {
            return temp.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        }
        return null;
    }

    @SDK.MethodService
    public List<String> getEntitiesByModelIdFromDB(RecordSet recordSet, String model_id) {
        if (StringUtils.isBlank(model_id)) {
            return null;
        }
        List<Map<String, Object>> temp = recordSet.getMeta().get("iiot_thing_entity").search(Filter.equal("model_id", model_id), Collections.singletonList("id"), null, null, null);
        if (CollectionUtils.isNotEmpty(temp)) {
            return temp.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        }
        return null;
    }

    @SDK.MethodService
    public Set<String> getAllChildrenModelIds(RecordSet recordSet, String modelName) {
        // Takes an engine model name, not a record id; the returned set holds record ids and
        // includes the starting model itself.
        ModelMeta modelMeta = recordSet.getMeta().get(modelName).getModel();
        Set<String> result = new HashSet<>();
        if (modelMeta == null) {
            return result;
        }
        Deque<String> stack = new ArrayDeque<>();
        result.add(DataUtil2.transFinalId2OriginalId(modelMeta.getId()));
        stack.push(modelName);
        // Depth-first walk with an explicit stack over ModelMeta sons; the set removes any
        // duplicate ids, and a null son list ends that branch.
        while (!stack.isEmpty()) {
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

    @SDK.MethodService(description = "暂存")
    public RecordSet temporary_storage(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("valuesList元素数量必须为1");
        }
        // Each map is forced to draft and disabled state before any validation, and the maps are
        // changed in place.
        valuesList.forEach(map -> {
            //is_temporary_storage 暂存设为true
            map.put("is_temporary_storage", true);
            map.put("is_enable", "0");

            if (map.containsKey("use_id_for_certification")) {
                boolean useIdForCertification = MapUtils.getBoolean(map, "use_id_for_certification", false);
                if (useIdForCertification) {
                    // 使用模型ID作为模型认证标识
                    String certificationId = StringUtils.isNotBlank(MapUtils.getString(map, "id")) ? MapUtils.getString(map, "id") : IdGenerator.nextId();
                    map.put("certification", certificationId);
                    map.put("id", certificationId);
                }
            }

            String parent_id = MapUtils.getString(map, "parents");
            if (StringUtils.isBlank(parent_id)) {
                throw new AppException("【继承于】不能为空");
            }
            String name = MapUtils.getString(map, "name");
            if (StringUtils.isBlank(name)) {
                throw new AppException("【模型名称】不能为空");
            }
            //继承于thing_model时，按模型类型改为对应的系统内置模型
            if ("thing_model".equals(parent_id)) {
                String modelType = MapUtils.getString(map, "model_type");
                if ("3".equals(modelType)) {
                    map.put("parents", SysModelEnums.SYS_SMDC_MODEL.getId());
                } else {
                    map.put("parents", SysModelEnums.SYS_DEVICE_MODEL.getId());
                }
            }

            //父模型必须存在
            ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, parent_id);
            if (modelMeta == null) {
                String parentName = MapUtils.getString(map, "parents_name");
                if (StringUtils.isBlank(parentName)) {
                    parentName = parent_id;
                }
                throw new AppException(String.format("找不到模型%s", parentName));
            }
            //不能超过6级
            List<String> parentIds = ModelUtil.getParentIds(rs, parent_id);
            List<String> systemModelIds = SysModelEnums.getSysModel();
            //"继承于"6级, 包括系统模型
            parentIds.removeAll(systemModelIds);
            // Same depth rule as create: 5 or more non-system ancestor ids are rejected.
            if (parentIds.size() >= 5) {
                throw new AppException("物模型继承不能超过6层");
            }
        });
        // Only the first map decides the branch: if its id matches a stored record, only that map
        // is applied as an update; otherwise the whole list is created.
        Map<String, Object> model_map = valuesList.get(0);
        String id = MapUtils.getString(model_map, "id");
        RecordSet mRecordSet = rs.find(Filter.equal("id", id), 1, 0, "");
        if (mRecordSet != null && mRecordSet.any()) {
            // 更新操作
            return (RecordSet) rs.callSuper(ThingModel.class, "update", model_map);
        }
        return (RecordSet) rs.callSuper(ThingModel.class, "create", valuesList);
    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet r) {
        if (r == null || !r.any()) {
            throw new AppException("请选择要启用的模型,id不能为空");
        }
        //校验当前模型的父模型是否已启用
        String parentsStr = r.getStr("parents");
        if (StringUtils.isNotBlank(parentsStr)) {
            //系统继承于模型无需校验
            if (!SysModelEnums.isSystemModel(parentsStr)) {
                RecordSet parent = (RecordSet) r.get("parents");
                // A parent that is not a system model must already be enabled, so a child can
                // never be enabled below a disabled parent.
                if (!"1".equals(parent.getStr("is_enable"))) {
                    throw new AppException(String.format("当前模型的父模型【%s】未启用，请确保父模型为启用状态", parent.getStr("name")));
                }
            }

        }

        // 模型的启用
        r.update(new HashMap<String, Object>() {{
            put("is_enable", "1");
            put("is_temporary_storage", false);
        }});
        return true;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet r) {
        //前端只能勾选一个模型进行停用操作
        if (r == null || !r.any() || r.size() != 1) {
            throw new AppException("可选择的模型数量不为1");
        }
        //存在已启用的绑定实体或子模型时，不能停用
        long count = r.getMeta().get("iiot_thing_entity").count(Filter.AND(Filter.equal("model_id", r.getId()), Filter.equal("is_enable", "1")));
        if (count > 0) {
            throw new AppException("停用失败，因该物模型已挂载物实体仍处于启用状态");
        }
        // Only enabled child models block, which matches startUsing refusing to enable a child
        // under a disabled parent.
        long countSon = (long) r.count(Filter.AND(Filter.equal("parents", r.getId()), Filter.equal("is_enable", "1")));
        if (countSon > 0) {
            throw new AppException("停用失败，因该物模型已被继承");
        }
        r.update(new HashMap<String, Object>() {{
            put("is_enable", "0");
        }});
        return true;
    }

    @SDK.MethodService(description = "获取协议类型列表")
    public List<Map<String, Object>> getProtocolTypeList(RecordSet rs) {
        // Returns the static list itself, so the additions and removals below are seen by every
        // caller in this process.
        return protocolTypeList;
    }

    @SDK.MethodService(description = "添加协议类型")
    public boolean addProtocolType(RecordSet rs, String value) {
        //判断是否已存在
        for (Map<String, Object> typeMap : protocolTypeList) {
            // Matching is by "value"; a duplicate returns false and leaves the list unchanged.
            if (typeMap.get("value").equals(value)) {
                return false;
            }
        }
        Map<String, Object> map = new HashMap<>();
        // A new entry uses the same string for label and value.
        map.put("label", value);
        map.put("value", value);
        protocolTypeList.add(map);
        return true;
    }

    @SDK.MethodService(description = "移除协议类型")
    public boolean removeProtocolType(RecordSet rs, String typeName) {
        //判断是否已存在
        Map<String, Object> typeMap = null;
        for (Map<String, Object> map : protocolTypeList) {
            // Removes only the first entry whose value matches; returns false when there is none.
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
        // Returns null when the id does not resolve to engine meta, which create and update treat
        // as a missing model or a draft.
        return ModelUtil.getModelMetaById(rs, modelId);
    }

    @SDK.MethodService(description = "根据模型认证标识和认证密钥查找物模型")
    public Map<String, Object> findByCertificationAndAuthKey(RecordSet rs, String certification, String authKey) {
        // Both values must match exactly; only the first row is returned, and null is returned
        // when nothing matches.
        List<Map<String, Object>> modelList = rs.search(Filter.AND(
                Filter.equal("certification", certification),
                Filter.equal("auth_key", authKey)), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelList)) {
            return null;
        }
        return modelList.get(0);
    }


    private void checkParentId(RecordSet rs, Map<String, Object> values) throws AppException {
        //父模型（非系统内置模型时）与模型名称不可修改
        String parentId = rs.getStr("parents");
        // The parent comparison applies only when both the stored and the new parent are
        // non-system models, so swaps between system models are allowed.
        if (values.containsKey("parents") && !SysModelEnums.isSystemModel(parentId) && !SysModelEnums.isSystemModel(values.get("parents").toString())) {
            if (!parentId.equals(values.get("parents"))) {
                throw new AppException("禁止修改父模型");
            }
        }
        String name = rs.getStr("name");
        // Draft names are compared against the stored record name, because drafts have no engine
        // meta.
        if (values.containsKey("name") && !name.equals(values.get("name"))) {
            throw new AppException("禁止修改模型名称");
        }
    }

    // 过滤条件 parents = thing_model 时，改为匹配除thing_model外的系统内置模型
    private void transferFilterParents(Filter filter) {
        if (filter == null) {
            return;
        }
        // Looks only at the filter's iterated entries; a FilterOp on parents equal to
        // "thing_model" is turned into an "in" over the other system model ids.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = (String) child.field;

            if ("parents".equals(field) && "thing_model".equals(child.value)) {
                child.setOp("in");
                List<String> sysModel = SysModelEnums.getSysModelExcludeThing();
                child.setValue(sysModel);
            }
        }
    }
    //endregion****方法****
}
