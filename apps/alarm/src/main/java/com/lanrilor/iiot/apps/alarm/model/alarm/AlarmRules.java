/*
 * Defines the alarm rule business model: its stored fields, save and delete hooks that check rule
 * expressions, and query services for the front end. Each create, update and delete first writes
 * through the parent model. It then mirrors the change to the iiot_alarm_rules_cache model and
 * publishes "rule|add|", "rule|update|" or "rule|delete|" with comma-joined ids on the
 * iiot:queue:data:alarm_rule Redis channel. Checks run before the parent write: complex rules
 * through validationExpression, simple rules through validationEasyExpression and isEmptyEasyRule,
 * and linkage conditions through isEmptyCondition and checkCondition. searchExt and count widen a
 * model_id filter to the model's parent ids, so inherited rules are listed too.
 */
package com.lanrilor.iiot.apps.alarm.model.alarm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.alarm.common.AlarmCustom;
import com.lanrilor.iiot.apps.alarm.common.DataUtil2;
import com.lanrilor.iiot.apps.alarm.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.alarm.common.ModelUtil;
import com.lanrilor.snest.engine.api.jsonrpc.JsonRpcServiceResponse;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.service.BaseService;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_alarm_rules", parent = "iiot_factory_scope", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "报警规则", displayFormat = "{name}")
public class AlarmRules extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmRules.class);

    /**
     * Marks one rule as stopped by setting is_enable to "0" ("1" means enabled, matching the
     * is_enable enum below). The row is looked up again by the record's own id with a limit of 1.
     * If no row matches, nothing is written and the success message is still returned.
     */
    @BaseService.Spec(doc = "停用")
    @SDK.MethodService(isRecordSet = true, description = "停用")
    public JsonRpcServiceResponse deactivate(RecordSet recordSet) {
        RecordSet iiot_alarm_rules = recordSet.find(Filter.equal("id", recordSet.getId()), 1, 0, null);
        if (iiot_alarm_rules != null && iiot_alarm_rules.any()) {
            // A second deactivate on an already stopped rule fails instead of silently succeeding.
            if ("0".equals(iiot_alarm_rules.getStr("is_enable"))) {
                throw new AppException("该规则已停用");
            }
            iiot_alarm_rules.update(new HashMap<String, Object>() {
                {
                    put("is_enable", "0");
                }
            });
        }
        return JsonRpcServiceResponse.message("停用成功");
    }

    @BaseService.Spec(doc = "启用")
    @SDK.MethodService(isRecordSet = true, description = "启用")
    public JsonRpcServiceResponse enable(RecordSet recordSet) {
        // Same lookup as deactivate: the single row whose id equals the record's id, or nothing,
        // in which case only the success message is returned.
        RecordSet iiotAlarmRules = recordSet.find(Filter.equal("id", recordSet.getId()), 1, 0, null);
        if (iiotAlarmRules != null && iiotAlarmRules.any()) {
            // Enabling an already enabled rule is rejected, mirroring the check in deactivate.
            if ("1".equals(iiotAlarmRules.getStr("is_enable"))) {
                throw new AppException("该规则已启用");
            }
            iiotAlarmRules.update(new HashMap<String, Object>() {
                {
                    put("is_enable", "1");
                }
            });
            // The cache row is enabled as well, so rule evaluation sees the change. deactivate
            // updates the cache through update.
            recordSet.getMeta().get("iiot_alarm_rules_cache").browse(recordSet.getId()).call("update", new HashMap<String, Object>() {
                {
                    put("is_enable", "1");
                }
            });
        }
        return JsonRpcServiceResponse.message("启用成功");
    }

    static Property name = Property.String()
            .displayName("报警名称")
            .length(128)
            .isRequired()
            .validationType("english_chinese")
            .tooltips("请输入报警名称");

    static Property is_reference = Property.Boolean()
            .displayName("是否引用报警模板")
            .defaultValue(false);

    static Property alarm_template = Property.String()
            .displayName("报警模板");

    static Property model_id = Property.ManyToOne("iiot_thing_model")
            .displayName("物模型")
            .isDbIndex();

    static Property entity_id = Property.ManyToOne("iiot_thing_entity")
            .displayName("物实体")
            .isDbIndex();

    /**
     * Alarm level codes run from "0" (most severe label) to "4"; new rules default to "2".
     */
    static Property alarm_type = Property.Enum()
            .displayName("报警级别")
            .values(new HashMap<String, String>() {
                {
                    put("0", "关键");
                    put("1", "重要");
                    put("2", "一般");
                    put("3", "次要");
                    put("4", "提示");
                }
            })
            .isRequired()
            .defaultValue("2");

    static Property alarm_conditions = Property.Text()
            .displayName("报警条件联动")
            .length(50000);

    static Property alarm_custom_rules = Property.Text()
            .displayName("报警自定义规则")
            .length(50000);

    static Property alarm_easy_rules = Property.Text()
            .displayName("报警自定义规则")
            .length(50000);

    /**
     * Selects which rule text is in use: true means alarm_custom_rules is checked with
     * validationExpression, false means alarm_easy_rules is checked with validationEasyExpression
     * (see create and update).
     */
    static Property complex_rules = Property.Boolean()
            .displayName("复杂规则")
            .defaultValue(true);

    static Property alarm_linkage = Property.Boolean()
            .displayName("报警联动")
            .defaultValue(false);

    static Property alarm_release = Property.Boolean()
            .displayName("是否设置报警解除规则")
            .defaultValue(false);

    static Property alarm_release_value = Property.Text()
            .displayName("报警解除规则内容")
            .length(50000);

    static Property is_alarm_release_confirm = Property.Boolean() //报警解除是否确认
            .displayName("是否报警触发后需要手动确认")
            .defaultValue(false)
            .isRequired();

    //报警方式
    static Property alarm_mode = Property.Enum()
            .displayName("报警方式")
            .values(new HashMap<String, String>() {
                {
                    put("0", "仅报警一次");
                    put("1", "持续报警");
                }
            })
            .defaultValue("0")
            .isRequired();

    static Property set_alarm = Property.Integer()
            .displayName("设置每XX分钟报警一次");

    static Property date_type = Property.Enum()
            .displayName("时间类型")
            .values(new HashMap<String, String>() {
                {
                    put("second", "秒");
                    put("minute", "分钟");
                    put("hour", "小时");
                    put("day", "天");
                }
            }).defaultValue("minute");

    /**
     * The value is in seconds, so the cap of 172800 equals 48 hours (172800 / 3600).
     */
    static Property delay_alarm = Property.Integer()
            .displayName("设置延迟报警时间（秒）")
            .tooltips("请输入延迟报警时间")
            .maxValue(172800);

    static Property attribute_value = Property.String()
            .displayName("与报警同时上报的属性值")
            .length(10000);

    static Property alarm_reason = Property.String()
            .length(500)
            .displayName("报警原因")
            .tooltips("请输入报警原因"); // 报警原因

    static Property solution = Property.String() // 解决方案
            .length(500)
            .displayName("解决方案")
            .tooltips("请输入解决方案");

    static Property label = Property.String() // 报警标签
            .displayName("报警标签")
            .length(2580);

    /**
     * The display name asks "is stopped", so "0" reads as yes (stopped) and "1" as no (running);
     * enable and deactivate write these same codes.
     */
    static Property is_enable = Property.Enum()
            .displayName("是否停用")
            .values(new HashMap<String, String>() {
                {
                    put("0", "是");
                    put("1", "否");
                }
            }).defaultValue("1");

    /**
     * Not stored in the table; searchExt fills it per row when the caller asks for it.
     */
    static Property from_parent = Property.Boolean()//报警接口使用
            .displayName("是否父节点的报警")
            .isStore(Bool.False);

    /**
     * Normalises and checks every value map before the parent create runs, so a single invalid map
     * aborts the whole batch. The maps are then reused, with ids added, to fill the cache model.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        // 数据处理
        for (Map<String, Object> map : valuesList) {
            // An empty string for delay_alarm is stored as null, so the integer field never
            // receives "".
            if (Objects.isNull(map.get("delay_alarm")) || "".equals(map.get("delay_alarm"))) {
                map.put("delay_alarm", null);
            }
            // Whatever the caller sends, new rules start enabled and with alarm_linkage switched
            // off.
            map.put("is_enable", "1");
            map.put("alarm_linkage", "0");
            Boolean complexRules = (Boolean) map.get("complex_rules");
            // An absent complex_rules is treated as true, matching the field's default value.
            if (complexRules == null || complexRules) {
                //校验报警规则内容,是否符合规则
                Object alarmCustomRules = map.get("alarm_custom_rules");
                validationExpression(rs, alarmCustomRules);
            } else {
                // 校验简单报警规则
                this.validationEasyExpression(rs, map.get("alarm_easy_rules"));
                // 如果是空条件，则转换为null
                Boolean isEmptyEasyRule = this.isEmptyEasyRule((String) map.get("alarm_easy_rules"));
                // A simple rule whose only condition has no property_id is stored as null rather
                // than as an empty condition.
                if (isEmptyEasyRule) {
                    map.put("alarm_easy_rules", null);
                }
            }
            //校验报警解除规则
            Object alarmReleaseValue = map.get("alarm_release_value");
            // The release rule is checked in both branches; validationExpression accepts null or
            // "" without checks.
            validationExpression(rs, alarmReleaseValue);

            // 检测报警条件合法性
            Boolean isEmptyCondition = this.isEmptyCondition((String)map.get("alarm_conditions"));
            if (isEmptyCondition) {
                map.put("alarm_conditions", null);
            } else {
                // The self-link test in checkCondition needs an id, and here it comes from the
                // incoming map; when the map has no id, only the clearing of alarm_id for
                // non-linkage entries applies.
                this.checkCondition((String)map.get("id"), map);
            }
        }
        // The parent create receives the maps after the normalisation above, so the nulls written
        // for empty delay, easy rules and conditions are what is stored.
        RecordSet createResult = (RecordSet) rs.callSuper(AlarmRules.class, "create", valuesList);
        // Flushing and committing here persists the new rows before the cache copy and the Redis
        // message refer to their ids.
        createResult.getMeta().flush();
        createResult.getMeta().commit();
        String[] ids = createResult.getIds();
        // Ids are copied back by position only when the counts match. For example, 2 maps and 2
        // ids give map 0 the first id and map 1 the second; on a mismatch, the cache create gets
        // maps without ids.
        if (valuesList.size() == ids.length) {
            for (int i = 0; i < valuesList.size(); i++) {
                Map<String, Object> map = valuesList.get(i);
                map.put("id", ids[i]);
            }
        }
        // 同步数据到缓存
        rs.getMeta().get("iiot_alarm_rules_cache").call("create", valuesList);
        //规则添加
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Example: created ids a1 and b2 give the message "rule|add|a1,b2".
        String idStr = StringUtils.join(createResult.getIds(),",");
        String message = String.format("rule|add|%s", idStr);
        redis.call("publish", "iiot:queue:data:alarm_rule", message);

        return createResult;
    }

    /**
     * Only checks the shape of variable references and never returns false: a bad reference throws
     * AppException, and anything else returns true.
     */
    @SDK.MethodService(name = "validationExpression", description = "校验表达式")
    public Boolean validationExpression(RecordSet rs, Object expression) {
        if (Objects.isNull(expression) || "".equals(expression)) {
            //空表达式不校验
        } else {
            String s = expression.toString();
            // Splitting on "$" isolates each reference. For "$dev.temp.value>5", the parts are ""
            // and "dev.temp.value>5", and the second is not checked because it does not end with a
            // known suffix. For "$dev.temp.value", the part "dev.temp.value" is checked.
            String[] splitStrs = s.split("\\$");
            for (String splitStr : splitStrs) {
                if (splitStr.endsWith(".value") || splitStr.endsWith(".ts") || splitStr.endsWith(".qs") || splitStr.endsWith(".prevalue") || splitStr.endsWith(".prets")) {
                    String[] tempStr = splitStr.split("\\.");
                    // A checked part must have 3 or 4 dot-separated pieces. "dev.temp.value" has 3
                    // and passes, while "temp.value" has 2 and throws.
                    if (tempStr.length != 3 && tempStr.length != 4) {
                        throw new AppException("报警规则片段【%s】不合法，请检查元素数", splitStr);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deletes through the parent first and keeps its result. A failure to delete the cache rows is
     * only logged, so the parent delete stands and the Redis message is still sent.
     */
    public boolean delete(RecordSet rs) {
        boolean deleteResult = (boolean) rs.callSuper(AlarmRules.class, "delete");
        try{
            rs.getMeta().get("iiot_alarm_rules_cache").browse(rs.getIds()).call("delete");
        }catch (Exception e){
            logger.error("报警缓存删除异常：id:{}", Arrays.toString(rs.getIds()));
        }
        //规则清除
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(),",");
        String message = String.format("rule|delete|%s", idStr);
        // Ids are read from rs after the delete, giving for example "rule|delete|a1,b2".
        redis.call("publish", "iiot:queue:data:alarm_rule", message);
        return deleteResult;
    }

    /**
     * Unlike create, only the keys present in values are normalised, because a partial update must
     * leave other columns alone.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        Boolean complexRules = (Boolean) values.get("complex_rules");
        // Here an absent complex_rules falls into the else branch, unlike create, which treats
        // absent as true. The easy rule is then checked only if the map carries alarm_easy_rules.
        if (complexRules != null && complexRules) {
            //校验报警规则内容，是否符合规则
            Object alarmCustomRules = values.get("alarm_custom_rules");
            validationExpression(rs, alarmCustomRules);
        } else {
            if (values.containsKey("alarm_easy_rules")) {
                // 校验简单报警规则
                this.validationEasyExpression(rs, values.get("alarm_easy_rules"));
                // 如果是空条件，则转换为null
                Boolean isEmptyEasyRule = this.isEmptyEasyRule((String) values.get("alarm_easy_rules"));
                if (isEmptyEasyRule) {
                    values.put("alarm_easy_rules", null);
                }
            }
        }
        //校验报警解除规则
        Object alarmReleaseValue = values.get("alarm_release_value");
        // A blank release rule skips the check; a value of only spaces is also skipped here,
        // though validationExpression alone would scan it.
        if (alarmReleaseValue != null && StringUtils.isNotBlank(alarmReleaseValue.toString())) {
            validationExpression(rs, alarmReleaseValue);
        }
        // 防止修改延时报警时间 空的问题
        if (values.containsKey("delay_alarm") && (Objects.isNull(values.get("delay_alarm")) || "".equals(values.get("delay_alarm")))) {
            // Written only when the key was sent, so an update that omits delay_alarm keeps the
            // stored value.
            values.put("delay_alarm", null);
        }
        if (values.containsKey("alarm_conditions")) {
            // 检测报警条件合法性
            Boolean isEmptyCondition = this.isEmptyCondition((String) values.get("alarm_conditions"));
            if (isEmptyCondition) {
                values.put("alarm_conditions", null);
            } else {
                // The record's own id is passed, so a linkage condition that points at this same
                // rule is rejected.
                this.checkCondition(rs.getId(), values);
            }
        }
       // The parent update is flushed and committed before the cache and Redis steps that follow.
       RecordSet updateResult = (RecordSet) rs.callSuper(AlarmRules.class, "update", values);
       updateResult.getMeta().flush();
       updateResult.getMeta().commit();
        String idStr = StringUtils.join(rs.getIds(), ",");
        // 同步数据到缓存
        try {
            // The cache receives the same values map that was just normalised. A failure here is
            // logged with the ids and values and does not undo the committed update.
            rs.getMeta().get("iiot_alarm_rules_cache").browse(rs.getIds()).call("update", values);
        } catch (Exception e) {
            logger.error("报警缓存更新异常。id:{}，values:{}", idStr, values);
        }
        //规则更新
        RecordSet redis = rs.getMeta().get("redis_utils");
        String message = String.format("rule|update|%s",idStr);
        redis.call("publish", "iiot:queue:data:alarm_rule", message);
        return updateResult;
    }

    @SDK.MethodService(name = "getRules",description = "获取报警规则", auth = "getRules")
    public RecordSet getRules(RecordSet rs, String model_id) {
        // Returns every rule of one model, using a limit of 100000000 as an effectively unbounded
        // page, with no offset and an empty order.
        return rs.getMeta().get("iiot_alarm_rules").find(Filter.equal("model_id",model_id),100000000,null,"");
    }

    //返回 属性id和属性名接口
    @SDK.MethodService(name = "getCustomPropertyId",description = "获取属性", auth = "getCustomPropertyId")
    public Map<String,Object> getCustomPropertyId(RecordSet rs,String model_name,String propertyName,String entityId){
        // Builds {"data": [[custom_property_id, name], ...]}, model properties first and then
        // entity properties. When the model or its meta cannot be found, an empty map without a
        // "data" key is returned.
        Map<String,Object> maps = new HashMap<>();
        List<Object> data = new ArrayList<>();
        // The "App" argument is set on the shared meta before the model lookup below.
        rs.getMeta().addArgument("App","iiot_thing");
        String tenantId = rs.getMeta().getTenantId();
        // The incoming name is converted per tenant through DataUtil2 before the model is fetched
        // by that converted name.
        model_name = DataUtil2.transOriginalName2FinalName(model_name, tenantId);
        RecordSet modelRs = rs.getMeta().get(model_name);
        if (modelRs == null) {
            logger.error("模型{}找不到", model_name);
            return new HashMap<>();
        }
        ModelMeta modelMeta = modelRs.getModel();
        if (modelMeta == null) {
            logger.error("模型{}找不到ModelMeta", model_name);
            return new HashMap<>();
        }
        //获取模型属性
        Collection<PropertyMeta> properties = modelMeta.getProperties();
        for (PropertyMeta property : properties) {
            // The first and last report time properties are left out of both lists.
            if ("sie_last_report_time".equals(property.getAttrAsStr("custom_property_id"))
                    || "sie_first_report_time".equals(property.getAttrAsStr("custom_property_id"))) {
                continue;
            }
            // propertyName is a case-sensitive substring match on the property name; a blank value
            // keeps all properties.
            if (StringUtils.isNotBlank(propertyName) && !property.getName().contains(propertyName)) {
                continue;
            }
            data.add(new Object[]{property.getAttrAsStr("custom_property_id"),property.getName()});

        }
        // Entity properties are appended after the model's, with the same exclusions and filter,
        // so a property defined on both can appear twice.
        if(StringUtils.isNotBlank(entityId)){
            ModelMeta entityMeta = ModelUtil.getModelById(rs, entityId);
            if (entityMeta != null) {
                Collection<PropertyMeta> propertiesByEntity = entityMeta.getProperties();
                for (PropertyMeta property : propertiesByEntity) {
                    if ("sie_last_report_time".equals(property.getAttrAsStr("custom_property_id"))
                            || "sie_first_report_time".equals(property.getAttrAsStr("custom_property_id"))) {
                        continue;
                    }
                    if (StringUtils.isNotBlank(propertyName) && !property.getName().contains(propertyName)) {
                        continue;
                    }
                    data.add(new Object[]{property.getAttrAsStr("custom_property_id"),property.getName()});
                }
            }
        }
        maps.put("data",data);
        return maps;
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs , Map<String,String> fields){
        return DefaultValueUtils.getDefaultValue(rs,fields);
    }


    /**
     * 判空报警确认条件
     */
    private Boolean isEmptyCondition(String ruleCondition) {
        // Returns true when the linkage condition carries nothing to act on, so create and update
        // store null instead. Blank text is empty. A filter with more than one element is never
        // empty. A lone condition is empty when its value, read as AlarmCustom, has both alarm_id
        // and property_id blank.
        if (StringUtils.isBlank(ruleCondition)) {
            return true;
        }
        try  {
            Filter filter =  Filter.parse(ruleCondition);
            if (filter.size() > 1) {
                return false;
            }
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp alarmCustomOp = (Filter.FilterOp) filterOp;
                Object right = alarmCustomOp.getValue();
                String alarmCustomStr = JSON.toJSONString(right);
                AlarmCustom alarmCustom = JSONObject.parseObject(alarmCustomStr,AlarmCustom.class);
                // Example: a single condition whose value is {"alarm_id":"","property_id":""}
                // makes this true; if either field is set, the method falls through to false.
                if (StringUtils.isBlank(alarmCustom.alarm_id) && StringUtils.isBlank(alarmCustom.property_id)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Text that cannot be parsed is logged and reported as not empty, so it is still
            // stored and passed to checkCondition.
            logger.error("解析报警条件异常, 报警条件：{}", ruleCondition);
        }
        return false;
    }

    /**
     * 检查报警条件联动中的关联报警id是否出现与当前id一致的情况
     */
    private void checkCondition(String currAlarmId,  Map<String, Object> values) {
        // Walks the top-level conditions. For linkage type "1", it rejects a link to the rule's
        // own id. For any other type, it clears alarm_id on the parsed condition.
        String ruleCondition = (String) values.get("alarm_conditions");
        if (StringUtils.isBlank(ruleCondition)) {
            return;
        }
        try  {
            Filter filter =  Filter.parse(ruleCondition);
            // A filter with no elements needs no checks and leaves values untouched.
            if (filter.size() == 0) {
                return;
            }
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp alarmCustomOp = (Filter.FilterOp) filterOp;
                Object right = alarmCustomOp.getValue();
                String alarmCustomStr = JSON.toJSONString(right);
                AlarmCustom alarmCustom = JSONObject.parseObject(alarmCustomStr,AlarmCustom.class);
                // Only linkage type "1" keeps its alarm_id and is checked against the current
                // rule.
                if ("1".equals(alarmCustom.alarm_linkage_type)) {
                    String linkAlarmId = alarmCustom.alarm_id;
                    //报警联动关联自己
                    if (StringUtils.isNotBlank(currAlarmId) && currAlarmId.equals(linkAlarmId)) {
                        // A self-link aborts the save: evaluating it would recurse without end.
                        throw new AppException("报警条件联动不能关联自己");
                    }
                } else {
                    // 非报警联动时清空关联报警id
                    alarmCustom.alarm_id = null;
                    // The cleared AlarmCustom object replaces the condition's value inside the
                    // parsed filter.
                    alarmCustomOp.setValue(alarmCustom);
                }
            }
            // 回写报警条件
            values.put("alarm_conditions", ruleCondition);
        } catch (AppException e) {
            // The self-link AppException is rethrown so that it aborts the save. All other
            // exceptions are only logged, and the values are then saved as sent.
            throw e;
        } catch (Exception e) {
            logger.error("解析报警条件异常, 报警条件：{}", ruleCondition);
        }
    }

    /**
     * Same test as isEmptyCondition, except that only property_id decides. A lone condition with a
     * blank property_id is empty, blank text is empty, more than one element is not, and
     * unparseable text is logged and treated as not empty.
     */
    private Boolean isEmptyEasyRule(String easyRule) {
        if (StringUtils.isBlank(easyRule)) {
            return true;
        }
        try  {
            Filter filter =  Filter.parse(easyRule);
            if (filter.size() > 1) {
                return false;
            }
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp alarmCustomOp = (Filter.FilterOp) filterOp;
                Object right = alarmCustomOp.getValue();
                String alarmCustomStr = JSON.toJSONString(right);
                AlarmCustom alarmCustom = JSONObject.parseObject(alarmCustomStr,AlarmCustom.class);
                if (StringUtils.isBlank(alarmCustom.property_id)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("解析简单报警异常, 简单报警：{}", easyRule);
        }
        return false;
    }

    /**
     * 前端报警展示接口处理
     */
    @SDK.MethodService(description = "前端报警展示接口处理")
    public List<Map<String,Object>> searchExt(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Adds the two columns needed for the rewrite below to the caller's list, so that list
        // must be mutable. Both names also stay in it, which is used for the from_parent check.
        properties.add("complex_rules");
        properties.add("alarm_easy_rules");

        String modelId = (String) filter.getParameter("model_id");
        if (StringUtils.isNotBlank(modelId)) {
            // The parent ids plus the model itself replace the single model_id, so rules defined
            // on ancestor models are returned as well.
            List<String> parentModelIds = ModelUtil.getParentIds(rs, modelId);
            parentModelIds.add(modelId);
            transferFilterModelId(filter, parentModelIds);
        }
        // Set on the shared meta before the search. The from_parent check below compares model_id
        // with the plain id string taken from the filter.
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String,Object>> result = rs.search(filter, properties, limit, offset, order);
        if (result == null || result.size() == 0) {
            return result;
        }

        for (Map<String,Object> map : result) {
            Boolean complexRules = (Boolean) map.get("complex_rules");
            // For simple rules, the easy rule text is returned under alarm_custom_rules, so the
            // front end reads one field for both kinds. alarm_easy_rules is then removed from
            // every row.
            if (complexRules != null && !complexRules) {
                map.put("alarm_custom_rules", map.get("alarm_easy_rules"));
            }
            map.remove("alarm_easy_rules");

            // 标记报警是否是父节点的报警
            if (properties.contains("from_parent") && StringUtils.isNotBlank(modelId)) {
                if (modelId.equals(map.get("model_id"))) {
                    map.put("from_parent", false);
                } else {
                    map.put("from_parent", true);
                }
            }
        }
        return result;
    }

    /**
     * 前端计数
     */
    @SDK.MethodService(description = "前端报警展示接口处理")
    public long count(RecordSet rs, Filter filter) {
        // Applies the same parent-model widening as searchExt, so the count matches the rows it
        // lists.
        String modelId = (String) filter.getParameter("model_id");
        if (StringUtils.isNotBlank(modelId)) {
            List<String> parentModelIds = ModelUtil.getParentIds(rs, modelId);
            parentModelIds.add(modelId);
            transferFilterModelId(filter, parentModelIds);
        }
        return (Long)rs.callSuper(AlarmRules.class, "count", filter);
    }

    /**
     * 校验简单报警规则合法性
     */
    private void validationEasyExpression(RecordSet rs, Object expression) {
        // Throws only when a numeric range can never be met. A null expression or unparseable text
        // is logged and accepted. A condition whose value cannot be read as AlarmCustom is
        // skipped.
        Filter filterByRule = null;
        try {
            filterByRule = Filter.parse(expression.toString());
        } catch (Exception e) {
            logger.error("无法把规则解析为filter数据， 规则：{}", expression, e);
            return;
        }
        for (Object filter : filterByRule) {
            if (!(filter instanceof Filter.FilterOp)) {
                continue;
            }
            AlarmCustom alarmCustom = null;
            try {
                Object value = ((Filter.FilterOp)filter).getValue();
                String alarmCustomStr = JSON.toJSONString(value);
                alarmCustom = JSONObject.parseObject(alarmCustomStr,AlarmCustom.class);
            } catch (Exception e) {
                logger.error("无法正确解析报警规则数据:{}", filter);
                continue;
            }
            if (alarmCustom == null) {
                continue;
            }
            //检查左右比较符号组合是否永远无法同时满足
            String propertyType = alarmCustom.property_type;
            // Applies only when property_type is "0", property_value_type is not "1", and both
            // bounds are filled in.
            if ("0".equals(propertyType) && !"1".equals(alarmCustom.property_value_type)
                    && !StringUtils.isBlank(alarmCustom.lvalue) && !StringUtils.isBlank(alarmCustom.rvalue)
            ) {
                Boolean leftSymbolIsLess = false;
                Boolean leftSymbolIsMore = false;
                Boolean rightSymbolIsLess = false;
                Boolean rightSymbolIsMore = false;
                if ("<".equals(alarmCustom.left_symbol) || "<=".equals(alarmCustom.left_symbol)) {
                    leftSymbolIsLess = true;
                }
                if (">".equals(alarmCustom.left_symbol) || ">=".equals(alarmCustom.left_symbol)) {
                    leftSymbolIsMore = true;
                }
                if ("<".equals(alarmCustom.right_symbol) || "<=".equals(alarmCustom.right_symbol)) {
                    rightSymbolIsLess = true;
                }
                if (">".equals(alarmCustom.right_symbol) || ">=".equals(alarmCustom.right_symbol)) {
                    rightSymbolIsMore = true;
                }
                // The check runs only when one side is a less-than and the other a greater-than
                // comparison. Two "<" symbols, for example, skip it.
                if (leftSymbolIsLess != rightSymbolIsLess && leftSymbolIsMore != rightSymbolIsMore) {
                    // Bounds that are not numbers make Double.valueOf throw NumberFormatException
                    // out of this method, and that exception is not caught here.
                    Double lvalue = Double.valueOf(alarmCustom.lvalue);
                    Double rvalue = Double.valueOf(alarmCustom.rvalue);
                    // Example: left "<" 10 and right ">" 20 means below 10 and above 20, so 10 <
                    // 20 throws. Left ">" 50 and right "<" 30 means above 50 and below 30, so 50 >
                    // 30 throws.
                    if (leftSymbolIsLess && rightSymbolIsMore) {
                        if (lvalue < rvalue) {
                            throw new AppException("报警条件永远无法满足，无法满足小于%s，同时大于%s", alarmCustom.lvalue, alarmCustom.rvalue);
                        }
                    } else if (leftSymbolIsMore && rightSymbolIsLess) {
                        if (lvalue > rvalue) {
                            throw new AppException("报警条件永远无法满足，无法满足大于%s，同时小于%s", alarmCustom.lvalue, alarmCustom.rvalue);
                        }

                    }
                }
            }
        }

    }


    /**
     * Rewrites only top-level conditions on model_id, and does so in place on the caller's filter.
     * Example: model_id = "m1" with parent "p1" becomes model_id in ["p1", "m1"]. Nested groups
     * are not visited.
     */
    private void transferFilterModelId(Filter filter, List<String> modelIds) {
        if (filter == null) {
            return;
        }
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = (String) child.field;
            // 把model_id=xxx, 变成 model_id in [xxx, xxx, xxx]
            if ("model_id".equals(field)) {
                child.setValue(modelIds);
                child.setOp("in");
            }

        }
    }
    /**
     * 批量脚本修复多余SMDC模型内置报警数据
     */
    @SDK.MethodService(description = "删除smdc模型的多余的内置报警数据")
    public String alarmFixAll(RecordSet rs) {
        // Matches rules that have one of the three built-in names, belong to any model other than
        // smdc_model, and have one of the three listed attribute values. All three conditions must
        // hold.
        List<String> smdcRuleNames = new ArrayList<>();
        smdcRuleNames.add("服务器内存占用报警");
        smdcRuleNames.add("服务占用内存报警");
        smdcRuleNames.add("CPU使用率报警");
        Filter delFilter = Filter.in("name", smdcRuleNames);
        delFilter.and(Filter.notEqual("model_id", "smdc_model"));
        delFilter.and(Filter.in("attribute_value", Arrays.asList("sie_CPULoad", "sie_GatewayMemoryRate", "sie_ServiceMemory")));
        RecordSet delAlarmRs = rs.getMeta().get("iiot_alarm_rules").find(delFilter, 10000000, 0, null);
        if (delAlarmRs != null && delAlarmRs.any()) {
            // The matched rows are deleted through the record set's delete. Up to 10000000 rows
            // can be found in one call, and when nothing matches, only the completion message is
            // returned.
            delAlarmRs.delete();
        }
        return "脚本修复完成";
    }


}
