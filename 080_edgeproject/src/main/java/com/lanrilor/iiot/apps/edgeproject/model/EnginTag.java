/*
 * Defines the engineering tag model, whose rows hold a tag name, description and data type under a
 * project and own a list of detail rows that bind the tag to thing entities and properties. Four
 * computed, unstored fields are read from those detail rows: whether any detail has an entity,
 * whether any has a property, and the comma-joined names and ids of the bound entities. The
 * overridden search takes conditions on those computed fields out of the filter, runs the parent
 * search, and then applies them in Java before paging. count reuses search, and updateBatch
 * upserts the rows one map at a time.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgesync_engintag", displayName = "工程Tag")
public class EnginTag extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EnginTag.class);





    static Property edge_id = Property.ManyToOne("iiot_edgesync").displayName("工程").isRequired();

    static Property tag_name = Property.String().displayName("Tag名称");

    static Property desc = Property.String().length(500).displayName("描述");

    static Property entity_names = Property.String().displayName("物实体名称")
            .isStore(Bool.False)
            .computeMethod("get_entity_name");

    /**
     * One-to-many link to the detail rows through their engintag_id field; get_entity_name and
     * get_entity_ids walk this collection.
     */
    static Property engintag_details = Property.OneToMany("iiot_edgesync_engintag_detail","engintag_id").displayName("enginTag详情");

    static Property entity_ids = Property.String().displayName("物实体ID列表")
            .isStore(Bool.False)
            .computeMethod("get_entity_ids");

    static Property class_type = Property.String().displayName("tag数据类型");

    static Property is_binding_entity = Property.Boolean().displayName("是否绑定实体")
            .isStore(Bool.False)
            .computeMethod("get_is_binding_entity");

    static Property is_binding_property = Property.Boolean().displayName("是否绑定属性")
            .isStore(Bool.False)
            .computeMethod("get_is_binding_property");



    /**
     * Works as an existence check: it asks the detail model for at most one row, with only its id,
     * whose engintag_id is this tag and whose thing_entity is set. The result is true as soon as
     * one bound detail exists.
     */
    public boolean get_is_binding_entity(RecordSet rs, String propertyName) {
        List<Map<String, Object>> result = rs.getMeta().get("iiot_edgesync_engintag_detail")
                .search(Filter.AND(Filter.equal("engintag_id", rs.getId()),Filter.notEqualNull("thing_entity")),
                        Arrays.asList("id"), 1, 0, "");
        return !Objects.isNull(result) && !result.isEmpty();
    }


    /**
     * Same existence check as get_is_binding_entity but on thing_property, so a detail with an
     * entity and no property counts only toward the entity flag.
     */
    public boolean get_is_binding_property(RecordSet rs, String propertyName) {
        List<Map<String, Object>> result = rs.getMeta().get("iiot_edgesync_engintag_detail")
                .search(Filter.AND(Filter.equal("engintag_id", rs.getId()),Filter.notEqualNull("thing_property")),
                        Arrays.asList("id"), 1, 0, "");
        return !Objects.isNull(result) && !result.isEmpty();
    }




    /**
     * Joins the names of the entities linked from this tag's details with commas, in detail order,
     * and skips details with no entity. Details bound to Pump, nothing and Valve give
     * "Pump,Valve", and a tag with no details gives an empty string.
     */
    public String get_entity_name(RecordSet rs,String propertyName){
        RecordSet engintagDetails = (RecordSet) rs.get("engintag_details");
        String names = "";
        if(!engintagDetails.any()){
            return names;
        }
        for (RecordSet engintagDetail:engintagDetails) {
            RecordSet thing_entity = (RecordSet) engintagDetail.get("thing_entity");
            if(!thing_entity.any()){
                continue;
            }
            if(StringUtils.isBlank(names)){
                names = names + thing_entity.getStr("name");
            }
            else{
                names = names + ",";
                names = names + thing_entity.getStr("name");
            }
        }
        return names;
    }


    /**
     * Builds the same comma-joined list as get_entity_name but with entity ids, so an entity bound
     * by two details appears twice. search splits this string to match an entity_ids condition.
     */
    public String get_entity_ids(RecordSet rs,String propertyName){
        RecordSet engintagDetails = (RecordSet) rs.get("engintag_details");
        String ids = "";
        if(!engintagDetails.any()){
            return ids;
        }
        for (RecordSet engintagDetail:engintagDetails) {
            RecordSet thing_entity = (RecordSet) engintagDetail.get("thing_entity");
            if(!thing_entity.any()){
                continue;
            }
            if(StringUtils.isBlank(ids)){
                ids = ids + thing_entity.getId();
            }
            else{
                ids = ids + ",";
                ids = ids + thing_entity.getId();
            }
        }
        return ids;
    }

    /**
     * Rows with a non-blank id are updated in place through the parent update. All other rows have
     * their id key removed from the caller's map and are created. Rows are handled in list order,
     * and the method returns true once the loop ends.
     */
    @SDK.MethodService(description = "批量更新")
    public Boolean updateBatch(RecordSet rs, List<Map<String, Object>> values){
        for (Map<String,Object> value:values) {
            if(value.containsKey("id") && !StringUtils.isBlank((String)value.get("id"))){
                rs.browse((String)value.get("id")).callSuper(EnginTag.class,"update",value);
            }
            else{
                value.remove("id");
                rs.callSuper(EnginTag.class,"create", Arrays.asList(value));
            }
        }
        return true;
    }


    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
                                            Integer limit, Integer offset, String order) {
        // 需要搜索的property集合
        HashSet<String> searchProperty;
        if(Objects.isNull(properties)){
            searchProperty = new HashSet<>();
        }
        else {
            searchProperty = new HashSet<>(properties);
        }
        // The computed fields named in the filter are added to the requested properties so that
        // the returned rows carry the values read later by the entity_ids match and
        // getResultByFilter, which casts the flags to boolean.
        if(filter!=null&&filter.getParameter("is_binding_entity")!=null){
            searchProperty.add("is_binding_entity");
        }
        if(filter!=null&&filter.getParameter("is_binding_property")!=null){
            searchProperty.add("is_binding_property");
        }
        if(filter!=null&&filter.getParameter("entity_ids")!=null){
            searchProperty.add("entity_ids");
        }

        Filter newFilter = new Filter();
        String entity_id_filter ="";
        if(filter!=null){
            //去掉特殊字段的filter
            for (Object filterOp : IoTag.flatPolish(filter)) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    newFilter.add(filterOp); // 运算符原样保留
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if (field.equals("entity_ids")) {
                    // Only the value is kept, whatever the operator, and a later entity_ids
                    // condition overwrites an earlier one.
                    entity_id_filter = (String) value;
                    newFilter.add(new Filter()); // 空Filter占位（不再限制），运算符的操作数保持完整
                }
                else if (field.equals("is_binding_entity")){
                    // No value is kept here because getResultByFilter reads binding conditions
                    // from the original filter.
                    newFilter.add(new Filter());
                    continue;
                }
                else if (field.equals("is_binding_property")) {
                    newFilter.add(new Filter());
                    continue;
                }
                else {
                    newFilter.add(Filter.where(field, op, value));
                }
            }
        }

        List<Map<String, Object>> resultList;
        // A binding-flag parameter in the filter, whatever its value or operator, sends the search
        // down the fetch-all path.
        boolean binding_filter = filter!=null&&(filter.getParameter("is_binding_entity")!=null||filter.getParameter("is_binding_property")!=null);

        // With no entity_ids or binding-flag condition, paging is left to the parent search.
        if(StringUtils.isBlank(entity_id_filter) && !binding_filter){ //不是特殊字段 正常filter
            resultList = (List<Map<String, Object>>) rs.callSuper(EnginTag.class,"search",IoTag.flatPolish(newFilter),new ArrayList<>(searchProperty),limit,offset,order);
        }
        else{ //物实体 ID串 的过滤，搜索全部值，然后方法过滤，再处理limit和offset
            String finalEntity_name_filter = entity_id_filter;
            // Passes limit 0 and offset 0 to fetch every row, because the entity_ids and binding-flag
            // matches run afterwards in Java and paging first would drop rows that match.
            resultList = (List<Map<String, Object>>) rs.callSuper(EnginTag.class,"search",IoTag.flatPolish(newFilter),new ArrayList<>(searchProperty),0,0,order);
            // Matches whole ids in the comma-joined id string.
            if(!StringUtils.isBlank(finalEntity_name_filter)){
                // With an entity_ids value of "a1,b2", a filter of "b2" keeps the row and a filter
                // of "b" drops it.
                resultList =resultList.stream().filter(u -> Arrays.asList(((String)u.get("entity_ids")).split(",")).contains(finalEntity_name_filter)).collect(Collectors.toList());
            }
            resultList = getResultByFilter(resultList,filter);
            // Pages in memory. With 25 matches, offset 20 and limit 10, the slice is rows 20 to
            // 24. With offset 30, both ends are clamped to 25 and the list is empty. A null or
            // non-positive limit keeps every row from the offset on.
            int fromIndex = Math.min(offset, resultList.size());
            resultList = resultList.subList(fromIndex, (limit == null || limit <= 0) ? resultList.size() : Math.max(fromIndex, Math.min(limit + offset, resultList.size())));
        }
        // Binding flags are applied to the rows gathered above.
        List<Map<String, Object>> result =getResultByFilter(resultList,filter);
        return result;
    }

    /**
     * Calls search with a limit of 1000000, offset 0 and only the id property, and returns the
     * number of rows it yields, so counting goes through the same computed-field handling.
     */
    public long count(RecordSet rs, Filter filter) {
        List<Map<String, Object>> list = search(rs, filter, Collections.singletonList("id"), 1000000, 0, "");
        return list.size();
    }



    /**
     * Narrows the rows by each top-level condition of the original filter whose field is
     * is_binding_entity or is_binding_property, whose operator is "=" and whose value is a
     * Boolean. Other operators and value types leave the rows as they are. A null or empty list is
     * returned unchanged.
     */
    private List<Map<String, Object>> getResultByFilter(List<Map<String, Object>> resultList,Filter filter){
        if(Objects.isNull(resultList) || resultList.isEmpty()){
            return resultList;
        }
        if(filter!=null){
            //按是否绑定实体、是否绑定属性过滤结果
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // Each matching condition filters the output of the one before it, so when both an
                // entity condition and a property condition are present, a row stays only if both
                // hold.
                if (field.equals("is_binding_entity") &&"=".equals(op)&&value instanceof Boolean) {
                    boolean boolValue = (boolean)value;
                    if(boolValue){
                        resultList = resultList.stream().filter(u-> (boolean)u.get("is_binding_entity")).collect(Collectors.toList());
                    }
                    else{
                        resultList = resultList.stream().filter(u-> !(boolean)u.get("is_binding_entity")).collect(Collectors.toList());
                    }
                }
                if (field.equals("is_binding_property") &&"=".equals(op)&&value instanceof Boolean) {
                    boolean boolValue = (boolean)value;
                    if(boolValue){
                        resultList = resultList.stream().filter(u-> (boolean)u.get("is_binding_property")).collect(Collectors.toList());
                    }
                    else{
                        resultList = resultList.stream().filter(u-> !(boolean)u.get("is_binding_property")).collect(Collectors.toList());
                    }
                }
            }
        }
        return resultList;
    }



}
