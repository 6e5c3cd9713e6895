/*
 * Applies model-sync queue messages of the form "flag|id,id" to the engine: new models are
 * registered, deleted models removed, and an edited model is re-registered along with the changes
 * to its properties. analysisMessageFlag checks the format and returns the flag; add, delete and
 * update each split the message again and take their ids from the second segment. add and update
 * set useDisplayForModel to false on the shared meta before searching, so they read raw rows from
 * iiot_thing_model and hand them to its engine calls. update also compares the engine's property
 * metas with the stored property rows, splits them into added, deleted and changed sets, and
 * handles each through iiot_thing_property calls.
 */
package com.lanrilor.iiot.apps.thing.model.deployment;

import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物模型服务-模型同步
 */
@SDK.Model(name = "iiot_model_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "物模型同步模型")
public class ModelAsync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ModelAsync.class);

    /**
     * 解析队列消息，只解析头
     *
     * @param message
     * @return 消息头，格式错误时为 null
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // The pipe is escaped because split takes a regex. "add|a,b" gives ["add", "a,b"].
        // Trailing empty strings are dropped, so "add|" gives length 1 and is rejected below.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "设备服务-->模型同步消息格式错误：" + message);
            return null;
        }
        // Only the flag is returned; the handler chosen for it parses the ids from the same
        // message.
        return arrays[0];
    }


    /**
     * 模型新建/复制
     *
     * @param rs
     * @param message 标志|id,id
     */
    public void add(RecordSet rs, String message) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");

        String[] arrays = message.split("\\|");
        // arrays[1] is read without a length check, so a message with no '|' throws
        // ArrayIndexOutOfBoundsException here, where analysisMessageFlag would return null.
        String modelIdStr = arrays[1];
        // StringUtils.split drops empty tokens, so "a,,b" gives [a, b]; an empty segment gives an
        // empty array and the method returns.
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        //检查模型
        Set<String> notExistModelIds = new HashSet<>();
        // Only ids that ModelUtil.getModelById cannot resolve are kept, and the set collapses
        // duplicate ids, so the models already in the engine are never registered again.
        for (String id : ids) {
            ModelMeta modelMeta = ModelUtil.getModelById(rs, id);
            //如果模型不存在
            if (modelMeta == null) {
                notExistModelIds.add(id);
            }
        }

        logger.info("设备服务-->模型同步：准备注入的模型：{}", notExistModelIds);
        //模型已存在，不需要重复注入
        if (CollectionUtils.isEmpty(notExistModelIds)) {
            logger.info("设备服务-->模型同步：引擎已存在该模型，不需要重复注入");
            KeyLogUtils.warn(logRs, "设备服务-->模型同步：引擎已存在该模型，不需要重复注入：" + notExistModelIds);
            return;
        }

        //使用原始值
        rs.getMeta().addArgument("useDisplayForModel", false);
        // One search fetches every missing model by id, with a row limit of 100000000 and ordered
        // by id descending.
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_thing_model").search(
                Filter.in("id", notExistModelIds),
                Arrays.asList(
                        "name",
                        "description",
                        "parents",
                        "model_type",
                        "category",
                        "manufactor",
                        "model_number",
                        "firmware_version",
                        "hardware_version",
                        "labels",
                        "offline_monitor",
                        "report_time_unit",
                        "report_time_config",
                        "valid_work_time_hour",
                        "is_auto_register",
                        "use_id_for_certification",
                        "certification",
                        "auth_key"
                ),
                100000000,
                null,
                "id desc"
        );

        // None of the missing ids has a stored row; the Buss data access is still closed before
        // returning.
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("设备服务-->模型同步：模型注入失败，找不到模型信息");
            KeyLogUtils.error(logRs, "设备服务-->模型同步：模型注入失败，找不到模型信息：" + notExistModelIds);
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            return;
        }

        // All rows go to the engine in one call.
        rs.getMeta().get("iiot_thing_model").call("registerModelToEngine", valuesList);
        // Closes the Buss data access bound to this meta once injection is done. The early returns
        // before the search skip this step.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        logger.info("设备服务-->模型同步：模型注入已完成");
    }

    /**
     * 删除模型
     *
     * @param rs
     * @param message 标志|id,id
     */
    public void delete(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Unlike add, no existence check is done and no data access is closed; duplicate ids are
        // collapsed by the HashSet.
        rs.getMeta().get("iiot_thing_model").call("removeModelFromEngine", new HashSet<>(Arrays.asList(ids)));
        logger.info("设备服务-->模型同步：模型删除已完成：{}", (Object) ids);
    }

    /**
     * 编辑模型
     *
     * @param rs
     * @param message 标志|id
     */
    @SuppressWarnings("unchecked")
    public void update(RecordSet rs, String message) {
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        String[] arrays = message.split("\\|");
        String modelIdStr = arrays[1];
        String[] ids = StringUtils.split(modelIdStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Only the first id is used, so "m1,m2" updates m1 alone.
        String id = ids[0];

        // The engine's original meta for the model is the "before" side of the property
        // comparison. When it is missing, the method returns before the data access is closed.
        ModelMeta modelMeta = ModelUtil.getOriginalModelById(rs, id);
        if (modelMeta == null) {
            logger.error("设备服务-->模型同步：找不到模型：{}", id);
            KeyLogUtils.error(logRs, "设备服务-->模型同步：找不到模型：" + id);
            return;
        }

        //原始数据中的属性
        List<PropertyMeta> propertyMetas = new ArrayList<>(modelMeta.getProperties());
        RecordSet propertyModel = rs.getMeta().get("iiot_thing_property");

        //使用原始值
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Stored property rows for the model are the "after" side. property_source is listed twice
        // in the field list.
        List<Map<String, Object>> propertyValuesList = (List<Map<String, Object>>) propertyModel.call("search_original", Filter.equal("model_id", id),
                Arrays.asList(
                        "property_source",
                        "custom_property_id",
                        "model_id",
                        "name",
                        "description",
                        "data_type",
                        "default_value",
                        "data_save_mode",
                        "cycle_save_second",
                        "decimal_digits",
                        "min_value",
                        "max_value",
                        "status",
                        "length",

                        "is_linear_relationship",
                        "linear_relationship_exp",
                        "multi_power",
                        "offset",
                        "read_write_conf",
                        "property_source",
                        "trigger_mode",
                        "trigger_second",
                        "constant",
                        "value_map",
                        "unit",
                        "labels",
                        "sampling_scheme",
                        "passthrough_entity_id",
                        "passthrough_property_id",
                        "serial_number"
                ),
                100000000,
                null, null
        );

        //新增的属性
        List<Map<String, Object>> addProperties = propertyValuesList.stream().filter(p -> !propertyMetas.stream().map(q -> q.getAttrAsStr("id")).collect(Collectors.toList()).contains(DataUtil2.transOriginalId2FinalId(MapUtils.getString(p, "id")))).collect(Collectors.toList());
        // addProperties (above) holds the stored rows whose id, converted with
        // transOriginalId2FinalId, is not among the engine property ids; the inner stream rebuilds
        // that id list for each row. They are then keyed by custom_property_id.
        List<String> addPropertyIds = addProperties.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList());
        logger.info("设备服务-->模型同步：新增的属性：{}", addPropertyIds);

        List<String> oldPropertyIds = propertyMetas.stream().map(p -> p.getAttrAsStr("id")).collect(Collectors.toList());
        List<String> oldPropertyIds1 = propertyMetas.stream().map(p -> p.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
        logger.info("设备服务-->模型同步：更新前的属性：{}-{}", oldPropertyIds, oldPropertyIds1);

        // Stored ids are converted to the engine's final form so they can be compared with
        // oldPropertyIds.
        List<String> newPropertyIds = propertyValuesList.stream().map(p -> DataUtil2.transOriginalId2FinalId(MapUtils.getString(p, "id"))).collect(Collectors.toList());
        List<String> newPropertyIds1 = propertyValuesList.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList());
        logger.info("设备服务-->模型同步：更新后的属性：{}-{}", newPropertyIds, newPropertyIds1);

        //删除的属性
        List<String> delPropertyIds = oldPropertyIds.stream().filter(p -> !newPropertyIds.contains(p)).collect(Collectors.toList());
        // delPropertyIds (above) holds the engine ids missing from the stored rows; they are
        // mapped here to their custom ids, which removeTagValue and the logs use.
        List<String> delPropertyIds1 = propertyMetas.stream().filter(p -> delPropertyIds.contains(p.getAttrAsStr("id"))).map(p -> p.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
        logger.info("设备服务-->模型同步：删除的属性：{}", delPropertyIds1);

        //更新的属性
        List<Map<String, Object>> updateProperties = new ArrayList<>();
        for (Map<String, Object> propertyValues : propertyValuesList) {
            String cid = MapUtils.getString(propertyValues, "custom_property_id");
            String pid = DataUtil2.transOriginalId2FinalId(MapUtils.getString(propertyValues, "id"));
            // A row is compared only if its custom id is not in the added set and its final id is
            // not in the deleted set.
            if (!addPropertyIds.contains(cid) && !delPropertyIds.contains(pid)) {
                // The engine meta is matched by final id; a row with no match is logged and
                // skipped.
                PropertyMeta propertyMeta = propertyMetas.stream().filter(p -> p.getAttrAsStr("id").equals(pid)).findFirst().orElse(null);
                if (propertyMeta == null) {
                    logger.warn("设备服务-->模型同步：找不到模型{}的属性{}-{}", id, pid, cid);
                    KeyLogUtils.warn(logRs, "设备服务-->模型同步：找不到模型" + id + "的属性" + pid + "-" + cid);
                    continue;
                }

                // Every engine attribute is compared with the row's value under the same key. An
                // attribute the search did not return reads as null in the row, so a non-null
                // engine value for it also counts as a change.
                for (Map.Entry<String, Object> attr : propertyMeta.getAttrs().entrySet()) {
                    String key = attr.getKey();
                    Object value = attr.getValue();
                    // On the first difference, for example unit "kg" in the engine and "g" in the
                    // row, the old custom id and save mode are stored in the row. The break then
                    // adds the row only once.
                    if (!Objects.equals(value, propertyValues.get(key))) {
                        propertyValues.put("oldCustomPropertyId", propertyMeta.getAttr("custom_property_id"));
                        propertyValues.put("oldDataSaveMode", propertyMeta.getAttr("data_save_mode"));
                        updateProperties.add(propertyValues);
                        break;
                    }
                }
            }
        }
        logger.info("设备服务-->模型同步：修改的属性：{}", updateProperties);

        // The model row is read again so the model itself can be re-registered before its
        // properties are changed.
        List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_thing_model").search(
                Filter.equal("id", id),
                Arrays.asList(
                        "name",
                        "description",
                        "parents",
                        "model_type",
                        "category",
                        "manufactor",
                        "model_number",
                        "firmware_version",
                        "hardware_version",
                        "labels",
                        "offline_monitor",
                        "report_time_unit",
                        "report_time_config",
                        "valid_work_time_hour",
                        "is_auto_register",
                        "use_id_for_certification",
                        "certification",
                        "auth_key"
                ),
                100000000,
                null,
                null
        );

        // If the model row is missing, only an error is logged, and property sync still goes
        // ahead.
        if (CollectionUtils.isNotEmpty(valuesList)) {
            //重新注入模型
            rs.getMeta().get("iiot_thing_model").call("updateModelToEngine", valuesList.get(0));
            logger.info("设备服务-->模型同步：模型注入已完成");
        } else {
            logger.error("设备服务-->模型同步：找不到模型信息 {}", id);
            KeyLogUtils.error(logRs, "设备服务-->模型同步：找不到模型信息：" + id);
        }

        logger.info("设备服务-->模型同步：准备注入的属性：{}", addPropertyIds);
        // Added properties are numbered on the model first, then registered with the engine, then
        // given initial tag values.
        if (CollectionUtils.isNotEmpty(addProperties)) {
            rs.getMeta().get("iiot_thing_model").call("numberProperties", modelMeta.getName(), addProperties);
            propertyModel.call("registerPropertyToEngine", modelMeta, addProperties);

            //注入点位值
            propertyModel.call("initTagValue", modelMeta.getName(), addProperties);

            KeyLogUtils.info(logRs, "设备服务-->模型同步：注入的属性：" + addPropertyIds);
        }

        logger.info("设备服务-->模型同步：准备删除的属性：{}", delPropertyIds1);
        if (CollectionUtils.isNotEmpty(delPropertyIds)) {
            // The wrapper passes the String[] as a single argument; with an Object... parameter, a
            // bare String[] would be spread into separate arguments. Tag removal then uses the
            // model id and the custom ids, not the engine ids.
            propertyModel.call("removePropertyFromEngine", new Object[]{delPropertyIds.toArray(new String[0])});

            //删除点位注册
            propertyModel.call("removeTagValue", id, delPropertyIds1);

            KeyLogUtils.info(logRs, "设备服务-->模型同步：删除的属性：" + delPropertyIds1);
        }

        logger.info("设备服务-->模型同步：准备更新的属性：{}", updateProperties.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList()));
        if (CollectionUtils.isNotEmpty(updateProperties)) {
            for (Map<String, Object> updateProperty : updateProperties) {
                // The stored old values are read and then removed before the row is sent to
                // updatePropertyToEngine, so those helper keys never reach the engine.
                // updateTagValue gets them separately to move the tag from its old custom id and
                // save mode.
                Object oldCustomPropertyId = updateProperty.get("oldCustomPropertyId");
                Object oldDataSaveMode = updateProperty.get("oldDataSaveMode");
                updateProperty.remove("oldCustomPropertyId");
                updateProperty.remove("oldDataSaveMode");
                propertyModel.call("updatePropertyToEngine", modelMeta, updateProperty);

                //更新点位注册
                propertyModel.call("updateTagValue", modelMeta.getName(), oldCustomPropertyId, oldDataSaveMode, updateProperty);

                // The whole list of updated custom ids is logged on each pass of the loop, not
                // just the current one.
                KeyLogUtils.info(logRs, "设备服务-->模型同步：更新的属性：" + updateProperties.stream().map(p -> MapUtils.getString(p, "custom_property_id")).collect(Collectors.toList()));
            }
        }

        // Reached on every path after the model meta is found, including the one where the model
        // row is missing.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
