/*
 * Exports and imports device orders (iiot_thing_order) as an Excel sheet named "指令". excelExport
 * picks the records to export, rereads every order of the filter's model through the parent
 * search, and turns property display names and type codes into sheet headers and labels. It then
 * passes the sheet, along with the comment and validation maps, to exportWithStyle on
 * iiot_importexportexcel. excelImport reverses that mapping row by row, checks required cells, and
 * parses the controlled-property text into OrderDefine pairs. It then creates or updates each
 * order by model_id plus order_id and stores failed rows as one iiot_import_error record. The
 * template, comment and validation methods share the same sheet key and ThingConstant maps, so
 * export, template and import all line up on "指令".
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 指令Excel操作服务
 */
@SDK.Model(name = "iiot_thing_order", parent = "iiot_thing_order")
public class ThingOrderExcelOperationExt extends Model {
    /**
     * One property_id/value pair parsed from a "属性ID:要改的值" cell; import stores a list of these
     * under "property_map" instead of the raw cell text.
     */
    public static class OrderDefine{
        public String property_id;
        public String value;
    }

    @SDK.MethodService(description = "指令Excel导出")
    public void excelExport(RecordSet rs , Filter filter){
        List<String> model_id_list = new ArrayList<>();
        // The search below is limited to this one model id from the filter's "model_id" parameter,
        // not to the ids in rs.
        model_id_list.add((String) filter.getParameter("model_id"));
        if(rs == null || !rs.any()){
            // An empty incoming set is refilled from the filter itself, with a very large limit
            // and offset 0, so the whole match is exported.
            rs = rs.find(filter,100000000,0,"");
            if(rs == null || !rs.any()){
                // When the filter matches nothing, a blank template with headers, comments and
                // validations is downloaded instead of an empty export.
                downLoadTemplate(rs);
                return;
            }
        }

        //指令表头对应的属性列表，用于后续排序
        List<String> order_property_list = new ArrayList<>();
        // This list is both the field list for the search and the column order, because each row
        // map is a LinkedHashMap filled in this order.
        order_property_list.add("name");
        order_property_list.add("order_id");
        order_property_list.add("order_timeout");
        order_property_list.add("order_type");
        order_property_list.add("order_display");
        order_property_list.add("order_text");
        order_property_list.add("description");

        //导出指令表头数据
        Map<String,List<Map<String,Object>>> exportDatas = new LinkedHashMap<>();

        //获取指令model的属性
        ModelMeta originModel =  rs.getMeta().get("iiot_thing_order").getModel();
        // Property metadata supplies the display names that become column headers.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();

        // Only orders whose id is in this list are written, so rs decides which rows appear and
        // the search below supplies their values.
        List<String> order_ids = Arrays.asList(rs.getIds());
        // Calls the parent search directly, not this extension, for all orders of the model, up to
        // 1000000 rows.
        List<Map<String, Object>> search  = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_order").callSuper(ThingOrderExcelOperationExt.class,"search",Filter.in("model_id", model_id_list),order_property_list,1000000,0,"");
        List<Map<String, Object>> result = new ArrayList<>();

        //指令筛选
        for(Map<String, Object> stringObjectMap: search){
            if(order_ids.contains(stringObjectMap.get("id"))){
                Map<String, Object> map = new LinkedHashMap<>();
                //按照表头展示排序
                for(String order_key : order_property_list ){
                    // A header key with no matching property is skipped, so that column is simply
                    // absent from the row.
                    Optional<PropertyMeta> propertyMeta = properties.stream().filter(u->u.getName().equals(order_key)).findFirst();
                    if(propertyMeta.isPresent()){
                        // The three renamed display names below are turned back into property
                        // display names by excelImport, apart from "主键".
                        String displayNameMete = propertyMeta.get().getDisplayName();
                        String displayName;
                        //把属性显示名转换成导出用的表头名称
                        switch (displayNameMete){

                            case "主键":
                                displayName = "指令ID";
                                break;
                            case "指令内容":
                                displayName = "受控属性";
                                break;
                            case "标准指令|自定义指令字符串":
                                displayName = "自定义命令参数";
                                break;
                            default:
                                displayName = displayNameMete;
                                break;
                        }
                        switch (order_key) {
                            // Each continue inside these switches moves to the next header key,
                            // because a switch has no continue of its own; the row map gets the
                            // value just put.
                            case "order_type":
                                if(StringUtils.isBlank((String) stringObjectMap.get(order_key))){
                                    map.put(displayName, "");
                                    continue;
                                }
                                // Type codes become labels: "1" to 标准指令, "2" to 属性点写值, "3" to
                                // 自定义命令. Any other code puts nothing, so that row has no type
                                // column.
                                switch ((String) stringObjectMap.get(order_key)) {
                                    case "1":
                                        map.put(displayName,"标准指令");
                                        continue;

                                    case "2":
                                        map.put(displayName,"属性点写值");
                                        continue;
                                    case "3":
                                        map.put(displayName,"自定义命令");
                                        continue;
                                    default:
                                        continue;
                                }
                            case "order_timeout":
                                // ObjectUtils.isEmpty treats null and an empty string alike, so a
                                // missing timeout is exported as "" rather than null.
                                if(ObjectUtils.isEmpty(stringObjectMap.get(order_key)) ){
                                    map.put(displayName,"");
                                    continue;
                                } else {
                                    map.put(displayName,stringObjectMap.get(order_key));
                                    continue;
                                }
                            default:
                                map.put(displayName,stringObjectMap.get(order_key));
                                continue;
                        }
                    }
                }
                // Rows are added in the order the search returned them, not the order of rs.
                result.add(map);
            }
        }
        // The sheet key must equal the key used in the comment and validation maps so that both
        // apply to this sheet.
        exportDatas.put("指令",result);

        //导出单元格注释数据
        Map<String,Map<String,String>> commentMaps = getCommentMap(rs);

        //导出单元格校验数据
        Map<String,Map<String,List<Object>>> validationMaps = getValidationMap(rs);

        // The file name is the current epoch milliseconds plus ".xlsx".
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",
                System.currentTimeMillis()+".xlsx",exportDatas,commentMaps,validationMaps);
    }

    @SDK.MethodService(description = "指令Excel导入")
    public String excelImport(RecordSet rs,String fileId,String model_id){
        if(StringUtils.isBlank(fileId)){
            throw new ArgumentNullException("fileId不能为空");
        }
        // fileImport returns the workbook as sheet name mapped to a list of header-to-cell row
        // maps.
        Map<String,List<Map<String,Object>>> fileMap = (Map<String,List<Map<String,Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport",
                fileId);
        // The attachment's name is read only to label the error record; a missing attachment stops
        // the whole import before any row is written.
        List<Map<String,Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("key",fileId), Arrays.asList("name"),1,0,"");
        if(Objects.isNull(fileResult) || fileResult.isEmpty()){
            throw new UserException("未找到文件，ID："+fileId);
        }
        String fileName = (String)fileResult.get(0).get("name");
        List<LinkedHashMap<String,Object>> errorData = new LinkedList<>();
        List<Map<String,Object>> orderSearch = new LinkedList<>();
        String result = "";
        Integer successCount = 0;
        List<Map<String,Object>> orderExcelList = fileMap.get("指令");

        ModelMeta originModel =  rs.getMeta().get("iiot_thing_order").getModel();
        Collection<PropertyMeta> orders = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");

        // Each row has its own try, so one bad row is logged and the rest still import.
        for (Map<String,Object> excelData : orderExcelList) {
            try{
                Map<String,Object> rowData = new HashMap<>();


                //用于存储是什么类型的命令（1/2/3） 防止参数拼接到下一个类型去
                List<String> saveOrderTYpe = new ArrayList<>();

                // Cells are visited in excelData's key order. order_display reads the type stored
                // by an earlier order_type cell, so a row whose type column comes later, or is
                // missing, fails on the empty list.
                for (String key: excelData.keySet()) {
                    String displayName;
                    // Sheet headers are mapped back to property display names, the reverse of
                    // excelExport's renaming, plus "所属模型名称" to "模型".
                    switch(key) {
                        case "受控属性":
                            displayName = "指令内容";
                            break;
                        case "自定义命令参数":
                            displayName = "标准指令|自定义指令字符串";
                            break;
                        case "所属模型名称":
                            displayName = "模型";
                            break;
                        default:
                            displayName = key;
                            break;
                    }

                    // Headers matching no property display name are dropped from rowData.
                    Optional<PropertyMeta> property = orders.stream().filter(u->u.getDisplayName().equals(displayName)).findFirst();
                    if(property.isPresent()){
                        String newKey = property.get().getName();
                        switch (newKey){
                            case "model_id":
                                Optional<String> optionalModelName = Optional.ofNullable((String) excelData.get(key));
                                if(optionalModelName.isPresent()){
                                    String model_name = optionalModelName.get();
                                    // Looks up the model by its name and takes the first match's
                                    // id.
                                    String modelId = rs.getMeta().get("iiot_thing_model").find(Filter.equal("name",model_name),1,0,"").getId();
                                    rowData.put(newKey,modelId);
                                }
                                break;
                            case "name":
                                String name = (String) excelData.get(key);
                                if(StringUtils.isBlank(name)){
                                    throw new MetaException("【指令名称】内容不能为空,请修改");
                                }
                                rowData.put(newKey,name);
                                break;
                            case "order_id":
                                String orderId = (String) excelData.get(key);
                                if(StringUtils.isBlank(orderId)){
                                    throw new MetaException("【指令ID】内容不能为空,请修改");
                                }
                                rowData.put(newKey,orderId);
                                break;
                            case "order_timeout":
                                String orderTimeout = (String) excelData.get(key);
                                if(StringUtils.isBlank(orderTimeout)){
                                    // A plain Exception here ends up in the same row error
                                    // handling as the MetaExceptions.
                                    throw new Exception("【命令超时时间】内容不能为空,请修改");
                                }
                                rowData.put(newKey,orderTimeout);
                                break;
                            case "order_type":
                                String orderType = (String) excelData.get(key);
                                if(StringUtils.isBlank(orderType)){
                                    throw new MetaException("【指令类型】内容不能为空,请修改");
                                }
                                //每次进入都清空
                                saveOrderTYpe.clear();

                                // Labels become codes, the reverse of export. A label not in the
                                // map falls back to "2"; for example "自定义命令" gives "3" and "abc"
                                // gives "2".
                                Map<String,String> valueMap = new HashMap<>();
                                valueMap.put("标准指令","1");
                                valueMap.put("属性点写值","2");
                                valueMap.put("自定义命令","3");
                                Optional<String> value = Optional.ofNullable((String) excelData.get(key));
                                rowData.put(newKey, value.map(valueMap::get).orElse(String.valueOf(2)));

                                // Clearing and then adding keeps exactly one type in the list for
                                // the current row.
                                saveOrderTYpe.add(value.map(valueMap::get).orElse(String.valueOf(2)));
                                break;
                            // Only type "2" writes anything here. For types "1" and "3" the
                            // order_display cell is left out of rowData altogether.
                            case "order_display":
                                //获取当前指令的类型
                                String type = saveOrderTYpe.get(0);
                                //属性点写值
                                if("2".equals(type)){
                                    //为空就直接保存
                                    if( StringUtils.isBlank((String)excelData.get(key)) ){
                                        // A blank cell for type 2 is stored as it stands under
                                        // order_display, without any parsing.
                                        rowData.put(newKey,excelData.get(key));
                                        break;
                                    }
                                    String data = (String) excelData.get(key);
                                    List<OrderDefine> orderDefines = new LinkedList<>();
                                    // A missing colon is rejected early with the same message as
                                    // the stricter checks below.
                                    if(!data.contains(":")){
                                        throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                    }
                                    //正则表达式设置
                                    String format = "\\w*:.*";
                                    // With matches(), the whole text must be word characters, a
                                    // colon, then anything. Because ".*" also takes commas,
                                    // "a:1,b:2" passes here, so each part is checked again below.
                                    Pattern pattern = Pattern.compile(format);
                                    Matcher matcher = pattern.matcher(data);
                                    //不符合格式就报错
                                    if(!matcher.matches()){
                                        throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                    }
                                    //多个命令执行情况
                                    if(data.contains(",")){
                                        // For example, "temp:30,speed:5" gives two pairs, (temp,
                                        // 30) and (speed, 5).
                                        String [] orderDisplayItem = data.split(",");
                                        for (int i = 0;i <orderDisplayItem.length;i++){
                                            matcher = pattern.matcher(orderDisplayItem[i]);

                                            if(!matcher.matches()){
                                                throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                            }
                                            //拼接好参数
                                            String [] splitString = orderDisplayItem[i].split(":");
                                            // Exactly two parts are required. "a:" splits to ["a"]
                                            // because trailing empties are dropped, and "a:b:c"
                                            // gives three parts, so both are rejected; ":5" gives
                                            // ["", "5"] and is accepted.
                                            if(splitString.length!=2){
                                                throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                            }
                                            OrderDefine orderDefine = new OrderDefine();
                                            orderDefine.property_id = splitString[0];
                                            orderDefine.value = splitString[1];
                                            orderDefines.add(orderDefine);
                                        }
                                    }
                                    //单个情况 保存参数
                                    else{
                                        //拼接好参数
                                        String [] splitString = data.split(":");
                                        if(splitString.length!=2){
                                            throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                        }
                                        OrderDefine orderDefine = new OrderDefine();
                                        orderDefine.property_id = splitString[0];
                                        orderDefine.value = splitString[1];
                                        orderDefines.add(orderDefine);
                                    }
                                    // Parsed pairs go under "property_map", so the raw
                                    // order_display text is not saved for a non-blank type 2 row.
                                    rowData.put("property_map",orderDefines);

                                }
                                break;
                            default:
                                rowData.put(newKey,excelData.get(key));
                                break;
                        }
                    }
                }
                //指令的model和oder_id
                rowData.put("model_id",model_id);
                // The model_id argument, put just before, replaces any id taken from the
                // model-name column. Model and order_id together decide whether the row updates an
                // existing order or creates a new one.
                RecordSet order_exists = order_rs.find(Filter.AND(Filter.equal("model_id",rowData.get("model_id")),Filter.equal("order_id",rowData.get("order_id")))
                        ,1,0,"");
                //是否本列表重名判断
                if(order_exists != null && order_exists.any()){
                    //也要存ID
                    rowData.put("id", order_exists.getId());
                    //更新操作
                    order_exists.update(rowData);
                }else{
                    //创建
                    order_rs.create(rowData);
                }
                // Counted only after create or update returns without throwing.
                successCount++;
            }catch (Exception e){
                // The error row puts "异常信息" first and then the original cells, since LinkedHashMap
                // keeps insertion order.
                LinkedHashMap<String,Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if(StringUtils.isBlank(message)){
                    // Exceptions without a message, such as a NullPointerException or a failed
                    // cast, are reported as "未知错误".
                    message = "未知错误";
                }
                errorMap.put("异常信息",message);
                errorMap.putAll(excelData);
                errorData.add(errorMap);
            }
        }
        //有导入失败的数据时记录导入异常
        if(!errorData.isEmpty()){
            LinkedHashMap<String,Object> orderErrorMap = new LinkedHashMap<>();
            // Errors are wrapped under the sheet name, in the same sheet-to-rows shape that
            // fileImport returned.
            orderErrorMap.put("指令",errorData);

            rs.getMeta().get("iiot_import_error")
                    .create(new HashMap<String,Object>(){{
                        put("source","iiot_thing_order");
                        put("import_file_name", fileName);
                        put("import_ts", new Date());
                        // WriteMapNullValue keeps cells whose value is null as JSON keys, so every
                        // original column stays in the error data.
                        put("error_data", JSON.toJSONString(orderErrorMap, SerializerFeature.WriteMapNullValue));
                    }});
            // For example, 8 good rows and 2 bad ones give "共导入成功8条，失败2条…".
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件",successCount,errorData.size());
        }
        return result;
    }

    /**
     * 获取下载模板
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs){
        // The template is a single row of empty strings. Its keys, in insertion order, become the
        // header columns of the sheet.
        Map<String,List<Map<String,Object>>> exportDatas = new LinkedHashMap<String,List<Map<String,Object>>>(){{
            put("指令"
                    ,new ArrayList<Map<String,Object>>(){{
                        add(new LinkedHashMap<String,Object>(){{
                            put("指令名称","");
                            put("指令ID","");
                            put("命令超时时间（秒）","");
                            put("指令类型","");
                            put("受控属性","");
                            put("自定义命令参数","");
                            put("描述","");
                        }});
                    }}
            );
        }};
        //导出单元格注释数据
        Map<String,Map<String,String>> commentMaps = new HashMap<String,Map<String,String>>(){{
            // Uses the same comment and validation constants as excelExport, so template and
            // export sheets show the same hints and drop-downs.
            put("指令",ThingConstant.ORDER_COMMENT_MAP);
        }};
        //导出单元格校验数据
        Map<String,Map<String,List<Object>>> validationMaps = new HashMap<String,Map<String,List<Object>>>(){{
            put("指令",ThingConstant.ORDER_VALIDATION_MAP);
        }};

        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",
                System.currentTimeMillis()+".xlsx",exportDatas,commentMaps,validationMaps);
    }


    /**
     * 获取描述信息
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs){
        // rs is ignored; each call returns a new map holding the shared comment constant under
        // "指令".
        return new HashMap<String,Map<String,String>>(){{
            put("指令",ThingConstant.ORDER_COMMENT_MAP);
        }};
    }

    /**
     * 获取验证信息
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs){
        //导出单元格校验数据
        return new HashMap<String,Map<String,List<Object>>>(){{
            // Like getCommentMap, this ignores rs and wraps the shared validation constant under
            // the sheet key.
            put("指令",ThingConstant.ORDER_VALIDATION_MAP);
        }};
    }
}
