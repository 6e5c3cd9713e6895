/*
 * Stores HMI view records and limits who sees them by two stored lists, user_ids and role_ids.
 * Create fills both lists from the caller when they are missing, and search and count add a filter
 * matching either list unless one of the caller's roles has is_admin set. Update merges incoming
 * add and remove entries into the stored lists before handing off to the framework, while the
 * batch methods write a whole list to many records at once. The remaining service methods copy a
 * record, store file and variable ids, check whether the caller may open a record, and page or
 * count the users and roles it is granted to.
 */
package com.lanrilor.iiot.apps.hmi.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hmi视图文件模型
 */
@Model(name = "iiot_hmi_file", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "hmi视图文件模型")
public class HmiFile extends BaseModel<HmiFile> {

    private static final Logger log = LoggerFactory.getLogger(HmiFile.class);

    /**
     * The pattern accepts only CJK ideographs, ASCII letters, digits and underscores, at least one
     * character, within the 32-character length.
     */
    @Property(displayName = "视图名称", dataType = DataType.STRING, length = 32, toolTips = "请输入视图名称", displayForModel = true)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    @Validate.NotBlank
    private String name;

    @Property(displayName = "视图分组", displayForModel = true)
    @Validate.NotBlank
    private String parent_id;

    /**
     * Option "1" is labelled enabled and "2" disabled; new records default to "1".
     */
    @Property(displayName = "启用状态", displayForModel = true, defaultValue = "1")
    @Selection(values = {@Option(value = "1", label = "启用"), @Option(value = "2", label = "禁用")})
    private String enable;

    @Property(displayName = "维护人", displayForModel = true)
    private String ops;

    /**
     * Defaults to "2D"; "layout" is the third option, labelled as a scene layout.
     */
    @Property(displayName = "视图类型", defaultValue = "2D")
    @Selection(values = {@Option(value = "2D", label = "2D"), @Option(value = "3D", label = "3D"), @Option(value = "layout", label = "场景布局")})
    private String type;

    @Property(displayName = "文件存入mini io的id")
    private String file_id;

    @Property(displayName = "文件存入mini io的本地变量id")
    private String local_topic_id;

    /**
     * Ids of users granted access; search, count and checkAuthorize match the caller against this
     * list, and update merges changes into it.
     */
    @Property(displayName = "授权的用户id列表")
    private List<String> user_ids;

    @Property(displayName = "授权的角色id列表")
    private List<String> role_ids;

    /**
     * Not stored (store = false); links to rbac_user through user_ids so the form can show and
     * edit the granted users.
     */
    @Property(displayName = "授权的用户id列表", store = false)
    @OneToMany(targetModel = "rbac_user", targetProperty = "user_ids")
    private List<String> user_ids_form;

    /**
     * Not stored; links to rbac_role through role_ids in the same way as user_ids_form.
     */
    @Property(displayName = "授权的角色id列表", store = false)
    @OneToMany(targetModel = "rbac_role", targetProperty = "role_ids")
    private List<String> role_ids_form;

    @Property(displayName = "视图描述", dataType = DataType.STRING, length = 200, toolTips = "请输入描述")
    private String description;


    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (!valuesList.isEmpty()) {
            String userId = rs.getMeta().getUserId();
            List<String> roleIds = rs.getMeta().getRoleList();
            for (Map<String, Object> valueMap : valuesList) {
                // A missing or empty list becomes a one-element list holding the caller's id, so
                // the creator matches the user_ids filter that search and count add.
                if (valueMap.get("user_ids") == null || ((List<?>) valueMap.get("user_ids")).isEmpty()) {
                    valueMap.put("user_ids", Collections.singletonList(userId));
                }
                if (valueMap.get("role_ids") == null || ((List<?>) valueMap.get("role_ids")).isEmpty()) {
                    // A missing or empty role list takes all of the caller's roles.
                    valueMap.put("role_ids", roleIds);
                }
            }
        }
        // The maps were changed in place, so the defaults above also show up in the caller's
        // valuesList.
        return (RecordSet) rs.callSuper(HmiFile.class, "create", new Object[]{valuesList});
    }


    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A null filter is replaced so that the access condition can still be added to it.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        // Only callers with no is_admin role get the extra condition; admins see every record the
        // given filter allows.
        if (checkIsNotRoot(rs)) {
            String userId = rs.getMeta().getUserId();
            List<String> roleIds = rs.getMeta().getRoleList();
            // The record must match the caller's id in user_ids or any of the caller's roles in
            // role_ids, and this is ANDed onto the caller's filter.
            filter.and(
                    Filter.like("user_ids", Collections.singletonList(userId)).or(
                            Filter.like("role_ids", roleIds)
                    )
            );
        }
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(HmiFile.class, "search", new Object[]{filter, properties, limit, offset, order});
        return result;
    }

    @Override
    public Long count(RecordSet rs, Filter filter) {
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        if (checkIsNotRoot(rs)) {
            String userId = rs.getMeta().getUserId();
            List<String> roleIds = rs.getMeta().getRoleList();
            filter.and(
                    Filter.like("user_ids", Collections.singletonList(userId)).or(
                            Filter.like("role_ids", roleIds)
                    )
            );
        }
        return (Long) rs.callSuper(HmiFile.class, "count", new Object[]{filter});
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // values must carry an id; if it is absent, toString on null throws a NullPointerException
        // before any lookup.
        String id = values.get("id").toString();
        // Reads the stored lists because incoming user_ids and role_ids hold change entries, not
        // final lists.
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "user_ids", "role_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }
        Map<String, Object> valueMap = valueList.get(0);
        if (values.get("user_ids") != null) {
            // Each entry is an [op, id] pair with an Integer op: 2 removes the id, 4 adds it if
            // absent, and any other op is ignored. For example, stored [a, b] with [[2, a], [4,
            // c], [4, b]] becomes [b, c].
            List<List<Object>> userList = (List<List<Object>>) values.get("user_ids");
            List<String> userIds = valueMap.get("user_ids") == null ? new ArrayList<>() : (List<String>) valueMap.get("user_ids");
            if (!userList.isEmpty()) {
                for (List<Object> userInfo : userList) {
                    int ops = (Integer) userInfo.get(0);
                    String userId = userInfo.get(1).toString();
                    if (ops == 2) {
                        userIds.remove(userId);
                    } else if (ops == 4) {
                        if (!userIds.contains(userId)) {
                            userIds.add(userId);
                        }
                    }
                }
            }
            // The change entries are replaced by the merged plain list, so the framework stores
            // final ids. An empty entry list writes the stored list back unchanged.
            values.put("user_ids", userIds);
        }
        if (values.get("role_ids") != null) {
            // Same merge as for users, applied to role_ids.
            List<List<Object>> userList = (List<List<Object>>) values.get("role_ids");
            List<String> roleIds = valueMap.get("role_ids") == null ? new ArrayList<>() : (List<String>) valueMap.get("role_ids");
            if (!userList.isEmpty()) {
                for (List<Object> userInfo : userList) {
                    int ops = (Integer) userInfo.get(0);
                    String roleId = userInfo.get(1).toString();
                    if (ops == 2) {
                        roleIds.remove(roleId);
                    } else if (ops == 4) {
                        if (!roleIds.contains(roleId)) {
                            roleIds.add(roleId);
                        }
                    }
                }
            }
            values.put("role_ids", roleIds);
        }
        // The framework result is discarded, and the same record set is returned.
        rs.callSuper(HmiFile.class, "update", new Object[]{values});
        return rs;
    }

    /**
     * 检验当前用户是否是管理员
     *
     * @param rs
     * @return
     */
    private boolean checkIsNotRoot(RecordSet rs) {
        // Returns true when none of the caller's roles has is_admin set to true. A role whose
        // is_admin is null is skipped, and only the first 100 matching roles are examined.
        boolean isAdmin = false;
        List<String> roleIds = rs.getMeta().getRoleList();
        log.info("roleIds:{}", String.join(",", roleIds));
        List<Map<String, Object>> result = rs.getMeta().get("rbac_role").search(Filter.in("id", rs.getMeta().getRoleList()),
                Collections.singletonList("is_admin"),
                100,
                0,
                null);
        if (!result.isEmpty()) {
            for (Map<String, Object> valueMap : result) {
                if (valueMap.get("is_admin") == null) {
                    continue;
                }
                boolean roleIsAdmin = (boolean) valueMap.get("is_admin");
                if (roleIsAdmin) {
                    isAdmin = roleIsAdmin;
                    break;
                }
            }
        }
        if (isAdmin) {
            return false;
        }
        return true;
    }

    /**
     * 复制视图模型
     *
     * @param rs
     * @return
     */
    @MethodService(name = "copyHmiFile", description = "复制视图模型")
    public boolean copyHmiFile(RecordSet rs, String id) {
        // Reads every property ("*") of the source record.
        List<Map<String, Object>> list = rs.search(Filter.equal("id", id),
                Collections.singletonList("*"),
                1,
                0,
                null);
        if (list == null || list.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }
        Map<String, Object> copyMap = list.get(0);
        // Dropping id lets create assign a new one, and the copy keeps the source's user_ids and
        // role_ids because they are non-empty.
        copyMap.remove("id");
        // Appends "_副本" to the name, so "line1" becomes "line1_副本".
        copyMap.put("name", copyMap.get("name").toString() + "_副本");
        rs.create(copyMap);
        return true;
    }

    /**
     * 保存Hmi文件id
     *
     * @param rs
     * @param id
     * @param fileId
     * @return
     */
    @MethodService(name = "saveHmiFile", description = "保存Hmi文件id")
    public RecordSet saveHmiFile(RecordSet rs, String id, String fileId) {
        // The map has no user_ids or role_ids key, so when it goes through update, the list merge
        // is skipped and only file_id changes.
        Map<String, Object> update = new HashMap<>();
        update.put("id", id);
        update.put("file_id", fileId);
        rs.browse(new String[]{id}).update(update);
        return rs;
    }

    /**
     * 保存本地变量
     *
     * @param rs
     * @param id
     * @param localTopicId
     * @return
     */
    @MethodService(name = "saveLocalTopic", description = "保存本地变量文件")
    public RecordSet saveLocalTopic(RecordSet rs, String id, String localTopicId) {
        // Like saveHmiFile, this changes only local_topic_id and leaves the access lists
        // untouched.
        Map<String, Object> update = new HashMap<>();
        update.put("id", id);
        update.put("local_topic_id", localTopicId);
        rs.browse(new String[]{id}).update(update);
        return rs;
    }


    /**
     * 批量授权用户
     *
     * @param rs
     * @param ids
     * @param userIds
     * @return
     */
    @MethodService(name = "authorizeUserBatch", description = "批量授权用户")
    public RecordSet authorizeUserBatch(RecordSet rs, List<String> ids, List<String> userIds) {
        // A null or empty id list is rejected before anything is written.
        if (ids == null || ids.isEmpty()) {
            throw new UserException("资源ID列表不能为空");
        }

        List<Map<String, Object>> updateList = new ArrayList<>();
        for (String id : ids) {
            // Every record gets the same complete list, which takes the place of its stored
            // user_ids rather than being merged into them.
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("id", id);
            updateMap.put("user_ids", userIds);
            updateList.add(updateMap);
        }

        // 使用 batchUpdate 方法进行批量更新
        rs.browse(ids).batchUpdate(updateList);
        return rs;
    }

    /**
     * 批量授权角色
     *
     * @param rs
     * @param ids
     * @param roleIds
     * @return
     */
    @MethodService(name = "authorizeRoleBatch", description = "批量授权角色")
    public RecordSet authorizeRoleBatch(RecordSet rs, List<String> ids, List<String> roleIds) {
        // A null or empty id list is rejected before anything is written.
        if (ids == null || ids.isEmpty()) {
            throw new UserException("资源ID列表不能为空");
        }

        List<Map<String, Object>> updateList = new ArrayList<>();
        for (String id : ids) {
            // Every record gets the same complete list, which takes the place of its stored
            // role_ids.
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("id", id);
            updateMap.put("role_ids", roleIds);
            updateList.add(updateMap);
        }

        // 使用 batchUpdate 方法进行批量更新
        rs.browse(ids).batchUpdate(updateList);
        return rs;
    }


    @MethodService(name = "checkAuthorize", description = "检查当前用户是否有打开hmi文件的权限")
    public boolean checkAuthorize(RecordSet rs, String id) {
        // Callers flagged as admin by the session metadata pass without any lookup.
        if (rs.getMeta().isAdmin()) {
            return true;
        }
        // An unknown id yields the same no-permission message as a denied access, so the caller
        // cannot tell the two apart.
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "user_ids", "role_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("暂无权限访问，请联系管理员");
        }
        String tenantId = rs.getMeta().getTenantId();
        String currentUserId = rs.getMeta().getUserId();
        List<String> currentRoleIds = rs.getMeta().getRoleList();
        Map<String, Object> valueMap = valueList.get(0);
        List<String> userIds = null;
        List<String> roleIds = null;
        boolean result = false;
        if (valueMap.get("user_ids") != null) {
            userIds = (List<String>) valueMap.get("user_ids");
            // Loads up to 100000 user ids of the caller's tenant. Access is granted only when the
            // caller is among them and also listed in the record's user_ids.
            List<Map<String, Object>> userList = rs.getMeta().get("rbac_user").search(Filter.equal("tenant_id", tenantId), Collections.singletonList("id"),
                    100000, 0, null);
            if (!userList.isEmpty()) {
                for (Map<String, Object> userMap : userList) {
                    String tenantUserId = userMap.get("id").toString();
                    if (tenantUserId.equals(currentUserId) && userIds.contains(tenantUserId)) {
                        return true;
                    }
                }
            }
        }
        if (valueMap.get("role_ids") != null) {
            roleIds = (List<String>) valueMap.get("role_ids");
            // Grants access when one of the caller's roles belongs to the tenant and also appears
            // in the record's role_ids.
            List<Map<String, Object>> roleList = rs.getMeta().get("rbac_role").search(Filter.equal("tenant_id", tenantId), Collections.singletonList("id"), 100000, 0, null);
            if (!roleList.isEmpty()) {
                for (Map<String, Object> roleMap : roleList) {
                    String tenantRoleId = roleMap.get("id").toString();
                    if (currentRoleIds != null && currentRoleIds.contains(tenantRoleId) && roleIds.contains(tenantRoleId)) {
                        return true;
                    }
                }
            }
        }
        // A record with neither list stored raises the no-permission error. If either list exists
        // without a match, false is returned. For example, user_ids [u2] with caller u1 and no
        // roles gives false.
        if (userIds == null && roleIds == null) {
            throw new UserException("暂无权限访问，请联系管理员");
        }
        return result;
    }

    /**
     * 获取授权用户信息列表
     *
     * @param rs
     * @param id
     * @return
     */
    @MethodService(name = "getUserListInfo", description = "获取授权用户信息列表")
    public List<Map<String, Object>> getUserListInfo(RecordSet rs, String id, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Only user_ids is read here; the paging arguments apply to the user query below.
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "user_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }
        Map<String, Object> valueMap = valueList.get(0);
        List<Map<String, Object>> result = new ArrayList<>();
        RecordSet userRs = rs.getMeta().get("rbac_user");
        // Sets useDisplayForModel on the rbac_user record set before its search.
        userRs.getMeta().addArgument("useDisplayForModel", true);
        if (valueMap.get("user_ids") != null) {
            List<String> userIds = (List<String>) valueMap.get("user_ids");
            // filter must not be null, since and is called on it. The given filter is narrowed to
            // the granted ids. A record without user_ids returns an empty list.
            result = userRs.search(filter.and(Filter.in("id", userIds)),
                    properties,
                    limit,
                    offset,
                    order);
        }
        return result;
    }

    /**
     * 获取授权用户信息列表数量
     *
     * @param rs
     * @param id
     * @return
     */
    @MethodService(name = "getUserListInfoCount", description = "获取授权用户信息列表数量")
    public long getUserListInfoCount(RecordSet rs, String id, Filter filter) {
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "user_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }

        long count = 0;
        Map<String, Object> valueMap = valueList.get(0);
        if (valueMap.get("user_ids") != null) {
            List<String> userIds = (List<String>) valueMap.get("user_ids");
            // Uses the same narrowing as getUserListInfo, so the count matches its pages; a record
            // without user_ids counts 0.
            count = rs.getMeta().get("rbac_user").count(filter.and(Filter.in("id", userIds)));
        }
        return count;
    }

    /**
     * 获取授权角色信息列表
     *
     * @param rs
     * @param id
     * @return
     */
    @MethodService(name = "getRoleListInfo", description = "获取授权角色信息列表")
    public List<Map<String, Object>> getRoleListInfo(RecordSet rs, String id, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "role_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }
        Map<String, Object> valueMap = valueList.get(0);
        List<Map<String, Object>> result = new ArrayList<>();
        RecordSet userRs = rs.getMeta().get("rbac_role");
        // Sets useDisplayForModel on the rbac_role record set before its search.
        userRs.getMeta().addArgument("useDisplayForModel", true);
        if (valueMap.get("role_ids") != null) {
            List<String> roleIds = (List<String>) valueMap.get("role_ids");
            // filter must not be null. It is narrowed to the granted role ids, and a record
            // without role_ids returns an empty list.
            result = userRs.search(filter.and(Filter.in("id", roleIds)),
                    properties,
                    limit,
                    offset,
                    order);
        }
        return result;
    }

    /**
     * 获取授权角色信息列表数量
     *
     * @param rs
     * @param id
     * @return
     */
    @MethodService(name = "getRoleListInfoCount", description = "获取授权角色信息列表数量")
    public long getRoleListInfoCount(RecordSet rs, String id, Filter filter) {
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "role_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }

        long count = 0;
        Map<String, Object> valueMap = valueList.get(0);
        if (valueMap.get("role_ids") != null) {
            List<String> roleIds = (List<String>) valueMap.get("role_ids");
            // A record without role_ids counts 0; otherwise this mirrors getRoleListInfo.
            count = rs.getMeta().get("rbac_role").count(filter.and(Filter.in("id", roleIds)));
        }
        return count;
    }

}
