/*
 * Defines the persisted HMI view record and wraps the framework's create, search, count, update
 * and delete with per-record access control. Each record carries lists of authorized user ids and
 * role ids. create fills them from the caller's session when they are empty. search and count
 * narrow results to matching records unless one of the caller's roles is flagged is_admin, and
 * update applies add/remove operation pairs to the stored lists. Service methods copy records,
 * store file ids, overwrite authorization lists in bulk, check whether the caller may open a
 * record, and page through its authorized users or roles.
 */
package com.lanrilor.iiot.apps.hmi.model.main;

import com.lanrilor.iiot.apps.hmi.common.HmiConstant;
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
 * hmi视图模型
 */
@Model(name = "iiot_hmi_file", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "hmi视图文件模型")
public class HmiFile extends BaseModel<HmiFile> {

    /**
     * Used by delete to log failures while cleaning up linked rows, and by checkIsNotRoot to log
     * the caller's role list on every call.
     */
    private static final Logger logger = LoggerFactory.getLogger(HmiFile.class);

    /**
     * At most 32 characters and non-blank; the pattern limits it to CJK ideographs in the range
     * U+4E00–U+9FA5, ASCII letters, digits and underscores.
     */
    @Property(displayName = "视图名称", dataType = DataType.STRING, length = 32, toolTips = "请输入视图名称", displayForModel = true)
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    @Validate.NotBlank
    private String name;

    @Property(displayName = "视图分组", displayForModel = true)
    @Validate.NotBlank
    private String parent_id;

    /**
     * Stored as a string code: "1" means enabled and is the default, "2" means disabled.
     */
    @Property(displayName = "启用状态", displayForModel = true, defaultValue = "1")
    @Selection(values = {
            @Option(label = "启用", value = "1"),
            @Option(label = "禁用", value = "2")
    })
    private String enable;

    @Property(displayName = "维护人", displayForModel = true)
    private String ops;


    /**
     * Defaults to "2D"; the scene-layout option is stored as "layout".
     */
    @Property(displayName = "视图类型", defaultValue = "2D")
    @Selection(values = {
            @Option(label = "2D", value = "2D"),
            @Option(label = "3D", value = "3D"),
            @Option(label = "场景布局", value = "layout")
    })
    private String type;

    @Property(displayName = "文件存入mini io的id")
    private String file_id;

    @Property(displayName = "文件存入mini io的本地变量id")
    private String local_topic_id;

    /**
     * Persisted ids of users who may see the record; search and count match the current user id
     * against it with a like filter, and create defaults it to the creator.
     */
    @Property(displayName = "授权的用户id列表")
    private List<String> user_ids;

    /**
     * Persisted role ids that grant visibility; create defaults it to the creator's session roles.
     */
    @Property(displayName = "授权的角色id列表")
    private List<String> role_ids;

    /**
     * Not stored; the OneToMany mapping to rbac_user through user_ids lets forms present the
     * authorized users as records.
     */
    @Property(displayName = "授权的用户id列表", store = false)
    @OneToMany(targetModel = "rbac_user", targetProperty = "user_ids")
    private List<String> user_ids_form;

    /**
     * Not stored; role counterpart of user_ids_form, mapped to rbac_role through role_ids.
     */
    @Property(displayName = "授权的角色id列表", store = false)
    @OneToMany(targetModel = "rbac_role", targetProperty = "role_ids")
    private List<String> role_ids_form;

    @Property(displayName = "视图描述", dataType = DataType.STRING, length = 200, toolTips = "请输入描述")
    private String description;


    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (!valuesList.isEmpty()) {
            String userId = rs.getMeta().getUserId();
            List<String> roleIds = rs.getMeta().getRoleList();
            // Each row with a missing or empty user_ids gets a one-element list with the caller's
            // id, and each row with missing or empty role_ids gets the session role list. Example:
            // caller "u1" with roles ["r1","r2"] turns {name:"a"} into {name:"a", user_ids:["u1"],
            // role_ids:["r1","r2"]}. This keeps a new record visible to its creator under the
            // search filter.
            for (Map<String, Object> valueMap : valuesList) {
                if (valueMap.get("user_ids") == null || ((List) valueMap.get("user_ids")).isEmpty()) {
                    valueMap.put("user_ids", Collections.singletonList(userId));
                }
                if (valueMap.get("role_ids") == null || ((List) valueMap.get("role_ids")).isEmpty()) {
                    valueMap.put("role_ids", roleIds);
                }
            }
        }
        // The same maps, now changed in place, go to the base create.
        return (RecordSet) rs.callSuper(HmiFile.class, "create", valuesList);
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        // Non-admin callers get an extra condition ANDed onto the incoming filter: user_ids like
        // the caller's id, or role_ids like any of the caller's roles. checkIsNotRoot runs a role
        // lookup on every call.
        if (checkIsNotRoot(rs)) { // 如果不是管理员角色
            String userId = rs.getMeta().getUserId();
            List<String> roleIds = rs.getMeta().getRoleList();
            //自己创建的资源以及被授权的资源信息可查询
            Filter authorizeFilter = Filter.like("user_ids", userId);
            // With an empty role list, the condition reduces to the user-id match alone.
            for (String roleId : roleIds) {
                authorizeFilter.or(Filter.like("role_ids", roleId));
            }
            // The caller's Filter object is modified in place before it is passed on.
            filter.and(authorizeFilter);
        }
        return (List) rs.callSuper(HmiFile.class, "search", filter, properties, limit, offset, order);
    }

    @Override
    public long count(RecordSet rs, Filter filter) {
        // A null filter is replaced with an empty one so that the authorization condition has
        // something to attach to.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }
        // Uses the same authorization condition as search, so counts agree with the rows search
        // returns.
        if (checkIsNotRoot(rs)) { // 如果不是管理员角色
            String userId = rs.getMeta().getUserId();
            List<String> roleIds = rs.getMeta().getRoleList();
            //自己创建的资源以及被授权的资源信息可查询
            Filter authorizeFilter = Filter.like("user_ids", userId);
            for (String roleId : roleIds) {
                authorizeFilter.or(Filter.like("role_ids", roleId));
            }
            filter.and(authorizeFilter);
        }
        return (Long) rs.callSuper(HmiFile.class, "count", filter);
    }


    /**
     * Here user_ids and role_ids in values are lists of [op, id] pairs, not final lists. They are
     * merged into the stored lists and replaced by the result before the base update. values must
     * contain id, and an unknown id raises UserException.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String id = values.get("id").toString();
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "user_ids", "role_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }
        Map<String, Object> valueMap = valueList.get(0);
        // 人员转换
        // OP 2=remove  4=add
        if (values.get("user_ids") != null) {
            // Each pair's first element must be an Integer: 2 removes the id, 4 adds it if absent,
            // and any other code is ignored. Example: stored ["u1","u2"] with pairs
            // [[2,"u1"],[4,"u3"],[4,"u2"]] gives ["u2","u3"].
            List<List<Object>> userList = (List<List<Object>>) values.get("user_ids");
            List<String> userIds = valueMap.get("user_ids") == null ? new ArrayList<>() : (List) valueMap.get("user_ids");
            // An empty pair list leaves the stored list as it is, and it is still written back.
            if (!userList.isEmpty()) {
                for (List<Object> list : userList) {
                    int ops = (int) list.get(0);
                    String userId = list.get(1).toString();
                    if (ops == 2) {
                        // 删除
                        userIds.remove(userId);
                    } else if (ops == 4) {
                        // 新增
                        if (!userIds.contains(userId)) {
                            userIds.add(userId);
                        }
                    }

                }
            }
            values.put("user_ids", userIds);
        }


        // 角色转换
        // OP 2=remove  4=add
        if (values.get("role_ids") != null) {
            // Role pairs follow the same op codes as users and are applied to the stored role_ids.
            List<List<Object>> userList = (List<List<Object>>) values.get("role_ids");
            List<String> roleIds = valueMap.get("role_ids") == null ? new ArrayList<>() : (List) valueMap.get("role_ids");
            if (!userList.isEmpty()) {
                for (List<Object> list : userList) {
                    int ops = (int) list.get(0);
                    String roleId = list.get(1).toString();

                    if (ops == 2) {
                        // 删除
                        roleIds.remove(roleId);
                    } else if (ops == 4) {
                        // 新增
                        if (!roleIds.contains(roleId)) {
                            roleIds.add(roleId);
                        }
                    }

                }
            }
            values.put("role_ids", roleIds);
        }

        // Fields other than the two lists reach the base update as given.
        rs.callSuper(HmiFile.class, "update", values);
        return rs;
    }

    @Override
    public boolean delete(RecordSet rs) {
        // The base delete runs first; afterwards, rows in the HmiConstant.IIOT_HMI_FILE_FREE model
        // whose file_id matches a deleted id are removed. Any exception during that cleanup is
        // logged and swallowed, so true is returned once the base delete completes.
        rs.callSuper(HmiFile.class, "delete");
        try {
            String[] ids = rs.getIds();
            List<String> idList = Arrays.asList(ids);
            // Up to 100000 linked rows are fetched in a single page.
            RecordSet hmiFileFreeRs = rs.getMeta().get(HmiConstant.IIOT_HMI_FILE_FREE).find(Filter.in("file_id", idList), 100000, 0, null);
            // Skips the second delete when no linked rows exist.
            if (hmiFileFreeRs != null && hmiFileFreeRs.any()) {
                hmiFileFreeRs.delete();
            }
        } catch (Exception e) {
            logger.error("hmi, 资源文件删除时，删除免密链接异常， 资源id:{}", rs.getIds(), e);
        }

        return true;
    }

    /**
     * 检查是否不是超级管理员
     */
    private boolean checkIsNotRoot(RecordSet rs) {
        // Reads is_admin for up to 100 of the caller's roles and returns false as soon as one is
        // true. Roles with a null is_admin are skipped, so a caller without any flagged role
        // counts as non-root.
        boolean isAdmin = false;
        List<String> roleIds = rs.getMeta().getRoleList();
        logger.info("roleIds:{}", roleIds);

        List<Map<String, Object>> result = rs.getMeta().get("rbac_role").search(Filter.in("id", rs.getMeta().getRoleList()), Collections.singletonList("is_admin"), 100, 0, null);
        if (!result.isEmpty()) {
            for (Map<String, Object> valueMap : result) {
                if (valueMap.get("is_admin") == null) {
                    continue;
                }
                // A non-null is_admin is cast directly, so the stored value must be a Boolean.
                boolean roleIsAdmin = (boolean) valueMap.get("is_admin");
                if (roleIsAdmin) {
                    // 是管理员 返回
                    isAdmin = roleIsAdmin;
                    break;
                }

            }
        }
        return !isAdmin;
    }


    /**
     * 复制hmi模型
     */
    @MethodService(name = "copyHmiFile", description = "复制视图模型")
    public boolean copyHmiFile(RecordSet rs, String id) {
        // 复制所有字段
        List<Map<String, Object>> list = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, null);
        if (list == null || list.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }
        // Every stored field is copied. The id is dropped so that create assigns a new one, and
        // "_副本" is appended to the name.
        Map<String, Object> copyMap = list.get(0);
        copyMap.remove("id");
        copyMap.put("name", copyMap.get("name").toString() + "_副本");
        rs.create(copyMap);
        return true;
    }


    /**
     * Writes only file_id on the given record; id is also placed in the map because update in this
     * class reads the id from values.
     */
    @MethodService(name = "saveHmiFile", description = "保存Hmi文件id")
    public RecordSet saveHmiFile(RecordSet rs, String id, String fileId) {
        Map<String, Object> update = new HashMap<>();
        update.put("id", id);
        update.put("file_id", fileId);
        rs.browse(id).update(update);
        return rs;
    }

    /**
     * Same pattern as saveHmiFile, for local_topic_id.
     */
    @MethodService(name = "saveLocalTopic", description = "保存本地变量文件")
    public RecordSet saveLocalTopic(RecordSet rs, String id, String localTopicId) {
        Map<String, Object> update = new HashMap<>();
        update.put("id", id);
        update.put("local_topic_id", localTopicId);
        rs.browse(id).update(update);
        return rs;
    }


    /**
     * Replaces user_ids on each listed record with userIds. Calling the base update through
     * callSuper skips the [op, id] merging in update, so the list is stored as given. A null or
     * empty ids list raises UserException. Records are updated one at a time, so a failure midway
     * leaves earlier records changed.
     */
    @MethodService(name = "authorizeUserBatch", description = "批量授权用户")
    public RecordSet authorizeUserBatch(RecordSet rs, List<String> ids, List<String> userIds) {
        if (ids == null || ids.isEmpty()) {
            throw new UserException("资源ID列表不能为空");
        }
        for (String id : ids) {
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("id", id);
            updateMap.put("user_ids", userIds);
            rs.browse(id).callSuper(HmiFile.class, "update", updateMap);
        }
        return rs;
    }

    /**
     * Role counterpart of authorizeUserBatch, with the same overwrite behaviour.
     */
    @MethodService(name = "authorizeRoleBatch", description = "批量授权角色")
    public RecordSet authorizeRoleBatch(RecordSet rs, List<String> ids, List<String> roleIds) {
        if (ids == null || ids.isEmpty()) {
            throw new UserException("资源ID列表不能为空");
        }
        for (String id : ids) {
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("id", id);
            updateMap.put("role_ids", roleIds);
            rs.browse(id).callSuper(HmiFile.class, "update", updateMap);
        }
        return rs;
    }


    @MethodService(name = "checkAuthorize", description = "检查当前用户是否有打开hmi文件的权限")
    public boolean checkAuthorize(RecordSet rs, String id) {
        // Platform admins and callers holding a role flagged is_admin are allowed without reading
        // the record.
        if (rs.getMeta().isAdmin() || !checkIsNotRoot(rs)) {
            return true;
        }
        // A missing record is reported as a lack of access rather than an unknown id.
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "user_ids", "role_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("暂无权限访问，请联系管理员");
        }
        String tenantId = rs.getMeta().getTenantId();

        Map<String, Object> valueMap = valueList.get(0);
        List<String> userIds = null;
        List<String> roleIds = null;
        boolean result = false;
        if (valueMap.get("user_ids") != null) {
            userIds = (List<String>) valueMap.get("user_ids");
            // The caller's id only counts if an rbac_user row with that id exists in the caller's
            // tenant; a match in user_ids returns true immediately.
            List<Map<String, Object>> userList = rs.getMeta().get("rbac_user").search(Filter.equal("tenant_id", tenantId).and(Filter.equal("id", rs.getMeta().getUserId())), Collections.singletonList("id"), 100000, 0, null);
            if (!userList.isEmpty()) {
                for (Map<String, Object> userMap : userList) {
                    if (userIds.contains(userMap.get("id").toString())) {
                        result = true;
                        return result;
                    }
                }
            }
        }
        if (valueMap.get("role_ids") != null) {
            roleIds = (List<String>) valueMap.get("role_ids");
            // In the same way, only the caller's roles found in the current tenant are compared
            // with role_ids.
            List<Map<String, Object>> roleList = rs.getMeta().get("rbac_role").search(Filter.equal("tenant_id", tenantId).and(Filter.in("id", rs.getMeta().getRoleList())), Collections.singletonList("id"), 100000, 0, null);
            if (!roleList.isEmpty()) {
                for (Map<String, Object> userMap : roleList) {
                    if (roleIds.contains(userMap.get("id").toString())) {
                        result = true;
                        return result;
                    }
                }
            }

        }

        // When both lists are null, access is refused with an exception; when at least one list
        // exists but nothing matched, false is returned.
        if (userIds == null && roleIds == null) {
            throw new UserException("暂无权限访问，请联系管理员");
        }

        return result;
    }


    /**
     * Returns the rbac_user rows whose ids are in the record's user_ids, narrowed by the caller's
     * filter and paged by limit, offset and order. useDisplayForModel is set on the rbac_user meta
     * before the search. If user_ids is null, an empty list is returned.
     */
    @MethodService(name = "getUserListInfo", description = "获取授权用户信息列表")
    public List<Map<String, Object>> getUserListInfo(RecordSet rs, String id, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> valueList = rs.search(Filter.equal("id", id), Arrays.asList("id", "user_ids"), 1, 0, null);
        if (valueList.isEmpty()) {
            throw new UserException("id未找到：" + id);
        }
        Map<String, Object> valueMap = valueList.get(0);
        List<Map<String, Object>> result = new ArrayList<>();
        RecordSet userRs = rs.getMeta().get("rbac_user");
        userRs.getMeta().addArgument("useDisplayForModel", true);
        if (valueMap.get("user_ids") != null) {
            List<String> userIds = (List<String>) valueMap.get("user_ids");
            // The incoming filter is extended in place with the id constraint.
            result = userRs.search(filter.and(Filter.in("id", userIds)), properties, limit, offset, order);

        }
        return result;
    }

    /**
     * Counts the same set that getUserListInfo pages through, returning 0 when user_ids is null.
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
            count = rs.getMeta().get("rbac_user").count(filter.and(Filter.in("id", userIds)));
        }
        return count;
    }


    /**
     * Mirror of getUserListInfo over rbac_role and the record's role_ids; the local named userRs
     * holds the role RecordSet.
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
        userRs.getMeta().addArgument("useDisplayForModel", true);
        if (valueMap.get("role_ids") != null) {
            List<String> roleIds = (List<String>) valueMap.get("role_ids");
            result = userRs.search(filter.and(Filter.in("id", roleIds)), properties, limit, offset, order);

        }
        return result;
    }

    /**
     * Counts the rows that getRoleListInfo would return, or returns 0 when role_ids is null.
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
            count = rs.getMeta().get("rbac_role").count(filter.and(Filter.in("id", roleIds)));
        }
        return count;
    }
}
