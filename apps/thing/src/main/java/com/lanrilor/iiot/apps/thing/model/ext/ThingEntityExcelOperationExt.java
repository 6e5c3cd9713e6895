/*
 * Adds Excel export, import and template download for thing entities, and passes spreadsheet data
 * through the iiot_importexportexcel model's exportWithStyle and fileImport calls. Export searches
 * entities and writes each property under a column header taken from its display name. It also
 * turns coded values (network mode, entity type, references, group paths) into readable text.
 * Import reverses this row by row: headers are matched back to properties by display name, text is
 * turned back into codes and ids, required fields are checked, and the row is updated or created
 * by id. Rows that fail are collected with their message into one iiot_import_error record, and a
 * summary string is returned only when some row failed.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Declared with name and parent both iiot_thing_entity; the class holds no fields, so all state
 * comes from the RecordSet passed to each method.
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityExcelOperationExt extends Model {

    /**
     * Builds one row per matching entity, keyed by column header, and hands the sheet to
     * exportWithStyle with a file name made of the current epoch milliseconds plus .xlsx. Nothing
     * is returned, so delivering the file is left to that call.
     */
    @SDK.MethodService(description = "物实体Excel导出")
    public void excelExport(RecordSet rs, Filter filter){
        //查询条件
        if (filter.size() == 0){
            // An empty filter is replaced, not narrowed: the export then covers only entity types
            // 1, 2 and 3.
            filter = Filter.in("entity_type", Arrays.asList("1", "2", "3"));
        }
        // The order of this list fixes the column order of the sheet, because each row is a
        // LinkedHashMap filled by iterating it; a name with no matching property in the model
        // metadata gets no column.
        List<String> property_list = new ArrayList<>();
        property_list.add("name");
        property_list.add("mark");
        property_list.add("id");
        property_list.add("entity_type");
        property_list.add("networkmode");
        property_list.add("gateway");
        property_list.add("message_mark");
        property_list.add("auth_type");
        property_list.add("conn_account");
        property_list.add("conn_password");
        property_list.add("labels");
        property_list.add("manufactor");
        property_list.add("model_number");
        property_list.add("firmware_version");
        property_list.add("hardware_version");
        property_list.add("create_user");
        property_list.add("model_id");
        property_list.add("create_date");
        property_list.add("project_id");
        property_list.add("group_id");
        //查询当前模型
        ModelMeta originModel = rs.getModel();
        // Property metadata of the current model is used below to turn each property name into its
        // display name.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        //数据库查询
        rs.getMeta().addArgument("useDisplayForModel", true);
        // The very large limit with offset 0 fetches all matching rows in one call.
        List<Map<String, Object>> searchResult = rs.search(filter, property_list, 100000000, 0, "");
        List<Map<String, Object>> result = new ArrayList<>();
        // Groups of the thing-entity resource are loaded once, so the group ids in each row are
        // turned into names without a query per row; the code below reads both id and name from
        // each map.
        List<Map<String, Object>> groupAllList = rs.getMeta().get("iiot_base_group")
                .search(Filter.equal("resource_model_name", "iiot_thing_entity"), Arrays.asList("name"), 100000, 0, "");
        for (Map<String, Object> stringObjectMap : searchResult) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String property_key : property_list) {
                //直接使用displayName作为导出字段的key,用于导出
                Optional<PropertyMeta> propertyMeta = properties.stream().filter(u -> u.getName().equals(property_key)).findFirst();
                if (propertyMeta.isPresent()) {
                    String displayNameMete = propertyMeta.get().getDisplayName();
                    String displayName;
                    // Two display names are renamed for the sheet; excelImport maps these exact
                    // headers back, so both switches must change together.
                    switch (displayNameMete) {
                        case "关联网关":
                            displayName = "关联网关/SMDC实体ID";
                            break;
                        case "主键":
                            displayName = "实体ID";
                            break;
                        default:
                            displayName = displayNameMete;
                            break;
                    }

                    // Coded or referenced values become readable text; any other property is
                    // copied as the search returned it.
                    switch (property_key) {
                        case "gateway":
                            if (Objects.isNull(stringObjectMap.get(property_key))) {
                                map.put(displayName, "");
                            } else {
                                // The gateway reference is exported as its id from the value key,
                                // matching the ID wording of its header, not as a label.
                                String gateway_id = (String) ((HashMap) stringObjectMap.get(property_key)).get("value");
                                map.put(displayName, gateway_id);
                            }
                            break;
                        case "networkmode":
                            // A missing or unrecognised network mode puts no entry, so that row
                            // has no value in this column.
                            switch (Objects.toString(stringObjectMap.get(property_key), "")) {
                                case "directConn":
                                    map.put(displayName, "直接连接");
                                    break;
                                case "gatewayConn":
                                    map.put(displayName, "通过网关连接");
                                    break;
                                case "smdcConn":
                                    map.put(displayName, "通过SMDC连接");
                                    break;
                            }
                            break;
                        case "entity_type":
                            // Only codes 1, 2 and 3 get a label and any other code adds no entry;
                            // the value is cast to String, so the search must return entity_type
                            // as text.
                            switch ((String) stringObjectMap.get(property_key)) {
                                case "1":
                                    map.put(displayName, "设备");
                                    break;
                                case "2":
                                    map.put(displayName, "网关");
                                    break;
                                case "3":
                                    map.put(displayName, "SMDC");
                                    break;
                            }
                            break;
                        case "create_user":
                            if (stringObjectMap.get(property_key) != null) {
                                // The creator is exported by its label, and a missing creator
                                // becomes an empty cell.
                                map.put(displayName, ((HashMap) stringObjectMap.get(property_key)).get("label"));
                            } else {
                                map.put(displayName, "");
                            }
                            break;
                        case "model_id":
                        case "project_id":
                            // Model and project are exported by label; excelImport later resolves
                            // these names back to ids.
                            String value = stringObjectMap.get(property_key) != null ? (String) ((HashMap) stringObjectMap.get(property_key)).get("label") : "";
                            map.put(displayName, value);
                            break;
                        case "group_id":
                            String groupDisplay = "";
                            try {
                                // The stored value is a list of paths, each a list of group ids
                                // from top level down, given either as a List or as a JSON string.
                                // Each path becomes its names joined by slashes, and paths are
                                // joined by commas: [[g1,g2],[g3]] with names A, B and C gives
                                // "A/B,C".
                                List<List> groupIdList = null;
                                if (stringObjectMap.get(property_key) instanceof List) {
                                    groupIdList = (List) stringObjectMap.get(property_key);
                                } else if (stringObjectMap.get(property_key) instanceof String) {
                                    String groupId = (String) stringObjectMap.get(property_key);
                                    groupIdList = JSON.parseArray(groupId, List.class);
                                }
                                List<String> groupDisplayList = new ArrayList<>();
                                Set<String> groupIds = new HashSet<>();
                                for (List list : groupIdList) {
                                    for (Object o : list) {
                                        groupIds.add((String) o);
                                    }
                                }
                                // Only the groups referenced by this row are kept from the
                                // preloaded list, then indexed by id for the lookups below.
                                List<Map<String, Object>> groupMapList = groupAllList.stream().filter(bean -> groupIds.contains(bean.get("id"))).collect(Collectors.toList());
                                Map<String, String> groupMap = new HashMap<>();
                                for (Map<String, Object> gMap : groupMapList) {
                                    groupMap.put((String) gMap.get("id"), (String) gMap.get("name"));
                                }
                                for (List list : groupIdList) {
                                    String display = "";
                                    for (Object o : list) {
                                        // Ids with no known group are skipped, so a path whose
                                        // groups are all unknown gives an empty segment.
                                        if (groupMap.containsKey(o)) {
                                            if (StringUtils.isBlank(display)) {
                                                display = groupMap.get(o);
                                            } else {
                                                display += "/";
                                                display += groupMap.get(o);
                                            }
                                        }
                                    }
                                    groupDisplayList.add(display);
                                }
                                groupDisplay = String.join(",", groupDisplayList);
                            } catch (Exception e) {
                            }
                            // Reached with an empty string if anything above threw, including when
                            // the stored value is neither a List nor a String, so one bad group
                            // value blanks this cell and the export goes on.
                            map.put(displayName, groupDisplay);
                            break;
                        default:
                            map.put(displayName, stringObjectMap.get(property_key));
                            break;
                    }
                }
            }
            result.add(map);
        }

        // The key becomes the sheet name; excelImport reads the same key back from the result of
        // fileImport.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("物实体", result);

        // Comment and validation maps are keyed by the same sheet name as the data.
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);

        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);

        rs.getMeta().get("iiot_importexportexcel")
                .call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }


    /**
     * Returns an empty string when every row succeeds and a summary only when at least one fails;
     * a blank fileId or an unknown attachment throws before any row is processed.
     */
    @SDK.MethodService(description = "物实体Excel导入")
    public String excelImport(RecordSet rs, String fileId){
        //参数合法性检查
        if (StringUtils.isBlank(fileId)){
            throw new ArgumentNullException("fileId不能为空");
        }
        //查询文件数据
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("key", fileId), Arrays.asList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()){
            throw new UserException("未找到文件，ID："+ fileId);
        }
        String result = "";
        Integer successCount = 0;
        String fileName = (String) fileResult.get(0).get("name");
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        // The cast assumes fileImport returns sheets keyed by name, each a list of rows keyed by
        // header; the thing sheet is read under the name that excelExport writes.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta()
                .get("iiot_importexportexcel").call("fileImport", fileId);
        List<Map<String, Object>> excelList = fileMap.get("物实体");
        //查询模型
        ModelMeta originModel = rs.getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        //获取物实体表
        RecordSet entity_rs = rs.getMeta().get("iiot_thing_entity");
        //导入
        for (Map<String, Object> entity: excelList) {
            // Each row has its own try, so a bad row is recorded and the loop moves on, and rows
            // already written stay written.
            try {
                Map<String, Object> rowData = new HashMap<>();
                //按表头名称找到对应属性并赋值
                for (String key: entity.keySet()) {
                    String displayName;
                    // Reverses the header renames done by excelExport so headers match property
                    // display names again; headers with no matching property are ignored.
                    switch (key) {
                        case "关联网关/SMDC实体ID":
                            displayName = "关联网关";
                            break;
                        case "实体ID":
                            displayName = "主键";
                            break;
                        default:
                            displayName = key;
                            break;
                    }
                    Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                    if (property.isPresent()) {
                        String newKey =  property.get().getName();
                        // Cells are cast to String, and an empty cell becomes an empty string so
                        // the switches below never see null.
                        String valueByKey = (String) entity.get(key);
                        if (valueByKey == null){
                            valueByKey = "";
                        }
                        switch (newKey){
                            case "networkmode":
                                // Unrecognised text leaves networkmode unset, which the required
                                // check below then reports.
                                switch (valueByKey) {
                                    case "直接连接":
                                        rowData.put(newKey, "directConn");
                                        break;
                                    case "通过网关连接":
                                        rowData.put(newKey, "gatewayConn");
                                        break;
                                    case "通过SMDC连接":
                                        rowData.put(newKey, "smdcConn");
                                        break;
                                }
                                break;
                            case "entity_type":
                                // Entity type is stored as an Integer, so the required check below
                                // uses toString rather than a String cast.
                                switch (valueByKey) {
                                    case "设备":
                                        rowData.put(newKey, 1);
                                        break;
                                    case "网关":
                                        rowData.put(newKey, 2);
                                        break;
                                    case "SMDC":
                                        rowData.put(newKey, 3);
                                        break;
                                }
                                break;
                            case "model_id":
                                String modelName = valueByKey;
                                // The cell holds the model name shown on export and is looked up
                                // as a model in metadata. The id saved is the part after the first
                                // dot of that model's id: "a.b.c" gives "b.c", and an id with no
                                // dot is kept whole because indexOf gives -1 and the substring
                                // starts at 0.
                                ModelMeta model = rs.getMeta().get(modelName).getModel();
                                if (Objects.isNull(model)){
                                    throw new MetaException("物实体：【" + entity.get("实体名称") + "】所属模型为空，请检查数据");
                                }
                                String model_tempId = model.getId();
                                String model_id = model_tempId.substring(model_tempId.indexOf(".") + 1);
                                rowData.put(newKey, model_id);
                                break;
                            case "project_id":
                                String projectName = valueByKey;
                                // Matched by project name, first hit only; when nothing matches,
                                // project_id stays unset and the row fails the required check
                                // below.
                                RecordSet projectRs = rs.getMeta().get("iiot_project").find(Filter.equal("name", projectName), 1, 0, "");
                                if (projectRs != null && projectRs.any()){
                                    rowData.put(newKey, projectRs.getId());
                                }
                                break;
                            case "group_id":
                                String groupDisplay = valueByKey;
                                // A blank group cell fails the row.
                                if (StringUtils.isBlank(groupDisplay)){
                                    throw new Exception("分组不能为空");
                                }
                                List<List<String>> groupIdList = new ArrayList<>();
                                // Comma separates paths and slash separates levels, the same
                                // format that excelExport writes.
                                String[] split = groupDisplay.split(",");
                                //先查询分组表中名称
                                Set<String> nameSet = new HashSet<>();
                                for (String s : split) {
                                    String[] nameArray = s.split("/");
                                    for (String name : nameArray) {
                                        nameSet.add(name);
                                    }
                                }
                                // All names from all paths are fetched in one query limited to
                                // thing-entity groups, instead of one query per name.
                                List<Map<String, Object>> mapList = rs.getMeta().get("iiot_base_group").search(Filter.equal("resource_model_name", "iiot_thing_entity").and(Filter.in("name", nameSet)), Arrays.asList("name", "parent_id"), 1000000, 0, "");
                                for (String s : split) {
                                    String[] nameArray = s.split("/");
                                    List<String> groIdList = new ArrayList<>();
                                    String lastId = "";
                                    String lastName = "";
                                    // Walks the path from the top, resolving each name to a group
                                    // id. A unique name is taken directly. A repeated name is
                                    // resolved to the group whose parent_id equals the id found
                                    // one level up: for "A/B" with two groups named B, the one
                                    // whose parent is A's id is chosen. At the first level lastId
                                    // is empty, so a repeated top-level name matches only a group
                                    // with an empty parent_id.
                                    for (String name : nameArray) {
                                        List<Map<String, Object>> nameList = mapList.stream()
                                                .filter(u -> u.get("name").equals(name))
                                                .collect(Collectors.toList());
                                        if (Objects.isNull(nameList) || nameList.isEmpty()){
                                            throw new MetaException(String.format("未找到名称【%s】的分组", name));
                                        }
                                        if (nameList.size() == 1){
                                            //名称唯一，直接取该分组
                                            lastId = (String) nameList.get(0).get("id");
                                            lastName = (String) nameList.get(0).get("name");
                                        }else {
                                            //名称重复，取父级为上一级分组的那个
                                            String finalLastId = lastId;
                                            Optional<Map<String, Object>> parentOptional = nameList.stream().filter(u -> finalLastId.equals(u.get("parent_id"))).findFirst();
                                            //不是上一级分组的下级，报错
                                            if (!parentOptional.isPresent()){
                                                throw new MetaException(String.format("分组名称【%s】不是分组【%s】的下级，请检查", name, lastName));
                                            }
                                            lastId = (String) parentOptional.get().get("id");
                                            lastName = (String) parentOptional.get().get("name");
                                        }
                                        // The id of every level is kept, so the stored path lists
                                        // ancestors first, which is the shape excelExport reads.
                                        groIdList.add(lastId);
                                    }
                                    groupIdList.add(groIdList);
                                }
                                if (Objects.isNull(groupIdList) || groupIdList.isEmpty()){
                                    List<String> tempList = new ArrayList<>();
                                    tempList.add("entity_group_all");
                                    groupIdList.add(tempList);
                                }
                                // Stored as a JSON array of id arrays.
                                rowData.put(newKey, JSON.toJSON(groupIdList));
                                break;
                            default:
                                // Other columns are copied unconverted, including the id column
                                // used for the update-or-create step below.
                                rowData.put(newKey, entity.get(key));
                                break;
                        }
                    }
                }
                // Required fields are checked after all columns are mapped, so a value that failed
                // conversion appears here as missing; the exception message becomes the row's
                // error text.
                if (StringUtils.isBlank((String) rowData.get("name"))){
                    throw new Exception("【实体名称】不能为空");
                }
                if (rowData.get("entity_type") == null || StringUtils.isBlank(rowData.get("entity_type").toString())){
                    throw new Exception("【实体类型】不能为空");
                }
                if (StringUtils.isBlank((String) rowData.get("model_id"))){
                    throw new Exception("【物模型】不能为空");
                }
                if (StringUtils.isBlank((String) rowData.get("mark"))){
                    throw new Exception("【物标识】不能为空");
                }
                if (StringUtils.isBlank((String) rowData.get("project_id"))){
                    throw new Exception("【所属项目】不能为空");
                }
                if (StringUtils.isBlank((String) rowData.get("networkmode"))){
                    throw new Exception("【连接方式】不能为空");
                }

                // A non-blank id updates the entity with that id, or creates one that carries it;
                // a blank id is removed first so that creation does not receive an empty id.
                String id = (String) rowData.get("id");
                if (StringUtils.isNotBlank(id)){//如果同步数据则查询数据库中是否有该主键数据，有则更新，无则创建
                    RecordSet entity_exists = entity_rs.find(Filter.equal("id", id), 1, 0, "");
                    if (entity_exists.any()){
                        entity_exists.update(rowData);
                    }else {
                        entity_rs.create(rowData);
                    }
                }else {
                    rowData.remove("id");
                    entity_rs.create(rowData);
                }

                // Counted only after the write returns without throwing.
                successCount++;
            }catch (Exception e){
                // The error row starts with the message column followed by the original cells in
                // header order, so the stored error data mirrors the imported sheet.
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)){
                    message = ("未知错误");
                }
                errorMap.put("异常信息", message);
                errorMap.putAll(entity);
                errorData.add(errorMap);
            }
        }
        // All failures go into one record holding the source model, file name, time and the error
        // rows as JSON, with null cells kept by WriteMapNullValue; nothing is stored when every
        // row succeeds.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("物实体", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_thing_entity");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
            }});
            // Set only on failure: 8 successes and 2 failures give counts of 8 and 2 in the
            // message.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }


    /**
     * Exports the sheet with one row of empty cells whose keys set the template headers, including
     * the two renamed headers that excelImport maps back. The headers are fixed text rather than
     * read from property metadata, so a changed display name must be changed here too.
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs){
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>(){{
            put("物实体", new ArrayList<Map<String, Object>>(){{
                add(new LinkedHashMap<String, Object>(){{
                    put("实体名称", "");
                    put("物标识", "");
                    put("实体ID", "");
                    put("实体类型", "");
                    put("连接方式", "");
                    put("关联网关/SMDC实体ID", "");
                    put("通讯标识", "");
                    put("认证类型", "");
                    put("认证标识", "");
                    put("认证密钥", "");
                    put("标签", "");
                    put("厂商", "");
                    put("型号", "");
                    put("固件版本号", "");
                    put("硬件版本号", "");
                    put("创建人", "");
                    put("物模型", "");
                    put("创建时间", "");
                    put("所属项目", "");
                    put("分组", "");
                }});
            }});
        }};
        // The same comment and validation maps that getCommentMap and getValidationMap return,
        // built inline under the same sheet name.
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>(){{
            put("物实体", ThingConstant.ENTITY_COMMENT_MAP);
        }};
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>(){{
            put("物实体", ThingConstant.ENTITY_VALIDATION_MAP);
        }};
        rs.getMeta().get("iiot_importexportexcel")
                .call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }


    /**
     * Returns the ThingConstant comment map under the sheet name; the RecordSet argument is not
     * read.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs){
        return new HashMap<String, Map<String, String>>(){{
            put("物实体", ThingConstant.ENTITY_COMMENT_MAP);
        }};
    }

    /**
     * Returns the ThingConstant validation map under the sheet name; the RecordSet argument is not
     * read.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs){
        return new HashMap<String, Map<String, List<Object>>>(){{
            put("物实体", ThingConstant.ENTITY_VALIDATION_MAP);
        }};
    }

}
