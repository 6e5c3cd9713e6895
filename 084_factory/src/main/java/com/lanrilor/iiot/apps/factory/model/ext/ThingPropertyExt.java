/*
 * Extends the property model's afterUpdateTagValue hook so that a changed sampling_scheme also
 * updates the SamplingTagValue period, after the parent hook runs. Failures are logged, not
 * rethrown.
 */
package com.lanrilor.iiot.apps.factory.model.ext;

import com.lanrilor.iiot.apps.factory.common.datacache.SamplingTagValue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(parent = "iiot_thing_property", name = "iiot_thing_property", type = Model.ModelType.Buss) 
public class ThingPropertyExt extends BaseModel<ThingPropertyExt>
    {
        private static final Logger logger = LoggerFactory.getLogger(ThingPropertyExt.class);

        // 更新采样测点
        public void afterUpdateTagValue(RecordSet rs, String tagValueId,Map<String, Object> values){

            rs.callSuper(ThingPropertyExt.class, "afterUpdateTagValue", tagValueId, values);

            try{
                Object value = values.get("sampling_scheme");
                // An update without sampling_scheme returns without touching the cache.
                if(value == null) return;
                // The value must be an Integer, which is then widened to Long; any other type
                // throws and is logged.
                Long samplingScheme  = Long.valueOf(((Integer) value).longValue());

                // A scheme of zero or below leaves the cached period unchanged.
                if(samplingScheme > 0){
                    SamplingTagValue.updateSamplingPeriod(tagValueId, samplingScheme);
                }
            }catch (Exception e){
                logger.error("afterUpdateTagValue失败："+e);
            }
        }
    }
