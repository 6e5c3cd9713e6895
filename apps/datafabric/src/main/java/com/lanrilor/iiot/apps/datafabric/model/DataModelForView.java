/*
 * Builds the nested map that a low-code front end renders as the screens for one user-defined data
 * model: a search panel, a grid, a form, and a per-field registration map under "fields".
 * getModelViewWithMenu drives the whole build. It loads the model row and its field rows, passes
 * each field through the private column builders, then adds parts that depend on the model type
 * (thingDevice, businessData or dataDictionary). Many entries hold JavaScript source as plain
 * strings (validators, click handlers, request hooks) that call window.Tech helpers on the client;
 * this code only assembles that text. Several later steps copy or mutate maps already placed in
 * lists, so the order of calls inside getModelViewWithMenu matters.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.DateUtil;
import com.lanrilor.iiot.apps.datafabric.common.MenuUtils;
import com.lanrilor.iiot.apps.datafabric.common.SeedModelUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_data_model", parent = "iiot_data_model", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "数据建模模型")
public class DataModelForView extends BaseModel<DataModelForView> {
    /**
     * Used only to log system-dimension fields that getFormColumnView locks.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataModelForView.class);

    /**
     * Default entry point: the same result as getModelViewWithMenu with custom-menu handling off.
     * The search columns keep their plain widgets and the device grid gets the fixed add/delete
     * toolbar. The form columns still go through formViewByCustomMenu, because that method applies
     * it for every model type.
     */
    @MethodService(name = "getModelView", description = "获取数据模型视图")
    public Map<String, Object> getModelView(RecordSet rs, String dataModelId, String iiotModelName) {
        return getModelViewWithMenu(rs, dataModelId, iiotModelName, false, null, null);
    }

    /**
     * Returns a map with the keys app, advancedComponent, permissions, model, fields and views. A
     * null customMenu counts as false. menuId is read only by the businessData and dataDictionary
     * toolbars, and hexMenuName only by the thingDevice toolbar, in both cases only when
     * customMenu is true. Throws AppException when the model or its fields are missing, or when
     * the model type is not one of the three handled types.
     */
    @MethodService(description = "获取自定义菜单数据模型视图")
    public Map<String, Object> getModelViewWithMenu(RecordSet rs, String dataModelId, String iiotModelName, Boolean customMenu, String menuId, String hexMenuName) {
        // customMenu is a boxed flag, so defaulting it here prevents a NullPointerException when
        // the later if (customMenu) checks unbox it.
        if (customMenu == null) {
            customMenu = false;
        }

        Map<String, Object> data = new HashMap<>();

        //数据模型
        List<Map<String, Object>> dataModelList = rs.search(Filter.equal("id", dataModelId), Collections.singletonList("*"), 10000, 0, "create_date desc");
        // The model search matches on id and sorts by create_date descending, so if several rows
        // share the id, index 0 is the newest. An empty result stops the build with an
        // AppException that names the id.
        if (CollectionUtils.isEmpty(dataModelList)) {
            throw new AppException("该数据模型【%s】不存在", dataModelId);
        }
        Map<String, Object> dataModel = dataModelList.get(0);

        // Both flags default to false when the column is missing. type is read again later as
        // dataModelType and chooses the model-specific branch. Here it only adjusts the entity_id
        // and entity_name handling.
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModel, "time_series_store", false);
        boolean isAutoLinkEntity = MapUtils.getBooleanValue(dataModel, "auto_link_thing_entity", false);
        String type = MapUtils.getString(dataModel, "type");

        //数据字段列表
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        // Field rows are ordered by sequence, with ties broken by newest create_date. That order
        // carries straight through to the search, grid and form column lists. At most 10000 fields
        // are read. A model with no fields is rejected, so the loop below runs at least once.
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.equal("data_model_id", dataModelId), Collections.singletonList("*"), 10000, 0, "sequence,create_date desc");
        if (CollectionUtils.isEmpty(dataFieldList)) {
            throw new AppException("该数据模型【%s】不存在数据字段", dataModelId);
        }

        // These accumulators are filled by the field loop. searchColumns, gridColumns and
        // formColumns become the columns of the three views. fieldsColumns is keyed by field
        // identify and becomes data.fields. If two fields share an identify, only the later one
        // stays in fieldsColumns.
        List<Map<String, Object>> searchColumns = new ArrayList<>();

        List<Map<String, Object>> gridColumns = new ArrayList<>();

        List<Map<String, Object>> formColumns = new ArrayList<>();

        Map<String, Map<String, Object>> fieldsColumns = new HashMap<>();

        // Each field is checked separately for every view. Queryable fields go to search, visible
        // fields go to the grid, and every field except the WorkStatus and ThingStatus types goes
        // to the form. Every field gets a registration entry.
        for (Map<String, Object> dataField : dataFieldList) {

            //查询视图
            Boolean queryable = MapUtils.getBooleanValue(dataField, "queryable", false);
            // getBooleanValue returns false for a missing flag, so a field must be marked
            // queryable explicitly to appear in the search panel; the same applies to visible for
            // the grid.
            if (queryable) {
                Map<String, Object> searchItemView = getSearchColumnView(dataField, isTimeSeriesStore, type);
                searchColumns.add(searchItemView);
            }

            //列表视图
            Boolean visible = MapUtils.getBooleanValue(dataField, "visible", false);
            if (visible) {
                // A grid column takes the field's display name and identify and is marked custom.
                // It gets no data_type, so the custom-menu rewriting never changes grid columns.
                Map<String, Object> gridItem = new HashMap<String, Object>() {{
                    put("displayName", MapUtils.getString(dataField, "name"));
                    put("name", MapUtils.getString(dataField, "identify"));
                    put("custom", true);
                    put("placeholder", "");
                }};
                // In time-series device models the entity_id column header becomes a fixed "thing
                // entity id" label, the same label getSearchColumnView gives this field in the
                // search panel.
                if (isTimeSeriesStore && "thingDevice".equals(type) && "entity_id".equals(MapUtils.getString(dataField, "identify"))) {
                    gridItem.put("displayName", "物实体id");
                }
                gridColumns.add(gridItem);
            }

            // 维度列表
            RecordSet dimensionRs = rs.getMeta().get("iiot_dimension");
            // The dimension list is read inside the loop, once for each field, with no filter and
            // only the id and is_sys_dimension columns. getFormColumnView and getFormField both
            // receive it, and each uses it only for Dimension-type fields when auto-linking is on.
            List<Map<String, Object>> dimensionList = dimensionRs.search(null, Stream.of("id", "is_sys_dimension").collect(Collectors.toList()), 10000, 0, "");
            //表单视图
            Map<String, Object> formColumnView = getFormColumnView(dataField, type, isTimeSeriesStore, isAutoLinkEntity, dimensionList);
            // getFormColumnView returns an empty map for WorkStatus and ThingStatus fields, which
            // keeps them out of the form.
            if (!formColumnView.isEmpty()) {
                formColumns.add(formColumnView);
            }

            //数据注册字段列表
            Map<String, Object> fieldColumnItem = getFormField(rs, dataField, isAutoLinkEntity, dimensionList);
            // Registration entries are keyed by identify. In the thingDevice branch, the entity_id
            // key is later replaced by a fixed entry, so a field with that identify loses its own
            // registration data there.
            fieldsColumns.put(MapUtils.getString(dataField, "identify"), fieldColumnItem);


        }

        // Time-series device models get an extra entity_name column in both the grid and the
        // search panel. It is inserted at index 2 when a list holds more than two items, and
        // appended otherwise. With 5 columns it becomes the third; with 2 it is appended as the
        // third; with 1 it becomes the second. Both lists hold the same map instance.
        if (isTimeSeriesStore && "thingDevice".equals(type)) {
            Map<String, Object> entityName = new HashMap<String, Object>() {{
                put("displayName", "实体名称");
                put("name", "entity_name");
                put("custom", true);
            }};
            if (gridColumns.size() > 2) {
                gridColumns.add(2, entityName);
            } else {
                gridColumns.add(entityName);
            }
            if (searchColumns.size() > 2) {
                searchColumns.add(2, entityName);
            } else {
                searchColumns.add(entityName);
            }
        }

        // The tags widget is appended after every field column and before the thingDevice-only
        // widgets. It sits in group_1 with the ordinary fields.
        Map<String, Object> tagsFormView = getTagsFormView();
        formColumns.add(tagsFormView);

        Map<String, Object> groupConf = new HashMap<>();
        groupConf.put("name", "基本信息");
        groupConf.put("id", "group_1");
        // This registration entry for tags has the String data type. Its groupConf is the map
        // built just above, which has the same content as the one inside the tags form column but
        // is a separate object.
        fieldsColumns.put("tags", new HashMap<String, Object>() {{
            put("displayName", "标签");
            put("name", "tags");
            put("dataType", "String");
            put("custom", true);
            put("groupConf", groupConf);
        }});

        // The fixed app name also starts every authInfo id below, in the pattern
        // iiot_data_fabric.<model>.getModelView.<view>:master.
        data.put("app", "iiot_data_fabric");

        Map<String, Object> advancedComponent = new HashMap<>();
        List<Object> uiScheme = new ArrayList<>();

        // advancedComponent holds a single uiScheme entry in which only signType is set. name,
        // signId, signContent and isAdminData are null.
        Map<String, Object> uiSchemeItem = new HashMap<>();
        uiSchemeItem.put("name", null);
        uiSchemeItem.put("signId", null);
        uiSchemeItem.put("signType", "uiScheme");
        uiSchemeItem.put("signContent", null);
        uiSchemeItem.put("isAdminData", null);

        uiScheme.add(uiSchemeItem);
        advancedComponent.put("uiScheme", uiScheme);

        data.put("advancedComponent", advancedComponent);

        // Permissions are the fixed list ["all"], whatever the caller or model.
        List<String> permissions = new ArrayList<>();
        permissions.add("all");
        data.put("permissions", permissions);

        data.put("model", iiotModelName);
        // fieldsColumns is stored by reference, so the entries the thingDevice branch adds later
        // (properties, entity_id, entity_name, model_id, model_name and entity_mark) still appear
        // in data.fields.
        data.put("fields", fieldsColumns);

        Map<String, Object> views = new HashMap<>();

        //查询
        Map<String, Object> search = new HashMap<>();
        Map<String, Object> searchBody = new HashMap<>();
        searchBody.put("type", "search");
        // View ids follow the pattern <iiotModelName>_search, _grid and _form. For example,
        // iiotModelName iiot_thing_device gives iiot_thing_device_search.
        searchBody.put("view_id", String.format("%s_search", iiotModelName));
        // Only the search rewrite depends on customMenu; every branch below passes the form
        // columns through formViewByCustomMenu. The rewrite changes the column maps in place and
        // returns the same list.
        if (customMenu) {
            searchColumns = searchViewByCustomMenu(rs, searchColumns, iiotModelName);
        }
        searchBody.put("columns", searchColumns);
        searchBody.put("authInfo", new HashMap<String, Object>() {{
            put("id", "iiot_data_fabric" + "." + iiotModelName + ".getModelView.search:master");
            put("isDisplay", true);
        }});

        search.put("body", searchBody);
        views.put("search", search);

        // The type must be non-null. A switch on a null String throws NullPointerException before
        // the default case can run.
        String dataModelType = MapUtils.getString(dataModel, "type");

        switch (dataModelType) {
            // Device models register the relation fields and build the entity block of the form in
            // group_2: entity_id plus the entity_name, entity_mark, model_name and model_id
            // widgets. They add two tabs taken from the seed entity form, and customMenu chooses
            // the grid toolbar. The case is braced, so its grid and form locals do not clash with
            // those of the unbraced businessData case.
            case "thingDevice": {
                //实体属性
                fieldsColumns.put("properties", new HashMap<String, Object>() {{
                    put("modelName", "iiot_thing_entity");
                    put("readonly", true);
                    put("appName", "iiot_thing");
                    put("displayName", "测点");
                    put("dataType", "OneToMany");
                    put("display", true);
                    put("name", "properties");
                    put("metaType", "Property");
                    put("id", "iiot_thing.main.ThingEntity.properties");
                    put("modelType", "iiot_thing_entity");
                    put("required", false);
                    put("attrs", new HashMap<String, Object>() {{
                        put("relId", "iiot_thing_property");
                        put("RelateModelApp", "iiot_thing");
                        put("InverseName", "entity_id");
                        put("RelateModel", "iiot_thing_property");
                        put("IsStore", "False");
                    }});
                }});

                // entity_id and entity_name are registered as plain String properties of
                // iiot_thing_device. They replace any entries built from data fields that have
                // those identifies.
                fieldsColumns.put("entity_id", new HashMap<String, Object>() {{
                    put("modelName", "iiot_thing_device");
                    put("readonly", false);
                    put("appName", "iiot_data_fabric");
                    put("displayName", "关联物实体");
                    put("dataType", "String");
                    put("display", true);
                    put("name", "entity_id");
                    put("metaType", "Property");
                    put("id", "iiot_data_fabric.iiot_thing_device.entity_id");
                    put("modelType", "iiot_thing_device");
                    put("required", false);
                    put("attrs", new HashMap<>());
                }});

                fieldsColumns.put("entity_name", new HashMap<String, Object>() {{
                    put("modelName", "iiot_thing_device");
                    put("readonly", false);
                    put("appName", "iiot_data_fabric");
                    put("displayName", "实体名称");
                    put("dataType", "String");
                    put("display", true);
                    put("name", "entity_name");
                    put("metaType", "Property");
                    put("id", "iiot_data_fabric.iiot_thing_device.entity_name");
                    put("modelType", "iiot_thing_device");
                    put("required", false);
                    put("attrs", new HashMap<>());
                }});

                // unique_identify is a comma-separated list. An empty or missing value still
                // splits into one element, so uiList is never empty, and a size of 1 means a
                // single unique field. For example, "sn" gives 1 and "sn,line" gives 2.
                String uniqueIdentify = MapUtils.getString(dataModel, "unique_identify", "");
                List<String> uiList = Arrays.asList(uniqueIdentify.split(","));
                Map<String, Object> entityIdFormView = null;
                // Time-series models reuse the entity_id column built from the field list and add
                // nothing to formColumns here. That column is null when no field has that
                // identify, and getThingDeviceEntityIdView then starts from an empty map. Other
                // models get a new entity_id column.
                if (isTimeSeriesStore) {
                    entityIdFormView = formColumns.stream()
                            .filter(item -> "entity_id".equals(item.get("name")))
                            .findFirst()
                            .orElse(null);
                } else {
                    // With exactly one unique field and auto-linking on, the column is created
                    // hidden, with show and display false. Otherwise it is visible with span 12,
                    // and its bind_display hides it in preview mode.
                    if (CollectionUtils.isNotEmpty(uiList) && uiList.size() == 1 && isAutoLinkEntity) {
                        entityIdFormView = new HashMap<String, Object>() {{
                            put("label", "关联物实体");
                            put("name", "entity_id");
                            put("custom", true);
                            put("show", false);
                            put("display", false);
                            put("span", 12);
                        }};
                    } else {
                        entityIdFormView = new HashMap<String, Object>() {{
                            put("label", "关联物实体");
                            put("name", "entity_id");
                            put("custom", true);
                            put("show", true);
                            put("span", 12);
                            put("bind_display", "$ds.clickType !== 'preview'");
                        }};
                    }
                    if (entityIdFormView != null) {
                        // 关联物实体和标签不在一组
                        Map<String, Object> groupEntityConf = new HashMap<>();
                        groupEntityConf.put("name", "关联物实体");
                        groupEntityConf.put("id", "group_2");
                        // group_2 is the same group id that the entity_name, entity_mark,
                        // model_name and model_id widgets use below, so all of them render
                        // together.
                        entityIdFormView.put("groupConf", groupEntityConf);

                        formColumns.add(entityIdFormView);
                    }
                }


                // The next four widgets all derive from entityIdView by copying its keys. Any key
                // that getThingDeviceEntityIdView sets therefore also reaches the entity_mark,
                // model_name and model_id widgets unless they overwrite it. The widgets are
                // appended in the order entity_name, entity_mark, model_name, model_id.
                Map<String, Object> entityIdView = getThingDeviceEntityIdView(entityIdFormView, isTimeSeriesStore, isAutoLinkEntity);
                formColumns.add(entityIdView);

                Map<String, Object> entityMarkView = getThingDeviceEntityMarkView(entityIdView);
                formColumns.add(entityMarkView);

                Map<String, Object> modelNameView = getThingDeviceModelNameView(entityIdView);
                formColumns.add(modelNameView);

                Map<String, Object> modelIdHiddenView = getThingDeviceModelIdView(entityIdView);
                formColumns.add(modelIdHiddenView);

                Map<String, Object> fieldColumnItem = new HashMap<>();

                // The model_id, model_name and entity_mark registrations start as shallow copies
                // of the fixed entity_id entry, sharing the same attrs map instance. Only id, name
                // and displayName are replaced. model_id and model_name get the same display name.
                fieldColumnItem.putAll(fieldsColumns.get("entity_id"));
                fieldColumnItem.put("id", "iiot_data_fabric.iiot_thing_device.model_id");
                fieldColumnItem.put("name", "model_id");
                fieldColumnItem.put("displayName", "模型名称");

                fieldsColumns.put("model_id", fieldColumnItem);

                Map<String, Object> modelNameColumnItem = new HashMap<>();

                modelNameColumnItem.putAll(fieldsColumns.get("entity_id"));
                modelNameColumnItem.put("id", "iiot_data_fabric.iiot_thing_device.model_name");
                modelNameColumnItem.put("name", "model_name");
                modelNameColumnItem.put("displayName", "模型名称");

                fieldsColumns.put("model_name", modelNameColumnItem);

                Map<String, Object> entityMarkColumnItem = new HashMap<>();

                entityMarkColumnItem.putAll(fieldsColumns.get("entity_id"));
                entityMarkColumnItem.put("id", "iiot_data_fabric.iiot_thing_device.entity_mark");
                entityMarkColumnItem.put("name", "entity_mark");
                entityMarkColumnItem.put("displayName", "物标识");

                fieldsColumns.put("entity_mark", entityMarkColumnItem);

                //表单
                Map<String, Object> form = new HashMap<>();
                Map<String, Object> formBody = new HashMap<>();
                formBody.put("type", "form");
                formBody.put("submitChanged", false);

                // 运行工况数据
                Map<String, Object> thingPropertyTab = getThingPropertyView(rs);
                // Each tab comes from its own read and parse of the seed form, so the two maps are
                // independent and differ only in the header. If the seed view is missing, both are
                // null and the tabs list holds two nulls. If the view lacks the tab, both are
                // empty maps, and the second holds only its header.
                Map<String, Object> assetInformationTab = getAssetInformationView(rs);
                formBody.put("tabs", Arrays.asList(thingPropertyTab, assetInformationTab));

                formBody.put("view_id", String.format("%s_form", iiotModelName));

                // This rewrite turns Dimension columns into cascaders and link-type columns into
                // lookups. It also marks an entity_id column that has show false as not displayed.
                formColumns = formViewByCustomMenu(rs, formColumns);

                formBody.put("columns", formColumns);
                formBody.put("authInfo", new HashMap<String, Object>() {{
                    put("id", "iiot_data_fabric" + "." + iiotModelName + ".getModelView.form:master");
                    put("isDisplay", true);
                }});

                form.put("body", formBody);
                views.put("form", form);

                //列表
                Map<String, Object> grid = new HashMap<>();
                Map<String, Object> gridBody = new HashMap<>();
                gridBody.put("type", "grid");
                gridBody.put("view_id", String.format("%s_grid", iiotModelName));
                // Grid settings shared by all three model types: the multiple_2 checkbox mode,
                // checkType bgSync, and a single preview row button that needs read permission.
                gridBody.put("checkbox", "multiple_2");
                gridBody.put("checkType", "bgSync");
                gridBody.put("columns", gridColumns);
                gridBody.put("authInfo", new HashMap<String, Object>() {{
                    put("id", "iiot_data_fabric" + "." + iiotModelName + ".getModelView.grid:master");
                    put("isDisplay", true);
                }});

                gridBody.put("buttons", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("name", "查看");
                        put("action", "preview");
                        put("auth", "read");
                    }});
                }});
                // With a custom menu, the device toolbar is built from hexMenuName, which that
                // builder uses directly as the route menu id. Otherwise the grid gets plain add
                // and delete actions.
                if (customMenu) {
                    List<Map> tbarList = getDeviceGridTBarByMenu(dataModelId, hexMenuName);
                    gridBody.put("tbar", tbarList);
                } else {
                    gridBody.put("tbar", new ArrayList<Map<String, Object>>() {{
                        add(new HashMap<String, Object>() {{
                            put("name", "添加");
                            put("action", "add");
                            put("auth", "add");
                        }});
                        add(new HashMap<String, Object>() {{
                            put("name", "删除");
                            put("action", "delete");
                            put("auth", "delete");
                        }});
                    }});
                }


                grid.put("body", gridBody);
                views.put("grid", grid);

                break;
            }
            // Business-data models get a grid and a form without tabs. This case has no braces, so
            // its locals share the switch scope; that is why the dataDictionary case below uses
            // grid2, gridBody2 and similar names.
            case "businessData":
                //列表
                Map<String, Object> grid = new HashMap<>();
                Map<String, Object> gridBody = new HashMap<>();
                gridBody.put("type", "grid");
                gridBody.put("view_id", String.format("%s_grid", iiotModelName));
                gridBody.put("checkbox", "multiple_2");
                gridBody.put("checkType", "bgSync");

                List<Map<String, Object>> tbarList = new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("name", "添加");
                        put("action", "add");
                        put("auth", "add");
                    }});
                    add(new HashMap<String, Object>() {{
                        put("name", "删除");
                        put("action", "delete");
                        put("auth", "delete");
                    }});
                }};
                // With a custom menu, the first toolbar entry (add) gets an icon and a drawer
                // view. The delete entry is left as it is.
                if (customMenu) {
                    tbarList = getBussinessGridTBarByMenu(dataModelId, tbarList, menuId);
                }
                gridBody.put("tbar", tbarList);

                gridBody.put("columns", gridColumns);

                gridBody.put("buttons", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("name", "查看");
                        put("action", "preview");
                        put("auth", "read");
                    }});
                }});

                gridBody.put("authInfo", new HashMap<String, Object>() {{
                    put("id", "iiot_data_fabric" + "." + iiotModelName + ".getModelView.grid:master");
                    put("isDisplay", true);
                }});
                grid.put("body", gridBody);
                views.put("grid", grid);

                // 基本信息
                //表单
                Map<String, Object> form = new HashMap<>();
                Map<String, Object> formBody = new HashMap<>();
                formBody.put("type", "form");
                formBody.put("submitChanged", false);
                // Business-data forms have an empty tabs list, so only the field columns and the
                // tags widget are shown.
                formBody.put("tabs", new ArrayList<>());
                formBody.put("view_id", String.format("%s_form", iiotModelName));

                formColumns = formViewByCustomMenu(rs, formColumns);

                formBody.put("columns", formColumns);
                formBody.put("authInfo", new HashMap<String, Object>() {{
                    put("id", "iiot_data_fabric" + "." + iiotModelName + ".getModelView.form:master");
                    put("isDisplay", true);
                }});
                form.put("body", formBody);
                views.put("form", form);
                break;
            // Dictionary models use the same layout as businessData. The only difference is the
            // toolbar builder used when customMenu is true.
            case "dataDictionary":
                //列表
                Map<String, Object> grid2 = new HashMap<>();
                Map<String, Object> gridBody2 = new HashMap<>();
                gridBody2.put("type", "grid");
                gridBody2.put("view_id", String.format("%s_grid", iiotModelName));
                gridBody2.put("checkbox", "multiple_2");
                gridBody2.put("checkType", "bgSync");

                List<Map<String, Object>> tbarList2 = new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("name", "添加");
                        put("action", "add");
                        put("auth", "add");
                    }});
                    add(new HashMap<String, Object>() {{
                        put("name", "删除");
                        put("action", "delete");
                        put("auth", "delete");
                    }});
                }};
                if (customMenu) {
                    tbarList2 = getDictGridTBarByMenu(dataModelId, tbarList2, menuId);
                }
                gridBody2.put("tbar", tbarList2);

                gridBody2.put("columns", gridColumns);

                gridBody2.put("buttons", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("name", "查看");
                        put("action", "preview");
                        put("auth", "read");
                    }});
                }});

                gridBody2.put("authInfo", new HashMap<String, Object>() {{
                    put("id", "iiot_data_fabric" + "." + iiotModelName + ".getModelView.grid:master");
                    put("isDisplay", true);
                }});
                grid2.put("body", gridBody2);
                views.put("grid", grid2);

                //表单
                Map<String, Object> form2 = new HashMap<>();
                Map<String, Object> formBody2 = new HashMap<>();
                formBody2.put("type", "form");
                formBody2.put("submitChanged", false);
                formBody2.put("tabs", new ArrayList<>());
                formBody2.put("view_id", String.format("%s_form", iiotModelName));

                formColumns = formViewByCustomMenu(rs, formColumns);

                formBody2.put("columns", formColumns);
                formBody2.put("authInfo", new HashMap<String, Object>() {{
                    put("id", "iiot_data_fabric" + "." + iiotModelName + ".getModelView.form:master");
                    put("isDisplay", true);
                }});
                form2.put("body", formBody2);
                views.put("form", form2);
                break;
            // Any other non-null type is rejected with an AppException, and no views are returned.
            default:
                throw new AppException(String.format("数据模型类型【%s】暂不支持", dataModelType));
        }

        // views is attached last, after the branch has added grid and form next to search.
        data.put("views", views);
        return data;
    }

    /**
     * 资产资料-运行工况数据
     *
     * @param rs
     * @return
     */
    private Map<String, Object> getAssetInformationView(RecordSet rs) {
        // Calls getThingPropertyView again instead of copying the first tab, so the returned map
        // is separate and its header can change without affecting the other tab. A null result (no
        // seed view) is returned unchanged.
        Map<String, Object> tagValueTab = getThingPropertyView(rs);
        if (tagValueTab != null) {
            tagValueTab.put("header", "资产资料");
        }
        return tagValueTab;
    }

    /**
     * 运行工况数据
     *
     * @param rs
     * @return
     */
    private Map<String, Object> getThingPropertyView(RecordSet rs) {
        //表单视图唯一键
        String gridKey = "iiot_thing_entity_form";
        //查询基础款视图
        RecordSet uiView = SeedModelUtils.getSeedViewModel(rs);
        //组装查询条件
        Filter filter = Filter.equal("model", "iiot_thing_entity");
        // The seed view is selected by three conditions: model iiot_thing_entity, type form, and
        // the key held in gridKey.
        filter.and(Filter.equal("type", "form"));
        filter.and(Filter.equal("key", gridKey));
        //查询
        List<Map<String, Object>> viewList = uiView.search(filter, Arrays.asList("name", "model", "key", "type", "body"), null, null, null);
        //没查到返回null
        if (viewList == null || viewList.size() == 0) {
            // No seed view gives null, which callers pass on. The asset-information wrapper
            // returns it as well, and the tabs list then contains nulls.
            return null;
        }
        //查到 取body
        Map<String, Object> viewItem = viewList.get(0);
        // Only the first matching row is used. body is stored as JSON text and parsed by fastjson
        // into new nested maps and lists, so the tab returned below belongs to this call alone.
        // The body must contain a tabs list, because the loop uses it directly.
        String bodyStr = viewItem.get("body").toString();
        //String转Map
        Map body = JSONObject.parseObject(bodyStr, Map.class);

        List<Map<String, Object>> tabs = (List<Map<String, Object>>) body.get("tabs");
        // Returns the first tab whose header is the running-condition label. Before returning it,
        // the code removes cardModeConf from the tab body and drops the view-history and
        // edit-condition buttons. The rest of the seed form is discarded.
        for (Map<String, Object> tabItem : tabs) {
            //拿出 运行工况数据 tab
            if ("运行工况数据".equals(tabItem.get("header"))) {
                //获取body
                Map<String, Object> tabItemBody = (Map<String, Object>) tabItem.get("body");
                //页面上展示一个table
                tabItemBody.remove("cardModeConf");
                //拿出buttons
                List<Map<String, Object>> buttons = (List<Map<String, Object>>) tabItemBody.get("buttons");
                // Buttons are removed through the iterator so the list can shrink during the loop.
                // A button matching neither name stays. A list holding only those two buttons ends
                // up empty.
                if (CollectionUtils.isNotEmpty(buttons)) {
                    // 按name删除特定按钮
                    Iterator<Map<String, Object>> iter = buttons.iterator();
                    while (iter.hasNext()) {
                        Map<String, Object> button = iter.next();

                        if ("查看历史".equals(MapUtils.getString(button, "name"))) {
                            iter.remove();
                        }

                        if ("修改工况".equals(MapUtils.getString(button, "name"))) {
                            iter.remove();
                        }
                    }
                }
                return tabItem;
            }
        }

        // When the seed form has no such tab, the result is an empty map, not null.
        return new HashMap<>();
    }

    /**
     * 标签
     *
     * @return
     */
    private Map<String, Object> getTagsFormView() {
        // An add-label widget bound to tags, with span 12, placed in group_1 with the field
        // columns.
        Map<String, Object> tagsView = new HashMap<>();
        tagsView.put("name", "tags");
        tagsView.put("type", "add-label");
        tagsView.put("text", "标签");
        tagsView.put("span", 12);
        Map<String, Object> groupConf = new HashMap<>();
        groupConf.put("name", "基本信息");
        groupConf.put("id", "group_1");
        tagsView.put("groupConf", groupConf);
        return tagsView;
    }

    /**
     * 表单视图
     *
     * @param dataField
     * @param modelType
     * @return
     */
    private Map<String, Object> getFormColumnView(Map<String, Object> dataField, String modelType,
                                                  Boolean isTimeSeriesStore, boolean isAutoLinkEntity,
                                                  List<Map<String, Object>> dimensionList) {
        // Builds one form column from a field row. Date fields never get label or data_type, so
        // formViewByCustomMenu leaves them alone. A Date field with no date_type returns early,
        // with only the keys set before that point.
        String type = MapUtils.getString(dataField, "type");

        Map<String, Object> result = new HashMap<>();

        // Status types get an empty map, which the caller reads as "no form column".
        if ("WorkStatus".equals(type) || "ThingStatus".equals(type)) {
            return result;
        }

        // A Dimension field is locked and hidden when auto-linking is on and its
        // data_type_extend.dimension_id names a system dimension. The match uses String.equals
        // against the dimension row's id, so a non-String id never matches. For example,
        // dimension_id "12" matches only a row whose id is the string "12" and whose
        // is_sys_dimension is true.
        if ("Dimension".equals(type)) {
            if (isAutoLinkEntity && CollectionUtils.isNotEmpty(dimensionList)) {
                Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
                if (dataTypeExtend != null && dataTypeExtend.get("dimension_id") != null) {
                    String dimensionId = dataTypeExtend.get("dimension_id").toString();
                    dimensionList.stream()
                            .filter(item -> dimensionId.equals(item.get("id")) && MapUtils.getBooleanValue(item, "is_sys_dimension", false))
                            .findFirst()
                            .ifPresent(item -> {
                                logger.info("{} -> getFormColumnView 字段[{}]是系统维度[{}]设置不可编辑", "iiot_data_model", dataField.get("name"), dimensionId);
                                result.put("disabled", true);
                                result.put("display", false);
                            });
                }
            }
        }

        String fieldIdentify = MapUtils.getString(dataField, "identify");
        // name is set here and set again, with the same value, in the non-Date branch below.
        result.put("name", fieldIdentify);
        // In a device model the entity_id column gets a fixed "thing entity name" label, and its
        // bind_display shows it only while adding.
        if ("thingDevice".equals(modelType) && "entity_id".equals(MapUtils.getString(dataField, "identify"))) {
            result.put("text", "物实体名称");
            result.put("bind_display", "$ds.clickType === 'add'");
        } else {
            result.put("text", MapUtils.getString(dataField, "name"));
        }
        // Every form column spans 12. The placeholder is the input prompt followed by the field's
        // display name.
        result.put("span", 12);
        result.put("placeholder", "请输入" + MapUtils.getString(dataField, "name"));
        // Date maps to a date picker with yyyy-MM-dd, Datetime to a datetime picker with
        // yyyy-MM-dd HH:mm:ss, and Time to a time picker with HH:mm:ss. Ts leaves the column
        // without a widget type. In the search panel the same date types become range pickers.
        if ("Date".equals(type)) {
            Map<String, Object> data_type_extend = MapUtils.getMap(dataField, "data_type_extend");
            if (data_type_extend == null || data_type_extend.get("date_type") == null) {
                return result;
            }
            String dateType = data_type_extend.get("date_type").toString();
            if ("Date".equals(dateType)) {
                result.put("type", "datepicker");
                result.put("pickerType", "date");
                result.put("format", "yyyy-MM-dd");
            } else if ("Datetime".equals(dateType)) {
                result.put("type", "datepicker");
                result.put("pickerType", "datetime");
                result.put("format", "yyyy-MM-dd HH:mm:ss");
            } else if ("Time".equals(dateType)) {
                result.put("type", "timepicker");
                result.put("format", "HH:mm:ss");
            } else if ("Ts".equals(dateType)) {
            }
        } else {
            // Non-date columns carry label, data_type and the data_type_extend object. That object
            // is the same instance held in the field row and in the search column, not a copy.
            result.put("label", MapUtils.getString(dataField, "name"));
            result.put("name", MapUtils.getString(dataField, "identify"));
            result.put("custom", true);
            result.put("data_type", MapUtils.getString(dataField, "type"));
            result.put("data_type_extend", dataField.get("data_type_extend"));
        }
        MapUtils.getString(dataField, "type");
        // Double and BigDecimal fields with a decimal setting get an onChange script. The script
        // passes the field value and the precision to window.Tech.adjustDecimal.
        if ("Double".equals(type) || "BigDecimal".equals(type)) {
            if (dataField.get("decimal") != null) {
                Integer decimal = MapUtils.getInteger(dataField, "decimal");
                String onChangeStr = getNumberDecimalStr(MapUtils.getString(dataField, "identify"), decimal);
                result.put("onChange", onChangeStr);
            }
        }

        // Columns go to group_1 (basic information), except a device model's entity_id, which goes
        // to group_2 with the other entity widgets.
        Boolean isGroup1 = true;
        if ("thingDevice".equals(modelType) && "entity_id".equals(MapUtils.getString(dataField, "identify"))) {
            isGroup1 = false;
        }

        //表单视图字段分组
        Map<String, Object> groupConf = new HashMap<>();
        if (isGroup1) {
            groupConf.put("name", "基本信息");
            groupConf.put("id", "group_1");
        } else {
            // 关联物实体和标签不在一组
            groupConf.put("name", "关联物实体");
            groupConf.put("id", "group_2");
        }
        result.put("groupConf", groupConf);

        // In time-series storage the time column is read-only. A device model's entity_id becomes
        // required and can be edited only while adding. That disabled value is a client-side
        // expression string, not a boolean.
        if (isTimeSeriesStore) {
            if ("time".equals(fieldIdentify)) {
                result.put("disabled", true);
            } else if ("entity_id".equals(fieldIdentify) && "thingDevice".equals(modelType)) {
                result.put("disabled", "(r, { model: t }) => r.vm.$ds.clickType !== 'add'");
                result.put("required", true);
            }
        }

        // 校验规则
        String fieldType = MapUtils.getString(dataField, "type");
        // Plain Integer, Double and BigDecimal fields get no validator here. ModelProperty fields
        // follow data_type_extend.property_data_type: Integer and Long get the integer rule,
        // Double gets the number rule, DateTime gets a datetime picker, and Boolean gets a yes/no
        // select with boolean values.
        if ("Integer".equals(fieldType) || "Double".equals(fieldType) || "BigDecimal".equals(fieldType)) {
        } else if ("ModelProperty".equals(fieldType)) {
            Map<String, Object> data_type_extend = MapUtils.getMap(dataField, "data_type_extend");
            if (data_type_extend != null) {
                //	实体属性扩展-数据类型 PropertyDataType
                if ("Integer".equals(data_type_extend.get("property_data_type")) ||
                        "Long".equals(data_type_extend.get("property_data_type"))) {
                    result.put("rules", getIntRules());
                } else if ("Double".equals(data_type_extend.get("property_data_type"))) {
                    result.put("rules", getDoubleRules());
                } else if ("DateTime".equals(data_type_extend.get("property_data_type"))) {
                    result.put("type", "datepicker");
                    result.put("pickerType", "datetime");
                    result.put("format", "yyyy-MM-dd HH:mm:ss");
                } else if ("Boolean".equals(data_type_extend.get("property_data_type"))) {
                    result.put("type", "select");
                    List<Map<String, Object>> options = new ArrayList<>();
                    options.add(new HashMap<String, Object>() {{
                        put("value", true);
                        put("text", "是");
                    }});
                    options.add(new HashMap<String, Object>() {{
                        put("value", false);
                        put("text", "否");
                    }});
                    result.put("options", options);
                }


            }
        }

        // 是否必填
        Boolean notBlank = MapUtils.getBoolean(dataField, "not_blank", false);
        // Required handling depends on the field type. ModelProperty columns add a required rule
        // (trigger change, message = prompt + display name) to their rules list, creating the list
        // when no type rule exists. Other columns just get required true. A missing not_blank
        // counts as false.
        if (notBlank) {
            if ("ModelProperty".equals(fieldType)) {
                HashMap<String, Object> notBlankRule = new HashMap<String, Object>() {{
                    put("required", true);
                    put("trigger", "change");
                    put("message", "请输入" + MapUtils.getString(dataField, "name"));
                }};
                Object rules = result.get("rules");
                if (null != rules) {
                    List<Map<String, Object>> ruleList = (List<Map<String, Object>>) rules;
                    ruleList.add(notBlankRule);
                } else {
                    ArrayList<Map<String, Object>> ruleList = new ArrayList<>();
                    ruleList.add(notBlankRule);
                    result.put("rules", ruleList);
                }
            } else {
                result.put("required", true);
            }


        }

        return result;
    }

    /**
     * Returns a new one-element list on each call, so when getFormColumnView appends the required
     * rule it changes only that column. The validator accepts an empty value, or an optional minus
     * sign followed by digits: "-12" passes, while "1.5" and "1e3" fail.
     */
    private List<Map<String, Object>> getIntRules() {
        List<Map<String, Object>> rules = new ArrayList<>();
        Map<String, Object> rule = new HashMap<>();
        rule.put("validator", "(rule,el)=>{if(rule.value){if(!/^-?[0-9]*$/.test(rule.value)){rule.callback(new Error('请输入整数'))}else{rule.callback()}}else{rule.callback()}};");
        rule.put("trigger", "change");
        rules.add(rule);
        return rules;
    }

    /**
     * The Java escape \\. becomes \. in the script, so the pattern allows digits, at most one dot,
     * and then up to 100 digits. "3.14" and "12." pass, while "abc" and "1.2.3" fail. An empty
     * value passes.
     */
    private List<Map<String, Object>> getDoubleRules() {
        List<Map<String, Object>> rules = new ArrayList<>();
        Map<String, Object> rule = new HashMap<>();
        rule.put("validator", "(rule,el)=>{if(rule.value){if(!/^[0-9]+\\.{0,1}[0-9]{0,100}$/.test(rule.value)){rule.callback(new Error('请输入数字'))}else{rule.callback()}}else{rule.callback()}};");
        rule.put("trigger", "change");
        rules.add(rule);
        return rules;
    }

    /**
     * 小数点精度
     *
     * @param field
     * @param decimal
     * @return
     */
    private String getNumberDecimalStr(String field, int decimal) {
        // For field price and decimal 2 the result is (a)=>{return
        // window.Tech.adjustDecimal(a.values.price,Number(2))};. The identify is inserted as a
        // property name after a.values., so it must be a valid JavaScript identifier.
        return String.format("(a)=>{return window.Tech.adjustDecimal(a.values.%s,Number(%s))};", field, decimal);
    }

    /**
     * 查询视图
     *
     * @param dataField
     * @return
     */
    private Map<String, Object> getSearchColumnView(Map<String, Object> dataField, Boolean isTimeSeriesStore, String modelType) {
        // Search columns use displayName where form columns use label, and they keep data_type for
        // searchViewByCustomMenu. Unlike the form builder this method does not skip status types,
        // so ThingStatus and WorkStatus fields can appear here and later become selects.
        Map<String, Object> result = new HashMap<String, Object>() {{
            put("displayName", MapUtils.getString(dataField, "name"));
            put("name", MapUtils.getString(dataField, "identify"));
            put("custom", true);
            put("data_type", MapUtils.getString(dataField, "type"));
            put("data_type_extend", dataField.get("data_type_extend"));
        }};
        result.put("placeholder", "请输入" + MapUtils.getString(dataField, "name"));
        String type = MapUtils.getString(dataField, "type");
        // Search date widgets pick ranges: Date gives daterange, Datetime and Ts give
        // datetimerange, and Time gives a timepicker with isRange. A Date field without date_type
        // returns early, so a time-series time field in that state never receives the time
        // shortcuts below.
        if ("Date".equals(type)) {
            Map<String, Object> data_type_extend = MapUtils.getMap(dataField, "data_type_extend");
            if (data_type_extend == null || data_type_extend.get("date_type") == null) {
                return result;
            }
            String dateType = data_type_extend.get("date_type").toString();
            if ("Date".equals(dateType)) {
                result.put("type", "datepicker");
                result.put("pickerType", "daterange");
                result.put("format", "yyyy-MM-dd");
            } else if ("Datetime".equals(dateType)) {
                result.put("type", "datepicker");
                result.put("pickerType", "datetimerange");
                result.put("format", "yyyy-MM-dd HH:mm:ss");
            } else if ("Time".equals(dateType)) {
                result.put("type", "timepicker");
                result.put("format", "HH:mm:ss");
                result.put("isRange", true);
            } else if ("Ts".equals(dateType)) {
                result.put("type", "datepicker");
                result.put("pickerType", "datetimerange");
                result.put("format", "yyyy-MM-dd HH:mm:ss");
            }
        }
        MapUtils.getString(dataField, "type");

        // The time-series device entity_id search column gets the same "thing entity id" label as
        // its grid column, plus a fixed component id.
        if (isTimeSeriesStore && "thingDevice".equals(modelType) && "entity_id".equals(MapUtils.getString(dataField, "identify"))) {
            result.put("displayName", "物实体id");
            result.put("id", "iiot_data_fabric_thing_device_entity_id_search");
        }

        // 时序库
        if (isTimeSeriesStore) {
            // The time column of a time-series model merges in getTimeView: quick-range shortcuts,
            // an empty defaultValue and a created hook. putAll overwrites keys with the same name,
            // and the picker type set above is kept because getTimeView has no type key.
            if ("time".equals(MapUtils.getString(dataField, "identify"))) {
                Map<String, Object> timeView = getTimeView();
                result.putAll(timeView);
            }
        }
        return result;
    }

    /**
     * 表单视图对应的数据注册字段，主要添加一些视图字段捕捉不到的字段信息，如数据类型等
     *
     * @param dataField
     * @return
     */
    private Map<String, Object> getFormField(RecordSet rs, Map<String, Object> dataField,
                                             boolean isAutoLinkEntity, List<Map<String, Object>> dimensionList) {

        // Every registration entry describes its field as a Property of iiot_thing_device in app
        // iiot_data_fabric, whatever the model type, with id
        // iiot_data_fabric.iiot_thing_device.<identify>. required holds the raw not_blank value,
        // which can be null.
        Map<String, Object> result = new HashMap<String, Object>() {{
            put("modelName", "iiot_thing_device");
            put("readonly", false);
            put("appName", "iiot_data_fabric");
            put("displayName", MapUtils.getString(dataField, "name"));//字段显示名字
            put("dataType", MapUtils.getString(dataField, "type"));//dataType 取data_field的type
            put("display", true);
            put("name", MapUtils.getString(dataField, "identify"));
            put("metaType", "Property");
            put("id", "iiot_data_fabric.iiot_thing_device." + MapUtils.getString(dataField, "identify"));
            put("modelType", "iiot_thing_device");
            put("required", dataField.get("not_blank"));
            put("attrs", new HashMap<>());
        }};
        //data_field的data_type
        String dataType = MapUtils.getString(dataField, "type");

        //data_field的init_value
        String initValue = MapUtils.getString(dataField, "init_value");

        //数据字段，关联物实体，关联业务数据，关联字典
        if (!StringUtils.isBlank(initValue) && ("LinkThingDevice".equals(dataType) || "LinkBusiness".equals(dataType) || "LinkDictionary".equals(dataType))) {
            // Link fields with an init_value get a list of {value, label} pairs resolved from the
            // linked model. A Dimension field with auto-linking gets an empty default. Every other
            // field uses init_value as text, which is null when missing.
            List<Map<String, Object>> fieldInitValueList = getFieldInitValueMapListById(rs, dataField);
            result.put("defaultValue", fieldInitValueList);//先把id取到 然后变换其中的value
        } else if ("Dimension".equals(dataType)) {
            if (isAutoLinkEntity && CollectionUtils.isNotEmpty(dimensionList)) {
                result.put("defaultValue", "");
            } else {
                result.put("defaultValue", initValue);//defaultValue 取data_field的init_value
            }
        } else {
            result.put("defaultValue", initValue);//defaultValue 取data_field的init_value
        }
        // Link types are registered with dataType String. This happens after the default value has
        // been chosen from the original type.
        if ("LinkThingDevice".equals(dataType) || "LinkBusiness".equals(dataType) || "LinkDictionary".equals(dataType)) {
            result.put("dataType", "String");
        }

        Map<String, Object> data_type_extend = MapUtils.getMap(dataField, "data_type_extend");
        // 日期字段 日期格式化
        if ("Date".equals(dataType)) {
            // data_type_extend can be null here; MapUtils then returns null and no dateFormat is
            // set. Date fields are registered as String in every case. With date_init_type
            // SystemDate, the default becomes DateUtil.getCurrentDate(dateType), which replaces
            // init_value.
            String dateType = MapUtils.getString(data_type_extend, "date_type");
            if ("Date".equals(dateType)) {
                result.put("dateFormat", "yyyy-MM-dd");
            } else if ("Datetime".equals(dateType)) {
                result.put("dateFormat", "yyyy-MM-dd HH:mm:ss");
            } else if ("Time".equals(dateType)) {
                result.put("dateFormat", "HH:mm:ss");
            } else if ("Ts".equals(dateType)) {
            }
            result.put("dataType", "String");
            //日期类型为系统日期时，defaultValue 取当前日期
            String dateInitType = MapUtils.getString(data_type_extend, "date_init_type");
            if ("SystemDate".equals(dateInitType)) {
                String currentDate = DateUtil.getCurrentDate(dateType);
                result.put("defaultValue", currentDate);
            }
        }


        //最小值
        if (dataField.get("min_value") != null) {
            // min_value and max_value are copied only if their text contains something other than
            // spaces. " 5 " is kept as given, spaces included; "   " is dropped.
            if (StringUtils.isNotBlank(dataField.get("min_value").toString().replace(" ", ""))) {
                result.put("minValue", dataField.get("min_value"));
            }
        }
        //最大值
        if (dataField.get("max_value") != null) {
            if (StringUtils.isNotBlank(dataField.get("max_value").toString().replace(" ", ""))) {
                result.put("maxValue", dataField.get("max_value"));
            }
        } else {
            if ("Integer".equals(dataField.get("type")) || "Double".equals(dataField.get("type"))) {
            } else if ("BigDecimal".equals(dataField.get("type"))) {

            }
        }
        //字符长度
        if (dataField.get("string_length") != null) {
            // string_length becomes length and decimal becomes scale; each is copied unchanged
            // when present.
            result.put("length", dataField.get("string_length"));
        }
        //小数精度
        if (dataField.get("decimal") != null) {
            result.put("scale", dataField.get("decimal"));
        }
        return result;
    }

    /**
     * 字段初始值 数据字段多选 id列表转化为name列表
     *
     * @param rs
     * @param dataField
     * @return
     */
    private List<Map<String, Object>> getFieldInitValueMapListById(RecordSet rs, Map<String, Object> dataField) {
        //data_field的init_value
        String initValue = MapUtils.getString(dataField, "init_value");
        // init_value is split on commas without trimming, so "1, 2" gives the ids "1" and " 2".
        // The ids go into a modifiable list used in the Filter.in condition.
        List<String> initValueIdList = new ArrayList<>(Arrays.asList(initValue.split(",")));
        Map<String, Object> dataTypeExtend = MapUtils.getMap(dataField, "data_type_extend");
        String linkDataModelId = MapUtils.getString(dataTypeExtend, "link_data_model_id");
        //查询数据模型
        RecordSet dataModelRs = rs.getMeta().get("iiot_data_model");
        // Only the linked model's id and identify are read; identify names its storage table. An
        // unknown linked model id stops the build with an AppException.
        List<Map<String, Object>> dataModelList = dataModelRs.search(Filter.equal("id", linkDataModelId), Arrays.asList("id", "identify"), 1, 0, "");
        if (CollectionUtils.isEmpty(dataModelList)) {
            throw new AppException(String.format("数据模型【%s】不存在", linkDataModelId));
        }
        //查询数据字段
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> linkModelFieldList = dataFieldRs.search(Filter.equal("data_model_id", linkDataModelId), Collections.singletonList("*"), 10000, 0, "sequence,create_date desc");
        String identify = null;
        // The first field flagged unique_field, in sequence order, gives the column whose value
        // becomes each label. If no field has the flag, identify stays null.
        for (Map<String, Object> linkModelField : linkModelFieldList) {
            if (MapUtils.getBooleanValue(linkModelField, "unique_field")) {
                identify = MapUtils.getString(linkModelField, "identify");
                break;
            }
        }
        //查询关联数据
        RecordSet baseModelRs = rs.getMeta().get("iiot_base_data_model");
        // Rows are fetched through the searchData service of iiot_base_data_model from table
        // iiot_data_fabric_<identify>, and at most 100 come back. For example, model identify
        // supplier with unique field code gives table iiot_data_fabric_supplier and pairs {value:
        // id, label: code}. The output follows the order of the returned rows, not the order in
        // init_value.
        String tableName = "iiot_data_fabric_" + MapUtils.getString(dataModelList.get(0), "identify");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) baseModelRs.call("searchData", tableName, Filter.in("id", initValueIdList), Arrays.asList("id", identify), 100, 0, "");
        //使用唯一字段的值作为显示值
        String finalIdentify = identify;
        List<Map<String, Object>> initValueMapList = new ArrayList<>();
        for (Map<String, Object> data : dataList) {
            initValueMapList.add(new HashMap<String, Object>() {{
                put("value", data.get("id"));//value id
                put("label", data.get(finalIdentify));//label 唯一字段值
            }});
        }
        return initValueMapList;
    }

    /**
     * 根据自定义菜单处理查询视图
     *
     * @param modelName     模型名称
     * @param searchColumns 字段条
     * @return
     */
    private List<Map<String, Object>> searchViewByCustomMenu(RecordSet rs, List<Map<String, Object>> searchColumns, String modelName) {
        // Rewrites the columns in place and returns the same list. Only data_type decides the
        // widget, so the entity_name column, which has no data_type, passes through unchanged.
        for (Map<String, Object> item : searchColumns) {
            Object type = item.get("data_type");
            if ("Dimension".equals(type)) {
                String dimensionItemStr = JSONObject.toJSONString(item);
                // Dimension columns become filterable cascaders with checkStrictly true, emitPath
                // false and empty options. Their created hook passes the column's JSON to
                // window.Tech.dimensionCreated.
                item.put("type", "cascader");
                item.put("filterable", true);//可检索
                item.put("props", new HashMap<String, Object>() {{
                    put("checkStrictly", true);
                    put("emitPath", false);
                }});
                item.put("options", new ArrayList<>());
                // The column is serialized before the widget settings are added, as in the
                // matching hook in formViewByCustomMenu.
                item.put("created", "async (getDataVM) => {window.Tech.dimensionCreated(getDataVM, " + dimensionItemStr + ");};");

            }

            // Link columns become lookups. itemStr is serialized after type and multiple are set,
            // so the JSON given to dynamicFormReqPrep and dynamicFormReqAfter already contains
            // lookup and the multiple flag. In formViewByCustomMenu the JSON is taken before any
            // change.
            List<String> dataTypeList = Arrays.asList("LinkThingDevice", "LinkBusiness", "LinkDictionary");
            if (dataTypeList.contains(type)) {
                //变成lookup才有弹窗
                item.put("type", "lookup");
                // multiple is true only when data_type_extend.er is OneToMany, and false
                // otherwise. The form rewrite sets it only in the true case.
                if (item.get("data_type_extend") != null && "OneToMany".equals(((Map<String, Object>) item.get("data_type_extend")).get("er"))) {
                    item.put("multiple", true);//是否多选
                } else {
                    item.put("multiple", false);
                }
                String itemStr = JSONObject.toJSONString(item);
                //调用Tech.dynamicFormReqPrep
                item.put("reqPrep", " (vm, sendParams, config) => {\n" +
                        "                        sendParams = window.Tech.dynamicFormReqPrep(sendParams, " + itemStr + ");\n" +
                        "                        return sendParams;\n" +
                        "                    };");
                // 调用Tech.dynamicFormReqAfter
                item.put("reqAfter", " (vm, res, config) => {\n" +
                        "                        res = window.Tech.dynamicFormReqAfter(res, " + itemStr + ");\n" +
                        "                        return res;\n" +
                        "                    };");
            }

            // 状态
            if ("ThingStatus".equals(item.get("data_type"))) {
                // ThingStatus columns become selects with the thing status options. continue skips
                // the WorkStatus check for them.
                item.put("type", "select");
                item.put("options", getThingStatusOptions());
                continue;
            }

            // 工作状态
            if ("WorkStatus".equals(item.get("data_type"))) {
                item.put("type", "select");
                item.put("options", getWorkStatusOptions());
            }
        }
        return searchColumns;
    }


    /**
     * 工作状态
     * <p>
     * 状态:	UKnown:未知	Running:作业	Standby:待机	Fault:故障	Off:关机
     *
     * @return
     */
    private List<Map<String, Object>> getWorkStatusOptions() {

        // Five options, in the order shown in the javadoc, whose values are the status codes
        // listed there. Each label is a script expression that calls Tech.$t with a translation
        // key and a Chinese fallback text, to be evaluated on the client.
        List<Map<String, Object>> workStatusList = new ArrayList<>();

        workStatusList.add(new HashMap<String, Object>() {{
            put("value", "UKnown");
            put("label", "Tech.$t('fabric.unknown', '未知')");
        }});

        workStatusList.add(new HashMap<String, Object>() {{
            put("value", "Running");
            put("label", "Tech.$t('fabric.work', '作业')");
        }});

        workStatusList.add(new HashMap<String, Object>() {{
            put("value", "Standby");
            put("label", "Tech.$t('fabric.standby', '待机')");
        }});

        workStatusList.add(new HashMap<String, Object>() {{
            put("value", "Fault");
            put("label", "Tech.$t('fabric.breakdown', '故障')");
        }});

        workStatusList.add(new HashMap<String, Object>() {{
            put("value", "Off");
            put("label", "Tech.$t('fabric.shutdown', '关机')");
        }});

        return workStatusList;
    }

    /**
     * 状态
     *
     * @return
     */
    private List<Map<String, Object>> getThingStatusOptions() {

        // Four options, online, offline, inactive and disabled, whose values are the strings "1"
        // to "4", not numbers. Labels use the same Tech.$t expression form as the work status
        // options.
        List<Map<String, Object>> thingStatusList = new ArrayList<>();

        thingStatusList.add(new HashMap<String, Object>() {{
            put("value", "1");
            put("label", "Tech.$t('fabric.online', '在线')");
        }});

        thingStatusList.add(new HashMap<String, Object>() {{
            put("value", "2");
            put("label", "Tech.$t('fabric.offline', '离线')");
        }});

        thingStatusList.add(new HashMap<String, Object>() {{
            put("value", "3");
            put("label", "Tech.$t('fabric.inactive', '未激活')");
        }});

        thingStatusList.add(new HashMap<String, Object>() {{
            put("value", "4");
            put("label", "Tech.$t('fabric.disabled', '停用')");
        }});

        return thingStatusList;
    }

    /**
     * 根据自定义菜单处理表单视图
     *
     * @param rs
     * @param formColumns 字段条
     * @return
     */
    private List<Map<String, Object>> formViewByCustomMenu(RecordSet rs, List<Map<String, Object>> formColumns) {
        // Changes the form columns in place and returns the same list. itemStr is taken at the
        // start of each iteration, before any key changes, so the JSON embedded in the created,
        // reqPrep and reqAfter scripts describes the column as getFormColumnView built it.
        for (Map<String, Object> item : formColumns) {
            String itemStr = JSONObject.toJSONString(item);
            Object type = item.get("data_type");

            if ("Dimension".equals(type)) {
                item.put("type", "cascader");
                item.put("filterable", true);//可检索
                item.put("props", new HashMap<String, Object>() {{
                    put("checkStrictly", true);
                    put("emitPath", false);
                }});
                item.put("options", new ArrayList<>());
                //调用dimensionCreated
                item.put("created", "async (getDataVM) => {window.Tech.dimensionCreated(getDataVM, " + itemStr + ");};");
            }

            List<String> dataTypeList = Arrays.asList("LinkThingDevice", "LinkBusiness", "LinkDictionary");
            if (dataTypeList.contains(type)) {
                //变成lookup才有弹窗
                item.put("type", "lookup");
                // Unlike the search rewrite, multiple is set only for OneToMany and left absent
                // otherwise.
                if (item.get("data_type_extend") != null && "OneToMany".equals(((Map<String, Object>) item.get("data_type_extend")).get("er"))) {
                    item.put("multiple", true);//是否多选
                }
                //调用Tech.dynamicFormReqPrep
                item.put("reqPrep", " (vm, sendParams, config) => {\n" +
                        "                        sendParams = window.Tech.dynamicFormReqPrep(sendParams, " + itemStr + ");\n" +
                        "                        return sendParams;\n" +
                        "                    };");
                // 调用Tech.dynamicFormReqAfter
                item.put("reqAfter", " (vm, res, config) => {\n" +
                        "                        res = window.Tech.dynamicFormReqAfter(res, " + itemStr + ");\n" +
                        "                        return res;\n" +
                        "                    };");
            }

            // A column named entity_id whose show is explicitly false also gets display false.
            // When show is present it must be a Boolean, because it is cast.
            if ("entity_id".equals(item.get("name")) && item.get("show") != null && !((Boolean) item.get("show"))) {
                item.put("display", false);
            }
        }
        return formColumns;
    }

    /**
     * 设备仓库字段管理grid toolbar
     */
    private List<Map> getDeviceGridTBarByMenu(String dataModelId, String menuId) {
        // menuId here receives hexMenuName from the caller and is used as the route menu id
        // unchanged. The business and dictionary builders instead pass their menuId through
        // MenuUtils.getRouteMenuId. The returned list has two entries, customCreate and delete.
        String routeMenuId = menuId;

        // Loading the drawer calls getModelView on iiot_thing_device with dataModelId, then
        // deletes grid and search from the response so only the form is shown. Saving wraps the
        // filtered form values in valuesList with data_model_id. After a successful save, the
        // script clicks the table's refresh button and reloads the statistics through
        // getStatisticsWithFilter, narrowed to the tree node selected on the left when there is
        // one.
        String tbarStr = "[\n" +
                "        {\n" +
                "            \"action\": \"customCreate\",\n" +
                "            \"icon\": \"iconfont icon-xinzeng\",\n" +
                "            \"name\": \"新增\",\n" +
                "            \"view\": {\n" +
                "                \"click\": {\n" +
                "                    \"openView\": {\n" +
                "                        \"showType\": \"drawer\",\n" +
                "                        \"title\": \"新增\",\n" +
                "                        \"preId\": \"iot_data_fabric_device_management_add_device_\",\n" +
                "                        \"model\": \"iiot_thing_device\",\n" +
                "                        \"type\": \"form\",\n" +
                "                        \"api\": {\n" +
                "                            \"loadView\": {\n" +
                "                                \"reqPrep\": \"(vm, options) => {\n" +
                "                                    options.app = 'iiot_data_fabric';\n" +
                "                                    options.args = {\n" +
                "                                        dataModelId: '" + dataModelId + "'\n" +
                "                                    };\n" +
                "                                    options.model = 'iiot_thing_device';\n" +
                "                                    options.service = 'getModelView';\n" +
                "                                    return options;\n" +
                "                                }\",\n" +
                "                                \"reqAfter\": \"(vm, res) => {\n" +
                "                                    delete res.data.views.grid;\n" +
                "                                    delete res.data.views.search;\n" +
                "                                    return res;\n" +
                "                                }\"\n" +
                "                            },\n" +
                "                            \"form\": {\n" +
                "                                \"save\": {\n" +
                "                                    \"reqPrep\": \"(vm, params) => {\n" +
                "                                        let drawerFormVM = vm.$select('iot_data_fabric_device_management_add_device_form_main_detail_top_common');\n" +
                "                                        params.args = {\n" +
                "                                            valuesList: [\n" +
                "                                                {\n" +
                "                                                    data_model_id: '" + dataModelId + "',\n" +
                "                                                    data_field_values: window.Tech.dynamicFormDataFilter(drawerFormVM, params) \n" +
                "                                                }\n" +
                "                                            ]\n" +
                "                                        };\n" +
                "                                        return params;\n" +
                "                                    }\",\n" +
                "                                    \"reqAfter\": \"async (vm, res) => {\n" +
                "                                        if (res.data) {\n" +
                "                                            const refresh = vm.$select('" + routeMenuId + "_table_main_toolbar_refresh');\n" +
                "                                            refresh.instance.click();\n" +
                "                                            \n" +
                "                                            const statVm = vm.$select('" + routeMenuId + "_statistics_box');\n" +
                "                                            let filter = [['data_model_id', '=', '" + dataModelId + "']];" +
                "                                            const treeVm = vm.$select('" + routeMenuId + "_tree_main_wrap_left');\n" +
                "                                            const currentData = treeVm?.$ds?.currentData;" +
                "                                            if (currentData?.id) {" +
                "                                              const curFilter = [[currentData.dimension_name, '=', currentData.id]];" +
                "                                              filter = vm.$cmd.meta.addSearch(filter, curFilter);" +
                "                                            }" +
                "                                            let sendParams={\n" +
                "                                                args: {\n" +
                "                                                    filter: filter\n" +
                "                                                },\n" +
                "                                                service:'getStatisticsWithFilter',\n" +
                "                                                model:'iiot_thing_device',\n" +
                "                                                tag:'master',\n" +
                "                                                app:'iiot_data_fabric'\n" +
                "                                            };\n" +
                "                                            const statRes = await window.Tech.metaApi.metaServe(sendParams, {base:window.tech.apiHost});\n" +
                "                                            statVm.$ds.statObj = statRes.data;\n" +
                "                                        }\n" +
                "                                        return res;\n" +
                "                                    }\"\n" +
                "                                }\n" +
                "                            }\n" +
                "                        }\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "            \"action\": \"delete\",\n" +
                "            \"value\": \"删除\"\n" +
                "        }\n" +
                "    ]";

        // fastjson parses the text into plain maps, hence the raw List<Map> return type, which the
        // caller stores as tbar.
        return JSONObject.parseArray(tbarStr, Map.class);
    }

    /**
     * Decorates the first toolbar entry (add) in place and returns the same list; an empty list is
     * returned untouched. The view opens the iiot_business form in a drawer inside
     * <route>_container_page_bottom, with no cache and re-initialised, and refreshes the table on
     * confirm.
     */
    private List<Map<String, Object>> getBussinessGridTBarByMenu(String dataModelId, List<Map<String, Object>> tbarList, String menuId) {
        if (CollectionUtils.isEmpty(tbarList)) {
            return tbarList;
        }
        // The value returned by MenuUtils.getRouteMenuId is used as the prefix of the page
        // component ids in the scripts, for example <route>_table_main_toolbar_refresh.
        String routeMenuId = MenuUtils.getRouteMenuId(menuId);

        tbarList.get(0).put("icon", "iconfont icon-xinzeng");
        // The loadView and save scripts follow the device toolbar's pattern: getModelView on
        // iiot_business with dataModelId, grid and search removed from the response, and values
        // saved as one valuesList entry carrying data_model_id.
        String viewStr = " {\n" +
                "            \"click\": {\n" +
                "                \"__parentId\": \"" + routeMenuId + "_container_page_bottom\",\n" +
                "                \"_noCache\": true,\n" +
                "                \"_reInit\": true,\n" +
                "                \"openView\": {\n" +
                "                    \"showType\": \"drawer\",\n" +
                "                    \"preId\": \"iiot_business_\",\n" +
                "                    \"model\": \"iiot_business\",\n" +
                "                    \"type\": \"form\",\n" +
                "                    \"confirm\": \"(vm, result)=>{\n" +
                "                        let refreshVM = vm.$select('" + routeMenuId + "_table_main_toolbar_refresh');\n" +
                "                        refreshVM.instance.click();\n" +
                "                    }\",\n" +
                "                    \"api\": {\n" +
                "                        \"loadView\": {\n" +
                "                            \"reqPrep\": \"(vm, options) => {\n" +
                "                                options.app = 'iiot_data_fabric';\n" +
                "                                options.args = {\n" +
                "                                    dataModelId: '" + dataModelId + "'\n" +
                "                                };\n" +
                "                                options.model = 'iiot_business';\n" +
                "                                options.service = 'getModelView';\n" +
                "                                return options;\n" +
                "                            }\",\n" +
                "                            \"reqAfter\": \"(vm, res) => {\n" +
                "                                delete res.data.views.grid;\n" +
                "                                delete res.data.views.search;\n" +
                "                                return res;\n" +
                "                            }\"\n" +
                "                        },\n" +
                "                        \"form\": {\n" +
                "                            \"save\": {\n" +
                "                                \"reqPrep\": \"(vm, params) => {\n" +
                "                                    let drawerFormVM = vm.$select('iiot_business_form_main_detail_top_common');\n" +
                "                                    params.args = {\n" +
                "                                        valuesList: [\n" +
                "                                            {\n" +
                "                                                data_model_id: '" + dataModelId + "',\n" +
                "                                                data_field_values: window.Tech.dynamicFormDataFilter(drawerFormVM, params) \n" +
                "                                            }\n" +
                "                                        ]\n" +
                "                                    };\n" +
                "                                    return params;\n" +
                "                                }\"\n" +
                "                            }\n" +
                "                        }\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        }";
        // The whole parsed view replaces any view key the add entry already had.
        tbarList.get(0).put("view", JSONObject.parseObject(viewStr, Map.class));
        return tbarList;

    }

    /**
     * Applies the same decoration as getBussinessGridTBarByMenu, for iiot_data_dictionary. The
     * template mixes single-quoted and double-quoted JSON values, so it relies on the parser
     * accepting both.
     */
    private List<Map<String, Object>> getDictGridTBarByMenu(String dataModelId, List<Map<String, Object>> tbarList, String menuId) {
        if (CollectionUtils.isEmpty(tbarList)) {
            return tbarList;
        }

        tbarList.get(0).put("icon", "iconfont icon-xinzeng");
        String routeMenuId = MenuUtils.getRouteMenuId(menuId);
        String viewStr = "{\n" +
                "            \"click\": {\n" +
                "                \"__parentId\": '" + routeMenuId + "_container_page_bottom',\n" +
                "                \"_noCache\": true,\n" +
                "                \"_reInit\": true,\n" +
                "                \"openView\": {\n" +
                "                    \"showType\": 'drawer',\n" +
                "                    \"preId\": 'iiot_data_dictionary_',\n" +
                "                    \"model\": 'iiot_data_dictionary',\n" +
                "                    \"type\": 'form',\n" +
                "                    \"confirm\": \"(vm, result)=>{\n" +
                "                        let refreshVM = vm.$select('" + routeMenuId + "_table_main_toolbar_refresh');\n" +
                "                        refreshVM.instance.click();\n" +
                "                    }\",\n" +
                "                    \"api\": {\n" +
                "                        \"loadView\": {\n" +
                "                            \"reqPrep\": \"(vm, options) => {\n" +
                "                                options.app = 'iiot_data_fabric';\n" +
                "                                options.args = {\n" +
                "                                    dataModelId: '" + dataModelId + "'" +
                "                                };\n" +
                "                                options.model = 'iiot_data_dictionary';\n" +
                "                                options.service = 'getModelView';\n" +
                "                                return options;\n" +
                "                            }\",\n" +
                "                            \"reqAfter\": \"(vm, res) => {\n" +
                "                                delete res.data.views.grid;\n" +
                "                                delete res.data.views.search;\n" +
                "                                return res;\n" +
                "                            }\"\n" +
                "                        },\n" +
                "                        \"form\": {\n" +
                "                            \"save\": {\n" +
                "                                \"reqPrep\": \"(vm, params) => {\n" +
                "                                    let drawerFormVM = vm.$select('iiot_data_dictionary_form_main_detail_top_common');\n" +
                "                                    params.args = {\n" +
                "                                        valuesList: [\n" +
                "                                            {\n" +
                "                                                data_model_id: '" + dataModelId + "',\n" +
                "                                                data_field_values: window.Tech.dynamicFormDataFilter(drawerFormVM, params)\n" +
                "                                            }\n" +
                "                                        ]\n" +
                "                                    };\n" +
                "                                    return params;\n" +
                "                                }\"\n" +
                "                            }\n" +
                "                        }\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        }";
        tbarList.get(0).put("view", JSONObject.parseObject(viewStr, Map.class));
        return tbarList;

    }

    /**
     * 设备仓库字段管理 物实体名称
     */
    private Map<String, Object> getThingDeviceEntityIdView(Map<String, Object> entityIdView, Boolean isTimeSeriesStore, Boolean isAutoLinkEntity) {
        // Starts from a copy of the entity_id column when one exists; the argument is null for a
        // time-series model without an entity_id field. It drops show but keeps other keys such as
        // display, disabled or required. It then becomes a text-style button named entity_name
        // that shows the entity name, or a no-data text when the name is empty.
        Map<String, Object> result = new HashMap<>();

        if (entityIdView != null) {
            result.putAll(entityIdView);
            //没有show字段的都要显示
            result.remove("show");
        }

        result.put("name", "entity_name");
        result.put("custom", true);
        result.put("type", "button");
        Map<String, Object> options = new HashMap<>();
        options.put("type", "text");
        options.put("size", "medium");
        result.put("options", options);
        result.put("bind_value", "${$ds.form.entity_name || '暂无数据'}");

        // Visibility: in time-series or auto-linked models the button shows in every mode except
        // add; in other models it shows only in preview.
        if (isTimeSeriesStore) {
            result.put("bind_display", "$ds.clickType !== 'add'");
        } else if (isAutoLinkEntity) {
            result.put("bind_display", "$ds.clickType !== 'add'");
        } else {
            result.put("bind_display", "$ds.clickType === 'preview'");
        }

        // The click handler finds the active page tab's id prefix, selects that page's form
        // component, and passes both to window.Tech.iiotGotoEntity.
        result.put("bind_on_click", "async(params)=>{let pre = tech_app.page.getNode(tech_app.page.getNode('tabs_meta_main_content_labels').data.activeId).$ds.idPre;let formVM=params.self.$select(`${pre}form_main_detail_top_common`);window.Tech.iiotGotoEntity(params,formVM)};");

        result.put("id", "iiot_data_fabric_thing_device_entity_id_new");
        Map<String, Object> groupConf = new HashMap<>();
        groupConf.put("name", "关联物实体");
        groupConf.put("id", "group_2");
        result.put("groupConf", groupConf);
        return result;
    }

    /**
     * Copies every key of the entity_name button, then overrides the label, the value binding and
     * the target. The widget shows model_name, is hidden while adding, is disabled outside add
     * mode, and its click calls iiotGotoModel.
     */
    private Map<String, Object> getThingDeviceModelNameView(Map<String, Object> temp) {
        Map<String, Object> result = new HashMap<>();
        result.putAll(temp);
        result.put("data_type", "String");
        result.put("text", "模型名称");
        result.put("label", "模型名称");
        result.put("type", "button");
        result.put("custom", true);
        Map<String, Object> options = new HashMap<>();
        options.put("type", "text");
        options.put("size", "medium");
        result.put("options", options);
        result.put("bind_value", "${$ds.form.model_name || '暂无数据'}");
        result.put("bind_display", "$ds.clickType !== 'add'");
        result.put("bind_on_click", "async(params)=>{let pre = tech_app.page.getNode(tech_app.page.getNode('tabs_meta_main_content_labels').data.activeId).$ds.idPre;let formVM=params.self.$select(`${pre}form_main_detail_top_common`);window.Tech.iiotGotoModel(params,formVM)};");

        Map<String, Object> groupConf = new HashMap<>();
        groupConf.put("name", "关联物实体");
        groupConf.put("id", "group_2");
        result.put("groupConf", groupConf);
        result.put("name", "model_name");
        result.put("disabled", "(r, { model: t }) => r.vm.$ds.clickType !== 'add'");
        result.put("id", "iiot_data_fabric_thing_device_model_name_new");
        return result;
    }

    /**
     * A hidden twin of the model-name widget, named model_id. bind_display is removed and display
     * is set false, so the form holds a model_id column that is never shown. Its bound text is
     * still model_name.
     */
    private Map<String, Object> getThingDeviceModelIdView(Map<String, Object> temp) {
        Map<String, Object> result = new HashMap<>();
        result.putAll(temp);
        result.remove("bind_display");
        result.put("data_type", "String");
        result.put("text", "模型名称");
        result.put("label", "模型名称");
        result.put("type", "button");
        result.put("custom", true);
        Map<String, Object> options = new HashMap<>();
        options.put("type", "text");
        options.put("size", "medium");
        result.put("options", options);
        result.put("bind_value", "${$ds.form.model_name || '暂无数据'}");
        result.put("display", false);
        result.put("bind_on_click", "async(params)=>{let pre = tech_app.page.getNode(tech_app.page.getNode('tabs_meta_main_content_labels').data.activeId).$ds.idPre;let formVM=params.self.$select(`${pre}form_main_detail_top_common`);window.Tech.iiotGotoModel(params,formVM)};");

        Map<String, Object> groupConf = new HashMap<>();
        groupConf.put("name", "关联物实体");
        groupConf.put("id", "group_2");
        result.put("groupConf", groupConf);
        result.put("name", "model_id");
        result.put("disabled", "(r, { model: t }) => r.vm.$ds.clickType !== 'add'");
        result.put("id", "iiot_data_fabric_thing_device_model_id_new");
        return result;
    }

    /**
     * An input for entity_mark, copied from the entity_name button, so it inherits custom and the
     * click handler. It shows outside add mode and is disabled outside add mode, so it is
     * read-only wherever it appears.
     */
    private Map<String, Object> getThingDeviceEntityMarkView(Map<String, Object> temp) {
        Map<String, Object> result = new HashMap<>();
        result.putAll(temp);
        result.put("text", "物标识");
        result.put("label", "物标识");
        result.put("type", "input");
        Map<String, Object> options = new HashMap<>();
        options.put("type", "text");
        options.put("size", "medium");
        result.put("options", options);
        result.put("bind_value", "$ds.form.entity_mark");
        result.put("bind_display", "$ds.clickType !== 'add'");

        Map<String, Object> groupConf = new HashMap<>();
        groupConf.put("name", "关联物实体");
        groupConf.put("id", "group_2");
        result.put("groupConf", groupConf);
        result.put("name", "entity_mark");
        result.put("id", "iiot_data_fabric_thing_device_entity_mark_new");
        result.put("disabled", "(r, { model: t }) => r.vm.$ds.clickType !== 'add'");
        return result;
    }

    /**
     * Builds the extra settings for the time search column: nine shortcut buttons, an empty
     * default value and a created hook. Each onClick script emits a [start, end] pair to the
     * picker.
     */
    private Map<String, Object> getTimeView() {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> shortcutsArr = new ArrayList<>();

        Map<String, Object> min5 = new HashMap<>();
        min5.put("text", "近5分钟");
        // Rolling ranges end now and start a fixed span earlier: 5 minutes is 300,000 ms, 1 hour
        // is 3,600,000 ms, 24 hours is 86,400,000 ms, 7 days is 604,800,000 ms, 30 days is
        // 2,592,000,000 ms, and the half year is 180 days, or 15,552,000,000 ms.
        min5.put("onClick", "(picker) => {\n" +
                "                        const end = new Date();\n" +
                "                        const start = new Date();\n" +
                "                        start.setTime(start.getTime() - 60 * 1000 * 5);\n" +
                "                        picker.$emit('pick', [start, end]);\n" +
                "                      }");
        shortcutsArr.add(min5);


        Map<String, Object> hour1 = new HashMap<>();
        hour1.put("text", "近1小时");
        hour1.put("onClick", "(picker) => {\n" +
                "                        const end = new Date();\n" +
                "                        const start = new Date();\n" +
                "                        start.setTime(start.getTime() - 60 * 1000 * 60);\n" +
                "                        picker.$emit('pick', [start, end]);\n" +
                "                      }");
        shortcutsArr.add(hour1);


        Map<String, Object> hour24 = new HashMap<>();
        hour24.put("text", "近24小时");
        hour24.put("onClick", "(picker) => {\n" +
                "                        const end = new Date();\n" +
                "                        const start = new Date();\n" +
                "                        start.setTime(start.getTime() - 24 * 60 * 60 * 1000);\n" +
                "                        picker.$emit('pick', [start, end]);\n" +
                "                      }");
        shortcutsArr.add(hour24);


        Map<String, Object> day7 = new HashMap<>();
        day7.put("text", "近7天");
        day7.put("onClick", "(picker) => {\n" +
                "                        const end = new Date();\n" +
                "                        const start = new Date();\n" +
                "                        start.setTime(start.getTime() - 3600 * 1000 * 24 * 7);\n" +
                "                        picker.$emit('pick', [start, end]);\n" +
                "                      }");
        shortcutsArr.add(day7);


        Map<String, Object> day30 = new HashMap<>();
        day30.put("text", "近30天");
        day30.put("onClick", "(picker) => {\n" +
                "                        const end = new Date();\n" +
                "                        const start = new Date();\n" +
                "                        start.setTime(start.getTime() - 3600 * 1000 * 24 * 30);\n" +
                "                        picker.$emit('pick', [start, end]);\n" +
                "                      }");
        shortcutsArr.add(day30);


        Map<String, Object> month6 = new HashMap<>();
        month6.put("text", "近半年");
        month6.put("onClick", "(picker) => {\n" +
                "                              const end = new Date();\n" +
                "                              const start = new Date();\n" +
                "                              start.setTime(start.getTime() - 3600 * 1000 * 24 * 180);\n" +
                "                              picker.$emit('pick', [start, end]);\n" +
                "                          }");
        shortcutsArr.add(month6);


        Map<String, Object> today = new HashMap<>();
        today.put("text", "今日");
        // Today runs from 00:00:00.000 to 23:59:59.999 local time, with both ends built from the
        // current date.
        today.put("onClick", "(picker) => {\n" +
                "                        const end = new Date(new Date().setHours(23, 59, 59, 999)); \n" +
                "                        const start = new Date(new Date().setHours(0, 0, 0, 0)); \n" +
                "                        picker.$emit('pick', [start, end]);\n" +
                "                      }");
        shortcutsArr.add(today);

        Map<String, Object> thisWeek = new HashMap<>();
        thisWeek.put("text", "本周");
        // Weeks start on Monday. getDay() is 0 for Sunday, which gives minusDay 6; on other days
        // minusDay is getDay() - 1. On a Wednesday (3) the range runs from the Monday two days
        // back at 00:00:00 to the Sunday four days ahead at 23:59:59.
        thisWeek.put("onClick", "(picker) => {\n" +
                "                        var end = new Date();\n" +
                "                        var week = end.getDay();\n" +
                "                        var millisecond = 1000 * 60 * 60 * 24;\n" +
                "                        var minusDay = week != 0 ? week - 1 : 6;\n" +
                "                        var monday = new Date(end.getTime() - minusDay * millisecond);\n" +
                "                        var sunday = new Date(end.getTime() + (6-minusDay) * millisecond);\n" +
                "                        const start = new Date(monday);\n" +
                "                        const newEnd = new Date(sunday);\n" +
                "                        start.setHours(0, 0, 0, 0);\n" +
                "                        newEnd.setHours(23, 59, 59);\n" +
                "                        picker.$emit('pick', [start, newEnd]);\n" +
                "                      }");
        shortcutsArr.add(thisWeek);


        Map<String, Object> thisMonth = new HashMap<>();
        thisMonth.put("text", "本月");
        // getMonth() is 0-based, so timeMonth is the 1-based month. Passing it to new Date(year,
        // month, 0) lands on day 0 of the next month, which is the last day of this one: 30 for
        // April, 28 or 29 for February. The ends are emitted as text, such as "<year>-04-01
        // 00:00:00" and "<year>-04-30 23:59:59", unlike the Date objects of the other shortcuts.
        thisMonth.put("onClick", "(picker) => {\n" +
                "                        var time = new Date();\n" +
                "                        var timeYear = time.getFullYear();\n" +
                "                        var timeMonth = time.getMonth() + 1;\n" +
                "                        if (timeMonth > 12) {\n" +
                "                          timeMonth = 1;\n" +
                "                          y++;\n" +
                "                        }\n" +
                "                        var monthLastDay = new Date(timeYear, timeMonth, 0).getDate(); \n" +
                "                        var yc =\n" +
                "                          timeYear +\n" +
                "                          '-' +\n" +
                "                          (timeMonth < 10 ? '0' + timeMonth : timeMonth) +\n" +
                "                          '-' +\n" +
                "                          '01' +\n" +
                "                          ' 00:00:00';\n" +
                "                        var ym =\n" +
                "                          timeYear +\n" +
                "                          '-' +\n" +
                "                          (timeMonth < 10 ? '0' + timeMonth : timeMonth) +\n" +
                "                          '-' +\n" +
                "                          (monthLastDay < 10 ? '0' + monthLastDay : monthLastDay) +\n" +
                "                          ' 23:59:59';\n" +
                "                        picker.$emit('pick', [yc, ym]);\n" +
                "                    }");
        shortcutsArr.add(thisMonth);

        Map<String, Object> shortcuts = new HashMap<>();
        shortcuts.put("shortcuts", shortcutsArr);
        result.put("pickerOptions", shortcuts);
        // defaultValue starts empty. The created hook finds the active page's search form and
        // search dropdown through the tab's id prefix. It sets their time values only when those
        // forms already have a time key, and fills defaultValue from
        // window.Tech.iiotGetNearOneMonthTime().
        result.put("defaultValue", "");

        // 搜索框时间默认近一个月，表单时间日期默认为空
        result.put("created", "(vm)=>{let pre=tech_app.page.getNode(tech_app.page.getNode('tabs_meta_main_content_labels').data.activeId).$ds.idPre;let searchVM=tech_app.page.getNode(`${pre}form_main_table_search_common`);let dropdownVM=tech_app.page.getNode(`${pre}form_main_table_search_dropdown`);if('time'in searchVM.$ds.form){searchVM.$ds.form.time=window.Tech.iiotGetNearOneMonthTime()}if('time'in dropdownVM.$ds.form){dropdownVM.$ds.form.time=window.Tech.iiotGetNearOneMonthTime()}vm.data.defaultValue=window.Tech.iiotGetNearOneMonthTime()};");

        return result;
    }
}
