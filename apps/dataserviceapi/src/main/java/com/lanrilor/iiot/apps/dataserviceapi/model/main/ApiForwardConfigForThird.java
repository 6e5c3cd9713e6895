/*
 * Builds the tree of request fields used to forward a third-party API and renders it as a
 * JSON-shaped message template. searchRequestFields reads the saved request_fields of one forward
 * configuration and hands them to mergeRequestFieldsByApi. The merge lays those fields over the
 * third-party field definitions, then links each field to its parent through getParentId by
 * setting parentId and hasChild. getMessageFormatByFields takes such a linked list and walks it
 * from the root fields down through the recursive addFieldToStringBuilder, so it needs every field
 * to carry the id and parentId values set by the merge.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Model(name="iiot_dataservice_forwardconfig_api", parent="iiot_dataservice_forwardconfig_api", type= Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "API转发配置")
public class ApiForwardConfigForThird extends BaseModel<ApiForwardConfigForThird> {


    /**
     * @description 根据服务编码查询字段列表
     * @param rs
     * @param apiId
     * @param forwardConfigId
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    @MethodService(description = "根据服务编码查询字段列表")
    public List<Map<String, Object>> searchRequestFields(RecordSet rs, String apiId, String forwardConfigId){
        List<Map<String, Object>> fieldsByConfig = new ArrayList<>();
        // Fetches at most one record (limit 1, offset 0) and only its request_fields column. When
        // no record has that id, the empty list goes to the merge, which then returns the
        // third-party fields with only the tree links added.
        List<Map<String, Object>> configList = rs.search(Filter.equal("id", forwardConfigId), Arrays.asList("request_fields"), 1, 0, null);
        if(CollectionUtils.isNotEmpty(configList)){
            // The stored column is cast straight to a list of field maps; a null value is treated
            // like an empty list by the merge.
            fieldsByConfig = (List<Map<String, Object>>)configList.get(0).get("request_fields");
        }
        return mergeRequestFieldsByApi(rs, apiId, fieldsByConfig);
    }


    /**
     * @description 合并转发配置字段
     * @param rs
     * @param apiId
     * @param fieldsByConfig
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    @MethodService(description = "合并转发配置字段")
    public List<Map<String,Object>> mergeRequestFieldsByApi(RecordSet rs, String apiId, List<Map<String, Object>> fieldsByConfig){
        // Loads all fields defined for the third-party API, with a row limit high enough to act as
        // no limit. An API without fields yields an empty list even if configuration exists, so a
        // configured field never appears without a third-party counterpart.
        List<Map<String, Object>> fieldsByThird = rs.getMeta().get(DataServiceAPIConstant.API_INFO_THIRD_IN_FIELD).search(Filter.equal("thirdModel", apiId), Arrays.asList("fieldName", "fieldType", "parentFieldName"), 10000000, 0, null);
        if (CollectionUtils.isEmpty(fieldsByThird)) {
            return new ArrayList<>();
        }
        // With nothing configured, the third-party fields are used as is. The parentId/hasChild
        // pass below still runs on this path.
        if(CollectionUtils.isEmpty(fieldsByConfig)){
            fieldsByConfig = new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // The output follows the third-party order, one entry per third-party field. A field
        // matches a configured one only when fieldName and parentFieldName (null read as empty)
        // are both equal, and the first such configured entry wins. Each configured entry must
        // carry a fieldName, because equals is called on it.
        for(Map<String, Object> fieldByThird: fieldsByThird){
            Map<String, Object> fieldItemByConfig = null;
            for(Map<String, Object> fieldByConfig: fieldsByConfig){
                if(!fieldByConfig.get("fieldName").equals(fieldByThird.get("fieldName"))){
                    continue;
                }
                String parentByConfig = fieldByConfig.get("parentFieldName") == null ? "" : fieldByConfig.get("parentFieldName").toString();
                String parentByThird = fieldByThird.get("parentFieldName") == null ? "" : fieldByThird.get("parentFieldName").toString();
                if(parentByConfig.equals(parentByThird)){
                    fieldItemByConfig = fieldByConfig;
                    break;
                }
            }
            if(fieldItemByConfig != null){
                // The configured map is updated in place and reused, so its user-set keys are
                // kept. Its id, fieldType and parentFieldName are always taken from the
                // third-party definition, so the tree links built below use current values.
                fieldItemByConfig.put("id",fieldByThird.get("id"));
                fieldItemByConfig.put("fieldType",fieldByThird.get("fieldType"));
                fieldItemByConfig.put("parentFieldName",fieldByThird.get("parentFieldName"));
                result.add(fieldItemByConfig);
            }else{
                result.add(fieldByThird);
            }
        }
        //设置parentId,方面后面渲染树
        for( Map<String, Object> resultItem : result){
            String parentFieldName = resultItem.get("parentFieldName") == null ? "" : resultItem.get("parentFieldName").toString();
            // hasChild is only defaulted when absent because a child seen earlier in the list may
            // already have set its parent to true. Resetting it here would lose that mark whenever
            // a parent comes after its child.
            if(!resultItem.containsKey("hasChild")){
                resultItem.put("hasChild",false);
            }
            if(StringUtils.isNotBlank(parentFieldName)){
                // For example, a field with parentFieldName EntryList.board gets the id of the
                // field named board whose own parentFieldName is EntryList. No match leaves
                // parentId null, and then no parent is marked.
                String parentId = getParentId(parentFieldName, result);
                resultItem.put("parentId", parentId);
                //设置当前字段为父级的子集字段
                if(StringUtils.isNotBlank(parentId)){
                    for(Map<String, Object> resultItemParent: result){
                        if(parentId.equals(resultItemParent.get("id"))){
                            resultItemParent.put("hasChild", true);
                        }
                    }
                }
            }else{
                // Root fields get an explicit null parentId, which getMessageFormatByFields reads
                // as blank and renders at the top level.
                resultItem.put("parentId",null);
            }
        }
        return result;
    }

    /**
     * @param rs
     * @param fields
     * @return java.lang.String
     * @description 根据字段生成转换后的数据格式
     ****
     【生成要求】
     1、递归生成，将子集添加到父节点下，参考fieldtype字段，代表当前字段是列表，对象，还是属性
     2、生成规则：对象生成花括号，属性生成key-value，列表生成[]
     3、生成要求，将fields生成对应json数据格式，包含列表，对象；对象需要对key-value添加“”，目前可以不管数据类型，直接加
     ***
     例子
     {
         "AccCompanyCode": "1003",
             "ItemCode": "3.1.02.01",
             "entity": {
                 "CoTaxesType": "1",
                     "CoTax": "-5400.00",
                     "TaxRate": "0.00",
                     "TaxReason": "1"
         },
         "AccTax": "1",
             "EntryList": [
         {
             "board": [
             {
                 "A": "1",
                     "B": "2",
                     "C": "3"
             },
             {
                 "D": "4",
                     "E": "5",
                     "F": "6"
             }
             ],
             "eeEntity": {
                "a_1":"xxx"
             }
         },
         {
             "a": "4",
                 "b": "5",
                 "c": "6"
         }
         ]
     }
     */
    public String getMessageFormatByFields(RecordSet rs, List<Map<String, Object>> fields) {
        // Empty or null input gives an empty string rather than an empty JSON object.
        if(CollectionUtils.isEmpty(fields)){
            return "";
        }
        Map<String,Map<String, Object>> fieldMap = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder("{");

        for( Map<String, Object> field : fields){
            // Each field needs a non-null id. A later field with the same id replaces the earlier
            // one in this lookup, which is used to find children.
            fieldMap.put(field.get("id").toString(), field);
        }

        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("{\n");
        boolean firstElement = true;
        // Only root fields (blank parentId) are written here, joined by a comma and newline, and
        // their descendants are emitted recursively. The whole text is an opening brace and
        // newline, then the roots, then a closing brace. parentId must be a String or null because
        // of the cast.
        for(int i=0;i<fields.size();i++){
            Map<String, Object> fieldItem = fields.get(i);
            if(!StringUtils.isBlank((String) fieldItem.get("parentId"))){
                continue;
            }
            if(!firstElement){
                stringBuilder2.append(",\n");
            }
            addFieldToStringBuilder(stringBuilder2, fieldItem, fieldMap, null);
            firstElement = false;
        }
        stringBuilder2.append("}");
        return stringBuilder2.toString();
    }

    private static void addFieldToStringBuilder(StringBuilder parentBuilder, Map<String, Object> field, Map<String, Map<String, Object>> fieldMap, String parentFieldType) {
        // Renders one field by its fieldType: list becomes a bracketed array, object becomes a
        // braced object, and any other type becomes a quoted key-value attribute. Inside a list
        // parent the key is left out, so an object child prints as a bare braced object and an
        // attribute prints as just its quoted value. For example, an object entity (id 1) with
        // child TaxRate (parentId 1, variable x) prints "entity":{"TaxRate":"x"}.
        if("list".equals(field.get("fieldType"))){
            if("list".equals(parentFieldType)){
                parentBuilder.append("[");
            }else{
                parentBuilder.append("\"").append(field.get("fieldName")).append("\":[");
            }
            boolean firstElement = true;
            // Children are found by scanning every field for a matching parentId, so each level
            // costs a full pass. Because the lookup is a HashMap, siblings come out in its
            // iteration order, not in the order of the input list.
            for (Map<String, Object> childField : fieldMap.values()) {
                if(!Objects.equals(childField.get("parentId"), field.get("id"))){
                    continue;
                }
                if(!firstElement){
                    parentBuilder.append(",");
                }
                firstElement = false;
                StringBuilder childBuilder = new StringBuilder();
                addFieldToStringBuilder(childBuilder, childField, fieldMap, (String)field.get("fieldType"));
                parentBuilder.append(childBuilder);
            }
            parentBuilder.append("]");
        }else if("object".equals(field.get("fieldType"))){
            if("list".equals(parentFieldType)){
                parentBuilder.append("{");
            }else{
                parentBuilder.append("\"").append(field.get("fieldName")).append("\":{");
            }
            boolean firstElement = true;
            for (Map<String, Object> childField : fieldMap.values()) {
                if(!Objects.equals(childField.get("parentId"), field.get("id"))){
                    continue;
                }
                if (!firstElement) {
                    parentBuilder.append(",");
                }
                firstElement = false;
                addFieldToStringBuilder(parentBuilder, childField, fieldMap, (String)field.get("fieldType"));
            }
            parentBuilder.append("}");
        }else{
            //属性
            String variable = "";
            // Attributes print the field's variable as text, or an empty string when none is set.
            // Values are always quoted, whatever the field's type.
            if(field.get("variable") != null){
                variable = field.get("variable").toString();
            }
            if("list".equals(parentFieldType)){
                parentBuilder.append("\"" + variable + "\"");
            }else{
                parentBuilder.append("\"" + field.get("fieldName") + "\":\"" + variable + "\"");
            }
        }
    }

    /**
     * @description 根据父级字段，获取父级id
     * @param parentFieldName
     * @param fields
     * @return java.lang.String
     */
    private String getParentId(String parentFieldName, List<Map<String, Object>> fields){
        // Resolves a dotted parent path to the id of the matching field. A blank path or an empty
        // list yields null, as does a path that matches no field.
        if(StringUtils.isBlank(parentFieldName) || CollectionUtils.isEmpty(fields)){
            return null;
        }
        String[] parentFieldNameArr = parentFieldName.split("\\.");
        //直接父级字段
        if(parentFieldNameArr.length==1){
            // split takes a regex, so the dot is escaped. A one-segment path such as entity must
            // match a field named entity that has no parent of its own.
            String parentName = parentFieldNameArr[0];
            for( Map<String, Object> field : fields){
                if(field.get("fieldName").equals(parentName) && StringUtils.isBlank((String) field.get("parentFieldName"))){
                    return field.get("id").toString();
                }
            }
        }else {
            //多级父级字段,此处比较两个字段，第一个是父级字段-parentName,第二个是父级中父级字段-parentFieldNameByParent,如果两个都和字段中信息比较一致，则说明查找到对应父级id

            //直接父级
            String parentName = parentFieldNameArr[parentFieldNameArr.length - 1];
            //去掉直接父级，获取多级父级字段
            String parentFieldNameByParent = parentFieldName.substring(0, parentFieldName.lastIndexOf("."));
            // For EntryList.board.A the direct parent is A, and its ancestor path EntryList.board
            // must equal the candidate's parentFieldName exactly; the first such field wins.
            for( Map<String, Object> field : fields){
                if(parentName.equals(field.get("fieldName")) && parentFieldNameByParent.equals(field.get("parentFieldName"))){
                    return field.get("id").toString();
                }
            }
        }
        return null;
    }
}
