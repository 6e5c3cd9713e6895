/*
 * Stores user scripts with a queue number, a priority, an enabled flag and a source, and provides
 * the services that a script editor and the aggregation pipeline call. Create, update and delete
 * first run the framework's super implementation. Create and update then re-initialise the
 * affected queue through iiot_program_queue. All three then publish an "add", "update" or "delete"
 * message with the record ids on one Redis channel to signal queue data changes. The editor's
 * quick-add panel is a tree of maps with id, label, path and children keys, built from entities
 * with their properties and orders, operators, control statements, functions and model services.
 * Scripts run either for online debugging, after mock parameters are converted to their property
 * data types, or by record id through iiot_program_script_processor. Two aggregation helpers fill
 * in missing entity/property rows for a time window: one produces a row per property, the other a
 * row per entity.
 */
package com.lanrilor.iiot.apps.program.model.main;

import com.lanrilor.iiot.apps.program.common.DateUtil;
import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.ModelUtil;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.iiot.apps.program.common.dto.ProgramFunction;
import com.lanrilor.iiot.apps.program.common.enums.EntityOrderFunctionEnum;
import com.lanrilor.iiot.apps.program.common.enums.EntityPropertyFunctionEnum;
import com.lanrilor.iiot.apps.program.common.enums.EntityTagFunctionEnum;
import com.lanrilor.iiot.apps.program.common.quickAdd.ControllerEnums;
import com.lanrilor.iiot.apps.program.common.quickAdd.FunctionEnums;
import com.lanrilor.iiot.apps.program.common.quickAdd.ModelServiceEnums;
import com.lanrilor.iiot.apps.program.common.quickAdd.OperatorEnums;
import com.lanrilor.iiot.apps.program.model.sysFunc.MathFunc;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description:用户编程
 **/
@SDK.Model(name = "iiot_program_user_program", type = SDK.Model.ModelType.Buss, displayName = "用户编程", displayFormat = "{name}",isAutoLog = Bool.True)
public class UserProgram extends Model {

    private static final Logger logger = LoggerFactory.getLogger(UserProgram.class);

    /**
     * Script name: required, at most 128 characters, and checked against the "english_chinese"
     * validation type.
     */
    static Property name = Property.String().displayName("脚本名称").length(128).isRequired().validationType("english_chinese").tooltips("请输入名称");
    /**
     * Script text. execute does not read it from this record; it reads content from the cache
     * model. getParamsByScript extracts #name# placeholders from it.
     */
    static Property content = Property.Text().displayName("脚本内容").isRequired().tooltips("请输入脚本内容");

    /**
     * Queue number from 0 to 10, default 0. create and update pass it to initQueueByNumber on
     * iiot_program_queue.
     */
    static Property queue = Property.Integer().displayName("队列").defaultValue(0).maxValue(10);

    /**
     * Priority from 0 to 10, default 0. No method in this class reads it.
     */
    static Property priority = Property.Integer().displayName("优先级").defaultValue(0).maxValue(10);

    static Property describe = Property.String().displayName("描述").length(500);

    /**
     * Enabled flag: "1" means enabled and "0" means disabled, default "1". startUsing and
     * stopUsing toggle it, and getParams only finds programs whose flag is "1".
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired()
            .values(new HashMap<String, String>() {
                {
                    put("1", "启用");
                    put("0", "停用");
                }
            })
            .defaultValue("1");
    /**
     * Origin of the program, one of eight keys. update strips this key from incoming values, so it
     * can only be set at creation.
     */
    static Property source = Property.Enum().displayName("来源")
            .values(new HashMap<String, String>() {
                {
                    put("user_program", "用户编程");
                    put("edge_project", "工程协同");
                    put("thing_property", "物模型属性");
                    put("alarm", "报警");
                    put("dataservice", "转发");
                    put("flow", "连接流");
                    put("order", "指令");
                    put("aggregation", "聚合");
                }
            });

    /**
     * Creates the records through the super implementation, then handles queues and notification
     * for the new rows.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet createResult = (RecordSet) rs.callSuper(UserProgram.class, "create", valuesList);
        // Commit and flush write the new rows before the queue initialisation and the Redis
        // notice, so anything reacting to the published ids can find them.
        createResult.getMeta().commit();
        createResult.getMeta().flush();


        // Each input map must carry a non-null queue value, because it is read with toString. The
        // queue is initialised once per created row, so two rows on queue 3 cause two calls for 3.
        for (Map<String, Object> valueItem : valuesList) {
            Integer queue = Integer.valueOf(valueItem.get("queue").toString());
            rs.getMeta().get("iiot_program_queue").call("initQueueByNumber", queue);
        }

        // 发送redis消息，通知队列数据变更
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The message is the operation plus the comma-joined created ids. For example, ids a1 and
        // a2 give "add|a1,a2". The ids are taken from the create result.
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:userprogram", message);
        return createResult;
    }

    /**
     * Sets is_enable to "1" on every record in rs through update, so the update path also
     * publishes a Redis message. Always returns true.
     */
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "1");
        rs.call("update", valueMap);
        return true;
    }

    /**
     * Mirror of startUsing: writes "0" through update, which triggers the same queue and Redis
     * handling. Always returns true.
     */
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "0");
        rs.call("update", valueMap);
        return true;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Source cannot change after creation: the key is removed from the caller's map before the
        // super update sees it.
        if (!Objects.isNull(values) && values.containsKey("source")) {
            values.remove("source");
        }
        RecordSet updateResult = (RecordSet) rs.callSuper(UserProgram.class, "update", values);
        updateResult.getMeta().commit();
        updateResult.getMeta().flush();

        // Only the queue number present in the new values is re-initialised; the previous queue of
        // the record is not touched.
        if (values.containsKey("queue")) {
            Integer queue = Integer.valueOf(values.get("queue").toString());
            rs.getMeta().get("iiot_program_queue").call("initQueueByNumber", queue);
        }

        // 发送redis消息，通知队列数据变更
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Ids come from rs, the records being updated, so the message lists exactly those rows,
        // for example "update|a1".
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:userprogram", message);
        return updateResult;
    }

    @Override
    public void delete(RecordSet rs) {
        // The binding check runs before the super delete, so a program still referenced by a rule
        // engine throws UserException and nothing is removed.
        this.checkRuleEngineBind(rs);
        rs.callSuper(UserProgram.class, "delete");

        // 发送redis消息，通知队列数据变更
        RecordSet redis = rs.getMeta().get("redis_utils");
        // rs still holds its ids after the super delete, so they can be joined into the
        // "delete|..." message.
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:userprogram", message);
    }


    /**
     * Runs a script once with mock parameters and always returns a map with success and msg keys,
     * instead of throwing on script errors.
     */
    @SDK.MethodService(description = "在线调试")
    public Object debugScript(RecordSet rs, String script, List<MockScriptParam> params) {
        // Converts each mock value in place to its property data type. This call sits outside the
        // try block, so a conversion failure propagates as UserException rather than being
        // returned as a failure map.
        transferParams(rs, params);
        Map result = new HashMap<>();
        try {
            // The script processor receives the script, the flag true, the converted params and
            // null. Any exception it throws is caught below and reported through msg.
            Object resultContent = rs.getMeta().get("iiot_program_script_processor")
                    .call("doExecScript", script, true, params, null);
            // The success message is the current time formatted to seconds, followed by the
            // success text and the returned content.
            String successMsg = DateUtil.formatDateSeconds(new Date()) + "执行成功，返回内容:" + resultContent;
            result.put("success", true);
            result.put("msg", successMsg);
        } catch (Exception e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
            logger.error("在线调试异常, 脚本:{}", script, e);
        }
        return result;
    }

    /**
     * Builds the entity branch of the quick-add tree. Each entity node has two children: a
     * property group and an order group. The properties argument is not used; the entity columns
     * are fixed.
     */
    @SDK.MethodService(description = "获取用户编程编辑里的物实体列表")
    public List<Map> searchEntity(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<String> entityProperties = new ArrayList<String>(Arrays.asList("id", "name", "mark", "model_id"));
        // A missing filter is replaced by an empty one. A supplied filter is mutated, because the
        // entity-type and enabled conditions are added to the caller's object.
        if (filter == null) {
            filter = new Filter();
        }
        // 排除类型为4的实体
        filter.and(Filter.notEqual("entity_type", "4"));
        // 启用的实体才显示
        filter.and(Filter.equal("is_enable", "1"));
        // Only entities whose entity_type is not "4" and whose is_enable is "1" are returned,
        // paged by the caller's limit, offset and order.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, entityProperties, limit, offset, order);
        if (entityList == null || entityList.size() == 0) {
            return new ArrayList<>();
        }

        List<Map> result = new ArrayList<>();
        for (Map<String, Object> entity : entityList) {
            // 类型
            String modelId = null;
            // model_id arrives either as a plain id string or as a map holding the id under
            // "value". Any other shape leaves modelId null.
            if (entity.get("model_id") instanceof String) {
                modelId = (String) entity.get("model_id");
            } else if (entity.get("model_id") instanceof Map) {
                modelId = (String) ((Map) entity.get("model_id")).get("value");
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            // Entities whose model cannot be resolved are left out of the tree entirely.
            if (modelMeta == null) {
                continue;
            }

            // 物实体
            Map programEntity = new HashMap<>();
            programEntity.put("id", entity.get("id"));
            programEntity.put("label", entity.get("name"));
            programEntity.put("path", "iiot.entity");
            String entityMark = (String) entity.get("mark");

            // 属性
            List<Map> programProperties = searchEntityProperty(rs, Filter.equal("entity_id", programEntity.get("id")), Arrays.asList("*"), 31, 0, null, entityMark);
            List<Map> propertyTypes = new ArrayList<>();
            Map property = new HashMap<>();
            // The group ids are suffixed to keep them distinct from the entity node. Entity e1
            // yields the groups "e1property" and "e1order", and each group lists at most 31 items
            // from offset 0.
            property.put("id", entity.get("id") + "property");
            property.put("label", "属性");
            property.put("path", "iiot.entity");
            property.put("children", programProperties);
            propertyTypes.add(property);

            // 指令
            List<Map> orderList = searchEntityOrders(rs, Filter.equal("entity_id", programEntity.get("id")), Arrays.asList("*"), 31, 0, null);
            Map<String, Object> orderTypes = new HashMap<>();
            orderTypes.put("id", entity.get("id") + "order");
            orderTypes.put("label", "指令");
            orderTypes.put("path", "iiot.entity.order");
            orderTypes.put("children", orderList);
            propertyTypes.add(orderTypes);

            // 设置物实体的子节点
            programEntity.put("children", propertyTypes);
            result.add(programEntity);
        }
        return result;
    }

    /**
     * Assembles the whole quick-add panel as top-level nodes whose index values set the order:
     * entities 1, operators 3, control statements 4, functions 5 and model services 6.
     */
    @SDK.MethodService(description = "快速添加列表")
    public List<Map> searchEasyList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map> result = new ArrayList<>();
        // 物实体树形数据
        List<Map> entityList = searchEntity(rs, filter, properties, limit, offset, order);
        Map programEntity = new HashMap<>();
        programEntity.put("id", "entity");
        programEntity.put("label", "物实体");
        programEntity.put("path", "");
        programEntity.put("children", entityList);
        programEntity.put("index", 1);
        result.add(programEntity);

        // 操作符
        List<Map> operatorList = OperatorEnums.getOperatorList();
        Map programOperator = new HashMap<>();
        programOperator.put("id", "sys_operator");
        programOperator.put("label", "操作符");
        programOperator.put("path", "");
        programOperator.put("children", operatorList);
        programOperator.put("index", 3);
        result.add(programOperator);

        // 控制语句
        List<Map> controllerList = ControllerEnums.getControllerList();
        Map programController = new HashMap<>();
        programController.put("id", "sys_controller");
        programController.put("label", "控制语句");
        programController.put("path", "");
        programController.put("children", controllerList);
        programController.put("index", 4);
        result.add(programController);

        // 函数
        Map programFunc = (Map) rs.call("getFunc");
        // getFunc is invoked through rs.call rather than as a direct method call, so it dispatches
        // through the record set's model.
        result.add(programFunc);

        // 模型服务调用
        Map modelService = getModelService(rs);
        result.add(modelService);
        return result;
    }

    @SDK.MethodService(description = "查询物实体属性列表")
    public List<Map> searchEntityProperty(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order, String entityMark) {
        // The filter must carry an entity_id parameter. Other conditions in it are ignored, and
        // the entity id is used to resolve the model.
        String entityId = (String) filter.getParameter("entity_id");
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return new ArrayList<>();
        }

        // searchEntity supplies the mark directly. When the mark is blank, it is looked up from
        // the entity, and a missing entity or blank mark yields an empty list.
        if (StringUtils.isBlank(entityMark)) {
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId), Arrays.asList("mark"), 1, 0, null);
            if (entityList == null || entityList.size() == 0) {
                return new ArrayList<>();
            }
            entityMark = (String) entityList.get(0).get("mark");
            if (StringUtils.isBlank(entityMark)) {
                return new ArrayList<>();
            }
        }

        List<Map> programProperties = new ArrayList<>();
        // The model's properties are copied and the first-report and last-report time properties
        // are dropped by custom_property_id, so they never appear as selectable properties.
        List<PropertyMeta> propertyMetas = new ArrayList<>(modelMeta.getProperties());
        // 排除首次上报时间和上次上报时间属性
        propertyMetas = propertyMetas.stream().filter(propertyMetaItem -> !"sie_first_report_time".equals(propertyMetaItem.getAttrAsStr("custom_property_id"))
                && !"sie_last_report_time".equals(propertyMetaItem.getAttrAsStr("custom_property_id"))
        ).collect(Collectors.toList());
        // Paging is done here over the filtered list, so offset and limit must be non-null. With
        // 40 properties, offset 0 and limit 31, the loop emits indices 0 to 30. An offset of 40 or
        // more returns an empty list.
        if (offset >= propertyMetas.size()) {
            return new ArrayList<>();
        }
        int count = 0;
        for (int i = offset; i < propertyMetas.size() && count < limit; i++, count++) {
            PropertyMeta propertyMetaItem = propertyMetas.get(i);
            Map programProperty = new HashMap<>();
            // The node id combines the entity id and the property meta id, for example "e1_p7", so
            // the same property under different entities stays unique.
            programProperty.put("id", entityId + "_" + propertyMetaItem.getAttrAsStr("id"));
            programProperty.put("label", propertyMetaItem.getAttrAsStr("name"));
            programProperty.put("path", "iiot.entity");
            String propertyName = propertyMetaItem.getAttrAsStr("name");
            String propertySource = propertyMetaItem.getAttrAsStr("property_source");

            // The children are the tag functions, which also depend on the property source,
            // followed by the property functions; both lists are built from the entity mark and
            // the property name.
            List<Map> entityFunctions = new ArrayList<>();
            // 获取之前版本的属性方法
            List<Map> tagFunctions = EntityTagFunctionEnum.getProgramFunctionList(entityMark, propertyName, propertySource);
            entityFunctions.addAll(tagFunctions);
            // 获取新的属性方法列表
            List<Map> propertyFunctions = EntityPropertyFunctionEnum.toProgramFunctionList(entityMark, propertyName);
            entityFunctions.addAll(propertyFunctions);

            programProperty.put("children", entityFunctions);
            programProperties.add(programProperty);
        }

        return programProperties;
    }

    @SDK.MethodService(description = "查询物实体指令列表")
    public List<Map> searchEntityOrders(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // As with properties, the filter is only read for entity_id. An entity whose model cannot
        // be resolved yields an empty list.
        String entityId = (String) filter.getParameter("entity_id");
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return new ArrayList<>();
        }

        List<Map> programOrders = new ArrayList<>();
        // Paging and ordering are delegated to getOrderList on iiot_thing_order, with null as the
        // first argument and the entity id as the second.
        List<Map<String, Object>> entityOrders = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_order").call("getOrderList", null, entityId, limit, offset, order);
        for (Map<String, Object> orderItem : entityOrders) {
            String orderId = (String) orderItem.get("id");

            Map programOrder = new HashMap<>();
            // Order node ids combine the entity and order ids, for example "e1_o3", and their
            // children come from EntityOrderFunctionEnum for that order and entity.
            programOrder.put("id", entityId + "_" + orderId);
            programOrder.put("label", orderItem.get("name"));
            programOrder.put("path", "iiot.entity.order");

            List<Map> orderFunctions = EntityOrderFunctionEnum.getProgramFunctionList(orderId, entityId);
            programOrder.put("children", orderFunctions);
            programOrders.add(programOrder);
        }

        return programOrders;
    }

    /**
     * Builds the "function" node (index 5): system functions at index 1, followed by whatever
     * getCommonFuncConfig returns.
     */
    public Map getFunc(RecordSet rs) {
        List<Map> functionList = new ArrayList<>();
        // 系统函数
        List<Map> sysFunctionList = FunctionEnums.getSysFunctionList();
        Map programSysFunc = new HashMap<>();
        programSysFunc.put("id", "systemFunction");
        programSysFunc.put("label", "系统函数");
        programSysFunc.put("currPath", "sys");
        programSysFunc.put("path", "iiot.sys");
        programSysFunc.put("children", sysFunctionList);
        programSysFunc.put("index", 1);
        functionList.add(programSysFunc);

        // 获取其他方法
        List<Map> commonFunctionList = (List<Map>) rs.call("getCommonFuncConfig");
        // getCommonFuncConfig is called through rs.call. A null or empty result adds nothing, and
        // the system function node remains.
        if (commonFunctionList != null && commonFunctionList.size() > 0) {
            functionList.addAll(commonFunctionList);
        }

        Map result = new HashMap<>();
        result.put("id", "function");
        result.put("label", "函数");
        result.put("path", "iiot");
        result.put("children", functionList);
        result.put("index", 5);
        return result;
    }

    /**
     * Builds the "model_service" node (index 6): a generic model-service call template at index 1
     * and the data-service entries at index 2.
     */
    public Map getModelService(RecordSet rs) {
        List<Map> functionList = new ArrayList<>();

        Map programModelCallFunc = new HashMap<>();
        programModelCallFunc.put("id", "model_call_service");
        programModelCallFunc.put("label", "模型服务调用");
        programModelCallFunc.put("currPath", "rs");
        // The path is a code template rather than a lookup path. The #...# placeholders stand for
        // the model name, the service name and the arguments, which the user fills in.
        programModelCallFunc.put("path", "iiot.rs.getMeta().get(\"#模型名称#\").call(\"#服务名称#\", #参数1#, #参数2#,..)");
        programModelCallFunc.put("describe", "模型服务调用，参数列表根据实际服务所需参数填写");
        programModelCallFunc.put("index", 1);
        functionList.add(programModelCallFunc);

        Map programDataServiceFunc = new HashMap<>();
        programDataServiceFunc.put("id", "dataservice");
        programDataServiceFunc.put("label", "数据服务");
        programDataServiceFunc.put("currPath", "dataservice");
        programDataServiceFunc.put("path", "iiot.dataservice");
        programDataServiceFunc.put("children", ModelServiceEnums.getDataServiceList());
        programDataServiceFunc.put("index", 2);
        functionList.add(programDataServiceFunc);

        Map result = new HashMap<>();
        result.put("id", "model_service");
        result.put("label", "模型服务");
        result.put("path", "iiot");
        result.put("children", functionList);
        result.put("index", 6);
        return result;
    }

    /**
     * Returns the date function group (index 2) and the numeric function group (index 3). getFunc
     * appends these after the system functions.
     */
    public List<Map> getCommonFuncConfig(RecordSet rs) {
        List<Map> result = new ArrayList<>();
        // 日期函数
        List<Map> dateFunctionList = FunctionEnums.getDateFunctionList();
        Map programDateFunc = new HashMap<>();
        programDateFunc.put("id", "dateFunction");
        programDateFunc.put("label", "日期函数");
        programDateFunc.put("currPath", "date");
        programDateFunc.put("path", "iiot.date");
        programDateFunc.put("children", dateFunctionList);
        programDateFunc.put("index", 2);
        result.add(programDateFunc);

        //数值处理函数
        List<Map> mathFunctionList = MathFunc.getConfigList();
        Map programMathFunc = new HashMap<>();
        programMathFunc.put("id", "mathFunction");
        programMathFunc.put("label", "数值处理函数");
        programMathFunc.put("currPath", "math");
        programMathFunc.put("path", "iiot.math");
        programMathFunc.put("children", mathFunctionList);
        programMathFunc.put("index", 3);
        result.add(programMathFunc);
        return result;
    }

    /**
     * 保存用户编程结果内容
     * @param rs
     * @param measurement 表名
     * @param tagKeys 字段中的哪些设置为tag
     * @param valueList 具体内容
     * @return
     */
    public String saveProgramResult(RecordSet rs, String measurement, List<String> tagKeys, List<Map<String, Object>> valueList) {
        // Splits each row into tags and fields and writes them to the default time-series store
        // under the given measurement.
        logger.debug("用户编程，保存用户编程结果, 表：{},tags:{}, 内容：{}", measurement, tagKeys, valueList);
        List<Map<String, String>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();
        // One timestamp is taken before the loop, so every row in a single call gets the same time
        // value.
        long time = (new Date()).getTime();

        for (Map<String, Object> valueItem : valueList) {
            Map<String, String> tagItem = new HashMap<>();
            // Each tag key is copied as a string only when present and non-null, but it is removed
            // from the row either way. The caller's maps are modified and end up holding only
            // field values plus time.
            for (String tagName : tagKeys) {
                if (valueItem.containsKey(tagName) && valueItem.get(tagName) != null) {
                    tagItem.put(tagName, valueItem.get(tagName).toString());
                }
                valueItem.remove(tagName);
            }
            valueItem.put("time", time);
            tagsList.add(tagItem);
            fieldsList.add(valueItem);
        }

        // The name of the default store model comes from time_series_store, and both storage calls
        // below go to that model.
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // The table is created on every save, with a fixed schema of time, create_time,
        // execute_times, program_content and result columns, and a rule_id tag.
        rs.getMeta().get(storeModelName).call("createTable", "", measurement, "(time TIMESTAMP, create_time BINARY(30),execute_times BIGINT,program_content BINARY(50000),result BINARY(5000)) TAGS (rule_id BINARY(100))");
        rs.getMeta().get(storeModelName).call("batchInsert", "", measurement, "", tagsList, fieldsList);
        // Always returns null, whatever the store calls return.
        return null;
    }

    /**
     * Runs exactly one program. An empty record set, a multi-record set or a null rs raises
     * UserException.
     */
    public Object execute(RecordSet rs, Map params)  {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("rs期望单一记录");
        }
        // The script text is read from iiot_program_user_program_cache by this record's id, not
        // from the content field of rs.
        String script = rs.getMeta().get("iiot_program_user_program_cache")
                .browse(rs.getId()).getStr("content");
        Object result;
        // Without params, execScriptNoParams is used; otherwise the map is handed to execScript
        // together with the script.
        if (Objects.isNull(params)) {
            result = rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", script);
        } else {
            result = rs.getMeta().get("iiot_program_script_processor").call("execScript", script, params);
        }
        return result;
    }

    /**
     * Looks up one enabled program by id and returns its placeholder names. An unknown or disabled
     * program yields an empty list.
     */
    public List<String> getParams(RecordSet rs, String id) {
        Filter filter = Filter.equal("is_enable", "1");
        filter.and(Filter.equal("id", id));
        List<Map<String, Object>> programList = rs.search(filter, Arrays.asList("content"), 1, 0, null);
        if (programList.size() == 0) {
            return new ArrayList<>();
        }

        String content = (String) programList.get(0).get("content");
        return this.getParamsByScript(rs, content);
    }

    public List<String> getParamsByScript(RecordSet rs, String content) {
        // Placeholders are names of letters, digits and underscores wrapped in #. For "v =
        // #temp_1# + #x# * #x#" the result is [temp_1, x, x], in order of appearance and with
        // duplicates kept.
        Pattern ptn = Pattern.compile("#[a-zA-Z0-9\\_]+#");
        Matcher matcher = ptn.matcher(content);
        List<String> result = new ArrayList<>();
        while (matcher.find()) {
            String param = matcher.group();
            // 去掉#
            param = param.replace("#", "");
            result.add(param);
        }
        return result;
    }

    /**
     * Refuses deletion of any program referenced by a rule engine. When the iiot_ruleengine model
     * is not available, no check is made.
     */
    public void checkRuleEngineBind(RecordSet rs) {
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        if (ruleEngineRs == null || ruleEngineRs.getModel() == null) {
            return;
        }
        String[] ids = rs.getIds();
        for (String id : ids) {
            // The id is wrapped in double quotes in the LIKE pattern, so the match is against the
            // id in its quoted form in either script column. The rule must also have main_program
            // equal to "2".
            Filter filter = Filter.like("condition_script", "\"" + id + "\"");
            filter.or(Filter.like("main_program_script", "\"" + id + "\""));
            // 限定主程序类型为2的规则引擎
            filter.and(Filter.equal("main_program", "2"));
            // One match is enough to refuse, so only a single rule name is fetched, and it is
            // quoted in the error message.
            List<Map<String, Object>> ruleEngineList = ruleEngineRs.search(filter, Arrays.asList("name"), 1, 0, null);
            // 查询该编程是否绑定了规则引擎
            if (ruleEngineList.size() > 0) {
                throw new UserException("删除失败，该用户编程已被规则引擎\"" + ruleEngineList.get(0).get("name") + "\"绑定");
            }
        }
    }

    /**
     * Builds a single getTagValue entry whose id is mark-getPropertyValue-customPropertyId and
     * whose path calls iiot.entity.getTagValue with the quoted mark and custom property id.
     */
    private List<ProgramFunction> getEntityPropertyFunction(String mark, String customPropertyId, String propertyName) {
        List<ProgramFunction> result = new ArrayList<>();
        ProgramFunction programFunction = new ProgramFunction();
        programFunction.id = mark + "-getPropertyValue-" + customPropertyId;
        programFunction.label = "getTagValue";
        programFunction.path = "iiot.entity.getTagValue(\"" + mark + "\",\"" + customPropertyId + "\")";
        result.add(programFunction);
        return result;
    }

    /**
     * Row-per-property completion for one aggregation window. It renames each row's
     * custom_property_id, adds a placeholder row for every requested entity/property pair that has
     * no data, and for the "state" function fills those placeholders with the last known value.
     */
    public List<Map<String, Object>> aggDataSequenceFunction(RecordSet rs, Map<String, Object> params) {
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) params.get("aggDataList");
        List<String> entityIds = (List<String>) params.get("entityIds");
        List<String> customPropertyIds = (List<String>) params.get("customPropertyIds");
        String aggRuleId = (String) params.get("aggregationRuleId");
        String aggregationModelId = (String) params.get("aggregationModelId");
        String function = (String) params.get("function");
        // startTime and endTime are unboxed when a state value is filled in, so they must be
        // present whenever that branch runs.
        Long startTime = (Long) params.get("aggStartTime");

        Long endTime = (Long) params.get("aggEndTime");
        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        // With no function name, the rows are returned untouched, or as a new empty list when none
        // were given.
        if (StringUtils.isBlank(function)) {
            return dataList;
        }

        // Records, per entity, which final property ids already have rows, so that the loop below
        // can tell which requested pairs are missing.
        Map<String, Set<String>> existEntityIdCustomPropertyIds = new HashMap<>();
        for (Map<String, Object> dataItem : dataList) {
            String finalCustomPropertyId = null;
            if (StringUtils.isNotBlank(aggRuleId)) {
                // Final ids are ruleId_property_function, or property_function without a rule.
                // Rule "r1", property "temp" and function "avg" give "r1_temp_avg".
                finalCustomPropertyId = aggRuleId + "_" + dataItem.get("custom_property_id") + "_" + function;
            } else {
                finalCustomPropertyId = dataItem.get("custom_property_id") + "_" + function;
            }
            dataItem.put("custom_property_id", finalCustomPropertyId);
            dataItem.put("start_time", startTime);
            dataItem.put("end_time", endTime);

            String entityId = dataItem.get("entity_id").toString();
            Set<String> existCustomPropertyIds = null;
            if (existEntityIdCustomPropertyIds.containsKey(entityId)) {
                existCustomPropertyIds = existEntityIdCustomPropertyIds.get(entityId);
            } else {
                existCustomPropertyIds = new HashSet<>();
            }
            existCustomPropertyIds.add(finalCustomPropertyId);
            existEntityIdCustomPropertyIds.put(entityId, existCustomPropertyIds);
        }

        Boolean isAggState = false;
        if ("state".equals(function)) {
            isAggState = true;
        }

        Map<String, Set<String>> stateEntityIdCustomPropertyIds = new HashMap<>();
        Set<String> stateEntityIds = new HashSet<>();
        Set<String> stateCustomPropertyIds = new HashSet<>();
        // Every requested entity is crossed with every requested property, so both lists must be
        // non-null. Two entities and three properties give six pairs to check.
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = null;
                if (StringUtils.isNotBlank(aggRuleId)) {
                    finalCustomPropertyId = aggRuleId + "_" + customPropertyId + "_" + function;
                } else {
                    finalCustomPropertyId = customPropertyId + "_" + function;
                }

                // 确认该物实体或属性是否存在数据
                Boolean existCustomPropertyId = true;
                if (!existEntityIdCustomPropertyIds.containsKey(entityId)) {
                    existCustomPropertyId = false;
                } else {
                    Set<String> existCustomPropertyIds = existEntityIdCustomPropertyIds.get(entityId);
                    if (!existCustomPropertyIds.contains(finalCustomPropertyId)) {
                        existCustomPropertyId = false;
                    }
                }

                if (!existCustomPropertyId) {
                    // stateEntityIdCustomPropertyIds keeps the raw property ids that are missing
                    // for each entity. This is needed later because the two flat sets below lose
                    // the pairing.
                    Set<String> notExistCustomPropertyIds = null;
                    if (stateEntityIdCustomPropertyIds.containsKey(entityId)) {
                        notExistCustomPropertyIds = stateEntityIdCustomPropertyIds.get(entityId);
                    } else {
                        notExistCustomPropertyIds = new HashSet<>();
                    }
                    notExistCustomPropertyIds.add(customPropertyId);
                    stateEntityIdCustomPropertyIds.put(entityId, notExistCustomPropertyIds);

                    // Placeholder rows carry no value key; their time is the window start.
                    Map<String, Object> notExistData = new HashMap<>();
                    notExistData.put("entity_id", entityId);
                    notExistData.put("custom_property_id", finalCustomPropertyId);
                    notExistData.put("time", startTime);
                    notExistData.put("start_time", startTime);
                    notExistData.put("end_time", endTime);

                    // 聚合函数是state时，记录需要补充上一次数据的实体和属性
                    if ("state".equals(function)) {
                        stateEntityIds.add(entityId);
                        stateCustomPropertyIds.add(customPropertyId);
                    }

                    dataList.add(notExistData);
                }
            }
        }

        // 补充state函数的真实数据
        if (stateEntityIds.size() > 0) {
            // Last values come from real-time or stored data when there is no rule id, and from
            // agg_last on the aggregation model when a rule id is present.
            List<Map<String, Object>> lastData = null;
            if (StringUtils.isBlank(aggRuleId)) {
                // 查询最近一次的数据时间
                lastData = this.getStoreLastData(rs, new ArrayList<String>(stateEntityIds), new ArrayList<String>(stateCustomPropertyIds), startTime);
                // The query crosses all missing entities with all missing properties, so it can
                // return pairs that did have data. For example, if e1 lacks temp and e2 lacks hum,
                // then e1/hum is dropped here.
                lastData.removeIf(bean -> !stateEntityIdCustomPropertyIds.getOrDefault(bean.get("entity_id").toString(), new HashSet<>())
                        .contains(bean.get("custom_property_id").toString()));
            } else {
                //查询默认的存储模型
                String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
                // The history window for agg_last starts at the store's first time, or at 0 when
                // the store reports none, and ends at the aggregation start.
                Long startTimeByStoreModel = (Long) rs.getMeta().get(storeModel).call("getFirstTime");
                if (startTimeByStoreModel == null) {
                    startTimeByStoreModel = 0L;
                }
                lastData = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_system_func").call("agg_last", aggregationModelId,
                        new ArrayList<String>(stateEntityIds),
                        new ArrayList<String>(stateCustomPropertyIds),
                        startTimeByStoreModel,
                        startTime
                );
            }

            if (lastData != null && lastData.size() > 0) {
                for (Map<String, Object> lastStateData : lastData) {
                    String entityId = lastStateData.get("entity_id").toString();
                    String customPropertyId = lastStateData.get("custom_property_id").toString();
                    // Placeholders are matched on the property id plus "_state", and only the
                    // first matching row is updated.
                    String customPropertyIdState = customPropertyId + "_state";
                    Map<String, Object> dataItem = dataList.stream().filter(bean -> entityId.equals(bean.get("entity_id"))
                            && customPropertyIdState.equals(bean.get("custom_property_id"))
                    ).findFirst().orElse(null);
                    if (dataItem != null) {
                        dataItem.put("value", lastStateData.get("value"));
                        // Duration is the full window length. A start of 1000 and an end of 61000
                        // give 60000.
                        dataItem.put("duration", endTime - startTime);
                    }
                }
            }
        }

        return dataList;
    }

    /**
     * Returns the last value at or before startTime for each requested pair. It prefers real-time
     * data and falls back to the store's history only for pairs whose real-time time is later than
     * startTime.
     */
    private List<Map<String, Object>> getStoreLastData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime) {
        List<Map<String, Object>> searchRealData = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property")
                .call("searchRealData", entityIds, customPropertyIds);
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> entityIdsHistory = new ArrayList<>();
        List<String> customPropertyIdsHistory = new ArrayList<>();
        for (Map<String, Object> propertyData : searchRealData) {
            String entityId = propertyData.get("entity_id").toString();
            String customPropertyId = propertyData.get("custom_property_id").toString();
            Object value = propertyData.get("value");
            String timeStr = propertyData.get("time").toString();

            // The real-time time is a string and is converted to epoch milliseconds before the
            // comparison.
            Long timeByData = DateUtil.toTimeMillis(timeStr);

            // A real-time value at or before the window start is already the last value before the
            // window, so it is kept directly and no history lookup is needed for it.
            if (timeByData <= startTime) {
                result.add(propertyData);
                continue;
            }
            if (entityIdsHistory.indexOf(entityId) < 0) {
                entityIdsHistory.add(entityId);
            }
            if (customPropertyIdsHistory.indexOf(customPropertyId) < 0) {
                customPropertyIdsHistory.add(customPropertyId);
            }
        }

        // 有实时数据，但是时间不符合的，查询数据库取值
        if (entityIdsHistory.size() > 0) {
            //查询默认的存储模型
            String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            // The history range runs from the store's first time, or 0 when it is unknown, up to
            // startTime.
            Long startTimeByStoreModel = (Long) rs.getMeta().get(storeModel).call("getFirstTime");
            if (startTimeByStoreModel == null) {
                startTimeByStoreModel = 0L;
            }
            // As in the caller, the history query crosses the collected entity and property lists,
            // so it can return pairs that were never late.
            List<Map<String, Object>> lastData = (List<Map<String, Object>>) rs.getMeta().get(storeModel).call("last",
                    new ArrayList<String>(entityIdsHistory),
                    new ArrayList<String>(customPropertyIdsHistory),
                    startTimeByStoreModel,
                    startTime
            );

            for (Map<String, Object> lastDataItem : lastData) {
                String entityId = lastDataItem.get("entity_id").toString();
                String customPropertyId = lastDataItem.get("custom_property_id").toString();
                Map<String, Object> existItem = result.stream().filter(bean -> entityId.equals(bean.get("entity_id"))
                        && customPropertyId.equals(bean.get("custom_property_id"))).findFirst().orElse(null);
                // A pair already answered by real-time data keeps that entry; history only adds
                // pairs that are still missing.
                if (existItem == null) {
                    result.add(lastDataItem);
                }
            }
        }

        return result;
    }

    /**
     * Row-per-entity completion for one aggregation window. Each row's value moves into a column
     * named after the property and function, and entities without any row get an empty row.
     */
    public List<Map<String, Object>> aggDataStructFunction(RecordSet rs, Map<String, Object> aggDataParams) {
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) aggDataParams.get("aggDataList");
        List<String> entityIds = (List<String>) aggDataParams.get("entityIds");
        List<String> customPropertyIds = (List<String>) aggDataParams.get("customPropertyIds");

        String aggRuleId = (String) aggDataParams.get("aggregationRuleId");
        String function = (String) aggDataParams.get("function");
        Long startTime = (Long) aggDataParams.get("aggStartTime");
        Long endTime = (Long) aggDataParams.get("aggEndTime");

        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        if (StringUtils.isBlank(function)) {
            return dataList;
        }

        Set<String> existEntityIds = new HashSet<>();
        for (Map<String, Object> dataItem : dataList) {
            String tableFieldName = null;
            if (StringUtils.isBlank(aggRuleId)) {
                // custom_property_id is removed and becomes the column name. Property "temp" with
                // function "max" gives "temp_max", or "r1_temp_max" under rule r1.
                tableFieldName = dataItem.remove("custom_property_id") + "_" + function;
            } else {
                tableFieldName = aggRuleId + "_" + dataItem.remove("custom_property_id") + "_" + function;
            }
            // The value key is removed and stored under the new column. For example,
            // {entity_id:e1, custom_property_id:temp, value:5} becomes {entity_id:e1, temp_max:5,
            // start_time, end_time}. Rows for the same entity are not merged.
            dataItem.put(tableFieldName, dataItem.remove("value"));
            dataItem.put("start_time", startTime);
            dataItem.put("end_time", endTime);
            String entityId = dataItem.get("entity_id").toString();
            existEntityIds.add(entityId);
        }

        // An entity with no row gets one holding only entity_id, time set to the window start, and
        // the window bounds.
        for (String entityId : entityIds) {
            if (!existEntityIds.contains(entityId)) {
                Map<String, Object> newData = new HashMap<>();
                newData.put("entity_id", entityId);
                newData.put("time", startTime);
                newData.put("start_time", startTime);
                newData.put("end_time", endTime);
                dataList.add(newData);
            }
        }
        return dataList;
    }

    /**
     * 将参数的数据根据属性的数据类型转换
     *
     * @param rs
     * @param params
     */
    private void transferParams(RecordSet rs, List<MockScriptParam> params) {
        // Replaces each mock value in place with a value of the matching property's data type.
        // Parameters whose entity, model or property cannot be found are left unchanged.
        if (params == null || params.size() == 0) {
            return;
        }
        List<String> entityProperties = new ArrayList<String>(Arrays.asList("id", "name", "mark", "model_id"));
        // All entities are fetched in one query by mark, with the limit set to the number of
        // parameters, so repeated marks only shrink the page.
        List<String> entityMarks = params.stream().map(bean -> bean.entityMark).collect(Collectors.toList());
        Filter filter = Filter.in("mark", entityMarks);
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, entityProperties, entityMarks.size(), 0, null);
        if (entityList == null || entityList.size() == 0) {
            return;
        }

        for (MockScriptParam mockScriptParam : params) {
            String entityMark = mockScriptParam.entityMark;
            String customPropertyId = mockScriptParam.dataId;
            // dataType为1时，物标识查不到对应实体则跳过
            if ("1".equals(mockScriptParam.dataType)) {
                // For parameters with dataType "1", the mark must also resolve through
                // SysFunctionUtils.getEntityIdByMark; otherwise the parameter is skipped.
                String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
                if (StringUtils.isBlank(entityId)) {
                    continue;
                }
            }
            // The entity is matched by its mark from the batch query. Its model_id is resolved the
            // same way as in searchEntity.
            Map<String, Object> entityItem = entityList.stream().filter(bean -> bean.get("mark").equals(entityMark)).findFirst().orElse(null);
            if (entityItem == null) {
                continue;
            }
            String modelId = null;
            if (entityItem.get("model_id") instanceof String) {
                modelId = (String) entityItem.get("model_id");
            } else if (entityItem.get("model_id") instanceof Map) {
                modelId = (String) ((Map) entityItem.get("model_id")).get("value");
            }

            // 查询模型
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                continue;
            }
            List<PropertyMeta> propertyMetas = new ArrayList<>(modelMeta.getProperties());
            // The property is found by comparing its custom_property_id with the parameter's
            // dataId.
            PropertyMeta propertyMeta = propertyMetas.stream().filter(bean -> customPropertyId.equals(bean.getAttrAsStr("custom_property_id"))).findFirst().orElse(null);
            if (propertyMeta == null) {
                continue;
            }

            String dataTypeByProperty = propertyMeta.getAttrAsStr("data_type");
            Object valueAfterTransfer = null;
            // A null value is first replaced by an empty string, so the emptiness test and
            // toString below always have a value to work on.
            if (mockScriptParam.value == null) {
                mockScriptParam.value = "";
            }
            Boolean isEmptyValue = StringUtils.isEmpty(mockScriptParam.value.toString());
            try {
                if ("String".equals(dataTypeByProperty)) {
                    valueAfterTransfer = mockScriptParam.value.toString();
                } else if ("Integer".equals(dataTypeByProperty)) {
                    if (isEmptyValue) {
                        // An empty value becomes the int 0 for the Integer, Long and Double types
                        // alike.
                        valueAfterTransfer = 0;
                    } else {
                        // "12" becomes 12, while "abc" throws NumberFormatException, which is
                        // rethrown below as UserException.
                        valueAfterTransfer = Integer.valueOf(mockScriptParam.value.toString());
                    }
                } else if ("Long".equals(dataTypeByProperty)) {
                    if (isEmptyValue) {
                        valueAfterTransfer = 0;
                    } else {
                        valueAfterTransfer = Long.valueOf(mockScriptParam.value.toString());
                    }
                } else if ("Double".equals(dataTypeByProperty)) {
                    if (isEmptyValue) {
                        valueAfterTransfer = 0;
                    } else {
                        valueAfterTransfer = Double.valueOf(mockScriptParam.value.toString());
                    }
                } else if ("Boolean".equals(dataTypeByProperty)) {
                    if (isEmptyValue) {
                        valueAfterTransfer = false;
                    } else {
                        // Boolean.valueOf never throws. Only "true", ignoring case, gives true, so
                        // "yes" becomes false.
                        valueAfterTransfer = Boolean.valueOf(mockScriptParam.value.toString());
                    }
                } else if ("DateTime".equals(dataTypeByProperty)) {
                    // DateTime values pass through unchanged. Any data type not listed here leaves
                    // valueAfterTransfer null, and that null is written back.
                    valueAfterTransfer = mockScriptParam.value;
                }
            } catch (Exception e) {
                // The error names the entity mark, the raw value and the target type, and asks the
                // user to change the mock value.
                throw new UserException("物标识为" + entityMark + "的属性值" + mockScriptParam.value + "无法转为" + dataTypeByProperty + "类型，请修改虚拟值");
            }
            // The parameter object is updated in place, so the caller's list carries the converted
            // values into script execution.
            mockScriptParam.value = valueAfterTransfer;
        }
    }
}
