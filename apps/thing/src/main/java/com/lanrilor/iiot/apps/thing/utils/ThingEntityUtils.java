/*
 * Wraps the iiot_thing_entity model: it creates and updates entities as another tenant and user,
 * searches them, and reads an entity's model_id. The cross-tenant methods temporarily rewrite the
 * tenant and user on the caller's Meta and restore them in finally. Anything sharing that Meta
 * therefore sees the other tenant only while the call runs.
 */
package com.lanrilor.iiot.apps.thing.utils;

import com.lanrilor.iiot.apps.thing.common.exception.ThingException;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ThingEntityUtils {

    /**
     * 跨租户创建实体
     */
    public static RecordSet doCreateThingEntityWithTenant(RecordSet rs, String tenantId, String tenantAdminUserId,
                                                          List<Map<String, Object>> valuesList) {
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        // The record set below is obtained from this same Meta, after the switch.
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);
        try {
            // 实体
            RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
            return entityRs.create(valuesList);
        } finally {
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
        }
    }

    /**
     * 搜索实体
     */
    public static List<Map<String, Object>> doSearchThingEntity(RecordSet rs, Filter filter, List<String> properties,
                                                                Integer limit, Integer offset, String order) {
        RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
        return entityRs.search(filter, properties, limit, offset, order);
    }

    /**
     * 跨租户修改实体
     */
    public static void doUpdateThingEntityWithTenant(RecordSet rs, String tenantId, String tenantAdminUserId,
                                                     String id, Map<String, Object> values) {
        String oTenantId = rs.getMeta().getTenantId();
        String oTenantAdminUserId = rs.getMeta().getUserId();
        rs.getMeta().setTenantId(tenantId);
        rs.getMeta().setUserId(tenantAdminUserId);
        try {
            // 实体
            RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, "iiot_thing_entity");
            // The update goes to the record with the given id; if update throws, finally still
            // restores the original tenant and user.
            entityRs.browse(id).update(values);
        } finally {
            rs.getMeta().setTenantId(oTenantId);
            rs.getMeta().setUserId(oTenantAdminUserId);
        }
    }

    /**
     * 根据实体ID从数据库获取模型ID
     *
     * @param rs 记录集对象
     * @param entityId 实体ID
     * @return 模型ID
     * @throws ThingException 如果实体未找到
     */
    public static String getModelIdByEntityIdFromDb(RecordSet rs, String entityId) {
        // This calls meta.get directly, so a failure there is not logged and wrapped as
        // getRecordSetByModelName would do; only model_id is fetched.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("id", entityId), Collections.singletonList("model_id"), 0, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new ThingException(String.format("实体【%s】未找到模型", entityId));
        }
        // MapUtils.getString returns null when the row lacks model_id or holds null there, so a
        // found entity can still yield null.
        return MapUtils.getString(entityList.get(0), "model_id");
    }
}
