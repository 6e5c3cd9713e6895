/*
 * Turns a message template into concrete messages for devices. The template holds tokens enclosed
 * by a one-character flag, such as $a.b.p.temp$, which are filled from per-entity property values,
 * cached entity metadata, optional script expressions and lookup tables. getVariables extracts the
 * tokens, and getReadyDataInfo uses them to pre-create empty slots in the entity/property/key map
 * so callers know which values to gather. transfer then walks that map and returns one message per
 * entity, or one per property when a three-part wildcard token is present. Single-part tokens go
 * through processEntityMsg, which fills and reads the shared ForwardCache.entityInfoCache; all
 * other tokens go through processProperty.
 */
package com.lanrilor.iiot.apps.dataservice.model.transfer;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.script.engine.ScriptManager;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data model whose records hold a template, its flag character, expression lines and lookup
 * tables; the methods receive the record set of such a record and read those settings from it
 * under the same names as the properties below.
 */
@SDK.Model(name = "iiot_messagetransfer", type = SDK.Model.ModelType.Data, displayName = "消息协转模型")
public class MessageTransfer extends com.lanrilor.snest.sdk.Model {
    private static final Logger logger = LoggerFactory.getLogger(MessageTransfer.class);

    static Property bus_id = Property.String().displayName("业务ID").isRequired();
    static Property message_format = Property.Text().displayName("消息格式");
    static Property terminator = Property.String().displayName("终止符").defaultValue("%").length(1);
    /**
     * Only the first character is used, and it both opens and closes a token, so tokens cannot
     * nest and cannot contain the flag.
     */
    static Property variable_flag = Property.String().displayName("变量标识符").defaultValue("$").length(1);
    static Property kv_separator = Property.String().displayName("键值对分隔符").defaultValue(":").length(1);
    /**
     * Expected shape, as read by getFromDataBinding: a table name maps to a list of rows, each
     * with a "local" value and its "three_part" replacement.
     */
    static Property data_binding = Property.Map().displayName("数据关联").defaultValue(new HashMap<>());
    /**
     * Holds one expression per line; processProperty uses the first line that contains a token's
     * full text.
     */
    static Property expression = Property.String().displayName("表达式");
    static Property type = Property.Enum().displayName("协转类型：同步或转发")
            .values(new LinkedHashMap<String, String>() {{
                put("forward", "转发");
                put("sync", "同步");
            }}).defaultValue("forward");

    /**
     * Returns the distinct tokens with their flags, or null when there is no record or the
     * template is blank. Example: with flag '$', "T=$a.b.temp$ at $mark$" has four flags and
     * yields {"$a.b.temp$", "$mark$"}, while a template with three flags throws
     * IllegalArgumentException.
     */
    public Set<String> getVariables(com.lanrilor.snest.engine.data.RecordSet rs) {
        if (rs == null || !rs.any()) {
            return null;
        }
        String message_format = rs.getStr("message_format");
        if (StringUtils.isBlank(message_format)) {
            return null;
        }

        char variable_flag = rs.getStr("variable_flag").charAt(0);
        long count = message_format.chars().filter(ch -> ch == variable_flag).count();
        if (count % 2 != 0) {
            throw new IllegalArgumentException("消息格式【" + message_format + "】不正确");
        }
        if (count == 0) {
            return new HashSet<>();  // variable_flag出现0次
        }
        Set<String> result = new HashSet<>();

        // Matches a flag, any run of non-flag characters, then a flag; because the flag count is
        // even, scanning left to right pairs the flags in order, so the text between two tokens is
        // never taken as a token.
        String pStr = String.format("(\\%s[^\\%s]*\\%s)", variable_flag, variable_flag, variable_flag);
        Pattern pattern = Pattern.compile(pStr);
        Matcher matcher = pattern.matcher(message_format);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * Returns null when the template has no tokens. Otherwise it returns a copy of the outer map
     * in which, for each token, the entity gets a property entry holding the token's value key
     * mapped to null where absent. Only the outer map is copied, so the entity and property maps
     * are the caller's own and the added keys also appear in entities.
     */
    public Map<String, Map<String, Map<String, Object>>> getReadyDataInfo(com.lanrilor.snest.engine.data.RecordSet rs, Map<String, Map<String, Map<String, Object>>> entities) {
        Set<String> variables = getVariables(rs);
        if (CollectionUtils.isEmpty(variables)) {
            return null;
        }
        String variableFlag = rs.getStr("variable_flag");

        // Wildcard mode is on when any token has exactly three dotted parts and the third is not
        // "entityId$". Such a token stands for the same key in every property of an entity; this
        // check spells the closing flag as '$' whatever variable_flag is.
        Boolean use_wildcard = false; //使用通配符
        for (String variable : variables) {
            String[] split = variable.split("\\.");
            if (split.length == 3 && !"entityId$".equals(split[2])) {
                use_wildcard = true;
                break;
            }
        }

        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(entities);
        for (Map.Entry<String, Map<String, Map<String, Object>>> entity : result.entrySet()) {
            String entity_id = entity.getKey();
            Map<String, Map<String, Object>> entity_Properties = entity.getValue();

            for (String variable : variables) {
                // Tokens that read the entity id need no slot, since getFromDatas answers them
                // from the entity key.
                if (variable.contains(".entityId")){
                    continue;
                }
                String[] splitStringArray = variable.split("\\.");

                String pid = null;
                if (use_wildcard) {
                    // Example: "$x.y.temp$" adds key "temp" with a null value to every property
                    // already present for the entity; properties missing from the input get
                    // nothing.
                    String value_key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                    for (String property_id : entity_Properties.keySet()) {
                        Map<String, Object> property = result.get(entity_id).computeIfAbsent(property_id, k -> new HashMap<>());
                        property.putIfAbsent(value_key, null);
                    }
                } else {
                    String value_key;
                    //兼容类似于$name.beidou.8S_Modbus_服务区.AI4$格式
                    if (splitStringArray.length == 4) {
                        pid = splitStringArray[2];
                        value_key = splitStringArray[3].replace(variableFlag, "");
                    } else if (splitStringArray.length == 5) {
                        if (!"entity".equals(splitStringArray[0].replace(variableFlag, ""))) {
                            pid = splitStringArray[2];
                            value_key = splitStringArray[4].replace(variableFlag, "");
                        } else {
                            pid = splitStringArray[3];
                            value_key = splitStringArray[4].replace(variableFlag, "");
                        }
                    } else if (!"entity".equals(splitStringArray[0].replace(variableFlag, ""))) {
                        continue;
                    } else {
                        pid = splitStringArray[splitStringArray.length - 2];
                        value_key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                    }

                    // computeIfAbsent creates the property map when the entity lacks it, and
                    // putIfAbsent keeps any value the caller already supplied.
                    Map<String, Object> property = result.get(entity_id).computeIfAbsent(pid, k -> new HashMap<>());
                    property.putIfAbsent(value_key, null);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when getVariables does, and the bare template when it has no tokens. Otherwise
     * it returns one filled message per entity of datas, or one per property entry in wildcard
     * mode, in the iteration order of datas.
     */
    public List<String> transfer(com.lanrilor.snest.engine.data.RecordSet rs, Map<String, Map<String, Map<String, Object>>> datas) {
        Set<String> variables = getVariables(rs);
        if (variables == null) {
            return null;
        }
        String variableFlag = rs.getStr("variable_flag");

        String message_format = rs.getStr("message_format");
        if (variables.isEmpty()) { //消息中不存在变量
            return Collections.singletonList(message_format);
        }

        Boolean use_wildcard = false; //使用通配符
        for (String variable : variables) {
            String[] split = variable.split("\\.");
            if (split.length == 3 && !"entityId$".equals(split[2])) {
                use_wildcard = true;
                break;
            }
        }

        List<String> result = new ArrayList<>();
        String expression = rs.getStr("expression");
        // Each line of the expression field is a separate candidate; a blank field gives no
        // expressions.
        String[] exps = StringUtils.isNotBlank(expression) ? expression.split("\\n") : new String[0];
        for (Map.Entry<String, Map<String, Map<String, Object>>> data : datas.entrySet()) {
            String entity_id = data.getKey();
            Map<String, Map<String, Object>> entity_Properties = data.getValue();

            // Example: with token "$x.y.temp$" and entity E1 holding p1 {temp=25} and p2
            // {temp=hot}, two messages are built, one containing 25 and one containing hot in
            // double quotes.
            if (use_wildcard) { //使用通配符
                for (Map.Entry<String, Map<String, Object>> propertyEntry : entity_Properties.entrySet()) {
                    String msg = message_format;
                    // now() is filled with the local time as yyyy/MM/dd HH:mm:ss once per message,
                    // before any token is replaced.
                    if (msg.contains("now()")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        msg = msg.replace("now()", sdf.format(new Date()));
                    }
                    for (String variable : variables) {
                        String[] splitStringArray = variable.split("\\.");

                        // A single-part token such as "$mark$" is entity metadata rather than a
                        // property value.
                        if (splitStringArray.length == 1) {
                            msg = processEntityMsg(rs, entity_id, variable, msg);
                            continue;
                        }

                        String db = null, key, pid = null;
                        if (splitStringArray.length == 3) {
                            key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                            // Here the three-part token is bound to the property currently being
                            // emitted, which is what yields one message per property.
                            pid = propertyEntry.getKey();
                        } else if (splitStringArray.length == 4) {
                            pid = splitStringArray[2];
                            key = splitStringArray[3].replace(variableFlag, "");
                        } else if (splitStringArray.length == 5) {
                            // As in getReadyDataInfo, the leading flag is removed from the first
                            // part before it is compared with "entity".
                            if (!"entity".equals(splitStringArray[0].replace(variableFlag, ""))) {
                                pid = splitStringArray[2];
                                db = splitStringArray[3];
                                key = splitStringArray[4].replace(variableFlag, "");
                            } else {
                                pid = splitStringArray[3];
                                key = splitStringArray[4].replace(variableFlag, "");
                            }
                        } else if (!"entity".equals(splitStringArray[0].replace(variableFlag, ""))) {
                            continue;
                        } else {
                            pid = splitStringArray[splitStringArray.length - 2];
                            key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                        }

                        msg = processProperty(rs, entity_id, pid, datas, db, exps, variable, key, msg, use_wildcard);
                    }
                    result.add(msg);
                }
            } else {
                String msg = message_format;
                if (msg.contains("now()")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    msg = msg.replace("now()", sdf.format(new Date()));
                }
                for (String variable : variables) {
                    String[] splitStringArray = variable.split("\\.");

                    if (splitStringArray.length == 1) {
                        msg = processEntityMsg(rs, entity_id, variable, msg);
                        continue;
                    }

                    String db = null, key, pid = null;
                    if (splitStringArray.length == 3) {
                        key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                        // Outside wildcard mode a three-part token can only end in "entityId$", so
                        // pid "entityId" makes getFromDatas return the entity key.
                        pid = "entityId";
                    } else if (splitStringArray.length == 4) {
                        pid = splitStringArray[2];
                        key = splitStringArray[3].replace(variableFlag, "");
                    } else if (splitStringArray.length == 5) {
                        if (!"entity".equals(splitStringArray[0].replace(variableFlag, ""))) {
                            pid = splitStringArray[2];
                            // The fourth part names a data_binding table, so processProperty maps
                            // the raw value through it instead of applying expressions.
                            db = splitStringArray[3];
                            key = splitStringArray[4].replace(variableFlag, "");
                        } else {
                            pid = splitStringArray[3];
                            key = splitStringArray[4].replace(variableFlag, "");
                        }
                    } else if (!"entity".equals(splitStringArray[0].replace(variableFlag, ""))) {
                        continue;
                    } else {
                        pid = splitStringArray[splitStringArray.length - 2];
                        key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                    }
                    msg = processProperty(rs, entity_id, pid, datas, db, exps, variable, key, msg, use_wildcard);
                }
                result.add(msg);
            }
        }
        return result;
    }

    /**
     * Replaces one metadata token with the entity's cached value, loading the cache on first use;
     * blank or missing values become an empty string. Any failure while loading is logged and
     * leaves msg unchanged. This includes the case where no entity is found: no cache entry is
     * made, so the lookup throws.
     */
    public synchronized String processEntityMsg(com.lanrilor.snest.engine.data.RecordSet rs, String entityId, String variable, String msg) {
        if (ForwardCache.entityInfoCache.containsKey(entityId)) {
            // Cache keys are written with '$' as the flag, so a token matches only when
            // variable_flag is '$'; tokens that match no key are blanked.
            String replaceString = ForwardCache.entityInfoCache.get(entityId).get(variable);
            if (StringUtils.isBlank(replaceString)) {
                replaceString = "";
            }
            msg = msg.replace(variable, replaceString);
            return msg;
        }
        try {
            addEntityInfoCache(rs, entityId);
            String replaceString = ForwardCache.entityInfoCache.get(entityId).get(variable);
            if (StringUtils.isBlank(replaceString)) {
                replaceString = "";
            }
            msg = msg.replace(variable, replaceString);
        } catch (Exception e) {
            logger.info("转发服务-->processEntityMsg获取实体信息失败：{}", e.getMessage());
        }
        return msg;
    }

    /**
     * Looks up one entity by id and stores its descriptive fields under their template tokens in
     * ForwardCache.entityInfoCache. When the search returns nothing it only logs a warning, so no
     * entry is stored and the next call searches again.
     */
    public void  addEntityInfoCache(com.lanrilor.snest.engine.data.RecordSet rs, String entityId) {
        rs.getMeta().addArgument("useDisplayForModel", true);
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_entity").call("search",
                Filter.equal("id", entityId),
                Arrays.asList("mark", "labels", "model_number", "manufactor", "group_id", "project_id", "description", "conn_account"),
                1,
                0,
                "");
        if(CollectionUtils.isEmpty(entityMapList)) {
            logger.warn("转发服务-->processEntityMsg获取实体信息异常，");
            return;
        }
        Map<String, Object> entityMap = entityMapList.get(0);
        Map<String, String> cacheMap = new HashMap<>();
        cacheMap.put("$mark$", (String) entityMap.get("mark"));
        cacheMap.put("$entity_label$", (String) entityMap.get("labels"));
        cacheMap.put("$model_number$", (String) entityMap.get("model_number"));
        cacheMap.put("$manufacturer$", (String) entityMap.get("manufactor"));
        // project_id is read as a map and its "name" is cached; a null project_id throws
        // NullPointerException, which processEntityMsg catches.
        cacheMap.put("$project$", (String) ((Map) entityMap.get("project_id")).get("name"));
        cacheMap.put("$description$", (String) entityMap.get("description"));
        cacheMap.put("$conn_account$", (String) entityMap.get("conn_account"));

        // group_id is a JSON array whose elements are themselves JSON array strings. They are
        // flattened into an ordered set, so ["[\"g1\",\"g2\"]","[\"g2\",\"g3\"]"] gives g1, g2,
        // g3.
        String groupId = (String) entityMap.get("group_id");
        List<String> groupIds = StringUtils.isBlank(groupId) ? new ArrayList<>() : JSON.parseArray(groupId, String.class);
        Set<String> groupSetIds = new LinkedHashSet<>();
        for (String id : groupIds) {
            List<String> ids = JSON.parseArray(id, String.class);
            groupSetIds.addAll(ids);
        }

        List<Map<String, Object>> groupMapList = groupSetIds.isEmpty() ? new ArrayList<>() : rs.getMeta().get("iiot_base_group").search(Filter.in("id", groupSetIds), Arrays.asList("name"), 0, 0, "");
        // Missing or empty names are dropped and repeats collapsed; the rest are joined in result
        // order with '/', e.g. "Plant/Line A", or give "" when none remain.
        LinkedHashSet<String> groupDisplayNames = groupMapList.stream()
                .map(map -> (String) Optional.ofNullable(map.get("name")).orElse(""))
                .filter(str -> !str.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        String groupDisplayName = groupDisplayNames.isEmpty() ? "" : String.join("/", groupDisplayNames);
        cacheMap.put("$group$", groupDisplayName);
        ForwardCache.entityInfoCache.put(entityId, cacheMap);
    }

    /**
     * Fills one property token. Without a table, the raw value is taken from the property map,
     * falling back to getFromDatas and then to "". It is then passed through the first expression
     * line naming the token and, in wildcard mode, quoted unless numeric. With a table, the raw
     * value is swapped for the table's match, or kept when there is none; expressions and quoting
     * do not apply there.
     */
    private String processProperty(com.lanrilor.snest.engine.data.RecordSet rs, String entity_id, String property_id,
                                   Map<String, Map<String, Map<String, Object>>> datas, String db, String[] exps, String variable, String key, String msg, boolean use_wildcard) {
        Map<String, Object> originValueMap = datas.get(entity_id).get(property_id);
        Object value = getFromDatas(datas, entity_id, property_id, key);
        if (StringUtils.isBlank(db)) {
            // A key present with a null value also falls back, so such a property is written as
            // the empty string, or as the entity id for entityId tokens.
            String valueStr = MapUtils.getString(originValueMap, key, Objects.toString(value, ""));
            String exp = Arrays.stream(exps).filter(p -> p.contains(variable)).findFirst().orElse(null);
            if (StringUtils.isNotBlank(exp)) {
                String exp1;
                HashMap<String, Object> bindings = new HashMap<>();
                // Numbers are inlined into the script text; anything else is passed as the binding
                // __value__ instead of being pasted into the code. Example: line "$a.b.p.t$ * 10"
                // becomes "25 * 10" for value 25 and "__value__ * 10" for value hot.
                if (isNumeric(valueStr)) {
                    exp1 = exp.replace(variable, valueStr);
                } else {
                    exp1 = exp.replace(variable, "__value__");
                    bindings.put("__value__", valueStr);
                }
                // A new script engine is started for each evaluation and stopped in finally even
                // when execution fails. On a ScriptException valueStr keeps the raw value, and a
                // null result becomes the text "null".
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
            if (use_wildcard) {
                if (isNumeric(valueStr)) {
                    msg = msg.replace(variable, valueStr);
                } else {
                    // In wildcard mode non-numeric values, including the empty string, are wrapped
                    // in double quotes.
                    valueStr = String.format("\"%s\"", valueStr);
                    msg = msg.replace(variable, valueStr);
                }
            } else {
                msg = msg.replace(variable, valueStr);
            }
        } else {
            String valueStr = MapUtils.getString(originValueMap, key, Objects.toString(value, ""));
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
     * Anything Double.parseDouble accepts counts as numeric, including surrounding spaces,
     * exponents, "NaN" and "Infinity"; "" gives false.
     */
    private static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the "three_part" of the first row in table db whose "local" equals local. It returns
     * null when db is blank, the table is absent or no row matches. Example: table status with row
     * {local=1, three_part=ON} turns value "1" into "ON".
     */
    public String getFromDataBinding(com.lanrilor.snest.engine.data.RecordSet rs, String db, String local) {
        if (StringUtils.isBlank(db)) {
            return null;
        }
        HashMap<String, List<LinkedHashMap<String, String>>> data_binding = (HashMap<String, List<LinkedHashMap<String, String>>>) rs.getObject("data_binding");
        if (!data_binding.containsKey(db)) {
            return null;
        }
        LinkedHashMap<String, String> temp = data_binding.get(db).stream().filter(p -> p.get("local").equals(local)).findFirst().orElse(null);
        if (MapUtils.isEmpty(temp)) {
            return null;
        }
        return temp.get("three_part");
    }

    /**
     * Returns the entity id whenever the key or property is entityId, otherwise the value at
     * datas[entity][property][key], or null when any level is missing.
     */
    private Object getFromDatas(Map<String, Map<String, Map<String, Object>>> datas, String entity_id, String property_id, String key) {
        if ("entityId".equals(key) || "entityId".equals(property_id)) {
            return entity_id;
        }

        if (!datas.containsKey(entity_id)) {
            return null;
        }

        if (!datas.get(entity_id).containsKey(property_id)) {
            return null;
        }

        if (!datas.get(entity_id).get(property_id).containsKey(key)) {
            return null;
        }
        return datas.get(entity_id).get(property_id).get(key);
    }

}
