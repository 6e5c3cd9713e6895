/*
 * Abstract message template model that lets callers search, count, create and update templates of
 * all channel types through one model name. When called on the abstract model itself, search fans
 * out to each child model listed in the iiot_messagepush_type records of type template, merges the
 * rows, sorts them by update_date and pages in memory. Create and update pick the child model by
 * type_key and reject duplicate names. Calls on a concrete child model go to the inherited
 * implementation instead. It also fills #key# placeholders in messages and builds the quick-insert
 * variable tree from the alarm and monitor metric enums.
 */
package com.lanrilor.iiot.apps.messagepush.model.template;

import com.lanrilor.iiot.apps.messagepush.common.enums.AlarmTemplateEnum;
import com.lanrilor.iiot.apps.messagepush.common.enums.MonitorMetricsEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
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
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_messagepush_template", displayName = "消息模板模型", isAutoLog = Bool.True, isAbstract = Bool.True)
public class PushAbstractTemplate extends Model {

    /**
     * Names may contain only CJK ideographs in U+4E00 to U+9FA5, ASCII letters, digits and
     * underscores, up to 128 characters.
     */
    static Property name = Property.String().displayName("模板名称").length(128).validationType("^[\u4E00-\u9FA5a-zA-Z0-9_]+$").isRequired();
    /**
     * Enable flag held as the string "1" (enabled) or "0" (disabled); new templates default to
     * enabled.
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(
            new HashMap<String, String>() {
                {
                    put("1", "启用");
                    put("0", "停用");
                }
            }
    ).defaultValue("1");
    static Property content = Property.String().length(2000).displayName("模板内容").isRequired();

    static Property desc = Property.String().length(500).displayName("描述");
    /**
     * Required here yet marked isStore False; the email, enterprise WeChat and webhook models give
     * it a default, and create and update use it to choose the child model.
     */
    static Property type_key = Property.String().isStore(Bool.False).displayName("模板类型key").isRequired();
    static Property type_value = Property.String().isStore(Bool.False).displayName("模板类型名称");

    public void getProgramConfig(RecordSet rs) {

    }

    /**
     * 获取全部模板类型
     */
    @SDK.MethodService(description = "获取所有子模型的类型信息")
    public List<Map<String, Object>> get_template_types(RecordSet rs) {
        // Reads up to 1000 type rows, with every field, whose type is template; callers use each
        // row's type_key, type_value and model_name to reach a child model.
        return rs.getMeta().get("iiot_messagepush_type").search(Filter.equal("type", "template"), Collections.singletonList("*"), 1000, 0, "");
    }

    /**
     * Requires a non-empty property list; update_date is added to the requested properties because
     * the merged result is sorted on it.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (CollectionUtils.isEmpty(properties)) {
            throw new AppException("属性列表不能为空");
        }

        List<String> final_properties = new ArrayList<>();
        final_properties.addAll(properties);
        if (!final_properties.contains("update_date")) {
            final_properties.add("update_date");
        }
        // Only the abstract model takes this branch; paging is applied here in memory over the
        // rows of all children, not by the child searches.
        if (rs.getModel().getName().equals("iiot_messagepush_template")) {

            int startIndex = offset;
            int endIndex = offset + limit;
            // A limit of 0 with offset 0 means up to 1000 rows, and count passes exactly that, so
            // endIndex becomes 1000; with offset 20 and limit 10 the window is rows 20 to 29.
            endIndex = endIndex == 0 ? 1000 : endIndex;

            List<Map<String, Object>> template_types = get_template_types(rs);

            List<String> in_types = new ArrayList<>();

            Filter template_filter = new Filter();

            // type_key conditions are lifted out because they select child models rather than
            // rows; every other top-level condition is ANDed into template_filter, and elements
            // that are not FilterOp are skipped.
            if (filter != null)
                for (Object filterOp : filter) {
                    if (!(filterOp instanceof Filter.FilterOp))
                        continue;

                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    Object value = child.getValue();
                    String op = child.getOp();

                    if (field.equals("type_key") && "in".equals(op)) {
                        // An in clause must carry a list of strings and an = clause a single
                        // string, or these casts fail.
                        in_types.addAll((List<String>) value);
                        continue;
                    }

                    if (field.equals("type_key") && "=".equals(op)) {
                        in_types.add((String) value);
                        continue;
                    }

                    template_filter.and(Filter.where(field, op, value));

                }


            List<Map<String, Object>> searchResult = new ArrayList<>();


            for (Map<String, Object> stringObjectMap : template_types) {

                // The meta arguments get useDisplayForModel set to true before each child search.
                Map<String, Object> arguments = rs.getMeta().getArguments();
                arguments.put("useDisplayForModel", true);
                rs.getMeta().setArguments(arguments);

                String typeKey = (String) stringObjectMap.get("type_key");
                String model_name = (String) stringObjectMap.get("model_name");


                // A type is skipped when type_key conditions exist and do not name it, when it has
                // no model_name, or when that model cannot be resolved; with no type_key condition
                // every resolvable type is searched.
                if ((in_types.size() > 0 && !in_types.stream().anyMatch(u -> u.equals(typeKey))) || StringUtils.isBlank(model_name) || rs.getMeta().get(model_name).getModel() == null) {
                    continue;
                }


                // Each child is searched with the shared filter and properties, limit 0, offset 0
                // and no order; a null or empty result adds nothing.
                List<Map<String, Object>> search = rs.getMeta().get(model_name).search(template_filter, final_properties, 0, 0, "");

                if (Objects.isNull(search) || search.isEmpty())
                    continue;

                // type_key and type_value come from the type row and are filled in only when
                // requested directly or through *, while model_name is always added so callers can
                // tell which child a row came from.
                if (final_properties.stream().anyMatch(u -> "type_key".equals(u) || "*".equals(u))) {
                    search.forEach(u -> {
                        u.put("type_key", stringObjectMap.get("type_key"));
                    });
                }
                if (final_properties.stream().anyMatch(u -> "type_value".equals(u) || "*".equals(u))) {
                    search.forEach(u -> {
                        u.put("type_value", stringObjectMap.get("type_value"));
                    });
                }
                search.forEach(u -> {
                    u.put("model_name", model_name);
                });

                searchResult.addAll(search);

            }


            // An offset at or past the merged size returns an empty list instead of reaching
            // subList.
            if (startIndex < searchResult.size()) {
                // 根据更新时间降序排序
                List<Map<String, Object>> sortedResult = searchResult
                        .stream().sorted((map1, map2) -> {
                            // 从 Map 中获取日期
                            String date1 = (String) map1.get("update_date");
                            String date2 = (String) map2.get("update_date");
                            // Comparing date2 to date1 as strings puts the newest first for date
                            // text that sorts lexicographically.
                            return date2.compareTo(date1);
                        })
                        .collect(Collectors.toList());
                return sortedResult.subList(startIndex, Math.min(endIndex, searchResult.size()));
            } else {
                return new ArrayList<>();
            }


        } else {
            // Concrete child models keep the inherited search, with update_date added to the
            // properties.
            return (List<Map<String, Object>>) rs.callSuper(PushAbstractTemplate.class, "search", filter, final_properties, limit, offset, order);
        }
    }


    /**
     * Counts by running the search above with only update_date, limit 0 and offset 0, so on the
     * abstract model the count is capped at 1000 rows.
     */
    public long count(RecordSet rs, Filter filter) {
        List<Map<String, Object>> list = search(rs, filter, Arrays.asList("update_date"), 0, 0, "");
        return list.stream().count();
    }


    /**
     * On the abstract model only the first entry of valuesList is created; it must carry a
     * non-blank type_key, and its name must not match an existing record.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (rs.getModel().getName().equals("iiot_messagepush_template")) {
            Map<String, Object> createMap = valuesList.get(0);
            String typeKey = (String) createMap.get("type_key");
            String templateName = (String) createMap.get("name");

            if (StringUtils.isBlank(typeKey)) {
                throw new AppException("type_key不能为空");
            }

            // 检测模板名称是否存在
            List<Map<String, Object>> checkExistsList = rs.search(Filter.equal("name", templateName), Arrays.asList("id"), 1, 0, "");
            if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty()) {
                throw new AppException(String.format("模板名称【%s】已存在，请更换名称后重试", templateName));
            }


            List<Map<String, Object>> channel_types = get_template_types(rs);

            // The first type row whose type_key equals the given one names the child model; the
            // record is created there and its RecordSet returned, while an unknown type_key fails
            // with an AppException.
            Optional<Map<String, Object>> result = channel_types.stream()
                    .filter(map1 -> map1.containsKey("type_key") && map1.get("type_key").equals(typeKey))
                    .findFirst();

            if (result.isPresent()) {
                Map<String, Object> map = result.get();
                String model_name = (String) map.get("model_name");
                return rs.getMeta().get(model_name).create(createMap);
            } else {
                throw new AppException("未找到type_key所匹配的消息模板模型");
            }


        } else {
            return (RecordSet) rs.callSuper(PushAbstractTemplate.class, "create", valuesList);
        }
    }


    /**
     * On the abstract model, values must hold a non-blank id and type_key; the id selects the
     * record inside the child model chosen by type_key.
     */
    public Boolean update(RecordSet rs, Map<String, Object> values) {
        // For a concrete model the inherited update runs, then the meta is flushed and committed,
        // and true is returned.
        if (!rs.getModel().getName().equals("iiot_messagepush_template")) {
            rs.callSuper(PushAbstractTemplate.class, "update", values);
            rs.getMeta().flush();
            rs.getMeta().commit();
            return true;
        }

        if (Objects.isNull(values)) {
            throw new AppException("参数values不能为空");
        }

        String id = (String) values.get("id");
        String typeKey = (String) values.get("type_key");
        String templateName = (String) values.get("name");

        if (StringUtils.isBlank(typeKey)) {
            throw new AppException("type_key不能为空");
        }

        if (StringUtils.isBlank(id)) {
            throw new AppException("id不能为空");
        }

        // 检测模板名称是否存在

        if (StringUtils.isNotBlank(templateName)) {

            // The check excludes the record's own id, so keeping an unchanged name passes; it runs
            // only when a name is supplied.
            List<Map<String, Object>> checkExistsList = rs.search(Filter.AND(Filter.equal("name", templateName), Filter.notEqual("id", id)), Arrays.asList("id"), 1, 0, "");
            if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty()) {
                throw new AppException(String.format("模板名称【%s】已存在，请更换名称后重试", templateName));
            }
        }


        List<Map<String, Object>> channel_types = get_template_types(rs);

        Optional<Map<String, Object>> result = channel_types.stream()
                .filter(map1 -> map1.containsKey("type_key") && map1.get("type_key").equals(typeKey))
                .findFirst();

        if (result.isPresent()) {
            Map<String, Object> map = result.get();
            String model_name = (String) map.get("model_name");
            // The whole values map, id and type_key included, is passed to the child record's
            // update.
            rs.getMeta().get(model_name).browse(id).update(values);
            return true;
        } else {
            throw new AppException("未找到type_key所匹配的消息模板模型");
        }

    }


    /**
     * Replaces each #key# placeholder whose key is in replace_message with that value's text, or
     * an empty string when the value is null; unknown placeholders stay as they are. For example,
     * "Pump #name# at #time#" with name=P1 gives "Pump P1 at #time#".
     */
    @SDK.MethodService(description = "消息替换服务")
    public String message_replace(RecordSet rs, String org_message, Map<String, Object> replace_message) {

        if (StringUtils.isBlank(org_message)) {
            return org_message;
        }


        if (Objects.isNull(replace_message) || replace_message.isEmpty()) {
            return org_message;
        }


        String variable_flag = "#";

        // 计算特定字符的个数
        long count = org_message.chars().filter(ch -> ch == variable_flag.charAt(0)).count();

        // An odd number of # marks means an unclosed placeholder, so the message is rejected;
        // "a#b" has one mark and throws.
        if (count % 2 != 0L) {
            throw new IllegalArgumentException("消息格式【" + org_message + "】不正确");
        }

        Map<String, String> replaceMap = new HashMap<>();

        // The pattern matches a # followed by any non-# characters and a closing #, so "##" is a
        // placeholder whose key is empty.
        String pStr = String.format("(\\%s[^\\%s]*\\%s)", variable_flag, variable_flag, variable_flag);
        Pattern pattern = Pattern.compile(pStr);
        Matcher matcher = pattern.matcher(org_message);
        while (matcher.find()) {
            String group = matcher.group(1);
            // Keying by placeholder name removes duplicates, and String.replace below swaps every
            // occurrence of a placeholder in one pass.
            replaceMap.put(group.replace("#", ""), group);
        }


        for (Map.Entry<String, String> map : replaceMap.entrySet()) {
            String key = map.getKey();
            String value = map.getValue();

            if (!replace_message.containsKey(key))
                continue;

            Object objectValue = replace_message.get(key);

            String replaceValue = objectValue == null ? "" : objectValue.toString();

            org_message = org_message.replace(value, replaceValue);
        }


        return org_message;
    }


    /**
     * Builds the quick-insert tree: an alarm node whose children come from AlarmTemplateEnum, and
     * a clusterManager node holding basic, application and jvm nodes filled from the container,
     * service and JVM metric enums; every node has id, label, an empty path and children.
     */
    @SDK.MethodService(description = "快速添加列表")
    public List<Map> searchEasyList(RecordSet rs) {


        List<Map> result = new ArrayList<Map>();


        // alarm

        Map alarmData = new HashMap();
        alarmData.put("id", "alarm");
        alarmData.put("label", "报警");
        alarmData.put("path", "");
        alarmData.put("children", AlarmTemplateEnum.toEasyList());

        result.add(alarmData);

        List<Map> clusterManagerChildren = new ArrayList<>();

        Map basicData = new HashMap();
        basicData.put("id", "basic");
        basicData.put("label", "基本信息");
        basicData.put("path", "");
        basicData.put("children", MonitorMetricsEnums.ContainerMetrics.toEasyList());
        clusterManagerChildren.add(basicData);


        Map applicationData = new HashMap();
        applicationData.put("id", "application");
        applicationData.put("label", "应用负载指标");
        applicationData.put("path", "");
        applicationData.put("children", MonitorMetricsEnums.ServiceMetrics.toEasyList());
        clusterManagerChildren.add(applicationData);


        Map jvmData = new HashMap();
        jvmData.put("id", "jvm");
        jvmData.put("label", "JVM监控");
        jvmData.put("path", "");
        jvmData.put("children", MonitorMetricsEnums.JvmMetrics.toEasyList());
        clusterManagerChildren.add(jvmData);


        Map clusterManagerData = new HashMap();
        clusterManagerData.put("id", "clusterManager");
        clusterManagerData.put("label", "集群管理");
        clusterManagerData.put("path", "");
        clusterManagerData.put("children", clusterManagerChildren);


        result.add(clusterManagerData);

        return result;
    }


}
