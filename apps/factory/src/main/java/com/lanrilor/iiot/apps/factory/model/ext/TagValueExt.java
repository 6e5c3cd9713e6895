/*
 * Extends the tag-value model so that sampling tags are kept in the in-memory SamplingTagValue
 * schedule. Each hook runs the parent implementation through rs.callSuper first, then updates the
 * cache. Cache errors are caught and logged, so they never undo the parent work.
 */
package com.lanrilor.iiot.apps.factory.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.factory.common.FactoryConstant;
import com.lanrilor.iiot.apps.factory.common.datacache.SamplingTagValue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_thing_entity_tagvalue", parent = "iiot_thing_entity_tagvalue"
        , type = Model.ModelType.Data, description = "测点模型")
public class TagValueExt extends BaseModel<TagValueExt> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TagValueExt.class);

    public void initTagValueing(RecordSet rs, String tagValueId, Map<String, Object> property) {
        rs.callSuper(TagValueExt.class, "initTagValueing", tagValueId, property);

        try {
            // 初始化采样类型的逻辑变量至缓存
            Integer samplingScheme = (Integer) property.get("sampling_scheme");
            // A missing or non-positive sampling_scheme skips caching; otherwise it becomes the
            // period in seconds that SamplingTagValue uses to reschedule. A non-Integer value
            // throws ClassCastException, which the catch below logs.
            if (samplingScheme != null && samplingScheme > 0) {
                String entityId = (String) property.get(FactoryConstant.ENTITY_ID);
                String customPropertyId = (String) property.get(FactoryConstant.CUSTOM_PROPERTY_ID);
                // Using the current System.nanoTime() makes the tag due on the next
                // getExecutionTimeReachedIds check.
                SamplingTagValue.initializeData(tagValueId, entityId, customPropertyId, System.nanoTime(), samplingScheme);
                LOGGER.info("设备服务-->初始化采样周期测点数据，tagValueId: {}, property: {}", tagValueId, JSON.toJSONString(property));
            }
        } catch (Exception e) {
            LOGGER.error("设备服务-->initTagValueing失败", e);
        }
    }

    public void deleteAndCacheToRedising(RecordSet rs, String tagValueId) {
        rs.callSuper(TagValueExt.class, "deleteAndCacheToRedising", tagValueId);

        try {
            // removeData ignores unknown ids, so deleting a tag that was never sampled is a no-op
            // here.
            SamplingTagValue.removeData(tagValueId);
        } catch (Exception e) {
            LOGGER.error("deleteAndCacheToRedising失败", e);
        }
    }
}
