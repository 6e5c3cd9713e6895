/*
 * Creates one auto-registered property record for an entity in the iiot_thing_property model,
 * after first logging the entity, data type and name. The name doubles as custom_property_id. The
 * created record set is flushed and committed before it is returned.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.iiot.apps.edgeproject.common.RegisterType;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {

    private static final Logger logger = LoggerFactory.getLogger(PropertyUtils.class);

    public static RecordSet createEntityProperty(RecordSet rs, String name, String dataType, String modelId, String entityId) {
        logger.info("实体【{}】自动注册数据类型【{}】的实体属性【{}】", entityId, dataType, name);
        RecordSet propertyRs = CommonUtils.getRecordSetByModelName(rs,"iiot_thing_property");
        List<Map<String, Object>> valuesList = new ArrayList<>();
        valuesList.add(new HashMap<String, Object>(){{
            put("name", name);
            put("custom_property_id", name);
            put("data_type", dataType);
            put("model_id", modelId);
            put("entity_id", entityId);
            // The register type is stored as the string form of the AUTO_REGISTER value.
            put("register_type", RegisterType.AUTO_REGISTER.getV().toString());
        }});
        RecordSet result = propertyRs.create(valuesList);
        result.getMeta().flush();
        result.getMeta().commit();
        return result;
    }
}
