/*
 * Exports thing entities to an Excel workbook, imports them back, and serves the blank template
 * plus the comment and validation maps that both downloads share. Export reads a fixed list of
 * properties, swaps stored codes and references for readable labels keyed by each property's
 * display name, and passes one sheet named 物实体 to the iiot_importexportexcel model. Import
 * reverses that mapping in two passes over the rows. The first pass collects project names, group
 * names, ids and marks, so projects, groups and existing entities are each fetched in one query.
 * The second pass converts and validates each row into a create list or an update list, and failed
 * rows are stored together as one iiot_import_error record.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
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

/**
 * Declared as model iiot_thing_entity with parent iiot_thing_entity; each service method works on
 * the RecordSet it is given and reaches other models through rs.getMeta().
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityExcelOperationExt extends Model {

    private final static Logger logger = LoggerFactory.getLogger(ThingEntityExcelOperationExt.class);

    /**
     * Rejects an update row that changes fields fixed after creation. model_id and entity_type
     * must equal the stored entity's values. Both are present here because the caller only calls
     * this after its blank checks pass. The row's model_id is already reduced to the part after
     * the first dot of the model id, so that is the form compared against the stored value.
     */
    private void checkUpdateEntity(RecordSet rs, Map<String, Object> entity, Map<String, Object> oldEntity) {
        if (!entity.get("model_id").equals(oldEntity.get("model_id"))) {
            throw new RuntimeException("【物模型】不能修改");
        }
        if (!entity.get("entity_type").equals(oldEntity.get("entity_type"))) {
            throw new RuntimeException("【实体类型】不能修改");
        }
        // Auth type is compared only when the row carries one, so a missing column or a null cell
        // leaves the stored value unchecked.
        if (entity.get("auth_type") != null && !entity.get("auth_type").equals(oldEntity.get("auth_type"))) {
            throw new RuntimeException("【认证类型】不能修改");
        }
    }

    @SDK.MethodService(description = "物实体Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // An empty filter falls back to entity types 1, 2 and 3, the same three codes the
        // entity_type branch below turns into labels.
        if (filter.size() == 0) {
            filter = Filter.in("entity_type", Arrays.asList("1", "2", "3"));
        }
        // The order of this list fixes the column order of the sheet, because each row map is a
        // LinkedHashMap filled by walking this list. A property with no metadata on the model gets
        // no column.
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
        // The property metadata is read from the model's own registration so that each column
        // header is the property's display name, not its field name.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        // One call with offset 0 and a limit of 100000000 fetches the matching rows without
        // paging; the same list drives both the query fields and the column loop.
        List<Map<String, Object>> searchResult = rs.search(filter, property_list, 100000000, 0, "");
        List<Map<String, Object>> result = new ArrayList<>();
        //group_id需要映射，所以先查询所有分组
        List<Map<String, Object>> groupAllList = rs.getMeta().get("iiot_base_group").search(Filter.equal("resource_model_name", "iiot_thing_entity"), Collections.singletonList("name"), 100000, 0, "");
        for (Map<String, Object> stringObjectMap : searchResult) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String property_key : property_list) {
                // Each property is found by a linear scan of the metadata for every row, and its
                // display name becomes the key, and so the header, of that cell.
                Optional<PropertyMeta> propertyMeta = properties.stream().filter(u -> u.getName().equals(property_key)).findFirst();
                if (propertyMeta.isPresent()) {
                    String displayNameMete = propertyMeta.get().getDisplayName();
                    String displayName;
                    // Two headers are renamed on the way out. excelImport maps 实体ID and
                    // 关联网关/SMDC实体ID back to 主键 and 关联网关 before its own display-name lookup, so
                    // both switches must change together.
                    switch (displayNameMete) {
                        case "主键":
                            displayName = "实体ID";
                            break;
                        case "关联网关":
                            displayName = "关联网关/SMDC实体ID";
                            break;
                        default:
                            displayName = displayNameMete;
                    }
                    switch (property_key) {
                        case "networkmode":
                            //直连、通过网关连接、通过SMDC连接
                            switch ((String) stringObjectMap.get(property_key)) {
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
                        case "gateway":
                            if (Objects.isNull(stringObjectMap.get(property_key))) {
                                map.put(displayName, "");
                            } else {
                                //网关 ID
                                String gateway_id = (String) ((HashMap) stringObjectMap.get(property_key)).get("value");
                                map.put(displayName, gateway_id);
                            }
                            break;
                        case "create_user":
                            //创建人
                            if (stringObjectMap.get(property_key) != null) {
                                // Only the creator's label is exported, so the column is for
                                // reading; import copies it back through its default branch as
                                // plain text.
                                map.put(displayName, ((HashMap) stringObjectMap.get(property_key)).get("label"));
                            } else {
                                map.put(displayName, "");
                            }
                            break;
                        case "model_id":
                        case "project_id":
                            // Model and project go out as labels. On import the model label is
                            // looked up as a model name and the project label is resolved to an id
                            // by name, so these labels must match those names for a round trip to
                            // work.
                            String value = stringObjectMap.get(property_key) != null ? (String) ((HashMap) stringObjectMap.get(property_key)).get("label") : "";
                            map.put(displayName, value);
                            break;
                        case "entity_type":
                            //实体类型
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
                        case "group_id":
                            //分组处理
                            String groupDisplay = "";
                            try {
                                // The field may hold a list or a JSON string. Either way the shape
                                // is a list of paths, each path a list of group ids ordered from
                                // the top group down.
                                List<List> groupIdList = null;
                                if (stringObjectMap.get(property_key) instanceof List) {
                                    groupIdList = (List) stringObjectMap.get(property_key);
                                } else if (stringObjectMap.get(property_key) instanceof String) {
                                    String groupId = (String) stringObjectMap.get(property_key);
                                    groupIdList = JSON.parseArray(groupId, List.class);
                                }
                                List<String> groupDisplayList = new ArrayList<>();
                                Set<String> groupIds = new HashSet<>();
                                // All ids across all paths are gathered first so that groupAllList
                                // is filtered once per row into an id-to-name map.
                                for (List list : groupIdList) {
                                    for (Object o : list) {
                                        groupIds.add((String) o);
                                    }
                                }
                                List<Map<String, Object>> groupMapList = groupAllList.stream().filter(bean -> groupIds.contains(bean.get("id"))).collect(Collectors.toList());
                                Map<String, String> groupMap = new HashMap<>();
                                for (Map<String, Object> gMap : groupMapList) {
                                    groupMap.put((String) gMap.get("id"), (String) gMap.get("name"));
                                }
                                // Each path becomes its names joined with "/", and paths are
                                // joined with ",". For example [[g1,g2],[g3]] with names A, B and
                                // C gives "A/B,C". Ids with no known group are skipped, so
                                // [[g1,gX]] gives just "A".
                                for (List list : groupIdList) {
                                    String display = "";
                                    for (Object o : list) {
                                        if (!groupMap.containsKey(o)) {
                                            continue;
                                        }
                                        // The first name found starts the path text, and every
                                        // later one is appended after a "/" separator.
                                        if (StringUtils.isBlank(display)) {
                                            display = groupMap.get(o);
                                        } else {
                                            display = display + "/";
                                            display = display + groupMap.get(o);
                                        }
                                    }
                                    groupDisplayList.add(display);
                                }
                                // This comma-and-slash format is exactly what excelImport splits
                                // on when it resolves the group column back to ids.
                                groupDisplay = String.join(",", groupDisplayList);
                            } catch (Exception e) {
                            }
                            // If any step inside the try throws, groupDisplay keeps its initial
                            // empty string, so the cell is written blank rather than failing the
                            // export.
                            map.put(displayName, groupDisplay);
                            break;
                        case "bind_match_rule":
                            // MapUtils.getString turns a non-null value into its toString form, so
                            // a rule stored as the number 1 still matches the case "1".
                            String bindMatchRule = MapUtils.getString(stringObjectMap, property_key);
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
                                }
                            }
                            break;
                        case "register_type":
                            String registerType = MapUtils.getString(stringObjectMap, property_key);
                            if (StringUtils.isNotBlank(registerType)) {
                                switch (registerType) {
                                    case "1":
                                        map.put(displayName, "手动注册");
                                        break;
                                    case "2":
                                        map.put(displayName, "自动注册");
                                        break;
                                }
                            }
                            break;
                        default:
                            // Every other property is written exactly as the search returned it.
                            map.put(displayName, stringObjectMap.get(property_key));
                            break;
                    }
                }
            }
            result.add(map);
        }

        // 构造数据data
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        // 物实体 is the sheet name excelImport reads back, and it is the key under which the comment
        // and validation maps are registered.
        exportDatas.put("物实体", result);
        // 构造注释map
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);
        // 构造校验规则map
        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);
        // Building the workbook is delegated to the exportWithStyle call; the file name is the
        // current epoch milliseconds plus .xlsx, and the call's return value is not used.
        rs.getMeta().get("iiot_importexportexcel")
                .call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    @SDK.MethodService(description = "物实体Excel导入")
    public String excelImport(RecordSet rs, String fileId) {
        // Returns an empty string when every row succeeds; a summary message is returned only when
        // at least one row failed.
        if (StringUtils.isBlank(fileId)) {
            throw new AppException("fileId不能为空");
        }
        //获取文件附件
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        String result = "";
        Integer successCount = 0;
        String fileName = (String) fileResult.get(0).get("name");
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();

        // 导入excel
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
        // 获取导入的物实体数据
        List<Map<String, Object>> excelList = fileMap.get("物实体");
        // An empty or missing 物实体 sheet fails the whole import before anything is written.
        if (CollectionUtils.isEmpty(excelList)) {
            throw new AppException("导入的物实体不能为空，请检查导入文件");
        }
        // 按倒序处理导入数据
        Collections.reverse(excelList);
        ModelMeta originModel = rs.getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();

        // A separate handle on iiot_thing_entity, used for the search_origin lookup of existing
        // entities.
        RecordSet entity_rs = rs.getMeta().get("iiot_thing_entity");

        // 构建循环数据
        // 项目名称集合
        Set<String> projectNameSet = new HashSet<>();
        Set<String> groupNameSetAll = new HashSet<>();
        List<String> entityIds = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        String tenantId = rs.getMeta().getTenantId();
        // The first pass only gathers lookup keys. Nothing is converted or validated here, so a
        // bad row still adds its names, ids and marks to the queries.
        for (Map<String, Object> entity : excelList) {

            for (String key : entity.keySet()) {
                // excel表头【实体ID】对应【主键】，【关联网关/SMDC实体ID】对应【关联网关】
                String displayName;
                switch (key) {
                    case "实体ID":
                        displayName = "主键";
                        break;
                    case "关联网关/SMDC实体ID":
                        displayName = "关联网关";
                        break;
                    default:
                        displayName = key;
                }
                // Headers are matched to properties by display name after the same two renames the
                // second pass uses; unknown headers are ignored.
                Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();

                if (property.isPresent()) {
                    String newKey = property.get().getName();
                    // Cells are cast to String, so this pass expects text cell values.
                    String valueByKey = (String) entity.get(key);
                    if ("project_id".equals(newKey)) {
                        //收集项目名称
                        projectNameSet.add(valueByKey);
                        continue;
                    } else if ("group_id".equals(newKey)) {
                        //收集分组名称
                        if (StringUtils.isNotBlank(valueByKey)) {
                            // A group cell such as "A/B,C" adds A, B and C, so one query fetches
                            // every group named anywhere in any path.
                            String[] split = valueByKey.split(",");
                            for (String s : split) {
                                String[] nameArray = s.split("/");
                                groupNameSetAll.addAll(Arrays.asList(nameArray));
                            }
                        }
                        continue;
                    } else if ("id".equals(newKey)) {
                        // Ids and marks are collected so that one query can find existing entities
                        // matched either by id or by mark.
                        entityIds.add(valueByKey);
                    } else if ("mark".equals(newKey)) {
                        marks.add(valueByKey);
                    }
                }
            }
        }

        // The collected project names are passed to the filter as a collection of names.
        List<Map<String, Object>> projectList = rs.getMeta().get("iiot_project").search(Filter.in("name", projectNameSet), Arrays.asList("id", "name"), 10000000, 0, null);
        Map<String, String> projectNameToIdMap = null;
        if (CollectionUtils.isNotEmpty(projectList)) {
            // Collectors.toMap throws on duplicate keys, so two projects with the same name fail
            // the whole import here.
            projectNameToIdMap = projectList.stream().collect(Collectors.toMap(u -> (String) u.get("name"), u -> (String) u.get("id")));
        } else {
            projectNameToIdMap = new HashMap<>();
        }

        // Only groups whose names appear in the file are fetched, with their parent_id, which the
        // path walk below uses to tell apart groups that share a name.
        List<Map<String, Object>> groupList = rs.getMeta().get("iiot_base_group").search(Filter.in("name", groupNameSetAll), Arrays.asList("name", "parent_id"), 1000000, 0, "");

        Map<String, Map<String, Object>> existIdToMap = new HashMap<>();
        Map<String, String> existMarkToIdMap = new HashMap<>();
        // Existing entities are only looked up when the sheet had an id column. Without one, mark
        // uniqueness is checked only among the rows of the file.
        if (entityIds.size() > 0) {
            List<String> propertyList = Arrays.asList("model_id", "model_name", "name", "entity_type", "mark", "gateway",
                    "project_id", "labels", "description", "networkmode", "auth_type", "conn_account", "conn_password",
                    "cert_file_key", "cert_is_download", "cert_download_user", "cert_download_time", "old_cert_file_key",
                    "old_cert_file_remain_type", "message_mark", "sampling_schemes");
            // Matching by id OR mark also returns entities that are not in the file but already
            // own a mark used in it, so those conflicts are caught.
            List<Map<String, Object>> existEntityList = (List<Map<String, Object>>) entity_rs.call("search_origin", Filter.in("id", entityIds).or(Filter.in("mark", marks)), propertyList, 1000000, 0, "");
            // Keyed by id so that a row's id decides between update and create; the fields fetched
            // include those that checkUpdateEntity compares.
            existIdToMap = existEntityList.stream().collect(Collectors.toMap(u -> (String) u.get("id"), u -> u));
            for (Map<String, Object> entity : existEntityList) {
                // Seeds mark ownership with the stored entities; the second pass then adds each
                // accepted row's mark to this same map.
                existMarkToIdMap.put((String) entity.get("mark"), (String) entity.get("id"));
            }
        }

        if (groupList == null) {
            groupList = new ArrayList<>();
        }
        List<Map<String, Object>> addEntityList = new ArrayList<>();
        List<Map<String, Object>> updateEntityList = new ArrayList<>();
        // Each row runs in its own try, so a failing row is recorded with its message and the
        // remaining rows still go ahead.
        for (Map<String, Object> entity : excelList) {
            try {
                Map<String, Object> rowData = new HashMap<>();
                for (String key : entity.keySet()) {
                    // excel表头【实体ID】对应【主键】，【关联网关/SMDC实体ID】对应【关联网关】
                    String displayName;
                    switch (key) {
                        case "实体ID":
                            displayName = "主键";
                            break;
                        case "关联网关/SMDC实体ID":
                            displayName = "关联网关";
                            break;
                        default:
                            displayName = key;
                    }
                    Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                    if (property.isPresent()) {
                        String newKey = property.get().getName();
                        String valueByKey = (String) entity.get(key);
                        // Null cells become empty strings, because a switch on a null String
                        // throws; empty strings then fall through to the blank checks below.
                        if (valueByKey == null) {
                            valueByKey = "";
                        }
                        switch (newKey) {
                            case "entity_type":
                                // A label not listed here leaves entity_type unset, and the row
                                // then fails with the empty entity type message.
                                switch (valueByKey) {
                                    case "设备":
                                        rowData.put(newKey, "1");
                                        break;
                                    case "网关":
                                        rowData.put(newKey, "2");
                                        break;
                                    case "SMDC":
                                        rowData.put(newKey, "3");
                                        break;
                                }
                                break;
                            case "networkmode":
                                //直连、通过网关连接、通过SMDC连接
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
                            case "model_id":
                                // The cell holds the model label written by export and is tried
                                // first as a model name. If no model is found, it is translated to
                                // the tenant's final model name and looked up again.
                                ModelMeta model = rs.getMeta().get(valueByKey).getModel();
                                //按原名找不到模型时，转换为租户下的最终模型名再查找
                                if (model == null) {
                                    String finalModelName = DataUtil2.transOriginalName2FinalName(valueByKey, tenantId);
                                    model = rs.getMeta().get(finalModelName).getModel();
                                }
                                if (Objects.isNull(model)) {
                                    throw new AppException("物实体：【" + entity.get("实体名称") + "】所属模型不存在，请检查数据");
                                }
                                String model_tempId = model.getId();
                                // Only the text after the first dot of the model id is kept. For
                                // example "abc.def" gives "def", and an id with no dot is kept
                                // whole because indexOf returns -1 and the substring starts at 0.
                                String model_id = model_tempId.substring(model_tempId.indexOf(".") + 1);
                                rowData.put(newKey, model_id);
                                break;
                            case "project_id":
                                // A project name that was not found gives null, which the blank
                                // check then reports as an empty project.
                                rowData.put(newKey, projectNameToIdMap.get(valueByKey));
                                break;
                            case "group_id":
                                //按分组路径逐级解析分组ID，重名分组按上级ID区分
                                List<Object> groupIdList = new ArrayList<>();
                                if (StringUtils.isNotBlank(valueByKey)) {
                                    String[] split = valueByKey.split(",");
                                    Set<String> nameSet = new HashSet<>();
                                    for (String s : split) {
                                        String[] nameArray = s.split("/");
                                        nameSet.addAll(Arrays.asList(nameArray));
                                    }
                                    // Candidates are narrowed to the groups whose names appear in
                                    // this cell before each path is walked.
                                    List<Map<String, Object>> mapList = groupList.stream().filter(u -> nameSet.contains((String) u.get("name"))).collect(Collectors.toList());

                                    for (String s : split) {
                                        String[] nameArray = s.split("/");
                                        List<String> groIdList = new ArrayList<>();
                                        String lastId = "";
                                        String lastName = "";
                                        // Each path is walked from the top. A name with one match
                                        // is taken whatever its parent. A name with several
                                        // matches must have the one whose parent_id equals the
                                        // previous segment's id. For example, in "A/B" with two
                                        // groups named B, the one under A is chosen. For the first
                                        // segment lastId is "", so a repeated top-level name only
                                        // matches a group whose parent_id is "".
                                        for (String name : nameArray) {
                                            List<Map<String, Object>> nameList = mapList.stream().filter(u -> u.get("name").equals(name)).collect(Collectors.toList());
                                            if (nameList.isEmpty()) {
                                                throw new AppException(String.format("未找到名称【%s】的分组", name));
                                            } else if (nameList.size() == 1) {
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
                                            // Every segment's id is appended, so a path of n names
                                            // gives n ids from the top group down.
                                            groIdList.add(lastId);
                                        }
                                        groupIdList.add(groIdList);
                                    }
                                } else {
                                    List<String> tempList = new ArrayList<>();
                                    // A blank group cell is stored as one path holding
                                    // entity_group_null rather than as an empty list.
                                    tempList.add("entity_group_null");
                                    groupIdList.add(tempList);
                                }
                                // fastjson's JSON.toJSON turns the nested lists into its JSON
                                // array form before they are stored on the row.
                                rowData.put(newKey, JSON.toJSON(groupIdList));
                                break;
                            case "bind_match_rule":
                                switch (valueByKey) {
                                    case "前缀匹配":
                                        // Match rule and register type are stored as Integers,
                                        // while entity_type is stored as the strings "1" to "3".
                                        rowData.put(newKey, 1);
                                        break;
                                    case "后缀匹配":
                                        rowData.put(newKey, 2);
                                        break;
                                    case "全匹配":
                                        rowData.put(newKey, 3);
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
                                }
                                break;
                            default:
                                // The raw cell is copied rather than valueByKey, so a null cell
                                // stays null here instead of becoming "".
                                rowData.put(newKey, entity.get(key));
                                break;

                        }
                    }
                }
                // Required fields are checked in this order and only the first missing one is
                // reported; entity_type is read through toString because the value is not
                // guaranteed to be a String.
                if (StringUtils.isBlank((String) rowData.get("name"))) {
                    throw new AppException("【实体名称】不能为空");
                } else if (rowData.get("entity_type") == null || StringUtils.isBlank(rowData.get("entity_type").toString())) {
                    throw new AppException("【实体类型】不能为空");
                } else if (StringUtils.isBlank((String) rowData.get("model_id"))) {
                    throw new AppException("【物模型】不能为空");
                } else if (StringUtils.isBlank((String) rowData.get("mark"))) {
                    throw new AppException("【物标识】不能为空");
                } else if (StringUtils.isBlank((String) rowData.get("project_id"))) {
                    throw new AppException("【所属项目】不能为空");
                } else if (StringUtils.isBlank((String) rowData.get("networkmode"))) {
                    throw new AppException("【连接方式】不能为空");
                } else {
                    String id = (String) rowData.get("id");
                    String currentMark = (String) rowData.get("mark");
                    // A mark is rejected when an existing entity or an earlier row already owns it
                    // under a different id. Reusing a mark under the same id is allowed, which
                    // lets an update row keep its own mark.
                    if (existMarkToIdMap.containsKey(currentMark) && !(existMarkToIdMap.get(currentMark).equals(id))) {
                        throw new AppException("【物标识】" + currentMark + "已存在");
                    } else {
                        // The mark is claimed by this row, so a later row in the file with the
                        // same mark and another id is rejected.
                        existMarkToIdMap.put(currentMark, id);
                    }

                    // A non-blank id that exists is an update, checked first for unchangeable
                    // fields. A non-blank id that does not exist is created with that id. A blank
                    // id is removed so the create call gets no id key.
                    if (StringUtils.isNotBlank(id)) {
                        // 更新
                        if (existIdToMap.containsKey(id)) {
                            checkUpdateEntity(rs, rowData, existIdToMap.get(id));
                            updateEntityList.add(rowData);
                        } else {
                            addEntityList.add(rowData);
                        }
                    } else {
                        rowData.remove("id");
                        addEntityList.add(rowData);
                    }
                    // Counts rows that passed validation; the writes below happen later, so this
                    // counts accepted rows, not rows already saved.
                    successCount++;
                }
            } catch (Exception e) {
                // The error entry puts the message first, then every original column, and
                // LinkedHashMap keeps that order. Messages longer than 1000 characters are cut to
                // 1000, and a blank message becomes a generic unknown-error text.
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

        // Nothing is written until every row has been checked. New rows go through one create call
        // and updates through one updateBatchByImport call, and an exception from either is not
        // caught here.
        if (addEntityList.size() > 0) {
            rs.create(addEntityList);
        }
        if (updateEntityList.size() > 0) {
            rs.call("updateBatchByImport", updateEntityList);
        }
        // All failed rows are saved together as one iiot_import_error record under the same 物实体
        // sheet key, with the file name and the import time.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();

            entityErrorMap.put("物实体", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {
                {
                    put("source", "iiot_thing_entity");
                    put("import_file_name", fileName);
                    put("import_ts", new Date());
                    // WriteMapNullValue keeps null cells in the JSON, so every original column
                    // still shows up for the failed rows.
                    put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
                }
            });
            // The counts are reported only when something failed; the failure count is the number
            // of error entries, one per failed row.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }

    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        // The template is one row of empty cells whose keys become the header columns in the order
        // listed, with the same renamed headers that excelImport maps back.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{
            {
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
                        put("型号", "");   //产品型号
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
            }
        }};

        // 构造注释map
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            // These are the same ThingConstant maps that getCommentMap and getValidationMap
            // return, registered under the same sheet name.
            put("物实体", ThingConstant.ENTITY_COMMENT_MAP);
        }};

        // 构造校验规则map
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("物实体", ThingConstant.ENTITY_VALIDATION_MAP);
        }};

        // Uses the same exportWithStyle call and timestamp file name as excelExport, so the
        // template has the same sheet name and the same comments and validation.
        rs.getMeta().get("iiot_importexportexcel")
                .call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    /**
     * Wraps the shared comment constants under the 物实体 sheet name; excelExport calls it directly,
     * and it is also exposed as its own service method.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("物实体", ThingConstant.ENTITY_COMMENT_MAP);
        }};
        return commentMaps;
    }

    /**
     * Wraps the shared validation constants under the 物实体 sheet name in the shape exportWithStyle
     * receives from both downloads.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("物实体", ThingConstant.ENTITY_VALIDATION_MAP);
        }};
        return validationMaps;
    }
}
