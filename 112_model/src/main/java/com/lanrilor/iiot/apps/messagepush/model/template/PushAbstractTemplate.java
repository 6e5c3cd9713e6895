/*
 * Stores message templates in concrete subtype models and uses this abstract base model as a
 * dispatcher over them. get_template_types finds the subtypes by scanning the final model map for
 * models that list this model as a parent, and reads each one's type_key and type_value default
 * values. On the base model, search merges the results of every matching subtype and pages them in
 * memory, and count builds on search. Also on the base model, create and update pick the target
 * subtype by type_key. When called on a subtype, each of these defers to the inherited behaviour.
 * message_replace fills #name# placeholders in template content.
 */
package com.lanrilor.iiot.apps.messagepush.model.template;

import com.lanrilor.iiot.apps.messagepush.common.enums.AlarmTemplateEnum;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName : PushAbstractTemplate
 * @Desc : 推送消息模板
 */
@SDK.Model(name = "iiot_messagepush_template",
        displayName = "消息模板模型",
        isAutoLog = Bool.True,
        isAbstract = Bool.True
)
public class PushAbstractTemplate extends Model {
    static Property name = Property.String()
            .displayName("模板名称")
            .length(128)
            .validationType("^[\u4e00-\u9fa5a-zA-Z0-9_]+$")
            .isRequired();

    /**
     * Keys "1" and "0" are the stored values; a new template starts enabled ("1").
     */
    static Property is_enable = Property.Enum()
            .displayName("启用状态")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("1", "启用");
                put("0", "停用");
            }})
            .defaultValue("1");

    static Property content = Property.String()
            .length(2000)
            .displayName("模板内容")
            .isRequired();

    static Property desc = Property.String()
            .length(500)
            .displayName("描述");

    /**
     * Not stored in any table: each subtype fixes it through its default value, which
     * get_template_types reads and search copies into result rows.
     */
    static Property type_key = Property.String()
            .isStore(Bool.False)
            .displayName("模板类型key")
            .isRequired();

    static Property type_value = Property.String()
            .isStore(Bool.False)
            .displayName("模板类型名称");

    @Override
    public void getProgramConfig(RecordSet rs) {
    }

    /**
     * The result depends on which model rs is bound to: on the base model it lists the subtypes,
     * and on a subtype it lists that subtype's own children. List order follows the iteration
     * order of the final model map.
     */
    @SDK.MethodService(description = "获取所有子模型的类型信息")
    public List<Map<String, String>> get_template_types(RecordSet rs) {
        String currentModelName = rs.getModel().getName();
        List<String> model_names = new ArrayList<>();
        Iterator<Map.Entry<String, ModelMeta>> iterator =
                rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ModelMeta> entry = iterator.next();
            ModelMeta modelMeta = entry.getValue();
            if (modelMeta.getParents().contains(currentModelName)) {
                model_names.add(entry.getKey());
            }
        }
        List<Map<String, String>> resultMap = new ArrayList<>();
        Iterator<String> ii = model_names.iterator();
        while (ii.hasNext()) {
            String model_name = ii.next();
            // Property metadata is read per subtype, so a subtype that declares its own type_key
            // default is reported with that key.
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            Optional<PropertyMeta> typeKeyOptional = properties.stream()
                    .filter(property -> property.getName().equals("type_key")).findFirst();
            Optional<PropertyMeta> typeValueOptional = properties.stream()
                    .filter(property -> property.getName().equals("type_value")).findFirst();
            // A subtype lacking either property is left out, so create, update and search can
            // never route to it.
            if (typeKeyOptional.isPresent() && typeValueOptional.isPresent()) {
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                String typeValue = (String) typeValueOptional.get().getDefaultValue();
                resultMap.add(new HashMap<String, String>() {{
                    put("model_name", model_name);
                    put("type_key", typeKey);
                    put("type_value", typeValue);
                }});
            }
        }
        return resultMap;
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // 子模型直接调用父类的查询
        if (!rs.getModel().getName().equals("iiot_messagepush_template")) {
            // A concrete subtype model runs the inherited search with the limit, offset and order
            // passed in.
            return (List<Map<String, Object>>) rs.callSuper(PushAbstractTemplate.class, "search", filter, properties, limit, offset, order);
        }
        // offset and limit are unboxed here and must be non-null. For example, offset 20 and limit
        // 10 give the slice [20, 30) of the merged list.
        int startIndex = offset;
        int endIndex = offset + limit;
        endIndex = endIndex == 0 ? 1000 : endIndex;//假如查询所有数据，默认查询1000条数据

        List<Map<String, String>> template_types = this.get_template_types(rs);

        List<String> in_types = new ArrayList<>();

        // Conditions on type_key are pulled out because the field is not stored and subtype
        // searches cannot filter on it. Every other top-level FilterOp is ANDed into the filter
        // passed to each subtype. Elements that are not FilterOp instances are dropped.
        Filter template_filter = new Filter();
        if (filter != null) {
            Iterator it = filter.iterator();
            while (it.hasNext()) {
                Object c = it.next();
                if (!(c instanceof Filter.FilterOp)) continue;
                Filter.FilterOp child = (Filter.FilterOp) c;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();

                if (field.equals("type_key") && "in".equals(op)) {
                    // The value of an "in" condition is cast to a list of strings, so any other
                    // collection type fails here.
                    in_types.addAll((List<String>) value);
                } else if (field.equals("type_key") && "=".equals(op)) {
                    in_types.add((String) value);
                } else {
                    template_filter.and(Filter.where(field, op, value));
                }
            }
        }

        List<Map<String, Object>> searchResult = new ArrayList<>();
        Iterator<Map<String, String>> iterator = template_types.iterator();
        while (iterator.hasNext()) {
            Map<String, String> template_type = iterator.next();
            // The same shared meta arguments are modified on every loop pass, so
            // useDisplayForModel stays true for later calls on this meta.
            Map<String, Object> arguments = rs.getMeta().getArguments();
            arguments.put("useDisplayForModel", true);
            rs.getMeta().setArguments(arguments);
            String typeKey = template_type.get("type_key");
            String model_name = template_type.get("model_name");
            // An empty in_types list means no type_key condition was given, so every subtype is
            // searched.
            if (in_types.size() > 0 && !in_types.stream().anyMatch(u -> u.equals(typeKey))) {
                continue;
            }
            if (StringUtils.isBlank(model_name)) {
                continue;
            }
            // Each subtype is searched in full (limit 0, offset 0, no order). Rows are
            // concatenated in subtype order, so the order argument has no effect on the base
            // model.
            List<Map<String, Object>> search =
                    rs.getMeta().get(model_name).search(template_filter, properties, 0, 0, "");
            if (!Objects.isNull(search) && !search.isEmpty()) {
                // properties must be non-null here. type_key and type_value are added only when
                // requested by name or through "*".
                if (properties.stream().anyMatch(u -> "type_key".equals(u) || "*".equals(u))) {
                    search.forEach(u -> {
                        u.put("type_key", template_type.get("type_key"));
                    });
                }
                if (properties.stream().anyMatch(u -> "type_value".equals(u) || "*".equals(u))) {
                    search.forEach(u -> {
                        u.put("type_value", template_type.get("type_value"));
                    });
                }
                // model_name is always added so callers can reach the concrete subtype that holds
                // the row.
                search.forEach(u -> u.put("model_name", model_name));
                searchResult.addAll(search);
            }
        }
        // 进行分页处理
        if (startIndex < searchResult.size()) {
            List<Map<String, Object>> resultList = searchResult.subList(startIndex,
                    Math.min(endIndex, searchResult.size()));
            return resultList;
        }

        return new ArrayList<>();
    }

    /**
     * On the base model this runs the merged search with limit 0, which the search caps at 1000
     * rows, so the count covers at most the first 1000 merged rows.
     */
    @Override
    public long count(RecordSet rs, Filter filter) {
        List<Map<String, Object>> list = search(rs, filter, Arrays.asList("id"), 0, 0, "");
        return list.stream().count();
    }


    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 调用方已经将model 切换到具体的子模型，则不在进行控制处理。
        if (!rs.getModel().getName().equals("iiot_messagepush_template")) {
            return (RecordSet) rs.callSuper(PushAbstractTemplate.class, "create", valuesList);
        }
        // Only the first values map is used; any further maps in valuesList are ignored.
        Map<String, Object> createMap = valuesList.get(0);
        String typeKey = (String) createMap.get("type_key");
        String templateName = (String) createMap.get("name");
        if (StringUtils.isBlank(typeKey)) {
            throw new AppException("type_key不能为空");
        }
        // The name must be unique: a limit-1 search on the same record set fails the create if any
        // row with this name is found.
        List<Map<String, Object>> checkExistsList = rs.search(Filter.equal("name", templateName),
                Arrays.asList("id"), 1, 0, "");
        if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty()) {
            throw new AppException(String.format("模板名称【%s】已存在，请更换名称后重试", templateName));
        }
        // The first subtype whose type_key equals the given key receives the create. The values
        // map, including its type_key entry, is passed on unchanged.
        List<Map<String, String>> channel_types = get_template_types(rs);
        Optional<Map<String, String>> result = channel_types.stream().filter(map -> map.containsKey("type_key")
                && map.get("type_key").equals(typeKey)).findFirst();

        if (result.isPresent()) {
            Map<String, String> map = result.get();
            String model_name = map.get("model_name");
            return rs.getMeta().get(model_name).create(createMap);
        } else {
            throw new AppException("未找到type_key所匹配的消息模板模型");
        }
    }

    @Override
    public Boolean update(RecordSet rs, Map<String, Object> values) {
        // 调用方已经将model 切换到具体的子模型，则不在进行控制处理。
        if (!rs.getModel().getName().equals("iiot_messagepush_template")) {
            // On a subtype the inherited update runs and true is returned whatever it yields.
            rs.callSuper(PushAbstractTemplate.class, "update", values);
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
        // Uniqueness is checked only when a new name is supplied, and the record being updated is
        // excluded by its id.
        if (StringUtils.isNotBlank(templateName)) {
            List<Map<String, Object>> checkExistsList = rs.search(Filter.AND(Filter.equal("name", templateName),
                    Filter.notEqual("id", id)), Arrays.asList("id"), 1, 0, "");
            if (!Objects.isNull(checkExistsList) && !checkExistsList.isEmpty()) {
                throw new AppException(String.format("模板名称【%s】已存在，请更换名称后重试", templateName));
            }
        }
        List<Map<String, String>> channel_types = get_template_types(rs);
        Optional<Map<String, String>> result = channel_types.stream().filter(map -> map.containsKey("type_key")
                && map.get("type_key").equals(typeKey)).findFirst();

        if (result.isPresent()) {
            Map<String, String> map = result.get();
            String model_name = map.get("model_name");
            // The row is looked up by id in the subtype chosen by type_key, so a wrong type_key
            // updates a different model's table or finds no record.
            rs.getMeta().get(model_name).browse(id).update(values);
            return true;
        } else {
            throw new AppException("未找到type_key所匹配的消息模板模型");
        }
    }

    @SDK.MethodService(description = "消息替换服务")
    public String message_replace(RecordSet rs, String org_message, Map<String, String> replace_message) {
        // A blank message or an empty or null replacement map returns the input unchanged.
        if (StringUtils.isBlank(org_message)) {
            return org_message;
        }
        if (Objects.isNull(replace_message) || replace_message.isEmpty()) {
            return org_message;
        }
        String variable_flag = "#";
        long count = org_message.chars()
                .filter(ch -> ch == variable_flag.charAt(0))
                .count();
        // An odd number of '#' means some placeholder is unclosed. For example, "a#b#c#" has three
        // and is rejected with an IllegalArgumentException.
        if (count % 2 != 0) { // 变量标识必须是2个数的倍数
            throw new IllegalArgumentException("消息格式【" + org_message + "】不正确");
        }
        Map<String, String> replaceMap = new HashMap<>();
        // With '#' as the flag, this builds the pattern (\#[^\#]*\#), which matches one #...# pair
        // at a time, scanning left to right.
        String pStr = String.format("(\\%s[^\\%s]*\\%s)", variable_flag, variable_flag, variable_flag);
        Pattern pattern = Pattern.compile(pStr);
        Matcher matcher = pattern.matcher(org_message);
        while (matcher.find()) {
            String group = matcher.group(1);
            // The map is keyed by the name without its '#' marks and holds the full token as its
            // value, so a placeholder that appears several times is collected once.
            replaceMap.put(group.replace("#", ""), group);
        }
        Iterator<Map.Entry<String, String>> iterator = replaceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> map = iterator.next();
            String key = map.getKey();
            String value = map.getValue();
            if (!replace_message.containsKey(key)) {
                continue;
            }
            // String.replace swaps every occurrence of the token. For example, "Device #dev# at
            // #time#" with {dev=A1} becomes "Device A1 at #time#", because placeholders with no
            // entry are left as they are.
            org_message = org_message.replace(value, replace_message.get(key));
        }
        return org_message;
    }

    /**
     * Builds a single root node with id "alarm" whose children come from
     * AlarmTemplateEnum.toEasyList().
     */
    @SDK.MethodService(description = "快速添加列表")
    public List<Map> searchEasyList(RecordSet rs) {
        List<Map> result = new ArrayList<>();
        Map alarmData = new HashMap();
        alarmData.put("id", "alarm");
        alarmData.put("label", "报警");
        alarmData.put("path", "");
        alarmData.put("children", AlarmTemplateEnum.toEasyList());
        result.add(alarmData);
        return result;
    }
}
