/*
 * Links receive groups to users and shows each member's name, organization, login, mobile and
 * email. These fields are not stored but read from the linked user through computeProperty.
 * batch_update replaces a group's whole membership by deleting its detail rows and creating one
 * row per user id. The search override first deletes details whose user no longer exists in
 * rbac_user, then runs the normal search with the caller's arguments.
 */
package com.lanrilor.iiot.apps.messagepush.model.receive;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_messagepush_receive_group_detail", type = SDK.Model.ModelType.Buss, displayName = "消息接收组详情")
public class ReceiveGroupDetail extends Model {
    /**
     * The method name that every non-stored display field below uses to compute its value.
     */
    private static final String COMPUTE_PROPERTY = "computeProperty";
    private static Logger logger = LoggerFactory.getLogger(ReceiveGroupDetail.class);

    static Property group_id = Property.ManyToOne("iiot_messagepush_receive_group")
            .displayName("关联接收组").isRequired().isDbIndex();
    static Property user_id = Property.ManyToOne("rbac_user")
            .displayName("关联用户").isRequired();

    /**
     * These field names must match the user model's fields, because computeProperty reads the user
     * value under the same property name; org_name is the one exception.
     */
    static Property name = Property.String().isStore(Bool.False).displayName("姓名").computeMethod(COMPUTE_PROPERTY);
    static Property org_name = Property.String().isStore(Bool.False).displayName("组织").computeMethod(COMPUTE_PROPERTY);
    static Property login = Property.String().isStore(Bool.False).displayName("登录名").computeMethod(COMPUTE_PROPERTY);
    static Property mobile = Property.String().isStore(Bool.False).displayName("手机号").computeMethod(COMPUTE_PROPERTY);
    static Property email = Property.String().isStore(Bool.False).displayName("邮箱").computeMethod(COMPUTE_PROPERTY);

    //计算字段
    public Object computeProperty(RecordSet rs, String propertyName){
        // An empty record set yields null for every computed field.
        if(Objects.isNull(rs) || !rs.any())
            return null;

        RecordSet user = (RecordSet)rs.get("user_id");
        if("org_name".equals(propertyName)){
            // The organization name takes one more hop, from user to org_id to name.
            RecordSet org_rs = (RecordSet)user.get("org_id");
            return org_rs.get("name");
        }else{
            return user.get(propertyName);
        }
    }

    @SDK.MethodService(description = "批量更新")
    public Boolean batch_update(RecordSet rs, String group_id, Set<String> user_ids) {
        if (StringUtils.isBlank(group_id)) throw new AppException("分组ID不能为空");

        //先删除组内的用户
        RecordSet groupUsers = rs.find(Filter.equal("group_id", group_id), 100000, 0, "");
        if (groupUsers.any()) {
            groupUsers.delete();
        }

        //再增加用户
        if (!Objects.isNull(user_ids) && !user_ids.isEmpty()) {
            for (String user_id : user_ids) {
                rs.create(new HashMap<String, Object>() {
                    {
                        put("group_id", group_id);
                        put("user_id", user_id);
                    }
                });
            }
        }
        // Every path that does not throw returns true.
        return true;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        // First pass: loads user_id for up to 100000 details with no filter, so the stale-user
        // check covers every group, not just the caller's query.
        List<Map<String, Object>> oldResult = (List<Map<String, Object>>) rs.callSuper(ReceiveGroupDetail.class, "search", null, Collections.singletonList("user_id"), 100000, 0, order);

        //根据用户ID过滤已失效的用户
        List<String> userIds = oldResult.stream().map(map -> MapUtils.getString(map, "user_id")).collect(Collectors.toList());
        RecordSet userRs = rs.getMeta().get("rbac_user").find(Filter.in("id", userIds),100000, 0, "");
        // Cleanup runs only when at least one referenced user is still found; if none are found,
        // no rows are deleted.
        if (userRs.any()) {
            List<String> curUserIds = Arrays.asList(userRs.getIds());
            // After removing the ids still present in rbac_user, only ids of missing users remain.
            userIds.removeAll(curUserIds);

            //更新详情组
            if (CollectionUtils.isNotEmpty(userIds)) {
                // Deletes every detail row that points at a missing user, whatever group it
                // belongs to, before the real search runs.
                RecordSet groupDetailRs = rs.find(Filter.in("user_id", userIds), 100000, 0, "");
                groupDetailRs.getIds();
                if (groupDetailRs.any()) {
                    groupDetailRs.delete();
                }
            }
        }


        rs.getMeta().addArgument("useDisplayForModel", false);
        // Second pass: the caller's own filter, properties, limit, offset and order, run after the
        // cleanup, so removed users no longer appear.
        return (List<Map<String, Object>>) rs.callSuper(ReceiveGroupDetail.class, "search", filter, properties, limit, offset, order);
    }


}
