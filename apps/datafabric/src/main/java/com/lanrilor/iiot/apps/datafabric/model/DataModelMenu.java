/*
 * Keeps the platform menu entries that open data models in step with the UI view seeds those menus
 * show. getProductList and getMenuList call loadMenu on the ui_menu model and shape the result
 * into product lines, or into a label/value tree for one product line. addOrUpdateFabricMenu
 * updates a menu or creates one, then getDataFabricMenuView writes form, grid, search and
 * sometimes tree seeds. Seed ids come from getUiViewSeedId, so the view key stored on a menu
 * matches the seeds without a lookup. Other methods delete a menu together with its seeds, or
 * switch menus active or inactive by data model id.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.AppUtil;
import com.lanrilor.iiot.apps.datafabric.common.SeedModelUtils;
import com.lanrilor.iiot.apps.datafabric.common.enums.DataModelTypeEnums;
import com.lanrilor.iiot.apps.datafabric.utils.ConvertUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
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

/**
 * 数据建模菜单
 */
@Model(name = "iiot_data_model_menu", type = Model.ModelType.Data, displayName = "数据建模模型")
public class DataModelMenu extends BaseModel<DataModel> {
    /**
     * Shared by all methods here; the logger category is taken from DataModel rather than from
     * this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataModel.class);

    /**
     * Loads the full menu list through loadMenu and keeps only entries whose product_line flag is
     * true. A null or empty load gives a new empty list, and a product_line value that is not a
     * Boolean fails the cast.
     */
    @MethodService
    public List<Map<String, Object>> getProductList(RecordSet rs) {
        Map<String, Object> arguments = rs.getMeta().getArguments();
        // The flag is put into the meta's argument map before loadMenu is called, so that call can
        // read it. This method never takes the flag back out.
        arguments.put("useDisplayForModel", true);
        rs.getMeta().setArguments(arguments);
        List<Map<String, Object>> menuList = (List<Map<String, Object>>) rs.getMeta().get("ui_menu").call("loadMenu");
        if (CollectionUtils.isEmpty(menuList)) {
            return new ArrayList<>();
        }
        //只保留product_line
        menuList = menuList.stream()
                .filter(menu -> menu.get("product_line") != null && (boolean) menu.get("product_line"))
                .collect(Collectors.toList());
        return menuList;
    }

    /**
     * Finds the product line entry whose id equals productLineId and takes its name. It then
     * builds a tree of the non-product-line menus whose product field equals that name. An empty
     * load or an unknown product line returns an empty list, and productLineId must be non-null
     * because equals is called on it.
     */
    @MethodService
    public List<Map<String, Object>> getMenuList(RecordSet rs, String productLineId) {
        Map<String, Object> arguments = rs.getMeta().getArguments();
        arguments.put("useDisplayForModel", true);
        rs.getMeta().setArguments(arguments);
        List<Map<String, Object>> menuList = (List<Map<String, Object>>) rs.getMeta().get("ui_menu").call("loadMenu");
        if (CollectionUtils.isEmpty(menuList)) {
            return new ArrayList<>();
        }
        //过滤非产品线的对应菜单
        Map<String, Object> productItem = menuList.stream()
                .filter(item -> item.get("product_line") != null && (boolean) item.get("product_line")
                        && productLineId.equals(item.get("id")))
                .findFirst().orElse(null);
        if (productItem == null) {
            return new ArrayList<>();
        }
        String product = (String) productItem.get("name");

        //当前app版本是否大于等于2.9
        boolean greaterThen29 = SeedModelUtils.greaterThen29(rs);
        // Built from the full loaded list, product lines included, so that productLineId can also
        // be translated when first-level menus are picked.
        Map<String, String> idToOriginId = new HashMap<>();
        //如果不是2.9以上版本，要收singles菜单的id替换成原始id,只有原始id才能进行关联
        if (!greaterThen29) {
            for (Map<String, Object> menu : menuList) {
                idToOriginId.put((String) menu.get("id"), (String) menu.get("originId"));
            }
        } else {
            //2.9以上版本，直接使用id即可
            for (Map<String, Object> menu : menuList) {
                idToOriginId.put((String) menu.get("id"), (String) menu.get("id"));
            }
        }

        // From here on, menuList holds only ordinary menus of the chosen product. A menu with no
        // active key counts as active.
        menuList = menuList.stream()
                .filter(item -> (item.get("product_line") == null || !(boolean) item.get("product_line")) && product.equals(item.get("product")))
                .filter(item -> MapUtils.getBooleanValue(item, "active", true))
                .collect(Collectors.toList());
        Map<String, List<String>> id2ChildIds = new HashMap<>();

        //处理parentId
        for (Map<String, Object> menu : menuList) {
            //替换id为原始id
            menu.put("id", idToOriginId.get(menu.get("id")));
            // The parent id is translated through the same map as the id. A parent that is not
            // among the loaded menus maps to null, which makes the menu first-level. Example below
            // 2.9: menu m2 (originId o2) with parent m1 (originId o1) gives id o2, parent o1, and
            // id2ChildIds o1 → [o2].
            String parentIds = (String) menu.get("parent_ids");
            parentIds = idToOriginId.get(parentIds);
            menu.put("parent_ids", parentIds);
            String id = (String) menu.get("id");
            // Each menu is added to its parent's child list and also gets its own, possibly empty,
            // list. Child lists follow the order of the load, because this loop runs before the
            // sort.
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

        //sequence double排序
        menuList = menuList.stream().sorted((menuA, menuB) -> {
            // Sequence may be a Double or any value whose text parses as a double: Integer 10
            // becomes "10" and then 10.0. A missing sequence throws a NullPointerException. The
            // sort only sets the order of first-level menus.
            Object seq1 = menuA.get("sequence");
            Object seq2 = menuB.get("sequence");
            Double d1 = seq1 instanceof Double ? (Double) seq1 : Double.valueOf(seq1.toString());
            Double d2 = seq2 instanceof Double ? (Double) seq2 : Double.valueOf(seq2.toString());
            return d1.compareTo(d2);
        }).collect(Collectors.toList());
        List<Map<String, Object>> firstMenuList = new ArrayList<>();
        Map<String, Map<String, Object>> id2Menu = new HashMap<>();
        for (Map<String, Object> menu : menuList) {
            // A menu is first-level when it has no parent, or when its parent is the product
            // line's translated id. For example, with productLineId p1 (originId po1) below 2.9, a
            // menu with parent po1 is first-level.
            if (StringUtils.isBlank((String) menu.get("parent_ids")) || StringUtils.equals(idToOriginId.get(productLineId), (String) menu.get("parent_ids"))) {
                firstMenuList.add(menu);
            }
            id2Menu.put((String) menu.get("id"), menu);
        }
        //第一层
        List<Map<String, Object>> result = new ArrayList<>();
        // Each first-level menu becomes an id/label/value node, where value repeats the id. It
        // gets a children key only when it has descendants among the kept menus.
        for (Map<String, Object> firstMenu : firstMenuList) {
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


    /**
     * Builds the menu values from the dataModel map and returns the id of the menu written. The
     * view key is computed from the derived seed ids before any seed exists, so it is valid once
     * getDataFabricMenuView has run.
     */
    @MethodService
    public String addOrUpdateFabricMenu(RecordSet rs, Map<String, Object> dataModel) {
        String menuId = MapUtils.getString(dataModel, "menu_id");
        String menuName;
        Map<String, Object> values = new HashMap<>();
        String currentAppId = getCurrentAppId(rs);
        menuName = MapUtils.getString(dataModel, "menu_name");
        String dataModelId = MapUtils.getString(dataModel, "id");

        //metamenu Title需转为hex存储
        String hexMenuName = ConvertUtils.toHex(menuName);
        values.put("app_ids", currentAppId);
        values.put("active", dataModel.get("enable"));
        values.put("display_name", menuName);
        values.put("parent_ids", dataModel.get("parent_menu_id"));
        values.put("app_name", "iiot_data_fabric");

        String modelName = DataModelTypeEnums.getModelNameByType((String) dataModel.get("type"));
        // The tree seed key is appended only when the model has Dimension fields and a matching
        // stored tree view exists, the same test getDataFabricMenuView uses.
        String viewKey = getViewKey(rs, dataModelId, modelName);
        values.put("view", viewKey);
        values.put("name", hexMenuName);
        values.put("model", "iiot_data_model");
        values.put("viewType", "sysView");

        // A menu counts as existing only if menu_id is non-blank and a record with that id is
        // found. Otherwise a new menu is created, even when menu_id was given.
        Boolean exist = false;
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        if (StringUtils.isNotBlank(menuId)) {
            Long count = menuRs.count(Filter.equal("id", menuId));
            if (count > 0) {
                exist = true;
            }
        }
        // An existing menu takes the prepared values but keeps its name, which its views were built
        // with; the id is returned unchanged.
        if (exist) {
            //该菜单已存在
            values.remove("name");
            menuRs.browse(menuId).update(values);
            return menuId;
        } else {
            //该菜单不存在
            values.put("sequence", 1000);
            // The menu model's name picks the path. Only the meta_menu model gets the real parent
            // at creation time.
            if (menuRs.getModel().getName().equals("meta_menu")) {
                logger.info("数据编织->菜单创建:{}", values);
                RecordSet createRs = menuRs.create(values);
                menuId = createRs.getId();
                // The new menu is flushed and committed before the view seeds that carry its id
                // and hex name are built.
                rs.getMeta().flush();
                rs.getMeta().commit();

                getDataFabricMenuView(rs, (String) dataModel.get("id"), currentAppId, modelName, menuId, hexMenuName);

            } else {
                //2.9以下版本，先创建成顶层菜单，创建完成后再改父菜单
                values.put("parent_ids", "iiot_data_fabric_root_menu");
                logger.info("数据编织->菜单创建(2.9以下):{}", values);
                RecordSet createRs = menuRs.create(values);
                menuId = createRs.getId();

                rs.getMeta().flush();
                rs.getMeta().commit();

                getDataFabricMenuView(rs, (String) dataModel.get("id"), currentAppId, modelName, menuId, hexMenuName);
                // Sets the real parent from parent_menu_id once the seeds are written. The values
                // map still holds the other fields, so they are written again as well.
                values.put("parent_ids", dataModel.get("parent_menu_id"));
                menuRs.browse(menuId).update(values);
            }
        }
        return menuId;
    }

    /**
     * 通过模型id删除对应菜单
     */
    public void deleteMenuByMenuId(RecordSet rs, String dataModelId, String menuId) {

        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        menuRs.browse(menuId).delete();
        //菜单视图删除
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
     * 通过dataModelId列表停用对应模型绑定的菜单
     */
    public void stopUsingMenuByDataModelIds(RecordSet rs, List<String> dataModelIds) {
        // The page size equals the number of ids, so one search covers every requested model.
        // Models with a blank menu_id are skipped, and the method returns early when nothing is
        // left.
        List<Map<String, Object>> modelMapList = rs.getMeta().get("iiot_data_model").search(Filter.in("id", dataModelIds), Arrays.asList("menu_id", "menu_name"), dataModelIds.size(), 0, "");
        if (CollectionUtils.isEmpty(modelMapList)) {
            return;
        }
        List<String> menuIdList = modelMapList.stream().filter(model -> StringUtils.isNotBlank((String) model.get("menu_id")))
                .map(model -> (String) model.get("menu_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(menuIdList)) {
            return;
        }
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        for (String menuId : menuIdList) {
            // Each menu is read again with all fields and written back with only active changed.
            // Menus that cannot be found are logged and skipped, not treated as errors.
            List<Map<String, Object>> search = menuRs.search(Filter.equal("id", menuId), Arrays.asList("*"), 1, 0, null);
            if (CollectionUtils.isEmpty(search)) {
                logger.info("stopUsingMenuByDataModelIds-> 菜单不存在:{}", menuId);
                continue;
            }
            Map<String, Object> updateValues = search.get(0);
            updateValues.put("active", false);
            menuRs.browse(menuId).update(updateValues);
        }
    }

    /**
     * 通过dataModelId列表启用对应模型绑定的菜单
     */
    public void startUsingMenuByDataModelIds(RecordSet rs, List<String> dataModelIds) {
        // Mirrors stopUsingMenuByDataModelIds, with active set to true.
        List<Map<String, Object>> modelMapList = rs.getMeta().get("iiot_data_model").search(Filter.in("id", dataModelIds), Arrays.asList("menu_id", "menu_name"), dataModelIds.size(), 0, "");
        if (CollectionUtils.isEmpty(modelMapList)) {
            return;
        }
        List<String> menuIdList = modelMapList.stream().filter(model -> StringUtils.isNotBlank((String) model.get("menu_id")))
                .map(model -> (String) model.get("menu_id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(menuIdList)) {
            return;
        }
        RecordSet menuRs = SeedModelUtils.getMenuModel(rs);
        for (String menuId : menuIdList) {
            List<Map<String, Object>> search = menuRs.search(Filter.equal("id", menuId), Arrays.asList("*"), 1, 0, null);
            if (CollectionUtils.isEmpty(search)) {
                logger.info("startUsingMenuByDataModelIds-> 菜单不存在:{}", menuId);
                continue;
            }
            Map<String, Object> updateValues = search.get(0);
            updateValues.put("active", true);
            menuRs.browse(menuId).update(updateValues);
        }
    }

    /**
     * 获取当前业务appId
     */
    private String getCurrentAppId(RecordSet rs) {
        // Looks up meta_app by the app name from AppUtil and returns the first match's id. It
        // returns an empty string when no app matches, and that empty string is stored as app_ids
        // on menus and seeds.
        List<Map<String, Object>> metaAppList = rs.getMeta().get("meta_app").search(Filter.equal("name", AppUtil.getAppName(rs)),
                Arrays.asList("name"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(metaAppList)) {
            return "";
        }
        return metaAppList.get(0).get("id").toString();
    }

    /**
     * 递归获取sub菜单
     */
    private List<Map<String, Object>> getChildMenuList(RecordSet rs, String menuId, Map<String, Map<String, Object>> id2Menu, Map<String, List<String>> id2ChildIds) {
        // Builds the subtree under menuId depth-first, using the child lists made in getMenuList.
        // The recursion has no depth limit, so it relies on the parent links forming a tree.
        if (!id2Menu.containsKey(menuId)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> childMenuList = new ArrayList<>();

        if (id2ChildIds.containsKey(menuId) && id2ChildIds.get(menuId).size() > 0) {
            for (String childId : id2ChildIds.get(menuId)) {
                Map<String, Object> childMenu = id2Menu.get(childId);
                // A child id with no entry in id2Menu is skipped, so the result only holds menus
                // that passed the product and active filters.
                if (childMenu == null) {
                    continue;
                }
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("id", childMenu.get("id"));
                resultItem.put("label", childMenu.get("display_name"));
                resultItem.put("value", childMenu.get("id"));
                if (id2ChildIds.containsKey(childId) && id2ChildIds.get(childId).size() > 0 && id2Menu.containsKey(childId)) {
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
     * 固定菜单视图
     */
    @MethodService
    public void getDataFabricMenuView(RecordSet rs, String dataModelId, String appId, String dataModelName, String menuId, String hexMenuName) {

        //获取对于数据模型数据
        List<Map<String, Object>> dataModelList = rs.getMeta().get("iiot_data_model").search(Filter.equal("id", dataModelId),
                Collections.singletonList("*"), 10000, 0, "create_date desc");

        // getModelViewWithMenu returns a map holding fields and a views map with search, form and
        // grid entries. Each of those must hold a body, or the casts below fail with a
        // NullPointerException.
        Map<String, Object> viewData = (Map<String, Object>) rs.getMeta().get("iiot_data_model").call("getModelViewWithMenu", dataModelId, dataModelName, true, menuId, hexMenuName);

        Map<String, Object> fields = (Map<String, Object>) viewData.get("fields");
        Map<String, Object> views = (Map<String, Object>) viewData.get("views");
        Map<String, Object> searchViews = (Map<String, Object>) ((Map<String, Object>) views.get("search")).get("body");
        Map<String, Object> formViews = (Map<String, Object>) ((Map<String, Object>) views.get("form")).get("body");
        Map<String, Object> gridViews = (Map<String, Object>) ((Map<String, Object>) views.get("grid")).get("body");

        // The grid body is changed in place, so the fields and mergeAttrs added here end up in the
        // grid seed's serialised JSON.
        gridViews.put("iiot_data_fabric_fields", fields);

        Map<String, Object> mergeAttrs = new HashMap<>();
        Map<String, Object> mergeAttrsCustomOrder = new HashMap<>();

        mergeAttrsCustomOrder.put("data_model_id", dataModelId);
        mergeAttrsCustomOrder.put("data_model_type", dataModelName);

        //存储类型
        Boolean isTimeSeriesStore = MapUtils.getBoolean(dataModelList.get(0), "time_series_store", false);
        mergeAttrsCustomOrder.put("time_series_store", isTimeSeriesStore);
        mergeAttrs.put("iiot_data_fabric_custom_order", mergeAttrsCustomOrder);

        gridViews.put("mergeAttrs", mergeAttrs);
        List<Map<String, Object>> uiViewSeedList = new ArrayList<>();
        Map<String, Object> formViewSeed = getUiViewSeed(rs, formViews, "form", appId, dataModelId);
        uiViewSeedList.add(formViewSeed);
        Map<String, Object> gridViewSeed = getUiViewSeed(rs, gridViews, "grid", appId, dataModelId);
        uiViewSeedList.add(gridViewSeed);
        Map<String, Object> searchViewSeed = getUiViewSeed(rs, searchViews, "search", appId, dataModelId);
        uiViewSeedList.add(searchViewSeed);
        // This key leaves out the tree seed and becomes the tree view's subViewType. Its order
        // matches the start of the key built by getViewKey.
        String viewKey = formViewSeed.get("key") + "," + gridViewSeed.get("key") + "," + searchViewSeed.get("key");
        Map<String, Object> treeViews = getTreeUiView(rs, dataModelId, viewKey, dataModelName);

        if (treeViews != null) {
            Map<String, Object> treeViewSeed = getUiViewSeed(rs, treeViews, "tree", appId, dataModelId);
            uiViewSeedList.add(treeViewSeed);
        }
        //现有的种子视图id
        RecordSet uiViewModel = SeedModelUtils.getSeedViewModel(rs);
        List<String> ids = uiViewSeedList.stream().map(seed -> (String) seed.get("id")).collect(Collectors.toList());
        // Seeds whose ids already exist go to batchUpdate and the rest to create. Running the
        // method again for the same model rewrites its seeds instead of adding duplicates.
        List<Map<String, Object>> oldSeedList = uiViewModel.search(Filter.in("id", ids), Arrays.asList("id"), null, null, null);
        List<Map<String, Object>> addList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        if (CollectionUtils.isEmpty(oldSeedList)) {
            addList.addAll(uiViewSeedList);
        } else {
            for (Map<String, Object> viewItem : uiViewSeedList) {
                String id = (String) viewItem.get("id");
                if (oldSeedList.stream().anyMatch(seed -> seed.get("id").equals(id))) {
                    //已存在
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

    }

    /**
     * 获取视图key
     */
    private String getViewKey(RecordSet rs, String dataModelId, String dataModelName) {
        String formViewKey = getUiViewSeedId(rs, dataModelId, "form");
        String gridViewKey = getUiViewSeedId(rs, dataModelId, "grid");
        String searchViewKey = getUiViewSeedId(rs, dataModelId, "search");
        String resultViewKey = formViewKey + "," + gridViewKey + "," + searchViewKey;
        Map<String, Object> treeViews = getTreeUiView(rs, dataModelId, resultViewKey, dataModelName);
        if (treeViews != null) {
            String treeViewKey = getUiViewSeedId(rs, dataModelId, "tree");
            resultViewKey = resultViewKey + "," + treeViewKey;
        }

        return resultViewKey;
    }


    /**
     * Uses the derived seed id as id, name and key, so the key in a menu's view string points
     * straight at this record. The view body is stored as a fastjson string.
     */
    private Map<String, Object> getUiViewSeed(RecordSet rs, Map<String, Object> viewData, String type, String appId, String dataModelId) {
        Map<String, Object> result = new HashMap<>();
        String seedId = getUiViewSeedId(rs, dataModelId, type);

        result.put("id", seedId);
        result.put("name", seedId);
        result.put("model", "iiot_data_model");
        result.put("key", seedId);

        result.put("body", JSONObject.toJSONString(viewData));
        result.put("type", type);
        result.put("mode", "primary");
        //设置该种子所属业务线
        result.put("app_ids", appId);

        return result;
    }


    /**
     * Returns null when the model has no Dimension fields or no stored tree view with the chosen
     * key exists. A key is chosen only for the iiot_thing_device and iiot_business model names.
     */
    private Map<String, Object> getTreeUiView(RecordSet rs, String dataModelId, String formSearchGridKey, String dataModelName) {
        RecordSet dataFieldRs = rs.getMeta().get("iiot_data_field");
        List<Map<String, Object>> dataFieldList = dataFieldRs.search(
                Filter.AND(Filter.equal("data_model_id", dataModelId), Filter.equal("type", "Dimension")),
                Collections.singletonList("*"), 10000, 0, "sequence,create_date desc");
        if (CollectionUtils.isEmpty(dataFieldList)) {
            return null;
        }
        //设备树
        String existTreeKey = "";
        if ("iiot_thing_device".equals(dataModelName)) {
            existTreeKey = "iiot_thing_device_tree";
        } else if ("iiot_business".equals(dataModelName)) {
            existTreeKey = "iiot_business_tree";
        }
        RecordSet uiView = SeedModelUtils.getSeedViewModel(rs);
        Filter filter = Filter.equal("model", "iiot_data_model");
        filter.and(Filter.equal("type", "tree"));
        filter.and(Filter.equal("key", existTreeKey));
        List<Map<String, Object>> viewList = uiView.search(filter, Arrays.asList("name", "model", "key", "type", "body"), null, null, null);

        if (viewList == null || viewList.size() == 0) {
            return null;
        }

        Map<String, Object> viewItem = viewList.get(0);
        // The body is parsed fresh from the stored string, so the edits below touch only the copy
        // returned, not the template seed. A body without props fails with a NullPointerException.
        String bodyStr = viewItem.get("body").toString();
        Map body = JSONObject.parseObject(bodyStr, Map.class);

        // The toolbar is cleared and the tree is set to open the form, grid and search seeds named
        // by formSearchGridKey as its sub-views.
        body.put("tbar", new ArrayList<>());
        Map<String, Object> props = (Map<String, Object>) body.get("props");
        props.put("showSubView", true);
        props.remove("isRemote");
        props.put("subViewType", formSearchGridKey);

        return body;

    }

    /**
     * Seed ids depend only on the data model id and view type. Each model therefore has at most
     * one seed per type, and callers can compute an id without reading anything.
     */
    private String getUiViewSeedId(RecordSet rs, String dataModelId, String type) {
        return "iiot_data_model_" + dataModelId + "_" + type;
    }

}
