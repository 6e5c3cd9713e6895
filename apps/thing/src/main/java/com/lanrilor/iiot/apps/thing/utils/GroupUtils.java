/*
 * Wraps the iiot_base_group model: one method creates groups under another tenant and user, and
 * the other searches them in the caller's context.
 */
package com.lanrilor.iiot.apps.thing.utils;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

public class GroupUtils {

    /**
     * 跨租户创建属性组
     */
    public static RecordSet doCreateGroupWithTenant(RecordSet rs, String tenantId, String tenantAdminUserId,
                                                    List<Map<String, Object>> valuesList) {
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        // Switches the caller's own Meta, so the record set obtained below acts as the given
        // tenant and user; the finally block restores the originals even when create throws.
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);
        try {
            // 属性组
            RecordSet groupRs = CommonUtils.getRecordSetByModelName(rs, "iiot_base_group");
            return groupRs.create(valuesList);
        } finally {
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
        }
    }

    /**
     * 搜索属性组
     */
    public static List<Map<String, Object>> doSearchGroup(RecordSet rs, Filter filter, List<String> properties,
                                                          Integer limit, Integer offset, String order) {
        // Arguments go to search unchanged, under the current tenant and user of rs's Meta.
        RecordSet groupRs = CommonUtils.getRecordSetByModelName(rs, "iiot_base_group");
        return groupRs.search(filter, properties, limit, offset, order);
    }
}
