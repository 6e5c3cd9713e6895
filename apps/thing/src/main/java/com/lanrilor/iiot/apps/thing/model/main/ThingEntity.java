/*
 * Manages thing entities (devices, gateways, SMDC units and factory entities) as a business model:
 * it declares their stored and computed fields and overrides create, update, delete, search and
 * count. create, update and delete check connection settings and keep three stores in step: the
 * database, the Redis hashes "iiot:data:entity_info" and "iiot:data:tag_value:<bucket>", and the
 * in-memory tables filled by initTagValuesByFilter. Writes flush and commit before the caches are
 * touched, and schedules, rule-engine contexts and aggregation rules are updated last. Factory
 * entities form a tree whose links come from each entity's own model and its "parents" attribute,
 * which the tree, pass-through and parent/child lookups all rebuild the same way. Background work
 * also lives here: the offline-detection loop stopped through the shared isStop flag, the hourly
 * job that turns off message keeping, and a debounced factory-entity online-status check.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.common.enums.EdgeConfigAckCode;
import com.lanrilor.iiot.apps.thing.common.exception.EdgeConfigException;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物实体 业务模型
 */
@SDK.Model(name = "iiot_thing_entity", type = SDK.Model.ModelType.Buss,isAutoLog = Bool.True,displayName = "物实体",displayFormat = "{name}")
public class ThingEntity extends Model {

    /**
     * Name of the compute method shared by category, offline_monitor, report_time_unit,
     * report_time_config and valid_work_time_hour. Each of these is read from the entity's model
     * by computeProperty, not stored on the entity row.
     */
    private static final String COMPUTE_PROPERTY = "computeProperty";

    // 下次执行关闭报文保留的时间
    private static long nextCloseKeepOriginalMsgTime = System.currentTimeMillis() + 3600000L;

    //物模型
    static Property model_id = Property.ManyToOne("iiot_thing_model").displayName("物模型").tooltips("请选择物模型").isRequired().isDbIndex();
    //物模型名称-冗余
    static Property model_name = Property.String().displayName("物模型名称").tooltips("请选择物模型物模型名称").isStore(Bool.False);
    //实体名称
    static Property name = Property.String().displayName("实体名称").tooltips("请输入实体名称").length(128).isRequired().isDisplayForModel().isDbIndex();
    //实体类型 1设备 2网关 3SMDC 4工厂实体
    static Property entity_type = Property.Enum().displayName("实体类型").tooltips("请选择实体类型").isRequired().values(new LinkedHashMap<String, String>() {{
        // Codes read elsewhere in this class: "2" and "3" have children counted by gateway, "3" is
        // checked on delete and on start/stop for SMDC commands, and "4" skips the credential
        // checks and forms the factory tree.
        put("1", "设备");
        put("2", "网关");
        put("3", "SMDC");
        put("4","工厂实体");
    }}).defaultValue("1").isDbIndex();
    //物标识
    static Property mark = Property.String().displayName("物标识").tooltips("请输入物标识").length(128).validationType("^[a-zA-Z0-9_@#%&\\-\\*\\$]+$").isUnique().isDbIndex();
    //关联网关
    static Property gateway = Property.ManyToOne("iiot_thing_entity").displayName("关联网关").tooltips("请选择关联网关").isDbIndex();
    //所属项目
    static Property project_id = Property.ManyToOne("iiot_project").displayName("所属项目").tooltips("请选择项目").isRequired().isDbIndex();
    //标签
    static Property labels = Property.String().displayName("标签");
    //描述
    static Property description = Property.String().displayName("描述").tooltips("请输入描述");
    //连接方式
    static Property networkmode = Property.Enum().displayName("连接方式").tooltips("请选择连接方式").values(new LinkedHashMap<String, String>() {{
        // directConn needs account and password, which are also cached in Redis. gatewayConn and
        // smdcConn instead need the pair (gateway, message_mark) to be unique, and the gateway is
        // cached instead of the credentials.
        put("directConn", "直接连接");
        put("gatewayConn", "通过网关连接");
        put("smdcConn", "通过SMDC连接");
    }}).defaultValue("directConn").isDbIndex();
    //认证类型
    static Property auth_type = Property.Enum().displayName("认证类型").tooltips("请选择认证类型").values(new LinkedHashMap<String, String>() {{
        // Only one authentication type is offered, so conn_account and conn_password are the only
        // credentials the create and update checks look at.
        put("password", "密码");
    }}).defaultValue("password");
    //认证标识
    static Property conn_account = Property.String().displayName("认证标识").tooltips("请输入认证标识").length(256).validationType("[^$ ]+");
    //认证密钥
    static Property conn_password = Property.String().password().displayName("认证密钥").tooltips("请输入认证密钥").validationType("[\\w\\W]{8,512}");
    //通讯标识
    static Property message_mark = Property.String().displayName("通讯标识").tooltips("请输入通讯标识").defaultValue("this.mark").validationType("^[a-zA-Z0-9_@#%&\\-\\*\\$]+$").isDbIndex();
    // 采样周期方案
    static Property sampling_schemes = Property.List(Integer.class).displayName("采样周期方案（秒）");
    //最新工况时间
    static Property sie_last_report_time = Property.DateTime().displayName("最新工况时间").isReadonly().isStore(Bool.False).computeMethod("getFromTagValue");
    //首次上数时间
    static Property sie_first_report_time = Property.DateTime().displayName("首次上数时间").isReadonly().isStore(Bool.False).computeMethod("getFromTagValue");
    //'停用时间',
    static Property stop_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("停用时间");
    //厂商
    static Property manufactor = Property.String().displayName("厂商").length(128).validationType("english_chinese");
    //型号
    static Property model_number = Property.String().displayName("型号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");
    //固件版本号
    static Property firmware_version = Property.String().displayName("固件版本号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");
    //硬件版本号
    static Property hardware_version = Property.String().displayName("硬件版本号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");
    //分类
    static Property category = Property.String().displayName("分类").length(2048).isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY);
    /**
     * "0" disabled and "1" enabled. search shows a disabled entity with status "4", and an update
     * that sends this key always reschedules the entity.
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {{
        put("1", "启用");
        put("0", "停用");
    }}).defaultValue("1");
    //分组
    static Property group_id = Property.List(String.class).displayName("分组").length(2048);
    //离线监测周期 秒
    static Property offline_monitor = Property.Integer().displayName("离线监测周期（秒）").isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY);
    //工况生产时间单位 秒/毫秒 second / millisecond
    static Property report_time_unit = Property.Enum().displayName("工况生产时间最小单位（秒/毫秒）").isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY).values(new LinkedHashMap<String, String>() {{
        // Read from the model through computeProperty, so changing it on the model changes it for
        // every entity of that model.
        put("second", "秒");
        put("millisecond", "毫秒");
    }});
    //工况基准时间设置 1 生产时间 2 入云时间
    static Property report_time_config = Property.Enum().displayName("工况基准时间设置").isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY).values(new LinkedHashMap<String, String>() {{
        // Also taken from the model. createFactoryEntity builds factory models with "2" here and
        // "millisecond" for the time unit.
        put("1", "默认为生产时间（若无生产时间则由入云时间补充）");
        put("2", "默认为入云时间");
    }});
    //有效工况时间范围 计算属性
    static Property valid_work_time_hour = Property.Double().displayName("有效工况时间范围（小时）").isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY);
    //报文保留
    // 证书
    static Property cert_file_key = Property.String().displayName("证书路径").tooltips("请输入证书路径");
    static Property cert_is_download = Property.Boolean().displayName("证书是否已下载").tooltips("证书是否已下载").defaultValue(false);
    static Property cert_download_user = Property.String().displayName("证书下载用户");
    static Property cert_download_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").displayName("证书下载时间");
    static Property old_cert_file_key = Property.String().displayName("旧证书路径").tooltips("请输入证书路径");
    /**
     * The default is the empty string, so no retention choice is preset until a caller sends one.
     */
    static Property old_cert_file_remain_type = Property.Enum().displayName("原证书保留方式").tooltips("请输入原证书保留方式").values(new LinkedHashMap<String, String>() {{
        put("1", "新证书连接后原证书失效");
        put("2", "保留原证书");
        put("3", "吊销原证书");
    }}).defaultValue("");

    /**
     * Starts at 0 for every new entity. No method shown here reads or changes it.
     */
    static Property online_version = Property.Integer().displayName("在线状态版本").defaultValue(0);

    /**
     * Plain string defaults, not enums, so any protocol or format text passes validation.
     */
    static Property protocol_type = Property.String().displayName("协议类型").defaultValue("MQTT");
    static Property data_format = Property.String().displayName("数据格式").tooltips("请选择数据格式").defaultValue("Json");

    /**
     * Turning this on in create or update stamps keep_original_message_time with the current time,
     * and closeKeepOriginalMessage turns it off again once that stamp is 30 days old. Create,
     * update and initTagValuesByFilter copy the flag into the Redis entity_info entry.
     */
    static Property keep_original_message = Property.Boolean().displayName("报文保留").defaultValue(false);
    //报文保留开启时间
    static Property keep_original_message_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("报文保留开启时间");
    //首次报文时间
    static Property first_original_message_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("首次报文时间");

    //部署物实体
    static Property entity_deploys = Property.OneToMany("iiot_factory_entity_deploy", "id").displayName("部署物实体").onDelete("cascade");


    /**
     * @desc 动态属性
     */
    //状态 1在线 2离线 3未激活 4停用
    static Property sie_online = Property.Enum().displayName("状态").values(new LinkedHashMap<String, String>() {{
        // The stored value is only part of what users see: search shows "4" for every disabled
        // entity and "3" for an enabled one with no value or a stored "4". A filter on "4" is
        // rewritten to is_enable = "0".
        put("1", "在线");
        put("2", "离线");
        put("3", "未激活");
        put("4","停用");
    }}).defaultValue("3");

    //子设备数量
    static Property child_device_count = Property.Integer().displayName("子设备数量").isReadonly().isStore(Bool.False).computeMethod("getChildDeviceCount");
    /**
     * Computed by getParentFactoryEntity as a {label, value} map. A root factory entity gets label
     * "无" and value "factory_model".
     */
    static Property parent_id = Property.String().displayName("父节点（工厂实体）").isReadonly().isStore(Bool.False).computeMethod("getParentFactoryEntity");

    //测点、指令
    static Property properties = Property.OneToMany("iiot_thing_property", "entity_id").displayName("测点").isStore(Bool.False);
    /**
     * Both relations are marked not stored, so they are not persisted through this model's own
     * rows.
     */
    static Property orders = Property.OneToMany("iiot_thing_order", "entity_id").displayName("指令").isStore(Bool.False);


    //聚合规则
    static Property aggregation_rule = Property.OneToMany("iiot_aggregation_rule", "model_id").displayName("聚合规则").isStore(Bool.False);

    private static final Logger logger = LoggerFactory.getLogger(ThingEntity.class);

    /**
     * Compute method for the non-stored report-time properties. It reads the live tag value from
     * Redis instead of the database.
     */
    @SuppressWarnings("all")
    public Object getFromTagValue(RecordSet rs, String propertyName) {
        Object result = null;
        String entity_id =  rs.getId();//当前物实体的ID

        // redis_utils is a model that wraps Redis commands. call takes the command name first and
        // its arguments after it.
        RecordSet redis = rs.getMeta().get("redis_utils");

        // Tag values are spread over 1000 Redis hashes. The bucket is the absolute value of the
        // id's hashCode modulo 1000, so it runs 0..999. For example, a hashCode of -12345 gives
        // -345, then 345, so the key is "iiot:data:tag_value:345". delete and
        // initTagValuesByFilter build the same key, so all three must change together.
        String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(entity_id.hashCode() % 1000));
        // The field inside the bucket is "<entityId>_<propertyName>", the same layout used for
        // "<entityId>_<custom_property_id>" when tags are deleted or loaded.
        String field = String.format("%s_%s", entity_id, propertyName);
        // Gives null or blank when the entity has never reported this property, and the result
        // then stays null.
        String redisValueStr = (String)redis.call("hget", key, field);
        if(StringUtils.isNotBlank(redisValueStr)){
            // The stored value is a JSON object. Only its "value" entry is returned, and a missing
            // or blank entry leaves the result null.
            Map<String, Object> redisValue = JSON.parseObject(redisValueStr, HashMap.class);
            if(redisValue != null && redisValue.containsKey("value")){
                result = redisValue.get("value");
            }
        }
        // 时间 转换
        if("sie_last_report_time".equals(propertyName) || "sie_first_report_time".equals(propertyName)){
            // Objects.toString turns null into "null", which isCreatable rejects, so a missing
            // value is returned as null rather than as a date.
            String str = Objects.toString(result);
            if(NumberUtils.isCreatable(str)){
                // A numeric value is taken as epoch milliseconds and returned as a formatted date
                // string. Any non-numeric value is returned unchanged.
                result = DateUtil.formatDateSeconds(new Date(NumberUtils.createLong(str)));
            }
        }
        return result;
    }

    //获取子设备数量
    public Long getChildDeviceCount(RecordSet rs,String propertyName){
        // The switch needs entity_type to be present on the record, since a switch on a null
        // string throws.
        String entity_type = rs.getStr("entity_type");
        String id = rs.getId();
        switch (entity_type) {
            case "2":
            case "3":
                // Counts the entities whose gateway points at this one. The count goes through
                // this class's count override, so the filter passes convertFilter first.
                Filter filter = Filter.equal("gateway",id);
                return rs.count(filter);
            default:
                // Devices ("1") and factory entities ("4") cannot be a gateway here, so they
                // always report 0 children.
                return 0L;
        }
    }

    /**
     * 获取父节点名称
     * @param rs
     * @param propertyName
     * @return
     */
    public Map<String, Object> getParentFactoryEntity(RecordSet rs, String propertyName){
        Map<String, Object> result = new HashMap<String, Object>();
        String modelId = rs.getStr("model_id");
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        // The model's "parents" attribute holds the parent model id. The value "factory_model"
        // marks a model with no parent factory entity.
        String parentModelId = modelRs.browse(modelId).getStr("parents");

        if("factory_model".equals(parentModelId)){
            result.put("label", "无");
            result.put("value", "factory_model");
        }
        else {
            // Takes the first entity built on the parent model. Each factory entity gets its own
            // model in createFactoryEntity, so that row is the parent factory entity.
            RecordSet parentEntity = rs.find(Filter.equal("model_id", parentModelId), 1, 0, "");

            // label and value follow the {label, value} shape that many-to-one fields use for
            // display, so the UI can treat parent_id like a reference.
            result.put("label", parentEntity.getStr("name"));
            result.put("value", parentEntity.getId());
        }

        return result;
    }

    /**
     * Compute method for category, offline_monitor, the report-time settings and
     * valid_work_time_hour. Each value is read from the entity's model, so these fields follow the
     * model and are never stored on the entity. It returns null when the model is unknown.
     */
    public Object computeProperty(RecordSet rs, String propertyName) {
        // The variable parents holds the model id. It is resolved through getModelId, which checks
        // the in-memory entity table first and the Redis entity_info entry second, so this works
        // even for a record that is not yet cached in the database session.
        String parents = getModelId(rs, rs.getId());
        ModelMeta modelMeta = ModelUtil.getModelById(rs, parents);
        if (modelMeta != null) {
            return modelMeta.getAttr(propertyName);
        }
        return null;
    }


    /**
     * 创建物实体，按连接方式校验认证信息和通讯标识
     * @param rs
     * @param valuesList
     * @return
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        RecordSet entityRs = rs;

        //检查【启用实体数】|【测点数量】
        List<String> addEntityModelIds = valuesList.stream().map(bean -> bean.get("model_id").toString()).collect(Collectors.toList());
        // The entity and tag limits are checked against the model ids of the whole batch before
        // any row is created.
        rs.getMeta().get("iiot_thing_property").call("checkPropertyLimit",addEntityModelIds,null);

        // Collects one "gateway:message_mark" key per row that uses gatewayConn or smdcConn.
        List<String> temps = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            String networkmode = (String) values.get("networkmode");
            // For devices behind a gateway or SMDC, the pair (gateway, message_mark) must be
            // unique. A blank message_mark falls back to mark, matching the "this.mark" default of
            // message_mark.
            if ("gatewayConn".equals(networkmode) || "smdcConn".equals(networkmode)) {
                //通讯标识为空时使用物标识
                String gateway = (String)values.get("gateway");
                String message_mark = (String)values.get("message_mark");

                if (StringUtils.isBlank(message_mark)){
                    message_mark = (String)values.get("mark");
                }

                // This checks against rows already stored. Duplicates inside the batch itself are
                // caught after the loop.
                RecordSet t = entityRs.find(Filter.equal("gateway",gateway).and(Filter.equal("message_mark",message_mark)),100000000,null,null);

                if (t != null && t.any()){
                    throw new UserException("通讯标识重复，请修改后再新增");
                }

                // This collects "gateway:message_mark" keys, e.g. "g1:dev01", for the in-batch
                // duplicate check below.
                temps.add(gateway + ":" + message_mark);
            }
            else {
                // Factory entities (type "4") have no connection, so credentials are only required
                // for the other types when they are not behind a gateway or SMDC.
                if (!"4".equals(values.get("entity_type"))) {
                    //直接连接时，认证标识/密钥必填，entity_type=3(SMDC)也和直连一样，不选网关
                    if (StringUtils.isBlank((String) values.get("conn_account"))) {
                        throw new UserException("连接方式为直连时，认证标识不能为空");
                    }
                    if (StringUtils.isBlank((String) values.get("conn_password"))) {
                        throw new UserException("连接方式为直连时，认证秘钥不能为空");
                    }
                }
            }
            //创建记录时，如果开启了报文保留（在物实体记录中），需要将报文保留开启时间记录下来
            if (values.get("keep_original_message") != null && (boolean) values.get("keep_original_message") == true){
                values.put("keep_original_message_time",new Date());
            }
        }
        //防止重复创建重复的通讯标识
        long count = temps.stream().distinct().count();
        if (count != temps.size()){
            throw new UserException("通讯标识重复，请修改后再新增");
        }


        // 创建时，从物模型带出只读字段
        for(Map<String, Object> values: valuesList){
            String modelId = (String) values.get("model_id");

            // An unknown model fails the whole create. The error shows the model name if the
            // caller sent one, and the id otherwise.
            ModelMeta modelMeta = ModelUtil.getModelById(entityRs, modelId);
            if(modelMeta  == null){
                String modelName = (String) values.get("model_name");
                String errorMsg = null;
                if(StringUtils.isNotBlank(modelName)){
                    errorMsg = String.format("找不到模型：%s", modelName);
                }
                else {
                    errorMsg = String.format("找不到模型：%s", modelId);
                }
                throw new UserException(errorMsg);
            }
            // Manufacturer, model number and firmware and hardware versions are always overwritten
            // from the model, so values sent by the caller are ignored.
            values.put("manufactor", modelMeta.getAttr("manufactor"));
            values.put("model_number", modelMeta.getAttr("model_number"));
            values.put("firmware_version", modelMeta.getAttr("firmware_version"));
            values.put("hardware_version", modelMeta.getAttr("hardware_version"));
        }

        // The base create stores the rows with the values enriched above and returns them as one
        // record set, which the loop below walks row by row.
        RecordSet result = (RecordSet)entityRs.callSuper(ThingEntity.class, "create", valuesList);

        // Flush and commit happen before the Redis and schedule steps, so the new rows are already
        // persisted when other services react to them.
        entityRs.getMeta().flush();
        entityRs.getMeta().commit();

        //1、获取记录id和实体名称
        //2、获取记录model_id，根据model_id获取测点
        //3、在redis中创建记录
        RecordSet tagValueModel = entityRs.getMeta().get("iiot_thing_entity_tagvalue");
        for(RecordSet recordSet : result){
            String model_id = recordSet.getStr("model_id");
            // The ids come from the returned records, since they only exist after the base create.
            String entity_id = recordSet.getStr("id");
            String entity_name = recordSet.getStr("name");

            ModelMeta modelMeta = ModelUtil.getModelById(entityRs, model_id);
            if(modelMeta == null){
                throw new UserException(String.format("找不到模型：%s", model_id));
            }

            // The model is looked up again per created row, so a model removed between the two
            // loops still fails here.
            Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
            // 处理默认值 实体只有名称不同，属性要根据实体的创建时间 填入默认值
            List<Map<String, Object>> model_properties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
            // Tags with property_source "3" get the entity's create_date as both ts and cloud_ts,
            // so entities of one model differ in their default timestamps.
            model_properties.forEach(p->{
                String property_source = MapUtils.getString(p, "property_source");
                if("3".equals(property_source)){
                    // create_date is filled by the base create, so the default timestamps equal
                    // the moment each row was stored.
                    long ts = recordSet.getDate("create_date").getTime();
                    p.put("ts", ts);
                    p.put("cloud_ts", ts);
                }
            });
            // The cache entry keeps model_id and the message-keeping fields. getModelId falls back
            // to this model_id when the in-memory table has no row.
            Map<String, Object> values = new HashMap<String, Object>(){{
                put("model_id", model_id);
                put("keep_original_message",recordSet.get("keep_original_message"));
                put("first_original_message_time",recordSet.get("first_original_message_time"));
            }};
            // Directly connected entities are cached with their account and password. All other
            // entities are cached with their gateway instead. update and initTagValuesByFilter
            // keep the same layout.
            if("directConn".equals(recordSet.get("networkmode"))){
                String account = recordSet.getStr("conn_account");
                String password = recordSet.getStr("conn_password");

                values.put("account", account);
                values.put("password", password);
            }
            else {
                String gateway = recordSet.getStr("gateway");
                values.put("gateway", gateway);
            }

            // The field in "iiot:data:entity_info" is the entity id, and the value is the JSON of
            // this map.
            entityRs.getMeta().get("redis_utils").call("hmset", "iiot:data:entity_info", new HashMap<String, String>(){{
                put(entity_id, JSONHelper.toJSONString(values));
            }});
        }

        //注册上下文
        registerRuleContext(result);

        //添加调度
        entityRs.getMeta().get("iiot_entity_schedule").call("addSchedule", new Object[]{result.getIds()});

        //向聚合规则中添加物实体
        entityRs.getMeta().get("iiot_aggregation_rule").call("addEntityIdToAllAggRule", Arrays.asList(result.getIds()));
        return result;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // 设置为false, 用于判断id是否存在
        rs.getMeta().addArgument("useDisplayForModel", false);

        List<String> properties = Arrays.asList("model_id", "entity_type", "is_enable");
        // Only the three fields needed for the checks and the reschedule decision are read. The
        // stored values come back keyed by those names.
        List<Map<String, Object>> entityList = rs.search(Filter.equal("id", rs.getId()), properties, 1, 0,null);
        // Updating an id that no longer exists is rejected before any validation.
        if (entityList.size() == 0) {
            throw new UserException("该设备不存在，请检查参数");
        }
        Map<String, Object> oldEntityData = entityList.get(0);

        //更新记录时，消息通讯标识不能重复，直连
        String networkmode = (String) values.get("networkmode");
        // Uniqueness is checked only when the update itself sends gatewayConn or smdcConn. An
        // update without networkmode skips this check.
        if ("gatewayConn".equals(networkmode) || "smdcConn".equals(networkmode)) {
            //通讯标识为空时使用物标识
            String gateway = (String)values.get("gateway");//子设备
            String message_mark = (String)values.get("message_mark");

            if (StringUtils.isBlank(message_mark)){
                message_mark = (String)values.get("mark");
            }

            // Searches every stored entity, not only this one, so that a clash with another row is
            // found.
            RecordSet t = rs.find(Filter.equal("gateway",gateway).and(Filter.equal("message_mark",message_mark)),100000000,null,null);

            if (t != null && t.any() ){
                // A match on the record being updated is not a conflict. Only another entity with
                // the same gateway and mark is.
                if (!t.getId().equals(rs.getId())){
                    throw new UserException("通讯标识重复，请修改后再保存");
                }
            }
        }
        else {
            // Credentials are only enforced when the update itself sets networkmode to directConn.
            // Factory entities ("4") are exempt.
            if ("directConn".equals(networkmode) && !"4".equals(oldEntityData.get("entity_type"))) {
                //直接连接时，认证标识/密钥必填
                if (StringUtils.isBlank((String) values.get("conn_account"))) {
                    throw new UserException("连接方式为直连时，认证标识不能为空");
                }
                if (StringUtils.isBlank((String) values.get("conn_password"))) {
                    throw new UserException("连接方式为直连时，认证秘钥不能为空");
                }
            }
        }

        // 不能修改所属模型ID、实体类型
        if(values.get("model_id") != null) {
            String modelIdByValue = null;
            // model_id may come in as a display map {value, label} or as a plain id. Both are
            // compared as a string against the stored id.
            if(values.get("model_id") instanceof Map){
                modelIdByValue = ((Map) values.get("model_id")).get("value").toString();
            }else {
                modelIdByValue = values.get("model_id").toString();
            }
            if (!modelIdByValue.equals(oldEntityData.get("model_id"))) {
                throw new UserException("【所属物模型】不允许修改");
            }
        }

        if(values.get("entity_type") != null) {
            // entity_type is compared as a string, so an Integer 1 sent by a caller still matches
            // a stored "1".
            if (!values.get("entity_type").toString().equals(oldEntityData.get("entity_type"))) {
                throw new UserException("【物实体类型】不允许修改");
            }
        }

        // The report times are computed from Redis and model_id cannot change, so these keys are
        // removed before the base update.
        values.remove("sie_last_report_time"); //最新工况时间
        values.remove("sie_first_report_time"); //首次上数时间
        values.remove("model_id");
        //更新记录时，如果开启了报文保留（在物实体记录中），需要将报文保留开启时间更新
        if (values.get("keep_original_message") != null && (boolean) values.get("keep_original_message") == true){
            values.put("keep_original_message_time",new Date());
        }
        // The base update runs before the Redis merge. The cache only picks up values that made it
        // into the database.
        RecordSet result = (RecordSet) rs.callSuper(ThingEntity.class, "update", values);

        // 刷新缓存到DB
        rs.getMeta().flush();
        rs.getMeta().commit();

        Map<String, Object> entityInfoUpdateValues = new HashMap<>();
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Reads the current cached JSON for this entity, the same "iiot:data:entity_info" entry
        // that create and initTagValuesByFilter write.
        String temp = (String) redis.call("hget", "iiot:data:entity_info", rs.getId());
        Map<String, Object> redisValue = new HashMap<>();
        // The cached JSON is merged, not replaced, so cached keys this update does not touch, like
        // model_id, are kept.
        if (StringUtils.isNotBlank(temp)) {
             redisValue = JSON.parseObject(temp, Map.class);
        }
        // For example, values {networkmode: "directConn", conn_password: "x"} give {password: "x",
        // gateway: ""}, which is merged over the cached map. A blank account or password keeps the
        // cached one.
        if ("directConn".equals(networkmode) && (values.containsKey("conn_account") || values.containsKey("conn_password"))) {
            String conn_account = MapUtils.getString(values, "conn_account");
            String conn_password = MapUtils.getString(values, "conn_password");

            if(StringUtils.isNotBlank(conn_account)){
                entityInfoUpdateValues.put("account", conn_account);
            }
            if(StringUtils.isNotBlank(conn_password)){
                entityInfoUpdateValues.put("password", conn_password);
            }

            // 确保key存在
            entityInfoUpdateValues.put("gateway", "");
        }
        else if(values.containsKey("gateway")){
            // Sent as null, the gateway is written as null, since MapUtils.getString gives null
            // for a null value.
            String gateway = MapUtils.getString(values, "gateway");
            entityInfoUpdateValues.put("gateway", gateway);
        }

        if (values.get("keep_original_message") != null){
            entityInfoUpdateValues.put("keep_original_message",values.get("keep_original_message"));
        }

        if (values.get("first_original_message_time") != null){
            entityInfoUpdateValues.put("first_original_message_time",values.get("first_original_message_time"));
        }


        // Redis is only rewritten when at least one cached field changed.
        if(!entityInfoUpdateValues.isEmpty()){
            redisValue.putAll(entityInfoUpdateValues);
            // hsetObject writes the merged map object under the entity id, so the whole entry is
            // replaced by the merged result.
            redis.call("hsetObject", "iiot:data:entity_info", rs.getId(), redisValue);
        }

        // 启用中的实体或启用状态有变化时更新调度
        if("1".equals(oldEntityData.get("is_enable")) || values.containsKey("is_enable")){
            rs.getMeta().get("iiot_entity_schedule").browse("schedule").call("updateSchedule", result.getId());
        }

        return result;
    }


    /**
     * Forces an entity offline when its gateway changes. oldGateway must not be null. A null new
     * gateway counts as "", so moving from "" to null is no change.
     */
    public void dealChangeGatewayOffline(RecordSet rs, String entityId, String oldGateway, String newGateway) {
        // 新网关为空时按空字符串比较
        if (newGateway == null) {
            newGateway = "";
        }

        if (oldGateway.equals(newGateway)) {
            return;
        }

        // Reads sie_online from the in-memory tag table, not from Redis or the database.
        RecordSet onlineTag = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue")
                .call("getTagValuesByEntityId", entityId, Collections.singletonList("sie_online"));

        // 修改所属网关时，若单节设备在线则自动强制下线
        if (onlineTag == null || !onlineTag.any() || !"1".equals(onlineTag.getStr("value"))) {
            return;
        }

        // 获取会话Session
        RecordSet clientSessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", entityId);
        // With an open session, the session is marked "recovery_disconnect" and then closed.
        // Without one, the offline processor runs directly.
        if (clientSessions != null && clientSessions.any()) {
            // ensureOne requires exactly one matching session before it is updated and closed.
            clientSessions.ensureOne();
            logger.info("设备服务-->修改物实体所属网关，强制断开mqtt连接, 物实体：{}", entityId);
            // 设置强制下线状态
            clientSessions.update(new HashMap<String, Object>() {{
                put("disconnect_reason", "recovery_disconnect");
            }});
            // 发布会话退出消息
            clientSessions.call("exit");

        } else {
            logger.info("设备服务-->所属网关改变，强制断开设备{}自动离线", entityId);
            // Runs the offline processor with no extra arguments, so its defaults apply for reason
            // and logging.
            rs.getMeta().get("iiot_device_offline_processor").call("execute", entityId, null, false, null);
        }
    }

    @Override
    public boolean delete(RecordSet recordSets) {
        // All checks run for every record before anything is deleted, so a single blocked record
        // stops the whole delete.
        for(RecordSet recordSet : recordSets){
            //如果是SMDC实体, 判断是否该实体下挂载的物实体状态是否是启用的
            if("3".equals(recordSet.get("entity_type"))){
                // An SMDC entity with at least one enabled child cannot be deleted.
                Filter filter = Filter.equal("gateway",recordSet.getId());
                // Filter.and changes this filter in place, so the search below matches children
                // that are both under this SMDC and enabled.
                filter.and(Filter.equal("is_enable", "1"));

                // find runs against the whole model, not only the records being deleted, so
                // children outside the delete set are found too.
                RecordSet sonsCheck = recordSets.find(filter,1,0,"");

                if(sonsCheck != null && sonsCheck.any()){
                    throw new UserException(String.format("SMDC实体(%s)下挂载的物实体仍处于启用状态,请先删除或停用子设备", recordSet.getId()));
                }
            }

            // 关联的物实体不允许删除
            RecordSet deployCheck = recordSets.getMeta().get("iiot_factory_entity_deploy").find(Filter.equal("deploy_entity_id", recordSet.getId()), 1, 0, "");
            if(deployCheck != null && deployCheck.any()){
                // Reads the deploying factory entity's name only for the error message.
                String factoryEntityName = recordSets.browse(deployCheck.getStr("factory_entity_id")).getStr("name");
                throw new UserException(String.format("实体【%s】已被工厂实体【%s】部署，请移除后再删除",  recordSet.getStr("name"), factoryEntityName));
            }
        }

        // 删除记录后，清理测点缓存、实体缓存及调度
        boolean result = ((boolean)recordSets.callSuper(ThingEntity.class, "delete"));
        recordSets.getMeta().flush(); //刷新到数据库
        recordSets.getMeta().commit();

        RecordSet redis = recordSets.getMeta().get("redis_utils");

        for(String id : recordSets.getIds()){
            //根据ID和所有测点名字delete
            String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(id.hashCode() % 1000));
            // If the model id or the model cannot be found, the tag cleanup is skipped for that
            // id, but its entity_info and status entries are still removed below.
            String modelId = (String) recordSets.call("getModelId", id);
            if (StringUtils.isBlank(modelId)) {
                logger.warn("设备服务-->模型ID为空");
                continue;
            }
            ModelMeta model_meta = ModelUtil.getModelById(recordSets, modelId);
            if (null == model_meta) {
                logger.warn("设备服务-->找不到模型【{}】", modelId);
                continue;
            }

            Collection<PropertyMeta> model_properties = model_meta.getProperties();
            // One field per model property, e.g. id "e1" with properties "t" and "p" gives "e1_t"
            // and "e1_p".
            List<String> fields = model_properties.stream().map(p -> String.format("%s_%s", id, p.getAttrAsStr("custom_property_id"))).collect(Collectors.toList());
            // One hdel call removes all of this entity's tag fields from its bucket. Fields of
            // other entities in the same bucket stay.
            redis.call("hdel", key, fields);
        }

        //从聚合规则中删除物实体（其模型由实体缓存信息查得，先于缓存删除）
        recordSets.getMeta().get("iiot_aggregation_rule").call("removeEntityIdToAllAggRule", Arrays.asList(recordSets.getIds()));

        //删除物实体缓存信息和状态
        redis.call("hdel", "iiot:data:entity_info", Arrays.asList(recordSets.getIds()));
        redis.call("hdel", "iiot:data:entity_status", Arrays.asList(recordSets.getIds()));

        //删除调度
        recordSets.getMeta().get("iiot_entity_schedule").browse("schedule").call("deleteSchedule", new Object[]{recordSets.getIds()});

        return result;
    }

    /**
     * 处理search过滤条件中，关联字段向真实字段的转换
     * 1、category 转换为 model_id 范围内筛选
     * 2、sie_online 为 4 时转换为 is_enable = 0，为 2 时追加 is_enable = 1
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer rows, Integer start, String sort) {
        // The display setting is read before anything else changes it, so a caller's value of true
        // is restored on the arguments before the base search.
        Boolean useDisplayForModel = (Boolean) rs.getMeta().getArgument("useDisplayForModel");
        // 转换过滤条件
        filter = convertFilter(rs, filter);

        // A null filter makes this return an empty list, not all rows.
        if (filter == null) {
            return new ArrayList<>();
        }

        //如果请求了sie_online字段 但是没有包含is_enable字段, 则需要添加字段以便于判断
        if(properties.contains("sie_online") && !properties.contains("is_enable")){
            properties.add("is_enable");
        }

        // 设置为true, 获取model_id对应的名字
        if (useDisplayForModel != null && useDisplayForModel) {
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", true);
            rs.getMeta().setArguments(arguments);
        }

        List<Map<String, Object>> resultList = (List<Map<String, Object>>)rs.callSuper(ThingEntity.class,"search", filter, properties, rows, start, sort);
        for(Map<String, Object> resultItem : resultList){
            // Rows are only adjusted when both sie_online was asked for and is_enable came back.
            if (resultItem.containsKey("is_enable") && properties.contains("sie_online")){
                String isEnable = resultItem.get("is_enable").toString();
                String sieOnline = (String) resultItem.get("sie_online");
                // A disabled entity always shows "4" ("停用"), whatever its stored status.
                if ("0".equals(isEnable)){
                    resultItem.put("sie_online","4");
                    continue;
                }
                // An enabled entity with no status, or a stale "4", is shown as "3" ("未激活").
                if (sieOnline == null || "4".equals(sieOnline)){
                    resultItem.put("sie_online","3");
                }
            }

        }
        return resultList;
    }

    /**
     * 系统内部调用，过滤条件不做停用转换处理，过滤条件不做分类处理
     *
     * @param rs
     * @param filter
     * @param properties
     * @param rows
     * @param start
     * @param sort
     * @return
     */
    public List<Map<String, Object>> search_origin(RecordSet rs, Filter filter, List<String> properties, Integer rows, Integer start, String sort) {
        // Skips convertFilter and the status mapping, so sie_online and category conditions are
        // sent to the base search as they are. checkIsOnline uses this to match the stored "1".
        return (List<Map<String, Object>>)rs.callSuper(ThingEntity.class,"search", filter, properties, rows, start, sort);
    }

    /**
     * 处理count过滤条件中，关联字段向真实字段的转换
     * 1、category 转换为 model_id
     * 2、sie_online 为 4 时转换为 is_enable = 0，为 2 时追加 is_enable = 1
     */
    @Override
    public long count(RecordSet rs, Filter filter) {
        // The same rewriting as search, so counts and result lists agree for category and
        // sie_online filters.
        filter = convertFilter(rs, filter);
        if (filter == null) {
            return 0;
        }
        return (Long) rs.callSuper(ThingEntity.class,"count", filter);
    }

    /**
     * 根据 entity_id 获取 model_id
     *
     * @param rs
     * @param entity_id
     * @return
     */
    public String getModelId(RecordSet rs, String entity_id) {
        // The in-memory table filled by initTagValuesByFilter is tried first. The Redis JSON from
        // create or initTagValuesByFilter is the fallback, and null is returned when neither has
        // the entity.
        List<Map<String, Object>> entityInfos = rs.getMeta().get("iiot_entity_info").search(Filter.equal("id", entity_id), Collections.singletonList("model_id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(entityInfos)) {
            String result = MapUtils.getString(entityInfos.get(0), "model_id");
            if (StringUtils.isNotBlank(result)) {
                return result;
            }
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        String temp = (String) redis.call("hget", "iiot:data:entity_info", entity_id);
        if (StringUtils.isNotBlank(temp)) {
            Map<String, String> redisValue = JSON.parseObject(temp, Map.class);
            return MapUtils.getString(redisValue, "model_id");
        }
        return null;
    }


    /**
     * 获取默认值
     * @param fields
     * @return
     */
    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields){
        // The defaults are built entirely by DefaultValueUtils from the given field map.
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }


    /**
     * 通过物实体ID获取 服务名
     * @param rs
     * @param entityId
     * @return
     */
    public String getService(RecordSet rs, String entityId){
        // Distributed deployments ask the proxy for the service that owns the entity. A single
        // node always answers "server". Any other deployment value gives null.
        String result = null;
        switch (ThingConstant.DEPLOYMENT){
            case "distributed":
            case "docker-distributed":
                RecordSet sideCar = rs.getMeta().get("ApiProxy");
                // The proxy maps an entity id, as a resource, to the name of the service it is
                // scheduled on.
                result = (String) sideCar.call("searchServiceNameByResource", entityId);
                break;
            case "SINGLE":
                result = "server";
                break;
            default:
                break;
        }
        return result;
    }

    @SDK.MethodService(description = "根据实体ID获取所在服务的IP地址。channel可选mqtt、websocket或api，为空时只获取ip")
    public Map<String, List<String>> getIpAddressByIds(RecordSet rs, List<String> entityIds, String channel) {
        // Groups entity ids by address. For example, e1 and e2 on address A and e3 on B give {A:
        // [e1, e2], B: [e3]}.
        Map<String, List<String>> result = new HashMap<>();
        if (CollectionUtils.isEmpty(entityIds)) {
            return result;
        }

        for (String entityId : entityIds) {
            String ip = getIpAddressById(rs, entityId, channel);
            // Ids whose service is unknown give null and are left out of the map rather than
            // causing an error.
            if (Objects.isNull(ip)) {
                continue;
            }
            if (!result.containsKey(ip)) {
                result.put(ip, new ArrayList<>());
            }
            result.get(ip).add(entityId);
        }
        return result;
    }

    /**
     * 获取物实体IP地址
     * @param rs
     * @param entityId
     * @param channel   mqtt/websocket/api
     * @return
     */
    @SDK.MethodService(description = "根据实体ID获取所在服务的IP地址。channel可选mqtt、websocket或api，为空时只获取ip")
    public String getIpAddressById(RecordSet rs, String entityId, String channel){
        // Addresses come from system configuration entries keyed "<service>.<channel>" or
        // "<service>.ip".
        RecordSet configs = rs.getMeta().get("iiot_system_configuration");

        String serviceName = getService(rs, entityId);
        if(StringUtils.isBlank(serviceName)){
            return null;
        }

        switch (ThingConstant.DEPLOYMENT) {
            case "SINGLE":
                // In a single deployment the service is "server", so the key is "server.ip" by
                // default or "server.mqtt", "server.websocket" or "server.api" for those channels.
                String key = serviceName + ".ip";
                if("mqtt".equals(channel) || "websocket".equals(channel) || "api".equals(channel)){
                    key = serviceName + "." + channel;
                }
                // A missing or blank configuration entry is an error for the caller, not a null
                // result.
                String result = (String) configs.call("getByKey", key);
                if(StringUtils.isBlank(result)) {
                    throw new UserException("找不到" + entityId + "配置信息，请先在系统配置中添加键为" + key + "的配置项");
                }
                return result;
            case "distributed":
            case "docker-distributed":
                // In a distributed deployment, mqtt and websocket use the entity's service, e.g.
                // "svc1.mqtt". api uses "server.api", and any other channel uses "server.ip".
                String key1 = "server.ip";
                if("mqtt".equals(channel) || "websocket".equals(channel)){
                    key1 = serviceName + "." + channel;
                    if (StringUtils.isBlank(entityId)) {
                        logger.info("传入的物实体ID为空");
                        return null;
                    }
                    if (StringUtils.isBlank(serviceName)) {
                        logger.info("没有找到物实体（" + entityId + "）所在服务，请在设备节点管理中检查这个物实体是否未成功调度到服务中");
                        return null;
                    }
                }
                else if("api".equals(channel)){
                    key1 = "server.api";
                }
                String configValue = (String) configs.call("getByKey", key1);
                if(StringUtils.isBlank(configValue)) {
                    throw new UserException("找不到物实体（" + entityId + "）的mqtt配置信息，请先在系统配置中添加键为" + key1 + "的配置项");
                }
                return configValue;
        }
        // Reached only for a deployment value that is neither single nor distributed.
        return null;
    }


    /**
     * Every service's address for the channel (mqtt/websocket/api; empty: ip), by service name,
     * read from the same system configuration keys as getIpAddressById.
     */
    @SDK.MethodService(description = "获取所有服务的IP地址。channel可选mqtt、websocket或api，为空时只获取ip")
    public Map<String, String> getAllIpAddress(RecordSet rs, String channel) {
        RecordSet configs = rs.getMeta().get("iiot_system_configuration");
        // The suffix matches getIpAddressById: a known channel name or "ip".
        String suffix = "mqtt".equals(channel) || "websocket".equals(channel) || "api".equals(channel) ? channel : "ip";
        List<String> services = new ArrayList<>();
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            services.add("server");
        } else {
            // In a distributed deployment, the services are those registered for the app
            // "iiot_thing".
            List<Map<String, Object>> all = (List<Map<String, Object>>) rs.getMeta().get("ApiProxy").call("searchAllServiceNames", "iiot_thing");
            for (Map<String, Object> service : all) {
                services.add(String.valueOf(service.get("name")));
            }
        }
        Map<String, String> result = new HashMap<>();
        for (String service : services) {
            String address = (String) configs.call("getByKey", service + "." + suffix);
            // Services without a configured address are left out, so the map can have fewer
            // entries than services.
            if (StringUtils.isNotBlank(address)) {
                result.put(service, address);
            }
        }
        return result;
    }

    /** Every service's websocket address as ws://host:port (the configured host:port takes the scheme). */
    @SDK.MethodService(description = "获取所有服务的Websocket地址")
    public List<String> getAllWebsocketAddress(RecordSet rs) {
        List<String> result = new ArrayList<>();
        for (String address : getAllIpAddress(rs, "websocket").values()) {
            result.add(address.contains("://") ? address : "ws://" + address);
        }
        return result;
    }

    /**
     * 根据设备id获取对应的网关id，直连设备返回设备本身，其他设备如果没有网关，则返回null
     */
    public String getGatewayId(RecordSet rs, String entityId){
        List<String> entityProperty = new ArrayList<>();
        entityProperty.add("gateway");
        entityProperty.add("networkmode");

        // The search goes through this class's search override. An unknown id is an error, not a
        // null result.
        List<Map<String, Object>> entityList = rs.search(Filter.equal("id", entityId), entityProperty, 1, 0, null);
        if (entityList == null || entityList.size() == 0){
            throw new UserException("物实体id:" + entityId + "不存在，请检查参数");
        }
        Map<String, Object> entityData = entityList.get(0);
        String gatewayId = null;
        // A directly connected entity is its own gateway for routing.
        if("directConn".equals(entityData.get("networkmode"))){
            gatewayId = entityId;
        }
        else {
            Object gatewayData = entityData.get("gateway");

            if (gatewayData == null) {
                gatewayId = null;
            } else if (gatewayData instanceof Map) {//ManyToOne
                gatewayId = ((Map) gatewayData).get("value").toString();
            } else {
                gatewayId = gatewayData.toString();
            }
        }

        return gatewayId;
    }

    /**
     * Single node gives ["server"]. Distributed gives every service name of the current app. Any
     * other deployment gives an empty list.
     */
    public List<String> getAllServices(RecordSet rs){
        List<String> result = new ArrayList<>();
        switch (ThingConstant.DEPLOYMENT){
            case "distributed":
            case "docker-distributed":
                List<Map<String, Object>> servicesMap = (List<Map<String, Object>>) rs.getMeta().get("ApiProxy")
                        .call("searchAllServiceNames", ThingConstant.CURRENT_APP_NAME);
                // Reads the "name" of each service entry registered for the current app.
                result = servicesMap.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toList());
                break;
            case "SINGLE":
                result.add("server");
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 创建工厂实体、及其对应模型
     */
    @SDK.MethodService(description = "创建工厂实体")
    public RecordSet createFactoryEntity(RecordSet rs, List<Map<String, Object>> valuesList) {
        for(Map<String, Object> entityMap : valuesList){
            String modelId = null;
            // parent_id is either "factory_model" for a root or the id of an existing factory
            // entity whose model becomes the new model's parent.
            String parentId = (String) entityMap.get("parent_id");
            if("factory_model".equals(parentId)){
                modelId = parentId;
            }
            else {
                modelId = rs.browse(parentId).getStr("model_id");
            }

            String finalModelId = modelId;
            // Each factory entity gets a fresh model of type "4" named by a generated id, with
            // offline_monitor 300 seconds, millisecond time unit and report_time_config "2".
            Map<String, Object> modelMap = new HashMap<String, Object>(){{
                put("name", IdGenerator.nextId());
                put("model_type", "4");
                put("parents", finalModelId);
                put("category", Collections.singletonList(Collections.singletonList("iiot_category_all")));
                put("is_enable", "1");
                put("offline_monitor", 300);
                put("report_time_unit", "millisecond");
                put("report_time_config", "2");
                put("is_auto_register",false);
            }};

            // The model is created before the entity, so create can find it when it loads model
            // attributes.
            RecordSet createResult = rs.getMeta().get("iiot_thing_model").create(modelMap);

            // create only skips the credential check for entity_type "4", so callers pass that
            // type in each row. The empty credentials and group list are set so that stored values
            // are defined.
            entityMap.put("conn_account", "");
            entityMap.put("conn_password", "");
            entityMap.put("model_id", createResult.getId());
            entityMap.put("group_id", new ArrayList<>());
        }
        // Goes through the create override, so limit checks, Redis caching, scheduling and
        // aggregation rules apply to factory entities too.
        return rs.create(valuesList);
    }

    /**
     * 删除工厂实体、及部署关系、及其对应模型
     */
    @SDK.MethodService(description = "删除工厂实体")
    public boolean deleteFactoryEntity(RecordSet rs){
        // Exactly one record is required, since the entity, its model and its deploys are removed
        // as one unit.
        if (Objects.isNull(rs) || rs.size() != 1){
            throw new UserException("RecordSet参数异常，需传递参数个数为1");
        }
        String factoryEntityId = rs.getId();
        // 判断是否被继承
        List<Map<String, Object>> entityList = rs.search(Filter.equal("id", factoryEntityId), Collections.singletonList("model_id"), 1, 0, "");
        String modelId = (String)entityList.get(0).get("model_id");
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        // Another model whose parents is this model means a child factory entity exists, and
        // deletion is refused.
        RecordSet existsChildren = modelRs.find(Filter.equal("parents", modelId), 1, 0, "");
        if (Objects.isNull(existsChildren) || !existsChildren.any()){
            // 删除物实体
            this.delete(rs);
            // 删除物模型
            modelRs.call("delete", modelRs.browse(modelId));
            // 删除关联关系
            RecordSet deploys = rs.getMeta().get("iiot_factory_entity_deploy").find(Filter.equal("factory_entity_id", factoryEntityId), 1000000,0, "");
            if (!Objects.isNull(deploys) && deploys.any()) {
                deploys.delete();
            }
        }else {
            throw new UserException("当前实体已被继承，无法删除");
        }
        return true;
    }


    /**
     * 获取工厂实体树
     * @param rs
     * @return
     */
    @SDK.MethodService(description = "获取工厂实体树")
    public List<Map<String, Object>> getFactoryEntityTree(RecordSet rs){
        // Builds a flat tree list. Factory entities get parent_id from their model's parent, and
        // deployed entities are added as leaves under their factory entity.
        List<Map<String, Object>> resultTree = new ArrayList<>();
        // Reads every factory entity (type 4) with its name and model id. The later steps also
        // read "id" from these rows.
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()){
            return resultTree;
        }
        List<String> modelIds = entityMapList.stream().map(m-> (String) m.get("model_id")).distinct().collect(Collectors.toList());

        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        for(String modelId: modelIds){
            // Each distinct model is loaded once, and the loop below reads it from this map.
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs,modelId);
            modelMetaMap.put(modelId, modelMeta);
        }
        for(Map<String, Object> entityMap: entityMapList){
            String modelId = (String)entityMap.get("model_id");
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            String parentModelId =  modelMeta.getAttrAsStr("parents");
            // The parent entity is the first factory entity whose model_id equals this model's
            // "parents". This works because each factory entity has its own model.
            Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
            String parentId = parentOptional.isPresent()? (String)parentOptional.get().get("id"): null;
            entityMap.put("parent_id", parentId);
            // Entities without a parent are roots and get the group icon. The others get the
            // factory icon.
            if (StringUtils.isBlank(parentId)){
                Map<String, String> map = new HashMap<String, String>(){{
                    put("font", "iconfont icon-jituan");
                }};
                entityMap.put("icon", map);
            }else {
                Map<String, String> map = new HashMap<String, String>(){{
                    put("font", "iconfont icon-gongchang");
                }};
                entityMap.put("icon", map);
            }

            entityMap.put("model_name",  modelMeta.getAttr("name"));
            entityMap.put("model_type",  modelMeta.getAttr("model_type"));
            entityMap.put("type",  "factoryEntity");
            String factoryEntityId = (String)entityMap.get("id");
            // deployMap is a static cache keyed by factory entity id, so this flag shows whether
            // the entity has any deployed entities without a query.
            entityMap.put("is_deploy_entities", FactoryEntityDeploy.deployMap.containsKey(factoryEntityId));
        }
        resultTree.addAll(entityMapList);

        // A null filter with "*" reads every deploy row, and every row with a type becomes a leaf
        // under its factory entity.
        List<Map<String, Object>> deployMapList = rs.getMeta().get("iiot_factory_entity_deploy").search(null, Collections.singletonList("*"), 10000000, 0, "");
        if (Objects.isNull(deployMapList) || deployMapList.isEmpty()){
            return resultTree;
        }
        for(Map<String, Object> deployMap: deployMapList){
            // Deploy rows without deploy_entity_type are left out of the tree.
            if(Objects.isNull(deployMap.get("deploy_entity_type"))){
                continue;
            }
            // 转换为前台可接收的结构
            Map<String, Object> map = new HashMap<>();
            map.put("id",  deployMap.get("deploy_entity_id"));
            map.put("name",  deployMap.get("deploy_entity_name"));
            map.put("parent_id",  deployMap.get("factory_entity_id"));
            map.put("type",  "deployEntity");

            Map<String, String> iconMap = new HashMap<>();
            // Type "1" (device) gets the device icon. Any other deploy type gets the gateway icon.
            if("1".equals(deployMap.get("deploy_entity_type"))){
                iconMap.put("font", "iconfont icon-shebei1");
            }
            else {
                iconMap.put("font", "iconfont icon-wangguan");
            }
            map.put("icon", iconMap);
            resultTree.add(map);
        }


        return resultTree;
    }


    @SDK.MethodService(description = "获取当前工厂实体可选择透传的节点列表")
    public List<Map<String, Object>> getPassThroughEntities(RecordSet rs){
        // Exactly one factory entity is required, since its descendants and deploys are listed.
        if (Objects.isNull(rs) || rs.size() != 1){
            throw new UserException("RecordSet参数异常，需传递参数个数为1");
        }

        List<Map<String, Object>> result = new ArrayList<>();
        String factoryEntityId = rs.getId();
        // 获取当前工厂实体的所有子孙节点
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id"), 1000000, 0, "");
        if (!Objects.isNull(entityMapList) && !entityMapList.isEmpty()){
            List<String> modelIds = entityMapList.stream().map(m-> (String) m.get("model_id")).distinct().collect(Collectors.toList());

            Map<String, ModelMeta> modelMetaMap = new HashMap<>();
            for(String modelId: modelIds){
                ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
                modelMetaMap.put(modelId, modelMeta);
            }
            for(Map<String, Object> entityMap: entityMapList){
                String modelId = (String)entityMap.get("model_id");
                ModelMeta modelMeta = modelMetaMap.get(modelId);
                String parentModelId =  modelMeta.getAttrAsStr("parents");
                Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
                String parentId = parentOptional.isPresent()? (String)parentOptional.get().get("id"): null;
                entityMap.put("parent_id", parentId);
            }
            // Adds every descendant factory entity, found depth-first, but not the entity itself.
            List<Map<String, Object>> childEntities = getChildEntities(entityMapList, factoryEntityId);
            if(!Objects.isNull(childEntities) && !childEntities.isEmpty()){
                result.addAll(childEntities);
            }
        }

        // 获取当前工厂实体的部署物实体
        List<Map<String, Object>> deployList = rs.getMeta().get("iiot_factory_entity_deploy").search(
                Filter.equal("factory_entity_id", factoryEntityId), Arrays.asList("deploy_entity_id", "deploy_entity_name"), 10000, 0,
                "");
        if(Objects.isNull(deployList) || deployList.isEmpty()){
            return result;
        }
        List<String> deployEntityIds = deployList.stream().map(u-> (String) u.get("deploy_entity_id")).distinct().collect(Collectors.toList());
        // Reads model_id for all deployed entities in one query. Each deploy row then takes its
        // model_id from that result, or null when the entity is not found.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", deployEntityIds), Collections.singletonList("model_id"), 100000, 0, "");

        List<Map<String, Object>> convertedList = new ArrayList<>();
        for(Map<String, Object> deploy: deployList){
            Map<String, Object> convertedDeploy = new HashMap<>();
            String entityId = (String)deploy.get("deploy_entity_id");
            convertedDeploy.put("id", entityId);
            if(deploy.containsKey("deploy_entity_name")){
                convertedDeploy.put("name", deploy.get("deploy_entity_name"));
            }

            Optional<Object> modelOptional = entityList.stream().filter(u-> u.get("id").equals(entityId)).map(u->u.get("model_id")).findFirst();
            convertedDeploy.put("model_id", modelOptional.isPresent()? modelOptional.get(): null);
            convertedList.add(convertedDeploy);
        }
        result.addAll(convertedList);

        return result;
    }

    @SDK.MethodService(description = "根据工厂实体ID，获取所有父级工厂实体ID列表")
    public Set<String> getParentFactoryEntityIds(RecordSet rs, List<String> factoryEntityIds){
        Set<String> result = new HashSet<>();

        // Rebuilds parent_id for every factory entity the same way as getFactoryEntityTree.
        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()){
            return result;
        }
        List<String> modelIds = entityMapList.stream().map(m-> (String) m.get("model_id")).distinct().collect(Collectors.toList());

        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        for(String modelId: modelIds){
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs,modelId);
            modelMetaMap.put(modelId, modelMeta);
        }
        for(Map<String, Object> entityMap: entityMapList){
            String modelId = (String)entityMap.get("model_id");
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            String parentModelId =  modelMeta.getAttrAsStr("parents");
            Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
            String parentId = parentOptional.isPresent()? (String)parentOptional.get().get("id"): null;
            entityMap.put("parent_id", parentId);
        }

        // Returns the union of all ancestors of the given ids. For a chain A → B → C and ids [C],
        // the result is {B, A}.
        return getParentEntities(entityMapList, factoryEntityIds);
    }

    /**
     * Same parent resolution as the tree. It returns the ids of all descendant factory entities,
     * not including the entity itself.
     */
    public Set<String> getChildFactoryEntityIds(RecordSet rs, String factoryEntityId){
        Set<String> result = new HashSet<>();

        // Display values are turned off so model_id comes back as a plain string for the casts and
        // the parent matching. The setting stays on the shared arguments after this call.
        Map<String, Object> arguments = rs.getMeta().getArguments();
        arguments.put("useDisplayForModel", false);
        rs.getMeta().setArguments(arguments);

        List<Map<String, Object>> entityMapList = rs.search(Filter.equal("entity_type", 4), Arrays.asList("name", "model_id"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()){
            return result;
        }
        List<String> modelIds = entityMapList.stream().map(m-> (String) m.get("model_id")).distinct().collect(Collectors.toList());

        Map<String, ModelMeta> modelMetaMap = new HashMap<>();
        for(String modelId: modelIds){
            ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, modelId);
            modelMetaMap.put(modelId, modelMeta);
        }
        for(Map<String, Object> entityMap: entityMapList){
            String modelId = (String)entityMap.get("model_id");
            ModelMeta modelMeta = modelMetaMap.get(modelId);
            String parentModelId =  modelMeta.getAttrAsStr("parents");
            Optional<Map<String, Object>> parentOptional = entityMapList.stream().filter(u -> u.get("model_id").equals(parentModelId)).findFirst();
            String parentId = parentOptional.isPresent()? (String)parentOptional.get().get("id"): null;
            entityMap.put("parent_id", parentId);
        }

        List<Map<String, Object>> childEntities = getChildEntities(entityMapList, factoryEntityId);
        if (!Objects.isNull(childEntities) && !childEntities.isEmpty()){
            List<String> ids = childEntities.stream().map(u-> (String) u.get("id")).collect(Collectors.toList());
            result.addAll(ids);
        }
        return result;
    }


    /**
     * Debounces status checks. While an id is in the queue, later calls do nothing. One check runs
     * after 5000 ms, and the id is removed when it finishes.
     */
    public void checkFactoryFactoryEntityOnlineStatus(RecordSet rs, String factoryEntityId){
        if (CacheManager.factoryEntityStatusUpdateQueue.containsKey(factoryEntityId)){
            return;
        }
        CacheManager.factoryEntityStatusUpdateQueue.put(factoryEntityId, System.currentTimeMillis());
        String jobName = "thingEntity.checkFactoryFactoryEntityOnlineStatus";
        // Calls updateFactoryEntityOnlineStatus on this model with the factory entity id after
        // 5000 ms.
        rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", jobName, "iiot_thing_entity", "updateFactoryEntityOnlineStatus", factoryEntityId,5000L,null);
    }

    /**
     * A factory entity is online if any deployed entity is online ("1") or any descendant factory
     * entity is in onlineFactoryIds. The status is only written when it differs from
     * onlineFactoryIds.
     */
    public void updateFactoryEntityOnlineStatus(RecordSet rs, String factoryEntityId){
        // 判断部署的物实体是否有在线
        boolean haveOnline = false;
        // deployMap gives the ids deployed under this factory entity, or null when there are none.
        Set<String> deploys = FactoryEntityDeploy.deployMap.get(factoryEntityId);
        if (!Objects.isNull(deploys) && !deploys.isEmpty()){
            // The sie_online filter goes through convertFilter, so only enabled online entities
            // count, and one row is enough to decide.
            List<Map<String, Object>> onlineDeployEntityMapList = rs.search(Filter.AND(Filter.in("id", deploys),
                    Filter.equal("sie_online", "1")), Collections.singletonList("id"), 1, 0, "");
            if (!Objects.isNull(onlineDeployEntityMapList) && !onlineDeployEntityMapList.isEmpty()){
                haveOnline = true;
            }
        }

        if (!haveOnline){
            // 判断当前工厂实体是否有在线的子工厂节点
            Set<String> childFactoryEntityIds = (Set<String>)rs.call("getChildFactoryEntityIds",factoryEntityId);
            if (!Objects.isNull(childFactoryEntityIds) && !childFactoryEntityIds.isEmpty()){
                for(String childFactoryEntityId: childFactoryEntityIds){
                    // onlineFactoryIds is a shared static set and is the state compared against.
                    // Descendant factory entities count from that set, not from their stored
                    // sie_online.
                    if (FactoryEntityDeploy.onlineFactoryIds.contains(childFactoryEntityId)){
                        haveOnline = true;
                        break;
                    }
                }
            }
        }

        // 状态修改
        if(haveOnline){
            // 在线
            if(!FactoryEntityDeploy.onlineFactoryIds.contains(factoryEntityId)){
                // Writing only on a change avoids repeating the status write and its time-series
                // record when nothing changed.
                updateEntityOnlineStatus(rs, factoryEntityId, "1");
            }
        }
        else {
            // 离线
            if(FactoryEntityDeploy.onlineFactoryIds.contains(factoryEntityId)){

                updateEntityOnlineStatus(rs, factoryEntityId, "2");
            }
        }

        // The id leaves the queue only at the end, so checkFactoryFactoryEntityOnlineStatus
        // accepts a new request only after this check ends.
        CacheManager.factoryEntityStatusUpdateQueue.remove(factoryEntityId);
    }




    /**
     * 启用物实体
     */
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs){
        // An entity cannot be enabled while its model is disabled ("0").
        String modelId = rs.getStr("model_id");
        // The model is read through its own record, so its current is_enable decides, not a cached
        // copy.
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model").browse(modelId);
        String modelIsEnable = modelRs.getStr("is_enable");
        if("0".equals(modelIsEnable)){
            String name = modelRs.getStr("name");
            throw new UserException("请先启用'"+name+"'物模型");
        }

        //注册上下文
        registerRuleContext(rs);

        // The SMDC start command runs before is_enable is set. If it throws a UserException, the
        // entity stays disabled.
        startOrStopSendSmdc(rs,false);

        // 更新启用状态
        rs.update(new HashMap<String, Object>(){{
            put("is_enable", "1");
        }});

        // 把实体ID，添加到相关的聚合规则里
        rs.getMeta().get("iiot_aggregation_rule").call("addEntityIdToAllAggRule", Arrays.asList(rs.getIds()));
        return true;
    }

    /**
     * Adds each entity to "$entityIds$" in the rule-engine context of every rule linked to its
     * orders. A new context is started with "$orderId$". Any error is only logged and does not
     * stop the caller.
     */
    public void registerRuleContext(RecordSet rs){
        //注册上下文
        try {
            // Errors anywhere in the loops stop the remaining registrations, but are only logged
            // by the catch below.
            RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
            RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");

            for (RecordSet r: rs) {
                String entityId = r.getId();
                // Lists up to 10000 orders of this entity. The null first argument leaves the
                // other order filter unset.
                List<Map<String, Object>> orderMapList = (List<Map<String, Object>>) orderRs.call("getOrderList",
                        null, entityId, 10000, 0, "");
                if (Objects.isNull(orderMapList) || orderMapList.isEmpty()){
                    continue;
                }
                List<String> orderIds = orderMapList.stream().map(u -> (String)u.get("id")).collect(Collectors.toList());
                for(String orderId: orderIds){
                    // Reads the link between this order and this entity. Only its first row is
                    // used.
                    List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>)entityOrderRs.call("getOrderByEntity", orderId, entityId);
                    if (Objects.isNull(entityOrderMapList) || entityOrderMapList.isEmpty()){
                        continue;
                    }
                    Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
                    // Each linked rule-engine id gets the entity added to its stored context.
                    List<String> ruleengineIds = (List<String>)entityOrderMap.get("ruleengine_ids");
                    for(String ruleengineId: ruleengineIds){
                        Map map = (Map)ruleEngineRs.call("getRuleContext", ruleengineId);
                        if(Objects.isNull(map)){
                            map = new HashMap<>();
                            map.put("$orderId$", orderId);
                        }
                        if(!map.containsKey("$entityIds$")){
                            map.put("$entityIds$", Collections.singletonList(entityId));
                        }
                        else {
                            List<String> entityIds = (List<String>)map.get("$entityIds$");
                            entityIds.add(entityId);
                            map.put("$entityIds$", entityIds);
                        }
                        // The context is stored as JSON. For example, {"$orderId$": "o1",
                        // "$entityIds$": ["e1"]} becomes ["e1", "e2"] when e2 is registered.
                        ruleEngineRs.call("addRuleContext", ruleengineId, JSON.toJSONString(map));
                    }
                }
            }
        } catch (Exception e){
            logger.error("设备服务-->添加实体指令关联规则引擎上下文失败：" + e);
        }
    }

    /**
     * 停用
     * @param rs
     * @return
     */
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs){
        // The stop command goes out first. If it throws a UserException, the entity is not
        // disabled. Errors while removing the rule context are only logged, and is_enable "0" with
        // stop_time is still written.
        startOrStopSendSmdc(rs,true);

        try {
            RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
            RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");

            for (RecordSet r: rs) {
                String entityId = r.getId();
                List<Map<String, Object>> orderMapList = (List<Map<String, Object>>) orderRs.call("getOrderList",
                        null, entityId, 10000, 0, "");
                if (Objects.isNull(orderMapList) || orderMapList.isEmpty()){
                    continue;
                }
                List<String> orderIds = orderMapList.stream().map(u -> (String)u.get("id")).collect(Collectors.toList());
                for(String orderId: orderIds){
                    List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>)entityOrderRs.call("getOrderByEntity", orderId, entityId);
                    if (Objects.isNull(entityOrderMapList) || entityOrderMapList.isEmpty()){
                        continue;
                    }
                    Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
                    List<String> ruleengineIds = (List<String>)entityOrderMap.get("ruleengine_ids");
                    for(String ruleengineId: ruleengineIds){
                        // Rules with no context or no entity list are skipped, since there is
                        // nothing to remove.
                        Map map = (Map)ruleEngineRs.call("getRuleContext", ruleengineId);
                        if(Objects.isNull(map) || !map.containsKey("$entityIds$")){
                            continue;
                        }
                        List<String> entityIds = (List<String>)map.get("$entityIds$");
                        if(Objects.isNull(entityIds) || entityIds.isEmpty()){
                            continue;
                        }
                        // Removes the first occurrence of this id. The rest of the context is
                        // written back unchanged.
                        entityIds.remove(entityId);
                        map.put("$entityIds$", entityIds);
                        ruleEngineRs.call("addRuleContext", ruleengineId, JSON.toJSONString(map));
                    }
                }
            }

            // 把实体ID，从相关的聚合规则中移除
            rs.getMeta().get("iiot_aggregation_rule").call("removeEntityIdToAllAggRule", Arrays.asList(rs.getIds()));
        } catch (Exception e){
            logger.error("设备服务-->实体停用，移除指令关联规则引擎上下文失败：" + e);
        }

        // Goes through the update override, so the schedule is updated because is_enable is
        // present. stop_time records when the entity was disabled.
        rs.update(new HashMap<String, Object>(){{
            put("is_enable", "0");
            put("stop_time",new Date());
        }});
        return true;
    }



    /**
     * 同步物实体和测点信息
     */
    public void initTagValues(RecordSet rs){
        // Loads only enabled entities ("1") across all ids.
        initTagValuesByFilter(rs, "1", null);
    }

    /**
     * 物实体数据同步
     * @param rs
     */
    public void initTagValuesByFilter(RecordSet rs, String isEnable, String entityId) {
        // An empty filter with no enable state and no id matches every entity.
        Filter filter = new Filter();

        if (StringUtils.isNotBlank(isEnable)){
            filter.and(Filter.equal("is_enable", isEnable));
        }
        List<String> distributedEntityIds = null;
        // A given entity id limits the load to that one entity. Otherwise, in a distributed
        // deployment, only the entities the proxy assigns to this service are loaded.
        if (StringUtils.isNotBlank(entityId)) {
            filter.and(Filter.equal("id", entityId));
        } else if("distributed".equals(ThingConstant.DEPLOYMENT) || "docker-distributed".equals(ThingConstant.DEPLOYMENT)){
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            distributedEntityIds = (List)sideCar.call("searchResourceByService", ThingConstant.CURRENT_SERVICE_NAME);
            logger.info("设备服务-->当前为分布式部署，需要加载的设备实体ID列表：{}", distributedEntityIds);
            // A service with no assigned entities loads nothing.
            if (CollectionUtils.isEmpty(distributedEntityIds)){
                return;
            }
            filter.and(Filter.in("id", distributedEntityIds));
        }

        // Plain ids are needed so model_id and gateway can be used as strings in the cache maps.
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entities = rs.search(filter,
                Arrays.asList("name", "model_id", "create_date", "networkmode", "conn_account", "conn_password", "gateway",  "entity_type",
                        "keep_original_message","first_original_message_time","mark"), 100000000, null,null);
        logger.info("设备服务-->加载设备实体数量：{}", CollectionUtils.isEmpty(entities) ? 0 : entities.size());

        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        KeyLogUtils.info(logRs, "设备服务-->加载设备实体数量：" +(CollectionUtils.isEmpty(entities) ? 0 : entities.size()));

        //没有需要加载的物实体时跳过
        if (CollectionUtils.isEmpty(entities)){
            return;
        }

        // 在redis中找出没缓存到的实体数据，并缓存到redis
        RecordSet redis = rs.getMeta().get("redis_utils");
        // hkeys lists the entity ids that already have an entity_info entry.
        Set<String> allEntityIds = (Set<String>)redis.call("hkeys", "iiot:data:entity_info");
        if(allEntityIds == null){
            allEntityIds = new HashSet<>();
        }

        Set<String> finalAllEntityIds = allEntityIds;
        // Only entities missing from "iiot:data:entity_info" are written to Redis. Existing cache
        // entries are left as they are.
        List<Map<String, Object>> notCacheEntities = entities.stream().filter(p -> !finalAllEntityIds.contains(MapUtils.getString(p, "id"))).collect(Collectors.toList());
        ConcurrentHashMap<String, String> entityInfoMap = new ConcurrentHashMap<>();

        notCacheEntities.forEach(notCacheEntity->{

            // Here gateway is always written, and account and password are added for direct
            // connections. create instead writes gateway only for non-direct entities.
            HashMap<String, Object> values = new HashMap<String, Object>(){{
                put("model_id", MapUtils.getString(notCacheEntity, "model_id"));
                put("gateway", MapUtils.getString(notCacheEntity, "gateway"));
                put("keep_original_message",notCacheEntity.get("keep_original_message"));
                put("first_original_message_time",notCacheEntity.get("first_original_message_time"));
            }};

            if("directConn".equals(MapUtils.getString(notCacheEntity, "networkmode"))){
                values.put("account", MapUtils.getString(notCacheEntity, "conn_account"));
                values.put("password", MapUtils.getString(notCacheEntity, "conn_password"));
            }
            // Maps each entity id to its JSON so that one hmset call writes all missing entries.
            entityInfoMap.put(MapUtils.getString(notCacheEntity, "id"), JSONHelper.toJSONString(values));
        });
        if(MapUtils.isNotEmpty(entityInfoMap)){
            redis.call("hmset", "iiot:data:entity_info", entityInfoMap);
        }
        logger.info("设备服务-->redis缓存设备信息数量：{}", entityInfoMap.size());


        //将物实体信息保存到内存表
        entities.forEach(p->{
            // All loaded entities go into the in-memory table, whether they were cached or not.
            String entity_id = MapUtils.getString(p, "id");
            String model_id = MapUtils.getString(p, "model_id");
            Map<String, Object> entityInfoValues = new HashMap<String, Object>(){{
                put("id", entity_id);
                put("model_id", model_id);
                put("mark", p.get("mark"));
                put("keep_original_message",p.get("keep_original_message"));
                put("first_original_message_time",p.get("first_original_message_time"));
            }};

            if("directConn".equals(MapUtils.getString(p, "networkmode"))){
                String account = MapUtils.getString(p, "conn_account");
                String password = MapUtils.getString(p, "conn_password");

                entityInfoValues.put("account", account);
                entityInfoValues.put("password", password);
            }
            else {
                String gateway = MapUtils.getString(p, "gateway");
                entityInfoValues.put("gateway", gateway);
            }

            // Fills the in-memory table that getModelId and the log methods read through
            // iiot_entity_info.
            rs.getMeta().get("iiot_entity_info").create(entityInfoValues);
        });


        logger.info("设备服务-->内存缓存设备信息数量：{}", entities.size());
        logger.info("设备服务-->开始获取redis测点缓存");
        //在 redis 中找到所有测点缓存数据
        ConcurrentHashMap<String, String> allValues = new ConcurrentHashMap<>();
        Set<String> keys = new HashSet<>();
        // For a single entity only its bucket is read. Otherwise every tag_value hash found by
        // scan is merged into one map.
        if(StringUtils.isNotBlank(entityId)){
            // The same bucket formula as getFromTagValue and delete, so only that entity's hash is
            // read.
            String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(entityId.hashCode() % 1000));
            keys.add(key);
        }
        else {
            // Lists every bucket hash by pattern for a full load.
            keys = (Set<String>) redis.call("scan", "iiot:data:tag_value*");
        }

        if(keys != null) {
            keys.forEach(p -> {
                // Fields are "<entityId>_<customPropertyId>", so merging all buckets into one map
                // keeps them apart.
                Map<String, String> values = (Map<String, String>) redis.call("hgetAll", p);
                allValues.putAll(values);
            });
        }
        logger.info("设备服务-->完成获取redis测点缓存，数量：{}", allValues.size());
        logger.info("设备服务-->开始初始化测点内存");

        //从redis中获取物实体下的所有测点信息，并加载到内存
        AtomicInteger i = new AtomicInteger(0);
        AtomicInteger j = new AtomicInteger(0);
        RecordSet tag = rs.getMeta().get("iiot_thing_entity_tagvalue");
        entities.forEach(entity->{
            String entity_id = MapUtils.getString(entity, "id");
            String entity_name = MapUtils.getString(entity, "name");
            String model_id = MapUtils.getString(entity, "model_id");
            if (StringUtils.isBlank(model_id)) {
                logger.error("设备服务-->实体（{}）的模型ID为空", entity_id);
                KeyLogUtils.error(logRs, "设备服务-->实体（" + entity_id + "）的模型ID为空");
                return;
            }
            ModelMeta model_meta = ModelUtil.getModelById(rs, model_id);
            if (null == model_meta) {
                logger.error("设备服务-->找不到模型【{}】", model_id);
                KeyLogUtils.error(logRs, "设备服务-->找不到模型"+model_id);
                return;
            }
            Collection<PropertyMeta> model_properties = model_meta.getProperties();
            List<Map<String, Object>> model_propertyMaps = Collections.synchronizedList(new ArrayList<>());

            ConcurrentHashMap<String,Map<String, Object>> redisValues = new ConcurrentHashMap<>();
            model_properties.forEach(model_property->{
                Map<String, Object> model_propertyMap = model_property.getAttrs();
                String custom_property_id = MapUtils.getString(model_propertyMap, "custom_property_id");

                //常量测点将常量值作为默认值
                if("3".equals(model_propertyMap.get("property_source"))){
                    model_propertyMap.put("default_value",model_property.getAttr("constant"));
                }

                model_propertyMaps.add(model_propertyMap);

                String field = String.format("%s_%s", entity_id, custom_property_id);
                // Tags without a Redis value are passed without an entry, so initTagValue starts
                // them from defaults.
                if(allValues.containsKey(field)){
                    // Only the field's JSON is parsed. A field with no JSON parses "{}" into an
                    // empty map.
                    Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(allValues, field, "{}"), HashMap.class);

                    redisValues.put(custom_property_id, redisValue);
                }
            });

            // Hands the entity's tag definitions and any cached values, keyed by
            // custom_property_id, to the tag-value model to build its in-memory tags.
            tag.call("initTagValue", entity_id, entity_name, model_propertyMaps, redisValues);
            i.addAndGet(model_propertyMaps.size());
            j.getAndIncrement();
            // Progress is logged once every 10000 entities. The count logged is tags, not
            // entities.
            if(j.get() % 10000 == 0){
                logger.info("设备服务-->已初始化测点数量：{}", i.get());
            }
        });

        logger.info("设备服务-->初始化测点内存完成，测点数量：{}", i.get());
        KeyLogUtils.info(logRs, "设备服务-->初始化测点内存完成，测点数量："+i.get());
    }

    /**
     * Shared stop flag for the checkIsOnline loop. It is set by cancelCheckIsOnline.
     */
    private static Boolean isStop = false;

    /**
     * 监测离线
     */
    public void checkIsOnline(RecordSet rs, long interval) {
        // Both models are looked up once and reused across every round of the loop.
        RecordSet tag_model = rs.getMeta().get("iiot_thing_entity_tagvalue");
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // Resetting the flag lets a new call run again after an earlier cancelCheckIsOnline.
        isStop = false;
        while(!isStop){
            try {
                // Each round sleeps first, so the first check runs one interval after the call.
                Thread.sleep(interval);
                // Goes through search_origin so the stored sie_online "1" is matched as it is, up
                // to 100000 entities per round.
                List<Map<String, Object>> entitiesList = (List<Map<String, Object>>) rs.call(
                        "search_origin",
                        Filter.equal("sie_online",1),
                        Arrays.asList("id","networkmode"),100000,0,"");
                // 监测时 释放模型持有的dataAccess
                ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());

                if(CollectionUtils.isEmpty(entitiesList)) {
                    continue;
                }

                // 监测队列累积
                // 1. 接入队列待处理数量
                Integer size = (Integer) rs.getMeta().get("iiot_access_message_queue").call("getQueueSize");
                // Backlog warnings are raised at these sizes: access queue 100000, storage 200000,
                // cache 1000000, processor 100000.
                if (size > 100000){
                    KeyLogUtils.warn(logRs,"设备服务-->队列堆积检测：接入队列已堆积，当前堆积数："+size);
                }

                // 2. 存储接口待存储数量
                size = (Integer) rs.getMeta().get("time_series_store").call("getQueueSize","");
                if (size > 200000){
                    KeyLogUtils.warn(logRs,"设备服务-->队列堆积检测：存储队列已堆积，当前堆积数："+size);
                }

                // 3、Cache待存储
                size = (Integer)rs.getMeta().get("redis_utils").call("getQueueSize");
                if(size > 1000000){
                    KeyLogUtils.warn(logRs,"设备服务-->队列堆积检测：缓存队列已堆积，当前堆积数："+size);
                }

                // 4、实时处理引擎待处理
                size = (Integer)rs.getMeta().get("iiot_processor").call("getQueueSize");
                if(size > 100000){
                    KeyLogUtils.warn(logRs,"设备服务-->队列堆积检测：实时结果队列已堆积，当前堆积数："+size);
                }

                // 离线判断
                for(Map<String, Object> entities : entitiesList) {
                    String entityId = MapUtils.getString(entities, "id");
                    // getTagValue reads the in-memory tag table. Entities without an online tag
                    // are skipped.
                    RecordSet sieOnlineTag = (RecordSet) tag_model.call("getTagValue", entityId, "sie_online");

                    if(sieOnlineTag == null || !sieOnlineTag.any() ){
                        continue;
                    }

                    // The last activity is the later of the online tag's ts and the last report
                    // tag's ts. If neither has a ts, it is 0, which always counts as timed out.
                    Long maxTs = 0L;//最大时间
                    if(sieOnlineTag.any() && sieOnlineTag.getLong("ts") != null) {
                        Long tsByOnline = sieOnlineTag.getLong("ts");//在线状态时间
                        if (tsByOnline != null && maxTs < tsByOnline) {
                            maxTs = tsByOnline;
                        }
                    }
                    //最新工况时间
                    RecordSet lastReportTag = (RecordSet) tag_model.call("getTagValue", entityId, "sie_last_report_time");
                    // getModelId covers entities whose model id is only in memory or Redis.
                    String model_id = getModelId(rs,entityId);
                    if (lastReportTag != null && lastReportTag.any() && lastReportTag.getLong("ts") != null) {
                        Long tsByLast = lastReportTag.getLong("ts");
                        if (tsByLast != null && maxTs < tsByLast) {
                            maxTs = tsByLast;
                        }
                    }

                    Long currentTs = System.currentTimeMillis();
                    ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
                    if(modelMeta == null){
                        continue;
                    }
                    // offline_monitor is read in seconds from the model, so all entities of one
                    // model share the timeout.
                    Integer offline_monitor = modelMeta.getAttrAsInt("offline_monitor");//离线监测周期 模型取值

                    // Whole seconds against the model's offline_monitor. With 300, a gap of 301000
                    // ms gives 301 > 300 and goes offline, while 300999 ms gives 300 and does not.
                    if((currentTs - maxTs)/1000 > offline_monitor){
                        String networkMode = MapUtils.getString(entities, "networkmode");
                        // 模拟tcp连接检测, 如果该设备仍存在未断开的mqtt连接则关闭连接
                        if ("directConn".equals(networkMode)) {
                            RecordSet clientSessions = (RecordSet) rs.getMeta().get("net_manager").call(
                                    "findSessions", "netty_channel", "iiot_access", "1", entityId);
                            if (clientSessions != null && clientSessions.any()) {
                                clientSessions.ensureOne();
                                logger.info("设备服务-->离线检测，强制断开mqtt连接, 物实体：{}", entityId);
                                // 设置强制下线状态
                                clientSessions.update(new HashMap<String, Object>() {{
                                    put("disconnect_reason", "recovery_disconnect");
                                }});
                                // 发布会话退出消息
                                clientSessions.call("exit");
                                continue;
                            }else {
                                // Without a session, the offline processor gets the disconnect
                                // time, a flag to log the disconnect and a reason text.
                                Map<String, Object> args = new HashMap<>();
                                args.put("disconnectTs",System.currentTimeMillis());//离线时间
                                args.put("isDisconnectLogging",true);//是否记录离线日志
                                args.put("disconnectReason","直连设备未找到会话时离线");
                                //执行离线
                                rs.getMeta().get("iiot_device_offline_processor").call("execute", entityId, null, false, args);
                                continue;
                            }
                        }
                        // Entities behind a gateway or SMDC go offline through the processor with
                        // no extra arguments.
                        rs.getMeta().get("iiot_device_offline_processor").call("execute", entityId, null, false, null);
                    }
                }
            }catch (Exception ex){
                // Any error ends only the current round. The loop keeps running until isStop is
                // set.
                logger.error("离线检测发生异常：", ex);
            }
        }
    }

    public void cancelCheckIsOnline(RecordSet rs){
        // The loop sees the flag only at its next check, after the current sleep and round finish.
        isStop = true;
    }


    /**
     * 关闭物实体的报文保留
     */
    public void closeKeepOriginalMessage(RecordSet rs, String param){
        String jobName = "entityCloseKeepOriginalMessage";
        long now = System.currentTimeMillis();
        // The job reschedules itself every 3 minutes (180000 ms), but the real work runs at most
        // once an hour, gated by nextCloseKeepOriginalMsgTime, which starts one hour after class
        // load.
        if (now < nextCloseKeepOriginalMsgTime){
            logger.debug("建模服务，关闭报文保留没到时间重提交定时器，下次执行时间：{}", DateUtil.formatDateSecond(nextCloseKeepOriginalMsgTime));
            rs.getMeta().get("iiot_task_scheduler").call(
                    "delay_with_args", jobName, "iiot_thing_entity", "closeKeepOriginalMessage", null,
                    3 * 60 * 1000L, null);
            return;
        }
        try {
            logger.info("执行关闭报文保留的定时器");
            // 关闭开启超过30天的报文保留
            Date keepOriginalMessageTime = new Date(now - 3600000 * 24 * 30L);
            Filter filter = Filter.equal("keep_original_message", true);
            filter.and(Filter.lessOrEqual("keep_original_message_time", keepOriginalMessageTime));

            List<Map<String, Object>> entityList = rs.getMeta().get(
                    "iiot_thing_entity").search(filter, Collections.singletonList("id"), 10000000, 0, null);
            if (entityList != null && entityList.size() > 0){
                for(Map<String, Object> entityInfo: entityList){
                    String entityId = entityInfo.get("id").toString();
                    // Each row goes through the update override, so the Redis entity_info flag is
                    // set to false and the schedule is updated for enabled entities.
                    rs.getMeta().get("iiot_thing_entity").browse(entityId).update(new HashMap() {{
                        put("keep_original_message", false);
                    }});
                }
                List<String> entityIds = entityList.stream().map(entityInfo-> entityInfo.get("id").toString()).collect(Collectors.toList());
                logger.info("建模服务，定时关闭报文保留超过30天的物实体：{}", entityIds);
            }
        } catch (Exception e){
            logger.error("建模服务，关闭报文保留定时任务异常", e);
        }
        // The next run is an hour later even when this one failed, since this line is outside the
        // try.
        nextCloseKeepOriginalMsgTime = System.currentTimeMillis() + 3600000L;
        // Resubmits the same 3-minute timer, so the chain keeps going.
        rs.getMeta().get("iiot_task_scheduler").call(
                "delay_with_args", jobName, "iiot_thing_entity", "closeKeepOriginalMessage", null,
                3 * 60 * 1000L, null);
    }

    /**
     * 处理search过滤条件中，关联字段向真实字段的转换
     * 1、category 转换为 model_id in 范围内筛选， 当传的是其他分类时，返回结果为0
     * 2、sie_online 为 4 时转换为 is_enable = 0，为 2 时追加 is_enable = 1
     */
    private Filter convertFilter(RecordSet rs, Filter filter) {
        if (filter == null) {
            return null;
        }
        boolean isOfflineStatus = false; // 筛选状态为离线
        boolean hasIsEnableFilter = false;// 筛选中存在is_enable字段
        // getParameter reports whether the caller already filters on is_enable, so no second
        // condition is added below.
        Object isEnable = filter.getParameter("is_enable");
        if (isEnable != null) {
            hasIsEnableFilter = true;
        }

        Filter.FilterOp should_remove = null;
        Filter should_add = null;

        // Only top-level conditions are visited. Nested groups are not rewritten.
        for (Object obj : filter) {
            if (!(obj instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) obj;
            // 取得 过滤条件中对应的 字段
            String field = child.getField().toString();
            Object value = child.getValue();

            if ("sie_online".equals(field) && value != null) {
                // A like filter value such as "%2%" is reduced to "2" and compared with "=".
                String onlineStatus = value.toString().replace("%", "");

                if ("4".equals(onlineStatus)) {//在线状态为 4停用 时，转为 "是否启用"=0
                    child.setField("is_enable");
                    child.setOp("=");
                    child.setValue("0");
                } else {
                    child.setOp("=");
                    child.setValue(onlineStatus);
                    // Marks an offline query so disabled entities, whose status shows "4", can be
                    // excluded after the loop.
                    if ("2".equals(onlineStatus)) {
                        isOfflineStatus = true;
                    }
                }
            }

            if ("category".equals(field) && child.getOp().equals("like")) {
                // 过滤筛选分类时，找到相同分类下的所有模型
                String categroy_id = ((List<String>) value).get(0);
                List<Map<String, Object>> modelMapList = rs.getMeta().get("iiot_thing_model").search(
                        Filter.like("category", categroy_id), Collections.singletonList("id"), 100000, 0, "");
                if (Objects.isNull(modelMapList) || modelMapList.isEmpty()) {
                    // 未找到，
                    should_add = Filter.equal("id", "null"); // 确保后续也不会查到
                } else {
                    List<String> model_ids = modelMapList.stream().map(map -> (String) map.get("id")).collect(Collectors.toList());
                    // The category condition becomes model_id in the ids of all matching models.
                    should_add = Filter.in("model_id", model_ids);
                }
                should_remove = child;
            }
        }
        // Adding and removing happen after the loop so the filter is not changed while it is being
        // iterated.
        if (should_add != null && should_add.size() > 0) {
            // should_add holds a single condition, which is moved into the caller's filter as it
            // is.
            filter.add(should_add.get(0));
        }
        if (should_remove != null) {
            filter.remove(should_remove);
        }
        // For example, sie_online like "%2%" becomes sie_online = "2" plus is_enable = "1", so
        // disabled entities are not counted as offline.
        if (isOfflineStatus && !hasIsEnableFilter) {
            // 确保不查询停用的设备
            filter.and(Filter.equal("is_enable", "1"));
        }
        return filter;
    }


    /**
     * 根据在线状态，从redis中获取对应的所有设备id
     */
    private List<String> getEntityIdsByOnlineStatus(RecordSet rs, String onlineStatus) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // scan returns the keys matching "iiot:data:entity_status". An empty result gives an empty
        // list.
        Set<String> keys = (Set<String>) redis.call("scan", "iiot:data:entity_status");
        if (keys == null || keys.size() == 0) {
            return new ArrayList<>();
        }
        List<String> resultIds = new ArrayList<>();
        for (String keyItem : keys) {

            // Reads the whole status hash, whose fields are named "<entityId>_sie_online".
            Map<String, Object> values = (Map<String, Object>) redis.call("hgetAll", "iiot:data:entity_status");
            if (values == null) {
                continue;
            }

            for (Map.Entry<String, Object> fieldItem : values.entrySet()) {
                if (fieldItem == null || fieldItem.getKey().contains("sie_online") == false || fieldItem.getValue() == null) {
                    continue;
                }

                // 修改键
                String entityId = fieldItem.getKey().replace("_sie_online", "");
                // 获取实体对应的最新的值
                String value = fieldItem.getValue().toString();

                Map<String, String> valueMap = JSON.parseObject(value, Map.class);

                // 添加到list
                if ("3".equals(onlineStatus)) {
                    resultIds.add(entityId);
                } else if (valueMap.containsKey("value") && onlineStatus.equals(valueMap.get("value"))) {
                    resultIds.add(entityId);
                }
            }
        }

        return resultIds;
    }

    /**
     * 将缓存中处于在线状态的实体置为离线，分布式部署时只处理本服务的实体
     */
    private Map<String, String> initOfflineStatus(RecordSet rs, String redisKey, Map<String, String> values, List<String> distributedEntityIds) {
        if (values == null || values.size() == 0) {
            return new HashMap<>();
        }
        Set<String> distributedSieOnlineKeyList = null;
        // With distributed ids, only the "<id>_sie_online" fields of this service's entities are
        // reset.
        if (distributedEntityIds != null && distributedEntityIds.size() > 0) {
            distributedSieOnlineKeyList = distributedEntityIds.stream().map(bean -> bean + "_sie_online").collect(Collectors.toSet());
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        for (Map.Entry<String, String> fieldItem : values.entrySet()) {
            if (fieldItem == null || !fieldItem.getKey().contains("sie_online") || StringUtils.isBlank(fieldItem.getValue())) {
                continue;
            }
            if (distributedSieOnlineKeyList != null && !distributedSieOnlineKeyList.contains(fieldItem.getKey())) {
                continue;
            }
            Map<String, String> valueMap = JSON.parseObject(fieldItem.getValue(), Map.class);
            // Only entities cached as online ("1") are switched to "2", and each changed entry is
            // written back to Redis on its own.
            if ("1".equals(valueMap.get("value"))) {
                valueMap.put("value", "2");
                redis.call("hsetObject", redisKey, fieldItem.getKey(), valueMap);
            }
        }
        // The input map is returned as it is. Only Redis gets the new values.
        return values;
    }

    /**
     * 递归获取指定实体的所有子孙节点
     */
    private List<Map<String, Object>> getChildEntities(List<Map<String, Object>> entityMapList, String entityId){
        // Walks depth-first. For A → B → C, asking for A gives [B, C], with children before their
        // own descendants.
        List<Map<String, Object>> childEntities = new ArrayList<>();
        for(Map<String, Object> entity: entityMapList){
            String id = (String)entity.get("id");
            String parentId = (String)entity.get("parent_id");
            if(entityId.equals(parentId)){
                childEntities.add(entity);
                List<Map<String, Object>> grandchildren = getChildEntities(entityMapList, id);
                if(!grandchildren.isEmpty()){
                    childEntities.addAll(grandchildren);
                }
            }
        }
        return childEntities;
    }

    /**
     * 逐级向上获取所有父节点ID
     */
    private Set<String> getParentEntities(List<Map<String, Object>> entityMapList, List<String> entityIds){
        Set<String> parentIds = new HashSet<>();
        // Each id is followed upward until findParentId gives "", and all ancestors go into one
        // set.
        entityIds.forEach(entityId->{
            String parentId = findParentId(entityMapList, entityId);
            while(StringUtils.isNotBlank(parentId)){
                parentIds.add(parentId);
                parentId = findParentId(entityMapList, parentId);
            }
        });
        return parentIds;
    }

    /**
     * Returns "" when there is no parent, which ends the upward loop in getParentEntities.
     */
    private String findParentId(List<Map<String, Object>> entityMapList, String entityId){
        return entityMapList.stream().filter(map -> entityId.equals(map.get("id")))
                .map(map -> (String) map.get("parent_id")).filter(parentId -> StringUtils.isNotBlank(parentId)).findFirst()
                .orElse("");
    }

    /**
     * 写入实体在线状态，并同步到缓存和时序存储
     */
    private void updateEntityOnlineStatus(RecordSet rs, String entityId, String onlineStatus){
        // One timestamp is used as ts and cloud_ts for the tag write, the Redis queue entry and
        // the time-series record.
        long ts = System.currentTimeMillis();
        // Goes through the model call so getModelId covers memory and Redis. The model's property
        // named "在线状态" describes the tag being written.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        RecordSet sie_online = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("writeValue",
                ModelUtil.getModelById(rs, modelId).getProperty("在线状态"), entityId, "sie_online", onlineStatus, ts, ts, "good");
        if (sie_online != null && sie_online.any()) {
            // The Redis update is queued together with the old and new values returned by
            // writeValue.
            rs.getMeta().get("redis_utils").call("putToHashQueue", entityId, "sie_online", new HashMap<String, Object>(){{
                put("old_value", sie_online.get("old_value"));
                put("value", sie_online.get("value"));
                put("ts", ts);
                put("old_basic_ts", "old_basic_ts");
                put("cloud_ts", ts);
                put("qs", "good");
            }});
            // Also stores the new status as a time-series point with quality "good".
            rs.getMeta().get("time_series_store").call("storeTagValue", ts, ts, entityId, "sie_online", ts, "good", onlineStatus);
        }
    }

    //记录上线日志
    public void onLineLog(RecordSet rs,String entity_id,String old_value,Map<String, Object> extendArgs){
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        try {
            //在线1,离线2,未激活3
            if ("3".equals(old_value)) {
                KeyLogUtils.info(logRs,String.format("激活日志，entity_id：%s,old_value:%s",entity_id,old_value));
                //记录激活日志
                activation_logging(rs,entity_id,extendArgs);
            }
            else {
                online_logging(rs,entity_id,extendArgs);
            }
        }catch (Exception e){
            String msg = "上下线日志-->设备上线日志记录失败："+e.getMessage();
            logger.error(msg);
            e.printStackTrace();

            KeyLogUtils.error(logRs,msg);
        }
    }

    /**
     * 记录激活日志
     * @param rs
     * @param entity_id
     * @param extendArgs
     */
    private void activation_logging(RecordSet rs,String entity_id,Map<String, Object> extendArgs){
        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        // Display values are turned off so gateway comes back as a plain id for the lookups below.
        rs.getMeta().addArgument("useDisplayForModel", false);
        int keep_alive = 0;//心跳时间
        String mark = "";//标识
        String remote_ip = "";//设备IP
        boolean isDirect = false;//是否直连设备
        // extendArgs must not be null, and connectTs is used as the log timestamp.
        Long ts = (Long) extendArgs.get("connectTs");
        //激活时间
        try {
            // Reads the gateway from the in-memory entity table. A blank gateway marks a direct
            // entity.
            RecordSet entityInfo = rs.getMeta().get("iiot_entity_info").browse(entity_id);//获取物实体信息

            String gatewayId = entityInfo.getStr("gateway");
            // No gateway means a direct connection.
            String clientId = StringUtils.isBlank(gatewayId) ? entity_id : gatewayId;
            isDirect = StringUtils.isBlank(gatewayId);

            // offline_monitor is a computed field from the model, so it arrives with the entity
            // row.
            List<Map<String, Object>> entityMapList = entityRs.search(Filter.equal("id", entity_id), Arrays.asList("gateway", "offline_monitor"), 1, 0, "");

            if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
                logger.error("设备服务-->记录激活日志，根据实体ID【{}】查询物实体信息失败，未找到相关数据", entity_id);
            } else {
                Map<String, Object> entityMap = entityMapList.get(0);
                //获取网关信息
                Map<String, Object> gatewayMap = null;
                if(!isDirect){
                    // The gateway entity supplies keep_alive and the mark shown in the log.
                    List<Map<String, Object>> gatewayMapList = entityRs.search(Filter.equal("id", gatewayId), Arrays.asList("offline_monitor", "mark"), 1, 0, "");
                    if (Objects.isNull(gatewayMapList) || gatewayMapList.isEmpty()) {
                        logger.error("设备服务，记录激活日志，根据网关ID【{}】查询物实体信息失败，未找到相关数据", gatewayId);
                    }
                    else {
                        gatewayMap = gatewayMapList.get(0);
                    }
                }

                // remote_ip is the connecting client's address, sent by the caller in extendArgs.
                remote_ip = (String) extendArgs.get("remote_ip");
                if(isDirect) {
                    keep_alive = Integer.parseInt(entityMap.get("offline_monitor").toString());
                }else {
                    if(!Objects.isNull(gatewayMap)){
                        keep_alive = Integer.parseInt(gatewayMap.get("offline_monitor").toString());
                        mark = (String)gatewayMap.get("mark");
                    }
                }
            }
        }catch (Exception e){
            String msg = "上下线日志-->激活日志获取统计信息失败："+e;
            logger.error(msg);

            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.error(logRs,msg);
        }

        //直连设备
        String logInfo;
        // Errors while gathering details leave the defaults (0, "" and false), and a log line is
        // still written.
        if (isDirect){
            //1是否在线 1，是，0，否
            int sie_online = 1;
            //直连设备，心跳时间默认130秒
            keep_alive = 130;
            //状态为激活
            logInfo = "{\n" +
                    "  \"sie_online\":" + sie_online + ",\n" +
                    "  \"keep_alive\":" + keep_alive + ",\n" +
                    "  \"client_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_SERVICE_NAME + "\",\n" +
                    "  \"operation\":\"激活\"\n" +
                    "}";
        }
        //间连设备
        else {
            //1是否在线 1，是，0，否
            int sie_online = 1;
            //状态为激活
            logInfo = "{\n" +
                    "  \"sie_online\":" + sie_online + ",\n" +
                    "  \"keep_alive\":" + keep_alive + ",\n" +
                    "  \"gateway_id\":\"" + mark + "\",\n" +
                    "  \"gateway_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_SERVICE_NAME + "\",\n" +
                    "  \"operation\":\"激活\"\n" +
                    "}";
        }
        //记录激活日志
        Map<String,String> labelMap = new HashMap<>();
        labelMap.put("entity_id", entity_id);
        labelMap.put("iiot_thing_entity","onoffline");
        logger.info("onoffline:实体ID：{},logInfo:{},labelMap:{}",entity_id,logInfo,JSON.toJSONString(labelMap));
        // The log line carries the connect time from extendArgs and the labels entity_id and
        // onoffline.
        rs.getMeta().get("iiot_log_loki").call("infoWithTimestamp", ts,logInfo,labelMap);

    }

    /**
     * 设备上线日志记录
     * @param rs
     * @param entityId
     * @param extendArgs
     * @throws InterruptedException
     */
    private void online_logging(RecordSet rs, String entityId,Map<String, Object> extendArgs) throws InterruptedException {
        //是否断线重连
        Boolean isReconnectOnline = false;
        //是否直连
        Boolean isDirect = false;
        //最后一次上报时间
        String lastTimeStr = "";
        //离线时长
        long seconds = 0;

        String remote_ip = "";//设备IP
        int keep_alive = 0;//心跳时间
        String mark = "";//标识
        // extendArgs must not be null. connectTs becomes the log timestamp.
        Long ts = (Long) extendArgs.get("connectTs");
        try {
            //获取物实体信息
            RecordSet entityInfo = rs.getMeta().get("iiot_entity_info").browse(entityId);
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            // Without an in-memory entity row nothing is logged, since it is unknown whether the
            // entity is direct.
            if (Objects.isNull(entityInfo) || !entityInfo.any()){
                String msg = String.format("上下线日志-->设备上线日志记录失败，iiot_entity_info未找到实体ID【%s】的信息", entityId);
                logger.error(msg);
                KeyLogUtils.error(logRs,msg);
                return ;
            }
            if(extendArgs.containsKey("remote_ip")){
                remote_ip = (String) extendArgs.get("remote_ip");// 设备IP
            }
            String gatewayId = entityInfo.getStr("gateway");
            String clientId = StringUtils.isBlank(gatewayId) ? entityId : gatewayId;

            //是否直连
            isDirect = StringUtils.isBlank(gatewayId);

            //直连处理
             if(isDirect){

                 // isReconnectOnline only counts for direct entities. It picks the "再上线" log with
                 // the offline duration and the last report time.
                 isReconnectOnline = (Boolean) extendArgs.get("isReconnectOnline");//断线重连

                 if (isReconnectOnline) {
                     // 在设备查询表(iiot_thing_entity_history_tagvalue)中,查询记录中上一次的上线时间,
                     // 然后用当前时间 - 上次的时间,就是断线的断开连接时长。
                     List<Map<String, Object>> onlineSearchMapList = rs.getMeta().get("iiot_thing_entity_history_tagvalue").search(
                             Filter.AND(Filter.equal("custom_property_id", "sie_online"), Filter.equal("entity_id", clientId)),
                             Arrays.asList("current_value", "cloud_time"), 10, 0, "");
                     //获取上线时间
                     Optional<Map<String, Object>> current_value = onlineSearchMapList.stream().filter(u -> u.get("current_value").equals("1")).findFirst();
                     if (current_value.isPresent()) {
                         String cloudTime = (String) current_value.get().get("cloud_time");//上线时间
                         // cloud_time must be in exactly this format, or parsing throws and the
                         // catch only logs it.
                         DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                         LocalDateTime cloudDateTime = LocalDateTime.parse(cloudTime, formatter);
                         LocalDateTime currentDateTime = LocalDateTime.now();
                         // Seconds from the first history row with current_value "1" (cloud_time)
                         // until now.
                         Duration duration = Duration.between(cloudDateTime, currentDateTime);
                         seconds = duration.getSeconds();//获取离线时长
                     }
                     //最后一次上报时间
                     RecordSet lastTimeRs = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("getTagValue", clientId, "sie_last_report_time");
                     if(!Objects.isNull(lastTimeRs) && lastTimeRs.any()){
                         lastTimeStr = lastTimeRs.getStr("value");//最后一次上报时间
                     }
                 }
            }
            //间连处理
            else {
                 // Behind a gateway, keep_alive and mark come from the gateway entity.
                 List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", clientId), Arrays.asList("offline_monitor", "mark"), 1, 0, "");

                 Map<String, Object> entityMap = entityMapList.get(0);
                 keep_alive = Integer.parseInt(entityMap.get("offline_monitor").toString());//心跳
                 mark = (String) entityMap.get("mark");//设备标识
            }
        }catch (Exception e){
            String msg = "上下线日志-->设备上线日志统计信息异常"+e;
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.error(logRs,msg);
        }
        //直连重新上线
        String logInfo;
        // Only a direct reconnect sets this flag, so behind a gateway the plain online log is
        // always used.
        if(Boolean.TRUE.equals(isReconnectOnline)){
            //1是否在线 1，是，0，否
            int sie_online = 1;
            //原因设置为强制离线
            String disconnect_reason = "offline_force";
            // 设备再上线
            logInfo = "{\n" +
                    "  \"sie_online\":" + sie_online + ",\n" +
                    "  \"duration\":" + seconds + ",\n" +
                    "  \"client_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_SERVICE_NAME + "\",\n" +
                    "  \"reason\":\"" + disconnect_reason + "\",\n" +
                    "  \"sie_last_report_time\":\"" + lastTimeStr + "\",\n" +
                    "  \"operation\":\"再上线\"\n" +
                    "}";
        }
        //直连
        else if (isDirect){
            //1是否在线 1，是，0，否
            int sie_online = 1;
            //直连设备，心跳时间默认130秒
            keep_alive = 130;
            //状态为上线
            logInfo = "{\n" +
                    "  \"sie_online\":" + sie_online + ",\n" +
                    "  \"keep_alive\":" + keep_alive + ",\n" +
                    "  \"client_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_SERVICE_NAME + "\",\n" +
                    "  \"operation\":\"上线\"\n" +
                    "}";
        }
        //间连
        else {
            //1是否在线 1，是，0，否
            int sie_online = 1;
            //状态为上线
            logInfo = "{\n" +
                    "  \"sie_online\":" + sie_online + ",\n" +
                    "  \"keep_alive\":" + keep_alive + ",\n" +
                    "  \"gateway_id\":\"" + mark + "\",\n" +
                    "  \"gateway_ip\":\"" + remote_ip + "\",\n" +
                    "  \"service\":\"" + ThingConstant.CURRENT_SERVICE_NAME + "\",\n" +
                    "  \"operation\":\"上线\"\n" +
                    "}";
        }
        //记录上线日志
        Map<String, String> labelMap = new HashMap<>();
        labelMap.put("entity_id", entityId);
        labelMap.put("iiot_thing_entity", "onoffline");
        // The online log uses the same labels as the activation log, so both land in the same log
        // stream.
        logger.info("onoffline:实体ID：{},cloud_ts:{},logInfo:{},labelMap:{}", entityId, ts, logInfo, JSON.toJSONString(labelMap));
        rs.getMeta().get("iiot_log_loki").call("infoWithTimestamp", ts, logInfo, labelMap);
    }



    /**
     * 发送部署任务到设备，根据起停用状态判断下发
     * @param rs
     */
    private void startOrStopSendSmdc(RecordSet rs,Boolean isStop){
        // Only the first id is handled, so this works on one entity at a time.
        String[] ids = rs.getIds();
        List<String> properties = Arrays.asList("entity_type","gateway","networkmode");
        Map<String, Object> arguments = rs.getMeta().getArguments();
        arguments.put("useDisplayForModel", false);
        // Turns display values off on the shared arguments so that gateway comes back as a plain
        // id.
        rs.getMeta().setArguments(arguments);
        // The lookup uses the first id only. An unknown id is an error before any command is sent.
        List<Map<String, Object>> entityList = rs.search(Filter.equal("id",ids[0]), properties, 1, 0,null);
        if (entityList.size() == 0){
            throw new UserException("找不到该物实体，请刷新重试");
        }
        Map<String, Object> entityItem = entityList.get(0);
        String currEntityId = ids[0];
        // The request id is the current epoch millis. The command id becomes "start_<id>_<millis>"
        // or "stop_<id>_<millis>".
        String requestId = String.valueOf(System.currentTimeMillis());
        //启用指令
        String optEntityIdRequestId = null;
        if (isStop) {
            //停用指令
            optEntityIdRequestId = "stop_" + currEntityId + "_" + requestId;
        }else {
            optEntityIdRequestId = "start_" + currEntityId + "_" + requestId;
        }
        try{
            // The command is only sent when the config-file processor model is present.
            RecordSet edgeConfigRs = rs.getMeta().get("iiot_config_file_processor");
            if(edgeConfigRs != null && edgeConfigRs.getModel() != null){
                //单节点 3SMDC实体 不是子设备
                if ("3".equals(entityItem.get("entity_type")) && "directConn".equals(entityItem.get("networkmode"))){
                    List<String> smdcProperties = new ArrayList<>();
                    smdcProperties.add("sie_online");
                    List<Map<String, Object>> gatewayList = rs.search(Filter.equal("id",ids[0]), smdcProperties, 1, 0,null);
                    if (gatewayList != null && gatewayList.size() > 0){
                        if ("1".equals(gatewayList.get(0).get("sie_online"))){
                            edgeConfigRs.call("configSendSmdc", currEntityId, optEntityIdRequestId);
                            Boolean isSuccess = checkStartStopResult(rs, currEntityId, requestId);
                            if (!isSuccess){
                                throw new EdgeConfigException("该设备关联的SMDC正在处理上一个指令，请稍后重试");
                            }

                        }else{
                            RecordSet redis = rs.getMeta().get("redis_utils");
                            redis.call("hset", "iiot:data:edgeConfig:offline", currEntityId,optEntityIdRequestId);
                        }
                    }
                }
                // 通过SMDC连接的设备
                else if("1".equals(entityItem.get("entity_type")) && "smdcConn".equals(entityItem.get("networkmode")) && entityItem.get("gateway") != null){
                    List<String> smdcProperties = new ArrayList<>();
                    smdcProperties.add("sie_online");
                    String gatewayId = (String)entityItem.get("gateway");
                    List<Map<String, Object>> gatewayList = rs.search(Filter.equal("id",gatewayId), smdcProperties, 1, 0,null);
                    if (gatewayList != null && gatewayList.size() > 0){
                        //网关在线
                        if ("1".equals(gatewayList.get(0).get("sie_online"))){
                            edgeConfigRs.call("configSendSmdc", gatewayId, optEntityIdRequestId);
                            Boolean isSuccess = checkStartStopResult(rs, gatewayId, requestId);
                            if (!isSuccess){
                                throw new EdgeConfigException("该设备关联的SMDC正在处理上一个指令，请稍后重试");
                            }
                        }
                        //网关离线时存进离线表
                        else {
                            RecordSet redis = rs.getMeta().get("redis_utils");
                            redis.call("hset", "iiot:data:edgeConfig:offline", gatewayId,optEntityIdRequestId);
                        }
                    }
                    else {
                        // A gateway id that is not found is only logged, and the caller goes on.
                        if(isStop){
                            logger.error("建模服务--> 物实体停用异常, 物实体{}关联的网关id不存在：{}", rs.getIds(), gatewayId);
                        }
                        else {
                            logger.error("建模服务--> 物实体启用异常, 物实体{}关联的网关id不存在：{}", rs.getIds(), gatewayId);
                        }
                    }
                }
            }
        }catch (EdgeConfigException e){
            throw new UserException(e.getMessage());
        }catch (Exception e){
            if(isStop){
                logger.error("建模服务--> 物实体停用异常, 物实体：{}", rs.getIds(), e);
            }
            else {
                logger.error("建模服务--> 物实体启用异常, 物实体：{}", rs.getIds(), e);
            }
        }
    }

    /**
     * 判断smdc对应结果,是否成功
     * @param gatewayId
     * @param requestId
     * @return
     */
    private Boolean checkStartStopResult(RecordSet rs, String gatewayId, String requestId){
        RecordSet redis = rs.getMeta().get("redis_utils");
        String gatewayIdRequestId = gatewayId + "_" +requestId;
        // Polls up to 15 times, once a second, so a caller waits about 15 seconds at most.
        for (int i = 0; i < 15; i++ ){
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
                // For example, gateway "g1" and request id "<millis>" give the key
                // "iiot:data:edgeConfig:result:g1_<millis>".
                String resultKey = String.format("iiot:data:edgeConfig:result:%s", gatewayIdRequestId);
                String codeBySendOrder = (String)redis.call("getString", resultKey);
                if (StringUtils.isNotBlank(codeBySendOrder)){
                    // The first non-blank code decides, and EdgeConfigAckCode tells whether it
                    // means success.
                    return EdgeConfigAckCode.isSuccess(codeBySendOrder);
                }
        }
        // No answer within the polling window counts as failure.
        return false;
    }

    /**
     * Runs the base update only, without this class's checks, Redis merge or reschedule.
     */
    public RecordSet updateOrigin(RecordSet rs, Map<String, Object> values) {
        rs.callSuper(ThingEntity.class, "update", values);
        return rs;
    }

}
