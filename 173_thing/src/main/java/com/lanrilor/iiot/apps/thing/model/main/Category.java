/*
 * Defines the iiot_category model: a tree of categories linked by parent_id, with overrides for
 * create, display naming and delete. create rejects category paths deeper than six levels before
 * delegating, then commits. getDisplayName recurses up through parent_id; getDisplayById uses it
 * to build slash-separated paths, and getIdByDisplay maps such a path back to an id. getDisplayIds
 * loads every category once, collects the record's ancestors and descendants, and returns each
 * root-to-leaf id chain through it, using traverseTree, isChild and getLongestChains. delete
 * refuses categories used by a thing model; otherwise it removes each selected category with all
 * its descendants.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_category",
        displayName = "分类",
        displayFormat = "{name}",
        type = SDK.Model.ModelType.Buss)
public class Category {
    private static final Logger logger = LoggerFactory.getLogger(Category.class);
    /**
     * Names may contain only Chinese characters, letters, digits and underscore, up to 128
     * characters.
     */
    static Property name = Property.String()
            .displayName("分类").length(128)
            .validationType("^[\\u4e00-\\u9fa5\\w]+$")
            .isRequired().isDisplayForModel();
    static Property description = Property.String()
            .displayName("描述");
    static Property parent_id = Property.ManyToOne("iiot_category")
            .displayName("父级分类");

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (Objects.isNull(valuesList) || valuesList.isEmpty()) {
            throw new AppException("参数不能为空");
        }

        // Each value's "category" entry is read as a list whose first element is the list of
        // levels. Entries with a missing or empty list are skipped, not rejected.
        for (Map<String, Object> value : valuesList) {
            List<Object> categoryList = (List<Object>) value.get("category");
            if (CollectionUtils.isEmpty(categoryList)) {
                logger.info("创建分类，category参数为空：{}", JSONObject.toJSONString(value));
                continue;
            }

            List<String> categoryInnerList = (List<String>) categoryList.get(0);

            if (CollectionUtils.isEmpty(categoryInnerList)) {
                logger.info("创建分类，category内部参数为空：{}", JSONObject.toJSONString(value));
                continue;
            }

            int size = categoryInnerList.size();
            // A seven-level path such as [a,b,c,d,e,f,g] fails the whole batch before anything is
            // created.
            if (size > 6) {
                throw new AppException("行业最多只能创建6级");
            }
        }

        RecordSet rSet = (RecordSet) rs.callSuper(Category.class, "create", valuesList);

        // Pending writes are flushed before the commit.
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rSet;
    }

    /**
     * 通过id获取显示的分类名称
     */
    public String getDisplayById(RecordSet rs, String id) {
        // getDisplayName pushes names from this category up to the root, so popping yields the
        // root first. For C under B under A the result is "A/B/C"; a blank id gives "".
        Stack<String> stack = new Stack<>();
        Stack<String> res = (Stack<String>) rs.call("getDisplayName", id, stack);
        String result = "";
        while (!res.empty()) {
            String re = res.pop();
            if (StringUtils.isBlank(result)) {
                result += re;
            } else {
                result += "/";
                result += re;
            }
        }
        return result;
    }

    /**
     * 斜杠(/)分割的位子分类显示名称，获取最后一层名称的分类id
     */
    public String getIdByDisplay(RecordSet rs, String display) {
        if (StringUtils.isBlank(display)) {
            throw new ArgumentNullException("分类显示名不能为空");
        }
        String[] split = display.split("/");
        // Only the last segment is searched, e.g. "A/B/C" looks up categories named C.
        String lastString = split[split.length - 1];

        RecordSet findRs = rs.find(Filter.equal("name", lastString), 100000, 0, "");
        if (findRs == null || !findRs.any()) {
            throw new AppException("没有相关分类:" + display);
        }
        String firstId = null;
        // Among same-named categories, the one whose full path equals display wins. Otherwise the
        // first one found is returned, so a path whose parent part matches no category still
        // yields an id.
        for (RecordSet r : findRs) {
            if (firstId == null) {
                firstId = r.getId();
            }
            if (display.equals(getDisplayById(rs, r.getId()))) {
                return r.getId();
            }
        }
        return firstId;
    }


    /**
     * Recurses through rs.call until parent_id is blank, filling and returning the same stack.
     */
    public Stack<String> getDisplayName(RecordSet rs, String id, Stack<String> stack) {
        if (StringUtils.isBlank(id)) {
            return stack;
        } else {
            RecordSet browseResult = rs.browse(id);
            String temp_name = browseResult.getStr("name");
            stack.push(temp_name);
            return (Stack<String>) rs.call("getDisplayName", browseResult.getStr("parent_id"), stack);
        }
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }

    /**
     * 输出: 返回全部层级id, 方向为从上到下
     */
    @SDK.MethodService(description = "根据分类ID，获取前端显示的分类ID列表")
    public Set getDisplayIds(RecordSet rs) {
        // Works on exactly one category record. The result holds id chains, each ordered from the
        // root down to a leaf.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("分类ID参数异常");
        }

        String id = rs.getId();

        Set result = new LinkedHashSet();
        List<Map<String, Object>> parentList = new ArrayList<>();
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Up to 100000 categories are loaded once, and every walk below runs in memory on this
        // list.
        List<Map<String, Object>> allMapList = rs.search(null, Arrays.asList("id", "parent_id", "name"), 100000, 0, "");
        String tempGroupId = id;
        // Walks up from the record through parent_id, collecting it and its ancestors bottom-up.
        // The walk stops at the first id with no matching row, which includes a null or blank top
        // parent.
        while (true) {
            String finalTempGroupId = tempGroupId;
            Optional<Map<String, Object>> cateOptional = allMapList.stream().filter(u -> u.get("id").equals(finalTempGroupId)).findFirst();
            if (!cateOptional.isPresent()) {
                break;
            }
            Map<String, Object> groupMap = cateOptional.get();

            //保存层级数据
            parentList.add(groupMap);

            tempGroupId = (String) groupMap.get("parent_id");

        }
        List<Map<String, Object>> childrenList = new ArrayList<>();
        //查询子级的所有分类
        Optional<Map<String, Object>> currentGroupOptional = allMapList.stream().filter(u -> u.get("id").equals(id)).findFirst();
        if (currentGroupOptional.isPresent()) {

            childrenList.add(currentGroupOptional.get());

            List<String> ids = new ArrayList<>();
            ids.add(id);
            // Breadth-first collection of descendants: each round takes the rows whose parent is
            // among the previous round's ids, until a round finds none.
            while (true) {
                List<String> finalIds = ids;
                List<Map<String, Object>> mapList = allMapList.stream().filter(u -> finalIds.contains(u.get("parent_id"))).collect(Collectors.toList());
                if (Objects.isNull(mapList) || mapList.isEmpty()) {
                    break;
                }
                childrenList.addAll(mapList);

                ids = mapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            }
        }

        List<String> parentIds = new ArrayList<>();
        //构建子父级的完整结构
        String currentId = "";
        Boolean finish = false;
        // Reorders the ancestors top-down. It starts at the one with an empty parent_id and
        // repeatedly takes its child within parentList, so [B, A] becomes [A, B]. If none of them
        // is a root, it throws.
        while (!finish) {
            if (StringUtils.isBlank(currentId)) {
                String top_id = parentList.stream().filter(map -> map.get("parent_id") == null || map.get("parent_id").equals("")).map(map -> (String) map.get("id")).findFirst().orElse(null);
                if (StringUtils.isNotBlank(top_id)) {
                    currentId = top_id;
                    parentIds.add(currentId);
                } else {
                    throw new AppException("分类信息异常：未找到顶级分类信息，请检查");
                }
            } else {
                String finalCurrentId = currentId;
                String children_id = parentList.stream().filter(map -> finalCurrentId.equals(map.get("parent_id")))
                        .map(map -> (String) map.get("id")).findFirst().orElse(null);
                if (StringUtils.isNotBlank(children_id)) {
                    currentId = children_id;
                    parentIds.add(currentId);
                } else {
                    finish = true;
                }
            }
        }

        List<Map<String, Object>> childrenListTemp = new ArrayList<>(childrenList);

        // What remains are the strict descendants; the record itself is removed because it also
        // appears in parentList.
        childrenListTemp.removeAll(parentList);

        // traverseTree starts only from nodes whose parent is not a strict descendant. Example:
        // with A→B, B→C and B→D, calling on B gives parentIds [A, B], and traversal yields {A,B,C}
        // and {A,B,D}.
        for (Map<String, Object> child : childrenList) {
            String parentId = (String) child.get("parent_id");
            if (!isChild(parentId, childrenListTemp)) {
                traverseTree(child, childrenList, result, parentIds);
            }
        }

        // Chains wholly contained in another chain are dropped, leaving only the maximal ones.
        Set<LinkedHashSet<String>> longestChain = this.getLongestChains(result);

        return longestChain;
    }

    //删除冗余链条
    public Set<LinkedHashSet<String>> getLongestChains(Set<LinkedHashSet<String>> set) {
        Set<LinkedHashSet<String>> longestChains = new LinkedHashSet<>();

        for (LinkedHashSet<String> chain : set) {
            boolean isContainedInOtherChain = false;
            for (LinkedHashSet<String> otherChain : set) {
                // The reference comparison skips the chain itself, so it does not count as
                // containing itself.
                if (chain != otherChain && otherChain.containsAll(chain)) {
                    isContainedInOtherChain = true;
                    break;
                }
            }
            if (!isContainedInOtherChain) {
                longestChains.add(chain);
            }
        }

        return longestChains;
    }

    private static boolean isChild(String parentId, List<Map<String, Object>> childrenList) {
        for (Map<String, Object> child : childrenList) {
            String id = (String) child.get("id");
            // A blank parentId counts as a child whenever the list is non-empty; with an empty
            // list the result is false.
            if (StringUtils.isBlank(parentId) || parentId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> traverseTree(Map<String, Object> node, List<Map<String, Object>> childrenList, Set result, List<String> parentIds) {
        // Each branch starts from the top-down ancestor ids, then adds the node's parent and the
        // node. Ids already present are ignored, so root-to-node order is kept.
        Set<String> branch = new LinkedHashSet<>(parentIds);
        if (StringUtils.isNotBlank((String) node.get("parent_id"))) {
            branch.add((String) node.get("parent_id"));
        }
        branch.add((String) node.get("id"));
        Boolean add2 = true;

        String nodeId = (String) node.get("id");

        // For each direct child, the child's full branch is merged in and the result added. A node
        // with no children adds its own branch, so leaves end chains.
        for (Map<String, Object> child : childrenList) {
            // 检查子节点是否有自己的子节点
            String parentId = (String) child.get("parent_id");
            if (nodeId.equals(parentId)) {
                // 有子节点，继续递归遍历
                Set<String> subBranch = traverseTree(
                        child,
                        childrenList,
                        result,
                        new LinkedList(branch)
                );
                // 将子分支合并到当前分支
                Set<String> set = new LinkedHashSet<>(branch);
                set.addAll(subBranch);
                result.add(set);
                add2 = false;
            }
        }

        if (add2) {
            result.add(branch);
        }

        return branch;
    }

    /**
     * Refuses the whole call if any selected category is referenced by a thing model; this check
     * runs before any id is collected.
     */
    public boolean delete(RecordSet rs) {
        // 1. 判断是否存在物模型信息
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model", new String[]{});
        for (RecordSet r : rs) {
            // A like filter on category with the id, so any model whose category field contains
            // this id text counts as a reference.
            RecordSet exists = modelRs.find(Filter.like("category", r.getId()), 1, 0, "");
            if (!Objects.isNull(exists) && exists.any()) {
                throw new AppException("所选分类下存在物模型信息，无法删除");
            }
        }

        Set<String> deleteIds = new HashSet<>();

        // 2. 循环遍历当前分类的子分类
        for (RecordSet r : rs) {
            String currentGroupId = r.getId();

            List<Map<String, Object>> childrenList = new ArrayList<>();
            //查询子级的所有分类
            rs.getMeta().addArgument("useDisplayForModel", false);
            List<Map<String, Object>> allGroupMapList = rs.search(null, Arrays.asList("id", "parent_id", "name"), 100000, 0, "");
            Optional<Map<String, Object>> currentGroupOptional = allGroupMapList.stream().filter(u -> u.get("id").equals(currentGroupId)).findFirst();
            if (currentGroupOptional.isPresent()) {

                childrenList.add(currentGroupOptional.get());

                List<String> ids = new ArrayList<>();
                ids.add(currentGroupId);
                // The same breadth-first descent as in getDisplayIds, so the category and all of
                // its descendants are marked.
                while (true) {
                    List<String> finalIds = ids;
                    List<Map<String, Object>> mapList = allGroupMapList.stream().filter(u -> finalIds.contains(u.get("parent_id"))).collect(Collectors.toList());
                    if (Objects.isNull(mapList) || mapList.isEmpty()) {
                        break;
                    }
                    childrenList.addAll(mapList);

                    ids = mapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                }
            }

            if (Objects.isNull(childrenList) || childrenList.isEmpty()) {
                continue;
            }

            // deleteIds is a set, so a descendant reached from two selected categories is deleted
            // once.
            for (Map<String, Object> children : childrenList) {
                deleteIds.add((String) children.get("id"));
            }
        }

        // 3. 删除所有需要删除的数据
        return (boolean) rs.browse(deleteIds).callSuper(Category.class, "delete");
    }

}
