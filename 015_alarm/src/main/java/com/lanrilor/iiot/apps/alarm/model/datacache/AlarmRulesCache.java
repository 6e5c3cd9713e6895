/*
 * Keeps an in-memory data model of alarm rules copied from the iiot_alarm_rules model and enriches
 * each record with derived fields. initAllAlarmRules pages through the source rules, deletes
 * cached records that share their ids and inserts the page again. create and update compute the
 * derived fields before handing the maps to the parent implementation: linked property ids,
 * change-rate flags and properties, and parsed easy rules and conditions; create also fills the
 * attribute value list. Linked property ids come from the rule itself and from every rule reached,
 * level by level, through its alarm_conditions references.
 */
package com.lanrilor.iiot.apps.alarm.model.datacache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.alarm.common.AlarmCustom;
import com.lanrilor.iiot.apps.alarm.common.AlarmRuleUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_alarm_rules_cache", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "报警规则内存缓存模型")
public class AlarmRulesCache extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmRulesCache.class);

    static Property name = Property.String().displayName("报警名称").length(128).isRequired()
            .validationType("english_chinese").tooltips("请输入报警名称");
    static Property is_reference = Property.Boolean().displayName("是否引用报警模板").defaultValue(false).isRequired();
    static Property alarm_template = Property.String().displayName("报警模板");
    static Property model_id = Property.String().displayName("物模型").isDbIndex();
    /**
     * Keys "0" to "4" are the stored values; a rule with no level set gets "2".
     */
    static Property alarm_type = Property.Enum().displayName("报警级别").values(new HashMap<String, String>() {{
        put("0", "关键");
        put("1", "重要");
        put("2", "一般");
        put("3", "次要");
        put("4", "提示");
    }}).isRequired().defaultValue("2");
    static Property alarm_conditions = Property.Text().displayName("报警条件联动").length(50000);
    static Property alarm_custom_rules = Property.Text().displayName("报警自定义规则").length(50000).isRequired();
    /**
     * Defaults to true; the easy-rule parse and change-rate detection below run only when this is
     * explicitly false.
     */
    static Property complex_rules = Property.Boolean().displayName("复杂规则").defaultValue(true);
    static Property alarm_easy_rules = Property.Text().displayName("报警自定义规则").length(50000);
    static Property alarm_linkage = Property.Boolean().displayName("报警联动").defaultValue(false);
    static Property alarm_release = Property.Boolean().displayName("是否设置报警解除规则").defaultValue(false);
    static Property alarm_release_value = Property.Text().displayName("报警解除规则内容").length(50000);
    static Property is_alarm_release_confirm = Property.Boolean().displayName("是否报警触发后需要手动确认").defaultValue(false).isRequired();
    static Property alarm_mode = Property.Enum().displayName("报警方式").values(new HashMap<String, String>() {{
        put("0", "仅报警一次");
        put("1", "持续报警");
    }}).defaultValue("0").isRequired();
    static Property set_alarm = Property.Integer().displayName("设置每XX分钟报警一次");
    static Property date_type = Property.Enum().displayName("时间类型").values(new HashMap<String, String>() {{
        put("second", "秒");
        put("minute", "分钟");
        put("hour", "小时");
        put("day", "天");
    }}).defaultValue("minute");
    static Property delay_alarm = Property.Integer().displayName("设置延迟报警时间（秒）").tooltips("请输入延迟报警时间");
    static Property attribute_value = Property.String().displayName("与报警同时上报的属性值");
    /**
     * Derived in create by splitting attribute_value on commas without trimming, so "a, b" becomes
     * ["a", " b"] and a blank value becomes an empty list.
     */
    static Property attribute_value_list = Property.List().displayName("与报警同时上报的属性值");
    static Property alarm_reason = Property.String().length(500).displayName("报警原因").tooltips("请输入报警原因");
    static Property solution = Property.String().length(500).displayName("解决方案").tooltips("请输入解决方案");
    static Property label = Property.String().displayName("报警标签");

    /**
     * The stored value "0" marks the rule as stopped and "1" as active. An update that changes
     * only this field skips all derived-field work.
     */
    static Property is_enable = Property.Enum().displayName("是否停用").values(new HashMap<String, String>() {{
        put("0", "是");
        put("1", "否");
    }}).defaultValue("1").isDbIndex();

    /**
     * This and the four properties below are not read from the source rules; create and update
     * compute them from the rule's other fields.
     */
    static Property link_custom_property_ids = Property.List().displayName("关联属性的id");
    static Property change_rate_alarm = Property.Boolean().displayName("是否配置变化率报警");
    static Property change_rate_alarm_property = Property.List().displayName("变化率报警相关的属性id");
    static Property alarm_easy_rules_parse = Property.List().displayName("简易报警规则解析后的缓存数据");
    static Property alarm_condition_parse = Property.List().displayName("报警前置条件解析后的缓存数据");

    /**
     * Errors are logged and swallowed, so pages written before a failure stay in the cache and
     * later pages are not loaded.
     */
    @SDK.MethodService(description = "初始化报警缓存数据进缓存")
    public void initAllAlarmRules(
            RecordSet rs){
        try {
            logger.info("报警服务，开始初始化报警缓存数据");
            Boolean hasNext = true;
            // Only source columns are copied, with "id" included so cached records keep the source
            // ids; derived columns are absent here and are filled when records are created.
            List<String> properties = new ArrayList<>(Arrays.asList(
                    "id",
                    "name",
                    "is_reference",
                    "alarm_template",
                    "model_id",
                    "alarm_type",
                    "alarm_conditions",
                    "alarm_custom_rules",
                    "complex_rules",
                    "alarm_easy_rules",
                    "alarm_linkage",
                    "alarm_release",
                    "alarm_release_value",
                    "is_alarm_release_confirm",
                    "alarm_mode",
                    "set_alarm",
                    "date_type",
                    "delay_alarm",
                    "attribute_value",
                    "alarm_reason",
                    "solution",
                    "label",
                    "is_enable"
            ));
            // Fixed page size; offset advances by the page size after each page is stored.
            Integer limit = 1000;
            Integer offset = 0;
            // 分页读取报警规则，替换缓存中已存在的同id记录
            while (hasNext) {
                List<Map<String, Object>> iiotAlarmRules = rs.getMeta().get(
                        "iiot_alarm_rules").search(new Filter(), properties, limit, offset, null);
                // An empty or null page ends the loop; continue goes straight back to the loop
                // test.
                if (iiotAlarmRules == null || iiotAlarmRules.size() <= 0) {
                    hasNext = false;
                    continue;
                }
                List<String> ids = iiotAlarmRules.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                // Finds which ids from this page already exist in the cache so they can be
                // replaced rather than duplicated.
                List<Map<String, Object>> iiotAlarmCacheRules = rs.search(Filter.in("id", ids), Collections.singletonList("id"), 0, 0, null);
                if (iiotAlarmCacheRules != null && iiotAlarmCacheRules.size() > 0) {
                    List<String> cacheIds = iiotAlarmCacheRules.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    // Deleting before the create below turns a reload into a replace for rules
                    // that were cached earlier.
                    rs.browse(cacheIds).delete();
                }
                rs.create(iiotAlarmRules);
                offset = offset + limit;
                // A short page is the last one. With 2500 rules the pages hold 1000, 1000 and 500,
                // and the third stops the loop; with exactly 2000 a fourth, empty read stops it.
                if (iiotAlarmRules.size() < limit) {
                    hasNext = false;
                }
            }
            logger.info("报警服务，初始化报警缓存数据结束");
        } catch (Exception e) {
            logger.error("报警服务，初始化报警规则缓存异常：", e);
        }
    }

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // A null list returns null without reaching the parent create.
        if (valuesList == null) {
            return null;
        }
        // Null values become "" in place before any derived field is computed.
        propertyDealNullList(valuesList);
        for(Map<String,Object> ruleItem:valuesList){
            // Uses the rule's model_id, falling back to the record set's, and includes properties
            // used by rules linked through conditions.
            List<String> linkPropertyIds = getLinkPropertyIds(rs,ruleItem);
            ruleItem.put("link_custom_property_ids",linkPropertyIds);
            String attributeValueStr = (String)ruleItem.get("attribute_value");
            if(StringUtils.isNotBlank(attributeValueStr)){
                String[] attributeValueArray = attributeValueStr.split(",");
                List<String> attributeValueList = Arrays.asList(attributeValueArray);
                ruleItem.put("attribute_value_list",attributeValueList);
            }else{
                ruleItem.put("attribute_value_list",new ArrayList<>());
            }
            List<String> changeRateAlarmPropertyIds = getChangeRateAlarmProperty(rs,ruleItem);

            // A null or empty result marks the rule as having no change-rate alarm and stores an
            // empty list, so both fields are always set on create.
            if(changeRateAlarmPropertyIds == null || changeRateAlarmPropertyIds.size() == 0){
                ruleItem.put("change_rate_alarm",false);
                ruleItem.put("change_rate_alarm_property",new ArrayList<>());
            }else{
                ruleItem.put("change_rate_alarm",true);
                ruleItem.put("change_rate_alarm_property",changeRateAlarmPropertyIds);
            }
            List<Object> easyRuleParse = getEasyRuleParse(rs, ruleItem);
            ruleItem.put("alarm_easy_rules_parse",easyRuleParse);
            List<Object> conditionParse = getConditionsParse(rs, ruleItem);
            ruleItem.put("alarm_condition_parse",conditionParse);

        }
        // The parent receives the same maps, now carrying the derived fields.
        return (RecordSet) rs.callSuper(AlarmRulesCache.class, "create", valuesList);
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // A null map returns null without updating anything.
        if (values == null) {
            return null;
        }
        propertyDealNull(values);
        // A change to is_enable alone cannot affect the derived fields, so it is passed straight
        // to the parent.
        if (values.size() == 1 && values.containsKey("is_enable")) {
            return (RecordSet) rs.callSuper(AlarmRulesCache.class, "update", values);
        }
        // Unlike create, only the changed values are given here, so derived fields are computed
        // from the stored record with these values laid over it.
        List<Map<String, Object>> stored = rs.read(Arrays.asList("model_id", "complex_rules", "alarm_conditions",
                "alarm_custom_rules", "alarm_easy_rules", "alarm_release_value"));
        // Only the first stored record serves as the base; when nothing is stored the changed
        // values alone are used.
        Map<String, Object> rule = stored == null || stored.isEmpty() ? new HashMap<>() : new HashMap<>(stored.get(0));
        // Changed values take precedence over stored ones, so derivation sees the rule as it will
        // be after the update.
        rule.putAll(values);
        List<String> linkPropertyIds = getLinkPropertyIds(rs,rule);
        // Derived results go into values, not rule, because only values is written by the parent
        // update.
        values.put("link_custom_property_ids",linkPropertyIds);

        List<String> changeRateAlarmPropertyIds = getChangeRateAlarmProperty(rs,rule);
        // When no change-rate properties are found only the flag is set to false;
        // change_rate_alarm_property is not written here.
        if(changeRateAlarmPropertyIds == null || changeRateAlarmPropertyIds.size() == 0){
            values.put("change_rate_alarm",false);
        }else{
            values.put("change_rate_alarm",true);
            values.put("change_rate_alarm_property",changeRateAlarmPropertyIds);

        }
        List<Object> easyRuleParse = getEasyRuleParse(rs, rule);
        values.put("alarm_easy_rules_parse",easyRuleParse);
        List<Object> conditionParse = getConditionsParse(rs, rule);
        values.put("alarm_condition_parse",conditionParse);

        return (RecordSet) rs.callSuper(AlarmRulesCache.class, "update", values);
    }

    /**
     * Applies the null-to-empty-string replacement to every map in the list.
     */
    private void propertyDealNullList(List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valueItem : valuesList) {
            propertyDealNull(valueItem);
        }

    }

    private void propertyDealNull(Map<String, Object> values) {
        // Replaces each null value with "" through the entry itself, so the map's keys stay
        // unchanged.
        for (Map.Entry entry : values.entrySet()) {
            Object key = entry.getValue();
            if (key == null) {
                entry.setValue("");
            }
        }
    }

    /**
     * 检测属性关联的属性id
     */
    private List<String> getLinkPropertyIds(RecordSet rs,Map<String,Object> values) {
        //1获取自定义属性关联的属性id
        String modelId = (String)values.get("model_id");
        // A blank model_id in the values falls back to the one on the record set.
        if(StringUtils.isBlank(modelId)){
            modelId = rs.getStr("model_id");
        }
        List<String> propertyIdsByRule = AlarmRuleUtils.getLinkPropertyIdsByRule(rs,modelId,values);
        //2获取报警条件联动属性关联的自定义报警属性id
        List<String> linkAlarmIds = getAlarmIdByCondition(rs, (String)values.get("alarm_conditions"));
        // 查询报警条件联动对应的报警的 自定义属性id
        if (linkAlarmIds != null && linkAlarmIds.size() > 0) {

            List<String> properties = new ArrayList<>(Arrays.asList(
                    "id",
                    "model_id",
                    "alarm_conditions",
                    "alarm_custom_rules",
                    "alarm_easy_rules",
                    "alarm_release_value"
            ));
            // One query fetches every rule linked through conditions, transitively, with the
            // columns the id extraction reads.
            List<Map<String, Object>> alarmRules = rs.getMeta().get("iiot_alarm_rules").search(Filter.in("id", linkAlarmIds), properties, 0, 0, null);
            if (alarmRules != null && alarmRules.size() > 0) {
                for (Map<String, Object> ruleItem : alarmRules) {
                    // Linked rules are resolved against this rule's modelId, not the model_id of
                    // the linked rule.
                    List<String> linkPropertyIdsByRule = AlarmRuleUtils.getLinkPropertyIdsByRule(rs,modelId,ruleItem);
                    propertyIdsByRule.addAll(linkPropertyIdsByRule);
                }

            }
        }
        // Removes duplicate ids while keeping the order in which they were first found.
        return propertyIdsByRule.stream().distinct().collect(Collectors.toList());
    }

    private List<String> getAlarmIdByCondition(RecordSet rs, String alarmCondition) {
        // Conditions are only parsed when they begin with "[", so a blank or non-array value
        // yields an empty list.
        if(StringUtils.isBlank(alarmCondition) || !alarmCondition.startsWith("[")){
            return new ArrayList<>();
        }
        List<String> alarmIdByCondition = AlarmRuleUtils.getAlarmIdByCondition(alarmCondition);
        if (alarmIdByCondition == null || alarmIdByCondition.size() == 0) {
            return new ArrayList<>();
        }
        Boolean hasNext = true;
        List<String> results = new ArrayList<>();
        results.addAll(alarmIdByCondition);
        // 逐层查找联动报警引用的报警id，遇到已收集的id时停止
        while (hasNext && alarmIdByCondition.size() > 0) {
            List<String> properties = new ArrayList<>(Arrays.asList(
                    "id",
                    "alarm_conditions"
            ));
            List<Map<String, Object>> iiotAlarmRules = rs.getMeta().get("iiot_alarm_rules").search(Filter.in("id", alarmIdByCondition), properties, 0, 0, null);
            // If none of the ids on a level exist in iiot_alarm_rules, the walk stops with what it
            // has collected.
            if (iiotAlarmRules == null || iiotAlarmRules.size() == 0) {
                hasNext = false;
                continue;
            }
            alarmIdByCondition = new ArrayList<>();
            for (Map<String, Object> alarmRule : iiotAlarmRules) {
                String nestedConditions = (String) alarmRule.get("alarm_conditions");
                if (StringUtils.isBlank(nestedConditions) || !nestedConditions.startsWith("[")) {
                    continue;
                }
                List<String> alarmIdByConditionNew = AlarmRuleUtils.getAlarmIdByCondition(nestedConditions);
                if (alarmIdByConditionNew == null || alarmIdByConditionNew.size() == 0) {
                    continue;
                }
                for (String alarmId : alarmIdByConditionNew) {
                    // An id already collected means a cycle or a shared reference. It is skipped,
                    // and the walk goes on with the other new ids found on this level.
                    if (results.contains(alarmId)) {
                        continue;
                    }
                    alarmIdByCondition.add(alarmId);
                    results.add(alarmId);
                }
            }
        }
        return results;
    }

    private List<String> getChangeRateAlarmProperty(RecordSet rs, Map<String, Object> values) {
        // A null complex_rules counts as complex, so no change-rate properties are extracted.
        Boolean complexRules = (Boolean)values.get("complex_rules");
        // 如果是简易规则，才需要解析规则
        if(complexRules != null && complexRules==false){
            String alarm_easy_rules = (String)values.get("alarm_easy_rules");
            return AlarmRuleUtils.getChangeRateAlarmProperty(alarm_easy_rules);
        }
        return new ArrayList<>();
    }

    /**
     * 解析简易报警规则
     */
    private List<Object> getEasyRuleParse(RecordSet rs, Map<String, Object> values) {
        // Same gate as the change-rate lookup: parsing happens only when complex_rules is
        // explicitly false.
        Boolean complexRules = (Boolean)values.get("complex_rules");
        // 如果是简易规则，才需要解析规则
        if(complexRules != null && complexRules==false){
            String alarm_easy_rules = (String)values.get("alarm_easy_rules");
            // The id may be missing on update, where it is not put into the values map; it is only
            // used for logging.
            return parseEasyRuleData(rs, String.valueOf(values.get("id")),alarm_easy_rules);
        }
        return new ArrayList<>();
    }

    /**
     * 解析报警条件联动
     */
    private List<Object> getConditionsParse(RecordSet rs, Map<String,Object> values) {
        // Conditions are parsed whatever complex_rules holds, but only when the text begins with
        // "[".
        String alarm_conditions = (String)values.get("alarm_conditions");
        if(StringUtils.isBlank(alarm_conditions) || !alarm_conditions.startsWith("[")){
            return new ArrayList<>();
        } else {
            return parseEasyRuleData(rs, String.valueOf(values.get("id")), alarm_conditions);
        }
    }

    /**
     * Parses the rule text into a Filter and flattens it in iteration order. String elements are
     * kept as they are, each FilterOp contributes its value as an AlarmCustom, and any other
     * element type is dropped. A blank input or any parse failure yields an empty list.
     */
    private List<Object> parseEasyRuleData(RecordSet rs, String ruleId, String easyRule) {
        if (StringUtils.isBlank(easyRule)) {
            return new ArrayList<>();
        }
        List<Object> result = new ArrayList<>();
        // 如果简易规则不为空，解析
        try {
            Filter filter = Filter.parse(easyRule);
            for(Object f: filter){
                if(f instanceof String){
                    result.add(f);
                }else if(f instanceof Filter.FilterOp){
                    Filter.FilterOp bo = (Filter.FilterOp)f;
                    Object right = bo.getValue();
                    // The operand value is serialized to JSON and read back so its fields map onto
                    // AlarmCustom by name.
                    String s = JSON.toJSONString(right);
                    AlarmCustom alarmCustom = JSONObject.parseObject(s, AlarmCustom.class);
                    result.add(alarmCustom);
                }
            }
            return result;
        } catch (Exception e) {
            // The exception is logged at warn level together with the rule id and text, and is not
            // rethrown.
            logger.warn("解析简易报警数据异常，报警规则id：{}, 简易规则：{}", ruleId, easyRule, e);

            return new ArrayList<>();
        }
    }

}
