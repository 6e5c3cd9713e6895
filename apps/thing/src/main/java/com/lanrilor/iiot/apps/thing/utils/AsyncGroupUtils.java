/*
 * Runs group creation and search, each in a session of its own. Creation uses a tenant-scoped
 * superuser Meta, search a plain superuser Meta, and both destroy it in finally whether the call
 * returns or throws.
 */
package com.lanrilor.iiot.apps.thing.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

public class AsyncGroupUtils {


    /**
     * Records are created as the given tenant admin inside that tenant.
     */
    public static RecordSet doCreateGroupWithTenant(List<Map<String, Object>> valuesList, String tenantId, String tenantAdminUserId) {
        Meta meta = null;
        try {
            // 根据指定租户和租户管理员用户创建META
            meta = CommonUtils.createMetaWithTenant(tenantId, tenantAdminUserId);
            // 获取群组数据集
            RecordSet groupRs = CommonUtils.getRecordSetByModelName(meta, "iiot_base_group");

            return groupRs.create(valuesList);
        } finally {
            // If createMetaWithTenant throws before assigning, meta is still null and destroyMeta
            // does nothing.
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * Filter, properties, paging and order pass unchanged to search on iiot_base_group; the rows
     * are returned before finally destroys the session.
     */
    public static List<Map<String, Object>> doSearchGroup(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            // 创建META
            meta = CommonUtils.createMeta();
            // 获取群组数据集
            RecordSet groupRs = CommonUtils.getRecordSetByModelName(meta, "iiot_base_group");

            return groupRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }


}
