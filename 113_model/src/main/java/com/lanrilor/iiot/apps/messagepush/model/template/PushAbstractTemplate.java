/*
 * Abstract message-template model whose search, count, create and update route work to concrete
 * template sub-models listed in the iiot_messagepush_type model under type "template". When called
 * on the abstract model, search queries every listed sub-model, tags the rows with their type and
 * model_name, merges them and pages the merged list in memory, while create and update pick one
 * sub-model by type_key and delegate to it. When called on a sub-model, each override hands off to
 * the inherited implementation through callSuper. Apart from routing, the model offers a
 * #variable# substitution service and a fixed tree for a quick-add picker.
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
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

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

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_messagepush_template", displayName = "消息模板模型", isAutoLog = Bool.True, isAbstract = Bool.True)
public class PushAbstractTemplate extends Model {

    /**
     * Required, at most 128 characters, limited by the regex to CJK unified ideographs, ASCII
     * letters, digits and underscore.
     */
    static Property name = ((StringProperty) ((StringProperty) Property.String().displayName("模板名称")).length(128)).validationType("^[\u4e00-\u9fa5a-zA-Z0-9_]+$").isRequired();

    /**
     * Stored keys are "1" and "0"; the default "1" makes a template enabled unless the caller says
     * otherwise.
     */
    static Property is_enable = ((EnumProperty) ((EnumProperty) Property.Enum().displayName("启用状态")).isRequired()).values(new HashMap<String, String>() {
        {
            put("1", "启用");
            put("0", "停用");

        }
    }).defaultValue("1");
    static Property content = ((StringProperty) ((StringProperty) Property.String().length(2000)).displayName("模板内容")).isRequired();

    static Property desc = ((StringProperty) Property.String().length(500)).displayName("描述");

    /*虚字段*/
    static Property type_key = ((StringProperty) ((StringProperty) Property.String().isStore(Bool.False)).displayName("模板类型key")).isRequired();
    static Property type_value = ((StringProperty) Property.String().isStore(Bool.False)).displayName("模板类型名称");

    public void getProgramConfig(RecordSet rs) {
    }

    @SDK.MethodService(description = "获取所有子模型的类型信息")
    public List<Map<String, Object>> get_template_types(RecordSet rs) {
        // Reads at most 1000 type rows with all fields; search, create and update rely on each
        // row's type_key, type_value and model_name, so types past the first 1000 cannot be routed
        // to.
        List<Map<String, Object>> mapList = rs.getMeta().get("iiot_messagepush_type").search(
                Filter.equal("type", "template"), Collections.singletonList("*"), 1000, 0, "");

        return mapList;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        final String a_current_model_name = "iiot_messagepush_template", s_search = "search";

        if (!rs.getModel().getName().equals(a_current_model_name)) {
            // Calls made on a concrete sub-model skip the fan-out and run the inherited search
            // with the caller's limit, offset and order.
            return (List<Map<String, Object>>) rs.callSuper(PushAbstractTemplate.class, s_search, filter, properties, limit, offset, order);
        }
        // Converts limit and offset into a sublist window over the merged rows: offset 10 with
        // limit 20 gives the range 10 to 30, and offset 0 with limit 0 turns into 0 to 1000.
        int startIndex = offset, endIndex = (offset + limit);
        endIndex = (endIndex == 0) ? 1000 : endIndex;

        List<Map<String, Object>> template_types = this.get_template_types(rs);


        // Conditions on the virtual type_key are pulled out to choose which sub-models to query,
        // and every other condition is ANDed into template_filter, which is passed to each
        // sub-model.
        List<String> in_types = new ArrayList<>();
        Filter template_filter = new Filter();
        if (filter != null) {
            for (Object filterOp : filter) {
                // Only leaf FilterOp entries are read here; any other element in the filter is
                // skipped and does not narrow the result.
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;

                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if (field.equals("type_key") && "in".equals(op)) {
                    // An "in" value must be a List of Strings and an "=" value a String, or the
                    // casts throw ClassCastException.
                    in_types.addAll((List<String>) value);
                    continue;
                }
                if (field.equals("type_key") && "=".equals(op)) {
                    in_types.add((String) value);
                    continue;
                }
                template_filter.and(Filter.where(field, op, value));

            }
        }

        List<Map<String, Object>> searchResult = new ArrayList<>();
        for (Map<String, Object> template_type : template_types) {
            // Sets useDisplayForModel in the shared meta arguments before each sub-model search.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", true);
            rs.getMeta().setArguments(arguments);
            final String typeKey = (String) template_type.get("type_key");
            String model_name = (String) template_type.get("model_name");
            // An empty in_types means no restriction by type; otherwise only listed keys pass, and
            // a type without a model_name is always skipped.
            if ((in_types.size() > 0 && !in_types.stream().anyMatch(u -> u.equals(typeKey))) || StringUtils.isBlank(model_name)) {
                continue;
            }
            // Each sub-model is searched with limit 0, offset 0 and no order; paging is applied
            // only after all rows are merged, and merged rows follow the order of the type list.
            List<Map<String, Object>> search = rs.getMeta().get(model_name).search(template_filter, properties, 0, 0, "");

            if (Objects.isNull(search) || search.isEmpty()) {
                continue;
            }
            // type_key and type_value are added only when asked for by name or through "*", but
            // model_name is added to every row.
            if (properties.stream().anyMatch(u -> "type_key".equals(u) || "*".equals(u))) {
                search.forEach(u -> u.put("type_key", template_type.get("type_key")));
            }
            if (properties.stream().anyMatch(u -> "type_value".equals(u) || "*".equals(u))) {
                search.forEach(u -> u.put("type_value", template_type.get("type_value")));
            }
            search.forEach(u -> u.put("model_name", model_name));
            searchResult.addAll(search);

        }


        // With 25 merged rows, offset 20 and limit 10 give subList(20, 25), so 5 rows; offset 25
        // or more returns an empty list. The returned subList is a view on searchResult.
        if (startIndex < searchResult.size()) {
            List<Map<String, Object>> resultList = searchResult.subList(startIndex, Math.min(endIndex, searchResult.size()));
            return resultList;
        } else {
            return new ArrayList<>();
        }


    }

    public long count(RecordSet rs, Filter filter) {
        // Runs the full merged search for ids only with limit and offset 0, which becomes the 0 to
        // 1000 window, so the count is capped at 1000.
        List<Map<String, Object>> list = this.search(rs, filter, Arrays.asList("id"), 0, 0, "");
        return list.stream().count();
    }

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        final String a_current_model_name = "iiot_messagepush_template", s_create = "create";

        if (!rs.getModel().getName().equals(a_current_model_name)) {
            return (RecordSet) rs.callSuper(PushAbstractTemplate.class, s_create, valuesList);
        }
        // Only the first map in valuesList is used, and an empty list throws
        // IndexOutOfBoundsException here.
        Map<String, Object> createMap = valuesList.get(0);
        String typeKey = (String) createMap.get("type_key");
        String templateName = (String) createMap.get("name");
        if (StringUtils.isBlank(typeKey)) {
            throw new AppException("type_key不能为空");
        }
        // Rejects a name already in use, using a one-row search for it before any sub-model is
        // touched.
        List<Map<String, Object>> checkExistsList = rs.search(Filter.equal("name", templateName), Arrays.asList("id"), 1, 0, "");
        if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty()) {
            throw new AppException(String.format("模板名称【%s】已存在，请更换名称后重试", templateName));
        }
        List<Map<String, Object>> channel_types = this.get_template_types(rs);
        // The first type row whose type_key equals the given key chooses the sub-model; if none
        // matches, an AppException is thrown.
        Optional<Map<String, Object>> result = channel_types.stream().filter(map1 -> map1.containsKey("type_key") && map1.get("type_key").equals(typeKey)).findFirst();
        if (result.isPresent()) {
            Map<String, Object> map = (Map<String, Object>) result.get();
            String model_name = (String) map.get("model_name");
            // The returned record set comes from the sub-model's create, not from rs.
            return rs.getMeta().get(model_name).create(createMap);

        } else {
            throw new AppException("未找到type_key所匹配的消息模板模型");
        }


    }

    public Boolean update(RecordSet rs, Map<String, Object> values) {
        final String a_current_model_name = "iiot_messagepush_template", s_update = "update";

        // On a sub-model, the inherited update is followed by a flush and a commit of the meta,
        // and true is returned whatever the inherited call produced.
        if (!rs.getModel().getName().equals(a_current_model_name)) {
            rs.callSuper(PushAbstractTemplate.class, s_update, values);
            rs.getMeta().flush();
            rs.getMeta().commit();
            return true;
        }
        if (Objects.isNull(values)) {
            throw new AppException("参数values不能为空");
        }


        // id and type_key must be non-blank Strings; name is optional and is checked for
        // duplicates only when given.
        String id = (String) values.get("id");
        String typeKey = (String) values.get("type_key");
        String templateName = (String) values.get("name");
        if (StringUtils.isBlank(typeKey)) {
            throw new AppException("type_key不能为空");
        }
        if (StringUtils.isBlank(id)) {
            throw new AppException("id不能为空");
        }
        if (StringUtils.isNotBlank(templateName)) {
            // Excludes the record's own id, so saving a template under its current name does not
            // count as a duplicate.
            List<Map<String, Object>> checkExistsList = rs.search(Filter.AND(Filter.equal("name", templateName), Filter.notEqual("id", id)), Arrays.asList("id"), 1, 0, "");
            if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty()) {
                throw new AppException(String.format("模板名称【%s】已存在，请更换名称后重试", templateName));
            }
        }

        List<Map<String, Object>> channel_types = this.get_template_types(rs);
        Optional<Map<String, Object>> result = channel_types.stream().filter(map1 -> map1.containsKey("type_key") && map1.get("type_key").equals(typeKey)).findFirst();
        if (result.isPresent()) {
            Map<String, Object> map = (Map<String, Object>) result.get();
            String model_name = (String) map.get("model_name");
            // The whole values map, including id and type_key, is passed to update on the
            // sub-model record found by id.
            rs.getMeta().get(model_name).browse(id).update(values);
            return true;

        } else {
            throw new AppException("未找到type_key所匹配的消息模板模型");
        }


    }


    @SDK.MethodService(description = "消息替换服务")
    public String message_replace(RecordSet rs, String org_message, Map<String, Object> replace_message) {

        // A blank message, or a null or empty replacement map, returns the input unchanged.
        if (StringUtils.isBlank(org_message)) {
            return org_message;
        }
        if (Objects.isNull(replace_message) || replace_message.isEmpty()) {
            return org_message;
        }
        String variable_flag = "#";
        // An odd number of # characters cannot pair into placeholders: "a#b" has one and throws
        // IllegalArgumentException.
        long count = org_message.chars().filter(ch -> ch == variable_flag.charAt(0)).count();
        if (count % 2 != 0) {
            throw new IllegalArgumentException("消息格式【" + org_message + "】不正确");
        }
        /*key=a，value=#a#*/
        Map<String, String> replaceMap = new HashMap<>();

        // Builds the regex (\#[^\#]*\#), which matches a #, a run of non-# characters and a
        // closing #. "Hi #user#, #count# alarms" yields the keys user and count, and "##" yields
        // the empty key.
        String pStr = String.format("(\\%s[^\\%s]*\\%s)", variable_flag, variable_flag, variable_flag);
        Pattern pattern = Pattern.compile(pStr);
        Matcher matcher = pattern.matcher(org_message);
        while (matcher.find()) {
            String group = matcher.group(1);
            replaceMap.put(group.replace("#", ""), group);

        }
        for (Map.Entry<String, String> map : replaceMap.entrySet()) {
            String key = map.getKey();
            String value = map.getValue();
            // Placeholders with no key in replace_message stay as they are, and a null value
            // becomes an empty string: with {user: "Li"}, "Hi #user#, #count# alarms" becomes "Hi
            // Li, #count# alarms".
            if (!replace_message.containsKey(key)) {
                continue;
            }
            Object objectValue = replace_message.get(key);
            String replaceValue = objectValue == null ? "" : objectValue.toString();

            // String.replace replaces every occurrence, and each distinct placeholder is handled
            // once because the map keys are unique.
            org_message = org_message.replace(value, replaceValue);

        }

        return org_message;
    }


    /**
     * Returns a two-level tree: an alarm node whose children come from AlarmTemplateEnum, and a
     * cluster-management node with three groups built from the MonitorMetricsEnums container,
     * service and JVM entries. Each node carries id, label, an empty path and children.
     */
    @SDK.MethodService(description = "快速添加列表")
    public List<Map> searchEasyList(RecordSet rs) {
        List<Map> result = new ArrayList<>();

        // 告警
        Map alarmData = new HashMap<>();
        alarmData.put("id", "alarm");
        alarmData.put("label", "报警");
        alarmData.put("path", "");
        alarmData.put("children", AlarmTemplateEnum.toEasyList());

        result.add(alarmData);

        // 集群管理
        List<Map> clusterManagerChildren = new ArrayList<>();

        // 集群基本信息
        Map basicData = new HashMap<>();
        basicData.put("id", "basic");
        basicData.put("label", "基本信息");
        basicData.put("path", "");
        basicData.put("children", MonitorMetricsEnums.ContainerMetrics.toEasyList());
        clusterManagerChildren.add(basicData);

        // 应用负载指标
        Map applicationData = new HashMap<>();
        applicationData.put("id", "application");
        applicationData.put("label", "应用负载指标");
        applicationData.put("path", "");
        applicationData.put("children", MonitorMetricsEnums.ServiceMetrics.toEasyList());
        clusterManagerChildren.add(applicationData);

        // JVM监控
        Map jvmData = new HashMap<>();
        jvmData.put("id", "jvm");
        jvmData.put("label", "JVM监控");
        jvmData.put("path", "");
        jvmData.put("children", MonitorMetricsEnums.JvmMetrics.toEasyList());
        clusterManagerChildren.add(jvmData);

        Map clusterManagerData = new HashMap<>();
        clusterManagerData.put("id", "clusterManager");
        clusterManagerData.put("label", "集群管理");
        clusterManagerData.put("path", "");
        clusterManagerData.put("children", clusterManagerChildren);

        result.add(clusterManagerData);

        return result;
    }
}
