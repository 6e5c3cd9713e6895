/*
 * Applies pipe-delimited messages to the engine, where the first segment is a flag and the rest
 * are arguments, by calling the iiot_thing_model and iiot_thing_property models through the record
 * set's meta. add registers one service and delete removes a set of models. update compares one
 * model's stored property rows with the properties the engine already holds, splits them into
 * added, removed and changed groups, and pushes each group to the engine. It sets an argument on
 * the shared meta and, when it runs to the end, closes the Buss data access for that meta.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 设备服务异步下发模型
 *
 **/
@SDK.Model(name = "iiot_modelservice_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data
        , displayName = "物模型服务同步模型")
public class ModelServiceAsync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ModelServiceAsync.class);

    /**
     * Returns the flag segment only when there are at least two segments. For "A|m1" it returns
     * "A". For "A|" it returns null, because String.split drops trailing empty strings and leaves
     * one element.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }


    /**
     * 将服务注册到引擎
     *
     * @param rs
     * @param message 标识|模型ID|程序ID|指令名
     */
    public void add(RecordSet rs, String message) {
        // The message must have at least four segments (flag, model id, program id, order name).
        // With fewer, the index reads below throw ArrayIndexOutOfBoundsException.
        String[] arrays = message.split("\\|");
        String model_id = arrays[1];
        String program_id = arrays[2];
        String order_name = arrays[3];
        rs.getMeta().get("iiot_thing_model").call("registerServiceToEngine", model_id, program_id, order_name);
    }

    /**
     * 从引擎中移除模型
     *
     * @param rs
     * @param message 标识|模型ID（逗号分隔）
     */
    public void delete(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        // StringUtils.split skips empty tokens and returns null for null input, so "a,,b" gives
        // [a, b], and "" or null give nothing to remove. ArrayUtils.isEmpty treats both the null
        // and the empty array as empty.
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // The HashSet removes duplicates, so "m1,m1" asks the engine to remove m1 once.
        rs.getMeta().get("iiot_thing_model").call("removeModelFromEngine", new HashSet<>(Arrays.asList(ids)));
        logger.info("设备服务-->模型同步：模型删除已完成：{}", (Object) ids);
    }

    /**
     * 将模型及其属性的变更同步到引擎
     *
     * @param rs
     * @param message 标识|模型ID（逗号分隔，只处理第一个）
     */
    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Only the first id is synced; any further comma-separated ids are ignored.
        String id = ids[0];
        ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, id);
        if (modelMeta == null) {
            logger.error("设备服务-->模型同步：找不到模型 {}", id);
            return;
        }
        // Holds the properties the engine currently has for the model, taken from the model meta.
        // It is the "before" side of the comparison.
        List<PropertyMeta> propertyMetas = new ArrayList<>(modelMeta.getProperties());
        RecordSet propertyModel = rs.getMeta().get("iiot_thing_property");
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Reads the stored property rows for this model, the "after" side. The limit of 100000000
        // reads effectively all rows, and each returned map is later changed in place to carry old
        // values.
        List<Map<String, Object>> propertyValuesList = (List<Map<String, Object>>) propertyModel.call(
                "search_original",

                        Filter.equal("model_id", id),
                        Arrays.asList("property_source", "custom_property_id", "model_id", "name", "description", "data_type"
                                , "default_value", "data_save_mode", "cycle_save_second"
                                , "decimal_digits", "min_value", "max_value"
                                , "status", "length", "is_linear_relationship", "linear_relationship_exp", "multi_power", "offset", "read_write_conf", "property_source", "trigger_mode", "trigger_second"
                                , "constant", "value_map", "unit", "labels", "sampling_scheme", "passthrough_entity_id", "passthrough_property_id"),
                        100000000,
                        null, null);
        // Added properties are stored rows whose id, after transOriginalId2FinalId, matches no
        // engine property id. Any id mapping change must be applied in the same way in the lookups
        // further down.
        List<Map<String, Object>> addProperties = propertyValuesList.stream().filter(p -> !propertyMetas.stream().map(q -> q.getAttrAsStr("id")).collect(Collectors.toList())
                .contains(DataUtil2.transOriginalId2FinalId(MapUtils.getString(p, "id")))).collect(Collectors.toList());
        List<String> addPropertyIds = addProperties.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList());
        logger.info("设备服务-->模型同步：新增的属性：{}", addPropertyIds);
        List<String> oldPropertyIds = propertyMetas.stream().map(p -> p.getAttrAsStr("id")).collect(Collectors.toList());
        List<String> oldPropertyIds1 = propertyMetas.stream().map(p -> p.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
        logger.info("设备服务-->模型同步：更新前的属性：{}-{}", oldPropertyIds, oldPropertyIds1);
        // Stored ids are mapped through transOriginalId2FinalId before they are compared with
        // engine ids; the added-set check above uses the same mapping.
        List<String> newPropertyIds = propertyValuesList.stream().map(p -> DataUtil2.transOriginalId2FinalId(MapUtils.getString(p, "id"))).collect(Collectors.toList());
        List<String> newPropertyIds1 = propertyValuesList.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList());
        logger.info("设备服务-->模型同步：更新后的属性：{}-{}", newPropertyIds, newPropertyIds1);
        // Removed properties are engine ids that no stored row maps to. Example: engine {p1,p2},
        // stored {p1,p3} gives removed {p2} and added {p3}.
        List<String> delPropertyIds = oldPropertyIds.stream().filter(p -> !newPropertyIds.contains(p)).collect(Collectors.toList());
        // Translates the removed engine ids into their custom_property_id values, which
        // removeTagValue expects.
        List<String> delPropertyIds1 = propertyMetas.stream().filter(p -> delPropertyIds.contains(p.getAttrAsStr("id"))).map(p -> p.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
        logger.info("设备服务-->模型同步：删除的属性：{}", delPropertyIds1);
        List<Map<String, Object>> updateProperties = new ArrayList<>();
        for (Map<String, Object> propertyValues : propertyValuesList) {
            String cid = MapUtils.getString(propertyValues, "custom_property_id");
            String pid = DataUtil2.transOriginalId2FinalId(MapUtils.getString(propertyValues, "id"));
            // Rows with no engine counterpart are exactly the added rows from above, so each added
            // property also logs this warning and is skipped here.
            PropertyMeta propertyMeta = propertyMetas.stream().filter(p -> p.getAttrAsStr("id").equals(pid)).findFirst().orElse(null);
            if (propertyMeta == null) {
                logger.warn("设备服务-->模型同步：找不到模型{}的属性{}", id, cid);
                continue;
            }
            if (addPropertyIds.contains(cid) || delPropertyIds.contains(id)) {
                continue;
            }
            // A row counts as changed at the first engine attribute whose value is not
            // Objects.equals to the row value under the same key. Values of different types, such
            // as Integer 2 and Long 2, differ. An engine attribute missing from the row compares
            // against null.
            for (Map.Entry<String, Object> attr : propertyMeta.getAttrs().entrySet()) {
                String key = attr.getKey();
                Object value = attr.getValue();
                if (!Objects.equals(value, propertyValues.get(key))) {
                    // Stores the engine's previous custom id and save mode in the row map itself,
                    // so updateTagValue can find the old tag later.
                    propertyValues.put("oldCustomPropertyId", propertyMeta.getAttr("custom_property_id"));
                    propertyValues.put("oldDataSaveMode", propertyMeta.getAttr("data_save_mode"));
                    updateProperties.add(propertyValues);
                    break;
                }
            }
        }
        logger.info("设备服务-->模型同步：修改的属性：{}", updateProperties);
        // 模型信息
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_thing_model").search(
                Filter.equal("id", id),
                Arrays.asList("name", "description", "parents", "model_type", "category",
                        "manufactor", "model_number", "firmware_version", "hardware_version",
                        "labels", "offline_monitor", "report_time_unit", "report_time_config", "valid_work_time_hour"
                        , "is_auto_register", "use_id_for_certification", "certification", "auth_key"),
                100000000,
                null,
                null
        );
        // The model's own fields are pushed before any property changes. If the model row is
        // missing, only the error is logged and the property sync still goes ahead.
        if (CollectionUtils.isNotEmpty(valuesList)) {
            rs.getMeta().get("iiot_thing_model").call("updateModelToEngine", valuesList.get(0));
            logger.info("设备服务-->模型同步：模型注入已完成");
        } else {
            logger.error("设备服务-->模型同步：找不到模型信息 {}", id);
        }

        logger.info("设备服务-->模型同步：准备注入的属性：{}", addPropertyIds);
        if (CollectionUtils.isNotEmpty(addProperties)) {
            // Properties are registered in the engine before their tag values are initialised
            // under the model name.
            propertyModel.call("registerPropertyToEngine", modelMeta, addProperties);
            propertyModel.call("initTagValue", modelMeta.getName(), addProperties);
        }
        logger.info("设备服务-->模型同步：准备删除的属性：{}", delPropertyIds1);
        if (CollectionUtils.isNotEmpty(delPropertyIds)) {
            // The String[] is wrapped in an Object[] so that the varargs call receives the whole
            // id array as one argument instead of spreading it into separate arguments.
            propertyModel.call("removePropertyFromEngine", new Object[]{delPropertyIds.toArray(new String[0])});
            propertyModel.call("removeTagValue", id, delPropertyIds1);
        }
        logger.info("设备服务-->模型同步：准备更新的属性：{}", updateProperties.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList()));
        if (CollectionUtils.isNotEmpty(updateProperties)) {
            for (Map<String, Object> updateProperty : updateProperties) {
                Object oldCustomPropertyId = updateProperty.get("oldCustomPropertyId");
                Object oldDataSaveMode = updateProperty.get("oldDataSaveMode");
                // The temporary old-value keys are removed before the row is sent, so they do not
                // reach updatePropertyToEngine as property fields. Their values are kept in locals
                // for updateTagValue.
                updateProperty.remove("oldCustomPropertyId");
                updateProperty.remove("oldDataSaveMode");
                propertyModel.call("updatePropertyToEngine", modelMeta, updateProperty);
                propertyModel.call("updateTagValue", modelMeta.getName(), oldCustomPropertyId, oldDataSaveMode, updateProperty);
            }
        }
        // Runs only when update reaches its end; the early returns above exit before it.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }

}
