/*
 * Extends the tag value model's init and delete hooks so that the SamplingTagValue cache follows
 * tag values. Each hook runs the parent step through callSuper first, then updates the cache.
 * Cache errors are logged and swallowed, so the parent step's work stands.
 */
package com.lanrilor.iiot.apps.factory.model.ext;

import com.lanrilor.iiot.apps.factory.common.datacache.SamplingTagValue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(parent = "iiot_thing_entity_tagvalue", name = "iiot_thing_entity_tagvalue", type = Model.ModelType.Data, description = "测点模型" )
public class TagValueExt extends BaseModel<TagValueExt>
    {
    private static final Logger logger = LoggerFactory.getLogger(TagValueExt.class);
       public void initTagValueing(RecordSet rs, String tagValueId, Map<String, Object> property){
           rs.callSuper(TagValueExt.class, "initTagValueing", tagValueId, property);
           try{

               // A value that is not an Integer throws ClassCastException, which the catch below
               // logs.
               Integer samplingScheme = (Integer)property.get("sampling_scheme");
               // A scheme that is null, zero or negative leaves the tag out of the sampling cache.
               if(samplingScheme != null && samplingScheme > 0){
                   // The current System.nanoTime reading is passed as the start time.
                   SamplingTagValue.initializeData(tagValueId,System.nanoTime(), samplingScheme);
               }
           }catch (Exception e){
               logger.error("initTagValueing失败："+e);
           }
       }

       public void deleteAndCacheToRedising(RecordSet rs, String tagValueId){
           rs.callSuper(TagValueExt.class, "deleteAndCacheToRedising",tagValueId);
           try{
               // The tag's sampling entry is removed after the parent delete step has run.
               SamplingTagValue.removeData(tagValueId);
           }catch (Exception e){
               logger.error("deleteAndCacheToRedising失败："+e);
           }
       }
    }
