/*
 * Stores categories as a tree linked by parent_id and converts between a category id and its
 * slash-separated path of names. The path is built by walking parent links upward through
 * getDisplayName and then reversing the collected names. getDisplayIds loads every category once
 * and gathers the ancestor chain and all descendants of one category. It then expands them into
 * root-to-leaf chains of ids for the front end. delete extends a deletion to all descendants, and
 * refuses it when any affected category is referenced by a thing model.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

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

import org.apache.commons.lang3.StringUtils;

/**
 * 物模型分类
 */
@SDK.Model(name = "iiot_category", displayName = "分类", displayFormat = "{name}", type = SDK.Model.ModelType.Buss)
public class Category {

    /**
     * The pattern allows only Chinese characters, letters, digits and underscores, so a name
     * cannot contain '/', the separator that getDisplayById joins with and getIdByDisplay splits
     * on.
     */
    static Property name = Property.String().displayName("分类").length(128).validationType("^[\\u4e00-\\u9fa5\\w]+$").isRequired().isDisplayForModel();
    static Property description = Property.String().displayName("描述");
    /**
     * Points back at this same model; a blank parent_id marks a top-level category, which is where
     * the upward walks stop.
     */
    static Property parent_id = Property.ManyToOne("iiot_category").displayName("父级分类");


    /**
     * getDisplayName pushes the category's own name first and each ancestor's after it, so popping
     * yields the root first. Example: root A, child B, grandchild C; the stack holds C, B, A from
     * bottom to top, and the pops build "A/B/C". A blank id gives an empty string.
     */
    public String getDisplayById(RecordSet rs, String id) {
        Stack<String> stack = new Stack();
        Stack<String> res = rs.call("getDisplayName", id, stack);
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
     * 根据分类显示名（以/分隔的分类路径）获取分类ID，按最后一级的名称匹配
     */
    public String getIdByDisplay(RecordSet rs, String display) {
        if (StringUtils.isBlank(display)) {
            throw new ArgumentNullException("分类显示名不能为空");
        }
        // The last path segment is matched by name, and among categories sharing that name the
        // one whose full path equals display is returned; without one, the first match is.
        String[] split = display.split("/");
        String lastString = split[split.length - 1];
        // Loads up to 100000 categories carrying that last name. Each candidate's full path is
        // then rebuilt by getDisplayById, which costs one browse per ancestor.
        RecordSet findRs = rs.find(Filter.equal("name", lastString), 100000, 0, "");
        if (findRs == null || !findRs.any()) {
            throw new UserException("没有相关分类:" + display);
        }
        String firstId = null;
        for (RecordSet r : findRs) {
            if (firstId == null) {
                firstId = r.getId();
            }
            if (display.equals(getDisplayById(rs, r.getId()))) {
                return r.getId();
            }
        }
        // Reached when no candidate's path matches. For example, "X/B" when only "A/B" exists
        // returns the id of A/B.
        return firstId;
    }

    /**
     * Recursive step: pushes the name of id and recurses through rs.call on its parent_id,
     * stopping when that parent id is blank. The same stack is passed down and returned, with the
     * starting category's name at the bottom.
     */
    public Stack<String> getDisplayName(RecordSet rs, String id, Stack<String> stack) {
        if (StringUtils.isBlank(id)) {
            return stack;
        } else {
            RecordSet browseResult = rs.browse(id);
            String temp_name = browseResult.getStr("name");
            stack.push(temp_name);
            return rs.call("getDisplayName", browseResult.getStr("parent_id"), stack);
        }
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }

    /**
     * description  根据分类ID，获取前端显示的分类ID列表
     * <p>
     * 获取当前分类下的所有子孙级分类（方法见下），并从根节点开始以树形方式展开显示
     *
     * @param rs 单个分类ID
     * @return java.util.Set
     **/
    @SDK.MethodService(description = "根据分类ID，获取前端显示的分类ID列表")
    public Set getDisplayIds(RecordSet rs) {
        // Exactly one category record is required; an empty or multi-record set is rejected.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("分类ID参数异常");
        }
        String id = rs.getId();
        Set result = new LinkedHashSet<>();
        List<Map<String, Object>> parentList = new ArrayList<>();
        // The search below runs with useDisplayForModel set to false, and its id and parent_id
        // values are then cast and compared as plain strings.
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> allMapList = rs.search(null, Arrays.asList("id", "parent_id", "name"), 100000, 0, "");
        String tempGroupId = id;
        Optional<Map<String, Object>> cateOptional;
        // Walks upward from the selected category, adding it and then each ancestor to parentList.
        // The walk ends when an id is not found, which happens after the top category because its
        // parent_id is blank or null.
        while (true) {
            String finalTempGroupId = tempGroupId;
            cateOptional = allMapList.stream().filter(u -> u.get("id").equals(finalTempGroupId)).findFirst();
            if (!cateOptional.isPresent()) {
                break;
            }
            Map<String, Object> groupMap = cateOptional.get();
            parentList.add(groupMap);
            tempGroupId = (String) groupMap.get("parent_id");
        }
        List<Map<String, Object>> childrenList = new ArrayList<>();
        // Breadth-first collection of descendants: each round finds the rows whose parent_id is
        // among the previous round's ids. childrenList starts with the selected category itself,
        // which is therefore also in parentList.
        Optional<Map<String, Object>> currentGroupOptional = allMapList.stream().filter(u -> u.get("id").equals(id)).findFirst();
        if (currentGroupOptional.isPresent()) {
            childrenList.add(currentGroupOptional.get());
            List<String> ids = new ArrayList<>();
            ids.add(id);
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
        String currentId = "";
        Boolean finish = false;
        // Orders the ancestors from root to the selected category. It starts at the parentList
        // entry with no parent, then repeatedly steps to the entry whose parent is the current id.
        // Example: parentList [C, B, A] with A top-level gives parentIds [A, B, C]. If no entry
        // lacks a parent, a UserException is raised.
        while (!finish) {
            if (StringUtils.isBlank(currentId)) {
                String top_id = parentList.stream().filter(map -> (map.get("parent_id") == null || map.get("parent_id").equals(""))).map(map -> (String) map.get("id")).findFirst().orElse(null);
                if (StringUtils.isNotBlank(top_id)) {
                    currentId = top_id;
                    parentIds.add(currentId);
                    continue;
                }
                throw new UserException("分类信息异常：未找到顶级分类信息，请检查");
            } else {
                String finalCurrentId = currentId;
                String children_id = parentList.stream().filter(map -> finalCurrentId.equals(map.get("parent_id"))).map(map -> (String) map.get("id")).findFirst().orElse(null);
                if (StringUtils.isNotBlank(children_id)) {
                    currentId = children_id;
                    parentIds.add(currentId);
                    continue;
                } else {
                    finish = true;
                }
            }
        }
        // Removing parentList leaves only the strict descendants. A traversal starts for each row
        // whose parent is not one of them, which is normally just the selected category. When the
        // selected category is top-level and has descendants, isChild reports true for its blank
        // parent, so each direct child starts a traversal instead.
        List<Map<String, Object>> childrenListTemp = new ArrayList<>(childrenList);
        childrenListTemp.removeAll(parentList);
        for (Map<String, Object> child : childrenList) {
            String parentId = (String) child.get("parent_id");
            if (!isChild(parentId, childrenListTemp)) {
                traverseTree(child, childrenList, result, parentIds);
            }
        }
        // traverseTree also records shorter chains that are prefixes of longer ones, and
        // getLongestChains drops those.
        return getLongestChains(result);
    }

    /**
     * 只保留未被其他链完全包含的链
     */
    public Set<LinkedHashSet<String>> getLongestChains(Set<LinkedHashSet<String>> set) {
        // Compares every pair of chains. A chain is kept only if no other chain contains all of
        // its ids, so for [A,B] and [A,B,C] only [A,B,C] survives. The input is a Set, so equal
        // chains are already merged and the identity check only skips the chain itself.
        Set<LinkedHashSet<String>> longestChains = new LinkedHashSet<>();
        for (LinkedHashSet<String> chain : set) {
            boolean isContainedInOtherChain = false;
            for (LinkedHashSet<String> otherChain : set) {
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

    /**
     * Returns true when parentId is blank or equals some entry's id. With an empty list the loop
     * never runs, so the result is false even for a blank parentId.
     */
    private static boolean isChild(String parentId, List<Map<String, Object>> childrenList) {
        for (Map<String, Object> child : childrenList) {
            String id = (String) child.get("id");
            if (StringUtils.isBlank(parentId) || parentId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * description  递归遍历所有分支，获取每条分支的节点集合
     *
     * @param node         当前节点信息
     * @param childrenList 分类结构数据
     * @param result       存储遍历后的所有分支结构
     * @param parentIds    存放要展开的父级ID列表，从根节点开始
     * @return 当前分支的节点ID集合
     **/
    private static Set<String> traverseTree(Map<String, Object> node, List<Map<String, Object>> childrenList, Set result, List<String> parentIds) {
        // A branch starts with the root-to-selected ancestor ids, then the node's parent and the
        // node itself. LinkedHashSet keeps this order and ignores ids already present, so
        // re-adding the selected id or its parent changes nothing.
        Set branch = new LinkedHashSet<>(parentIds);
        if (StringUtils.isNotBlank((String) node.get("parent_id"))) {
            branch.add((String) node.get("parent_id"));
        }
        branch.add((String) node.get("id"));
        Boolean add = true;
        String nodeId = (String) node.get("id");
        // For each child, recurses with the current branch as the ancestor list, then records the
        // branch extended by the child's branch. Only a node without children records its own
        // branch, so leaves end the chains.
        for (Map<String, Object> child : childrenList) {
            String parentId = (String) child.get("parent_id");
            if (nodeId.equals(parentId)) {
                Set subBranch = traverseTree(child, childrenList, result, new LinkedList<>(branch));
                Set<String> set = new LinkedHashSet<>(branch);
                set.addAll(subBranch);
                result.add(set);
                add = false;
            }
        }
        if (add) {
            result.add(branch);
        }
        return branch;
    }

    public boolean delete(RecordSet rs) {
        RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
        // Aborts the whole delete if any selected category is still referenced by a thing model;
        // the descendants gathered below are checked the same way before the delete.
        for (RecordSet r : rs) {
            // Fetches at most one thing model using a like filter on the category field, because
            // any match is enough to refuse.
            RecordSet exists = modelRs.find(Filter.like("category", r.getId()), 1, 0, "");
            if (!Objects.isNull(exists) && exists.any()) {
                throw new UserException("所选分类下存在物模型信息，无法删除");
            }
        }

        // Collects each selected category plus all its descendants. The HashSet absorbs the
        // overlap when one selected category lies under another.
        Set<String> deleteIds = new HashSet<>();
        for (RecordSet r : rs) {
            String currentGroupId = r.getId();
            List<Map<String, Object>> childrenList = new ArrayList<>();
            rs.getMeta().addArgument("useDisplayForModel", false);
            // The full category list is reloaded for every selected record.
            List<Map<String, Object>> allGroupMapList = rs.search(null, Arrays.asList("id", "parent_id", "name"), 100000, 0, "");
            Optional<Map<String, Object>> currentGroupOptional = allGroupMapList.stream().filter(u -> u.get("id").equals(currentGroupId)).findFirst();
            // A selected id missing from the search result contributes nothing, not even itself.
            if (!currentGroupOptional.isPresent()) {
                continue;
            }
            childrenList.add(currentGroupOptional.get());
            List<String> ids = new ArrayList<>();
            ids.add(currentGroupId);
            while (true) {
                List<String> finalIds = ids;
                List<Map<String, Object>> mapList = allGroupMapList.stream().filter(u -> finalIds.contains(u.get("parent_id"))).collect(Collectors.toList());
                if (Objects.isNull(mapList) || mapList.isEmpty()) {
                    break;
                }
                childrenList.addAll(mapList);
                ids = mapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            }

            if (!Objects.isNull(childrenList) && !childrenList.isEmpty()) {
                for (Map<String, Object> children : childrenList) {
                    deleteIds.add((String) children.get("id"));
                }
            }
        }
        for (String deleteId : deleteIds) {
            RecordSet exists = modelRs.find(Filter.like("category", deleteId), 1, 0, "");
            if (!Objects.isNull(exists) && exists.any()) {
                throw new UserException("所选分类下存在物模型信息，无法删除");
            }
        }
        // The parent model's delete runs on the whole expanded id set, so descendants go together
        // with the selected categories.
        return rs.browse(deleteIds).callSuper(Category.class, "delete");
    }
}
