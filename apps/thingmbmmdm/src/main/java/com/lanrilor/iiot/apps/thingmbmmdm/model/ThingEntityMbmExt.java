package com.lanrilor.iiot.apps.thingmbmmdm.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_thing_entity", parent = "iiot_thing_entity", type = Model.ModelType.Buss,displayName = "mbm-mdm扩展物实体",displayFormat = "{name}")
public class ThingEntityMbmExt extends BaseModel<ThingEntityMbmExt> {
	private static final Logger logger = LoggerFactory.getLogger(ThingEntityMbmExt.class);

	@Property(displayName = "设备编码")
	private String device_code;

	/**
	 * Creates the records via the parent model's create, then updates each created record with
	 * the manufactor and model_number of its own input map.
	 */
	public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // The inputs are read before creation: thing's create overwrites both keys in them with
        // the model's values.
        List<Map<String, Object>> updateMaps = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            Map<String, Object> updateMap = new HashMap<>(2);
            if (values.containsKey("manufactor")) {
                updateMap.put("manufactor", values.get("manufactor"));
            }
            if (values.containsKey("model_number")) {
                updateMap.put("model_number", values.get("model_number"));
            }
            updateMaps.add(updateMap);
        }
        // The update runs after creation; an empty map is still passed when an input has none of
        // these keys.
        RecordSet createResult = (RecordSet) rs.callSuper(ThingEntityMbmExt.class, "create", valuesList);
        int index = 0;
        for (RecordSet record : createResult) {
            record.update(updateMaps.get(index++));
        }
        return createResult;
    }
}
