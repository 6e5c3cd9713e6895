/*
 * Loads the enabled thing-model records and their property records, sorts them so the built-in
 * models come first, and registers each one in the engine as an in-memory abstract model with its
 * own properties. While registering a model, any property whose serial number is missing or zero
 * gets one, and the new numbers are written back to iiot_thing_property. The model's properties
 * are then cached in CacheManager: serial numbers, the storage-mode-4 sets, quote chains and
 * nonlinear scripts. A parent must already be registered when its child is, because the child
 * looks the parent up by id. The other methods use the same three-step registration to re-register
 * an edited model while keeping its existing properties and services, add a user-program script as
 * a service, remove models along with their serial-number cache entries, and read back the
 * property attributes of registered models.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.container.AppContainer;
import com.lanrilor.snest.engine.container.EngineContainer;
import com.lanrilor.snest.engine.container.builders.MetaModelBuilderFactory;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.model.ServiceMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物模型在当前引擎启动时，模型注入的实际实现类
 */
@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
public class ThingModelForRegister extends Model {

    /**
     * Used only for info and warn lines; the error paths below write through KeyLogUtils instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingModelForRegister.class);

    /**
     * 物模型注入引擎
     *
     * @param rs
     * @return
     */
    public Integer initModelsById(RecordSet rs, String modelId) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Only records with is_enable "1" are loaded; a non-blank modelId narrows this to that
        // single record by and-ing an id filter.
        Filter modelFilter = Filter.equal("is_enable", "1");
        if (StringUtils.isNotBlank(modelId)){
            modelFilter.and(Filter.equal("id", modelId));
        }
        // Asks for every column, with a limit of 100000000 so that in practice every matching row
        // comes back; the explicit sort below sets the registration order.
        List<Map<String, Object>> models = rs.search(modelFilter,
                Collections.singletonList("*"), 100000000, null, "id");
        // With no modelId this empty filter matches the properties of every model, enabled or not;
        // with a modelId only that model's properties are fetched.
        Filter propertyFilter = new Filter();
        if (StringUtils.isNotBlank(modelId)){
            propertyFilter = Filter.equal("model_id", modelId);
        }
        // The property query goes through the model's search_original service, and its untyped
        // result is cast to a list of row maps.
        List<Map<String, Object>> properties = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original", propertyFilter,
                Collections.singletonList("*"), 100000000, null, null);
        // This check comes after both queries, so the property search has already run even when no
        // model matched; 0 means nothing was registered.
        if (CollectionUtils.isEmpty(models)) {
            return 0;
        }
        // Any exception raised while sorting or registering, including the missing-parent
        // AppException, is logged and replaced by a new AppException that carries only the
        // original exception's text.
        try {
            // Always sorts the built-in models thing_model, device_model, smdc_model and
            // factory_model ahead of the rest, so a parent can be looked up when its child
            // registers. Among themselves they keep the order listed here, and the rest sort by
            // id.
            List<String> builtInIds = Arrays.asList("thing_model", "device_model", "smdc_model", "factory_model");
            // Traces: ("smdc_model","device_model") gives ranks 2 and 1 and returns positive;
            // ("device_model","abc") returns -1 from the checks below; ("abc","factory_model")
            // returns 1; ("b","a") falls through to the string compare.
            models.sort((map1,map2) -> {
                String model_id1 = MapUtils.getString(map1, "id");
                String model_id2 = MapUtils.getString(map2, "id");
                int rank1 = builtInIds.indexOf(model_id1);
                int rank2 = builtInIds.indexOf(model_id2);
                if (rank1 >= 0 && rank2 >= 0) {
                    return Integer.compare(rank1, rank2);
                }

                // These checks are reached only when at most one of the two ids is built-in,
                // because the both-built-in case has already returned, so whichever side is
                // built-in sorts first.
                if ("thing_model".equals(model_id1)) {
                    return -1;
                }
                if ("device_model".equals(model_id1)) {
                    return -1;
                }
                if ("smdc_model".equals(model_id1)) {
                    return -1;
                }
                if ("factory_model".equals(model_id1)) {
                    return -1;
                }

                if ("thing_model".equals(model_id2)) {
                    return 1;
                }
                if ("device_model".equals(model_id2)) {
                    return 1;
                }
                if ("smdc_model".equals(model_id2)) {
                    return 1;
                }
                if ("factory_model".equals(model_id2)) {
                    return 1;
                }

                // When neither id is built-in, plain String order applies, so "m10" sorts before
                // "m2".
                return model_id1.compareTo(model_id2);
            });
            // Models register one at a time in sorted order. If one fails, the rest are skipped,
            // and models already registered in this run stay in the engine.
            for (Map<String, Object> model : models) {
                String model_id = MapUtils.getString(model, "id");
                // Each model's properties are picked out of the single property list by an equals
                // on model_id. A model_id stored as a non-String value would therefore match
                // nothing. Each pass scans the whole list.
                List<Map<String, Object>> current_properties = properties.stream()
                        .filter(p -> model_id.equals(p.get("model_id"))).collect(Collectors.toList());
                registerSingleModelToEngine(rs, model, current_properties);
            }
            // The count is the number of models that were registered, not the number of
            // properties.
            return models.size();
        } catch (Exception ex) {
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "物模型初始化失败：" + ex);
            throw new AppException("物模型初始化失败：" + ex);
        }
    }

    /**
     * Turns one model record and its own property records into engine metadata, filling in missing
     * serial numbers first. It then registers the model and its properties, and fills the
     * property, storage and quote caches from the parent's property attributes plus the model's
     * own.
     */
    private void registerSingleModelToEngine(RecordSet rs, Map<String, Object> modelValues,
                                             List<Map<String, Object>> propertyValuesList) {
        String model_id = MapUtils.getString(modelValues, "id");
        // The model meta is built from the raw record here; its attrs are overwritten with the
        // same map later, after serial numbers have been settled.
        ModelMeta modelMeta = DataUtil2.transMap2ModelMeta(modelValues);
        // 处理自定义模型的父模型信息
        String parents = MapUtils.getString(modelValues, "parents");
        List<Map<String, Object>> allProperties = new ArrayList<>();
        ModelMeta parent_model = null;
        // parents holds a single parent id. The parent must already be registered in the engine,
        // which is why initModelsById sorts the built-in models ahead of the rest.
        if (StringUtils.isNotBlank(parents)) {
            parent_model = ModelUtil.getModelById(rs, parents);
            if (parent_model == null) {
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG,
                        String.format("模型【%s】的父模型【%s】信息未正常加载，请检查数据源", model_id, parents));
                throw new AppException(String.format("模型【%s】的父模型【%s】信息未正常加载，请检查数据源", model_id, parents));
            }
            // The child refers to its parent by the parent's engine name, not its id. The parent's
            // property attributes seed allProperties, so the caches below also cover inherited
            // properties under this model's id.
            String parent_name = parent_model.getName();
            modelMeta.setParents(Collections.singletonList(parent_name));
            // 属性
            allProperties = parent_model.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        }
        // 校验序列号
        List<Integer> serialNumbers = propertyValuesList.stream()
                .map(p -> MapUtils.getInteger(p, "serial_number"))
                .collect(Collectors.toList());
        // This list keeps only the values that are neither null nor 0, so comparing sizes shows
        // whether any property lacks a usable number.
        List<Integer> distinctSerialNumbers = serialNumbers.stream().filter(p -> p != null && p != 0).collect(Collectors.toList());
        // Enters when any number is null or 0, or when numbers repeat. [3, null, 5] gives sizes 3
        // and 2; [4, 4] gives equal sizes but one distinct value. An empty property list enters
        // neither case and skips numbering.
        if (serialNumbers.size() != distinctSerialNumbers.size() || (serialNumbers.size() !=
                serialNumbers.stream().distinct().count())) {
            // 初始化序列号
            /**
             * 处理流程:
             * 1. 获取当前模型下属性表中的序列号
             * 2. 若存在父模型, 则需获取父模型的最大属性序列号
             * 3. 初始化最大序列号, 确保其值一定存在
             * 4. 补充当前模型下属性序列号, 且ThingModel、DeviceModel、SmdcModel模型下属性序列号必须存在(需指定)
             */
            Integer currentMaxSerialNumber = null;
            // The highest usable number already used by this model is the starting point for
            // generated numbers.
            if (distinctSerialNumbers.size() > 0) {
                currentMaxSerialNumber = Collections.max(distinctSerialNumbers);
            }
            // The parent's highest number is taken over its registered properties, ignoring only
            // nulls, and the larger of the two maxima wins. For example, an own maximum of 12 and
            // a parent maximum of 10040 give 10040.
            if (parent_model != null) {
                Optional<Integer> maxSerialNumber = parent_model.getProperties().stream()
                        .map(p -> MapUtils.getInteger(p.getAttrs(), "serial_number"))
                        .filter(Objects::nonNull)
                        .max(Integer::compare);
                Integer parentMaxSerialNumber = null;
                if (maxSerialNumber.isPresent()) {
                    parentMaxSerialNumber = maxSerialNumber.get();
                }
                if (currentMaxSerialNumber != null && parentMaxSerialNumber != null) {
                    currentMaxSerialNumber = Math.max(currentMaxSerialNumber, parentMaxSerialNumber);
                } else if (parentMaxSerialNumber != null) {
                    currentMaxSerialNumber = parentMaxSerialNumber;
                }
            }
            // With no numbers anywhere, counting starts from 10000, so the first generated number
            // is 10001.
            if (currentMaxSerialNumber == null) {
                currentMaxSerialNumber = 10000;
            }

            // Each update row holds only id and serial_number, so the batch update below touches
            // no other columns.
            List<Map<String, Object>> updatePropertyValuesList = new ArrayList<>();

            // Only properties whose number is null or 0 are changed; properties that already have
            // a non-zero number keep it, even when the block was entered because numbers repeat.
            for (Map<String, Object> propertyValues : propertyValuesList) {
                if (propertyValues.get("serial_number") != null && MapUtils.getInteger(propertyValues, "serial_number") != 0) {
                    continue;
                }
                // 初始化序列号为当前属性
                // 物模型属性序列号指定
                if ("thing_model".equals(model_id)) {
                    if ("sie_last_report_time".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 100);
                        // The number is also set on the record itself, so the PropertyMeta and the
                        // caches built below see it. The separate anonymous HashMap row carries
                        // the same value to the database.
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 100);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_first_report_time".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 101);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 101);
                            put("id", propertyValues.get("id"));
                        }});
                    }
                    // 设备模型属性序列号指定
                } else if ("device_model".equals(model_id)) {
                    if ("sie_online".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 1);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 1);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_location".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 2);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 2);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_workStatus".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 3);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 3);
                            put("id", propertyValues.get("id"));
                        }});
                    }
                    // 采集设备模型属性序列号指定
                } else if ("smdc_model".equals(model_id)) {
                    if ("sie_online".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 1);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 1);
                            put("id", propertyValues.get("id"));
                        }});
                        updatePropertyValuesList.add(propertyValues);
                    } else if ("sie_location".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 2);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 2);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_Now".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 3);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 3);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_RunningTime".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 4);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 4);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_WorkState".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 5);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 5);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_StartTime".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 6);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 6);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_GatewayStartTime".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 7);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 7);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_ProjectName".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 8);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 8);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_OSVersion".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 9);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 9);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_AuthorizationStatus".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 10);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 10);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_MachineName".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 11);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 11);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_SN".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 12);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 12);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_IOCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 13);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 13);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_TagCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 14);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 14);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_AlarmCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 15);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 15);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_MaxDeviceCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 16);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 16);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_MaxTagCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 17);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 17);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_MaxUserCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 18);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 18);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_Interval".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 19);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 19);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_ExpiryTime".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 20);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 20);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_IsRddcConnected".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 21);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 21);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_DatabaseStatus".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 22);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 22);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_MachineType".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 23);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 23);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_ServiceMemory".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 24);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 24);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_GatewayMemory".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 25);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 25);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_GatewayAvailMemory".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 26);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 26);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_GatewayMemoryRate".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 27);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 27);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_GatewayDiskInfo".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 28);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 28);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_DeviceCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 29);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 29);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_DeviceRunCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 30);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 30);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_DeviceStandbyCount".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 31);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 31);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_CPULoad".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 32);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 32);
                            put("id", propertyValues.get("id"));
                        }});
                    } else if ("sie_ReportMode".equals(propertyValues.get("custom_property_id"))) {
                        propertyValues.put("serial_number", 33);
                        updatePropertyValuesList.add(new HashMap<String, Object>() {{
                            put("serial_number", 33);
                            put("id", propertyValues.get("id"));
                        }});
                    }
                    // 其他模型属性序列号递增
                } else {
                    // Every model not named above, factory_model included, counts up from the
                    // computed maximum. From 10000, two unnumbered properties get 10001 and 10002
                    // in list order.
                    propertyValues.put("serial_number", ++currentMaxSerialNumber);
                    // The anonymous map's initializer cannot read the changing counter, so the
                    // value is first copied into an effectively final local.
                    Integer finalCurrentMaxSerialNumber = currentMaxSerialNumber;

                    updatePropertyValuesList.add(new HashMap<String, Object>(){{
                        put("serial_number", finalCurrentMaxSerialNumber);
                        put("id", propertyValues.get("id"));
                    }});
                }
            }
            // Writing the numbers back means the next start finds them already set and skips this
            // block for these properties. Nothing is written when only unlisted properties of the
            // three built-in models lacked numbers.
            if (!updatePropertyValuesList.isEmpty()) {
                logger.info("建模服务-->正在初始化模型{}的属性序号", model_id);
                rs.getMeta().get("iiot_thing_property").batchUpdate(updatePropertyValuesList);
            }
        }
        // 设置基本数据到模型中, 此步在属性设置之前
        modelMeta.setAttrs(modelValues);
        // The model is registered as a Memory-type, abstract model, the same settings
        // registerModelToEngine and updateModelToEngine use.
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);
        // 添加基本模型和模型到内存容器
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        // The same ModelMeta is handed to all three registries in this order. The model must be
        // registered before its properties are added through registerBaseMetaBatch.
        rs.getMeta().registerBaseMeta(modelMeta);
        rs.getMeta().registerMemoryModel(modelMeta);
        rs.getMeta().registerMemoryBaseMeta(modelMeta);

        // Only the model's own property records become PropertyMeta entries here; inherited
        // properties are already registered on the parent. Each property points back to this model
        // and uses its id as the parent path.
        List<BaseMeta> baseMetaList = new ArrayList<>();
        for (Map<String, Object> propertyValues : propertyValuesList) {
            PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(propertyValues);
            propertyMeta.setAttrs(propertyValues);
            propertyMeta.setModel(modelMeta);
            propertyMeta.setParentPath(modelMeta.getId());
            baseMetaList.add(propertyMeta);
        }
        // 注册属性
        registerBaseMetaBatch(baseMetaList);

        // 初始化属性与编号缓存
        allProperties.addAll(propertyValuesList);
        // Inherited attribute maps come first in allProperties, then the model's own records,
        // which by now carry any newly assigned serial numbers.
        for (Map<String, Object> propertyValues : allProperties) {
            String serialNumber = MapUtils.getString(propertyValues, "serial_number");
            String pid = MapUtils.getString(propertyValues, "custom_property_id");
            // The serial-number cache is keyed by this model's id even for inherited properties,
            // so a child answers for its parent's property ids as well.
            CacheManager.PropertyCache.putProperty(model_id, pid, serialNumber);

            String status = MapUtils.getString(propertyValues, "status");
            // 初始化四类存储策略模型属性Map
            String data_save_mode = MapUtils.getString(propertyValues, "data_save_mode");
            // Only properties in storage mode "4" with status "1" are collected. They go into a
            // concurrent sorted set keyed by the model's original id, which is created the first
            // time such a property is seen.
            if ("4".equals(data_save_mode) && "1".equals(status)) {
                CacheManager.StoreConfig_Four.computeIfAbsent(
                        DataUtil2.transFinalId2OriginalId(model_id), p -> new ConcurrentSkipListSet<>())
                        .add(pid);
            }

            // 是否非线性
            String is_linear_relationship = MapUtils.getString(propertyValues, "is_linear_relationship");
            String property_source = MapUtils.getString(propertyValues, "property_source");
            String script = MapUtils.getString(propertyValues, "linear_relationship_exp");
            String trigger_mode = MapUtils.getString(propertyValues, "trigger_mode");
            // 初始化引用缓存
            List<String> quoteChain = PropertyUtil.getOrderedProperties(allProperties, pid,
                    MapUtils.getString(propertyValues, "name"));
            if (CollectionUtils.isNotEmpty(quoteChain)) {
                CacheManager.QuoteCache.putTwo(modelMeta.getName(), pid, quoteChain);
            }
            // A script is cached only when all four conditions hold: the property is nonlinear,
            // its source is not "3", the script is non-blank and its status is "1".
            if ("nonlinear".equals(is_linear_relationship) &&
                    !"3".equals(property_source) &&
                    StringUtils.isNotBlank(script) &&
                    "1".equals(status)) {
                // 非线性缓存
                CacheManager.QuoteCache.putScript(modelMeta.getName(), pid, script);
                // A null trigger_mode is treated as empty. Modes other than "1" and "3" cache
                // only the script.
                switch (StringUtils.defaultString(trigger_mode)) {
                    // Trigger mode "1" only marks the property in the one-level cache; no
                    // dependency list is stored.
                    case "1":
                        CacheManager.QuoteCache.putOne(modelMeta.getName(), pid);
                        break;
                    // Trigger mode "3" reads the variable names in the script and turns them into
                    // the engine names of the model's registered properties whose name attribute
                    // matches. The dependency set is stored only when at least one match is found.
                    case "3":
                        // 依赖属性
                        Set<String> names = PropertyUtil.getVariables(script);
                        Set<String> pids = modelMeta.getProperties().stream()
                                .filter(p -> names.contains(p.getAttrAsStr("name")))
                                .map(BaseMeta::getName)
                                .collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(pids))
                            CacheManager.QuoteCache.putThree(modelMeta.getName(), pid, pids);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * 物模型注入引擎
     *
     * @param rs
     * @return
     */
    public Integer initModels(RecordSet rs) {
        // 调用initModelsById得到
        return initModelsById(rs, null);
    }

    /**
     * 注册模型，适用于模型更新时
     *
     * @param rs
     */
    public void registerModelToEngine(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Re-registers edited model records without touching properties or caches. Each record is
        // copied first, so the registered meta does not share the caller's map.
        for (Map<String, Object> values : valuesList) {
            Map<String, Object> temp = new HashMap<>(values);
            // 父模型
            String parent_name = Objects.requireNonNull(ModelUtil.getModelById(rs, MapUtils.getString(values, "parents"))).getName();
            ModelMeta modelMeta = DataUtil2.transMap2ModelMeta(temp);
            modelMeta.setParents(Collections.singletonList(parent_name));
            modelMeta.setAttrs(temp);
            modelMeta.setType(ModelTypeEnum.Memory);
            modelMeta.setIsAbstract(Bool.True);

            // Registration follows the same App-argument-then-three-registries order as
            // registerSingleModelToEngine.
            rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
            rs.getMeta().registerBaseMeta(modelMeta);
            rs.getMeta().registerMemoryModel(modelMeta);
            rs.getMeta().registerMemoryBaseMeta(modelMeta);
        }
    }

    /**
     * 注册用户编程服务-实际实现内容
     *
     * @param rs
     * @param model_id
     * @param program_id
     */
    public void registerServiceToEngine(RecordSet rs, String model_id, String program_id, String order_name) {

        // 既定操作顺序名称为服务名称
        String serviceName = order_name;

        // 模型元数据
        ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);

        // 服务脚本为编程中的脚本
        // 找到脚本内容
        List<Map<String, Object>> programMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program")
                .search(Filter.equal("id", program_id),
                        Arrays.asList("content"), 1, 0, "");
        // When the program id matches no row, a warning is logged and the model is left without
        // the service.
        if (Objects.isNull(programMapList) || programMapList.isEmpty()) {
            logger.warn("模型服务同步-->未找到用户编程相关信息，ID：" + program_id);
            return;
        }
        // Only the first row's content is used, and it becomes the service script as-is.
        String script = (String) programMapList.get(0).get("content");

        //脚本服务
        ServiceMeta serviceMeta = new ServiceMeta();
        // The service id combines the app name, the model's engine name and the service name; for
        // a model named m1 and order_name start it reads <app>.m1.start@Service:master.
        serviceMeta.setId(String.format("%s.%s.%s@Service:master", ThingConstant.CURRENT_APP_NAME,
                modelMeta.getName(), serviceName));
        serviceMeta.setName(serviceName);
        serviceMeta.setDisplayName(serviceName);
        // The service is linked to the registered model meta and added to it in memory only;
        // nothing is stored, and the model is not re-registered afterwards.
        serviceMeta.setModel(modelMeta);
        serviceMeta.setScript(Bool.True);
        serviceMeta.setScript(script);

        // 设置服务
        modelMeta.addService(serviceMeta);
    }

    /**
     * 更新模型变更的元数据, 仅更新模型的基本属性,
     * 保留原有的属性定义和服务信息
     *
     * @param rs
     * @param values
     */
    public void updateModelToEngine(RecordSet rs, Map<String, Object> values) {
        // A copy of the record is used to build the meta, while the caller's map itself becomes
        // the attrs a few lines below.
        ModelMeta modelMeta = DataUtil2.transMap2ModelMeta(new HashMap<>(values));
        // 父模型
        if (values.containsKey("parents")) {
            String parent_name = Objects.requireNonNull(ModelUtil.getModelById(rs, MapUtils.getString(values, "parents"))).getName();
            modelMeta.setParents(Collections.singletonList(parent_name));
        } else {
            // Without a parents key, the parents of the currently registered model are kept, so
            // that model must exist.
            modelMeta.setParents(Objects.requireNonNull(ModelUtil.getModelById(rs, MapUtils.getString(values, "id"))).getParents());
        }
        modelMeta.setAttrs(values);
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);

        // 复原原本的服务和属性
        ModelMeta originModel = ModelUtil.getOriginalModelById(rs, MapUtils.getString(values, "id"));
        // The rebuilt meta takes over the original model's services, properties, removed services,
        // display property and sons, so only the model's own attributes change.
        modelMeta.setServices(originModel.getServicesMap());
        modelMeta.setProperties(originModel.getPropertiesMap());
        modelMeta.setRemoveServices(originModel.getRemoveServices());
        modelMeta.setDisplayPropertyName(originModel.getDisplayPropertyName());
        modelMeta.setSons(originModel.getSons());

        // The refreshed meta replaces the old one through the same three register calls used at
        // startup.
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(modelMeta);
        rs.getMeta().registerMemoryModel(modelMeta);
        rs.getMeta().registerMemoryBaseMeta(modelMeta);

        // 更新关联关系
        List<Map<String, Object>> allProperties = modelMeta.getProperties().stream()
                .map(BaseMeta::getAttrs).collect(Collectors.toList());
        // Reference data is recomputed from the attributes of the properties carried over, by
        // calling the property model's computeReferences service.
        rs.getMeta().get("iiot_thing_property").call("computeReferences", modelMeta, allProperties);
    }

    /**
     * 引擎模型注册
     *
     * @param baseMetas
     */
    public void registerBaseMetaBatch(List<BaseMeta> baseMetas) {
        // A null list is a no-op; an empty list produces no groups and registers nothing.
        if (null == baseMetas)
            return;
        // The dynamic container's meta map is updated in place, keyed by meta id.
        Map<String, BaseMeta> metas = EngineContainer.getDynamicContainer().getMetas();
        // Only PropertyMeta entries whose model has an id are kept, grouped by that model id, so
        // one call can register properties for several models.
        Map<String, List<BaseMeta>> groupedPropertyMetaList = baseMetas
                .stream()
                .filter(baseMeta -> baseMeta instanceof PropertyMeta)
                .filter(baseMeta-> ((PropertyMeta) baseMeta).getModel().getId() != null)
                .collect(Collectors.groupingBy(baseMeta -> ((PropertyMeta) baseMeta).getModel().getId()));
        for (Map.Entry<String, List<BaseMeta>> entry : groupedPropertyMetaList.entrySet()) {
            if (entry.getValue().isEmpty())
                continue;
            // The model is taken from the first property in the group; every property in a group
            // shares the same model id.
            ModelMeta modelMeta = ((PropertyMeta) (entry.getValue().get(0))).getModel();// 获取属性元对应的模型
            metas.put(modelMeta.getId(), modelMeta);// 新增到容器中
            List<BaseMeta> propertyMetaList = entry.getValue();// 获取该模型下的所有属性元

            propertyMetaList.forEach(p -> {

                PropertyMeta propertyMeta = (PropertyMeta) p;

                // Each property is attached to its model and also stored under its own id in the
                // container map.
                modelMeta.addProperty(propertyMeta);
                metas.put(propertyMeta.getId(), propertyMeta);
            });

            // The model is built into the dynamic container once per group, after all its
            // properties have been attached.
            MetaModelBuilderFactory.getMetaModelBuilder(modelMeta.getType()).buildAdd(modelMeta, EngineContainer.getDynamicContainer());
        }
    }

    /**
     * 物模型删除时，联动删除引擎，与注入引擎操作相对应
     *
     * @param rs
     * @param modelIds 模型ID集合
     */
    public void removeModelFromEngine(RecordSet rs, Set<String> modelIds) {
        // For each id, the serial-number cache entries of every registered property of that model
        // are removed, then the model meta is removed under its final id. The storage and quote
        // caches are not touched here.
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        for (String modelId : modelIds) {
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            assert modelMeta != null;
            Collection<PropertyMeta> properties = modelMeta.getProperties();
            for (PropertyMeta property : properties) {
                // Removal is keyed by model id and serial number, the reverse of the put made
                // during registration.
                String serialNumber = property.getAttrAsStr("serial_number");
                CacheManager.PropertyCache.removeProperty(modelId, serialNumber);
            }
            // Removal uses the engine-side id produced by transOriginalId2FinalId, not the record
            // id passed in.
            rs.getMeta().removeBaseMeta(DataUtil2.transOriginalId2FinalId(modelId));
        }
    }

    /**
     * 获取所选模型所有属性
     *
     * @param rs
     * @return
     */
    @SDK.MethodService(description = "获取已注入引擎的模型属性信息")
    public List<Map<String, Object>> getModelProperties(RecordSet rs, String modelId) {
        // Returns the attribute maps of the model's registered properties, which after
        // registration are the stored property records themselves.
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        assert modelMeta != null;
        return modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
    }

    @SDK.MethodService(name = "getAllModelData", description = "获取全部模型的缓存", auth = "getAllModelData")
    public Object getAllModelData(RecordSet rs, List<String> modelIds) {
        List<Map> result = new ArrayList<>();
        Map<String, ModelMeta> models = new HashMap<>();
        // With no ids, every model in the current app's "<app>.master" container is read;
        // otherwise each id is looked up and ids that are not registered are skipped.
        if(modelIds == null|| modelIds.size()==0){
            models = ((AppContainer) EngineContainer.getBaseAppGroupContainer().getAppContainerMap().get(ThingConstant.CURRENT_APP_NAME + ".master"))
                    .getModels();
        } else {
            for(String modelId:modelIds) {
                ModelMeta modelMeta = ModelUtil.getModelById(rs,modelId);
                if(modelMeta !=null){
                    models.put( modelMeta.getId(),modelMeta );
                }
            }
            // The call fails only when none of the given ids is registered; a partial match
            // returns just the models that were found.
            if(models.size() == 0){
                throw new AppException("找不到模型数据:id："+modelIds);
            }
        }

        for(Map.Entry<String, ModelMeta> entry: models.entrySet()){
            // Only models whose key starts with "iiot_thing." are included, so the result can be
            // empty even when models were found.
            if(entry.getKey().startsWith("iiot_thing.")) {
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("id", entry.getKey());
                ModelMeta modelMeta = entry.getValue();
                resultItem.put("name", modelMeta.getName());
                resultItem.put("parents", modelMeta.getParents());
                List<Map> propertyMapList = new ArrayList<>();
                Collection<PropertyMeta> properties = modelMeta.getProperties();
                if ((properties != null) && (!properties.isEmpty())) {
                    for (PropertyMeta propertyMeta : properties) {
                        propertyMapList.add(propertyMeta.getAttrs());
                    }
                } else {
                    resultItem.put("properties", propertyMapList);
                }
                // Every included model gets a properties list, which is empty when the model has
                // no properties.
                resultItem.put("properties", propertyMapList);
                result.add(resultItem);
            }
        }
        // The result is a list of maps holding id, name, parents and properties.
        return result;
    }

}
