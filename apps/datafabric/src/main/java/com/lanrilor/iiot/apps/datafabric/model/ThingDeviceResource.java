/*
 * Creates an asset document record for a device, one record per call. Before delegating to the
 * base create, it checks that the device exists under the given data model. It then flushes and
 * commits, so the new record is persisted by the time the record set is returned.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_thing_device_resource", parent = "iiot_factory_scope", type = Model.ModelType.Buss, displayName = "设备资产资料模型", isAutoLog = Bool.True)
public class ThingDeviceResource extends BaseModel<ThingDeviceResource> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThingDeviceResource.class);

    @Property(displayName = "数据模型ID", length = 64)
    private String data_model_id;
    @Property(displayName = "物联设备ID", length = 64)
    private String thing_device_id;
    @Property(displayName = "物联设备资产资料名称", length=128)
    private String name;
    @Property(displayName = "物联设备资产资料存储桶", length=64)
    private String bucket;
    @Property(displayName = "物联设备资产资料存储ID", length=64)
    private String save_id;
    @Property(displayName = "物联设备资产资料存储路径", length=128)
    private String save_path;

    /**
     * The list must hold exactly one map; a null or empty list, or one with more maps, is rejected
     * before any lookup.
     */
    @MethodService(name = "create", description = "新增物联设备资产资料")
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (Objects.isNull(valuesList) || valuesList.size() != 1) {
            throw new AppException("参数【valuesList】长度限制是: 1");
        }

        Map<String, Object> values = valuesList.get(0);
        // MapUtils.getString gives null when a key is absent, so a missing id reaches the device
        // query as a null filter value.
        String dataModelId = MapUtils.getString(values, "data_model_id");
        String thingDeviceId = MapUtils.getString(values, "thing_device_id");

        RecordSet thingDeviceRs = rs.getMeta().get("iiot_thing_device");
        // The device must match both its id and the data model id, so a device that exists under a
        // different data model is reported as missing.
        List<Map<String, Object>> thingDeviceList = thingDeviceRs.search(Filter.AND(Filter.equal("data_model_id", dataModelId), Filter.equal("id", thingDeviceId)), Collections.singletonList("*"), 10000, 0, "");
        if (CollectionUtils.isEmpty(thingDeviceList)) {
            throw new AppException(String.format("物联设备【%s】不存在", thingDeviceId));
        }

        // 调用超类的create方法
        RecordSet recordSet = (RecordSet) rs.callSuper(ThingDeviceResource.class, "create", valuesList);
        // Flushing and then committing writes the new record immediately, rather than leaving it
        // in the pending transaction.
        rs.getMeta().flush();
        rs.getMeta().commit();

        return recordSet;
    }
}
