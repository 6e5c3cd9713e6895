package com.lanrilor.iiot.apps.config.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iiot物模型属性扩展
 */
@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property", type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "物模型属性拓展", displayFormat = "{name}")
public class ThingPropertyExt extends Model {

    /**
     * 日志操作
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyExt.class);

    /**
     * 删除属性时，同时删除已经创建的实体下对应的测点和变量数据
     */
    public boolean delete(RecordSet rs) {
        // Clean-up failures are logged and the property is still deleted.
        try {
            deleteEdgeTags(rs);
        } catch (Exception e) {
            logger.error("工程配置 -> 删除模型属性时删除iotag测点数据失败", e);
        }
        return (Boolean) rs.callSuper(ThingPropertyExt.class, "delete");
    }


    private void deleteEdgeTags(RecordSet rs) {
        List<String> properties = Arrays.asList("custom_property_id", "model_id", "name");
        // Every property being deleted is read, so with several ids each property's tags are found.
        List<Map<String, Object>> valuesList = rs.search(Filter.in("id", rs.getIds()), properties, 10000000, 0, null);
        String model_id;
        if (valuesList != null && valuesList.size() > 0) {
            if (valuesList.get(0).get("model_id") instanceof RecordSet) {
                model_id = ((RecordSet) valuesList.get(0).get("model_id")).getId();
            } else {
                // model_id may arrive as a RecordSet or a raw value; both are reduced to an id
                // string.
                model_id = valuesList.get(0).get("model_id").toString();
            }
            // A property with a null custom_property_id makes toString throw here, which delete
            // only logs.
            List<String> customPropertyIds = valuesList.stream().map(bean -> bean.get("custom_property_id").toString()).collect(Collectors.toList());
            Filter filter = Filter.equal("model_id", model_id);
            // Every entity built on the model is collected, since each holds its own copies of the
            // property's tags and variables.
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("id"), 10000000, 0, null);
            if (entityList == null || entityList.size() == 0) {
                return;
            }
            List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            deleteIoTags(rs, entityIds, customPropertyIds);
            deleteVariable(rs, entityIds, customPropertyIds);

        }
    }

    private void deleteIoTags(RecordSet rs, List<String> entityIds, List<String> customPropertyIds) {
        Filter tagFilter = Filter.in("EntityId", entityIds);
        tagFilter.and(Filter.in("CustomPropertyId", customPropertyIds));
        List<Map<String, Object>> iotagList = rs.getMeta().get("iiot_config_base_iotags").search(tagFilter, Arrays.asList("id"), 10000000, 0, null);
        if (iotagList == null || iotagList.size() == 0) {
            return;
        }
        List<String> iotagIds = iotagList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        // Io tags are removed only where both the entity and the custom property id match.
        rs.getMeta().get("iiot_config_base_iotags").browse(iotagIds).delete();

    }


    private void deleteVariable(RecordSet rs, List<String> entityIds, List<String> customPropertyIds) {
        Filter variableFilter = Filter.in("EntityId", entityIds);
        variableFilter.and(Filter.in("CustomPropertyId", customPropertyIds));
        List<Map<String, Object>> variableList = rs.getMeta().get("iiot_config_tag_variable").search(variableFilter, Arrays.asList("id"), 10000000, 0, null);
        if (variableList == null || variableList.size() == 0) {
            return;
        }
        List<String> variableIds = variableList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        // Variables are removed by the same entity and custom property match as the io tags.
        rs.getMeta().get("iiot_config_tag_variable").browse(variableIds).delete();
    }

}
