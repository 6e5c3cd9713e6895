/*
 * Exposes two test services that evaluate Groovy expressions. testGroovy uses the first tag-value
 * row of an entity as context. It rewrites every $model…$ or $this…$ placeholder into a variable
 * bound to an attribute of the referenced tag, runs the expression through GroovyUtils, and
 * converts the result to the requested data type. testGroovy2 runs the expression unchanged with
 * an empty variable map.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.GroovyUtils;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.TagValueUtil;
import com.lanrilor.iiot.apps.thing.common.enums.GroovyTagNameEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_thing_entity_tagvalue", parent = "iiot_thing_entity_tagvalue")
public class TagValueTest extends Model {

    @SDK.MethodService(name = "testGroovy", description = "测试groovy触发", auth = "testGroovy")
    public Object testGroovy(RecordSet rs, String entityId, String expression, String dataType) {
        // A blank data type falls back to "String" before conversion in calculation.
        if (StringUtils.isBlank(dataType)) {
            dataType = "String";
        }
        // Only the first matching row is fetched; it supplies entity_id and the call target for
        // the tag lookups.
        RecordSet tagValue = rs.find(Filter.equal("entity_id", entityId), 1, 0, null);
        return calculation(tagValue, expression, dataType);
    }

    @SDK.MethodService(name = "testGroovy2", description = "测试groovy触发", auth = "testGroovy2")
    public Object testGroovy2(RecordSet rs, String expression) {
        Map<String, Object> variables = new HashMap<String, Object>();
        return GroovyUtils.execute(rs, expression, variables);
    }

    /**
     * 表达式计算
     *
     * @param tagValue 测点
     * @param exp      表达式
     * @param dataType 数据类型
     */
    private Object calculation(RecordSet tagValue, String exp, String dataType) {
        Object result = null;
        if (StringUtils.isBlank(exp)) {
            return null;
        }
        // Splitting on '$' isolates placeholder bodies, e.g. "$this.p1.value$ + 1" gives "",
        // "this.p1.value" and " + 1". A string made only of '$' splits to an empty array and is
        // returned as-is.
        String[] params = exp.split("\\$");
        if (ArrayUtils.isEmpty(params)) {
            result = exp;
        } else {
            String entityId = tagValue.getStr("entity_id");
            int varIndex = 0;
            Map<String, Object> variables = new HashMap<String, Object>();
            for (String param : params) {
                // Only segments starting with model or this are placeholders; the rest is left as
                // literal expression text.
                if (param.startsWith("model") || param.startsWith("this")) {
                    String replace = "$" + param + "$";
                    // For "this" the id starts after the first dot; for "model" it starts after
                    // the second. Both "this.p1.value" and "model.m.p1.value" leave "p1.value". At
                    // least one dot must follow the id, or substring throws.
                    int index = param.indexOf(".");
                    if (param.startsWith("model")) {
                        index = param.indexOf(".", index + 1);
                    }
                    String ruleStartWithPid = param.substring(index + 1);
                    String property_id = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
                    property_id = PropertyUtil.getCustomPropertyId(tagValue, entityId, property_id);
                    // The text after the last dot ("value" above) names the tag attribute,
                    // translated through GroovyTagNameEnums.
                    String substring = ruleStartWithPid.substring((ruleStartWithPid.lastIndexOf(".") + 1));
                    Object value = null;
                    RecordSet tag = (RecordSet) tagValue.call("getTagValue", entityId, property_id);
                    // When no tag is found, the value stays null and null is still bound to the
                    // variable.
                    if (tag != null && tag.any()) {
                        String nameByTag = GroovyTagNameEnums.getTagAttrName(substring);
                        value = tag.get(nameByTag);
                    }
                    // Each placeholder takes the next key in order: the first gets varKeys[0], so
                    // the example becomes "varKeys[0] + 1".
                    exp = getBoolean(replace, exp, variables, varIndex, value);
                    varIndex++;
                }
            }
            result = GroovyUtils.execute(tagValue, exp, variables);
        }
        // 若测点值与测点属性类型不匹配，则尝试转换为测点属性类型
        result = TagValueUtil.changeNumberValue(result, dataType);
        return result;
    }

    private String getBoolean(String replace, String expression, Map<String, Object> variables, int varIndex, Object value) {
        // The number of placeholders is capped by the size of varKeys, and going past it throws
        // AppException.
        if (varIndex >= GroovyUtils.varKeys.size()) {
            throw new AppException(String.format("参数个数最多不能超过%s个", GroovyUtils.varKeys.size()));
        }
        String varKey = GroovyUtils.varKeys.get(varIndex);
        variables.put(varKey, value);
        // String.replace swaps every occurrence of the placeholder text, not just the first.
        return expression.replace(replace, varKey);
    }
}
