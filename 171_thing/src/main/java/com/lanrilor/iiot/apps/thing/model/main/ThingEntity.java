/*
 * Defines the persisted thing-entity model, whose fields are the static Property descriptors, and
 * overrides its create, update, delete, search and count to add validation, derived values and
 * side effects. Writes pass validation, then go to the base Model through callSuper, then flush
 * and commit. After that they mirror selected fields into the Redis hash iiot:data:entity_info,
 * adjust rule-engine contexts and refresh entity schedules. Auto-registration resolves a thing
 * model from certification and auth key, builds group paths, and creates or updates entities in a
 * fixed order so IO/Tag devices can attach to the SMDC from the same batch. Start and stop push
 * settings to an online SMDC and poll Redis for its acknowledgement.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.AutoRegisterEntityResponse;
import com.lanrilor.iiot.apps.thing.common.BindMatchRule;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.DeviceType;
import com.lanrilor.iiot.apps.thing.common.EntityRegisterType;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.EdgeConfigAckCode;
import com.lanrilor.iiot.apps.thing.common.exception.EdgeConfigException;
import com.lanrilor.iiot.apps.thing.utils.AsyncGroupUtils;
import com.lanrilor.iiot.apps.thing.utils.AsyncLogLokiUtils;
import com.lanrilor.iiot.apps.thing.utils.AsyncThingEntityUtils;
import com.lanrilor.iiot.apps.thing.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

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
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物实体
 */
@SDK.Model(
  name = "iiot_thing_entity",
  parent = "iiot_factory_scope",
  type = SDK.Model.ModelType.Buss,
  displayName = "物实体",
  displayFormat = "{name}",
  isAutoLog = Bool.True
)
public class ThingEntity extends Model {

  /**
   * Method name shared by the non-stored properties category, offline_monitor, report_time_unit,
   * report_time_config and valid_work_time_hour. Each of them is resolved by computeProperty,
   * which reads the attribute of the same name from the entity's thing model.
   */
  private static final String COMPUTE_PROPERTY = "computeProperty";

  private static final Logger logger = LoggerFactory.getLogger(ThingEntity.class);

  /**
   * Required link to the thing model. create looks up its ModelMeta to copy manufacturer and
   * version fields and to fill protocol and data format. update rejects any value that differs
   * from the stored one and then strips the key.
   */
  static Property model_id = Property.ManyToOne("iiot_thing_model").displayName("物模型").tooltips("请选择物模型").isRequired().isDbIndex();

  /**
   * Not stored. In create, a model_name in the incoming values is used only to word the "model not
   * found" error in place of the raw id.
   */
  static Property model_name = Property.String().displayName("物模型名称").tooltips("请选择物模型物模型名称").isStore(Bool.False);

  static Property name = Property.String().displayName("实体名称").tooltips("请输入实体名称").length(128).isRequired().isDisplayForModel().isDbIndex();

  /**
   * Type codes that drive branching across this class. getChildDeviceCount counts children only
   * for "2" and "3". delete blocks "3" while it has enabled children. create and update skip
   * credential checks for "4". Auto-registration creates "3" for an SMDC and "1" for everything
   * else it creates.
   */
  static Property entity_type = Property.Enum().displayName("实体类型").tooltips("请选择实体类型").isRequired().values(new LinkedHashMap<String, String>() {{
    put("1", "设备");
    put("2", "网关");
    put("3", "SMDC");
    put("4", "工厂实体");
  }}).defaultValue("1").isDbIndex();

  /**
   * Unique key for auto-registration: an existing entity is found by mark and updated instead of
   * created, and registration results are keyed by mark. create and update copy mark into
   * message_mark.
   */
  static Property mark = Property.String().displayName("物标识").tooltips("请输入物标识").length(128).validationType("^[a-zA-Z0-9_@#%&\\-\\*\\$]+$").isUnique().isDbIndex();

  // 网关相关
  static Property gateway = Property.ManyToOne("iiot_thing_entity").displayName("关联网关").tooltips("请选择关联网关").isDbIndex();

  //项目信息
  static Property project_id = Property.ManyToOne("iiot_project").displayName("所属项目").tooltips("请选择项目").isRequired().isDbIndex();

  static Property labels = Property.String().displayName("标签");

  static Property description = Property.String().displayName("描述").tooltips("请输入描述");

  /**
   * directConn requires credentials unless the entity is a factory entity. gatewayConn and
   * smdcConn require a gateway and a (gateway, message_mark) pair no other entity uses. The cached
   * entity_info entry holds credentials for directConn and the gateway id otherwise.
   */
  static Property networkmode = Property.Enum().displayName("连接方式").tooltips("请选择连接方式").values(new LinkedHashMap<String, String>() {{
    put("directConn", "直接连接");
    put("gatewayConn", "通过网关连接");
    put("smdcConn", "通过SMDC连接");
  }}).defaultValue("directConn").isDbIndex();
  /**
   * With password, create clears the certificate keys. With cert, conn_account must not be used by
   * another MQTT entity with cert authentication. Once an entity has an auth_type, update refuses
   * a different one.
   */
  static Property auth_type = Property.Enum().displayName("认证类型").tooltips("请选择认证类型").values(new LinkedHashMap<String, String>() {{
    put("password", "密码");
    put("cert", "证书");
  }}).defaultValue("password");
  //密码
  static Property conn_account = Property.String().displayName("认证标识").tooltips("请输入认证标识").length(256).validationType("[^$ ]+");
  /**
   * The validation pattern accepts any characters with a length from 8 to 512. Auto-registration
   * fills this from IdGenerator.nextId. createEntity drops it from the copy it logs but returns it
   * to the registering SMDC or direct device.
   */
  static Property conn_password = Property.String().password().displayName("认证密钥").tooltips("请输入认证密钥").validationType("[\\w\\W]{8,512}");
  // 证书
  static Property cert_file_key = Property.String().displayName("证书路径").tooltips("请输入证书路径");
  /**
   * These certificate download fields, together with cert_file_key and old_cert_file_key, are
   * reset by update when an entity switches to directConn from another connection mode.
   */
  static Property cert_is_download = Property.Boolean().displayName("证书是否已下载").tooltips("证书是否已下载").defaultValue(false);
  static Property cert_download_user = Property.String().displayName("证书下载用户");
  static Property cert_download_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").displayName("证书下载时间");
  static Property old_cert_file_key = Property.String().displayName("旧证书路径").tooltips("请输入证书路径");
  static Property old_cert_file_remain_type = Property.Enum().displayName("原证书保留方式").tooltips("请输入原证书保留方式").values(new LinkedHashMap<String, String>() {{
    put("1", "新证书连接后原证书失效");
    put("2", "保留原证书");
    put("3", "吊销原证书");
  }}).defaultValue("");

  // 数据接收
  static Property message_mark = Property.String().displayName("通讯标识").tooltips("请输入通讯标识").validationType("^[a-zA-Z0-9_@#%&\\-\\*\\$]+$").isDbIndex();
  // 参数
  static Property sampling_schemes = Property.List(Integer.class).displayName("采样周期方案（秒）");
  /**
   * Not stored. getFromTagValue reads the latest value from the per-entity Redis tag hash, and a
   * numeric value is treated as epoch milliseconds and formatted. update removes both report-time
   * keys from incoming values so they are never written.
   */
  static Property sie_last_report_time = Property.DateTime().displayName("最新工况时间").isReadonly().isStore(Bool.False).computeMethod("getFromTagValue");
  static Property sie_first_report_time = Property.DateTime().displayName("首次上数时间").isReadonly().isStore(Bool.False).computeMethod("getFromTagValue");
  /**
   * Set to the current time by stopUsing together with is_enable "0".
   */
  static Property stop_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("停用时间");

  // 物模型信息
  static Property manufactor = Property.String().displayName("厂商").length(128).validationType("english_chinese");
  static Property model_number = Property.String().displayName("型号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");
  static Property firmware_version = Property.String().displayName("固件版本号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");
  static Property hardware_version = Property.String().displayName("硬件版本号").length(128).validationType("^[\\u4E00-\\u9FA5A-Za-z0-9_\\.]+$");
  /**
   * Computed from the thing model. A search with a like condition on category is rewritten by
   * convertFilter into a model_id in (...) condition, because the column is not stored on the
   * entity.
   */
  static Property category = Property.String().displayName("分类").length(2048).isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY);

  // 物实体信息
  static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {{
    // search reports sie_online as "4" for every row whose is_enable is "0", whatever status is
    // stored. startUsing and stopUsing set this flag only after the SMDC push has not rejected the
    // request.
    put("1", "启用");
    put("0", "停用");
  }}).defaultValue("1");

  /**
   * Holds a list of id paths, each a prefix of the next and all starting at entity_group_all, as
   * produced by parseGroup; searchEntityWithGroup reduces them back to leaf group ids.
   */
  static Property group_id = Property.List(String.class).displayName("分组").length(2048);
  static Property offline_monitor = Property.Integer().displayName("离线监测周期（秒）").isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY);
  static Property report_time_unit = Property.Enum().displayName("工况生产时间最小单位（秒/毫秒）").isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY).values(new LinkedHashMap<String, String>() {{
    put("second", "秒");
    put("millisecond", "毫秒");
  }});
  static Property report_time_config = Property.Enum().displayName("工况基准时间设置").isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY).values(new LinkedHashMap<String, String>() {{
    put("1", "默认为生产时间（若无生产时间则由入云时间补充）");
    put("2", "默认为入云时间");
  }});

  static Property valid_work_time_hour = Property.Double().displayName("有效工况时间范围（小时）").isReadonly().isStore(Bool.False).computeMethod(COMPUTE_PROPERTY);

  /**
   * When update receives a new value, it is copied to every child entity whose gateway is this
   * entity and whose version differs, both in the database and in the entity_info cache.
   */
  static Property online_version = Property.Integer().displayName("在线状态版本").defaultValue(0);

  /**
   * create fills an empty protocol_type first from the model's attribute and then with "MQTT";
   * data_format follows the same rule with "Json".
   */
  static Property protocol_type = Property.String().displayName("协议类型").defaultValue("MQTT");
  static Property data_format = Property.String().displayName("数据格式").tooltips("请选择数据格式").defaultValue("Json");

  /**
   * Whenever create or update receives true here, keep_original_message_time is stamped with the
   * current time, including when the flag was already on.
   */
  static Property keep_original_message = Property.Boolean().displayName("报文保留").defaultValue(false);
  static Property keep_original_message_time = Property.DateTime().displayName("报文保留开启时间").dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3);
  static Property first_original_message_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("首次报文时间");

  /**
   * search rewrites this status: disabled entities show "4", and enabled ones with no status or
   * "4" show "3". convertFilter maps a filter on "4" to is_enable = "0", because "4" is derived
   * rather than stored.
   */
  static Property sie_online = Property.Enum().displayName("状态").values(new LinkedHashMap<String, String>() {{
    put("1", "在线");
    put("2", "离线");
    put("3", "未激活");
    put("4", "停用");
  }}).defaultValue("3");

  /**
   * Computed by getChildDeviceCount, which counts entities pointing at this one through gateway.
   */
  static Property child_device_count = Property.Integer().displayName("子设备数量").isReadonly().isStore(Bool.False).computeMethod("getChildDeviceCount");

  static Property properties = Property.OneToMany("iiot_thing_property", "entity_id").displayName("测点").isStore(Bool.False);
  static Property orders = Property.OneToMany("iiot_thing_order", "entity_id").displayName("指令").isStore(Bool.False);

  /**
   * search shows any stored code that EntityRegisterType does not recognise as the
   * manual-registration code. Auto-registration stores AUTO_REGISTER.
   */
  static Property register_type = Property.Enum().displayName("注册类型").defaultValue("1").values(EntityRegisterType.toLMap());
  static Property bind_match_rule = Property.Enum().displayName("绑点匹配规则").values(BindMatchRule.toLMap());

  /**
   * Builds the Redis key and field from the entity id and property name and reads them with hget.
   * It expects a JSON object and returns its "value" entry. It returns null when the field is
   * blank or has no "value".
   */
  public Object getFromTagValue(RecordSet rs, String propertyName) {
    Object result = null;
    String entity_id = rs.getId();
    String key = ThingConstant.getTagValueKey(entity_id);
    String field = ThingConstant.getTagValueField(entity_id, propertyName);
    String redisValueStr = (String) ThingConstant.Rs.RS_REDIS.call("hget", new Object[]{key, field});
    if (StringUtils.isNotBlank(redisValueStr)) {
      Map<String, Object> redisValue = JSON.parseObject(redisValueStr, HashMap.class);
      if (redisValue != null && redisValue.containsKey("value")) {
        result = redisValue.get("value");
      }
    }

    // Objects.toString turns a missing result into the text "null", which isCreatable rejects, so
    // null stays null. A numeric value such as "1500" becomes a Date of 1500 ms and is formatted
    // to seconds.
    if ("sie_last_report_time".equals(propertyName) || "sie_first_report_time".equals(propertyName)) {
      String str = Objects.toString(result);
      if (NumberUtils.isCreatable(str)) {
        result = DateUtil.formatDateSeconds(new Date(NumberUtils.createLong(str)));
      }
    }
    return result;
  }

  /**
   * Only gateways ("2") and SMDCs ("3") can have children, counted as entities whose gateway
   * equals this id. Plain devices, factory entities and any other code report 0.
   */
  public Long getChildDeviceCount(RecordSet rs, String propertyName) {
    String entity_type = rs.getStr("entity_type");
    String id = rs.getId();

    switch (entity_type) {
      case "2":
      case "3":
        Filter filter = Filter.equal("gateway", id);
        return rs.count(filter);
      case "4":
      case "1":
      default:
        return 0L;
    }
  }

  /**
   * Resolves the model id through getModelId (entity_info record first, then the Redis cache) and
   * returns the model attribute named like the property. Returns null when the model cannot be
   * found.
   */
  public Object computeProperty(RecordSet rs, String propertyName) {

    String parents = getModelId(rs, rs.getId());
    ModelMeta modelMeta = ModelUtil.getModelById(rs, parents);

    if (modelMeta != null) {
      return modelMeta.getAttr(propertyName);
    }
    return null;
  }

  /**
   * Registers a batch of device descriptions in four ordered stages. The stages are: direct
   * devices (DeviceType.NULL); the first SMDC; IO/Tag devices without ass_device, attached to that
   * SMDC; IO/Tag devices with ass_device, which only resolve an existing entity. The order matters
   * because the third stage needs the SMDC's id. The result maps each mark to its response, so a
   * repeated mark keeps only the last response.
   */
  @SDK.MethodService(description = "设备自动注册物实体")
  public Map<String, AutoRegisterEntityResponse> autoRegisterEntity(RecordSet rs,
                                                                    List<Map<String, Object>> valuesList) {
    logger.info("物实体-->设备自动化注册，注册信息: {}", valuesList);
    checkValuesList(valuesList);
    Map<String, AutoRegisterEntityResponse> result = new HashMap<>();
    int count = 0;
    logger.info("物实体-->注册直连、网关设备");
    // checkValuesList already rejects an explicit device_type that resolves to NULL, so entries
    // counted here are those that reach NULL without one.
    for (Map<String, Object> values : valuesList) {
      DeviceType deviceType = DeviceType.of(MapUtils.getIntValue(values, "device_type"));
      if (DeviceType.NULL.equals(deviceType)) {
        count++;
        String deviceMark = MapUtils.getString(values, "mark");
        result.put(deviceMark, registerEntity(values));
      }
    }
    // When every entry was a direct device there is no SMDC to attach anything to, so the batch
    // ends here.
    if (count >= valuesList.size()) {
      return result;
    }
    logger.info("物实体-->注册SMDC类型设备");
    String smdcDeviceMark = null;
    // Only the first SMDC entry is registered; any further SMDC entries in the batch are not
    // registered by any stage.
    for (Map<String, Object> values : valuesList) {
      DeviceType deviceType = DeviceType.of(MapUtils.getIntValue(values, "device_type"));
      if (DeviceType.SMDC.equals(deviceType)) {
        smdcDeviceMark = MapUtils.getString(values, "mark");
        result.put(smdcDeviceMark, registerEntity(values));
        break;
      }
    }
    // The result is empty only when neither a direct device nor an SMDC was registered.
    // Registration failures still add a response, so they do not make it empty.
    if (MapUtils.isEmpty(result)) {
      throw new AppException("物实体-->自动注册物实体失败，注册SMDC实体失败");
    }
    logger.info("物实体-->注册没有关联设备的IO、Tag类型设备，注册结果: {}", result);
    // An SMDC response that is missing or carries a non-zero error code aborts the whole call with
    // an exception. The registrations from the earlier stages are then not reported to the caller.
    AutoRegisterEntityResponse res = (AutoRegisterEntityResponse) MapUtils.getObject(result, smdcDeviceMark);
    if (Objects.isNull(res) || res.getErrorCode() != 0) {
      throw new AppException("物实体-->自动注册物实体失败，未找到SMDC实体信息");
    }
    Map<String, Object> data = (Map<String, Object>) res.getData();
    String gateway = MapUtils.getString(data, "id");
    // One message mark is generated per call and shared by every IO/Tag device attached to the
    // SMDC below. Each of them therefore gets the same gateway and message_mark pair.
    String messageMark = IdGenerator.nextId();
    for (Map<String, Object> values : valuesList) {
      DeviceType deviceType = DeviceType.of(MapUtils.getIntValue(values, "device_type"));
      String assDevice = MapUtils.getString(values, "ass_device");
      if ((DeviceType.IO.equals(deviceType) || DeviceType.TAG.equals(deviceType))
          && StringUtils.isBlank(assDevice)) {
        // Writes into the caller's maps; createEntity later reads gateway and message_mark from
        // them to build a smdcConn entity.
        values.put("gateway", gateway);
        values.put("message_mark", messageMark);
        String deviceMark = MapUtils.getString(values, "mark");
        result.put(deviceMark, registerEntity(values));
      }
    }
    logger.info("物实体-->注册有关联设备的IO、Tag类型设备，注册结果: {}", result);
    // Runs last, so an ass_device mark that names an entity registered by an earlier stage of this
    // same call can be looked up.
    for (Map<String, Object> values : valuesList) {
      DeviceType deviceType = DeviceType.of(MapUtils.getIntValue(values, "device_type"));
      String assDevice = MapUtils.getString(values, "ass_device");
      if ((DeviceType.IO.equals(deviceType) || DeviceType.TAG.equals(deviceType))
          && !StringUtils.isBlank(assDevice)) {
        String deviceMark = MapUtils.getString(values, "mark");
        result.put(deviceMark, registerEntity(values));
      }
    }
    logger.info("物实体-->设备自动化注册完成，注册结果: {}", result);
    return result;
  }

  /**
   * Never throws. Each outcome becomes an AutoRegisterEntityResponse: code 0 for success, 10001
   * when the associated device is missing, 10002 when no model matches, 10003 when creation fails,
   * and 10000 for any exception with its message. An IO/Tag entry with ass_device only returns the
   * associated entity's id and mark and creates nothing.
   */
  private AutoRegisterEntityResponse registerEntity(Map<String, Object> values) {
    try {
      DeviceType deviceType = DeviceType.of(MapUtils.getIntValue(values, "device_type"));
      String assDevice = MapUtils.getString(values, "ass_device");
      if ((DeviceType.IO.equals(deviceType) || DeviceType.TAG.equals(deviceType))
          && !StringUtils.isBlank(assDevice)) {
        // Looks up at most one entity whose mark equals ass_device and reads only its id and mark.
        List<Map<String, Object>> entityList = AsyncThingEntityUtils.doSearchThingEntity(
            Filter.equal("mark", assDevice), Arrays.asList("id", "mark"),
            1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
          return new AutoRegisterEntityResponse(
              Collections.EMPTY_MAP, 10001,
              "根据关联设备物标识未查询到关联设备信息");
        }
        return new AutoRegisterEntityResponse(entityList.get(0), 0, "success");
      }
      // 根据认证标识、认证密钥获取物模型
      Map<String, Object> model = findByCertificationAndAuthKey(values);
      // The model must match both certification and auth_key; without it the tenant, groups and
      // entity cannot be determined.
      if (MapUtils.isEmpty(model)) {
        return new AutoRegisterEntityResponse(
            Collections.EMPTY_MAP, 10002,
            "根据物模型认证标识、物模型认证密钥未查询到物模型信息");
      }
      // 获取租户信息
      String tenantId = MapUtils.getString(model, "tenant_id");
      // Uses the tenant's earliest-created rbac_user as the identity for group and entity writes
      // in that tenant. When the tenant has no user, the exception becomes a 10000 response.
      String tenantAdminUserId = findTenantAdminUserId(tenantId);
      logger.info(
          "物实体-->自动注册物实体，获取租户信息:【{}】，租户管理员用户:【{}】",
          tenantId, tenantAdminUserId);
      // 遍历分组
      String group = MapUtils.getString(values, "group", "");
      // Parsed before checking for an existing entity, so group levels named in the path are
      // created even when the entity is only being updated.
      List<List<String>> groupList = parseGroup(group, tenantId, tenantAdminUserId);
      String mark = MapUtils.getString(values, "mark");
      // 查询设备是否注册过
      List<Map<String, Object>> entityList = AsyncThingEntityUtils.doSearchThingEntity(
          Filter.equal("mark", mark), Collections.singletonList("*"), 1, 0, "");
      // An existing entity with this mark is updated in place rather than created again, which
      // keeps repeated registration of the same device idempotent.
      if (CollectionUtils.isNotEmpty(entityList)) {
        Map<String, Object> entity = entityList.get(0);
        String message = String.format(
            "物实体-->自动注册物实体，物标识【%s】已注册物实体【%s】，当前注册信息:【%s】",
            mark, entity.get("id"), values);
        AsyncLogLokiUtils.doKeyLogInfo(message);
        Map<String, Object> updateValues = new HashMap<>();
        // 判断分组是否修改
        String groupId = MapUtils.getString(entity, "group_id");
        // Compares the string form of the computed path list with the stored value. For a blank
        // group the computed form is "[[entity_group_all], [entity_group_all,
        // entity_group_null]]", and any textual difference triggers a group update.
        if (!groupList.toString().equals(groupId)) {
          updateValues.put("group_id", groupList);
        }
        // 判断名称是否修改
        String entityName = MapUtils.getString(entity, "name");
        String deviceName = MapUtils.getString(values, "device_name");
        if (!deviceName.equals(entityName)) {
          updateValues.put("name", deviceName);
        }
        // 绑点匹配规则是否修改
        String oBindMatchRule = MapUtils.getString(entity, "bind_match_rule");
        String nBindMatchRule = MapUtils.getString(values, "bind_match_rule");
        // Objects.equals treats two missing rules as equal, so a missing bind_match_rule on both
        // sides is left alone.
        if (!Objects.equals(oBindMatchRule, nBindMatchRule)) {
          updateValues.put("bind_match_rule", nBindMatchRule);
        }
        // Writes only when at least one of group, name or bind rule changed, using the tenant
        // admin as the acting user.
        if (MapUtils.isNotEmpty(updateValues)) {
          logger.info(
              "物实体-->自动注册物实体，设备【{}】已注册物实体，更新信息【{}】",
              mark, updateValues);
          String entityId = MapUtils.getString(entity, "id");
          AsyncThingEntityUtils.doUpdateThingEntityWithTenant(
              entityId, updateValues, tenantId, tenantAdminUserId);
        }
        // SMDCs and direct devices receive protocol and credentials so the device can connect
        // itself. IO/Tag devices reach the platform through their SMDC and get only id and mark.
        if (DeviceType.SMDC.equals(deviceType) || DeviceType.NULL.equals(deviceType)) {
          return new AutoRegisterEntityResponse(
              new HashMap<String, Object>() {
                {
                  put("id", MapUtils.getString(entity, "id"));
                  put("mark", MapUtils.getString(entity, "mark"));
                  put("protocol_type", MapUtils.getString(entity, "protocol_type"));
                  put("data_format", MapUtils.getString(entity, "data_format"));
                  put("conn_account", MapUtils.getString(entity, "conn_account"));
                  put("conn_password", MapUtils.getString(entity, "conn_password"));
                }
              }, 0, "success");
        }
        return new AutoRegisterEntityResponse(
            new HashMap<String, Object>() {
              {
                put("id", MapUtils.getString(entity, "id"));
                put("mark", MapUtils.getString(entity, "mark"));
              }
            }, 0, "success");
      }
      // 创建实体
      String entityType = "";
      // Device type decides the stored entity_type: "3" for an SMDC, "1" for anything else that
      // reaches creation.
      if (DeviceType.SMDC.equals(deviceType)) {
        entityType = "3";
      } else {
        // NULL 直连设备 entity.entity_type 1设备
        entityType = "1";
      }
      // An empty or null map from createEntity means the create call or the re-read after it found
      // nothing.
      Map<String, Object> entity = createEntity(values, model, entityType, tenantId, tenantAdminUserId);
      if (MapUtils.isEmpty(entity)) {
        return new AutoRegisterEntityResponse(
            Collections.EMPTY_MAP, 10003,
            "创建物实体失败");
      }
      return new AutoRegisterEntityResponse(entity, 0, "success");
    } catch (Exception e) {
      // Logs the full registration values with the stack trace, then reports the exception message
      // to the caller inside a 10000 response.
      logger.error("物实体-->自动注册物实体失败，未知错误，注册信息: {}", values, e);
      String errorMsg = String.format("自动注册物实体发生异常，详情：%s", e.getMessage());
      return new AutoRegisterEntityResponse(Collections.EMPTY_MAP, 10000, errorMsg);
    }
  }

  /**
   * Fails the whole batch before anything is written. It rejects an empty list, and error messages
   * use 1-based element positions. Only the presence of device_name, mark, certification and
   * auth_key is checked, not their values. device_type and bind_match_rule are optional, but if
   * present must resolve to a known value.
   */
  private void checkValuesList(List<Map<String, Object>> valuesList) {
    if (CollectionUtils.isEmpty(valuesList)) {
      throw new AppException("参数【valuesList】需非空");
    }
    for (int i = 0; i < valuesList.size(); i++) {
      Map<String, Object> values = valuesList.get(i);
      if (values.containsKey("device_type")) {
        DeviceType deviceType = DeviceType.of(MapUtils.getIntValue(values, "device_type"));
        if (DeviceType.NULL.equals(deviceType)) {
          throw new AppException(
              String.format("参数【valuesList】第【%d】个元素【device_type】字段值不符合要求", i + 1));
        }
      }
      if (!values.containsKey("device_name")) {
        throw new AppException(String.format("参数【valuesList】第【%d】个元素需包含【device_name】字段", i + 1));
      }
      if (!values.containsKey("mark")) {
        throw new AppException(String.format("参数【valuesList】第【%d】个元素需包含【mark】字段", i + 1));
      }
      if (!values.containsKey("certification")) {
        throw new AppException(String.format("参数【valuesList】第【%d】个元素需包含【certification】字段", i + 1));
      }
      if (!values.containsKey("auth_key")) {
        throw new AppException(String.format("参数【valuesList】第【%d】个元素需包含【auth_key】字段", i + 1));
      }
      if (values.containsKey("bind_match_rule")) {
        BindMatchRule bindMatchRule = BindMatchRule.of(MapUtils.getIntValue(values, "bind_match_rule"));
        if (BindMatchRule.NULL.equals(bindMatchRule)) {
          throw new AppException(
              String.format("参数【valuesList】第【%d】个元素的【bind_match_rule】字段值暂不支持", i + 1));
        }
      }
    }
  }

  /**
   * Runs the model's own findByCertificationAndAuthKey lookup in a separately created Meta. The
   * finally block destroys that Meta even when the lookup throws.
   */
  private Map<String, Object> findByCertificationAndAuthKey(Map<String, Object> values) {
    Meta meta = null;
    try {
      meta = CommonUtils.createMeta();
      String certification = MapUtils.getString(values, "certification");
      String authKey = MapUtils.getString(values, "auth_key");
      RecordSet thingModelRs = CommonUtils.getRecordSetByModelName(meta, "iiot_thing_model");
      return (Map<String, Object>) thingModelRs.call(
          "findByCertificationAndAuthKey",
          new Object[]{certification, authKey});
    } finally {
      CommonUtils.destroyMeta(meta);
    }
  }

  /**
   * Returns the id of the tenant's first user by create_date and throws AppException when the
   * tenant has none. The Meta is destroyed in finally on every path.
   */
  private String findTenantAdminUserId(String tenantId) {
    Meta meta = null;
    try {
      meta = CommonUtils.createMeta();
      RecordSet rbacUserRs = CommonUtils.getRecordSetByModelName(meta, "rbac_user");
      List<Map<String, Object>> userList = rbacUserRs.search(
          Filter.equal("tenant_id", tenantId),
          Collections.singletonList("id"), 1, 0, "create_date");
      if (CollectionUtils.isEmpty(userList)) {
        throw new AppException("未找到租户【" + tenantId + "】管理员用户");
      }
      return MapUtils.getString(userList.get(0), "id");
    } finally {
      CommonUtils.destroyMeta(meta);
    }
  }

  /**
   * Turns a slash-separated path into prefix lists of group ids, creating missing groups level by
   * level under entity_group_all. If the levels resolve to g1 and g2, the result is
   * [[entity_group_all], [entity_group_all, g1], [entity_group_all, g1, g2]]. A path that does not
   * match the path pattern, or is only slashes, yields the root plus entity_group_null.
   */
  private List<List<String>> parseGroup(String group, String tenantId, String tenantAdminUserId) {
    List<String> groupIdList = new ArrayList<>();
    Matcher pathMatcher = ThingConstant.PATTERN_ENTITY_GROUP_PATH.matcher(group);
    if (!pathMatcher.matches()) {
      groupIdList.add("entity_group_all");
      groupIdList.add("entity_group_null");
    } else {
      // Strips leading and trailing slashes; "/a/b/" becomes "a/b" before the name pattern splits
      // it into levels.
      String groupTrim = group.replaceAll("^/+|/+$", "");
      if (StringUtils.isBlank(groupTrim)) {
        groupIdList.add("entity_group_all");
        groupIdList.add("entity_group_null");
      } else {
        groupIdList.add("entity_group_all");
        String parentId = "entity_group_all";
        Matcher nameMatcher = ThingConstant.PATTERN_ENTITY_GROUP_NAME.matcher(groupTrim);
        // Each level is searched under the current parent, and the found or created id becomes the
        // parent of the next level. The same name under different parents therefore resolves to
        // different groups.
        while (nameMatcher.find()) {
          // 查询分组是否已存在
          String groupName = nameMatcher.group();
          List<Map<String, Object>> bGroupList = AsyncGroupUtils.doSearchGroup(
              Filter.AND(
                  Filter.equal("name", groupName),
                  Filter.equal("parent_id", parentId)), Collections.singletonList("id"),
              1, 0, "");
          // A missing level is created with a freshly generated id, marked with is_seed 0 and tied
          // to this entity model through resource_model_name.
          if (CollectionUtils.isEmpty(bGroupList)) {
            // 创建分组
            String groupId = IdGenerator.nextId();
            // parentId is reassigned in the loop, so the anonymous map initializer needs this
            // effectively final copy.
            String finalParentId = parentId;
            List<Map<String, Object>> vList = new ArrayList<>();
            vList.add(new HashMap<String, Object>() {{
              put("id", groupId);
              put("name", groupName);
              put("resource_model_name", "iiot_thing_entity");
              put("is_seed", 0);
              put("parent_id", finalParentId);
            }});
            RecordSet groupResult = AsyncGroupUtils.doCreateGroupWithTenant(vList, tenantId, tenantAdminUserId);
            if (!Objects.isNull(groupResult) && groupResult.any()) {
              groupIdList.add(groupId);
              parentId = groupId;
            } else {
              logger.error("物实体-->自动注册物实体失败，创建分组失败，分组信息: {}", vList);
              // A failed group creation abandons the whole path and returns an empty list, so the
              // entity is stored or compared with no groups.
              return new ArrayList<>();
            }
          } else {
            groupIdList.add(MapUtils.getString(bGroupList.get(0), "id"));
            parentId = MapUtils.getString(bGroupList.get(0), "id");
          }
        }
      }
    }
    // Expands the id chain into all its prefixes: a chain of n ids produces n lists, the i-th
    // holding the first i+1 ids.
    List<List<String>> result = new ArrayList<>();
    for (int i = 0; i < groupIdList.size(); i++) {
      List<String> resultItem = new ArrayList<>();
      for (int j = 0; j <= i; j++) {
        resultItem.add(groupIdList.get(j));
      }
      result.add(resultItem);
    }
    return result;
  }

  /**
   * SMDCs and direct devices are created as direct connections with generated account and password;
   * everything else connects through the SMDC using the gateway and message_mark set by
   * autoRegisterEntity.
   */
  private Map<String, Object> createEntity(Map<String, Object> values,
                                           Map<String, Object> model, String entityType,
                                           String tenantId, String tenantAdminUserId) {
    // Project defaults to "system_proj" when the registration does not name one. parseGroup runs a
    // second time here for a new entity, and it finds the groups that the first call in
    // registerEntity created.
    String projectId = MapUtils.getString(values, "project_id", "system_proj");
    String group = MapUtils.getString(values, "group", "");
    List<List<String>> groupList = parseGroup(group, tenantId, tenantAdminUserId);
    Map<String, Object> valuesMap = new HashMap<>();
    DeviceType deviceType = DeviceType.of(MapUtils.getIntValue(values, "device_type"));
    // Auto-registered SMDCs and direct devices always use password authentication on a direct
    // connection. Other devices are stored as smdcConn using the gateway and message_mark the
    // caller put into values.
    if (DeviceType.SMDC.equals(deviceType) || DeviceType.NULL.equals(deviceType)) {
      valuesMap.put("name", MapUtils.getString(values, "device_name"));
      valuesMap.put("entity_type", entityType);
      valuesMap.put("model_id", MapUtils.getString(model, "id"));
      valuesMap.put("mark", MapUtils.getString(values, "mark"));
      valuesMap.put("protocol_type", MapUtils.getString(model, "protocol_type"));
      valuesMap.put("data_format", MapUtils.getString(model, "data_format"));
      valuesMap.put("project_id", projectId);
      valuesMap.put("group_id", groupList);
      valuesMap.put("is_enable", "1");
      valuesMap.put("networkmode", "directConn");
      valuesMap.put("auth_type", "password");
      // Account and password come from two separate IdGenerator.nextId calls, so they differ from
      // each other and from the entity id.
      valuesMap.put("conn_account", IdGenerator.nextId());
      valuesMap.put("conn_password", IdGenerator.nextId());
      valuesMap.put("register_type", EntityRegisterType.AUTO_REGISTER.getV());
      valuesMap.put("bind_match_rule", MapUtils.getString(values, "bind_match_rule"));
    } else {
      valuesMap.put("name", MapUtils.getString(values, "device_name"));
      valuesMap.put("entity_type", entityType);
      valuesMap.put("model_id", MapUtils.getString(model, "id"));
      valuesMap.put("mark", MapUtils.getString(values, "mark"));
      valuesMap.put("protocol_type", MapUtils.getString(model, "protocol_type"));
      valuesMap.put("data_format", MapUtils.getString(model, "data_format"));
      valuesMap.put("project_id", projectId);
      valuesMap.put("group_id", groupList);
      valuesMap.put("is_enable", "1");
      valuesMap.put("networkmode", "smdcConn");
      valuesMap.put("gateway", MapUtils.getString(values, "gateway"));
      valuesMap.put("message_mark", MapUtils.getString(values, "message_mark"));
      valuesMap.put("register_type", EntityRegisterType.AUTO_REGISTER.getV());
      valuesMap.put("bind_match_rule", MapUtils.getString(values, "bind_match_rule"));
    }
    List<Map<String, Object>> vList = new ArrayList<>();
    vList.add(valuesMap);
    // Creates a single entity in the tenant's context, then re-reads it by the new id to return
    // stored values such as protocol and credentials.
    RecordSet entityResult = AsyncThingEntityUtils.doCreateThingEntityWithTenant(
        vList, tenantId, tenantAdminUserId);
    // A null or empty result from the create call is treated as a failed creation and returns
    // null.
    if (!Objects.isNull(entityResult) && entityResult.any()) {
      List<Map<String, Object>> entityList = AsyncThingEntityUtils.doSearchThingEntity(
          Filter.equal("id", entityResult.getId()),
          Arrays.asList("id", "mark", "protocol_type", "data_format", "conn_account", "conn_password"),
          1, 0, "");
      if (CollectionUtils.isEmpty(entityList)) {
        logger.error("物实体-->自动注册物实体失败，创建实体失败");
        return null;
      }
      Map<String, Object> entity = entityList.get(0);
      // 日志中不输出认证密钥
      Map<String, Object> logEntity = new HashMap<>(entity);
      logEntity.remove("conn_password");
      logger.info("物实体-->自动注册物实体，物实体信息: {}", JSON.toJSONString(logEntity));
      // Mirrors registerEntity's rule: only SMDCs and direct devices get connection details back.
      if (DeviceType.SMDC.equals(deviceType) || DeviceType.NULL.equals(deviceType)) {
        return new HashMap<String, Object>() {{
          put("id", MapUtils.getString(entity, "id"));
          put("mark", MapUtils.getString(entity, "mark"));
          put("protocol_type", MapUtils.getString(entity, "protocol_type"));
          put("data_format", MapUtils.getString(entity, "data_format"));
          put("conn_account", MapUtils.getString(entity, "conn_account"));
          put("conn_password", MapUtils.getString(entity, "conn_password"));
        }};
      }
      return new HashMap<String, Object>() {{
        put("id", MapUtils.getString(entity, "id"));
        put("mark", MapUtils.getString(entity, "mark"));
      }};
    }
    logger.error("物实体-->自动注册物实体失败，创建实体失败");
    return null;
  }

  /**
   * Validates every entry before writing anything. The order is: property limits for the models,
   * connection rules per entry, message-mark uniqueness inside the batch, then model lookup and
   * default filling. It then calls the base create, flushes and commits, caches each entity,
   * registers rule contexts and adds schedules. Every entry must carry a model_id, because its
   * toString is taken before any other check.
   */
  public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

    //先检测模型的属性是否超限
    List<String> addEntityModelIds = valuesList.stream().map(bean -> bean.get("model_id").toString()).collect(Collectors.toList());
    // checkPropertyLimit receives one model id per entry, so a model repeated in the batch appears
    // that many times.
    rs.getMeta().get("iiot_thing_property").call("checkPropertyLimit", new Object[]{addEntityModelIds, null});
    List<String> temps = new ArrayList<>();
    for (Map<String, Object> values : valuesList) {
      String networkmode = (String) values.get("networkmode");
      // 通讯标识默认取物标识
      values.put("message_mark", values.get("mark"));
      if ("gatewayConn".equals(networkmode) || "smdcConn".equals(networkmode)) {
        // 必须要添加通讯标识,校验通讯标识和关联父类是否有重复
        String gateway = (String) values.get("gateway");
        if (StringUtils.isBlank(gateway)) {
          if ("gatewayConn".equals(networkmode)) {
            throw new AppException("请选择【关联网关】");
          } else {
            throw new AppException("请选择【关联SMDC】");
          }
        }
        // The effective message mark equals the mark, so uniqueness is checked per (gateway, mark)
        // pair.
        String message_mark = (String) values.get("message_mark");
        if (StringUtils.isBlank(message_mark)) {
          message_mark = (String) values.get("mark");
        }
        // Any stored entity already under this gateway with the same message mark rejects the
        // whole batch.
        RecordSet t = rs.find(Filter.equal("gateway", gateway).and(Filter.equal("message_mark", message_mark)),
          100000000, null, null);
        if (t != null && t.any()) {
          throw new AppException("通讯标识重复，请修改后再新增");
        }
        // Database checks cannot see entries of this same batch, so pairs are collected as
        // "gateway:mark". Two entries with gateway "g" and mark "m" both give "g:m", leaving 1
        // distinct value against 2 and failing below.
        temps.add(gateway + ":" + message_mark);
      } else {
        //直连检验认证方式
        if (!"4".equals(values.get("entity_type"))) {
          if ("password".equals(values.get("auth_type"))) {
            if (StringUtils.isBlank((String) values.get("conn_account"))) {
              throw new AppException("连接方式为直连时，认证类型为密码认证时, 认证标识不能为空");
            }
            if (StringUtils.isBlank((String) values.get("conn_password"))) {
              throw new AppException("连接方式为直连时，认证类型为密码认证时, 认证秘钥不能为空");
            }
            values.put("cert_file_key", "");
            values.put("old_cert_file_key", "");
          } else if ("cert".equals(values.get("auth_type"))) {
            if (StringUtils.isBlank((String) values.get("conn_account"))) {
              throw new AppException("连接方式为直连时，认证类型为证书认证时, 认证标识不能为空");
            }
            // Certificate accounts must be unique among MQTT entities using cert auth.
            // search_origin is used so the lookup skips this class's filter conversion and status
            // rewriting.
            Filter filter = Filter.equal("conn_account", values.get("conn_account"));
            filter.and(Filter.equal("auth_type", "cert"));
            filter.and(Filter.equal("protocol_type", "MQTT"));
            List<Map<String, Object>> entityListByAccount = search_origin(rs, filter, Collections.singletonList("name"), 1, 0, null);
            if (CollectionUtils.isNotEmpty(entityListByAccount)) {
              throw new AppException("使用证书认证时，认证标识需要全平台唯一，当前认证标识[" + values.get("conn_account")
                + "]已被物实体[" + entityListByAccount.get(0).get("name") + "]占用");
            }
          }
        }
      }
      //如果保留报文，则记录当前开启，时间
      if (values.get("keep_original_message") != null && (Boolean) values.get("keep_original_message")) {
        // Records when message retention was switched on; the stamp is written even if the flag
        // was already true before.
        values.put("keep_original_message_time", new Date());
      }
    }

    // Equal counts mean every gateway and message-mark pair in the batch is distinct.
    long count = temps.stream().distinct().count();
    if (count != temps.size()) {
      throw new AppException("通讯标识重复，请修改后再新增");
    }

    // Runs only after every entry passed validation, so nothing is changed when an earlier check
    // throws. Protocol and format precedence is: entity value, then model attribute, then the
    // literals "MQTT" and "Json".
    for (Map<String, Object> values : valuesList) {
      String modelId = (String) values.get("model_id");
      ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
      if (modelMeta == null) {
        String modelName = (String) values.get("model_name");
        String errorMsg = null;
        if (StringUtils.isNotBlank(modelName)) {
          errorMsg = String.format("找不到模型：%s", modelName);
        } else {
          errorMsg = String.format("找不到模型：%s", modelId);
        }
        throw new AppException(errorMsg);
      }
      // Manufacturer, model number and firmware and hardware versions always come from the model,
      // replacing whatever the caller supplied.
      values.put("manufactor", modelMeta.getAttr("manufactor"));
      values.put("model_number", modelMeta.getAttr("model_number"));
      values.put("firmware_version", modelMeta.getAttr("firmware_version"));
      values.put("hardware_version", modelMeta.getAttr("hardware_version"));
      // 优先级：设备独立配置>模型独立配置>默认值
      if (Objects.toString(values.get("protocol_type"), "").equals("")) {
        values.put("protocol_type", modelMeta.getAttr("protocol_type"));
      }
      if (Objects.toString(values.get("data_format"), "").equals("")) {
        values.put("data_format", modelMeta.getAttr("data_format"));
      }
      if (Objects.toString(values.get("protocol_type"), "").equals("")) {
        values.put("protocol_type", "MQTT");
      }
      if (Objects.toString(values.get("data_format"), "").equals("")) {
        values.put("data_format", "Json");
      }
    }

    // callSuper runs the base Model create, bypassing this override. The result holds the created
    // records.
    RecordSet result = (RecordSet) rs.callSuper(ThingEntity.class, "create", new Object[]{valuesList});

    // Flush and commit make the new rows durable before Redis, rule contexts and schedules refer
    // to their ids.
    rs.getMeta().flush();
    rs.getMeta().commit();

    // A model that cannot be found here throws after the rows are already committed.
    for (RecordSet recordSet : result) {
      String model_id = recordSet.getStr("model_id");
      String entity_id = recordSet.getId();

      ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
      if (modelMeta == null) {
        throw new AppException(String.format("找不到模型：%s", model_id));
      }

      Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
      List<Map<String, Object>> model_properties = propertyMetas.stream()
        .map(BaseMeta::getAttrs)
        .collect(Collectors.toList());

      model_properties.forEach(p -> {
        String property_source = MapUtils.getString(p, "property_source");
        if ("3".equals(property_source)) {
          long ts = recordSet.getDate("create_date").getTime();
          p.put("ts", ts);
          p.put("cloud_ts", ts);
        }
      });

      //缓存实体信息，消息推送需要经常取
      Map<String, Object> values = new HashMap<String, Object>() {{
        put("model_id", model_id);
        put("keep_original_message", recordSet.get("keep_original_message"));
        put("first_original_message_time", recordSet.get("first_original_message_time"));
        put("online_version", recordSet.get("online_version"));
        put("data_format", recordSet.get("data_format"));
      }};

      // Direct connections cache credentials, auth type and certificate key for connection
      // handling; other modes cache only the gateway id.
      if ("directConn".equals(recordSet.get("networkmode"))) {
        String account = recordSet.getStr("conn_account");
        String password = recordSet.getStr("conn_password");
        values.put("account", account);
        values.put("password", password);
        values.put("auth_type", recordSet.getStr("auth_type"));
        values.put("cert_file_key", recordSet.getStr("cert_file_key"));

      } else {
        values.put("gateway", recordSet.getStr("gateway"));
      }

      // Each entity is written as its own field of the shared hash, keyed by entity id, with the
      // JSON of the values map.
      ThingConstant.Rs.RS_REDIS.call("hmset", new Object[]{"iiot:data:entity_info", new HashMap<String, String>() {{
        put(entity_id, JSONHelper.toJSONString(values));
      }}});
    }

    // Runs after commit so rule contexts only ever name entities that exist; failures inside are
    // logged and do not undo the create.
    registerRuleContext(result);

    //添加数据水位判断定时任务
    rs.getMeta().get("iiot_entity_schedule").call("addSchedule", new Object[]{result.getIds()});

    return result;
  }

  /**
   * Checks every record before deleting any, so one blocked record stops the whole deletion. It
   * blocks an SMDC ("3") with enabled children and any entity deployed under a factory entity.
   */
  public boolean delete(RecordSet rs) {
    for (RecordSet recordSet : rs) {
      // Only SMDCs are checked for children; a gateway ("2") with children is not blocked here.
      if ("3".equals(recordSet.get("entity_type"))) {
        Filter filter = Filter.equal("gateway", recordSet.getId());
        filter.and(Filter.equal("is_enable", "1"));
        RecordSet sonsCheck = rs.find(filter, 1, 0, "");
        if (sonsCheck != null && sonsCheck.any()) {
          throw new AppException(String.format("SMDC实体(%s)下挂载的物实体仍处于启用状态,请先删除或停用子设备", recordSet.getId()));
        }
      }
      // 检查实体是否有部署关联
      RecordSet deployCheck = rs.getMeta().get("iiot_factory_entity_deploy").find(
        Filter.equal("deploy_entity_id", recordSet.getId()), 1, 0, "");
      // A single deployment record is enough to block; the error names the factory entity that
      // deployed it.
      if (deployCheck != null && deployCheck.any()) {
        // 查询工厂实体名称
        String factoryEntityName = rs.browse(new String[]{deployCheck.getStr("factory_entity_id")}).getStr("name");
        throw new AppException(String.format("实体【%s】已被工厂实体【%s】部署，请移除后再删除",
          recordSet.getStr("name"), factoryEntityName));
      }
    }

    // callSuper performs the base delete; the boolean it returns is the value this method returns.
    boolean result = (Boolean) rs.callSuper(ThingEntity.class, "delete", new Object[]{});

    // Committed before cleanup, so Redis entries and schedules are only removed after the rows are
    // gone.
    rs.getMeta().flush();
    rs.getMeta().commit();

    //删除TAG标签数据
    for (String id : rs.getIds()) {
      // Tag values live in one Redis hash per entity, with one field per model property.
      String key = ThingConstant.getTagValueKey(id);

      // Runs before the entity_info cache entry is removed below, so getModelId can still fall
      // back to the cached model_id of a deleted row. Entities whose model cannot be resolved keep
      // their tag fields and are only logged.
      String modelId = (String) rs.call("getModelId", new Object[]{id});
      if (StringUtils.isBlank(modelId)) {
        logger.warn("建模服务-->模型ID为空");
        continue;
      }
      ModelMeta model_meta = ModelUtil.getModelById(rs, modelId);
      if (null == model_meta) {
        logger.warn("建模服务-->找不到模型【{}】", modelId);
        continue;
      }
      Collection<PropertyMeta> model_properties = model_meta.getProperties();
      // Field names come from each model property's custom_property_id, so only fields of current
      // model properties are removed.
      List<String> fields = model_properties.stream().map(p -> ThingConstant.getTagValueField(id, p.getAttrAsStr("custom_property_id"))).collect(Collectors.toList());
      ThingConstant.Rs.RS_REDIS.call("hdel", new Object[]{key, fields});
    }

    // 删除实体时 需要删除这个映射 、防止旧值
    ThingConstant.Rs.RS_REDIS.call("hdel", new Object[]{"iiot:data:entity_info", Arrays.asList(rs.getIds())});
    // Clears the cached online status for all deleted ids in one call.
    ThingConstant.Rs.RS_REDIS.call("hdel", new Object[]{"iiot:data:entity_status", Arrays.asList(rs.getIds())});

    //删除定时任务
    rs.getMeta().get("iiot_entity_schedule").browse(new String[]{"schedule"}).call("deleteSchedule", new Object[]{rs.getIds()});

    return result;
  }

  /**
   * Walks, for each entity, its orders, then the entity-order link of each order, then the rule
   * engines on that link. Each rule engine's context gets the entity id appended to "$entityIds$".
   * A missing context is created holding "$orderId$". Any exception is logged and swallowed, so
   * callers continue even if contexts are left half updated.
   */
  public void registerRuleContext(RecordSet rs) {
    try {
      RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
      RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
      RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
      for (RecordSet r : rs) {
        String entityId = r.getId();
        // Reads up to 10000 orders for the entity; entities with none are skipped.
        List<Map<String, Object>> orderMapList = (List<Map<String, Object>>) orderRs.call("getOrderList", new Object[]{
          null, entityId, 10000, 0, ""
        });
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
          continue;
        }
        List<String> orderIds = orderMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
        for (String orderId : orderIds) {
          List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) entityOrderRs.call("getOrderByEntity", new Object[]{
            orderId, entityId
          });
          if (Objects.isNull(entityOrderMapList) || entityOrderMapList.isEmpty()) {
            continue;
          }
          Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
          // Only the first entity-order link per order is used.
          List<String> ruleengineIds = (List<String>) entityOrderMap.get("ruleengine_ids");
          for (String ruleengineId : ruleengineIds) {
            Map map = (Map) ruleEngineRs.call("getRuleContext", new Object[]{ruleengineId});
            // A rule engine with no context yet starts a new one tagged with the order id.
            if (Objects.isNull(map)) {
              map = new HashMap<>();
              map.put("$orderId$", orderId);
            }

            // The id is appended without checking for duplicates, and the whole context is
            // serialized back as JSON by addRuleContext.
            if (map.containsKey("$entityIds$")) {
              List<String> entityIds = (List<String>) map.get("$entityIds$");
              entityIds.add(entityId);
              map.put("$entityIds$", entityIds);
            } else {
              map.put("$entityIds$", Collections.singletonList(entityId));
            }
            // Each rule engine's context is written back immediately, one call per rule engine.
            ruleEngineRs.call("addRuleContext", new Object[]{ruleengineId, JSON.toJSONString(map)});
          }

        }
      }
    } catch (Exception e) {
      logger.error("建模服务-->添加实体指令关联规则引擎上下文失败：" + e);
    }

  }

  @SDK.MethodService(description = "启用")
  public boolean startUsing(RecordSet rs) {
    // The entity's model must be enabled ("0" means disabled) before the entity can be enabled.
    String modelId = rs.getStr("model_id");
    RecordSet modelRs = rs.getMeta().get("iiot_thing_model").browse(new String[]{modelId});

    String modelIsEnable = modelRs.getStr("is_enable");
    if ("0".equals(modelIsEnable)) {
      String name = modelRs.getStr("name");
      throw new AppException("请先启用'" + name + "'物模型");
    }
    // Rule contexts are registered before the SMDC push, so a rejected push leaves the contexts
    // added while is_enable stays unchanged.
    registerRuleContext(rs);

    // Pushes the start request to the SMDC; a negative acknowledgement throws AppException before
    // the flag is written.
    startOrStopSendSmdc(rs, false);

    // Only reached when the model check and SMDC push did not throw.
    rs.update(new HashMap<String, Object>() {{
      put("is_enable", "1");
    }});
    return true;
  }

  @SDK.MethodService(description = "停用")
  public boolean stopUsing(RecordSet rs) {
    // The stop push runs first, so a rejected acknowledgement throws before rule contexts or state
    // change.
    startOrStopSendSmdc(rs, true);

    try {
      RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
      RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
      RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
      // Reverse of registerRuleContext: the same walk from entity to orders to rule engines,
      // removing the entity id instead of adding it. Errors are logged and the stop continues.
      for (RecordSet r : rs) {
        String entityId = r.getId();
        List<Map<String, Object>> orderMapList = (List<Map<String, Object>>) orderRs.call("getOrderList", new Object[]{
          null, entityId, 10000, 0, ""
        });
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
          continue;
        }
        List<String> orderIds = orderMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
        for (String orderId : orderIds) {
          List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) entityOrderRs.call("getOrderByEntity", new Object[]{
            orderId, entityId
          });
          if (Objects.isNull(entityOrderMapList) || entityOrderMapList.isEmpty()) {
            continue;
          }
          Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
          List<String> ruleengineIds = (List<String>) entityOrderMap.get("ruleengine_ids");
          for (String ruleengineId : ruleengineIds) {
            Map map = (Map) ruleEngineRs.call("getRuleContext", new Object[]{ruleengineId});
            // Contexts that never listed entities have nothing to remove and are left untouched.
            if (Objects.isNull(map) || !map.containsKey("$entityIds$")) {
              continue;
            }
            List<String> entityIds = (List<String>) map.get("$entityIds$");
            if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
              continue;
            }
            // List.remove with an Object argument removes the first matching id only.
            entityIds.remove(entityId);
            map.put("$entityIds$", entityIds);
            ruleEngineRs.call("addRuleContext", new Object[]{ruleengineId, JSON.toJSONString(map)});
          }
        }
      }
    } catch (Exception e) {
      logger.error("建模服务-->实体停用，移除指令关联规则引擎上下文失败：" + e);
    }

    // Marks the entities disabled and stamps stop_time with the current time.
    rs.update(new HashMap<String, Object>() {{
      put("is_enable", "0");
      put("stop_time", new Date());
    }});

    //更新缓存状态。
    String idStr = StringUtils.join(rs.getIds(), ",");
    // Publishes "stop|<id1>,<id2>" on the entity_info queue channel so other consumers of the
    // cache see the stopped entities.
    String message = String.format("%s|%s", "stop", idStr);
    ThingConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:entity_info", message});
    return true;
  }

  public RecordSet update(RecordSet rs, Map<String, Object> values) {
    // Requires a selected record; everything below checks against that single id.
    String id = rs.getId();
    if (StringUtils.isBlank(id)) {
      throw new AppException("请选择一个实体");
    }

    // Disables useDisplayForModel for this meta before reading the stored values; search only
    // forces it on when the argument is true.
    rs.getMeta().addArgument("useDisplayForModel", false);

    List<String> properties = Arrays.asList(
      "model_id",
      "entity_type",
      "is_enable",
      "networkmode",
      "auth_type",
      "cert_file_key",
      "data_format",
      "gateway"
    );
    // 1 查询所属实体
    List<Map<String, Object>> entityList = rs.search(Filter.equal("id", rs.getId()), properties, 1, 0, null);
    // An id with no stored row fails here before any validation of the new values.
    if (entityList.size() == 0) {
      throw new AppException("该设备不存在，请检查参数");
    }
    Map<String, Object> oldEntityData = entityList.get(0);

    // Connection checks follow the networkmode in the incoming values; when the caller omits it,
    // neither branch runs.
    String networkmode = (String) values.get("networkmode");
    if ("gatewayConn".equals(networkmode) || "smdcConn".equals(networkmode)) {
      // 校验通讯标识和关联父类是否有重复
      String gateway = (String) values.get("gateway");
      // A gateway is required either in the new values or already stored; only when both are blank
      // is the update rejected.
      if (StringUtils.isBlank(gateway) && StringUtils.isBlank((String) oldEntityData.get("gateway"))) {
        if ("gatewayConn".equals(networkmode)) {
          throw new AppException("请选择【关联网关】");
        } else {
          throw new AppException("请选择【关联SMDC】");
        }
      }
      String message_mark = (String) values.get("message_mark");
      if (StringUtils.isBlank(message_mark)) {
        message_mark = (String) values.get("mark");
      }
      // Finds entities sharing the gateway and message mark taken from the incoming values.
      RecordSet t = rs.find(Filter.equal("gateway", gateway).and(Filter.equal("message_mark", message_mark)),
        100000000, null, null);
      // A match is a conflict only when it is a different entity, so re-saving an entity with its
      // own pair passes.
      if (t != null && t.any() && !t.getId().equals(rs.getId())) {
        throw new AppException("通讯标识重复，请修改后再保存");
      }
    } else if ("directConn".equals(networkmode) &&
      !"4".equals(oldEntityData.get("entity_type"))) {
      // Direct connections of non-factory entities must carry auth_type in every update, even when
      // it is unchanged.
      if (StringUtils.isBlank((String) values.get("auth_type"))) {
        throw new AppException("连接方式为直连时，认证类型不能为空");
      }

      // Once an auth type is stored it is fixed; any different incoming value is rejected.
      if (StringUtils.isNotBlank((String) oldEntityData.get("auth_type"))) {
        if (!values.get("auth_type").equals(oldEntityData.get("auth_type"))) {
          throw new AppException("认证类型不能修改");
        }
      }

      // Password auth requires both account and password in the update and clears cert_file_key.
      if ("password".equals(values.get("auth_type"))) {
        if (StringUtils.isBlank((String) values.get("conn_account"))) {
          throw new AppException("连接方式为直连，认证方式为密码时，认证标识不能为空");
        }
        if (StringUtils.isBlank((String) values.get("conn_password"))) {
          throw new AppException("连接方式为直连时，认证方式为密码时，认证秘钥不能为空");
        }
        values.put("cert_file_key", "");

      } else if ("cert".equals(values.get("auth_type"))) {
        if (StringUtils.isBlank((String) values.get("conn_account"))) {
          throw new AppException("连接方式为直连，认证方式为证书时，认证标识不能为空");
        }
        // Same platform-wide account uniqueness rule as create, excluding the entity being
        // updated.
        Filter filter = Filter.equal("conn_account", values.get("conn_account"));
        filter.and(Filter.notEqual("id", rs.getId()));// 排除当前实体
        filter.and(Filter.equal("auth_type", "cert"));
        filter.and(Filter.equal("protocol_type", "MQTT"));
        List<Map<String, Object>> entityListByAccount = search_origin(rs, filter, Collections.singletonList("name"), 1, 0, null);
        if (CollectionUtils.isNotEmpty(entityListByAccount)) {
          throw new AppException("使用证书认证时，认证标识需要全平台唯一，当前认证标识[" + values.get("conn_account")
            + "]已被物实体[" + entityListByAccount.get(0).get("name") + "]占用");
        }
      }
      // 切换为直连时，需要清空原证书等信息
      if (!"directConn".equals(oldEntityData.get("networkmode"))) {
        // Leaving a gateway or SMDC connection for directConn resets certificate download state
        // and both certificate keys.
        values.put("cert_is_download", false);
        values.put("cert_download_user", "");
        values.put("cert_download_time", null);

        values.put("cert_file_key", "");
        values.put("old_cert_file_key", "");
      }
    }
    // 固件版本修改数据格式
    if (values.get("firmware_version") != null) {
      try {
        // If the new firmware is below the configured minimum for binary format and the entity
        // currently uses Binary, its format is switched to Json. Any exception from the check is
        // ignored and the update proceeds.
        String version = values.get("firmware_version").toString();
        if (!checkFirmwareVersion(rs, version) && oldEntityData.get("data_format") != null && oldEntityData.get("data_format").equals("Binary")) {
          // 修改为JSON格式
          values.put("data_format", "Json");
        }
      } catch (Exception e) {
      }
    }
    // 判断所属物模型是否被修改
    if (values.get("model_id") != null) {
      // model_id can arrive as a display map with a "value" entry or as a plain id, and either
      // form must equal the stored model.
      String modelIdByValue = null;
      if (values.get("model_id") instanceof Map) {
        modelIdByValue = ((Map) values.get("model_id")).get("value").toString();
      } else {
        modelIdByValue = values.get("model_id").toString();
      }

      // The stored model id comes from the lookup at the top of this method.
      if (!modelIdByValue.equals(oldEntityData.get("model_id"))) {
        throw new AppException("【所属物模型】不允许修改");
      }
    }

    //判断物实体类型是否被修改
    if (values.get("entity_type") != null) {
      if (!values.get("entity_type").toString().equals(oldEntityData.get("entity_type"))) {
        throw new AppException("【物实体类型】不允许修改");
      }
    }
    // 编辑mark 跟随修改 message_mark
    if (values.get("mark") != null) {
      // Keeps message_mark equal to mark, matching the rule create applies.
      values.put("message_mark", values.get("mark"));
    }
    // 移除只读属性
    values.remove("sie_last_report_time");
    values.remove("sie_first_report_time");
    // 移除不可修改属性
    values.remove("model_id");

    //如果保留报文，则记录当前开启，时间
    if (values.get("keep_original_message") != null && (Boolean) values.get("keep_original_message")) {
      values.put("keep_original_message_time", new Date());
    }
    // callSuper writes the remaining values through the base update; flush and commit below
    // persist them before cache and schedule refresh.
    RecordSet result = (RecordSet) rs.callSuper(ThingEntity.class, "update", new Object[]{values});

    rs.getMeta().flush();
    rs.getMeta().commit();

    //更新entity_info 缓存

    Map<String, Object> entityInfoUpdateValues = new HashMap<>();

    // Merges changes into the cached JSON rather than replacing it. A missing cache entry starts
    // from an empty map, so only the changed keys are written.
    String temp = (String) ThingConstant.Rs.RS_REDIS.call("hget", new Object[]{"iiot:data:entity_info", rs.getId()});
    Map<String, Object> redisValue = new HashMap<>();
    if (StringUtils.isNotBlank(temp)) {
      redisValue = (Map<String, Object>) JSON.parseObject(temp, Map.class);
    }

    // Only a directConn update that carries an account or password touches credentials. Blank
    // values leave the cached ones in place, and gateway is cached as "" for a direct connection.
    if ("directConn".equals(networkmode)) {
      if ((values.containsKey("conn_account") || values.containsKey("conn_password"))) {
        String conn_account = MapUtils.getString(values, "conn_account");
        String conn_password = MapUtils.getString(values, "conn_password");

        if (StringUtils.isNotBlank(conn_account)) {
          entityInfoUpdateValues.put("account", conn_account);
        }

        if (StringUtils.isNotBlank(conn_password)) {
          entityInfoUpdateValues.put("password", conn_password);
        }

        // An empty gateway in the cache is what marks the entity as directly connected there.
        entityInfoUpdateValues.put("gateway", "");
      }
    } else if (values.containsKey("gateway")) {
      entityInfoUpdateValues.put("gateway", MapUtils.getString(values, "gateway"));
    }

    // Only non-null values among these four are copied, so a null in the update leaves the cached
    // value as it was.
    if (values.get("keep_original_message") != null) {
      entityInfoUpdateValues.put("keep_original_message", values.get("keep_original_message"));
    }
    if (values.get("first_original_message_time") != null) {
      entityInfoUpdateValues.put("first_original_message_time", values.get("first_original_message_time"));
    }
    if (values.get("online_version") != null) {
      entityInfoUpdateValues.put("online_version", values.get("online_version"));
    }
    if (values.get("data_format") != null) {
      entityInfoUpdateValues.put("data_format", values.get("data_format"));
    }

    if (!entityInfoUpdateValues.isEmpty()) {
      redisValue.putAll(entityInfoUpdateValues);
      ThingConstant.Rs.RS_REDIS.call("hsetObject", new Object[]{"iiot:data:entity_info", rs.getId(), redisValue});
    }

    //刷新定时器
    //如果是已启用的设备,更新定时任务
    if ("1".equals(oldEntityData.get("is_enable")) || values.containsKey("is_enable")) {
      // Schedules are refreshed when the entity was enabled before or when the update sets
      // is_enable in either direction.
      rs.getMeta().get("iiot_entity_schedule").browse(new String[]{"schedule"}).call("updateSchedule", new Object[]{result.getId()});
    }

    // A new online_version is pushed down to every child whose gateway is this entity. Failures in
    // this block are logged only; the parent's update has already been committed.
    if (values.containsKey("online_version") && values.get("online_version") != null) {
      try {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        KeyLogUtils.info(logRs, "设备" + Arrays.toString(rs.getIds()) + "的在线状态版本更新为" + values.get("online_version"));
        // Children already at the new version are excluded, so an unchanged version triggers no
        // writes and no publish.
        Filter entityFilter = Filter.equal("gateway", rs.getId());
        entityFilter.and(Filter.notEqual("online_version", values.get("online_version")));
        List<Map<String, Object>> children = search_origin(rs, entityFilter, Arrays.asList("id"), 10000000, 0, null);
        if (CollectionUtils.isNotEmpty(children)) {
          List<Map<String, Object>> updateValuesList = new ArrayList<>();
          for (Map<String, Object> child : children) {
            Map<String, Object> updateValues = new HashMap<>();
            updateValues.put("online_version", values.get("online_version"));
            updateValues.put("id", child.get("id").toString());
            updateValuesList.add(updateValues);
          }
          // Children are updated in one batch and committed before their cache entries are
          // rewritten.
          rs.batchUpdate(updateValuesList);
          rs.getMeta().flush();
          rs.getMeta().commit();

          // 更新REDIS缓存
          List<String> childIds = children.stream().map(child -> child.get("id").toString()).collect(Collectors.toList());
          // hmget returns values positionally, so index i of the returned list belongs to
          // childIds.get(i).
          List<String> onlineRedisStrList = (List<String>) ThingConstant.Rs.RS_REDIS.call("hmget", new Object[]{"iiot:data:entity_info", childIds});
          if (CollectionUtils.isNotEmpty(onlineRedisStrList)) {
            Map<String, String> idValuesMap = new HashMap<>();
            for (int i = 0; i < childIds.size(); i++) {
              // Each child's cached JSON keeps all its fields and only online_version is replaced.
              Map<String, Object> onlineRedisMap = JSON.parseObject(onlineRedisStrList.get(i), Map.class);
              onlineRedisMap.put("online_version", values.get("online_version"));
              idValuesMap.put(childIds.get(i), JSONObject.toJSONString(onlineRedisMap));
            }
            ThingConstant.Rs.RS_REDIS.call("hmset", new Object[]{"iiot:data:entity_info", idValuesMap});
          }
          // 推送队列
          String updateEntityInfo = String.format(
            "updateOnlineVersion|%s|%s", String.join(",", childIds), values.get("online_version"));
          // Publishes "updateOnlineVersion|<c1>,<c2>|<version>" so consumers of the entity_info
          // queue refresh those children.
          ThingConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:entity_info", updateEntityInfo});
        }
      } catch (Exception e) {
        logger.error("更新子设备在线状态异常：网关id:{}", rs.getId(), e);
      }
    }

    return result;
  }

  /**
   * Writes through the base update directly, skipping every validation and cache and schedule
   * refresh done by update.
   */
  public RecordSet updateOrigin(RecordSet rs, Map<String, Object> values) {
    rs.callSuper(ThingEntity.class, "update", new Object[]{values});
    return rs;
  }

  public void dealChangeGatewayOffline(RecordSet rs, String entityId, String oldGateway, String newGateway) {

    // A null new gateway is treated as "", so removing a gateway counts as a change. oldGateway
    // must not be null because equals is called on it.
    if (newGateway == null) {
      newGateway = "";
    }

    // Nothing happens when the gateway did not change.
    if (oldGateway.equals(newGateway)) {
      return;
    }

    // Only an entity whose tag value sie_online is "1" is acted on; offline or untagged entities
    // need no disconnect.
    RecordSet onlineTag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValuesByEntityId", new Object[]{entityId, Collections.singletonList("sie_online")});
    if (onlineTag != null && onlineTag.any()) {
      String value = onlineTag.getStr("value");
      if ("1".equals(value)) {
        RecordSet clientSessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", new Object[]{"netty_channel", "iiot_access", "1", entityId});
        // Open sessions are closed through exit. When none are found, the offline processor is run
        // directly so the entity is still marked offline.
        if (clientSessions != null && clientSessions.any()) {
          for (RecordSet clientSession : clientSessions) {
            clientSession.call("exit", new Object[]{});
          }
        } else {
          logger.info("建模服务-->所属网关改变，强制断开设备{}自动离线", entityId);
          try {
            rs.getMeta().get("iiot_device_offline_processor").call("execute", new Object[]{entityId, null, false, null});
          } catch (Exception e) {
            logger.error("建模服务-->所属网关改变，强制断开设备{}自动离线异常", entityId, e);
          }
        }
      }
    }
  }

  /**
   * Converts the filter, delegates to the base search, then post-processes rows. A null filter
   * returns an empty list. Unknown register_type codes are normalised and sie_online is derived
   * from is_enable.
   */
  public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
    Boolean useDisplayForModel = (Boolean) rs.getMeta().getArgument("useDisplayForModel");

    Filter filterByConvert = convertFilter(rs, filter);
    if (filterByConvert == null) {
      return new ArrayList<>();
    }

    // is_enable is needed to derive sie_online, so it is appended to the caller's list, which must
    // then be mutable.
    if (properties.contains("sie_online") && !properties.contains("is_enable")) {
      properties.add("is_enable");
    }

    if (useDisplayForModel != null && useDisplayForModel) {
      Map<String, Object> arguments = rs.getMeta().getArguments();
      arguments.put("useDisplayForModel", true);
      rs.getMeta().setArguments(arguments);
    }
    // filterByConvert is the caller's filter rewritten in place by convertFilter.
    List<Map<String, Object>> resultList = (List<Map<String, Object>>) rs.callSuper(ThingEntity.class, "search", new Object[]{filterByConvert, properties, limit, offset, order});
    for (Map<String, Object> resultItem : resultList) {
      // Rows whose register_type is not recognised are shown as manual registration.
      if (resultItem.containsKey("register_type")) {
        EntityRegisterType registerType = EntityRegisterType.of(MapUtils.getIntValue(resultItem, "register_type"));
        if (EntityRegisterType.NULL.equals(registerType)) {
          resultItem.put("register_type", EntityRegisterType.MANU_REGISTER.getV().toString());
        }
      }
      if (resultItem.containsKey("is_enable") && properties.contains("sie_online")) {
        String isEnable = resultItem.get("is_enable").toString();
        String sieOnline = (String) resultItem.get("sie_online");
        // A disabled row always shows "4". An enabled row keeps a stored status other than "4"
        // (such as "1" or "2"), and null or "4" becomes "3".
        if ("0".equals(isEnable)) { //0-停用
          resultItem.put("sie_online", "4");
        } else {
          if (sieOnline != null && !"4".equals(sieOnline)) { //已有在线状态的直接返回
            continue;
          }
          resultItem.put("sie_online", "3");
        }
      }
    }
    return resultList;
  }

  @SDK.MethodService
  public List<Map<String, Object>> search_origin(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
    // Bypasses filter conversion and row post-processing, returning stored values as they are;
    // used for the uniqueness checks in create, update and online-version propagation.
    return (List<Map<String, Object>>) rs.callSuper(ThingEntity.class, "search", new Object[]{filter, properties, limit, offset, order});
  }

  public long count(RecordSet rs, Filter filter) {
    // A null filter counts as no match and returns 0 without querying.
    Filter filterByConvert = convertFilter(rs, filter);
    if (filterByConvert == null) {
      return 0;
    }
    return (long) rs.callSuper(ThingEntity.class, "count", new Object[]{filterByConvert});
  }

  /**
   * Tries the entity_info record first and ignores any exception from it, then falls back to the
   * JSON cached in Redis. Returns null when neither holds a model id.
   */
  @SDK.MethodService(description = "根据实体ID获取模型ID")
  public String getModelId(RecordSet rs, String entity_id) {
    try {
      String result = ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entity_id}).getStr("model_id");
      if (StringUtils.isNotBlank(result)) {
        return result;
      }
    } catch (Exception ignore) {
    }

    String temp = (String) ThingConstant.Rs.RS_REDIS.call("hget", new Object[]{"iiot:data:entity_info", entity_id});
    if (StringUtils.isNotBlank(temp)) {
      Map<String, String> redisValue = (Map<String, String>) JSON.parseObject(temp, Map.class);
      return (String) MapUtils.getString(redisValue, "model_id");
    }
    return null;
  }

  @SDK.MethodService(description = "获取默认值")
  public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
    return DefaultValueUtils.getDefaultValue(rs, fields);
  }

  /**
   * Builds a configuration key from the entity's service name and the channel, reads the address
   * from system configuration and may swap in a public address. Missing configuration throws
   * AppException. A blank service name returns null.
   */
  @SDK.MethodService(description = "根据实体ID获取所在服务的IP地址。channel可选mqtt、websocket、api、coap、http，为空时只获取ip")
  public String getIpAddressById(RecordSet rs, String entityId, String channel) {
    RecordSet configs = rs.getMeta().get("iiot_system_configuration");
    String serviceName = getService(rs, entityId);
    if (StringUtils.isBlank(serviceName)) {
      return null;
    }
    String key;
    // Run mode is read once from engine.run.mode, defaulting to "SINGLE", and kept in a static
    // field shared with getService and getAllServices.
    if (ThingConstant.DEPLOYMENT == null) {
      ThingConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
    }
    // Any run mode whose lower-cased text contains "distributed" uses per-service keys for
    // protocol channels.
    if (ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
      if ("mqtt".equals(channel) || "mqtts".equals(channel) || "websocket".equals(channel) || "coap".equals(channel) || "http".equals(channel)) {
        key = serviceName + "." + channel;
        if (StringUtils.isBlank(entityId)) {
          logger.info("传入的物实体ID为空");
          return null;
        }

        if (StringUtils.isBlank(serviceName)) {
          logger.info("没有找到物实体（" + entityId + "）所在服务，请在设备节点管理中检查这个物实体是否未成功调度到服务中");
          return null;
        }
      } else {
        // In distributed mode, "api" maps to the shared key server.api and any other channel,
        // including null, maps to server.ip.
        if ("api".equals(channel)) {
          key = "server.api";
        } else {
          key = "server.ip";
        }
      }
      String result = (String) configs.call("getByKey", new Object[]{key});

      if (StringUtils.isBlank(result)) {
        throw new AppException("找不到物实体（" + entityId + "）的mqtt配置信息，请先在系统配置中添加键为" + key + "的配置项");
      }
      return getFinalIpAddress(rs, key, result);
    } else {
      // In single mode the service name is "server", so the keys become "server.mqtt",
      // "server.api" and so on, or "server.ip" for any other channel.
      if ("mqtt".equals(channel) || "mqtts".equals(channel) || "websocket".equals(channel) || "api".equals(channel) || "coap".equals(channel) || "http".equals(channel)) {
        key = serviceName + "." + channel;
      } else {
        key = serviceName + ".ip";
      }
      // The configured value must be non-blank; otherwise the error names the missing key.
      String result = (String) configs.call("getByKey", new Object[]{key});
      if (StringUtils.isBlank(result)) {
        throw new AppException("找不到" + entityId + "配置信息，请先在系统配置中添加键为" + key + "的配置项");
      }
      return getFinalIpAddress(rs, key, result);
    }
  }

  /**
   * Groups entity ids by their resolved address. Ids without a service are skipped, while
   * configuration errors from getIpAddressById propagate. An empty or null list gives an empty
   * map.
   */
  @SDK.MethodService(description = "根据实体ID获取所在服务的IP地址。channel可选mqtt、websocket或api，为空时只获取ip")
  public Map<String, List<String>> getIpAddressByIds(RecordSet rs, List<String> entityIds, String channel) {
    Map<String, List<String>> result = new HashMap<>();
    if (CollectionUtils.isEmpty(entityIds)) {
      return result;
    }

    // Entities sharing an address end up in one list, in input order.
    for (String entityId : entityIds) {
      String ip = getIpAddressById(rs, entityId, channel);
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
   * Directly connected entities are their own gateway. Others return their stored gateway, which
   * may be a display map with a "value" entry or a plain id, and null when none is set. An unknown
   * id throws AppException.
   */
  public String getGatewayId(RecordSet rs, String entityId) {
    List<String> entityProperty = new ArrayList<String>();
    entityProperty.add("gateway");
    entityProperty.add("networkmode");
    List<Map<String, Object>> entityList = rs.search(Filter.equal("id", entityId), entityProperty, 1, 0, null);
    if (entityList != null && entityList.size() != 0) {
      String gatewayId = null;
      Map<String, Object> entityData = entityList.get(0);
      // directConn means the entity talks to the platform itself, so its own id is returned.
      if ("directConn".equals(entityData.get("networkmode"))) {
        // 直连为设备本身
        gatewayId = entityId;
      } else {
        // 获取gateWay属性
        Object gatewayData = entityData.get("gateway");
        if (gatewayData == null) {
          gatewayId = null;
        } else {
          // A display map stores the id under "value".
          if (gatewayData instanceof Map) {
            gatewayId = ((Map<String, String>) gatewayData).get("value").toString();
          } else {
            gatewayId = gatewayData.toString();
          }
        }
      }
      return gatewayId;
    }

    throw new AppException("物实体id:" + entityId + "不存在，请检查参数");
  }

  /**
   * In distributed mode, asks ApiProxy which service hosts the entity, which may be blank if it is
   * not scheduled. In single mode every entity belongs to "server".
   */
  public String getService(RecordSet rs, String entityId) {
    String result = null;
    if (ThingConstant.DEPLOYMENT == null) {
      ThingConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
    }
    if (ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
      // The result may be null or blank, which getIpAddressById turns into a null address.
      result = (String) rs.getMeta().get("ApiProxy").call("searchServiceNameByResource", new Object[]{entityId});
    } else {
      result = "server";
    }
    return result;
  }

  /**
   * 查询分布式部署所有的服务
   */
  public List<String> getAllServices(RecordSet rs) {
    // Single mode always has exactly one service, "server"; distributed mode lists the names
    // returned for the current application.
    List<String> result = new ArrayList<>();
    if (ThingConstant.DEPLOYMENT == null) {
      ThingConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
    }
    if (ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
      List<Map<String, Object>> servicesMap = (List<Map<String, Object>>) rs.getMeta().get("ApiProxy")
        .call("searchAllServiceNames", new Object[]{ThingConstant.CURRENT_APP_NAME});
      result = servicesMap.stream().map(p -> MapUtils.getString(p, "name")).collect(Collectors.toList());
    } else {
      result.add("server");
    }
    return result;
  }

  /**
   * Chooses between the internal and public address for the current HTTP request. Without a
   * request, or when the internal value contains the request's server name, the internal value is
   * returned. Otherwise key + ".public" is read, and it is used only when it contains the server
   * name. Any exception falls back to the internal value.
   */
  private String getFinalIpAddress(RecordSet rs, String key, String resultIpAddress) {
    try {
      HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
      if (Objects.isNull(httpServletRequest)) {
        return resultIpAddress;
      }
      // The server name is the host the client used for this request, so a match tells which
      // configured address the client can reach.
      String serverName = httpServletRequest.getServerName();
      if (resultIpAddress.contains(serverName)) {
        return resultIpAddress;
      }
      RecordSet configs = rs.getMeta().get("iiot_system_configuration");
      // For key "server.mqtt" this reads "server.mqtt.public".
      final String externalNetworkKey = new StringBuilder().append(key).append(".").append("public").toString();
      String externalNetworkResult = (String) configs.call("getByKey", new Object[]{externalNetworkKey});
      if (StringUtils.isBlank(externalNetworkResult)) {
        return resultIpAddress;
      }
      // A public address that does not contain the request host is not used, and the internal
      // value is kept.
      if (!externalNetworkResult.contains(serverName)) {
        return resultIpAddress;
      }
      return externalNetworkResult;
    } catch (Exception e) {
      logger.error("解析外网地址异常,key:{}, resultIpAddress：{}", key, resultIpAddress, e);
    }
    return resultIpAddress;
  }

  /**
   * Only the first selected entity is examined. An SMDC on a direct connection targets itself; a
   * device ("1") connected through an SMDC targets that SMDC. An online target gets the request at
   * once and must acknowledge it. For an offline target, the request is stored in two Redis hashes
   * for later delivery. Without the config processor model nothing happens.
   */
  private void startOrStopSendSmdc(RecordSet rs, Boolean isStop) {
    String[] ids = rs.getIds();
    List<String> properties = Arrays.asList("entity_type", "gateway", "networkmode");
    Map<String, Object> arguments = rs.getMeta().getArguments();
    arguments.put("useDisplayForModel", false);
    rs.getMeta().setArguments(arguments);
    // useDisplayForModel is switched off first so the search returns the stored values compared
    // below.
    List<Map<String, Object>> entityList = rs.search(Filter.equal("id", ids[0]), properties, 1, 0, null);
    if (entityList.size() == 0) {
      throw new AppException("找不到该物实体，请刷新重试");
    }
    Map<String, Object> entityItem = entityList.get(0);
    String currEntityId = ids[0];
    // The current time in milliseconds identifies the request. Stopping entity E gives
    // "stop_E_<millis>", while the acknowledgement is looked up under "<target>_<millis>".
    String requestId = String.valueOf(System.currentTimeMillis());
    String optEntityIdRequestId = null;
    if (isStop) {
      optEntityIdRequestId = "stop_" + currEntityId + "_" + requestId;
    } else {
      optEntityIdRequestId = "start_" + currEntityId + "_" + requestId;
    }
    try {
      // Only EdgeConfigException propagates, as AppException; any other failure, including a
      // missing gateway row, is logged and start or stop proceeds.
      RecordSet edgeConfigRs = rs.getMeta().get("iiot_config_file_processor");

      if (edgeConfigRs != null && edgeConfigRs.getModel() != null) {
        if ("3".equals(entityItem.get("entity_type")) && "directConn".equals(entityItem.get("networkmode"))) {
          List<String> smdcProperties = new ArrayList<>();
          smdcProperties.add("sie_online");
          List<Map<String, Object>> gatewayList = rs.search(Filter.equal("id", ids[0]), smdcProperties, 1, 0, null);
          if (gatewayList != null && gatewayList.size() > 0) {
            // An SMDC counts as online only when its derived sie_online is "1".
            if ("1".equals(gatewayList.get(0).get("sie_online"))) {
              //如果SMDC设备是在线的， 就下发对接MQTT启用和停用的manage
              edgeConfigRs.call("configSendSmdc", new Object[]{currEntityId, optEntityIdRequestId});
              Tuple<Boolean, String> isSuccessResult = checkStartStopResult(rs, currEntityId, requestId);
              Boolean isSuccess = isSuccessResult.getItem1();
              if (!isSuccess) {
                throw new EdgeConfigException(isSuccessResult.getItem2());
              }
            } else {
              //离线设备处理
              ThingConstant.Rs.RS_REDIS.call("hset", new Object[]{"iiot:data:edgeConfig:offline", currEntityId, optEntityIdRequestId});
              // Both hashes keep the latest request per target, so a newer request replaces an
              // older undelivered one.
              ThingConstant.Rs.RS_REDIS.call("hset", new Object[]{"iiot:data:edgeConfig:offline:last", currEntityId, optEntityIdRequestId});
            }
          }
        } else if ("1".equals(entityItem.get("entity_type"))
          && "smdcConn".equals(entityItem.get("networkmode")) && entityItem.get("gateway") != null) {

          // Applies only to devices of type "1"; other types connected through an SMDC are not
          // pushed.
          List<String> smdcProperties = new ArrayList<>();
          smdcProperties.add("sie_online");
          String gatewayId = (String) entityItem.get("gateway");
          // 判断SMDC 是否在线
          List<Map<String, Object>> gatewayList = rs.search(Filter.equal("id", gatewayId), smdcProperties, 1, 0, null);
          if (gatewayList != null && gatewayList.size() > 0) {
            if ("1".equals(gatewayList.get(0).get("sie_online"))) {
              // 如果SMDC设备是在线的， 就下发对接MQTT启用和停用的manage
              edgeConfigRs.call("configSendSmdc", new Object[]{gatewayId, optEntityIdRequestId});
              Tuple<Boolean, String> isSuccessResult = checkStartStopResult(rs, gatewayId, requestId);
              Boolean isSuccess = isSuccessResult.getItem1();
              if (!isSuccess) {
                throw new EdgeConfigException(isSuccessResult.getItem2());
              }
            } else {
              //离线设备处理
              ThingConstant.Rs.RS_REDIS.call("hset", new Object[]{"iiot:data:edgeConfig:offline", gatewayId, optEntityIdRequestId});
              ThingConstant.Rs.RS_REDIS.call("hset", new Object[]{"iiot:data:edgeConfig:offline:last", gatewayId, optEntityIdRequestId});
            }
          } else { //网关实体关联到不存在的实体
            // A gateway id that matches no entity is only logged, so enabling or stopping still
            // goes ahead.
            if (isStop) {
              logger.error("建模服务--> 物实体停用异常, 物实体{}关联的网关id不存在：{}", rs.getIds(), gatewayId);
            } else {
              logger.error("建模服务--> 物实体启用异常, 物实体{}关联的网关id不存在：{}", rs.getIds(), gatewayId);
            }
          }
        }
      }
    } catch (EdgeConfigException e) {
      throw new AppException(e.getMessage());
    } catch (Exception e) {
      if (isStop) {
        logger.error("建模服务--> 物实体停用异常, 物实体：{}", rs.getIds(), e);
      } else {
        logger.error("建模服务--> 物实体启用异常, 物实体：{}", rs.getIds(), e);
      }
    }
  }

  /**
   * Blocks the calling thread for up to 30 one-second polls of the key
   * iiot:data:edgeConfig:result:<gatewayId>_<requestId>. The value is "<code>|<message>", judged
   * by EdgeConfigAckCode. A failed code returns its message or a default one. No answer within the
   * polls returns false with a busy message.
   */
  private Tuple<Boolean, String> checkStartStopResult(RecordSet rs, String gatewayId, String requestId) {
    String gatewayIdRequestId = gatewayId + "_" + requestId;
    // Each poll sleeps before reading, so even an immediate answer takes about one second to be
    // seen.
    for (int i = 0; i < 30; i++) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      // The key has the same shape as the target id and request id passed to configSendSmdc.
      String resultKey = String.format("iiot:data:edgeConfig:result:%s", gatewayIdRequestId);
      String codeMsg = (String) ThingConstant.Rs.RS_REDIS.call("getString", new Object[]{resultKey});
      if (StringUtils.isBlank(codeMsg)) {
        continue;
      }
      // For "<code>|<detail>" the first part is the code and the second, if present, becomes the
      // error message.
      String[] codeMsgList = codeMsg.split("\\|");
      final String code = codeMsgList[0];
      if (StringUtils.isNotBlank(code)) {
        // A blank code is not an answer, and polling continues after an empty first part.
        Boolean isSuccess = EdgeConfigAckCode.isSuccess(code);
        if (isSuccess) {
          return new Tuple<>(true, null);
        } else {
          String errorMsg = "该设备正在处理上一条指令，请稍后重试";
          if (codeMsgList.length > 1) {
            errorMsg = codeMsgList[1];
          }
          return new Tuple<>(false, errorMsg);
        }
      }
    }
    // Reached only after all 30 polls saw no usable code.
    return new Tuple<>(false, "该设备繁忙，正在处理上一条指令，请稍后重试");
  }

  /**
   * Rewrites the caller's filter in place and returns the same object, or null when the filter is
   * null. Conditions on sie_online become exact matches, and "4" becomes is_enable = "0". A like
   * condition on category becomes model_id in the ids of matching models. An offline search also
   * requires is_enable = "1" unless the caller filtered is_enable.
   */
  private Filter convertFilter(RecordSet rs, Filter filter) {
    if (filter == null) {
      return null;
    }
    boolean isOfflineStatus = false;
    boolean hasIsEnableFilter = false;
    // A caller-supplied is_enable condition takes precedence, so the offline rule below will not
    // add its own.
    Object isEnable = filter.getParameter("is_enable");
    if (isEnable != null) {
      hasIsEnableFilter = true;
    }

    // 查询条件转换
    Filter.FilterOp should_remove = null;
    Filter should_add = null;
    // Only top-level conditions are visited; nested filters are skipped by the instanceof check.
    for (Object filterOp : filter) {
      if (!(filterOp instanceof Filter.FilterOp)) {
        continue;
      }
      Filter.FilterOp child = (Filter.FilterOp) filterOp;
      String field = child.getField().toString();
      Object value = child.getValue();
      if ("sie_online".equals(field) && value != null) {
        // Wildcards are stripped so a like value such as "%2%" becomes the exact status "2".
        String onlineStatus = value.toString().replace("%", "");
        // Status "4" is derived from is_enable rather than stored, so the condition is redirected
        // to is_enable = "0".
        if ("4".equals(onlineStatus)) {
          child.setField("is_enable");
          child.setOp("=");
          child.setValue("0");
        } else {
          child.setOp("=");
          child.setValue(onlineStatus);
          if ("2".equals(onlineStatus)) {
            isOfflineStatus = true;
          }
        }
      }
      // The value is expected to be a list whose first element is the category id. The category is
      // matched against stored thing models, up to 100000 of them.
      if ("category".equals(field) && child.getOp().equals("like")){
        String categroy_id = ((List<String>)value).get(0);
        List<Map<String, Object>> modelMapList = rs.getMeta().get("iiot_thing_model").search(
          Filter.like("category", categroy_id), Collections.singletonList("id"), 100000, 0, ""
        );
        // No matching model yields id = "null", a condition that keeps the search from returning
        // category-less results.
        if(Objects.isNull(modelMapList) || modelMapList.isEmpty()){
          should_add = Filter.equal("id", "null");
        }else {
          List<String> model_ids = modelMapList.stream().map(map -> (String) map.get("id")).collect(Collectors.toList());
          should_add = Filter.in("model_id", model_ids);
        }
        // 分类条件转换为按模型ID过滤
        should_remove = child;
      }
    }

    // should_add is a filter holding one condition; that condition is appended to the caller's
    // filter. The category condition is removed only after the loop, so the filter is not changed
    // while it is being iterated.
    if(!Objects.isNull(should_add) && should_add.size() > 0){
      filter.add(should_add.get(0));
    }

    // Only the last category condition found is tracked, so with several only that one is removed
    // and replaced.
    if (!Objects.isNull(should_remove)){
      filter.remove(should_remove);
    }

    // Disabled entities show as "4" in results, so an offline search excludes them to keep the
    // listed status consistent with the filter.
    if (isOfflineStatus && !hasIsEnableFilter) {
      filter.and(Filter.equal("is_enable", "1"));
    }

    return filter;
  }

  /**
   * Returns the groups used by the matched entities followed by one copy of each entity per leaf
   * group, with parent_id set to that group, so callers can build a tree. Entities without groups
   * are left out. properties must be mutable when group_id is absent.
   */
  @SDK.MethodService(description = "获取实体名称以及分组")
  public List<Map<String, Object>> searchEntityWithGroup(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

    // group_id is required to place entities under groups, so it is appended to the caller's list.
    if (!properties.contains("group_id")) {
      properties.add("group_id");
    }

    // Uses this class's search, so the filter is converted and status rewriting applies.
    List<Map<String, Object>> res = search(rs, filter, properties, limit, offset, order);

    HashSet<String> groupIds = new HashSet<>();
    Map<String, List<String>> idGroupMap = new HashMap<>();
    Map<String, Map<String, Object>> idEntityMap = new HashMap<>();
    for (Map<String, Object> map : res) {
      if (map.get("group_id") == null) {
        continue;
      }
      // id and group_id are read as strings; group_id is parsed below as a JSON array of arrays.
      String id = map.get("id").toString();
      idEntityMap.put(id, map);
      // group_id 为分组路径列表，只保留每条最长路径的末级分组
      JSONArray jsonArray = JSONArray.parseArray(map.get("group_id").toString());
      if (!jsonArray.isEmpty()) {
        List<String> groupList = new ArrayList<>();
        List<String> groupPathList = new ArrayList<>();

        for (Object arrObj : jsonArray) {
          JSONArray innerArray = (JSONArray) arrObj;
          String groupPath = "";
          for (Object obj : innerArray) {
            String groupId = obj.toString();
            if (groupPath.isEmpty()) {
              groupPath = groupId;
            } else {
              groupPath = groupPath + "-" + groupId;
            }
            // Each prefix path removes the shorter one before it. For [[all], [all, g1], [all, g1,
            // g2]] the list ends as ["all-g1-g2"], so the leaf g2 is kept while all, g1 and g2 are
            // all fetched as groups.
            groupPathList.remove(groupPath);
            groupIds.add(groupId);
          }
          // A path that is not a prefix of a later one survives, so an entity in two separate
          // branches gets two leaf groups.
          groupPathList.add(groupPath);
        }

        for (String groupPath : groupPathList) {
          String[] array = groupPath.split("-");
          groupList.add(array[array.length - 1]);
        }

        idGroupMap.put(id, groupList);
      }
    }

    // Fetches id, name and parent_id for every group id seen, limited to 10000; the entity rows
    // are then appended to this same list.
    List<Map<String, Object>> groups = rs.getMeta().get("iiot_base_group").search(
      Filter.in("id", groupIds), Arrays.asList("id", "name", "parent_id"), 10000, 0, null
    );

    for (Map<String, Object> map : res) {
      String name = map.get("name").toString();
      String id = map.get("id").toString();
      // Rows without group_id or without any parsed path are not placed under any group.
      if (map.get("group_id") == null || !idGroupMap.containsKey(map.get("id").toString())) {
        continue;
      }
      List<String> groupList = idGroupMap.get(id);
      for (String groupId : groupList) {
        // Each leaf group gets its own copy of the entity row so changing parent_id does not
        // affect the other copies.
        Map<String, Object> groupMap = new HashMap<>(idEntityMap.get(id));
        groupMap.put("parent_id", groupId);

        groups.add(groupMap);
      }
    }

    // The result mixes group rows and entity rows; callers tell them apart by their fields.
    return groups;
  }

  /**
   * Json is always offered. Binary is offered unless the firmware version is below the configured
   * minimum. A missing firmware version or a failed check leaves Binary offered. An unknown id
   * throws AppException.
   */
  @SDK.MethodService(description = "获取数据格式")
  public List<Map<String, Object>> getDataFormat(RecordSet rs, String entityId) {
    List<Map<String, Object>> entityList = rs.search(Filter.equal("id", entityId), Arrays.asList("id", "firmware_version"), 1, 0, null);
    if (entityList != null && entityList.size() != 0) {
      boolean hasBin = true;
      Map<String, Object> entityData = entityList.get(0);
      // hasBin starts as true, so only a successful check that returns false removes the Binary
      // option.
      if (entityData.get("firmware_version") != null) {
        String version = entityData.get("firmware_version").toString();
        try {
          hasBin = checkFirmwareVersion(rs, version);
        } catch (Exception ex) {
          logger.error("物实体--> 固件版本检测异常, 物实体：{}，版本号{}", rs.getIds(), version, ex);
        }
      }
      List<Map<String, Object>> res = new ArrayList<>();
      Map<String, Object> jsonMap = new HashMap<>();
      jsonMap.put("label", "JSON");
      jsonMap.put("value", "Json");
      res.add(jsonMap);
      // Options are returned as label and value pairs in a fixed order, Json first.
      if (hasBin) {
        Map<String, Object> binMap = new HashMap<>();
        binMap.put("label", "二进制码流");
        binMap.put("value", "Binary");
        res.add(binMap);
      }
      return res;
    }
    throw new AppException("物实体id:" + entityId + "不存在，请检查参数");
  }

  /**
   * Compares the first eight characters of the fourth dot-separated part of the version with those
   * of the configured minimum. A version without exactly four parts, a blank minimum, or a fourth
   * part shorter than eight characters counts as supported. Non-numeric characters make parseInt
   * throw, which both callers catch.
   */
  private boolean checkFirmwareVersion(RecordSet rs, String version) {
    String minVersion = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault",
      new Object[]{"binary_enable_min_version.version", ""});
    // Split on literal dots; "1.0.0.12345678abc" gives four parts.
    String[] array = version.split("\\.");
    if (array.length != 4 || minVersion.isEmpty()) {
      // 版本号格式不符或没有维护最小版本号 默认支持
      return true;
    }

    // The fourth part carries the comparable number; fewer than eight characters cannot be
    // compared, so the version is accepted.
    String check = array[3];
    if (check.length() < 8) {
      // 无法转换为最小版本号
      return true;
    }
    // For version "1.0.0.12345678abc" and minimum "1.0.0.12340000", 12345678 >= 12340000, so the
    // version is supported.
    int checkVersion = Integer.parseInt(check.substring(0, 8));
    int minCheck = Integer.parseInt(minVersion.split("\\.")[3].substring(0, 8));
    return checkVersion >= minCheck;
  }

}
