/*
 * Creates, searches and updates iiot_thing_entity records, each call opening its own Meta through
 * CommonUtils and destroying it in finally. Creation and update run as a tenant admin in the given
 * tenant, search as the plain superuser. Only creation also sets the context language to zh-CN
 * before the model is fetched.
 */
package com.lanrilor.iiot.apps.thing.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

public class AsyncThingEntityUtils {

    public static RecordSet doCreateThingEntityWithTenant(List<Map<String, Object>> valuesList, String tenantId, String tenantAdminUserId) {
        Meta meta = null;
        try {
            // 根据指定租户和租户管理员用户创建META
            meta = CommonUtils.createMetaWithTenant(tenantId, tenantAdminUserId);
            Map<String, Object> metaContext = meta.getContext();
            // The language goes into the context before the record set is looked up, so the entity
            // model is obtained with zh-CN in its context.
            metaContext.put("lang", "zh-CN");
            meta.setContext(metaContext);
            // 获取对象实体数据集
            RecordSet entityRs = CommonUtils.getRecordSetByModelName(meta, "iiot_thing_entity");

            return entityRs.create(valuesList);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static List<Map<String, Object>> doSearchThingEntity(Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        Meta meta = null;
        try {
            // Untenanted superuser session, unlike create and update.
            meta = CommonUtils.createMeta();
            // 获取对象实体数据集
            RecordSet entityRs = CommonUtils.getRecordSetByModelName(meta, "iiot_thing_entity");

            return entityRs.search(filter, properties, limit, offset, order);
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static void doUpdateThingEntityWithTenant(String id, Map<String, Object> values, String tenantId, String tenantAdminUserId) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMetaWithTenant(tenantId, tenantAdminUserId);
            // 获取对象实体数据集
            RecordSet entityRs = CommonUtils.getRecordSetByModelName(meta, "iiot_thing_entity");
            // 更新数据
            entityRs.browse(id).update(values);
        } finally {
            // Runs also when lookup or update throws, so the context binding is cleared either
            // way.
            CommonUtils.destroyMeta(meta);
        }
    }

}
