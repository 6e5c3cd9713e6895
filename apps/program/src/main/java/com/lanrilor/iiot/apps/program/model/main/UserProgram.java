/*
 * Stores user-written scripts as a business model and keeps listeners informed. After every
 * create, update or delete it commits, initialises the script's numbered execution queue and
 * publishes "add|", "update|" or "delete|" with comma-joined ids on a redis channel. It also
 * builds the editor's quick-add palette as nested id/label/path/children maps from thing entities,
 * their properties and orders, and from static function enums. It runs or debugs scripts through
 * the script processor model, extracts #name# parameters and writes script results to the default
 * time-series store. Its aggregation helpers turn aggregation results into sequence or structured
 * rows and add placeholder rows for entity/property pairs that returned no data.
 */
package com.lanrilor.iiot.apps.program.model.main;

import com.lanrilor.iiot.apps.program.common.AggDataUtil;
import com.lanrilor.iiot.apps.program.common.DateUtil;
import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.ModelUtil;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.iiot.apps.program.common.dto.ProgramFunction;
import com.lanrilor.iiot.apps.program.common.enums.AdjacentType;
import com.lanrilor.iiot.apps.program.common.enums.EntityOrderFunctionEnum;
import com.lanrilor.iiot.apps.program.common.enums.EntityPropertyFunctionEnum;
import com.lanrilor.iiot.apps.program.common.enums.EntityTagFunctionEnum;
import com.lanrilor.iiot.apps.program.common.quickAdd.ControllerEnums;
import com.lanrilor.iiot.apps.program.common.quickAdd.EntityEnums;
import com.lanrilor.iiot.apps.program.common.quickAdd.FunctionEnums;
import com.lanrilor.iiot.apps.program.common.quickAdd.function.LoggerEnums;
import com.lanrilor.iiot.apps.program.common.quickAdd.ModelServiceEnums;
import com.lanrilor.iiot.apps.program.common.quickAdd.OperatorEnums;
import com.lanrilor.iiot.apps.program.model.sysFunc.MathFunc;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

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
 * Registers the model as iiot_program_user_program with iiot_factory_scope as its parent; records
 * display as their name field.
 */
@SDK.Model(
        name = "iiot_program_user_program",
        parent = "iiot_factory_scope",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "用户编程",
        displayFormat = "{name}"
)
public class UserProgram extends Model {
    private static final Logger logger = LoggerFactory.getLogger(UserProgram.class);

    /**
     * Required, at most 128 characters, and checked by the platform's "english_chinese" validation
     * rule.
     */
    static Property name = Property.String().displayName("脚本名称").length(128).isRequired().validationType("english_chinese").tooltips("请输入名称");
    static Property content = Property.Text().displayName("脚本内容").isRequired().tooltips("请输入脚本内容");
    /**
     * The queue number, 0 to 10 with default 0, is the value passed to
     * iiot_program_queue.initQueueByNumber whenever a record is created or its queue changes.
     */
    static Property queue = Property.Integer().displayName("队列").defaultValue(0).maxValue(10);
    /**
     * Same 0 to 10 range and default as queue; nothing in this class reads it.
     */
    static Property priority = Property.Integer().displayName("优先级").defaultValue(0).maxValue(10);
    static Property describe = Property.String().displayName("描述").length(500);
    /**
     * Stored as the strings "1" and "0"; startUsing and stopUsing write these values, and
     * searchEntity and getParams filter on "1".
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>(){
        {
            put("1", "启用");
            put("0", "停用");
        }
    }).defaultValue("1");

    /**
     * The subsystem a program came from; update and batchUpdateProgram strip this key, so the
     * value set at create time is kept.
     */
    static Property source = Property.Enum().displayName("来源").values(new HashMap<String, String>(){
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
     * Runs the inherited create first, then commits and flushes so the new rows are written before
     * queues are set up and the change is broadcast. Every values map must hold a non-null queue;
     * otherwise toString fails after the records are already committed.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet createResult = (RecordSet) rs.callSuper(UserProgram.class, "create", valuesList);
        createResult.getMeta().commit();
        createResult.getMeta().flush();

        // 按队列号初始化对应的队列
        for (Map<String, Object> valueItem : valuesList) {
            // The queue may arrive as a number or a string, so it goes through toString and
            // Integer.valueOf: both 3 and "3" give 3.
            Integer queue = Integer.valueOf(valueItem.get("queue").toString());
            rs.getMeta().get("iiot_program_queue").call("initQueueByNumber", queue);
        }

        // 通过redis广播用户编程的变化
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Ids come from the create result, so the broadcast names the new records, e.g. ids a and
        // b give "add|a,b".
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:userprogram", message);

        return createResult;
    }

    /**
     * Sets is_enable to "1" on every record in rs through the model's update call and always
     * returns true.
     */
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "1");
        rs.call("update", valueMap);
        return true;
    }

    /**
     * Mirror of startUsing, writing "0".
     */
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "0");
        rs.call("update", valueMap);
        return true;
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Removes source before the inherited update so an update can never change where a program
        // came from.
        if (!Objects.isNull(values)) {
            if (values.containsKey("source")) {
                values.remove("source");
            }
        }

        // Commits and flushes before the queue is initialised and the broadcast goes out, so both
        // act on stored data.
        RecordSet updateResult = (RecordSet) rs.callSuper(UserProgram.class, "update", values);
        updateResult.getMeta().commit();
        updateResult.getMeta().flush();

        // 按队列号初始化对应的队列
        if (values.containsKey("queue")) {
            Integer queue = Integer.valueOf(values.get("queue").toString());
            rs.getMeta().get("iiot_program_queue").call("initQueueByNumber", queue);
        }

        RecordSet redis = rs.getMeta().get("redis_utils");
        // The message lists the ids of rs, the records being updated, e.g. "update|a,b".
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:userprogram", message);

        return updateResult;
    }

    /**
     * Updates many records at once from a list of value maps, each of which must carry its own
     * non-null id. A null or empty list returns rs unchanged, with no commit and no broadcast.
     */
    public RecordSet batchUpdateProgram(RecordSet rs, List<Map<String, Object>> valueList) {
        if (valueList == null || valueList.size() == 0) {
            return rs;
        }

        // As in update, source is removed from every map so the origin stays fixed.
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.containsKey("source")) {
                valueItem.remove("source");
            }
        }

        rs.batchUpdate(valueList);
        rs.getMeta().commit();
        rs.getMeta().flush();

        // 按队列号初始化对应的队列
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.containsKey("queue")) {
                Integer queue = Integer.valueOf(valueItem.get("queue").toString());
                rs.getMeta().get("iiot_program_queue").call("initQueueByNumber", queue);
            }
        }

        // Ids for the broadcast are read from the value maps rather than from rs, so the message
        // names exactly the rows that were sent.
        List<String> ids = valueList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        // 通过redis广播用户编程的变化
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(ids, ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:userprogram", message);

        return rs;
    }

    /**
     * Checks rule-engine bindings first: checkRuleEngineBind throws AppException for a bound
     * program, so nothing is deleted and nothing is published.
     */
    public boolean delete(RecordSet rs) {
        // 判断是否被规则引擎绑定
        checkRuleEngineBind(rs);

        boolean deleted = rs.callSuper(UserProgram.class, "delete");

        // 通过redis广播用户编程的变化
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Example: deleting ids a and b publishes "delete|a,b" on the same channel that create and
        // update use.
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:userprogram", message);
        return deleted;
    }

    /**
     * Runs a script from the editor with mock parameter values and reports the outcome as a map
     * with success and msg instead of throwing. transferParams runs outside the try block, so a
     * mock value that cannot be converted still fails the call with AppException.
     */
    @SDK.MethodService(description = "在线调试")
    public Object debugScript(RecordSet rs, String script, List<MockScriptParam> params) {
        transferParams(rs, params);
        Map result = new HashMap();
        try {
            // doExecScript receives the script, the flag true, the converted params and null.
            Object resultContent = rs.getMeta().get("iiot_program_script_processor").call("doExecScript", script, true, params, null);

            // On success the message is the current time formatted to seconds, followed by the
            // success text and the returned value.
            String successMsg = DateUtil.formatDateSeconds(new Date()) + "执行成功，返回内容:" + resultContent;
            result.put("success", true);
            result.put("msg", successMsg);
        } catch (Exception e) {
            result.put("success", false);
            // On failure only the exception message reaches the caller; the full stack trace goes
            // to the log together with the script.
            result.put("msg", e.getMessage());

            logger.error("在线调试异常, 脚本:{}", script, e);
        }
        return result;
    }

    @SDK.MethodService(description = "获取用户编程编辑里的物实体列表")
    public List<Map> searchEntity(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<String> entityProperties = new ArrayList<>(Arrays.asList("id", "name", "mark", "model_id"));
        if (filter == null)
            filter = new Filter();
        // Entities whose entity_type is "4" are always excluded.
        filter.and(Filter.notEqual("entity_type", "4"));
        // 只展示启用的物实体
        filter.and(Filter.equal("is_enable", "1"));

        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, entityProperties, limit, offset, order);
        if (entityList == null || entityList.size() == 0) {
            return new ArrayList<>();
        }

        List<Map> result = new ArrayList();
        for (Map<String, Object> entity : entityList) {
            String modelId = null;
            // model_id can come back as a plain id string or as a map whose "value" holds the id;
            // any other shape leaves modelId null, which is passed on to ModelUtil.getModelById.
            if (entity.get("model_id") instanceof String) {
                modelId = (String)entity.get("model_id");
            } else if (entity.get("model_id") instanceof Map) {
                modelId = (String)((Map)entity.get("model_id")).get("value");
            }

            Map programEntity = new HashMap();
            programEntity.put("id", entity.get("id"));
            programEntity.put("label", entity.get("name"));
            programEntity.put("path", "iiot.entity");

            // 通过实体的模型id获取物模型
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            // An entity with no resolvable thing model is still listed, but without property or
            // order children.
            if (modelMeta == null) {
                // 如果当前实体对应的物模型不存在，继续循环下一个实体
                result.add(programEntity);
                continue;
            }

            // 实体对应的属性列表
            String entityMark = (String)entity.get("mark");
            // Fetches at most 31 properties starting at offset 0 and passes the mark along, so
            // searchEntityProperty does not have to look it up again.
            List<Map> programProperties = searchEntityProperty(rs, Filter.equal("entity_id", programEntity.get("id")), Arrays.asList("*"), 31, 0, null, entityMark);
            List<Map> propertyTypes = new ArrayList();
            Map property = new HashMap();
            // Group ids are the entity id with a suffix, e.g. entity "e1" gets "e1property" here
            // and "e1order" for orders, which keeps them unique in the tree.
            property.put("id", entity.get("id") + "property");
            property.put("label", "属性");
            property.put("path", "iiot.entity");
            property.put("children", programProperties);
            propertyTypes.add(property);

            // 实体对应的指令列表
            List<Map> orderList = searchEntityOrders(rs, Filter.equal("entity_id", programEntity.get("id")), Arrays.asList("*"), 31, 0, null);
            Map<String, Object> orderTypes = new HashMap<>();
            orderTypes.put("id", entity.get("id") + "order");
            orderTypes.put("label", "指令");
            orderTypes.put("path", "iiot.entity.order");
            orderTypes.put("children", orderList);
            propertyTypes.add(orderTypes);
            programEntity.put("children", propertyTypes);
            result.add(programEntity);
        }
        return result;
    }

    @SDK.MethodService(description = "快速添加列表")
    public List<Map> searchEasyList(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map> result = new ArrayList<>();

        // 物实体列表
        List<Map> entityList = searchEntity(rs, filter, properties, limit, offset, order);
        Map programEntity = new HashMap();
        programEntity.put("id", "entity");
        programEntity.put("label", "物实体");
        programEntity.put("path", "");
        programEntity.put("children", entityList);
        programEntity.put("index", 1);
        result.add(programEntity);

        // 操作符列表
        List<Map> operatorList = OperatorEnums.getOperatorList();
        Map programOperator = new HashMap();
        programOperator.put("id", "sys_operator");
        programOperator.put("label", "操作符");
        programOperator.put("path", "");
        programOperator.put("children", operatorList);
        programOperator.put("index", 3);
        result.add(programOperator);

        // 控制语句列表
        List<Map> controllerList = ControllerEnums.getControllerList();
        Map programController = new HashMap();
        programController.put("id", "sys_controller");
        programController.put("label", "控制语句");
        programController.put("path", "");
        programController.put("children", controllerList);
        programController.put("index", 4);
        result.add(programController);

        // 快速添加的功能函数（系统函数、设备函数、日志函数、日期函数、数值处理函数）
        Map programFunc = (Map)rs.call("getFunc");
        result.add(programFunc);

        // 模型服务
        Map modelService = getModelService(rs);
        result.add(modelService);

        return result;
    }

    @SDK.MethodService(description = "查询物实体属性列表")
    public List<Map> searchEntityProperty(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order, String entityMark) {
        String entityId = (String)filter.getParameter("entity_id");

        // 查询物实体对应的物模型
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        // 物实体添加属性后也需要添加在使用时可以直接使用
        ModelMeta entityMeta = ModelUtil.getModelById(rs, entityId);
        // An empty list is returned only when neither model exists; either one on its own is
        // enough.
        if (modelMeta == null && entityMeta == null) {
            return new ArrayList<>();
        }

        // searchEntity passes the mark in; other callers may leave it blank and have it read here.
        // An entity with no mark yields no properties, because every generated function needs the
        // mark.
        if (StringUtils.isBlank(entityMark)) {
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId), Arrays.asList("mark"), 1, 0, null);
            if (entityList == null || entityList.size() == 0) {
                return new ArrayList<>();
            }
            entityMark = (String)entityList.get(0).get("mark");

            if (StringUtils.isBlank(entityMark))
                return new ArrayList<>();
        }

        List<Map> programProperties = new ArrayList<>();

        List<PropertyMeta> propertyMetas = new ArrayList<>();
        if (modelMeta != null) {
            propertyMetas.addAll(modelMeta.getProperties());
        }
        if (entityMeta != null) {
            propertyMetas.addAll(entityMeta.getProperties());
        }
        //strip out sie_first_report_time, sie_last_report_time
        propertyMetas = propertyMetas.stream().filter(propertyMetaItem -> !"sie_first_report_time".equals(propertyMetaItem.getAttrAsStr("custom_property_id"))).collect(Collectors.toList());
        propertyMetas = propertyMetas.stream().filter(propertyMetaItem -> !"sie_last_report_time".equals(propertyMetaItem.getAttrAsStr("custom_property_id"))).collect(Collectors.toList());

        // An offset at or past the end returns an empty list rather than an out-of-range read.
        if (offset >= propertyMetas.size()) {
            return new ArrayList<>();
        }

        int count = 0;
        // Example: 40 remaining properties with offset 0 and limit 31 yield indexes 0 to 30;
        // offset 35 yields indexes 35 to 39, where the list ends first.
        for (int i = offset; i < propertyMetas.size() && count < limit; ++i, ++count) {
            PropertyMeta propertyMetaItem =  propertyMetas.get(i);

            Map programProperty = new HashMap();
            // Node ids combine entity id and property meta id, e.g. "e1_p7", so the same property
            // under two entities stays distinct.
            programProperty.put("id", entityId + "_" + propertyMetaItem.getAttrAsStr("id"));
            programProperty.put("label", propertyMetaItem.getAttrAsStr("name"));
            programProperty.put("path", "iiot.entity");

            String propertyName = propertyMetaItem.getAttrAsStr("name");
            String propertySource = propertyMetaItem.getAttrAsStr("property_source");
            List<Map> entityFunctions = new ArrayList();

            // 标签变量的函数
            List<Map> tagFunctions = EntityTagFunctionEnum.getProgramFunctionList(entityMark, propertyName, propertySource);
            entityFunctions.addAll(tagFunctions);

            // 属性的函数
            List<Map> propertyFunctions = EntityPropertyFunctionEnum.toProgramFunctionList(entityMark, propertyName);
            entityFunctions.addAll(propertyFunctions);
            programProperty.put("children", entityFunctions);

            programProperties.add(programProperty);
        }

        return programProperties;
    }

    @SDK.MethodService(description = "查询物实体指令列表")
    public List<Map> searchEntityOrders(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String entityId = (String)filter.getParameter("entity_id");

        // 查询物实体对应的物模型
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return new ArrayList<>();
        }

        List<Map> programOrders = new ArrayList<>();

        // Paging and ordering are passed straight to iiot_thing_order.getOrderList, with null as
        // the first argument and the entity id as the second.
        List<Map<String, Object>> entityOrders = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_order").call("getOrderList", null, entityId, limit, offset, order);

        for (Map<String, Object> orderItem : entityOrders) {
            String orderId = (String)orderItem.get("id");

            Map programOrder = new HashMap();
            // Node ids combine entity and order id, e.g. "e1_o3".
            programOrder.put("id", entityId + "_" + orderId);
            programOrder.put("label", orderItem.get("name"));
            programOrder.put("path", "iiot.entity.order");

            List<Map> orderFunctions = EntityOrderFunctionEnum.getProgramFunctionList(orderId, entityId);
            programOrder.put("children", orderFunctions);

            programOrders.add(programOrder);
        }
        return programOrders;
    }

    public Map getFunc(RecordSet rs) {
        // 系统函数列表
        List<Map> functionList = new ArrayList<>();
        List<Map> sysFunctionList = FunctionEnums.getSysFunctionList();
        Map programSysFunc = new HashMap();
        programSysFunc.put("id", "systemFunction");
        programSysFunc.put("label", "系统函数");
        programSysFunc.put("currPath", "sys");
        programSysFunc.put("path", "iiot.sys");
        programSysFunc.put("children", sysFunctionList);
        programSysFunc.put("index", 1);
        functionList.add(programSysFunc);

        // 设备函数列表
        List<Map> deviceFunctionList = EntityEnums.getFunctionList();
        Map programDeviceFunc = new HashMap();
        programDeviceFunc.put("id", "deviceFunction");
        programDeviceFunc.put("label", "设备函数");
        programDeviceFunc.put("currPath", "iiot");
        programDeviceFunc.put("path", "iiot");
        programDeviceFunc.put("children", deviceFunctionList);
        programDeviceFunc.put("index", 4);
        functionList.add(programDeviceFunc);

        // 日志函数列表
        List<Map> loggerFunctionList = LoggerEnums.getFunctionList();
        Map loggerFunc = new HashMap();
        loggerFunc.put("id", "loggerFunction");
        loggerFunc.put("label", "日志函数");
        loggerFunc.put("currPath", "iiot");
        loggerFunc.put("path", "iiot");
        loggerFunc.put("children", loggerFunctionList);
        loggerFunc.put("index", 5);
        functionList.add(loggerFunc);

        // 配置的工具函数列表
        List<Map> commonFunctionList = (List<Map>) rs.call("getCommonFuncConfig");
        if (commonFunctionList != null && commonFunctionList.size() > 0) {
            functionList.addAll(commonFunctionList);
        }

        Map result = new HashMap();
        result.put("id", "function");
        result.put("label", "函数");
        result.put("path", "iiot");
        result.put("children", functionList);
        result.put("index", 5);

        return result;
    }

    public Map getModelService(RecordSet rs) {
        // Builds the static "模型服务" group. Its path values are insertion templates whose #...#
        // parts the user replaces, such as a model name, a service name and arguments. Both the
        // meta-model entry and the data-service entry use index 2.
        List<Map> functionList = new ArrayList<>();

        Map programModelCallFunc = new HashMap();
        programModelCallFunc.put("id", "model_call_service");
        programModelCallFunc.put("label", "模型服务调用");
        programModelCallFunc.put("currPath", "rs");
        programModelCallFunc.put("path", "iiot.rs.getMeta().get(\"#模型名称#\").call(\"#服务名称#\", #参数1#, #参数2#,..)");
        programModelCallFunc.put("describe", "模型服务调用，参数列表根据实际服务所需参数填写");
        programModelCallFunc.put("index", 1);
        functionList.add(programModelCallFunc);

        Map programModelFunc = new HashMap();
        programModelFunc.put("id", "meta_model_service");
        programModelFunc.put("label", "元模型");
        programModelFunc.put("currPath", "getModel");
        programModelFunc.put("path", "iiot.getModel(\"#模型名称#\")");
        // The describe text starts with the path template, followed by a blank line and the usage
        // note.
        programModelFunc.put("describe", (String)programModelFunc.get("path") + "\n\n获取元模型，例如iiot.getModel(\"iiot_thing_model\"), iiot_thing_model是物模型的元模型，跟app开发的rs.getMeta().get(\"iiot_thing_model\")一样，可以获取元模型后再调用模型的方法");
        programModelFunc.put("index", 2);
        functionList.add(programModelFunc);

        Map programDataServiceFunc = new HashMap();
        programDataServiceFunc.put("id", "dataservice");
        programDataServiceFunc.put("label", "数据服务");
        programDataServiceFunc.put("currPath", "dataservice");
        programDataServiceFunc.put("path", "iiot.dataservice");
        // Data-service children come from ModelServiceEnums.getDataServiceList.
        programDataServiceFunc.put("children", ModelServiceEnums.getDataServiceList());
        programDataServiceFunc.put("index", 2);
        functionList.add(programDataServiceFunc);

        Map result = new HashMap();
        result.put("id", "model_service");
        result.put("label", "模型服务");
        result.put("path", "iiot");
        result.put("children", functionList);
        result.put("index", 6);
        return result;
    }

    public List<Map> getCommonFuncConfig(RecordSet rs) {
        // Returns the date-function (index 2) and math-function (index 3) groups, which getFunc
        // appends to its own list.
        List<Map> result = new ArrayList<>();

        // 时间函数列表
        List<Map> dateFunctionList = FunctionEnums.getDateFunctionList();
        Map programDateFunc = new HashMap();
        programDateFunc.put("id", "dateFunction");
        programDateFunc.put("label", "日期函数");
        programDateFunc.put("currPath", "date");
        programDateFunc.put("path", "iiot.date");
        programDateFunc.put("children", dateFunctionList);
        programDateFunc.put("index", 2);
        result.add(programDateFunc);

        // 数值处理函数列表
        List<Map> mathFunctionList = MathFunc.getConfigList();
        Map programMathFunc = new HashMap();
        programMathFunc.put("id", "mathFunction");
        programMathFunc.put("label", "数值处理函数");
        programMathFunc.put("currPath", "math");
        programMathFunc.put("path", "iiot.math");
        programMathFunc.put("children", mathFunctionList);
        programMathFunc.put("index", 3);
        result.add(programMathFunc);

        return result;
    }

    public String saveProgramResult(RecordSet rs, String measurement, List<String> tagKeys, List<Map<String, Object>> valueList) {
        // Stores script results as time-series rows in the default store. Each input map is split
        // into tags (the tagKeys) and fields (everything else), and the input maps are changed in
        // place: tag keys are removed and time is added. Always returns null.
        logger.debug("用户编程，保存用户编程结果, 表：{},tags:{}, 内容：{}", measurement, tagKeys, valueList);

        List<Map<String, String>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();

        // One timestamp is taken per call, so every row in the batch gets the same millisecond
        // time.
        long time = new Date().getTime();

        for (Map<String, Object> valueItem : valueList) {
            Map<String, String> tagItem = new HashMap<>();
            for (String tagName : tagKeys) {
                // A tag that is missing or null is left out of that row's tags but is still
                // removed from its fields, so it is stored nowhere.
                if (valueItem.containsKey(tagName) && valueItem.get(tagName) != null) {
                    tagItem.put(tagName, valueItem.get(tagName).toString());
                }
                valueItem.remove(tagName);
            }

            valueItem.put("time", time);

            tagsList.add(tagItem);
            fieldsList.add(valueItem);
        }

        // The target store model is looked up by name from time_series_store at each call.
        String storeModelName = (String)rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // createTable is called before every insert with a fixed column and tag layout whatever
        // the measurement is: time, create_time, execute_times, program_content and result
        // columns, tagged by rule_id.
        rs.getMeta().get(storeModelName).call("createTable", "", measurement, "(time TIMESTAMP, create_time BINARY(30),execute_times BIGINT,program_content BINARY(50000),result BINARY(5000)) TAGS (rule_id BINARY(100))");
        // Tags and fields are passed as parallel lists in which position i of each list belongs to
        // input row i.
        rs.getMeta().get(storeModelName).call("batchInsert", "", measurement, "", tagsList, fieldsList);
        return null;
    }

    /**
     * Runs the stored script of exactly one program. The content is read from the
     * iiot_program_user_program_cache model by this record's id, not from this model's own table.
     * A null params map selects execScriptNoParams; any other map, even an empty one, selects
     * execScript.
     */
    public Object execute(RecordSet rs, Map params){
        Object result = null;
        // An empty or multi-record rs is rejected before anything is read.
        if(Objects.isNull(rs)||rs.size()!=1){
            throw new AppException("rs期望单一记录");
        }
        String script = rs.getMeta().get("iiot_program_user_program_cache").browse(rs.getId()).getStr("content");
        // A missing or empty script is logged with the id and reported as AppException instead of
        // being executed.
        if(StringUtils.isEmpty(script)){
            logger.error("用户编程脚本为空: [{}]",rs.getId());
            throw new AppException("用户编程脚本为空");
        }

        if(Objects.isNull(params)){
            result =rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams",script);
        }else {
            result =rs.getMeta().get("iiot_program_script_processor").call("execScript",script,params);
        }
        return result;
    }

    /**
     * Returns the #name# parameters of one enabled program; a disabled or unknown id gives an
     * empty list instead of an error.
     */
    public List<String> getParams(RecordSet rs, String id) {
        Filter filter = Filter.equal("is_enable", "1");
        filter.and(Filter.equal("id", id));
        List<Map<String, Object>> programList = rs.search(filter, Arrays.asList("content"), 1, 0, null);
        if (programList.size() == 0) {
            return new ArrayList<>();
        }
        String content = (String)programList.get(0).get("content");

        return getParamsByScript(rs, content);
    }

    /**
     * Collects every #name# placeholder in order of appearance, duplicates included. Example: "a
     * #x# b #y_1# #x#" gives [x, y_1, x]. The content must be non-null.
     */
    public List<String> getParamsByScript(RecordSet rs, String content) {
        // 参数格式为 #参数名#
        Pattern ptn = Pattern.compile("#[a-zA-Z0-9\\_]+#");
        Matcher matcher = ptn.matcher(content);
        List<String> result = new ArrayList<>();
        while (matcher.find()) {
            String param = matcher.group().replace("#", "");
            result.add(param);
        }

        return result;
    }

    /**
     * Refuses deletion of programs referenced by a rule engine. If the iiot_ruleengine model is
     * absent or has no model behind it, the check is skipped and every delete may proceed.
     * Otherwise each id is checked in turn, and the first match throws AppException naming that
     * rule engine.
     */
    public void checkRuleEngineBind(RecordSet rs) {
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        if (ruleEngineRs == null || ruleEngineRs.getModel() == null) {
            return;
        }

        String[] ids = rs.getIds();
        for (String id : ids) {
            // 条件脚本和主程序脚本里内容有这个id的规则引擎
            Filter filter = Filter.like("condition_script", "\"" + id + "\"");
            filter.or(Filter.like("main_program_script", "\"" + id + "\""));
            // A match also requires main_program to equal "2".
            filter.and(Filter.equal("main_program", "2"));

            // Only one matching name is needed for the error message, so the search is limited to
            // 1 row.
            List<Map<String, Object>> ruleEngineList = ruleEngineRs.search(filter, Arrays.asList("name"), 1, 0, null);
            if (ruleEngineList.size() > 0) {
                throw new AppException("删除失败，该用户编程已被规则引擎\"" + ruleEngineList.get(0).get("name") + "\"绑定");
            }
        }
    }

    /**
     * 获取物模型的属性函数
     */
    private List<ProgramFunction> getEntityPropertyFunction(String mark, String customPropertyId, String propertyName) {
        // Builds a single getTagValue entry. Example: mark "m1" and property id "temp" give id
        // "m1-getPropertyValue-temp" and path iiot.entity.getTagValue("m1","temp"). propertyName
        // is not used in the result.
        List<ProgramFunction> result = new ArrayList<>();

        ProgramFunction programFunction = new ProgramFunction();
        programFunction.id = mark + "-getPropertyValue-" + customPropertyId;
        programFunction.label = "getTagValue";
        programFunction.path = "iiot.entity.getTagValue(\"" + mark + "\",\"" + customPropertyId + "\")";
        result.add(programFunction);

        return result;
    }

    /************************************************************************** 聚合数据序列函数-start **************************************************************************/
    public List<Map<String, Object>> aggDataSequenceFunction(RecordSet rs, Map<String, Object> params){
        // Entry point that always adds placeholder rows for missing data.
        return aggDataSequence(rs, params,true);
    }

    /**
     * 聚合数据序列
     */
    public List<Map<String, Object>> aggDataSequence(RecordSet rs, Map<String, Object> params, Boolean needComplement) {
        // Reads the aggregation result and its context from params. aggDataList is rewritten in
        // place, each row getting a function-qualified custom_property_id plus start_time and
        // end_time. When needComplement is set, a placeholder row is then added for every entity
        // and property pair in entityIds times customPropertyIds that had no data. aggStartTime
        // and aggEndTime must be stored as Long, or the casts fail.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)params.get("aggDataList");
        List<String> entityIds = (List<String>)params.get("entityIds");
        List<String> customPropertyIds = (List<String>)params.get("customPropertyIds");
        String aggRuleId = (String)params.get("aggregationRuleId");
        String aggregationModelId = (String)params.get("aggregationModelId");
        String function = (String)params.get("function");
        Long startTime = (Long)params.get("aggStartTime");
        Long endTime = (Long)params.get("aggEndTime");

        if(dataList == null) {
            dataList = new ArrayList<>();
        }

        // A blank function returns the list untouched, or a new empty list when aggDataList was
        // absent, and adds no placeholders.
        if(StringUtils.isBlank(function)) {
            return dataList;
        }

        Map<String, Set<String>> existEntityIdCustomPropertyIds = new HashMap<>();
        for(Map<String, Object> dataItem : dataList){
            String finalCustomPropertyId = null;
            if(StringUtils.isNotBlank(aggRuleId)){
                // Example: aggregationRuleId "r1", property "temp" and function "avg" give
                // "r1_temp_avg"; without a rule id the result is "temp_avg". The placeholder rows
                // later built for missing pairs use the same format, so the two can be compared.
                finalCustomPropertyId = aggRuleId + "_" + dataItem.get("custom_property_id") + "_" + function;
            }else{
                finalCustomPropertyId = dataItem.get("custom_property_id") + "_" + function;
            }
            dataItem.put("custom_property_id", finalCustomPropertyId);
            // 取相邻值的函数以数据自身时间为开始时间，其他函数以聚合开始时间为开始时间
            if(AdjacentType.isAdjacentFunction(function)){
                dataItem.put("start_time", dataItem.get("time"));
            }else{
                dataItem.put("start_time", startTime);
            }
            dataItem.put("end_time", endTime);
            // A row without time is given the aggregation start, so every row has a time.
            if(dataItem.get("time") == null){
                dataItem.put("time", startTime);
            }

            // Records which qualified ids each entity already has; every row must carry a non-null
            // entity_id.
            String entityId = dataItem.get("entity_id").toString();
            Set<String> existCustomPropertyIds = null;
            if(existEntityIdCustomPropertyIds.containsKey(entityId)){
                existCustomPropertyIds = existEntityIdCustomPropertyIds.get(entityId);
            }else{
                existCustomPropertyIds = new HashSet<>();
            }
            existCustomPropertyIds.add(finalCustomPropertyId);
            existEntityIdCustomPropertyIds.put(entityId, existCustomPropertyIds);
        }
        // 数据补充，当聚合数据序列时间段内没有对应数据时，需要将这些点的数据补充
        if(needComplement){
            Map<String, Set<String>> stateEntityIdCustomPropertyIds = new HashMap<>();
            Set<String> stateEntityIds = new HashSet<>();
            Set<String> stateCustomPropertyIds = new HashSet<>();

            // 状态类型未获取到数据的点，格式为 实体id||属性id
            Set<String> notExistEntityIdCustomPropertyIds = new HashSet<>();
            // 运算后的属性id对应原属性id
            Map<String, String> stateCustomPropertyId2Origin = new HashMap<>();
            // 遍历实体id
            for(String entityId : entityIds){
                // 遍历属性id
                for(String customPropertyId : customPropertyIds){
                    String finalCustomPropertyId = null;
                    if(StringUtils.isNotBlank(aggRuleId)){
                        finalCustomPropertyId = aggRuleId + "_" + customPropertyId + "_" + function;
                    }else{
                        finalCustomPropertyId = customPropertyId + "_" + function;
                    }
                    // 判断是否已有数据，有则略过
                    Boolean existCustomPropertyId = true;
                    if (!existEntityIdCustomPropertyIds.containsKey(entityId)){
                        existCustomPropertyId = false;
                    } else {
                        Set<String> existCustomPropertyIds = existEntityIdCustomPropertyIds.get(entityId);
                        if (!existCustomPropertyIds.contains(finalCustomPropertyId)){
                            existCustomPropertyId = false;
                        }
                    }

                    if(!existCustomPropertyId){
                        // 当前的实体属性没有获取到聚合数据，需要补充数据
                        Set<String> notExistCustomPropertyIds = null;
                        if(stateEntityIdCustomPropertyIds.containsKey(entityId)){
                            notExistCustomPropertyIds = stateEntityIdCustomPropertyIds.get(entityId);
                        }else{
                            notExistCustomPropertyIds = new HashSet<>();
                        }
                        notExistCustomPropertyIds.add(customPropertyId);
                        stateEntityIdCustomPropertyIds.put(entityId, notExistCustomPropertyIds);

                        // 补充的数据开始时间结束时间
                        Map<String, Object> notExistData = new HashMap<>();
                        notExistData.put("entity_id", entityId);
                        notExistData.put("custom_property_id", finalCustomPropertyId);
                        notExistData.put("time", startTime);
                        notExistData.put("start_time", startTime);
                        notExistData.put("end_time", endTime);

                        // 状态类型的数据需要根据之前最后的状态数据补充值
                        if("state".equals(function)){
                            stateEntityIds.add(entityId);
                            stateCustomPropertyIds.add(customPropertyId);
                            // Pairs are keyed as "entity||property" using the original property
                            // id, e.g. "e1||temp", and stateAggregationComplement removes each key
                            // once it has filled that pair.
                            notExistEntityIdCustomPropertyIds.add(entityId+"||"+customPropertyId);
                            // 查询出的结果的customPropertyId是运算后的值，需要转化为原customPropertyId以匹配
                            stateCustomPropertyId2Origin.put(finalCustomPropertyId, customPropertyId);
                        }

                        dataList.add(notExistData);
                    }
                }
            }
            // 处理不存在的状态类型聚合数据
            if(stateEntityIds.size() > 0){
                // Runs only when at least one state pair is missing; it fills values into the
                // placeholders already added to dataList.
                stateAggregationComplement( rs,  params,  customPropertyIds,
                         stateEntityIds,  stateCustomPropertyIds,  dataList,
                         stateCustomPropertyId2Origin, notExistEntityIdCustomPropertyIds);
            }
        }
        return dataList;
    }

    /**
     * 从存储中获取开始时间之前最后的数据
     */
    private List<Map<String, Object>> getStoreLastData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime){
        // 最近一次的物属性数据
        List<Map<String, Object>> searchRealData = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_property").call("searchRealData", entityIds, customPropertyIds);
        List<Map<String, Object>> result = new ArrayList<>();
        // 最近一次数据时间在开始时间之后的，需要查询历史数据
        List<String> entityIdsHistory = new ArrayList<>();
        List<String> customPropertyIdsHistory = new ArrayList<>();
        // step1 判断数据
        for (Map<String, Object> propertyData : searchRealData){
            String entityId = propertyData.get("entity_id").toString();
            String customPropertyId = propertyData.get("custom_property_id").toString();
            Object value = propertyData.get("value");
            String timeStr = propertyData.get("time").toString();
            Long timeByData = DateUtil.toTimeMillis(timeStr);
            // Example: with startTime 1,000,000 a real-time value at 900,000 is taken directly,
            // while one at 1,200,000 sends its entity and property to the history search.
            if(timeByData <= startTime){
                result.add(propertyData);
            }else{
                // indexOf keeps the id lists free of duplicates while preserving first-seen order.
                if(entityIdsHistory.indexOf(entityId) < 0){
                    entityIdsHistory.add(entityId);
                }
                if(customPropertyIdsHistory.indexOf(customPropertyId) < 0){
                    customPropertyIdsHistory.add(customPropertyId);
                }
            }
        }
        // step2 查历史数据
        if(entityIdsHistory.size() > 0){
            // 默认存储模型
            String storeModel = (String)rs.getMeta().get("time_series_store").call("getDefault_store_model");
            // 开始时间之前10天
            Long startTimeByStoreModel = startTime - 1000*60*60*24*10L;
            // 时间在开始时间之前的最后的物属性数据
            List<Map<String, Object>> lastData = (List<Map<String, Object>>)rs.getMeta().get(storeModel).call("last", new ArrayList<>(entityIdsHistory), new ArrayList<>(customPropertyIdsHistory), startTimeByStoreModel, startTime);
            for (Map<String, Object> lastDataItem : lastData){
                String entityId = lastDataItem.get("entity_id").toString();
                String customPropertyId = lastDataItem.get("custom_property_id").toString();
                // Such pairs are skipped: a history row is added only when no row for the same
                // entity and property is already in the result.
                Map<String, Object> existItem = result.stream().filter(bean -> entityId.equals(bean.get("entity_id")) && customPropertyId.equals(bean.get("custom_property_id"))).findFirst().orElse(null);
                if(existItem == null){
                    result.add(lastDataItem);
                }
            }
        }
        return result;
    }
    /************************************************************************** 聚合数据序列函数-end **************************************************************************/

    /**************************************************************************聚合数据结构化函数-start **************************************************************************/
    public List<Map<String, Object>> aggDataStructFunction(RecordSet rs, Map<String, Object> aggDataParams){
        // Entry point that always adds placeholder rows for entities with no data.
        return aggDataStruct(rs, aggDataParams,true);
    }

    /**
     * 聚合数据结构化
     */
    public List<Map<String, Object>> aggDataStruct(RecordSet rs, Map<String, Object> aggDataParams, Boolean needComplement){
        // Turns each row into a structured one: custom_property_id and value are removed and the
        // value is stored under a column named [aggRuleId_]propertyId_function. start_time and
        // end_time are set as in aggDataSequence. Unlike the sequence form, time is not defaulted,
        // and complementing works per entity rather than per property.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)aggDataParams.get("aggDataList");
        List<String> entityIds = (List<String>)aggDataParams.get("entityIds");
        List<String> customPropertyIds = (List<String>)aggDataParams.get("customPropertyIds");
        String aggRuleId = (String)aggDataParams.get("aggregationRuleId");
        String function = (String)aggDataParams.get("function");
        Long startTime = (Long)aggDataParams.get("aggStartTime");
        Long endTime = (Long)aggDataParams.get("aggEndTime");

        if(dataList == null) {
            dataList = new ArrayList<>();
        }

        if(StringUtils.isBlank(function)) {
            return dataList;
        }

        Set<String> existEntityIds = new HashSet<>();
        for(Map<String, Object> dataItem : dataList){
            String tableFieldName = null;
            if(StringUtils.isBlank(aggRuleId)){
                // remove returns the old property id, so with "temp" and function "max" the key
                // becomes "temp_max", or "r1_temp_max" with rule "r1", and it holds the former
                // value.
                tableFieldName = dataItem.remove("custom_property_id") + "_" + function;
            }else{
                tableFieldName = aggRuleId + "_" + dataItem.remove("custom_property_id") + "_" + function;
            }
            dataItem.put(tableFieldName, dataItem.remove("value"));
            // 取相邻值的函数以数据自身时间为开始时间，其他函数以聚合开始时间为开始时间
            if(AdjacentType.isAdjacentFunction(function)){
                dataItem.put("start_time", dataItem.get("time"));
            }else{
                dataItem.put("start_time", startTime);
            }
            dataItem.put("end_time", endTime);
            String entityId = dataItem.get("entity_id").toString();
            existEntityIds.add(entityId);
        }
        // 数据补充，没有聚合数据的实体补充一条只有时间的数据
        if(needComplement){
            // Each entity in entityIds (which must be non-null here) with no row gets one row
            // holding only entity_id and the three times, with no value columns.
            for(String entityId : entityIds){
                if(!existEntityIds.contains(entityId)){
                    Map<String, Object> newData = new HashMap<>();
                    newData.put("entity_id", entityId);
                    newData.put("time", startTime);
                    newData.put("start_time", startTime);
                    newData.put("end_time", endTime);
                    dataList.add(newData);
                }
            }
        }
        return dataList;
    }
    /**************************************************************************聚合数据结构化函数-end **************************************************************************/

    /**
     * 将用户编程在线调试时传入的虚拟值的格式根据物模型中属性的格式进行转换
     */
    private void transferParams (RecordSet rs, List<MockScriptParam> params) {
        // Converts each mock value in place to the data_type of the property it targets, so a
        // debug run sees typed values. Entities are read in one query by mark. The property is
        // looked up first in the entity's thing model and then in the model whose id is the entity
        // id. Any param whose entity, model or property cannot be found keeps its value unchanged.
        if (params == null || params.size() == 0)
            return;

        List<String> entityProperties = new ArrayList<>(Arrays.asList("id", "name", "mark", "model_id"));
        List<String> entityMarks = params.stream().map(bean -> bean.entityMark).collect(Collectors.toList());

        Filter filter = Filter.in("mark", entityMarks);

        // The row limit equals the number of params, which is enough when each param names a
        // different mark.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(filter, entityProperties, entityMarks.size(), 0, null);

        if (entityList == null || entityList.size() == 0)
            return;

        for (MockScriptParam mockScriptParam : params) {
            String entityMark = mockScriptParam.entityMark;
            String customPropertyId = mockScriptParam.dataId;

            // For params with dataType "1", the mark must also resolve through
            // SysFunctionUtils.getEntityIdByMark, or the param is skipped.
            if ("1".equals(mockScriptParam.dataType)) {
                String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
                if (StringUtils.isBlank(entityId)) {
                    continue;
                }
            }

            // Rows are matched on mark; every returned entity row must have a non-null mark.
            Map<String, Object> entityItem = entityList.stream().filter(bean -> bean.get("mark").equals(entityMark)).findFirst().orElse(null);
            if (entityItem == null) {
                continue;
            }

            String modelId = null;
            String entityId = entityItem.get("id").toString();
            // model_id may be a plain id string or a map carrying the id under "value", as in
            // searchEntity.
            if (entityItem.get("model_id") instanceof String) {
                modelId = (String)entityItem.get("model_id");
            } else if (entityItem.get("model_id") instanceof Map) {
                modelId = (String)((Map)entityItem.get("model_id")).get("value");
            }

            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                continue;
            }

            List<PropertyMeta> propertyMetas = new ArrayList<>(modelMeta.getProperties());
            // The param's dataId is compared with each property's custom_property_id.
            PropertyMeta propertyMeta = propertyMetas.stream().filter(bean -> customPropertyId.equals(bean.getAttrAsStr("custom_property_id"))).findFirst().orElse(null);
            if (propertyMeta == null) {
                // Properties added directly to an entity live in a model whose id is the entity
                // id, so that model is searched next.
                ModelMeta entityMeta = ModelUtil.getModelById(rs, entityId);
                assert entityMeta != null;
                if (entityMeta == null) {
                    continue;
                }
                // 物实体添加属性后也需要添加在使用时可以直接使用
                propertyMetas = new ArrayList<>(entityMeta.getProperties());
                propertyMeta = propertyMetas.stream().filter(bean -> customPropertyId.equals(bean.getAttrAsStr("custom_property_id"))).findFirst().orElse(null);
                if (propertyMeta == null) {
                    continue;
                }
            }

            String dataTypeByProperty = propertyMeta.getAttrAsStr("data_type");

            Object valueAfterTransfer = null;
            // A null mock value is treated as an empty string, so the empty-value defaults below
            // apply.
            if (mockScriptParam.value == null) {
                mockScriptParam.value = "";
            }

            Boolean isEmptyValue = StringUtils.isEmpty(mockScriptParam.value.toString());

            // Example of the rules below: for an Integer property "" becomes 0, "12" becomes 12,
            // and "1.5" fails parsing, which is reported as AppException naming the mark, the
            // value and the target type.
            try {
                if ("String".equals(dataTypeByProperty)) {
                    valueAfterTransfer = mockScriptParam.value.toString();
                } else if ("Integer".equals(dataTypeByProperty)) {
                    if (isEmptyValue) {
                        valueAfterTransfer = 0;
                    } else {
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
                        // Boolean.valueOf gives true only for "true" in any letter case, so "1" or
                        // "yes" become false.
                        valueAfterTransfer = Boolean.valueOf(mockScriptParam.value.toString());
                    }
                } // 时间类型保持原样
                else if ("DateTime".equals(dataTypeByProperty)) {
                    valueAfterTransfer = mockScriptParam.value;
                }
            } catch (Exception e) {
                throw new AppException("物标识为" + entityMark + "的属性值" + mockScriptParam.value + "无法转为" + dataTypeByProperty + "类型，请修改虚拟值");
            }

            // A data_type not listed above leaves valueAfterTransfer null, so the mock value
            // becomes null.
            mockScriptParam.value = valueAfterTransfer;
        }
    }

    /**
     * 聚合数据序列状态类型未获取时，查询补充数据
     * @param params 所有参数，包括总的聚合数据
     * @param stateEntityIds 补充数据id
     * @param stateCustomPropertyIds 补充数据id
     * @param dataList 待补充的聚合数据
     */
    private void stateAggregationComplement(RecordSet rs, Map<String, Object> params, List<String> customPropertyIds,
                                            Set<String> stateEntityIds, Set<String> stateCustomPropertyIds, List<Map<String,
            Object>> dataList, Map<String, String> stateCustomPropertyId2Origin, Set<String> notExistEntityIdCustomPropertyIds){
        // 聚合参数
        Long startTime = (Long)params.get("aggStartTime");
        // Fills values for state placeholders that aggregation left empty, using the last known
        // state before the window, in two stages. Stage one searches the aggregation model found
        // from ruleId for qualified "_state" ids, and removes each pair it finds from the caller's
        // notExistEntityIdCustomPropertyIds. Stage two runs only if pairs remain: it searches raw
        // stored data when there is no aggregation rule id, and otherwise the model named by
        // aggregationModelId. A filled row gets the found value and a duration covering the whole
        // window.
        Long endTime = (Long)params.get("aggEndTime");
        String ruleId = (String)params.get("ruleId");
        String aggRuleId = (String)params.get("aggregationRuleId");
        String aggregationModelId = (String)params.get("aggregationModelId");

        //聚合模型id
        String currAggregationModelId = AggDataUtil.getAggModelIdByRuleEngineId(ruleId);

        // 当前聚合中状态类型的属性id
        List<String> currAggStateCustomPropertyIds = new ArrayList<>();
        // Qualified ids are built for every requested property, not only the missing ones, e.g.
        // "temp" becomes "r1_temp_state" with rule "r1" or "temp_state" without.
        for(String customPropertyId : customPropertyIds){
            // (规则id)_(属性id)_state
            String customPropertyIdState;
            if(StringUtils.isBlank(aggRuleId))
                customPropertyIdState = customPropertyId + "_state";
            else
                customPropertyIdState = aggRuleId + "_" + customPropertyId + "_state";

            currAggStateCustomPropertyIds.add(customPropertyIdState);
        }

        // 查询开始时间之前最后的状态数据，补充到聚合数据集的对应项
        Long aggDuration = endTime - startTime;
        // The look-back window is ten aggregation lengths; for a one-hour window (3,600,000 ms)
        // the search covers the 10 hours before startTime.
        List<Map<String, Object>> lastData = (List<Map<String, Object>>)rs.getMeta().get("iiot_program_system_func").call("agg_last", currAggregationModelId, new ArrayList<>(stateEntityIds), new ArrayList<>(currAggStateCustomPropertyIds), startTime - aggDuration * 10, startTime);
        if (lastData != null && lastData.size() > 0){
            for(Map<String, Object> lastStateData : lastData){
                String entityId = lastStateData.get("entity_id").toString();
                String customPropertyIdState = lastStateData.get("custom_property_id").toString();
                Map<String, Object> dataItem = dataList.stream().filter(bean -> entityId.equals(bean.get("entity_id")) && customPropertyIdState.equals(bean.get("custom_property_id"))).findFirst().orElse(null);
                // Only rows still without a value are filled, so rows that already had a value
                // keep it.
                if(dataItem != null && dataItem.get("value") == null){
                    // 沿用最后的状态值，状态持续整个聚合时间段
                    dataItem.put("value", lastStateData.get("value"));
                    dataItem.put("duration", endTime - startTime);
                }
                // The found id is mapped back to the original property id so that the matching
                // "entity||property" key can be removed.
                String originCustomPropertyId = stateCustomPropertyId2Origin.get(customPropertyIdState);
                notExistEntityIdCustomPropertyIds.remove(entityId+"||"+originCustomPropertyId);
            }
        }

        if(notExistEntityIdCustomPropertyIds.size() == 0){
            return;
        }
        // 根据剩下的数据查询最后一条状态数据后补充，没有聚合规则时从原始数据集查，否则从聚合数据集查
        List<String> notExistEntityIds = new ArrayList<>();
        List<String> notExistCustomPropertyIds = new ArrayList<>();
        // 数据分割
        for(String entityIdCustomPropertyId : notExistEntityIdCustomPropertyIds){
            // "||" is escaped because | is regex alternation; a key that does not split into
            // exactly two parts is ignored.
            String[] entityIdCustomPropertyIdArr = entityIdCustomPropertyId.split("\\|\\|");
            if(entityIdCustomPropertyIdArr.length == 2){
                notExistEntityIds.add(entityIdCustomPropertyIdArr[0]);
                notExistCustomPropertyIds.add(entityIdCustomPropertyIdArr[1]);
            }
        }
        // The split lists only decide whether stage two runs; its query covers all state entities
        // and properties, and the null-value check keeps the values filled in stage one.
        if (notExistEntityIds.size() > 0){
            // 查询
            if(StringUtils.isBlank(aggRuleId)) {
                // 原始数据集查
                lastData = getStoreLastData(rs, new ArrayList<>(stateEntityIds), new ArrayList<>(stateCustomPropertyIds), startTime);
            }else{
                // 聚合数据集查询
                lastData = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_system_func").call("agg_last", aggregationModelId, new ArrayList<>(stateEntityIds), new ArrayList<>(stateCustomPropertyIds), startTime - aggDuration * 10, startTime);
            }

            if(lastData != null && lastData.size() > 0){
                for(Map<String, Object> lastStateData : lastData){
                    String entityId = lastStateData.get("entity_id").toString();
                    String customPropertyId = lastStateData.get("custom_property_id").toString();
                    String customPropertyIdState;
                    // Stage-two results carry original property ids, so the "_state" form is
                    // rebuilt to match the placeholders.
                    if(StringUtils.isBlank(aggRuleId))
                        customPropertyIdState = customPropertyId + "_state";
                    else
                        customPropertyIdState = aggRuleId + "_" + customPropertyId + "_state";

                    Map<String, Object> dataItem = dataList.stream().filter(bean -> entityId.equals(bean.get("entity_id")) && customPropertyIdState.equals(bean.get("custom_property_id"))).findFirst().orElse(null);
                    if(dataItem != null && dataItem.get("value") == null){
                        // 沿用最后的状态值，状态持续整个聚合时间段
                        dataItem.put("value", lastStateData.get("value"));
                        dataItem.put("duration", endTime - startTime);
                    }
                }
            }
        }
    }
}
