/*
 * Serves descriptive text and validation rules for the iiot_factory_thing_property data model,
 * each wrapped in a one-entry map under the key "属性" that points at a static map held by
 * ThingPropertyExt.
 */
package com.lanrilor.iiot.apps.factory.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Model(name = "iiot_factory_thing_property", type = Model.ModelType.Data)
public class FactoryThingPropertyExt extends BaseModel {
    @MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        // Double-brace initialisation makes an anonymous HashMap subclass, so each call returns a
        // new outer map.
        return new HashMap<String, Map<String, String>>(){
            {
                put("属性", ThingPropertyExt.PROPERTY_COMMENT_MAP_EXT);
            }
        };
    }

    @MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        // Uses the same "属性" key as getCommentMap, so both results are looked up the same way.
        return new HashMap<String, Map<String, List<Object>>>(){
            {
                put("属性", ThingPropertyExt.PROPERTY_VALIDATION_MAP_EXT);
            }
        };
    }
}
