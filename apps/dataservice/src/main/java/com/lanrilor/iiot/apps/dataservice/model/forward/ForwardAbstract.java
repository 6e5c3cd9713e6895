/*
 * Abstract base model for forward protocols, whose `search` on the abstract model itself combines
 * the data of every child protocol model. `get_forward_types` finds the models whose parents
 * include the current model and reads the default values of their `type_key` and `type_value`.
 * `search` turns `type_key` filter conditions into a choice of child models and passes the rest as
 * one and-filter to each chosen model. It then tags the rows, sorts them by `update_date` newest
 * first and pages in memory. `count` reuses `search`, and the remaining service methods return
 * fixed values in this base model.
 */
package com.lanrilor.iiot.apps.dataservice.model.forward;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_forward", displayName = "转发协议抽象模型", isAutoLog = Bool.True, isAbstract = Bool.True, displayFormat = "{name}")
public class ForwardAbstract extends Model {

    // 名称
    static Property name = Property.String()
            .displayName("协议名称")
            .length(128)
            .validationType("^[\\u4e00-\\u9fa5\\w]+$")
            .isRequired()
            .isDisplayForModel()
            .isUnique();

    // 标签
    static Property label = Property.String().length(2560).displayName("标签");

    // 描述
    static Property desc = Property.String().displayName("描述").length(500);

    static Property is_cache = Property.Boolean().displayName("是否缓存");

    /**
     * Minutes, from 1 to 60.
     */
    static Property cache_time = Property.Long().displayName("缓存时间（分钟）").minValue(1).maxValue(60).isRequired().defaultValue(10); //默认为10

    static Property reconnect_interval = Property.Integer().displayName("重连间隔（毫秒）").isRequired().maxValue(100000).defaultValue(5000); //默认为5s


    /**
     * Stored as "1" for enabled and "0" for disabled.
     */
    static Property is_enable = Property.Enum().displayName("启用状态")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("1", "启用");
                put("0", "停用");
            }})
            .defaultValue("1");

    /**
     * Not stored; `get_forward_types` reads each child model's default value for this property as
     * its protocol key.
     */
    static Property type_key = Property.String().isStore(Bool.False).displayName("转发协议类型key").isRequired();
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称");

    static Property is_connected = Property.Boolean().isStore(Bool.False).displayName("是否已建立连接").defaultValue(false);

    @SDK.MethodService(description = "获取所有转发协议类型信息")
    public List<Map<String,String >> get_forward_types(RecordSet rs){

        // Child models are the ones whose parent list contains this model's name.
        String currentModelName = rs.getModel().getName();
        List<String> model_names = new ArrayList<String>();
        /**
         * 获取所有子协议模型的名称
         */

        for (Map.Entry<String, ModelMeta> entry : rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet()) {
            ModelMeta modelMeta = entry.getValue();
            if(modelMeta.getParents().contains(currentModelName)) {
                model_names.add(entry.getKey());
            }
        }
        // Sorting by model name sets the order in which `search` visits the child models.
        Collections.sort(model_names);
        List<Map<String,String>> resultMap = new ArrayList<Map<String,String>>();
        for (String model_name : model_names) {
            Collection<PropertyMeta> properties = rs.getMeta().get(model_name).getModel().getProperties();
            Optional<PropertyMeta> typeKeyOptional = properties.stream().filter(property -> property.getName().equals("type_key")).findFirst();
            Optional<PropertyMeta> typeValueOptional = properties.stream().filter(property -> property.getName().equals("type_value")).findFirst();
            // A child model lacking either property is left out of the type list and so is never
            // searched.
            if (typeKeyOptional.isPresent() && typeValueOptional.isPresent()) {
                String typeKey = (String) typeKeyOptional.get().getDefaultValue();
                String typeValue = (String) typeValueOptional.get().getDefaultValue();

                resultMap.add(new HashMap<String,String>(){{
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
        // Child models that inherit this method use the ordinary search. Only the abstract model
        // combines its children.
        if(!rs.getModel().getName().equals("iiot_forward")){
            return (List<Map<String, Object>>) rs.callSuper(ForwardAbstract.class, "search",filter,properties,limit,offset,order);

        }
        // With offset 0 and limit 0 the end becomes 1000. With offset 20 and limit 10 the rows
        // kept are 20 to 29. With offset 5 and limit 0 the end is 5, which gives an empty page.
        int startIndex = offset;
        int endIndex = offset+limit;
        endIndex =  endIndex == 0 ? 1000 : endIndex ;
        List<Map<String,String>> forward_types = get_forward_types(rs);

        List<String> in_types = new ArrayList<>();
        Filter channel_filter = new Filter();

        if (filter!=null) {
            for (Object eachfilter : filter) {
                // Only top-level field conditions are read, and any other filter entries are
                // skipped.
                if (eachfilter instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) eachfilter;
                    String field = child.getField().toString();
                    Object value = child.getValue();
                    String op = child.getOp();
                    /*
                    type_key 条件用于筛选要查询的子协议模型，
                    其余条件作为各子协议模型的查询条件。
                     */

                    if (field.equals("type_key") && "in".equals(op)) {
                        // For `in`, the value must be a list of strings.
                        in_types.addAll((List<String>) value);
                    }
                    else if (field.equals("type_key") && "=".equals(op)) {
                        in_types.add((String) value);
                    }else {
                        // All non-type conditions are joined with and.
                        channel_filter.and(Filter.where(field, op, value));
                    }
                }
            }
        }
        List<Map<String, Object>> searchResult = new ArrayList<>();
        for (Map<String,String> channel_type : forward_types){

            // 依次查询各子协议模型的数据
            Map<String, Object> arguments = rs.getMeta().getArguments();
            // This argument is set on the shared meta arguments before each child search and is
            // left set afterwards.
            arguments.put("useDisplayForModel",true);
            rs.getMeta().setArguments(arguments);
            String typeKey = channel_type.get("type_key");
            String model_name = channel_type.get("model_name");
            // An empty type list means every child model is searched.
            if(in_types.size() > 0 && !in_types.stream().anyMatch(u->u.equals(typeKey))){
                continue;
            }
            if(StringUtils.isBlank(model_name)){
                continue;
            }
            // Each child is searched without paging, so paging applies only after all rows are
            // merged.
            List<Map<String, Object>> search = rs.getMeta().get(model_name).search(channel_filter,properties,0,0,"");
            if(Objects.isNull(search)||search.isEmpty()){
                continue;
            }
            // `type_key` and `type_value` are added only when requested explicitly or through "*",
            // but `model_name` is always added.
            if(properties.stream().anyMatch(u->"type_key".equals(u) || "*".equals(u))){
                search.forEach(u->u.put("type_key",typeKey));
            }
            if(properties.stream().anyMatch(u->"type_value".equals(u) || "*".equals(u))){
                search.forEach(u->u.put("type_value",channel_type.get("type_value")));
            }
            search.forEach(u->u.put("model_name",model_name));
            searchResult.addAll(search);
        }
        // An offset at or past the merged size gives an empty list.
        if(startIndex < searchResult.size()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Rows whose `update_date` is missing or does not parse compare as equal. Because the
            // stream sort is stable, those rows keep their model-name order.
            searchResult = searchResult.stream().sorted((m1, m2) -> {
                try {
                    Date date1 = sdf.parse((String) m1.get("update_date"));
                    Date date2 = sdf.parse((String) m2.get("update_date"));
                    // 从大到小排序
                    return date2.compareTo(date1);
                } catch (Exception e) {
                    return 0;
                }
            }).collect(Collectors.toList());
            // Returns a view backed by the sorted list.
            return searchResult.subList(startIndex, Math.min(endIndex, searchResult.size()));
        }
        return new ArrayList<>();
    }

    @Override
    public long count(RecordSet rs, Filter filter) {
        // Runs the full combined search for ids only. The limit of 1000000 also caps the count.
        List<Map<String, Object>> list = this.search(rs, filter, Arrays.asList("id"), 1000000, 0, "");
        return list.stream().count();
    }


    /**
     * The base model returns null and reports no statuses.
     */
    @SDK.MethodService(description = "批量连通性测试")
    public Map<String,Boolean> getConnectedStatus(RecordSet rs) {
        return null;
    }


    @SDK.MethodService(description = "连接测试")
    public boolean tryConnect(RecordSet rs, Map<String, Object> valuesList) {
        return false;
    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        return false;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        return false;
    }

    /**
     * The base model matches nothing and returns null.
     */
    public RecordSet matchingConfigByReportData(RecordSet rs,Map<String, Set<String>> reportDataMap) {
        return null;
    }

    public boolean handlerMatchMessage(RecordSet rs,Map<String, Map<String, Map<String, Object>>> message) {
        return false;
    }

}
