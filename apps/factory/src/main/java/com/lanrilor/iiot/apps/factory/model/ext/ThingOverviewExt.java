/*
 * Declares the iiot_thing_overview_model data model, which holds one integer property labelled as
 * the total count of factory entities.
 */
package com.lanrilor.iiot.apps.factory.model.ext;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

@Model(parent = "iiot_thing_overview_model", name = "iiot_thing_overview_model", displayName = "物资源总览", 
       type = Model.ModelType.Data) 
public class ThingOverviewExt extends BaseModel<ThingOverviewExt>
    {
        @Property(displayName = "工厂实体总数")
        private Integer manu_entity_total_count;
        
    }
