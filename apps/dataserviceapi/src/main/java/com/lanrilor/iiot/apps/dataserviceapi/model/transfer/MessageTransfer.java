/*
 * Turns a message template into concrete messages for IIoT entities by replacing delimited
 * variables with property values, cached entity details or mapped codes. getVariables pulls the
 * variable tokens out of the template stored in a RecordSet. getReadyDataInfo uses those tokens to
 * add empty value slots to the per-entity property maps, and transfer renders the template once
 * per entity, or once per property when a wildcard variable is present. Property variables go
 * through processProperty, which may run a matching Groovy expression line or translate the value
 * through data_binding. Single-segment variables are resolved by processEntityMsg from
 * ForwardCache.entityInfoCache, which addEntityInfoCache fills on a miss; data maps are keyed
 * entity id, then property id, then value key.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.transfer;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceapi.common.ForwardCache;
import com.lanrilor.iiot.apps.dataserviceapi.common.GroovyUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Fields are read back through RecordSet getters by column name, e.g. rs.getStr("message_format"),
 * not through these Java fields.
 */
@Model(name = "iiot_messagetransfer_api", type = Model.ModelType.Data, displayName = "消息协转模型")
public class MessageTransfer extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(MessageTransfer.class);

    @Property(displayName = "业务ID", dataType = DataType.STRING)
    private String bus_id;

    /**
     * Template text; variables are runs delimited by the first character of variable_flag, and
     * that character must occur an even number of times or getVariables throws.
     */
    @Property(displayName = "消息格式", dataType = DataType.TEXT)
    private String message_format;

    @Property(displayName = "终止符", dataType = DataType.STRING, defaultValue = "%", length = 1)
    private String terminator;

    /**
     * Only the first character is used, both for counting and for the variable regex; it is also
     * stripped from value keys.
     */
    @Property(displayName = "变量标识符", dataType = DataType.STRING, defaultValue = "$", length = 1)
    private String variable_flag;

    @Property(displayName = "键值对分隔符", dataType = DataType.STRING, defaultValue = ":", length = 1)
    private String kv_separator;

    /**
     * Keyed by the db segment of five-segment variables; each list entry is matched on its "local"
     * value and supplies its "three_part" value.
     */
    @Property(displayName = "数据关联", dataType = DataType.MAP)
    private Map<String, List<LinkedHashMap<String, String>>> data_binding;

    /**
     * Newline-separated Groovy lines; processProperty applies the first line whose text contains
     * the whole variable token.
     */
    @Property(displayName = "表达式", dataType = DataType.STRING)
    private String expression;

    @Property(displayName = "协转类型：同步或转发", dataType = DataType.STRING, defaultValue = "forward")
    @Selection(
            values = {
                    @Option(label = "转发", value = "forward"),
                    @Option(label = "同步", value = "sync")
            }
    )
    private String type;

    /**
     * Returns null for a null or empty record set or a blank template, and an empty set when the
     * flag never occurs; otherwise it returns the distinct tokens with their delimiters kept. With
     * flag $ and template "t=$a.b.c.d$ m=$mark$" the count is 4, which is even, and the result is
     * {"$a.b.c.d$", "$mark$"}.
     */
    public Set<String> getVariables(RecordSet rs) {
        if (rs != null && rs.any()) {
            String message_format = rs.getStr("message_format");
            if (StringUtils.isBlank(message_format)) {
                return null;
            }
            char variable_flag = rs.getStr("variable_flag").charAt(0);
            long count = message_format.chars().filter(ch -> ch == variable_flag).count();
            // Only the raw count is checked, so an odd count is rejected but pairing is not
            // otherwise validated.
            if (count % 2 != 0) {
                throw new IllegalArgumentException("消息格式【" + message_format + "】不正确");
            }
            if (count == 0) {
                return new HashSet<>();
            }
            Set<String> result = new HashSet<>();
            // The regex is flag, then any run of non-flag characters, then flag; each flag is
            // backslash-escaped so $ is matched literally.
            String pStr = String.format("(\\%s[^\\%s]*\\%s)", variable_flag, variable_flag, variable_flag);
            Pattern pattern = Pattern.compile(pStr);
            Matcher matcher = pattern.matcher(message_format);
            while (matcher.find()) {
                result.add(matcher.group(1));
            }
            return result;
        }
        return null;
    }

    /**
     * Returns a copy of entities whose property maps gain null slots for every value key the
     * template reads, or null when the template has no variables. Only the top-level map is new
     * and the inner maps are the caller's, so the slots also appear in entities. putIfAbsent keeps
     * existing values.
     */
    public Map<String, Map<String, Map<String, Object>>> getReadyDataInfo(RecordSet rs, Map<String, Map<String, Map<String, Object>>> entities) {
        Set<String> variables = getVariables(rs);
        if (CollectionUtils.isEmpty(variables)) {
            return null;
        }
        String variableFlag = rs.getStr("variable_flag");
        Boolean use_wildcard = false;
        // Wildcard mode is on when any variable has exactly three segments other than the
        // entity-id form: "$x.y.value$" splits into ["$x","y","value$"] and turns it on, while
        // "$x.y.entityId$" does not.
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
                // Variables containing ".entityId" are skipped, since getFromDatas answers them
                // with the entity id rather than property data.
                if (variable.contains(".entityId")) {
                    continue;
                }
                String[] splitStringArray = variable.split("\\.");
                String pid = null;
                // In wildcard mode every remaining variable, including single-segment ones, adds
                // its last segment without flags to each existing property of the entity; for
                // example, "$x.y.value$" adds "value" to all of them.
                if (use_wildcard) {
                    String value_key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                    for (String property_id : entity_Properties.keySet()) {
                        Map<String, Object> property = result.get(entity_id).computeIfAbsent(property_id, k -> new HashMap<>());
                        property.putIfAbsent(value_key, null);
                    }
                } else {
                    String value_key;
                    // Four segments take segment 2 as the property and 3 as the key; five segments
                    // keep segment 2 as the property and take the key from 4. Other lengths add
                    // nothing.
                    if (splitStringArray.length == 4) {
                        pid = splitStringArray[2];
                        value_key = splitStringArray[3].replace(variableFlag, "");
                    } else if (splitStringArray.length == 5) {
                        pid = splitStringArray[2];
                        value_key = splitStringArray[4].replace(variableFlag, "");
                    } else {
                        continue;
                    }
                    // Creates the property map if it is absent, so a property named only in the
                    // template still gets a slot.
                    Map<String, Object> property = result.get(entity_id).computeIfAbsent(pid, k -> new HashMap<>());
                    property.putIfAbsent(value_key, null);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when getVariables does, and the bare template in a one-element list when there
     * are no variables. Otherwise it returns one message per entity, or per entity property in
     * wildcard mode. Each message starts from the template, and each variable replaces all of its
     * occurrences in turn, in the set's iteration order.
     */
    public List<String> transfer(RecordSet rs, Map<String, Map<String, Map<String, Object>>> datas) {
        Set<String> variables = getVariables(rs);
        if (variables == null) {
            return null;
        }
        String variableFlag = rs.getStr("variable_flag");
        String message_format = rs.getStr("message_format");
        if (variables.isEmpty()) {
            return Collections.singletonList(message_format);
        }
        // 判断变量中是否包含通配符
        Boolean use_wildcard = false;
        for (String variable : variables) {
            String[] split = variable.split("\\.");
            if (split.length == 3 && !"entityId$".equals(split[2])) {
                use_wildcard = true;
                break;
            }
        }
        List<String> result = new ArrayList<>();
        //获取表达式 并对多个表达式进行拆分
        String expression = rs.getStr("expression");
        // With a blank expression, exps is empty, so processProperty finds no expression for any
        // variable.
        String[] exps = StringUtils.isNotBlank(expression) ? expression.split("\\n") : new String[0];
        for (Map.Entry<String, Map<String, Map<String, Object>>> data : datas.entrySet()) {
            String entity_id = data.getKey(); // 实体ID
            Map<String, Map<String, Object>> entity_Properties = data.getValue(); // 实体属性数据
            // Each property of this entity gets its own message, and three-segment variables read
            // the property being rendered.
            if (use_wildcard) {// 变量中包含通配符
                for (Map.Entry<String, Map<String, Object>> propertyEntry : entity_Properties.entrySet()) {
                    String msg = message_format;
                    for (String variable : variables) {
                        String[] splitStringArray = variable.split("\\.");
                        // A single segment such as "$mark$" names an entity detail rather than a
                        // property.
                        if (splitStringArray.length == 1) {
                            msg = processEntityMsg(rs, entity_id, variable, msg);
                            continue;
                        }

                        String db = null;
                        String key, pid;
                        // For "$x.y.value$" the key is "value" and the property comes from the
                        // current entry; four- and five-segment variables still address their own
                        // fixed property.
                        if (splitStringArray.length == 3) {// 有通配符
                            key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                            pid = propertyEntry.getKey();
                        } else if (splitStringArray.length == 4) {// attribute数据;例$_edgeServer.process_time.real.process_time$$
                            pid = splitStringArray[2];
                            key = splitStringArray[3].replace(variableFlag, "");
                        } else if (splitStringArray.length == 5) {// 实体数据; 例$工业物联网业务数据库.plc01.percentpass.real.state$$
                            pid = splitStringArray[2];
                            db = splitStringArray[3];
                            key = splitStringArray[4].replace(variableFlag, "");
                        } else {
                            continue;
                        }
                        msg = processProperty(rs, entity_id, pid, datas, db, exps, variable, key, msg, use_wildcard);
                    }
                    result.add(msg);
                }
            } else {// 变量中不含通配符
                String msg = message_format;
                for (String variable : variables) {
                    String[] splitStringArray = variable.split("\\.");
                    // Without wildcards each entity yields exactly one message.
                    if (splitStringArray.length == 1) {
                        msg = processEntityMsg(rs, entity_id, variable, msg);
                        continue;
                    }
                    String db = null;
                    String key, pid;
                    // The entity-id form maps to property and key "entityId", which getFromDatas
                    // answers with the entity id itself.
                    if (splitStringArray.length == 3 && "entityId$".equals(splitStringArray[2])) {// 实体ID
                        key = splitStringArray[splitStringArray.length - 1].replace(variableFlag, "");
                        pid = "entityId";
                    } else if (splitStringArray.length == 4) {// attribute数据;例$_edgeServer.process_time.real.process_time$$
                        pid = splitStringArray[2];
                        key = splitStringArray[3].replace(variableFlag, "");
                    } else if (splitStringArray.length == 5) {// 实体数据; 例$工业物联网业务数据库.plc01.percentpass.real.state$$
                        pid = splitStringArray[2];
                        db = splitStringArray[3];
                        key = splitStringArray[4].replace(variableFlag, "");
                    } else {
                        continue;
                    }
                    msg = processProperty(rs, entity_id, pid, datas, db, exps, variable, key, msg, use_wildcard);
                }
                result.add(msg);
            }
        }
        return result;
    }

    /**
     * 处理实体 基本信息
     */

    private synchronized String processEntityMsg(RecordSet rs, String entityId, String variable, String msg) {
        //优先缓存获取信息
        if (ForwardCache.entityInfoCache.containsKey(entityId)) {
            // A cached entry is used as is, and a missing or blank placeholder becomes an empty
            // string, removing the variable. Cache keys carry a literal "$" on each side, so
            // variables written with another flag never find a value.
            String replaceString = ForwardCache.entityInfoCache.get(entityId).get(variable);
            if (StringUtils.isBlank(replaceString)) {
                replaceString = "";
            }
            msg = msg.replace(variable, replaceString);
            return msg;
        }
        // On a miss the entity is fetched and cached first; any exception from the fetch or the
        // cache read is logged and the message comes back with this variable left in place.
        try {

            //根据实体id缓存实体基本信息
            addEntityInfoCache(rs, entityId);
            //从获取的基本信息取出对应的信息
            String replaceString = ForwardCache.entityInfoCache.get(entityId).get(variable);
            if (StringUtils.isBlank(replaceString)) {
                replaceString = "";
            }
            //进行最后的替换
            msg = msg.replace(variable, replaceString);
            return msg;
        } catch (Exception e) {
            logger.info("转发服务-->processEntityMsg获取实体信息失败：", e);
            return msg;
        }

    }

    /**
     * 根据实体id进行信息的缓存
     */
    public void addEntityInfoCache(RecordSet rs, String entityId) {
        // The caller's meta runs the queries below, while a fresh meta is installed through
        // BaseContextHandler.setMeta for their duration.
        rs.getMeta().addArgument("useDisplayForModel", true);
        Meta meta = null;
        try {
            try {
                //重新创建meta 查询基本信息
                meta = new Meta("rbac_user_superuser", new HashMap<>());
                meta.addArgument("useDisplayForModel", true);
                BaseContextHandler.setMeta(meta);
                // Searches iiot_thing_entity by id for the listed fields and uses only the first
                // row. An empty result leaves the cache untouched, so the next call for this
                // entity queries again.
                List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search",
                        Filter.equal("id", entityId), Arrays.asList("mark", "labels", "model_number", "manufactor", "group_id", "project_id", "description", "conn_account"), 1, 0, "");
                if (CollectionUtils.isEmpty(entityMapList)) {
                    logger.warn("转发服务-->processEntityMsg获取实体信息异常，");
                    return;
                }
                Map<String, Object> entityMap = entityMapList.get(0);
                //进行基本信息缓存，属性符号存缓存
                Map<String, String> cacheMap = new HashMap<>();
                // Placeholder keys are fixed "$name$" strings, and several differ from their
                // source field: $manufacturer$ reads manufactor and $label$ reads labels.
                cacheMap.put("$mark$", (String) entityMap.get("mark"));
                cacheMap.put("$label$", (String) entityMap.get("labels"));
                cacheMap.put("$model_number$", (String) entityMap.get("model_number"));
                cacheMap.put("$manufacturer$", (String) entityMap.get("manufactor"));
                // project_id may come back as a plain string or as a map whose name is used. A
                // null gives an empty string; any other type leaves $project$ out, which
                // processEntityMsg also renders as empty.
                if (entityMap.get("project_id") != null) {
                    if (entityMap.get("project_id") instanceof String) {
                        cacheMap.put("$project$", (String) entityMap.get("project_id"));
                    } else if (entityMap.get("project_id") instanceof Map) {
                        cacheMap.put("$project$", (String) ((Map) entityMap.get("project_id")).get("name"));
                    }
                } else {
                    cacheMap.put("$project$", "");
                }
                cacheMap.put("$description$", (String) entityMap.get("description"));
                cacheMap.put("$conn_account$", (String) entityMap.get("conn_account"));
                //获取分组目录并拼装字符串 以"/" 拼接

                String groupId = (String) entityMap.get("group_id");
                // group_id holds a JSON array of strings, each itself a JSON array of group ids.
                // They are flattened in order without duplicates, so
                // ["[\"g1\",\"g2\"]","[\"g2\"]"] gives g1, g2.
                List<String> groupIds = StringUtils.isBlank(groupId) ? new ArrayList<>() : JSON.parseArray(groupId, String.class);
                Set<String> groupSetIds = new LinkedHashSet<>();
                for (String id : groupIds) {
                    List<String> ids = JSON.parseArray(id, String.class);
                    groupSetIds.addAll(ids);
                }
                // Names are fetched in one search only when there are ids. Blank or missing names
                // are dropped and duplicates removed, in search-result order, before joining with
                // "/", so names "Line A" and "Cell 3" give "Line A/Cell 3".
                List<Map<String, Object>> groupMapList = groupSetIds.isEmpty() ? new ArrayList<>() : rs.getMeta().get("iiot_base_group").search(Filter.in("id", groupSetIds), Arrays.asList("name"), 0, 0, "");
                LinkedHashSet<String> groupDisplayNames = groupMapList.stream()
                        .map(map -> (String) Optional.ofNullable(map.get("name")).orElse(""))
                        .filter(str -> !str.isEmpty())
                        .collect(Collectors.toCollection(LinkedHashSet::new)); // 去重并保持顺序

                String groupDisplayName = groupDisplayNames.isEmpty() ? "" : String.join("/", groupDisplayNames);
                cacheMap.put("$group$", groupDisplayName);
                //结果存入缓存
                ForwardCache.entityInfoCache.put(entityId, cacheMap);

            } catch (Exception e) {
                // On failure nothing is cached, and the fresh meta is marked as errored before it
                // is closed.
                logger.error("转发服务-->processEntityMsg获取实体信息异常：", e);
                if (meta != null) {
                    meta.setError(true);
                }
            } finally {
                // Closing the meta and clearing the context handler run on every path, including
                // the early return after an empty search.
                if (meta != null) {
                    meta.close();
                }
                BaseContextHandler.remove();
            }
        } catch (Exception e) {
            // 关闭上下文时的异常不向外抛出
            return;
        }

    }


    /**
     * Renders one property variable. The value is the key's entry in the property map, falling
     * back to getFromDatas and then to an empty string. Without a db segment the value may be
     * rewritten by an expression line; with one it is translated through data_binding.
     */
    private String processProperty(RecordSet rs, String entity_id, String property_id,
                                   Map<String, Map<String, Map<String, Object>>> datas,
                                   String db, String[] exps, String variable, String key, String msg,
                                   boolean use_wildcard) {
        Map<String, Object> originValueMap = datas.get(entity_id).get(property_id);
        Object value = getFromDatas(datas, entity_id, property_id, key);
        if (StringUtils.isBlank(db)) {// 属性原始值模式
            // MapUtils.getString returns the default for a null map or a null value, so valueStr
            // is never null here.
            String valueStr = MapUtils.getString(originValueMap, key, Objects.toString(value, ""));
            // Matching is by substring, so the first line containing the token wins.
            String exp = Arrays.stream(exps).filter(p -> p.contains(variable)).findFirst().orElse(null);
            if (StringUtils.isNotBlank(exp)) { // 查找表达式并处理
                String exp1;
                HashMap<String, Object> bindings = new HashMap<>();
                // Numbers are pasted into the expression text, and other values are bound as
                // __value__. Value "5" with line "$a.b.c.d$ * 10" becomes "5 * 10"; value "on"
                // gives "__value__ * 10" with __value__ bound to "on".
                if (isNumeric(valueStr)) {
                    exp1 = exp.replace(variable, valueStr);
                } else {
                    exp1 = exp.replace(variable, "__value__");
                    bindings.put("__value__", valueStr);
                }
                try {
                    // Objects.toString turns a null result into "null"; on ScriptException the
                    // unevaluated value is kept.
                    valueStr = Objects.toString(GroovyUtils.execute(rs, exp1, bindings));
                } catch (ScriptException e) {
                    logger.error("脚本计算引擎报错:{}", exp1);
                }
            }
            if (use_wildcard) {
                if (isNumeric(valueStr)) {
                    msg = msg.replace(variable, valueStr);
                } else {
                    msg = msg.replace(variable, valueStr);
                }
            } else msg = msg.replace(variable, valueStr);
        } else {// 数据库实体名称模式
            String valueStr = MapUtils.getString(originValueMap, key, Objects.toString(value, ""));
            // The raw value is looked up as a "local" entry under this db, and a blank or missing
            // translation leaves the raw value in the message.
            String temp = getFromDataBinding(rs, db, valueStr);
            if (StringUtils.isBlank(temp)) { // 如果没找到对应的数据，直接使用key中的数值字段进行填充
                msg = msg.replace(variable, valueStr);
            } else {
                msg = msg.replace(variable, temp);
            }
        }
        return msg;
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric, including "1e3", "NaN" and values
     * with surrounding whitespace.
     */
    private static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str); // 尝试将字符串解析为双精度数字
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Returns the "three_part" value of the first entry under db whose "local" equals local. It
     * returns null when db is not a key, when no entry matches, or when the match is empty. With
     * binding {"dbA": [{"local":"1","three_part":"RUN"}]}, db "dbA" and local "1" give "RUN".
     */
    public String getFromDataBinding(RecordSet rs, String db, String local) {
        HashMap<String, List<LinkedHashMap<String, String>>> data_binding = (HashMap<String, List<LinkedHashMap<String, String>>>) rs.getObject("data_binding"); // 取出数据关联字段
        if (!data_binding.containsKey(db)) {
            return null; // 在数据关联字段中没有找到对应的数据库名称，直接返回
        }
        LinkedHashMap<String, String> temp = data_binding.get(db).stream().filter(p -> p.get("local").equals(local)).findFirst().orElse(null);
        if (MapUtils.isEmpty(temp)) {
            return null;
        }
        return temp.get("three_part");
    }

    /**
     * An "entityId" key or property yields the entity id itself. Otherwise it returns the nested
     * value, or null for a missing entity, property or key, or for a stored null.
     */
    private Object getFromDatas(Map<String, Map<String, Map<String, Object>>> datas, String entity_id, String property_id, String key) {
        if ("entityId".equals(key) || "entityId".equals(property_id))
            return entity_id;
        else {
            if (!datas.containsKey(entity_id)) return null;
            if (!datas.get(entity_id).containsKey(property_id)) return null;
            if (!datas.get(entity_id).get(property_id).containsKey(key)) return null;
            return datas.get(entity_id).get(property_id).get(key);
        }
    }
}
