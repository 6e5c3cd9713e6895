/*
 * Extends deletion of thing-model properties so the IO tags and variables built from them are
 * removed too. delete reads model_id and custom_property_id of the rows being deleted, then runs
 * the parent delete. It then finds every entity of that model. deleteIoTags and deleteVariable
 * each remove rows whose EntityId is one of those entities and whose CustomPropertyId is one of
 * the deleted properties.
 */
package com.lanrilor.iiot.apps.config.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "物模型属性拓展", displayFormat = "{name}")
public class ThingPropertyExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyExt.class);

    /**
     * The deleted properties are read before the parent delete runs; cleanup errors are only logged, so the returned result
     * reflects the property delete alone.
     */
    public boolean delete(RecordSet rs) {
        List<String> properties = Arrays.asList("custom_property_id", "model_id", "name");

        // Rows are read before the delete so that every custom property id is still available.
        List<Map<String, Object>> valuesList = rs.search(Filter.in("id", rs.getIds()), properties, 10000000, 0, null);

        boolean result = (Boolean) rs.callSuper(ThingPropertyExt.class, "delete");//执行父类的删除

        try {
            String model_id = null;
            // model_id may come back as a related RecordSet or a plain value; only the first row's
            // model is looked up, and its entities are used for every deleted property.
            if (valuesList.get(0).get("model_id") instanceof RecordSet) {
                model_id = ((RecordSet) valuesList.get(0).get("model_id")).getId();
            } else {
                model_id = valuesList.get(0).get("model_id").toString();
            }
            // Any failure from here on, including an empty result list, is caught below, so the
            // parent delete is never undone.
            List<String> customPropertyIds = valuesList.stream().map(bean -> bean.get("custom_property_id").toString()).collect(Collectors.toList());

            Filter filter = Filter.equal("model_id", model_id);

            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, Arrays.asList("id"), 10000000, 0, null);

            // A model with no entities has nothing to clean up, so the parent result is returned
            // as is.
            if (entityList == null || entityList.size() == 0) {
                return result;
            }

            List<String> entityIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());

            deleteIoTags(rs, entityIds, customPropertyIds);

            deleteVariable(rs, entityIds, customPropertyIds);

        } catch (Exception e) {
            logger.error("工程配置 -> 删除模型属性时删除iotag测点数据失败", e);
        }

        return result;
    }

    /**
     * Both filters must match: a tag goes only if its entity belongs to the model and its
     * CustomPropertyId is one of the deleted properties, e.g. entities E1, E2 and property P3
     * remove tags (E1,P3) and (E2,P3) but not (E1,P4).
     */
    private void deleteIoTags(RecordSet rs, List<String> entityIds, List<String> customPropertyIds) {
        Filter tagFilter = Filter.in("EntityId", entityIds);

        tagFilter.and(Filter.in("CustomPropertyId", customPropertyIds));

        //查找关联的iotag测点数据
        List<Map<String, Object>> iotagList = rs.getMeta().get("iiot_config_base_iotags").search(tagFilter, Arrays.asList("id"), 10000000, 0, null);

        if (iotagList == null || iotagList.size() == 0) {
            return;
        }

        List<String> iotagIds = iotagList.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());

        rs.getMeta().get("iiot_config_base_iotags").browse(iotagIds).delete();
    }

    /**
     * Applies the same two-filter match as deleteIoTags, to variable rows.
     */
    private void deleteVariable(RecordSet rs, List<String> entityIds, List<String> customPropertyIds) {
        Filter variableFilter = Filter.in("EntityId", entityIds);

        variableFilter.and(Filter.in("CustomPropertyId", customPropertyIds));

        List<Map<String, Object>> variableList = rs.getMeta().get("iiot_config_tag_variable").search(variableFilter, Arrays.asList("id"), 10000000, 0, null);

        if (variableList == null || variableList.size() == 0) {
            return;
        }

        List<String> variableIds = variableList.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());

        rs.getMeta().get("iiot_config_tag_variable").browse(variableIds).delete();
    }
}
