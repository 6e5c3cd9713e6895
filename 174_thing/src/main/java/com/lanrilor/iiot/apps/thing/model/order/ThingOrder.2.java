package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令模型")
public class ThingOrder extends Model {

    static Property name = Property.String().displayName("指令名称").length(128).validationType("^[\\u4e00-\\u9fa5\\w]+$").isRequired()
            .tooltips("请输入指令名称");

    static Property description = Property.String().length(500).displayName("描述").tooltips("请输入内容");

    public static class OrderDefine {
        public String property_id;
        public String value;
        public String data_type;
    }

    public static class AdvancedSetting {
        public List<combinationOrder> combination_orders;
        // 返回指令执行结果
        public boolean need_feedback_result;
        // 执行失败重试
        public boolean need_retryon_failure;
        // 重试次数
        public Integer retry_count;
        // 重试间隔
        public Integer retry_interval;
        // 周期下发
        public boolean is_periodic_dispatch;
        // 重复频率
        public RepetitionFrequency repetition_frequency;
        // 周期下发结束日期
        public String end_date;
        // 周
        public Integer dayofweek;
        // 下发时间
        public String dispatch_time;
        // 离线下发配置
        public boolean is_offline_dispatch;
        // 指令有效期
        public Integer command_expiration_time;
        // 有效时间单元
        public TimeUnit time_unit;

    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) throws Exception {
        String orderId = (String) values.get("order_id");
        String orderName = (String) values.get("name");
        String modelId = rs.getStr("model_id");
        Filter filter = Filter.equal("model_id", modelId).and(Filter.equal("order_id", orderId));
        List<Map<String, Object>> existList = rs.search(filter,
                Arrays.asList("order_id"), 1000, 0, null);
        for (Map<String, Object> orderItem : existList) {
            String id = orderItem.get("id").toString();
            if (!id.equals(rs.getId())) {
                throw new MetaException("指令ID \"" + orderId + "\"已存在, 请修改");
            }
        }
        Filter nameFilter = Filter.equal("model_id", modelId).and(Filter.equal("name", orderName));
        List<Map<String, Object>> nameCheckList = rs.search(nameFilter,
                Arrays.asList("order_id"), 1, 0, null);
        for (Map<String, Object> orderItem : nameCheckList) {
            String id = orderItem.get("id").toString();
            if (!id.equals(rs.getId())) {
                throw new MetaException("指令名称 \"" + orderName + "\"已存在，请修改后新增");
            }

        }

        //如果是周期下发，则结束日期必须大于当天
        String extendInfo = (String) values.get("extend_info");
        if(StringUtils.isNotBlank(extendInfo)) {
            AdvancedSetting setting = JSON.parseObject(extendInfo, AdvancedSetting.class);

            if (setting.is_periodic_dispatch && StringUtils.isNotBlank(setting.end_date)) {
                // 将字符串转换为LocalDate对象
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDate givenDate = LocalDate.parse(setting.end_date, formatter);

                // 获取当天的日期
                LocalDate currentDate = LocalDate.now();

                // 比较日期
                if (!givenDate.isAfter(currentDate)) {
                    throw new UserException("结束日期不能小于或等于当天");
                }
            }
        }

        //如果指令已被组合指令引用,则不允许将其改为动态指令
        if(values.containsKey("is_dynamic_parameter") && (Boolean)values.get("is_dynamic_parameter")){
            List<Map<String, Object>> checkMapList = rs.search(Filter.like("extend_info",rs.getId()), Collections.singletonList("id"), 1, 0, "");
            if(CollectionUtils.isNotEmpty(checkMapList)){
                throw new AppException("当前指令已被组合指令引用，不能修改为动态指令");
            }
        }

        // 先删除对应的规则引擎和指令程序
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");

        List<String> ruleEngineIds = (List<String>) rs.get("ruleengine_ids");
        if (!Objects.isNull(ruleEngineIds) && !ruleEngineIds.isEmpty()) {
            ruleEngineRs.call("removeRuleContext", ruleEngineIds);
            ruleEngineRs.browse(ruleEngineIds).delete();
        }

        String programId = (String) rs.getStr("program_id");
        if(StringUtils.isNotBlank(programId)){
            userProgramRs.browse(programId).delete();
        }

        // 再新增对应的规则引擎和指令程序
        String programScript = null;
        String orderDesc = null;
        String orderType = (String) values.get("order_type");
        switch (orderType) {
            case "2":
                // 写值指令模板
                if (values.containsKey("is_dynamic_parameter") && (Boolean) values.get("is_dynamic_parameter")) {
                    programScript = "$entityIds$.each { entityId ->\n\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrderWithParams\",entityId,$parameterMap$) \n}";
                } else {
                    programScript = "$entityIds$.each { entityId ->\n\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrder\",entityId,$triggerPolicy$) \n}";
                }
                orderDesc = "属性点写值指令";
                break;
            case "3":
                // 自定义指令
                programScript = (String) values.get("order_text");
                orderDesc = "自定义指令";
                break;
            case "5":
                // 组合指令模板
                programScript = "$entityIds$.each { entityId ->\n\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"combinationOrder\",entityId,$triggerPolicy$) \n}";
                orderDesc = "组合指令";
                break;
            default:
                    // do nothing
                break;

        }
        // 创建新的规则引擎和指令程序
        createProgramAndRuleEngine(rs, values, programScript, orderDesc, null);

        RecordSet result = (RecordSet)rs.callSuper(ThingOrder.class, "update", new Object[]{values});
        return result;

    }

    //指令删除
    public boolean delete(RecordSet rs) {

        // 获取所有要删除的指令ID
        String[] orderIds = rs.getIds();

        //判断删除的指令中，是否存在关联实体有周期运行指令，若存在则不允许删除
        List<Map<String, Object>> runningEntityList = rs.getMeta().get("iiot_entity_order").search(Filter.in("order_id", orderIds), Arrays.asList("entity_id", "running_status"), 100000, 0, "");
        if (runningEntityList != null) {
            runningEntityList = runningEntityList.stream()
                    .filter(p -> "1".equals(p.get("running_status")))
                    .collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(runningEntityList)) {
            throw new UserException("删除失败，相关联的实体存在周期运行指令中，请中止后再试");
        }

        //获取指令 关联规则引擎 关联指令程序信息
        List<Map<String, Object>> orderList = rs.search(Filter.in("id",orderIds), Arrays.asList("program_id", "ruleengine_ids"), 100000, 0, "");

        // 通过指令id 删除关联规则引擎
        Set<String> ruleEngineIds = new HashSet<>();
        List<Map<String, Object>> orderMapList = orderList.stream().filter(u -> !Objects.isNull(u.get("ruleengine_ids"))).collect(Collectors.toList());
        for (Map<String, Object> orderMap : orderMapList) {
            ruleEngineIds.addAll((List<String>) orderMap.get("ruleengine_ids"));
        }
        if (!ruleEngineIds.isEmpty()) {
            RecordSet ruleEngine_rs = rs.getMeta().get("iiot_ruleengine");
            ruleEngine_rs.browse(ruleEngineIds).delete();
            ruleEngine_rs.call("removeRuleContext", new ArrayList<>(ruleEngineIds));
        }

        //删除 关联指令程序
        List<String> programIds = orderList.stream().map(u -> (String) u.get("program_id")).collect(Collectors.toList());
        if(!programIds.isEmpty()){
            rs.getMeta().get("iiot_program_user_program").browse(programIds).delete();
        }

        return (boolean)(Boolean)rs.callSuper(ThingOrder.class,"delete", new Object[0]);
    }
    //指令查询 -可查询实体对应模型的上级指令
    public List<Map<String, Object>> search(RecordSet rs,Filter filter, List<String> properties, Integer limit, Integer offset, String order){

        if (filter != null) {
            RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
            for (Object filterOp: filter) {
                if (!(filterOp instanceof Filter.FilterOp)) continue;
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();

                if (!"model_id".equals(field)) {
                    continue;
                }
                Object value = child.getValue();
                String op = child.getOp();
                Set<String> modelIds = new HashSet<>();
                if (op.equals("=")) {
                    String modelId = (String) value;
                    while (StringUtils.isNotBlank(modelId) &&
                            !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
                        modelIds.add(modelId);
                        RecordSet parentModelRs = model_rs.browse(new String[]{modelId});
                        modelId = parentModelRs.getStr("parents");
                    }
                    child.setOp("in");
                    child.setValue(modelIds);
                }

                if (op.equals("in")) {
                    ArrayList<String> inputModelIds = (ArrayList<String>) value;

                    for (String inputModelId : inputModelIds) {
                        String modelId = inputModelId;
                        while (StringUtils.isNotBlank(modelId) &&
                                !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
                            modelIds.add(modelId);
                            RecordSet parentModelRs = model_rs.browse(new String[]{modelId});
                            modelId = parentModelRs.getStr("parents");
                        }
                    }
                    child.setValue(modelIds);
                }
            }
        }
        if(properties.contains("property_id")){
            properties.remove("property_id");
        }
        if(properties.contains("value")){
            properties.remove("value");
        }
        return (List<Map<String, Object>>)rs.callSuper(ThingOrder.class, "search", new Object[]{filter, properties, limit, offset, order});
    }

    public long count(RecordSet rs,Filter filter){
        if (filter != null) {
            RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
            for (Object filterOp: filter) {
                if (!(filterOp instanceof Filter.FilterOp)) continue;
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();

                if (!"model_id".equals(field)) {
                    continue;
                }
                Object value = child.getValue();
                String op = child.getOp();
                Set<String> modelIds = new HashSet<>();
                if (op.equals("=")) {
                    String modelId = (String) value;
                    while (StringUtils.isNotBlank(modelId) &&
                            !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
                        modelIds.add(modelId);
                        RecordSet parentModelRs = model_rs.browse(new String[]{modelId});
                        modelId = parentModelRs.getStr("parents");
                    }
                    child.setOp("in");
                    child.setValue(modelIds);
                }

                if (op.equals("in")) {
                    ArrayList<String> inputModelIds = (ArrayList<String>) value;

                    for (String inputModelId : inputModelIds) {
                        String modelId = inputModelId;
                        while (StringUtils.isNotBlank(modelId) &&
                                !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
                            modelIds.add(modelId);
                            RecordSet parentModelRs = model_rs.browse(new String[]{modelId});
                            modelId = parentModelRs.getStr("parents");
                        }
                    }
                    child.setValue(modelIds);
                }
            }
        }
        return (long)rs.callSuper(ThingOrder.class, "count", new Object[]{filter});
    }

    // 写值指令显示为 "属性:值" 列表，自定义指令显示指令文本
    public String get_order_display(RecordSet rs,String propertyName){
        String result = "";
        if(rs != null && rs.any()){
            if("2".equals(rs.getStr("order_type"))){
                Object propertyMap = rs.getObject("property_map");
                String map_str = null;
                if(propertyMap instanceof String){
                    map_str = (String)propertyMap;
                } else{
                    map_str =  JSONObject.toJSONString(propertyMap);
                }
                List<OrderDefine> orderDefines = JSON.parseArray(map_str,OrderDefine.class);
                if(Objects.isNull(orderDefines)){
                    return result;
                }
                for(OrderDefine orderDefine : orderDefines){
                    if(StringUtils.isBlank(result)){
                        result = String.format("%s:%s",orderDefine.property_id,orderDefine.value);
                    } else{
                        result += String.format(",%s:%s",orderDefine.property_id,orderDefine.value);
                    }
                }
            } else if("3".equals(rs.getStr("order_type"))){
                result = rs.getStr("order_text");
            }
        }
        return result;
    }

    @SDK.MethodService(name = "execute_order", description = "指令执行")
    public boolean execute_order(RecordSet rs, String entity_id) {
        return (Boolean) rs.call("execute_order_with_params", entity_id, null);
    }

    public boolean executeOrderAction(RecordSet rs,
                                      String entityId,
                                      String requestId,
                                      String parentRequestId,
                                      String triggerPolicy) throws Exception {
        boolean result;
        if(Objects.isNull(rs) || rs.size()!=1){
            throw new UserException("rs期望单一记录");
        }
        String orderType = rs.getStr("order_type");
        switch (orderType){
            case "1":
                // 标准指令
                result = executeStandardOrder(rs,entityId);
                break;
            case "2":
                // 写值指令
                result = executePropertyUpdateOrder(rs,entityId,requestId,parentRequestId, triggerPolicy);
                break;
            case "3":
                // 自定义指令
                result = executeCustomOrder(rs,entityId);
                break;
            case "5":
                // 组合指令
                result = executeCombinationOrder(rs,entityId,requestId,parentRequestId,triggerPolicy);
                break;
            default:
                throw new UserException("未支持的指令格式:"+orderType);
        }

        return result;
    }

    @SDK.MethodService(description = "指令终止")
    public boolean stopEntityOrder(RecordSet rs,String entity_id) throws InterruptedException {
        if(Objects.isNull(rs) || rs.size()!=1){
            throw new UserException("指令终止期望单一记录");
        }

        /**
         *   1. 根据指令标识ID以及实体标识ID获取指令执行信息
         *   2. 获取指令挂载的规则引擎标识id，此时会返回一个List
         *   3. 遍历规则引擎，调用getRuleContext方法获取规则引擎上下文content，此时会返回map结构
         *   4. 判断上下文中是否包含$entityIds$，如果存在，则将该实体从列表中移除
         *   5. 最后调用addRuleContext方法，将规则引擎标识ID和修改后的上下文添加到规则引擎中
         */

        /*>>>> step 1. 根据指令标识ID以及实体标识ID获取指令执行信息*/
        if(StringUtils.isBlank(entity_id)){
            throw new UserException("实体ID不能为空");
        }
        String current_order_id = rs.getId();
        List<Map<String, Object>> entityOrderList = (List<Map<String, Object>>) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity",current_order_id,entity_id);
        if (Objects.isNull(entityOrderList) || entityOrderList.isEmpty()) {
            throw new UserException("未找到当前实体对应的指令配置信息");
        }
        Map<String, Object> entityOrderMap = entityOrderList.get(0);
        String extendInfoStr = (String) entityOrderMap.get("extend_info");
        if (StringUtils.isBlank(extendInfoStr)) {
            throw new UserException("当前实体指令高级设置为空");
        }
        String runningStatus = (String) entityOrderMap.get("running_status");
        if (!"1".equals(runningStatus)) {
            throw new UserException("当前指令未运行，无法终止");
        }

        /*>>>> step 2. 获取指令挂载的规则引擎标识id*/
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        List<String> ruleEngineIds = (List<String>) entityOrderMap.get("ruleengine_ids");

        /*>>>> step 3. 遍历规则引擎，调用getRuleContext方法获取规则引擎上下文content*/
        for (String ruleEngineId : ruleEngineIds) {
            Map map = (Map) ruleEngineRs.call("getRuleContext",ruleEngineId);
            if(Objects.isNull(map) || !map.containsKey("$entityIds$")){
                continue;
            }
            /*>>>> step 4. 如果上下文中存在，将该实体从列表中移除*/
            List<String> entityIds = (List<String>)map.get("$entityIds$");
            if (!Objects.isNull(entityIds) && !entityIds.isEmpty()) {
                entityIds.remove(entity_id);
                /*>>>> step 5. 最后调用addRuleContext方法，将规则引擎标识ID和修改后的上下文添加到规则引擎中*/
                map.put("$entityIds$",entityIds);
                ruleEngineRs.call("addRuleContext",ruleEngineId,JSON.toJSONString(map));
            }
        }

        return true;
    }



}
