/*
 * Serves the data fabric's menus. It reads the platform menu through the ui_menu model's loadMenu
 * call, lists product lines, and builds a nested id/label/value tree of one product line's menus.
 * It also creates, updates, activates, deactivates or deletes the menu tied to a data model. When
 * a menu is saved, getDataFabricMenuView gets the model's view definitions from iiot_data_model
 * and turns the form, grid, search and, where available, tree bodies into seed view records whose
 * ids derive from the data model id. It returns their keys joined by commas, and that string
 * becomes the menu's view. deleteMenuByMenuId derives the same seed ids again to remove those
 * records.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.AppUtil;
import com.lanrilor.iiot.apps.datafabric.common.SeedModelUtils;
import com.lanrilor.iiot.apps.datafabric.common.enums.DataModelTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
数据建模菜单模型
 */
@Model(name = "iiot_data_model_menu", type = Model.ModelType.Data,
        displayName = "数据建模模型")
public class DataModelMenu extends BaseModel<DataModel> {
    /**
     * Logger used when a new menu is created; it is registered under DataModel, so its output
     * carries that logger name rather than this class's.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataModel.class);


    /*
        获取产品线列表
     */
    @MethodService
    public List<Map<String, Object>> getProductList(RecordSet rs) {
        //1.加载菜单
        Map<String, Object> arguments = rs.getMeta().getArguments();
        // The flag must be on the meta arguments before loadMenu is called, because the id of each
        // returned entry depends on it.
        arguments.put("useDisplayForModel", true); //为了拿到ID
        rs.getMeta().setArguments(arguments);
        // Unchecked cast: the result is treated as a flat list of menu maps, and product-line
        // entries are the ones whose product_line is Boolean true.
        List<Map<String, Object>> menuList = (List<Map<String, Object>>)
                rs.getMeta().get("ui_menu").call("loadMenu");
        // A null or empty menu gives a new empty list rather than null.
        if (CollectionUtils.isEmpty(menuList)) {
            return new ArrayList<>();
        }
        //2.过滤出产品线
        menuList = menuList.stream().filter(menu -> menu.get("product_line") != null
                && (boolean) menu.get("product_line")).collect(Collectors.toList());
        // Returns the loaded entry maps themselves; a product_line value that is not a Boolean
        // makes the cast in the filter throw ClassCastException.
        return menuList;
    }

    /*
        获取产品对应的菜单列表
     */
    @MethodService
    public List<Map<String, Object>> getMenuList(RecordSet rs, String productLineId) {
        //1.加载菜单
        Map<String, Object> arguments = rs.getMeta().getArguments();
        // Same argument setup as in getProductList, needed before loadMenu so ids come back.
        arguments.put("useDisplayForModel", true); //为了拿到ID
        rs.getMeta().setArguments(arguments);
        List<Map<String, Object>> menuList = (List<Map<String, Object>>)
                rs.getMeta().get("ui_menu").call("loadMenu");
        if (CollectionUtils.isEmpty(menuList)) {
            return new ArrayList<>();
        }
        //2.查找产品线信息
        Map<String, Object> productItem = menuList.stream().filter(menu -> menu.get("product_line") != null
                && (boolean) menu.get("product_line")
                && productLineId.equals(menu.get("id"))).findFirst().orElse(null);
        // productLineId must equal the id of a product-line entry, or the result is an empty list;
        // if any product-line entry exists, a null productLineId throws NullPointerException in
        // the filter.
        if (productItem == null) {
            return new ArrayList<>();
        }
        // Menus are tied to a product line by their product field matching this name, not by
        // parent links.
        String product = (String) productItem.get("name");
        //2.1.先拿到自定义id和系统id映射
        Map<String, String> idToOriginId = new HashMap<>();
        // Built from the whole list, product lines included, so both menu ids and parent ids can
        // be translated; a repeated id keeps the last originId.
        for (Map<String, Object> menu : menuList) {
            idToOriginId.put((String) menu.get("id"), (String) menu.get("originId"));
        }
        //3.根据产品线拿到菜单集合
        menuList = menuList.stream().filter(menu -> (menu.get("product_line") == null
                || !(boolean) menu.get("product_line"))
                && product.equals(menu.get("product"))).collect(Collectors.toList());
        //4.构建父子关系映射
        Map<String, List<String>> id2ChildIds = new HashMap<>();
        // Rewrites each kept map in place, so from here on id and parent_ids hold system ids, and
        // a parent missing from the map becomes null. Every menu gets a key in id2ChildIds, empty
        // if it has no children. Example: m2 with parent m1, where m1 maps to s1 and m2 maps to
        // s2, gives s1 -> [s2] and s2 -> [].
        for (Map<String, Object> menu : menuList) {
            //4.0菜单ID替换为系统ID
            menu.put("id", idToOriginId.get(menu.get("id")));
            String parentIds = (String) menu.get("parent_ids");
            parentIds = idToOriginId.get(parentIds);
            menu.put("parent_ids", parentIds);
            String id = (String) menu.get("id");
            // A blank or untranslated parent records no child link, and such a menu is treated as
            // top level below.
            if (StringUtils.isNotBlank(parentIds)) {
                if (!id2ChildIds.containsKey(parentIds)) {
                    id2ChildIds.put(parentIds, new ArrayList<>());
                }
                id2ChildIds.get(parentIds).add(id);
            }
            if (!id2ChildIds.containsKey(id)) {
                id2ChildIds.put(id, new ArrayList<>());
            }
        }
        //排序
        menuList = menuList.stream().sorted((first, second) -> {
            // Sorts by numeric sequence, accepting a Double or any value whose toString parses as
            // a double (Integer 1000 becomes 1000.0); a missing sequence throws
            // NullPointerException and a non-numeric one NumberFormatException.
            Object seq1 = first.get("sequence");
            Object seq2 = second.get("sequence");
            Double d1 = seq1 instanceof Double ? (double) seq1 : Double.valueOf(seq1.toString());
            Double d2 = seq2 instanceof Double ? (double) seq2 : Double.valueOf(seq2.toString());
            return d1.compareTo(d2);
        }).collect(Collectors.toList());
        // Top-level menus have no parent, or their parent is the product line's own system id, and
        // they keep sequence order. Child lists keep loadMenu order, because id2ChildIds was
        // filled before sorting.
        List<Map<String, Object>> firstMenuList = new ArrayList<>();
        Map<String, Map<String, Object>> id2Menu = new HashMap<>();
        for (Map<String, Object> menu : menuList) {
            if (StringUtils.isBlank((String) menu.get("parent_ids"))
                    || StringUtils.equals(idToOriginId.get(productLineId), (String) menu.get("parent_ids"))) {
                firstMenuList.add(menu);
            }
            // id2Menu holds only this product line's menus, so getChildMenuList skips any child id
            // outside it.
            id2Menu.put((String) menu.get("id"), menu);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        //5.递归获取菜单树
        for (Map<String, Object> firstMenu : firstMenuList) {
            // Each node exposes the system id as both id and value and the display name as label;
            // children is set only when non-empty, so leaves carry no children key.
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("id", firstMenu.get("id"));
            resultItem.put("label", firstMenu.get("display_name"));
            resultItem.put("value", firstMenu.get("id"));
            List<Map<String, Object>> childMenuList = getChildMenuList(rs, (String) firstMenu.get("id"), id2Menu, id2ChildIds);
            if (CollectionUtils.isNotEmpty(childMenuList)) {
                resultItem.put("children", childMenuList);
            }
            result.add(resultItem);
        }
        return result;
    }

    /*
        新增菜单
     */
    @MethodService
    public RecordSet addOrUpdateFabricMenu(RecordSet rs, Map<String, Object> dataModel) {
        // menu_id decides between updating an existing menu and creating one; values carries it as
        // id on both paths.
        String menuId = (String) dataModel.get("menu_id");
        Map<String, Object> values = new HashMap<>();
        // app_ids receives the id of the meta_app record named after the current app, or an empty
        // string if none is found.
        String currentAppId = getCurrentAppId(rs);
        values.put("app_ids", currentAppId);
        values.put("active", dataModel.get("enable"));
        values.put("display_name", dataModel.get("menu_name"));
        values.put("parent_ids", dataModel.get("parent_menu_id"));
        values.put("app_name", "iiot_data_fabric");
        //视图关联
        String modelName = DataModelTypeEnums.getModelNameByType((String) dataModel.get("type"));
        //自定义UI视图
        String viewKey = getDataFabricMenuView(rs, (String) dataModel.get("id"), currentAppId, modelName, menuId);
        values.put("view", viewKey);
        // The generated name applies only to creation; the update path removes it so an existing
        // menu keeps its name.
        values.put("name", IdGenerator.nextId());
        values.put("model", "iiot_data_model");
        values.put("viewType", "sysView");
        values.put("id", menuId);
        //判断菜单ID是否存在
        Boolean exist = false;
        // The model name of the returned record set selects the creation path below.
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        if (StringUtils.isNotBlank(menuId)) {
            // Existence is checked by counting records with this id; if one is found, the menu is
            // updated in place and the caller's rs is returned instead of the menu record.
            Long count = menuRs.count(Filter.equal("id", menuId));
            if (count > 0) {
                exist = true;
            }
        }
        if (exist) {
            values.remove("name");
            menuRs.browse(menuId).update(values);
            return rs;
        }
        //默认排序在后面
        values.put("sequence", 1000);
        RecordSet result = null;
        //新增菜单
        if (menuRs.getModel().getName().equals("meta_menu")) {
            logger.info("数据编织->菜单创建:{}", values);
            result = menuRs.create(values);
            rs.getMeta().flush();
            rs.getMeta().commit();
        } else {
            //先挂在数据编织根菜单下创建，再更新为实际的父菜单
            values.put("parent_ids", "iiot_data_fabric_root_menu");
            result = menuRs.create(values);
            rs.getMeta().flush();
            rs.getMeta().commit();
            values.put("parent_ids", dataModel.get("parent_menu_id"));
            values.remove("name");
            menuRs.browse(result.getId()).update(values);
        }
        return result;
    }

    /**
     * Deletes the menu, then the form, grid and search seed views. Their ids are recomputed from
     * dataModelId rather than read from the menu's view field, so they match only seeds made for
     * that same id.
     */
    public void deleteMenuByMenuId(RecordSet rs, String dataModelId, String menuId) {
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        menuRs.browse(menuId).delete();
        String formViewId = getUiViewSeedId(rs, dataModelId, "form");
        String gridViewId = getUiViewSeedId(rs, dataModelId, "grid");
        String searchViewId = getUiViewSeedId(rs, dataModelId, "search");
        List<String> viewSeedIds = new ArrayList<>();
        viewSeedIds.add(formViewId);
        viewSeedIds.add(gridViewId);
        viewSeedIds.add(searchViewId);
        RecordSet uiViewRs = SeedModelUtils.getSeedViewModel(rs);
        uiViewRs.browse(viewSeedIds).delete();
    }

    /**
     * Reads menu_id for each given data model, with the limit set to the number of ids, and sets
     * every non-blank menu inactive one record at a time. Returns without writing when no model or
     * no menu id is found.
     */
    public void stopUsingMenuByDataModelIds(RecordSet rs, List<String> dataModelIds) {
        List<Map<String, Object>> modelList = rs.getMeta().get("iiot_data_model").search(Filter.in("id", dataModelIds),
                Arrays.asList("menu_id"),
                dataModelIds.size(), 0, "");
        if (CollectionUtils.isEmpty(modelList)) {
            return;
        }
        List<String> menuIdList = modelList.stream().filter(model -> StringUtils.isNotBlank((String) model.get("menu_id")))
                .map(model -> (String) model.get("menu_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(menuIdList)) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("active", false);
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        for (String menuId : menuIdList) {
            menuRs.browse(menuId).update(values);
        }
    }

    /**
     * Same lookup as stopUsingMenuByDataModelIds, but sets active to true.
     */
    public void startUsingMenuByDataModelIds(RecordSet rs, List<String> dataModelIds) {
        List<Map<String, Object>> modelList = rs.getMeta().get("iiot_data_model").search(Filter.in("id", dataModelIds),
                Arrays.asList("menu_id"),
                dataModelIds.size(), 0, "");
        if (CollectionUtils.isEmpty(modelList)) {
            return;
        }
        List<String> menuIdList = modelList.stream().filter(model -> StringUtils.isNotBlank((String) model.get("menu_id")))
                .map(model -> (String) model.get("menu_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(menuIdList)) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("active", true);
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        for (String menuId : menuIdList) {
            menuRs.browse(menuId).update(values);
        }
    }


    /**
     * 获取当前应用ID
     */
    private String getCurrentAppId(RecordSet rs) {
        // Searches meta_app by the current app name and takes the first hit's id; a null id there
        // would throw NullPointerException from toString.
        List<Map<String, Object>> metaAppList = rs.getMeta().get("meta_app").search(Filter.equal("name", AppUtil.getAppName(rs)),
                Arrays.asList("name"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(metaAppList)) {
            return "";
        }
        return metaAppList.get(0).get("id").toString();
    }

    /**
     * 获取子菜单列表
     */
    private List<Map<String, Object>> getChildMenuList(RecordSet rs, String menuId, Map<String, Map<String, Object>> id2Menu,
                                                       Map<String, List<String>> id2ChildIds) {
        // Depth-first walk: each child found in id2Menu becomes an id/label/value node, and the
        // walk recurses into children that have their own entries. Unknown menu or child ids give
        // no node. Parent links must be acyclic, since no visited set is kept.
        if (!id2Menu.containsKey(menuId)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> childMenuList = new ArrayList<>();
        if (id2ChildIds.containsKey(menuId) && id2ChildIds.get(menuId).size() > 0) {
            for (String childId : id2ChildIds.get(menuId)) {
                Map<String, Object> childMenu = id2Menu.get(childId);
                if (childMenu == null) {
                    continue;
                }
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("id", childMenu.get("id"));
                resultItem.put("label", childMenu.get("display_name"));
                resultItem.put("value", childMenu.get("id"));
                // Recurses only when the child has listed children; an empty result leaves
                // children unset.
                if (id2ChildIds.containsKey(childId) && id2ChildIds.get(childId).size() > 0
                        && id2Menu.containsKey(childId)) {
                    List<Map<String, Object>> children = getChildMenuList(rs, childId, id2Menu, id2ChildIds);
                    if (CollectionUtils.isNotEmpty(children)) {
                        resultItem.put("children", children);
                    }
                }
                childMenuList.add(resultItem);
            }
        }
        return childMenuList;
    }


    /**
     * 获取iiot_fabric菜单视图
     */
    @MethodService
    public String getDataFabricMenuView(RecordSet rs, String dataModelId, String appId,
                                        String dataModelName, String menuId) {
        // Only the time_series_store flag of this row is used below; a dataModelId with no row
        // makes dataModelList.get(0) throw IndexOutOfBoundsException.
        List<Map<String, Object>> dataModelList = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId),
                Collections.singletonList("*"),
                10000, 0, "create_date desc");
        //获取视图
        Map<String, Object> viewData = (Map<String, Object>) rs.getMeta().get("iiot_data_model")
                .call("getModelViewWithMenu", dataModelId, dataModelName, true, menuId);
        // viewData must hold fields and views, with search, form and grid entries that each have a
        // body map, or a NullPointerException follows; these body maps are changed in place.
        Map<String, Object> fields = (Map<String, Object>) viewData.get("fields");
        //取出搜索、表单、表格视图
        Map<String, Object> views = (Map<String, Object>) viewData.get("views");
        Map<String, Object> searchViews = (Map<String, Object>) ((Map<String, Object>) views.get("search")).get("body");
        Map<String, Object> formViews = (Map<String, Object>) ((Map<String, Object>) views.get("form")).get("body");
        Map<String, Object> gridViews = (Map<String, Object>) ((Map<String, Object>) views.get("grid")).get("body");
        //表格视图带上字段配置
        gridViews.put("iiot_data_fabric_fields", fields);
        //添加额外参数
        Map<String, Object> mergeAttrs = new HashMap<>();
        // The grid body gets mergeAttrs.iiot_data_fabric_custom_order holding the model id, the
        // dataModelName passed in, and time_series_store, which is false when absent or not
        // convertible.
        Map<String, Object> mergeAttrsCustomOrder = new HashMap<>();
        mergeAttrsCustomOrder.put("data_model_id", dataModelId);
        mergeAttrsCustomOrder.put("data_model_type", dataModelName);
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModelList.get(0), "time_series_store", false);
        mergeAttrsCustomOrder.put("time_series_store", isTimeSeriesStore);
        mergeAttrs.put("iiot_data_fabric_custom_order", mergeAttrsCustomOrder);
        gridViews.put("mergeAttrs", mergeAttrs);
        //创建视图种子
        List<Map<String, Object>> uiViewSeedList = new ArrayList<>();
        // Seeds are built in form, grid, search order, and the key string keeps that order; for
        // model 42 it reads
        // iiot_data_model_42_form,iiot_data_model_42_grid,iiot_data_model_42_search.
        Map<String, Object> formViewSeed = getUiViewSeed(rs, formViews, "form", appId, dataModelId);
        uiViewSeedList.add(formViewSeed);
        Map<String, Object> gridViewSeed = getUiViewSeed(rs, gridViews, "grid", appId, dataModelId);
        uiViewSeedList.add(gridViewSeed);
        Map<String, Object> searchViewSeed = getUiViewSeed(rs, searchViews, "search", appId, dataModelId);
        uiViewSeedList.add(searchViewSeed);
        String resultViewKey = formViewSeed.get("key") + "," + gridViewSeed.get("key") + "," + searchViewSeed.get("key");
        //是否有维度字段需要获取到tree视图
        Map<String, Object> treeViews = getTreeUiView(rs, dataModelId, resultViewKey, dataModelName);
        // A tree seed is added and its key appended only when getTreeUiView returns a body; it
        // received the form,grid,search keys to use as its sub view.
        if (treeViews != null) {
            Map<String, Object> treeViewSeed = getUiViewSeed(rs, treeViews, "tree", appId, dataModelId);
            uiViewSeedList.add(treeViewSeed);
            resultViewKey = resultViewKey + "," + treeViewSeed.get("key");
        }
        //查询当前种子视图集合存在的
        RecordSet uiViewModel = SeedModelUtils.getSeedViewModel(rs);
        // Seed ids are fixed per model and type, so saving again finds the same ids and updates
        // them instead of adding duplicates.
        List<String> ids = uiViewSeedList.stream().map(seed -> (String) seed.get("id")).collect(Collectors.toList());
        List<Map<String, Object>> oldSeedList = uiViewModel.search(Filter.in("id", ids),
                Arrays.asList("id"), null, null, null);
        //获取需要新增和更新的种子视图
        List<Map<String, Object>> addList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        // Each seed is sorted by whether its id already exists; new seeds are created in one call
        // and existing ones batch-updated with their full values.
        if (CollectionUtils.isEmpty(oldSeedList)) {
            addList.addAll(uiViewSeedList);
        } else {
            for (Map<String, Object> viewItem : uiViewSeedList) {
                String id = (String) viewItem.get("id");
                if (oldSeedList.stream().anyMatch(seed -> seed.get("id").equals(id))) {
                    updateList.add(viewItem);
                } else {
                    addList.add(viewItem);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(addList)) {
            uiViewModel.create(addList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            uiViewModel.batchUpdate(updateList);
        }
        return resultViewKey;
    }

    /**
     * 获取视图种子
     */
    private Map<String, Object> getUiViewSeed(RecordSet rs, Map<String, Object> viewData, String type, String appId,
                                              String dataModelId) {
        // id, name and key all equal the derived seed id; the view body is stored as a JSON
        // string, and mode is fixed to primary.
        Map<String, Object> result = new HashMap<>();
        String seedId = getUiViewSeedId(rs, dataModelId, type);
        result.put("id", seedId);
        result.put("name", seedId);
        result.put("model", "iiot_data_model");
        result.put("key", seedId);
        result.put("body", JSONObject.toJSONString(viewData));
        result.put("type", type);
        result.put("mode", "primary");
        result.put("app_ids", appId);
        return result;
    }

    /**
     * 获取树视图
     */
    private Map<String, Object> getTreeUiView(RecordSet rs, String dataModelId, String formSearchGridKey,
                                              String dataModelName) {
        // A model with no Dimension fields yields null, so no tree view is made.
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(Filter.AND(Filter.equal("data_model_id", dataModelId),
                        Filter.equal("type", "Dimension")), Collections.singletonList("*"), 10000,
                0, "sequence,create_date desc");
        if (CollectionUtils.isEmpty(dataFieldList)) {
            return null;
        }
        // Only iiot_thing_device and iiot_business select a stored tree key; for any other model
        // name the key stays empty.
        String existTreeKey = "";
        if ("iiot_thing_device".equals(dataModelName)) {
            existTreeKey = "iiot_thing_device_tree";
        } else if ("iiot_business".equals(dataModelName)) {
            existTreeKey = "iiot_business_tree";
        }
        RecordSet uiView = SeedModelUtils.getSeedViewModel(rs);
        // Looks for a stored seed of type tree for iiot_data_model under the chosen key; none
        // found yields null.
        Filter filter = Filter.equal("model", "iiot_data_model");
        filter.and(Filter.equal("type", "tree"));
        filter.and(Filter.equal("key", existTreeKey));
        List<Map<String, Object>> viewList = uiView.search(filter,
                Arrays.asList("name", "model", "key", "type", "body"),
                null, null, null);
        if (viewList == null || viewList.size() == 0) {
            return null;
        } else {
            // Returns an edited copy parsed from the first match's body, not the stored record:
            // toolbar emptied, showSubView on, isRemote removed, and subViewType set to the
            // form,grid,search keys. A body without props throws NullPointerException.
            Map<String, Object> viewItem = viewList.get(0);
            String bodyStr = viewItem.get("body").toString();
            Map body = JSONObject.parseObject(bodyStr, Map.class);
            //tbar设置为空
            body.put("tbar", new ArrayList<>());
            Map<String, Object> props = (Map<String, Object>) body.get("props");
            props.put("showSubView", true);
            props.remove("isRemote");
            props.put("subViewType", formSearchGridKey);
            return body;
        }
    }

    private String getUiViewSeedId(RecordSet rs, String dataModelId, String type) {
        // Example: model 42 with type grid gives iiot_data_model_42_grid; getDataFabricMenuView
        // and deleteMenuByMenuId both depend on this scheme agreeing.
        return "iiot_data_model_" + dataModelId + "_" + type;
    }
}
