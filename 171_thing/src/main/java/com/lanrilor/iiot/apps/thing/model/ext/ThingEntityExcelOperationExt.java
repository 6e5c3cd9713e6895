/*
 * Converts thing-entity records to and from Excel through the iiot_importexportexcel model.
 * excelExport searches entities and builds one sheet row per record. Each field becomes a column
 * titled by the property's display name. Codes become Chinese labels, relations become labels or
 * ids, and group id paths become slash-joined names. The rows are then passed, with comment and
 * validation maps, to exportWithStyle. excelImport runs the reverse: it reads the sheet through
 * fileImport, maps titles back to property names and labels back to codes, checks required fields,
 * then creates or updates each entity and stores failed rows in iiot_import_error.
 * downLoadTemplate exports one empty row with the same titles, so a filled template imports under
 * the same sheet and column names.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityExcelOperationExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityExcelOperationExt.class);

    @SDK.MethodService(description = "物实体Excel导出")
    @SuppressWarnings("all")
    public void excelExport(RecordSet rs, Filter filter) {
        // An empty filter is replaced, so an unfiltered export only contains entity types 1, 2 and
        // 3, the three codes labelled in the entity_type case below.
        if (filter.size() == 0) {
            filter = Filter.in("entity_type", Arrays.asList("1", "2", "3"));
        }
        // Both the field list for the search and the column order of the sheet: each row is built
        // by walking this list into a LinkedHashMap, and a name with no matching property in the
        // model is dropped.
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
        property_list.add("bind_match_rule");
        property_list.add("register_type");
        ModelMeta originModel = rs.getModel();
        // Property metadata supplies each column title; it is scanned linearly for every cell of
        // every row.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        // One search with a very large limit and offset 0 fetches all matching rows at once and
        // keeps them in memory.
        List<Map<String, Object>> searchResult = rs.search(filter, property_list, 100000000, 0, "");
        List<Map<String, Object>> result = new ArrayList<>();
        // All thing-entity groups are loaded once, up to 100000, so group ids in every row are
        // resolved without a query per row; the rows are later matched through their "id" key.
        List<Map<String, Object>> groupAllList = rs.getMeta().get("iiot_base_group").search(Filter.equal("resource_model_name", "iiot_thing_entity"), Collections.singletonList("name"), 100000, 0, "");
        for (Map<String, Object> row : searchResult) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String property_key : property_list) {//解决key的顺序
                Optional<PropertyMeta> propertyMeta = properties.stream().filter(u -> u.getName().equals(property_key)).findFirst();
                if (!propertyMeta.isPresent()) {
                    continue;
                }
                String displayNameMete = propertyMeta.get().getDisplayName();
                String displayName;
                // Two display names are renamed to the column titles used in the sheet;
                // excelImport reverses exactly these two renames, so both places must change
                // together or those columns are lost on import.
                switch (displayNameMete) {
                    case "主键":
                        displayName = "实体ID";
                        break;
                    case "关联网关":
                        displayName = "关联网关/SMDC实体ID";
                        break;
                    default:
                        displayName = displayNameMete;
                        break;
                }
                // For coded fields, an unrecognised code puts nothing, so that column is absent
                // from that row's map rather than written as an empty cell.
                switch (property_key) {
                    case "networkmode":
                        switch ((String) row.get(property_key)) {
                            case "directConn":
                                map.put(displayName, "直接连接");
                                break;
                            case "gatewayConn":
                                map.put(displayName, "通过网关连接");
                                break;
                            case "smdcConn":
                                map.put(displayName, "通过SMDC连接");
                                break;
                            default:
                                break;
                        }
                        break;
                    case "entity_type":
                        switch ((String) row.get(property_key)) {
                            case "1":
                                map.put(displayName, "设备");
                                break;
                            case "2":
                                map.put(displayName, "网关");
                                break;
                            case "3":
                                map.put(displayName, "SMDC");
                                break;
                            default:
                                break;
                        }
                        break;
                    case "model_id":
                    case "project_id":
                        // Relation fields arrive as maps; the "label" entry is written, or an
                        // empty string when the relation is unset.
                        String value = row.get(property_key) != null ? (String) ((HashMap) row.get(property_key)).get("label") : "";
                        map.put(displayName, value);
                        break;
                    case "create_user":
                        if (row.get(property_key) != null) {
                            map.put(displayName, ((HashMap) row.get(property_key)).get("label"));
                        } else {
                            map.put(displayName, "");
                        }
                        break;
                    case "gateway":
                        if (Objects.isNull(row.get(property_key))) {
                            map.put(displayName, "");
                            break;
                        }
                        // For the gateway the related record's "value" entry is written instead of
                        // its label, matching the column title asking for an entity id; import
                        // copies that cell back unchanged.
                        String gateway_id = (String) ((HashMap) row.get(property_key)).get("value");
                        map.put(displayName, gateway_id);
                        break;
                    case "group_id":
                        String groupDisplay = "";
                        // group_id holds a list of paths, each a list of group ids from root to
                        // leaf, stored either as a list or as a JSON string. For example
                        // [["g1","g2"],["g3"]] with names A, B and C becomes "A/B,C".
                        try {
                            List<List> groupIdList = null;
                            if (row.get(property_key) instanceof List) {
                                groupIdList = (List) row.get(property_key);
                            }else if(row.get(property_key) instanceof String){
                                String groupId = (String) row.get(property_key);
                                groupIdList= JSON.parseArray(groupId,List.class);
                            }
                            List<String> groupDisplayList = new ArrayList<>();
                            Set<String> groupIds = new HashSet<>();
                            // If the value is neither a List nor a String, groupIdList is still
                            // null here, the loop throws, and the catch below leaves the cell
                            // empty.
                            for (List list : groupIdList) {
                                for (Object o : list) {
                                    groupIds.add((String) o);
                                }
                            }
                            // Only the groups referenced by this row are kept, giving an
                            // id-to-name map for joining.
                            List<Map<String, Object>> groupMapList = groupAllList.stream().filter(bean -> groupIds.contains(bean.get("id"))).collect(Collectors.toList());
                            Map<String, String> groupMap = new HashMap<>();
                            for (Map<String, Object> gMap : groupMapList) {
                                groupMap.put((String) gMap.get("id"), (String) gMap.get("name"));
                            }
                            for (List list : groupIdList) {
                                String display = "";
                                for (Object o : list) {
                                    // Ids with no known group are skipped, so a path whose ids are
                                    // all unknown adds an empty segment between the commas.
                                    if (!groupMap.containsKey(o)) continue;
                                    // The first resolved name starts the path; later names are
                                    // appended after a slash.
                                    if (StringUtils.isBlank(display)) {
                                        display = groupMap.get(o);
                                    } else {
                                        display = display + "/";
                                        display = display + groupMap.get(o);
                                    }
                                }
                                groupDisplayList.add(display);
                            }
                            groupDisplay = String.join(",", groupDisplayList);
                        } catch (Exception ignored) {
                        }
                        // Any failure while resolving groups leaves the column as an empty string
                        // instead of stopping the export.
                        map.put(displayName, groupDisplay);
                        break;
                    case "bind_match_rule":
                        // MapUtils.getString returns null for a missing key and uses toString for
                        // non-string values, so a stored number 1 still matches the case "1".
                        String bindMatchRule = MapUtils.getString(row, property_key);
                        if (StringUtils.isNotBlank(bindMatchRule)) {
                            switch (bindMatchRule) {
                                case "1":
                                    map.put(displayName, "前缀匹配");
                                    break;
                                case "2":
                                    map.put(displayName, "后缀匹配");
                                    break;
                                case "3":
                                    map.put(displayName, "全匹配");
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "register_type":
                        String registerType = MapUtils.getString(row, property_key);
                        if (StringUtils.isNotBlank(registerType)) {
                            switch (registerType) {
                                case "1":
                                    map.put(displayName, "手动注册");
                                    break;
                                case "2":
                                    map.put(displayName, "自动注册");
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        // Fields without special handling are written exactly as the search
                        // returned them.
                        map.put(displayName, row.get(property_key));
                        break;
                }
            }
            result.add(map);
        }
        // The sheet key must equal the one excelImport reads from the fileImport result.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("物实体", result);
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);
        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);
        // The output file is named after the current millisecond timestamp; data, comment and
        // validation maps are all keyed by the same sheet name.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);

    }

    @SDK.MethodService(description = "物实体Excel导入")
    @SuppressWarnings("all")
    public String excelImport(RecordSet rs, String fileId) {
        // A blank file id is rejected before any lookup.
        if (StringUtils.isBlank(fileId)) {
            throw new AppException("fileId不能为空");
        }
        // The file id is matched against the attachment's "key" field; only the first match's name
        // is used, later, for the error record.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        // Stays empty when every row imports, so an empty return means no row failed.
        String result = "";
        Integer successCount = 0;
        String fileName = (String) fileResult.get(0).get("name");
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        // fileImport returns sheets keyed by sheet name, each a list of rows keyed by column
        // title.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
        List<Map<String, Object>> excelList = fileMap.get("物实体");
        if (CollectionUtils.isEmpty(excelList)) {
            throw new AppException("导入的物实体不能为空，请检查导入文件");
        }
        // Reverses the list returned by fileImport in place, so rows are created or updated from
        // the last sheet row to the first.
        Collections.reverse(excelList);
        ModelMeta originModel = rs.getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        RecordSet entity_rs = rs.getMeta().get("iiot_thing_entity");
        for (Map<String, Object> entity : excelList) {
            // Each row has its own try, so a failing row is recorded and the remaining rows still
            // run; rows already saved stay saved.
            try {
                Map<String, Object> rowData = new HashMap<>();
                Iterator<String> iterator = entity.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String displayName;
                    // Reverses the two title renames made in excelExport so the titles match the
                    // model's display names again.
                    switch (key) {
                        case "实体ID":
                            displayName = "主键";
                            break;
                        case "关联网关/SMDC实体ID":
                            displayName = "关联网关";
                            break;
                        default:
                            displayName = key;
                            break;
                    }
                    // Titles are matched to properties by display name; a column matching no
                    // property is ignored.
                    Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                    if (property.isPresent()) {
                        String newKey = property.get().getName();
                        // Cells are cast to String, so non-string cells from fileImport would
                        // throw here and fail the row. A missing cell becomes "", which falls
                        // through the coded switches and leaves that field unset.
                        String valueByKey = (String) entity.get(key);
                        if (valueByKey == null) {
                            valueByKey = "";
                        }
                        switch (newKey) {
                            case "networkmode":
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
                                    default:
                                        break;
                                }
                                break;
                            case "project_id":
                                // The project cell holds a name; the first project with that name
                                // supplies the id. An unknown name leaves project_id unset, so the
                                // required check below rejects the row.
                                RecordSet projectRs = rs.getMeta().get("iiot_project").find(Filter.equal("name", valueByKey), 1, 0, "");
                                if (projectRs != null && projectRs.any()) {
                                    rowData.put(newKey, projectRs.getId());
                                }
                                break;
                            case "entity_type":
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
                                    default:
                                        break;
                                }
                                break;
                            case "model_id":
                                // The cell is used as a model name for the metadata lookup. The
                                // stored id is the part of the model id after the first dot, so
                                // "a.b" gives "b". With no dot, indexOf returns -1 and the whole
                                // id is kept.
                                ModelMeta model = rs.getMeta().get(valueByKey).getModel();
                                if (Objects.isNull(model)) {
                                    throw new AppException("物实体：【" + entity.get("实体名称") + "】所属模型为空，请检查数据");
                                }
                                String model_tempId = model.getId();
                                String model_id = model_tempId.substring(model_tempId.indexOf(".") + 1);
                                rowData.put(newKey, model_id);
                                break;
                            // The cell lists paths separated by commas, with group names inside
                            // each path separated by slashes. Each path becomes a list of ids from
                            // root to leaf, the reverse of the export format.
                            case "group_id":
                                List<Object> groupIdList = new ArrayList<>();
                                if (StringUtils.isNotBlank(valueByKey)) {
                                    String[] split = valueByKey.split(",");
                                    Set<String> nameSet = new HashSet<>();
                                    for (String s : split) {
                                        String[] nameArray = s.split("/");
                                        nameSet.addAll(Arrays.asList(nameArray));
                                    }
                                    // All groups named anywhere in the cell are fetched in one
                                    // query, limited to thing-entity groups.
                                    List<Map<String, Object>> mapList = rs.getMeta().get("iiot_base_group").search(Filter.equal("resource_model_name", "iiot_thing_entity").and(Filter.in("name", nameSet)), Arrays.asList("name", "parent_id"), 1000000, 0, "");
                                    for (String s : split) {
                                        String[] nameArray = s.split("/");
                                        List<String> groIdList = new ArrayList<>();
                                        String lastId = "";
                                        String lastName = "";
                                        for (String name : nameArray) {
                                            List<Map<String, Object>> nameList = mapList.stream().filter(u -> u.get("name").equals(name)).collect(Collectors.toList());
                                            if (nameList.isEmpty()) {
                                                throw new AppException(String.format("未找到名称【%s】的分组", name));
                                            }
                                            // A name held by one group is taken without checking
                                            // its parent. When several groups share the name, the
                                            // one whose parent_id equals the previous segment's id
                                            // is chosen. For "A/B" with two groups named B under
                                            // A1 and X, once A resolves to A1 the B under A1 is
                                            // picked. For a first segment lastId is still "", so
                                            // duplicates there only match a group whose parent_id
                                            // is "".
                                            if (nameList.size() == 1) {
                                                lastId = (String) nameList.get(0).get("id");
                                                lastName = (String) nameList.get(0).get("name");
                                            } else {
                                                String finalLastId = lastId;
                                                Optional<Map<String, Object>> parentOptional = nameList.stream().filter(u -> finalLastId.equals(u.get("parent_id"))).findFirst();
                                                if (!parentOptional.isPresent()) {
                                                    throw new AppException(String.format("分组名称【%s】不是分组【%s】的下级，请检查", name, lastName));
                                                }
                                                lastId = (String) parentOptional.get().get("id");
                                                lastName = (String) parentOptional.get().get("name");
                                            }
                                            groIdList.add(lastId);
                                        }
                                        groupIdList.add(groIdList);
                                    }
                                } else {
                                    // A blank cell stores a single path holding the marker
                                    // "entity_group_null" instead of an empty list.
                                    List<String> tempList = new ArrayList<>();
                                    tempList.add("entity_group_null");
                                    groupIdList.add(tempList);
                                }
                                // Nested lists are converted by fastjson into a JSON array
                                // structure before saving.
                                rowData.put(newKey, JSON.toJSON(groupIdList));
                                break;
                            case "bind_match_rule":
                                switch (valueByKey) {
                                    case "前缀匹配":
                                        rowData.put(newKey, 1);
                                        break;
                                    case "后缀匹配":
                                        rowData.put(newKey, 2);
                                        break;
                                    case "全匹配":
                                        rowData.put(newKey, 3);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case "register_type":
                                switch (valueByKey) {
                                    case "手动注册":
                                        rowData.put(newKey, 1);
                                        break;
                                    case "自动注册":
                                        rowData.put(newKey, 2);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                // Other columns are copied as the raw cell value under the
                                // property name.
                                rowData.put(newKey, entity.get(key));
                                break;
                        }
                    }
                }
                // Required fields are checked after mapping, so a label that did not map counts as
                // missing. entity_type alone uses toString because its mapped value is an Integer.
                if (StringUtils.isBlank((String) rowData.get("name"))) {
                    throw new AppException("【实体名称】不能为空");
                }
                if (rowData.get("entity_type") == null || StringUtils.isBlank(rowData.get("entity_type").toString())) {
                    throw new AppException("【实体类型】不能为空");
                }
                if (StringUtils.isBlank((String) rowData.get("model_id"))) {
                    throw new AppException("【物模型】不能为空");
                }
                if (StringUtils.isBlank((String) rowData.get("mark"))) {
                    throw new AppException("【物标识】不能为空");
                }
                if (StringUtils.isBlank((String) rowData.get("project_id"))) {
                    throw new AppException("【所属项目】不能为空");
                }
                if (StringUtils.isBlank((String) rowData.get("networkmode"))) {
                    throw new AppException("【连接方式】不能为空");
                }
                // A row with an id updates the existing entity, or creates one carrying that id if
                // none exists. A blank id is removed so create is not given it.
                String id = (String) rowData.get("id");
                if (StringUtils.isNotBlank(id)) {
                    RecordSet entity_exists = entity_rs.find(Filter.equal("id", id), 1, 0, "");
                    if (entity_exists.any()) {
                        entity_exists.update(rowData);
                    } else {
                        entity_rs.create(rowData);
                    }
                } else {
                    rowData.remove("id");
                    entity_rs.create(rowData);
                }
                successCount++;
            } catch (Exception e) {
                // The error row starts with the message column and then the original cells in
                // their order. The exception message is capped at 1000 characters, and a blank
                // message is replaced by a fixed text.
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                if (message.length() > 1000) {
                    message = message.substring(0, 1000);
                }
                errorMap.put("异常信息", message);
                errorMap.putAll(entity);
                errorData.add(errorMap);
            }
        }

        // An error record is stored only when at least one row failed. WriteMapNullValue keeps
        // null cells as keys, so every original column survives in error_data.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("物实体", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_thing_entity");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
            }});
            // The summary counts successes and failures; with no failures the method returns the
            // empty string set above.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }

    /**
     * One empty row whose keys give the column titles in order. The titles must match those
     * excelExport writes and excelImport maps back.
     */
    @SDK.MethodService(description = "获取导入模板")
    @SuppressWarnings("unchecked")
    public void downLoadTemplate(RecordSet rs) {
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{
            put("物实体", new ArrayList<Map<String, Object>>() {{
                add(new LinkedHashMap<String, Object>() {{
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
                    put("绑点匹配规则", "");
                    put("注册类型", "");
                }});
            }});
        }};
        // Same comment and validation constants that getCommentMap and getValidationMap return,
        // keyed by the same sheet name.
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("物实体", ThingConstant.ENTITY_COMMENT_MAP);
        }};
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("物实体", ThingConstant.ENTITY_VALIDATION_MAP);
        }};
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    /**
     * Wraps the ThingConstant comment map under the sheet name; excelExport calls it directly, and
     * it is also exposed as its own service.
     */
    @SDK.MethodService(description = "获取描述信息")
    @SuppressWarnings("unchecked")
    public Map getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("物实体", ThingConstant.ENTITY_COMMENT_MAP);
        }};
        return commentMaps;
    }

    /**
     * Wraps the ThingConstant validation map under the sheet name in the same way; the rs argument
     * is not used.
     */
    @SDK.MethodService(description = "获取验证信息")
    @SuppressWarnings("unchecked")
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("物实体", ThingConstant.ENTITY_VALIDATION_MAP);
        }};
        return validationMaps;
    }
}
