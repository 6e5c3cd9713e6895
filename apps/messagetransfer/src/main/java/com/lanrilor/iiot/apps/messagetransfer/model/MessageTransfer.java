/*
 * Declares a data model whose records hold a message template and the settings used to fill it,
 * and turns entity property data into outgoing message strings. getVariables pulls placeholder
 * tokens out of the template, each wrapped in the record's variable flag character.
 * getReadyDataInfo uses those tokens to pre-create empty property and key slots for each entity,
 * and transfer replaces each token with a value from the entity data. processProperty does the
 * work for one token: it looks the value up through getFromDatas, may run a matching expression
 * line through a script engine, and may translate the value through the data_binding table.
 */
package com.lanrilor.iiot.apps.messagetransfer.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.script.engine.ScriptManager;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 消息协转模型
 */
@SDK.Model(name = "iiot_messagetransfer_model", type = SDK.Model.ModelType.Data, displayName = "消息协转模型")
public class MessageTransfer extends Model {

    private final static Logger logger = LoggerFactory.getLogger(MessageTransfer.class);

    static Property bus_id = ((StringProperty) (Object) Property.String().displayName("业务ID")).isRequired();

    /**
     * Template containing placeholders such as $a.b.temp.value$, with the flag character around
     * each token. Four-segment tokens name a property and a key, five-segment tokens add a
     * data_binding name before the key, and a last segment starting with # marks a wildcard.
     */
    static Property message_format = Property.Text().displayName("消息格式");

    static Property terminator = ((StringProperty) (Object) ((StringProperty) (Object) Property.String().displayName("终止符")).defaultValue("%")).length(1);

    /**
     * Only its first character is read, and it both opens and closes each placeholder, so the
     * template must contain it an even number of times.
     */
    static Property variable_flag = ((StringProperty) (Object) ((StringProperty) (Object) Property.String().displayName("变量标识符")).defaultValue("$")).length(1);

    static Property kv_separator = ((StringProperty) (Object) ((StringProperty) (Object) Property.String().displayName("键值对分隔符")).defaultValue(":")).length(1);

    /**
     * Map<String, List<Map<String, String>>>
     * 中间key:对应的3方值，Map<String,String>的key值为 three_part（3方Key）和 local（本地Key）
     */
    static Property data_binding = Property.Map().displayName("数据关联").defaultValue(new HashMap<String, List<Map<String, String>>>());

    /**
     * Newline-separated expressions; for each token, the first line containing that token's full
     * text, flags included, is the one applied.
     */
    static Property expression = Property.String().displayName("表达式");

    /**
     * Stored under the keys forward and sync, defaulting to forward.
     */
    static Property type = ((EnumProperty) (Object) Property.Enum().displayName("协转类型：同步或转发")).values(new LinkedHashMap<String, String>() {{
        put("forward", "转发");
        put("sync", "同步");
    }}).defaultValue("forward");

    /**
     * Returns null when the record set is null or empty or the template is blank, and an empty set
     * when the template has no flag characters. Otherwise it returns the distinct tokens with
     * their flags included. Duplicate tokens collapse into one entry, and the HashSet does not
     * keep template order.
     */
    public Set<String> getVariables(RecordSet rs) {
        if (rs == null || !rs.any()) return null;

        String message_format = rs.getStr("message_format");
        if (StringUtils.isBlank(message_format)) return null;

        // Expects a non-empty flag setting; any characters after the first are ignored.
        char variable_flag = rs.getStr("variable_flag").charAt(0);

        long count = message_format.chars().filter(ch -> ch == variable_flag).count();
        // An odd count means an unclosed placeholder, e.g. "$a.b.p.v" with a single flag, and is
        // rejected before any matching.
        if (count % 2 != 0) {
            throw new IllegalArgumentException("消息格式【" + message_format + "】不正确");
        } else if (count == 0) {
            return new HashSet<>();
        }

        Set<String> result = new HashSet<>();
        // With flag $ this builds (\$[^\$]*\$): a flag, a run of non-flag characters, then a flag.
        // Escaping keeps a flag such as $ literal. For {"t":$a.b.temp.value$} the match is
        // "$a.b.temp.value$".
        String pStr = String.format("(\\%s[^\\%s]*\\%s)", variable_flag, variable_flag, variable_flag);
        Pattern pattern = Pattern.compile(pStr);
        Matcher matcher = pattern.matcher(message_format);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * Returns null when there are no tokens. Otherwise it returns a map keyed like entities in
     * which every key a token refers to exists, added as null when missing; values already present
     * are kept by putIfAbsent.
     */
    public Map<String, Map<String, Map<String, Object>>> getReadyDataInfo(RecordSet rs, Map<String, Map<String, Map<String, Object>>> entities) {
        // 获取格式中的变量（分解后）
        Set<String> variables = getVariables(rs);
        if (CollectionUtils.isEmpty(variables)) return null;
        String variableFlag = rs.getStr("variable_flag");

        // Only the outer map is copied, and the inner maps still belong to the caller, so the
        // slots added below also appear in entities.
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(entities);

        for (Map.Entry<String, Map<String, Map<String, Object>>> entity : result.entrySet()) {
            String entity_id = entity.getKey();
            Map<String, Map<String, Object>> entity_Properties = entity.getValue();

            // Tokens containing ._entityId are skipped, because getFromDatas supplies the entity
            // key for that key name when the message is filled.
            for (String variable : variables) {
                // 过滤节点ID （variable包含._entityId不处理）
                if (variable.contains("._entityId")) continue;

                String[] temps = variable.split("\\."); // 去.分割
                String pid = null;

                // Wildcard token: the last segment, e.g. "#value$" in "$a.b.#value$", becomes key
                // "value" and is added to every property the entity already has, whatever the
                // earlier segments say.
                if (temps[temps.length - 1].startsWith("#")) {
                    // 表名通配符处理
                    String v = temps[temps.length - 1].replace("#", "").replace(variableFlag, "");

                    for (String property_id : entity_Properties.keySet()) {
                        Map<String, Object> property = result.get(entity_id).computeIfAbsent(property_id, k -> new HashMap<>());
                        property.putIfAbsent(v, null);
                    }
                } else {
                    String v;
                    // "$a.b.temp.value$" splits into four parts, giving property "temp" and key
                    // "value" once the trailing flag is stripped. "$a.b.temp.db1.value$" gives the
                    // same property and key, and its binding name is not needed here. Any other
                    // segment count throws.
                    if (temps.length == 4) {
                        // 解析：第3段为属性ID，第4段为属性值
                        pid = temps[2];
                        v = temps[3].replace(variableFlag, "");
                    } else if (temps.length == 5) {
                        // 解析：第3段为属性ID，第4段为数据关联，第5段为属性值
                        pid = temps[2];
                        v = temps[4].replace(variableFlag, "");
                    } else {
                        throw new IllegalArgumentException("消息格式【" + variable + "】不正确");
                    }

                    // A property with no data yet gets a new map holding only this key, set to
                    // null.
                    Map<String, Object> property = result.get(entity_id).computeIfAbsent(pid, k -> new HashMap<>());
                    property.putIfAbsent(v, null);
                }
            }
        }

        return result;
    }

    /**
     * Returns null when there is no template, and the bare template once when it has no tokens.
     * Otherwise it returns one filled message per entity, or one per property of each entity in
     * wildcard mode. Each message starts from the full template, and each token is substituted in
     * turn.
     */
    public List<String> transfer(RecordSet rs, Map<String, Map<String, Map<String, Object>>> datas) {
        Set<String> variables = getVariables(rs); // 获取格式中的变量
        if (variables == null) return null; // 未配置转发格式
        String variableFlag = rs.getStr("variable_flag");

        String message_format = rs.getStr("message_format");

        if (variables.size() == 0) return Collections.singletonList(message_format);

        List<String> result = new ArrayList<>();

        String expression = rs.getStr("expression");
        // Split on line feeds only; with no expression setting the array is empty and no script
        // runs.
        String[] exps = (StringUtils.isNotBlank(expression)) ? expression.split("\\n") : new String[0];

        for (Map.Entry<String, Map<String, Map<String, Object>>> data : datas.entrySet()) {
            String entity_id = data.getKey();
            Map<String, Map<String, Object>> entity_Properties = data.getValue();

            Boolean use_wildcard = false; // 是否使用了通配符
            // A '#' in any token switches every token, including plain ones, to wildcard handling.
            if (variables.stream().anyMatch(u -> u.contains("#"))) use_wildcard = true;

            // Wildcard mode builds one message per property of the entity, and every token reads
            // its key from that property. A template with $a.b.#value$ and $a.b.#_entityId$
            // therefore yields one line per property, each showing that property's value and the
            // entity key.
            if (use_wildcard) {
                // 使用了表名通配符处理
                for (Map.Entry<String, Map<String, Object>> propertyEntry : entity_Properties.entrySet()) {
                    String msg = message_format;
                    for (String variable : variables) {
                        String[] vs = variable.split("\\.");

                        // db stays null here, so wildcard tokens never go through data_binding.
                        String db = null;

                        String key = vs[vs.length - 1].replace("#", "").replace(variableFlag, "");

                        msg = processProperty(rs, entity_id, propertyEntry.getKey(), datas, db, exps, variable, key, msg);
                    }
                    result.add(msg);
                }
            } else {
                String msg = message_format;
                for (String variable : variables) {
                    String[] vs = variable.split("\\.");

                    String pid, db = null, key;

                    // Same segment rules as getReadyDataInfo, except that a five-segment token
                    // keeps its fourth segment as the data_binding name.
                    switch (vs.length) {
                        case 4:
                            pid = vs[2];
                            key = vs[3].replace(variableFlag, "");
                            break;
                        case 5:
                            pid = vs[2];
                            db = vs[3];
                            key = vs[4].replace(variableFlag, "");
                            break;
                        default:
                            throw new IllegalArgumentException("消息格式【" + message_format + "】不正确");
                    }

                    msg = processProperty(rs, entity_id, pid, datas, db, exps, variable, key, msg);
                }
                result.add(msg);
            }
        }

        return result;
    }

    /**
     * Replaces every occurrence of one token in msg and returns the new string. Without a binding
     * name, the value may first pass through an expression, then goes in as is, or quoted for
     * #value tokens. With a binding name, the value is swapped for its data_binding match when one
     * exists. A missing value becomes the empty string.
     */
    private String processProperty(RecordSet rs, String entity_id, String property_id, Map<String, Map<String, Map<String, Object>>> datas,
                                   String db, String[] exps, String variable, String key, String msg) {
        Map<String, Object> originValueMap = datas.get(entity_id).get(property_id);
        Object value = getFromDatas(datas, entity_id, property_id, key);

        if (StringUtils.isBlank(db)) {
            // Falls back to the getFromDatas result, or "" when that is null; for key _entityId
            // the property map normally lacks the key, so the entity key is used.
            String valueStr = MapUtils.getString(originValueMap, key, Objects.toString(value, ""));

            // 只处理数据本身的值
            String exp = Arrays.stream(exps).filter(p -> p.contains(variable)).findFirst().orElse(null);
            // A numeric value is pasted into the expression, so "$a.b.temp.value$ * 10" with 2.5
            // becomes "2.5 * 10". Other text is passed as the script variable __value__ rather
            // than spliced into the expression text.
            if (StringUtils.isNotBlank(exp)) {
                String exp1;
                HashMap<String, Object> bindings = new HashMap<>();
                if (isNumeric(valueStr)) {
                    exp1 = exp.replace(variable, valueStr); // 属性值
                } else {
                    exp1 = exp.replace(variable, "__value__");
                    bindings.put("__value__", valueStr);
                }
                // A new engine is started and stopped around each evaluation. On a script error
                // the expression is logged and the unconverted value is kept; a null script result
                // becomes the text "null".
                ScriptManager scriptManager = new ScriptManager();
                scriptManager.start();
                try {
                    valueStr = Objects.toString(scriptManager.execute(exp1, bindings));
                } catch (ScriptException e) {
                    logger.error("脚本计算引擎报错:{}", exp1);
                } finally {
                    scriptManager.stop();
                }
            }
            // Tokens containing #value are written as JSON-style values: numbers go in bare, and
            // anything else is wrapped in double quotes, so 3 stays 3 and ON becomes "ON".
            if (variable.contains("#value")) {
                if (isNumeric(valueStr)) {
                    msg = msg.replace(variable, valueStr);
                } else {
                    valueStr = String.format("\"%s\"", valueStr);
                    msg = msg.replace(variable, valueStr);
                }
            } else {
                msg = msg.replace(variable, valueStr);
            }
        } else {
            String valueStr = MapUtils.getString(originValueMap, key, Objects.toString(value, ""));
            // No expression is applied on this path; the raw value is looked up in the binding
            // table and kept when no entry matches.
            String temp = getFromDataBinding(rs, db, valueStr);
            if (StringUtils.isBlank(temp)) {
                msg = msg.replace(variable, valueStr);
            } else {
                msg = msg.replace(variable, temp);
            }
        }
        return msg;
    }

    /**
     * Accepts anything Double.parseDouble accepts, including 1e3, NaN, Infinity and text with
     * surrounding whitespace.
     */
    private static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            // 如果无法解析为数字，则返回 false
            return false;
        }
    }

    /**
     * Returns the three_part value of the first entry under db whose local value equals local, or
     * null when db is absent or no entry matches. Example:
     * {"db1":[{"local":"1","three_part":"ON"}]} maps "1" under db1 to "ON".
     */
    public String getFromDataBinding(RecordSet rs, String db, String local) {
        HashMap<String, List<LinkedHashMap<String, String>>> data_binding = (HashMap) rs.getObject("data_binding");
        if (!data_binding.containsKey(db)) return null;

        LinkedHashMap<String, String> temp = data_binding.get(db).stream().filter(p -> p.get("local").equals(local)).findFirst().orElse(null);
        if (MapUtils.isEmpty(temp)) return null;

        return temp.get("three_part");
    }

    /**
     * The key _entityId returns the entity key before any map lookup. Otherwise each level is
     * checked and null is returned at the first missing one, so a stored null and a missing key
     * look the same.
     */
    private Object getFromDatas(Map<String, Map<String, Map<String, Object>>> datas, String entity_id, String property_id, String key) {
        if ("_entityId".equals(key)) return entity_id; // 获取实体ID

        if (!datas.containsKey(entity_id)) return null;
        if (!datas.get(entity_id).containsKey(property_id)) return null;
        if (!datas.get(entity_id).get(property_id).containsKey(key)) return null;

        return datas.get(entity_id).get(property_id).get(key);
    }

}
