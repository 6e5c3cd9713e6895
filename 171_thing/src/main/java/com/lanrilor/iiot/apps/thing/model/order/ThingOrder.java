/*
 * Stores and manages command definitions ("orders") attached to thing models, and overrides
 * create, update, delete, search and count to add validation and linked records. Saving an order
 * of type "2", "3" or "5" goes through createProgramAndRuleEngine, which creates a user program
 * whose script runs over entity ids and calls back into this model. When extend_info turns on
 * periodic dispatch, it also creates a timer rule engine and registers a rule context holding
 * $orderId$, $triggerPolicy$ and $entityIds$. The order row keeps program_id and ruleengine_ids,
 * and update and delete remove those linked records before they are rebuilt or the row goes away.
 * Search and count widen model_id conditions to the model's ancestor chain so inherited orders
 * show up, and the service methods build per-entity order lists, start or stop orders together
 * with their engines, and issue the sie_NTP standard order.
 */
package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.StandardOrderUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderData;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.iiot.apps.thing.common.order.OrderExecutionManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指令模型
 */
@SDK.Model(name="iiot_thing_order", parent = "iiot_factory_scope", displayName="指令模型", type=SDK.Model.ModelType.Buss, isAutoLog= Bool.True)
public class ThingOrder extends Model {
    /**
     * Used only where failures are caught and logged instead of thrown: in
     * deleteOrderPropertyByPropertyId and saveOrderCache.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingOrder.class);

    /**
     * One element of the property_map JSON array. fastjson fills these public fields by name when
     * get_order_display and deleteOrderPropertyByPropertyId parse the array, and it writes them
     * back by the same names when the array is re-serialized.
     */
    public static class OrderDefine {

        public String property_id;
        public String value;
        public String data_type;
        //增加标志，是否是动态传参
        public Boolean is_dynamic_parameter;
    }

    /**
     * One step of a combination order, listed in AdvancedSetting.combination_orders. No field is
     * read directly in this class; the whole list goes to
     * OrderExecutionManager.parseAndBuildOrderNodes when a program is created.
     */
    public static class combinationOrder {
        public String order_id;
        public String requestId;
        public String pre_order_id;
        //增加延时处理：单位：秒
        public Integer delay_second;
        //增加动态参数
        public Map<String, Object> order_id___values;
        public Map<String, Object> pre_order_id___values;
    }

    /**
     * Maps each constant to and from its Chinese label. getDisplayName gives "" for null and
     * getByName gives null for unknown text, so getByName(getDisplayName(x)) returns x for all
     * three constants. createProgramAndRuleEngine and createRuleEngine branch on the constant's
     * toString(), so renaming a constant changes which trigger policy and engine schedule are
     * chosen.
     */
    public enum RepetitionFrequency {
        NOT_REPEAT, EVERY_DAY, EVERY_WEEK;
        public static String getDisplayName(RepetitionFrequency repetitionFrequency) {
            if (NOT_REPEAT.equals(repetitionFrequency)) return "不重复";
            else if (EVERY_DAY.equals(repetitionFrequency)) return "每天";
            else if (EVERY_WEEK.equals(repetitionFrequency))  return "每周";
            return "";
        }
        public static RepetitionFrequency getByName(String name) {
            if ("不重复".equals(name)) return NOT_REPEAT;
            else if ("每天".equals(name)) return EVERY_DAY;
            else if ("每周".equals(name))  return EVERY_WEEK;
            return null;
        }
    }

    /**
     * Unit for AdvancedSetting.command_expiration_time. saveOrderCache turns it into seconds by
     * multiplying by 60, 3600 or 86400, and the label mapping behaves like RepetitionFrequency's:
     * "" and null for unknown input.
     */
    public enum TimeUnit {
        MINUTES, HOURS, DAYS;
        public static String getDisplayName(TimeUnit timeUnit) {
            if (MINUTES.equals(timeUnit)) return "分钟";
            else if (HOURS.equals(timeUnit)) return "小时";
            else if (DAYS.equals(timeUnit))  return "天";
            return "";
        }
        public static TimeUnit getByDisplayName(String unit) {
            if ("分钟".equals(unit)) return TimeUnit.MINUTES;
            else if ("小时".equals(unit)) return TimeUnit.HOURS;
            else if ("天".equals(unit)) return TimeUnit.DAYS;
            return null;
        }
    }

    /**
     * Advanced settings parsed by fastjson from the extend_info text whenever an order is saved or
     * listed. When is_periodic_dispatch is true, repetition_frequency and dispatch_time are
     * required, and dayofweek is also required for EVERY_WEEK. end_date uses "yyyy-MM-dd" and must
     * fall after today on update. dispatch_time goes through LocalTime.parse, so it must be an ISO
     * time such as "08:30". is_offline_dispatch, command_expiration_time and time_unit are read
     * only by saveOrderCache.
     */
    public static class AdvancedSetting {

        public List<combinationOrder> combination_orders;
        public boolean need_feedback_result;
        public boolean need_retryon_failure;
        public Integer retry_count;
        public Integer retry_interval;
        public boolean is_periodic_dispatch;
        public RepetitionFrequency repetition_frequency;
        public String end_date;
        public Integer dayofweek;
        public String dispatch_time;
        public boolean is_offline_dispatch;
        public Integer command_expiration_time;
        public TimeUnit time_unit;
    }

    /**
     * Uniqueness of order_id and name is checked per model_id, and search, count and the entity
     * lookups widen this value to the model's ancestors.
     */
    static Property model_id = Property.ManyToOne("iiot_thing_model").displayName("模型").length(50);

    static Property name = Property.String()
            .displayName("指令名称")
            .length(128)
            .validationType("^[\\u4e00-\\u9fa5\\w]+$")
            .isRequired()
            .tooltips("请输入指令名称");

    /**
     * Business identifier made of word characters only, unique within one model. It is distinct
     * from the record id, which is what history rows and entity links store in their own order_id
     * columns.
     */
    static Property order_id = Property.String()
            .displayName("指令ID")
            .length(128)
            .validationType("^[\\w]+$")
            .isRequired()
            .tooltips("请输入指令ID");

    /**
     * Seconds, from 3 to 3600. getExecutableOrder uses it both for the history timeout text and
     * for the delay in milliseconds before the timeout task runs.
     */
    static Property order_timeout = Property.Integer()
            .displayName("命令超时时间(秒)")
            .isRequired()
            .defaultValue(15)
            .minValue(3)
            .maxValue(3600);

    /**
     * Chooses the create path. "1" goes to createStandardOrder, "2", "3" and "5" go to createOrder
     * with a generated or custom script, and "4" matches no case in create's second loop, so such
     * an entry is validated but not inserted there.
     */
    static Property order_type = Property.Enum()
            .displayName("指令类型")
            .values(new LinkedHashMap<String, String>() {{
                put("1", "标准指令");
                put("2", "属性点写值");
                put("3", "自定义命令");
                put("4", "指标计算");
                put("5", "组合指令");
            }})
            .isRequired();

    /**
     * JSON array of OrderDefine entries, up to 10000 characters. It may arrive as a List or as a
     * String, so each reader converts through JSON text before parsing, and property_id values
     * must be distinct within one order.
     */
    static Property property_map = Property.Object(OrderDefine.class)
            .length(10000)
            .displayName("属性点写值");

    /**
     * For type "3" this text becomes the user program's content as it is, and get_order_display
     * shows it.
     */
    static Property order_text = Property.Text().displayName("标准指令|自定义指令字符串");

    /**
     * Not stored; the engine fills it on each read by calling get_order_display.
     */
    static Property order_display = Property.Text().displayName("指令内容")
            .isStore(Bool.False)
            .computeMethod("get_order_display");

    static Property description = Property.String()
            .length(500)
            .displayName("描述")
            .tooltips("请输入内容");

    static Property entity_id = Property.ManyToOne("iiot_thing_entity").displayName("实体ID");

    /**
     * Reverse link: history rows point back through their order_id column.
     */
    static Property order_history_ids = Property.OneToMany("iiot_thing_order_history", "order_id").displayName("指令执行历史");

    static Property is_security_setting = Property.Boolean().displayName("安全设置");

    /**
     * Id of the user program created for this order. update and delete remove that program before
     * recreating or dropping the order.
     */
    static Property program_id = Property.String().displayName("脚本ID");

    /**
     * JSON text of AdvancedSetting. An empty value means no rule engine is created and
     * ruleengine_ids is set to null.
     */
    static Property extend_info = Property.Text().displayName("扩展信息");

    /**
     * Rule engine ids for this order. createProgramAndRuleEngine stores either a one-element list
     * or null.
     */
    static Property ruleengine_ids = Property.List().displayName("规则引擎ID列表");

    /**
     * "1" or "0". startOrder and stopOrder flip it and also start or stop every linked rule
     * engine.
     */
    static Property is_enable = Property.Enum()
            .displayName("启用状态")
            .isRequired()
            .values(new HashMap<String, String>() {{
                put("1", "启用");
                put("0", "停用");
            }})
            .defaultValue("1");

    /**
     * When true on a type "2" order, the generated script calls propertyUpdateOrderWithParams with
     * $parameterMap$ instead of propertyUpdateOrder with $triggerPolicy$. update refuses to switch
     * it on while another order's extend_info text contains this order's id.
     */
    static Property is_dynamic_parameter =Property.Boolean().displayName("是否动态传参");

    /**
     * 是否父节点的报警 非存储字段
     */
    static Property from_parent = Property.Boolean().displayName("是否父节点的报警").isStore(Bool.False);

    /**
     * A type "2" order joins each property_id:value pair with commas; for example entries {p1,"5"}
     * and {p2,"on"} give "p1:5,p2:on". A type "3" order returns order_text, and any other type, an
     * empty record set or an unparsable array gives "". property_map may be stored as text or as a
     * structured object, so non-strings are serialized first and a single parse path handles both.
     */
    public String get_order_display(RecordSet rs, String propertyName) {
        String result = "";
        if(rs == null || !rs.any()){
            return result;
        }
        if("2".equals(rs.getStr("order_type"))){
            Object propertyMap = rs.getObject("property_map");
            //转换成string
            String map_str = null;
            if(propertyMap instanceof String){
                map_str = (String)propertyMap;
            }else {
                map_str = JSONObject.toJSONString(propertyMap);
            }
            List<OrderDefine> orderDefines = JSON.parseArray(map_str, OrderDefine.class);
            if(Objects.isNull(orderDefines)) return result;

            for (OrderDefine orderDefine : orderDefines){
                // The first pair starts the string and each later pair is prefixed with a comma; a
                // pair always contains ":", so after the first pass the result is never blank.
                if(StringUtils.isBlank(result)){
                    result = String.format("%s:%s", orderDefine.property_id, orderDefine.value);
                }else {
                    result += String.format(",%s:%s", orderDefine.property_id, orderDefine.value);
                }
            }
        }else if("3".equals( rs.getStr("order_type"))){
            result = rs.getStr("order_text");
        }
        return result;
    }

    /**
     * Runs in two passes. The first loop validates every entry (database duplicates, duplicates
     * within this batch, and property_map contents), so one bad entry stops the batch before any
     * row is inserted. The second loop inserts each entry by type. Only the type "1" branch
     * assigns result, so the method returns the record set of the last standard order in the list,
     * or null when the list has none.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) throws Exception {

        // The per-model sets catch duplicates inside the same call, which the database search
        // cannot see because nothing is inserted until the second loop. For example, two entries
        // with model m1 and order_id "open" both pass the search, and the second then fails on the
        // set.
        Map<String, Set<String>> modelIdOrderIdSet = new HashMap<>();
        Map<String, Set<String>> modelIdOrderNameSet = new HashMap<>();
        for(Map<String, Object> orderItem: valuesList){
            String modelId = (String)orderItem.get("model_id");
            String orderId = (String)orderItem.get("order_id");
            String orderName = (String) orderItem.get("name");
            // ID 检查
            Filter filter = Filter.equal("model_id", modelId).and(Filter.equal("order_id", orderId));
            // A limit of 1 is enough because only existence matters.
            List<Map<String, Object>> existList = rs.search(filter, Collections.singletonList("order_id"), 1, 0, null);
            if (existList != null && existList.size() > 0) {
                throw new AppException("指令ID " + "\"" + orderId + "\"" + "已存在，请修改后新增");
            }

            Set<String> orderIdSet = modelIdOrderIdSet.get(modelId);
            // On first sight of a model a fresh set is made; it is stored back in the map only
            // after both checks pass.
            if (orderIdSet == null) {
                orderIdSet = new HashSet<>();
            }
            Set<String> orderNameSet = modelIdOrderNameSet.get(modelId);
            if (orderNameSet == null) {
                orderNameSet = new HashSet<>();
            }
            // ID 检查
            if (orderIdSet.contains(orderId)) {
                throw new AppException("同一次新增，指令ID " + "\"" + orderId + "\"" + "存在重复选项，请修改后新增");
            }
            orderIdSet.add(orderId);
            // Name 检查
            if (orderNameSet.contains(orderName)) {
                throw new AppException("同一次新增，指令名称 " + "\"" + orderName + "\"" + "存在重复选项，请修改后新增");
            }
            orderNameSet.add(orderName);
            Filter nameFilter = Filter.equal("model_id", modelId).and(Filter.equal("name", orderName));
            List<Map<String, Object>> nameCheckList = rs.search(nameFilter, Collections.singletonList("order_id"), 1, 0, null);
            if (nameCheckList != null && nameCheckList.size() > 0) {
                throw new AppException("指令名称 " + "\"" + orderName + "\"" + "已存在，请修改后新增");
            }

            modelIdOrderIdSet.put(modelId, orderIdSet);
            modelIdOrderNameSet.put(modelId, orderNameSet);

            // 重复检查
            Object propertyMapObj = orderItem.get("property_map");
            // A List is turned into JSON text and parsed back as maps, and a String is parsed
            // directly. Any other type leaves the list null, so the checks below are skipped.
            if(!Objects.isNull(propertyMapObj)){
                List<Map> propertyMapList = null;
                if(propertyMapObj instanceof List){
                    String jsonString = JSON.toJSONString(propertyMapObj);
                    propertyMapList = JSON.parseArray(jsonString, Map.class);
                }else if(propertyMapObj instanceof String){
                    propertyMapList = JSON.parseArray((String)propertyMapObj, Map.class);
                }

                if(CollectionUtils.isNotEmpty(propertyMapList)){
                    Set<String> propertyIds = new HashSet<>();
                    for (Map<String,Object> parameterMap : propertyMapList){
                        // Entries with a null or blank property_id skip the duplicate check but
                        // still go through checkUpdateParameterMap.
                        if(parameterMap.get("property_id")!=null&&StringUtils.isNotBlank(parameterMap.get("property_id").toString())){
                            String propertyId = parameterMap.get("property_id").toString();
                            if(propertyIds.contains(propertyId)){
                                throw new AppException("受控属性"+propertyId+"不允许重复");
                            }
                            propertyIds.add(parameterMap.get("property_id").toString());
                        }

                        //参数检查
                        checkUpdateParameterMap(rs,parameterMap, modelId);
                    }
                }
            }


        }

        RecordSet result = null;
        for(Map<String, Object> orderMap: valuesList) {

            // order_type must be a non-null String here, because a switch on a null String throws
            // NullPointerException.
            String orderType = (String)orderMap.get("order_type");
            switch (orderType) {
                case "1": {

                    result = createStandardOrder(rs, orderMap);
                    break;
                }
                case "2": {

                    // The flag is cast to Boolean, so when present and non-null it must be a real
                    // boolean, not the text "true".
                    if(orderMap.containsKey("is_dynamic_parameter") && orderMap.get("is_dynamic_parameter")!=null && (Boolean) orderMap.get("is_dynamic_parameter")){
                        // The $...$ placeholders are filled from the rule context;
                        // createProgramAndRuleEngine registers $orderId$, $triggerPolicy$ and
                        // $entityIds$.
                        createOrder(rs, orderMap, "$entityIds$.each { entityId ->\n" +
                                "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrderWithParams\",entityId,$parameterMap$) \n" +
                                "}","属性点写值指令");
                    }else{
                        createOrder(rs, orderMap, "$entityIds$.each { entityId ->\n" +
                                "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrder\",entityId,$triggerPolicy$) \n" +
                                "}","属性点写值指令");
                    }


                    break;
                }
                case "3": {
                    createOrder(rs, orderMap, (String) orderMap.get("order_text"), "自定义指令");
                    break;
                }
                case "5":{
                    // Runs before createOrder, so a combination order without steps fails before
                    // its program is created; entries earlier in the list have already been
                    // inserted by then.
                    checkCombinationOrder(rs, orderMap);
                    createOrder(rs, orderMap, "$entityIds$.each { entityId ->\n" +
                            "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"combinationOrder\",entityId,$triggerPolicy$) \n" +
                            "}","组合指令");
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Single-record update. The record's own id is injected so beforeUpdate's id checks and its
     * "same row is allowed" rule work, and the stored model_id scopes the uniqueness checks.
     * beforeUpdate may write program_id and ruleengine_ids into values, and the super update then
     * saves those new links.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) throws Exception {

        if(!values.containsKey("id")) {
            values.put("id", rs.getId());
        }

        // Arrays.asList wraps the same map object, so changes beforeUpdate makes to it reach the
        // super call.
        List<Map<String, Object>> valueList = Arrays.asList(values);
        beforeUpdate(rs, rs.getStr("model_id"), valueList);

        RecordSet result = (RecordSet)rs.callSuper(ThingOrder.class, "update", new Object[] {values});
        return result;
    }

    /**
     * Order of steps: every entry needs an id; the method returns quietly if none of the ids
     * exist; then order_id and name uniqueness within modelId, end date, the dynamic-parameter
     * reference check and property_map validation. After that, the old rule engines and program
     * are removed and new ones are created for each entry that carries order_type. All validation
     * happens before any deletion, so a failed check leaves the existing program and engines in
     * place.
     */
    public void beforeUpdate(RecordSet rs, String modelId, List<Map<String, Object>> valueList) throws Exception {

        for (Map<String, Object> values: valueList) {

            if(values.get("id") == null) {
                throw new AppException("ID不能为空");
            }
        }

        List<String> idList = valueList.stream().map(bean -> {
            return bean.get("id").toString();
        }).collect(Collectors.toList());

        Filter filterId = Filter.in("id", idList);
        // The large limit makes the lookup effectively unbounded; the result is used only to test
        // whether any row exists.
        List<Map<String, Object>> existListById = rs.search(filterId, Arrays.asList("order_id", "name", "ruleengine_ids", "program_id"), 100000000, 0, null);
        if(CollectionUtils.isEmpty(existListById)) {
            return;
        }

        // OrderId 重复检查
        List<String> orderIdList = valueList.stream().filter(bean -> bean.get("order_id") != null).map(bean -> bean.get("order_id").toString()).collect(Collectors.toList());
        // Only entries that actually carry a new order_id are checked; entries that leave it
        // unchanged skip the search.
        if (CollectionUtils.isNotEmpty(orderIdList)) {
            Filter filter = Filter.equal("model_id", modelId).and(Filter.in("order_id", orderIdList));
            List<Map<String, Object>> existListByOrderId = rs.search(filter, Arrays.asList("order_id"), 1000, 0, null);
            for (Map<String, Object> orderItem: existListByOrderId) {
                String id = orderItem.get("id").toString();
                // A conflict is matched to the entry being updated that carries the same new
                // order_id. A
                // hit with a different row id means another order in the model already holds that
                // value, while a hit on the same row is allowed.
                Map<String, Object> existMap = valueList.stream().filter(bean -> {
                    return bean.get("order_id") != null && bean.get("order_id").equals(orderItem.get("order_id"));
                }).findFirst().orElse(null);
                if (existMap == null) {
                    continue;
                }
                if (!id.equals(existMap.get("id").toString())) { // 有重复，但是是自己就放行
                    throw new AppException("指令ID \"" + orderItem.get("order_id") + "\"" + "已存在, 请修改");
                }
            }
        }

        // Name 重复检查
        List<String> orderNameList = valueList.stream().filter(bean -> bean.get("name") != null).map(bean -> bean.get("name").toString()).collect(Collectors.toList());
        // Same rule as for order_id: a name already used by another row of the model fails, while
        // a hit on the entry's own row passes.
        if (CollectionUtils.isNotEmpty(orderNameList)) {
            Filter filterName = Filter.equal("model_id", modelId).and(Filter.in("name", orderNameList));
            List<Map<String, Object>> existListByName = rs.search(filterName, Arrays.asList("order_id", "name"), 1000, 0, null);
            for (Map<String, Object> orderItem: existListByName) {
                String id = orderItem.get("id").toString();
                Map<String, Object> existMap = valueList.stream().filter(bean -> {
                    return bean.get("name") != null && bean.get("name").equals(orderItem.get("name"));
                }).findFirst().orElse(null);
                if (existMap == null) {
                    continue;
                }
                if (!id.equals(existMap.get("id").toString())) { // 有重复，但是是自己就放行
                    throw new AppException("指令名称 \"" + orderItem.get("name") + "\"" + "已存在, 请修改");
                }
            }
        }

        for (Map<String, Object> values: valueList) {
            // 结束日期检查
            String extendInfo = (String)values.get("extend_info");
            if(StringUtils.isNotBlank(extendInfo)){
                AdvancedSetting setting = JSON.parseObject(extendInfo, AdvancedSetting.class);
                if(setting.is_periodic_dispatch && StringUtils.isNotBlank(setting.end_date)){
                    // An end_date in another format throws DateTimeParseException rather than
                    // AppException.
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    LocalDate givenDate = LocalDate.parse(setting.end_date, formatter);
                    LocalDate currentDate = LocalDate.now();
                    // isAfter is strict, so an end date equal to today is rejected and tomorrow
                    // passes.
                    if(!givenDate.isAfter(currentDate)){
                        throw new AppException("结束日期不能小于或等于当天");
                    }
                }
            }
            if(values.containsKey("is_dynamic_parameter") && (Boolean)values.get("is_dynamic_parameter")){
                // Filter.like matches substrings, so any other row whose extend_info text contains
                // this id blocks the change. The row itself is excluded by the notEqual on id.
                List<Map<String, Object>> checkMapList = rs.search(Filter.like("extend_info", values.get("id")).and(Filter.notEqual("id", values.get("id"))), Collections.singletonList("id"), 1, 0, "");
                if(CollectionUtils.isNotEmpty(checkMapList)){
                    throw new AppException("当前指令已被组合指令引用，不能修改为动态指令");
                }
            }
            // A List is serialized so one parse call handles both storage shapes.
            Object oPropertyMapList = values.get("property_map");
            if (oPropertyMapList instanceof List) {
                oPropertyMapList = JSON.toJSONString(oPropertyMapList);
            }
            JSONArray propertyMapList = JSON.parseArray((String) oPropertyMapList);

            if(CollectionUtils.isNotEmpty(propertyMapList)){
                Set<String> propertyIds = new HashSet<>();
                for(Object propertyMap : propertyMapList){
                    Map<String,Object> propertyMapObj = (Map)propertyMap;
                    if(propertyMapObj.get("property_id")!=null&&StringUtils.isNotBlank(propertyMapObj.get("property_id").toString())){
                        String propertyId = propertyMapObj.get("property_id").toString();
                        if(propertyIds.contains(propertyId)){
                            throw new AppException("受控属性"+propertyId+"不允许重复");
                        }
                        propertyIds.add(propertyMapObj.get("property_id").toString());
                    }

                    //参数检查
                    checkUpdateParameterMap(rs,propertyMapObj, modelId);
                }
            }
        }


        // Deleting the old engines and program comes before the loop that creates new ones, so at
        // no point do both the old and the new program exist for an order.
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");

        List<String> ruleEngineIds = new ArrayList<>();
        // Existing rule engines are collected only when the first entry carries no ruleengine_ids
        // and gives an order_type.
        // After that, every collected engine is removed for all the ids.
        if (valueList.get(0).get("ruleengine_ids") == null && StringUtils.isNotBlank((String) valueList.get(0).get("order_type"))) {
            List<String> ids = valueList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            List<Map<String, Object>> orderList = rs.search(Filter.in("id", ids), Collections.singletonList("ruleengine_ids"), 1000000, 0, null);
            if (CollectionUtils.isNotEmpty(orderList)) {
                for (Map<String, Object> values : orderList) {
                    if (values.get("ruleengine_ids") != null) {
                        List<String> ruleEngineIdsTemp = (List<String>) values.get("ruleengine_ids");
                        if (CollectionUtils.isNotEmpty(ruleEngineIdsTemp)) {
                            ruleEngineIds.addAll(ruleEngineIdsTemp);
                        }
                    }
                }
            }
        }

        // 移除上下文信息
        if (!Objects.isNull(ruleEngineIds) && !ruleEngineIds.isEmpty()) {
            // 删除规则引擎上下文
            ruleEngineRs.call("removeRuleContext", ruleEngineIds);
            // The rule contexts are removed first and then the engine rows are deleted.
            ruleEngineRs.browse(ruleEngineIds).delete();
        }

        // Only the program of the record on rs is deleted, not a program for each id in valueList,
        // and only when the first entry gives an order_type.
        String programId = rs.getStr("program_id");
        // The program is deleted only when order_type is given, which is the same condition under
        // which the loop below recreates one.
        if(StringUtils.isNotBlank(programId) && StringUtils.isNotBlank((String) valueList.get(0).get("order_type"))){
            userProgramRs.browse(programId).delete();
        }

        // Types "2", "3" and "5" get a script. Type "1" and any other type leave programScript
        // null, and createProgramAndRuleEngine then returns before creating anything.
        for(Map<String, Object> values: valueList){

            String programScript = null;
            String orderDesc = null;
            String orderType = (String)values.get("order_type");
            if (StringUtils.isNotBlank(orderType)) {
                switch (orderType) {
                    case "2":{
                        if(values.containsKey("is_dynamic_parameter") && (Boolean) values.get("is_dynamic_parameter")){
                            programScript = "$entityIds$.each { entityId ->\n" +
                                    "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrderWithParams\",entityId,$parameterMap$) \n" +
                                    "}";
                        }else{
                            programScript = "$entityIds$.each { entityId ->\n" +
                                    "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrder\",entityId,$triggerPolicy$) \n" +
                                    "}";
                        }


                        orderDesc = "属性点写值指令";
                        break;
                    }
                    case "3": {
                        programScript = (String) values.get("order_text");
                        orderDesc = "自定义指令";
                        break;
                    }
                    case "5": {
                        programScript = "$entityIds$.each { entityId ->\n" +
                                "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"combinationOrder\",entityId,$triggerPolicy$) \n" +
                                "}";
                        orderDesc = "组合指令";
                        break;
                    }
                    default:
                        break;
                }
                // Passing null entity ids makes createProgramAndRuleEngine target all enabled
                // entities of the order's model. It writes program_id and ruleengine_ids into
                // values, and the caller's save persists them.
                createProgramAndRuleEngine(rs, values, programScript, orderDesc, null);
            }
        }

    }

    /**
     * Every entry needs model_id and id. Entries are grouped by model so that the uniqueness
     * checks are scoped per model; for example entries for m1, m1 and m2 lead to two beforeUpdate
     * calls. Only after all groups pass is batchUpdate run, then flush and commit.
     */
    public RecordSet batchUpdateOrder(RecordSet rs, List<Map<String, Object>> valueList) throws Exception {

        for (Map<String, Object> value: valueList) {
            if (value.get("model_id") == null) {
                throw new AppException("指令批量更新，物模型ID不能为空");
            }
        }
        Map<String, List<Map<String, Object>>> modelIdOrderList = valueList.stream().collect(Collectors.groupingBy(item -> item.get("model_id").toString()));
        for (Map.Entry<String, List<Map<String, Object>>> entry: modelIdOrderList.entrySet()) {
            String modelId = entry.getKey();
            beforeUpdate(rs, modelId, entry.getValue());
        }

        // batchUpdate receives the same maps, including any program_id and ruleengine_ids that
        // beforeUpdate added.
        rs.batchUpdate(valueList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        return rs;
    }

    /**
     * Refuses to delete while any entity link for these orders has running_status "1". Otherwise
     * it deletes the linked rule engines and their contexts, then the programs, and finally the
     * order rows through the super delete.
     */
    public boolean delete(RecordSet rs) {

        String[] orderIds = rs.getIds();
        RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
        List<Map<String, Object>> runningEntityList = entityOrderRs.search(
                Filter.in("order_id", orderIds), Arrays.asList("entity_id", "running_status"), 100000, 0, "");

        if(runningEntityList != null){
            // Only links with running_status "1" count as running; all others are ignored.
            runningEntityList = runningEntityList.stream().filter(p -> "1".equals(p.get("running_status"))).collect(Collectors.toList());
        }

        if (CollectionUtils.isNotEmpty(runningEntityList)) {
            throw new AppException("删除失败，相关联的实体存在周期运行指令中，请中止后再试");
        }
        if (CollectionUtils.isNotEmpty(runningEntityList)) {
            List<String> entityOrderIds = runningEntityList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
            entityOrderRs.browse(entityOrderIds).delete();
        }

        // Reads program_id and ruleengine_ids before the rows are deleted, because they are gone
        // afterwards.
        List<Map<String, Object>> orderList = rs.search(
                Filter.in("id", orderIds), Arrays.asList("program_id", "ruleengine_ids"), 100000, 0, "");

        // A HashSet merges engine ids that several orders share, so each engine is deleted once.
        Set<String> ruleEngineIds = new HashSet<>();
        List<Map<String, Object>> orderMapList = orderList.stream()
                .filter(u -> !Objects.isNull(u.get("ruleengine_ids")))
                .collect(Collectors.toList());
        for (Map<String, Object> orderMap : orderMapList) {
            ruleEngineIds.addAll((List<String>) orderMap.get("ruleengine_ids"));
        }

        // Here the engine rows are deleted first and their contexts removed afterwards.
        if (!ruleEngineIds.isEmpty()) {
            RecordSet ruleEngine_rs = rs.getMeta().get("iiot_ruleengine");
            ruleEngine_rs.browse(ruleEngineIds).delete();
            // 删除规则引擎上下文
            ruleEngine_rs.call("removeRuleContext", new ArrayList<>(ruleEngineIds));
        }
        
        List<String> programIds = orderList.stream().map(u -> (String) u.get("program_id")).collect(Collectors.toList());
        if (!programIds.isEmpty()) {
            rs.getMeta().get("iiot_program_user_program").browse(programIds).delete();
        }

        // The super delete runs last, after the linked records are removed.
        Boolean result = (Boolean)rs.callSuper(ThingOrder.class, "delete");
        return result;
    }

    /**
     * Rewrites model_id conditions in place so that inherited orders appear. An "=" becomes "in"
     * over the chain from the given model up through "parents", stopping before the system thing
     * model or a blank parent; for example m3, whose parent is m2, whose parent is the root, gives
     * in ["m3","m2"]. An "in" list is expanded element by element. property_id and value are
     * removed from the requested properties, and the from_parent flag is filled after the super
     * search.
     */
    public List<Map<String, Object>> search(RecordSet rs,Filter filter, List<String> properties, Integer limit, Integer offset, String order){
        String modelIdParam = null;
        if(filter != null){

            RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
            for(Object filterOp: filter){
                if(!(filterOp instanceof Filter.FilterOp)){
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp)filterOp;
                String field = child.getField().toString();
                if( !"model_id".equals(field)){
                    continue;
                }
                Object value = child.getValue();
                String op = child.getOp();

                List<String> modelIds = new ArrayList<>();
                if(op.equals("=")){
                    // 收集当前模型及其所有父模型
                    String modelId = (String)value;
                    // Remembers the model id of the last "=" condition only; with "in" filters it
                    // stays null, so from_parent is filled only for equality searches.
                    modelIdParam = modelId;
                    while(StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)){
                        modelIds.add(modelId);
                        modelId = model_rs.browse(modelId).getStr("parents");
                    }
                    // The filter object is modified, so the caller's Filter is changed after this
                    // call.
                    child.setOp("in");
                    child.setValue(modelIds);
                }else if (op.equals("in")) {
                    // The cast needs an ArrayList; any other collection type for an "in" value
                    // throws ClassCastException.
                    ArrayList<String> inputModelIds = (ArrayList<String>) value;
                    for (String oneModelId : inputModelIds) {
                        while (StringUtils.isNotBlank(oneModelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(oneModelId)) {
                            modelIds.add(oneModelId);
                            oneModelId = model_rs.browse(oneModelId).getStr("parents");
                        }
                    }
                    child.setValue(modelIds);
                }

            }
            //把查询属性中的property_id， value过滤掉，增加一个字段 from_parent， 如果当前查询id是父节点就返回true，否则false

        }

        // remove() changes the list the caller passed in.
        if(properties.contains("property_id")) {
            properties.remove("property_id");
        }
        if(properties.contains("value")) {
            properties.remove("value");
        }




        // The argument is set on the shared meta before the super search. The from_parent
        // comparison below compares model_id values to a plain String id.
        Map<String, Object> arguments = rs.getMeta().getArguments();
        arguments.put("useDisplayForModel", false);
        rs.getMeta().setArguments(arguments);

        List<Map<String, Object>> orderList = (List<Map<String, Object>>) rs.callSuper(ThingOrder.class, "search", new Object[]{filter, properties, limit, offset, order});

        // 在return 之前处理 from_parent ,如果指令id为当前节点id,那么表示该指令是从自己这里来的， 返回 false,否则就是从父节点过来的 返回 true
        if(properties.contains("from_parent") &&  modelIdParam != null && properties.contains("model_id")){
            // Orders defined on the queried model get false and orders from ancestors get true.
            // This only happens when from_parent and model_id were both requested and the filter
            // used "=" on model_id.
            for (Map<String, Object> orderItem:orderList){
                if(modelIdParam.equals(orderItem.get("model_id"))){
                    orderItem.put("from_parent", false);
                }else {
                    orderItem.put("from_parent", true);
                }
            }
        }
        return orderList;
    }

    /**
     * orderMap must be non-empty and carry an "id", which becomes $orderId$ in the context. A
     * blank script returns without touching orderMap. Otherwise a user program is created and
     * program_id is recorded. Without extend_info, or with periodic dispatch off, ruleengine_ids
     * becomes null; with it on, the required settings are checked, one timer engine is created and
     * a context is registered. entityIds overrides the default targets, which are all enabled
     * entities of the model; callers in this class pass null.
     */
    public void createProgramAndRuleEngine(RecordSet rs, Map<String, Object> orderMap, String programScript, String orderDesc, List<String> entityIds) throws Exception {

        if(Objects.isNull(orderMap) || orderMap.isEmpty()) {
            throw new AppException("orderMap参数不能为空");
        }

        // Checked before orderId, so a type "3" order with blank order_text needs no id and
        // creates nothing here.
        if (StringUtils.isBlank(programScript)) {
            return ;
        }

        String orderId = (String) orderMap.get("id");
        if(StringUtils.isBlank(orderId)) {
            throw new AppException("createProgramAndRuleEngine时，指令Id不能为空");
        }
        RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");
        // Program rows made here use queue 10 and source "order", the same values
        // createStandardOrder uses.
        RecordSet programResult = userProgramRs.create(new HashMap<String, Object>() {{
            put("name", orderDesc + "用户编程");
            put("is_enable", "1");
            put("content", programScript);
            put("source", "order");
            put("queue", 10);
        }});

        // Written into the caller's map, so the later create or super update stores the link.
        orderMap.put("program_id", programResult.getId());
        String extendInfoStr = (String) orderMap.get("extend_info");
        AdvancedSetting advancedSetting = null;
        if(StringUtils.isNotBlank(extendInfoStr)) {
            advancedSetting = JSON.parseObject(extendInfoStr, AdvancedSetting.class);
        }

        if(Objects.isNull(advancedSetting)) {
            orderMap.put("ruleengine_ids", null);
            return;
        }


        // The parse step's result is not kept here; it runs whenever steps are present, whether or
        // not dispatch is periodic.
        if (!Objects.isNull(advancedSetting.combination_orders) && !advancedSetting.combination_orders.isEmpty()) {
            // 解析组合指令的初始顺序节点
            OrderExecutionManager.parseAndBuildOrderNodes(advancedSetting.combination_orders);
        }

        // The settings checks run after the program row is created, so a failing check here comes
        // after that insert.
        if (advancedSetting.is_periodic_dispatch) {

            if (advancedSetting.repetition_frequency == null) {
                throw new AppException("周期下发时, 重复频率不允许为空");
            }

            if (StringUtils.isBlank(advancedSetting.dispatch_time)) {
                throw new AppException("周期下发时, 下发时间不允许为空");
            }

            if (RepetitionFrequency.EVERY_WEEK.equals(advancedSetting.repetition_frequency) && advancedSetting.dayofweek == null) {
                throw new AppException("周期下发,重复频率为每周时, 请选择周几");
            }

            RecordSet ruleEngine = createRuleEngine(rs, programResult, advancedSetting, orderDesc);
            // A mutable one-element list; an order always has at most one engine from this path.
            orderMap.put("ruleengine_ids", new ArrayList<>(Collections.singletonList(ruleEngine.getId())));

            String triggerPolicy = null;

            // The text becomes $triggerPolicy$ for the scripts; for example EVERY_WEEK gives
            // "触发周期下发-每周策略".
            switch (advancedSetting.repetition_frequency.toString()) {
                case "NOT_REPEAT": {
                    triggerPolicy = "触发周期下发-不重复策略";
                    break;
                }
                case "EVERY_DAY":
                    triggerPolicy = "触发周期下发-每天策略";
                    break;
                case "EVERY_WEEK":
                    triggerPolicy = "触发周期下发-每周策略";
                    break;
                default:
                    break;
            }
            Map ruleContextValueMap = new HashMap();
            ruleContextValueMap.put("$orderId$", orderId);
            ruleContextValueMap.put("$triggerPolicy$", triggerPolicy);
            // When the model has no enabled entities, $entityIds$ is left out of the context
            // entirely rather than set to an empty list.
            if (!Objects.isNull(entityIds) && !entityIds.isEmpty()) {
                ruleContextValueMap.put("$entityIds$", entityIds);
            } else {
                String modelId = (String) orderMap.get("model_id");
                List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(
                        Filter.AND(Filter.equal("model_id", modelId), Filter.equal("is_enable", "1")),
                        Arrays.asList("id"), 1000000, 0, "");
                if (!Objects.isNull(entityMapList) && !entityMapList.isEmpty()) {
                    List<String> tempEntityIds = entityMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                    ruleContextValueMap.put("$entityIds$", tempEntityIds);
                }
            }
            // The context is stored as JSON text under the engine id. getOrderList and
            // stopEntityOrder read it back through getRuleContext.
            rs.getMeta().get("iiot_ruleengine").call("addRuleContext", ruleEngine.getId(), JSON.toJSONString(ruleContextValueMap));
        } else {
            orderMap.put("ruleengine_ids", null);
        }


    }

    /**
     * Widens model_id conditions to the ancestor chain the same way search does, so counts match
     * search results. It does no from_parent bookkeeping and strips no properties.
     */
    public long count(RecordSet rs,Filter filter){


        if(filter != null){

            RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
            for(Object filterOp: filter){
                if(!(filterOp instanceof Filter.FilterOp)){
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp)filterOp;
                String field = child.getField().toString();
                if( !"model_id".equals(field)){
                    continue;
                }
                Object value = child.getValue();
                String op = child.getOp();

                // A Set, so a model reached twice from an "in" list, such as two siblings sharing
                // a parent, appears only once.
                Set<String> modelIds = new HashSet<>();
                if(op.equals("=")){
                    String modelId = (String)value;
                    while(StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)){
                        modelIds.add(modelId);
                        modelId = model_rs.browse(modelId).getStr("parents");
                    }
                    child.setOp("in");
                    child.setValue(modelIds);
                }else if (op.equals("in")) {
                    ArrayList<String> inputModelIds = (ArrayList<String>) value;

                    for (String oneModelId : inputModelIds) {
                        while (StringUtils.isNotBlank(oneModelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(oneModelId)) {
                            modelIds.add(oneModelId);
                            oneModelId = model_rs.browse(oneModelId).getStr("parents");
                        }
                    }

                    child.setValue(modelIds);
                }
            }
        }

        long result = (long)rs.callSuper(ThingOrder.class, "count", new Object[]{filter});

        return result;
    }

    /**
     * Returns the catalogue from StandardOrderUtil, with forbid set to true for each entry whose
     * order_id already exists as a type 1 order on model_id or one of its ancestors. The ancestor
     * walk follows "parents" until it reaches a blank value or the system thing model.
     */
    @SDK.MethodService(name="getStandardOrder", description="获取标准指令列表")
    public List<StandardOrderUtil.StandardOrder> getStandardOrder(RecordSet rs,String model_id){
        List<StandardOrderUtil.StandardOrder> standardOrders = StandardOrderUtil.getStandardOrders();
        List<String> modelIds = new ArrayList<>();
        while(StringUtils.isNotBlank(model_id) && !SysModelEnums.SYS_THING_MODEL.getId().equals(model_id)){
            modelIds.add(model_id);
            model_id = rs.getMeta().get("iiot_thing_model").browse(model_id).getStr("parents");
        }
        RecordSet exists_standard_orders = rs.find(Filter.AND(Filter.in("model_id",modelIds),Filter.equal("order_type",1)),0,0,"");
        // Both branches return the same list; the loop only marks entries.
        if (exists_standard_orders!=null&&exists_standard_orders.any()){
            for (RecordSet exists_standard_order : exists_standard_orders){
                for(StandardOrderUtil.StandardOrder standardOrder : standardOrders){
                    if(standardOrder.getOrder_id().equals(exists_standard_order.getStr("order_id"))){
                        standardOrder.setForbid(true);
                    }
                }
            }
            return standardOrders;
        }
        return  standardOrders;
    }

    /**
     * Lists the orders of the entity's model and its ancestors, with the caller's filter and
     * paging, and adds running_status and is_periodic_dispatch to each. If an iiot_entity_order
     * link exists for this entity, its values are used. Otherwise running_status is "1" only when
     * the order's first engine has is_enable "1" and execution_status "executing", and its context
     * lists this entity; for example an enabled, executing engine whose context lists ["e1","e2"]
     * gives "0" for entity "e3".
     */
    @SDK.MethodService(name="getOrderList",description="根据实体获取指令列表")
    public List<Map<String, Object>> getOrderList(RecordSet rs, Filter filter, String entity_id,Integer limit, Integer offset,String order){
        long subMillisecond = System.currentTimeMillis();
        if(StringUtils.isBlank(entity_id)){
            throw new AppException("实体ID不能为空");
        }
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entity_id);
        if( entity== null || !entity.any()){
            throw new AppException("没有相关实体信息"+entity_id);
        }
        List<String> model_ids = new ArrayList<String>();

        // The model id comes from the entity model's getModelId call, not from reading the
        // entity's model_id field.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId",entity_id);
        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        while(StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)){
            model_ids.add(modelId);

            // Only the first parent id is followed, so the walk is a single chain even if a model
            // has several parents.
            List<String> parentIds = ModelUtil.getParentIds(model_rs,modelId);
            if(!CollectionUtils.isEmpty(parentIds)){
                modelId=parentIds.get(0);
            } else {
                break;
            }
        }

        // An entity with no resolvable model yields an empty list without running a search.
        if(model_ids.size() ==0){
            return new ArrayList<>();
        }

        //获得entity下所有的指令
        List<Map<String,Object>> modelOrderMapList = rs.search(Filter.AND(Filter.in("model_id", model_ids),filter),
                Arrays.asList("model_id","name", "order_id", "order_timeout", "order_type", "property_map", "order_text", "order_display", "is_security_setting", "description", "extend_info", "ruleengine_ids", "is_enable", "is_dynamic_parameter"),
                limit,
                offset,order);

        //规则引擎列表
        Set<String> ruleEngineIds = modelOrderMapList.stream().map(map -> (List<String>) map.get("ruleengine_ids")).filter(Objects :: nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
        // Engine ids from all listed orders are gathered so their status comes from one search
        // instead of one per order.
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        List<Map<String, Object>> ruleEngineMapList = null;
        if (!ruleEngineIds.isEmpty()) {
            ruleEngineMapList = ruleEngineRs.search(Filter.in("id", ruleEngineIds), Arrays.asList("is_enable", "execution_status"), 1000000, 0, "");
        }
        String isEnable;
        String executionStatus;
        boolean inRuleContext;

        //实体关联的指令列表
        List<Map<String,Object>> entityOrderMapList = rs.getMeta().get("iiot_entity_order").search(Filter.equal("entity_id", entity_id),
                Arrays.asList("order_id","running_status","extend_info"),100000,0,"");
        // Link rows match when their order_id equals the order's record id.
        for(Map<String,Object> modelOrderMap:modelOrderMapList){
            //optional判断，关联表如果能匹配就用关联表的值
            Optional<Map<String, Object>> entityOrderOptional = entityOrderMapList.stream().filter(u -> u.get("order_id").equals(modelOrderMap.get("id"))).findFirst();

            //如果optional不存在，就说明没有对应的关联数据，从当前的map操作
            if(entityOrderOptional.isPresent()){
                // running_status is copied from the link row as it is, without consulting the rule
                // engine.
                Map<String, Object> entityOrder = entityOrderOptional.get();
                String extendInfo = (String)entityOrder.get("extend_info");
                String status=(String)entityOrder.get("running_status");
                modelOrderMap.put("running_status",status);
                if(StringUtils.isBlank(extendInfo)){
                    extendInfo = (String)modelOrderMap.get("extend_info");
                }
                // The link's own extend_info is used when non-blank; otherwise the order's is
                // used, and null means not periodic.
                boolean isPeriodicDispatch =extendInfo != null ? JSON.parseObject(extendInfo, AdvancedSetting.class).is_periodic_dispatch:false;
                modelOrderMap.put("is_periodic_dispatch",isPeriodicDispatch);
            }else {
                String runningStatus="0";
                boolean isPeriodicDispatch=false;
                List<String> orderRuleEngineIds = (List<String>) modelOrderMap.get("ruleengine_ids");
                String extendInfo = (String)modelOrderMap.get("extend_info");
                if (StringUtils.isNotBlank(extendInfo)) {
                    AdvancedSetting setting = JSON.parseObject(extendInfo, AdvancedSetting.class);
                    isPeriodicDispatch = setting.is_periodic_dispatch;
                }
                if (!Objects.isNull(orderRuleEngineIds) && !orderRuleEngineIds.isEmpty()) {
                    // Only the first engine id is considered.
                    String ruleEngineId = orderRuleEngineIds.get(0);
                    if (Objects.isNull(ruleEngineMapList) || ruleEngineMapList.isEmpty()) {

                    }else {
                        Optional<Map<String, Object>> ruleEngineOptional = ruleEngineMapList.stream().filter(u -> u.get("id").equals(ruleEngineId)).findFirst();
                        if (ruleEngineOptional.isPresent()) {
                            Map<String, Object> ruleEngineMap = ruleEngineOptional.get();
                            isEnable = (String)ruleEngineMap.getOrDefault("is_enable", "0");
                            executionStatus = (String)ruleEngineMap.getOrDefault("execution_status", "end");
                            inRuleContext = false;

                            // One getRuleContext call per order that reaches this point.
                            Map<Object, Object> ruleContextMap = (Map) ruleEngineRs.call("getRuleContext", ruleEngineId);
                            if (!Objects.isNull(ruleContextMap) && ruleContextMap.containsKey("$entityIds$")) {
                                List<String> entityIds = (List) ruleContextMap.get("$entityIds$");
                                if (!Objects.isNull(entityIds) && entityIds.contains(entity_id)) {
                                    inRuleContext = true;
                                }
                            }
                            if ("1".equals(isEnable) && "executing".equals(executionStatus) && inRuleContext) {
                                runningStatus="1";
                            }
                        }
                    }

                }
                modelOrderMap.put("running_status",runningStatus);
                modelOrderMap.put("is_periodic_dispatch",isPeriodicDispatch);
            }
        }

        return modelOrderMapList;
    }

    /**
     * Counts the orders on the entity's model and its ancestors. The chain is built from the
     * entity's model_id field and the "parents" field, stopping at a blank value or "thing_model".
     * With no models it returns 0 without querying.
     */
    @SDK.MethodService(name = "getOrderCount",description = "根据实体ID获取指令总条数")
    public long getOrderCount(RecordSet rs,Filter filter,String entity_id){
        if(StringUtils.isBlank(entity_id)){
            throw new AppException("实体ID不能为空");
        }
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entity_id);
        if( entity== null || !entity.any()){
            throw new AppException("没有相关实体信息"+entity_id);
        }
        List<String> model_ids = new ArrayList<String>();
        String modelId = entity.getStr("model_id");
        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        while(StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)){
            model_ids.add(modelId);
            modelId = model_rs.browse(modelId).getStr("parents");
        }

        if(model_ids.size() ==0){
            return 0L;
        }

        // The caller's filter is combined with AND, so it can only narrow the count.
        long result = rs.count(Filter.AND(Filter.in("model_id",model_ids),filter));
        return result;
    }

    /**
     * Removes one property from every type "2" order that refers to it. An order whose array
     * changes is updated, an order left empty is deleted, and an order without a match is left
     * alone. For example [{p1},{p2}] minus p1 becomes [{p2}], while [{p1}] alone is deleted. Any
     * failure is logged and the method still returns true, so rows already changed stay changed.
     */
    public boolean deleteOrderPropertyByPropertyId(RecordSet rs,String property_id){
        if(StringUtils.isBlank(property_id)){
            throw new AppException("属性ID不能为空");
        }
        // The like filter matches substrings of the stored text, so it can return orders that only
        // contain the id inside a longer id; the exact comparison below filters those out.
        Filter filter = Filter.like("property_map",property_id).and(Filter.equal("order_type","2"));
        List<Map<String,Object>> orderList = rs.search(filter,Arrays.asList("property_map"),1000000,0,null);
        if(orderList==null || orderList.size()==0){
            return true;
        }
        try{
            //循环处理指令中的属性列表
            for(Map<String,Object> order: orderList){
                Object propertyMap = order.get("property_map");
                String map_str = null;
                if(propertyMap instanceof String){
                    map_str = (String)propertyMap;
                }else {
                    map_str = JSONObject.toJSONString(propertyMap);
                }
                List<OrderDefine> orderDefines = JSON.parseArray(map_str, OrderDefine.class);
                List<OrderDefine> result = new ArrayList<>();
                for (OrderDefine orderDefine : orderDefines){
                    if(property_id.equals(orderDefine.property_id)){
                        continue;
                    }
                    result.add(orderDefine);
                }
                // Compares only sizes: if no element was dropped, nothing is written.
                if(result.size()>0){
                    //判断result 是否和 orderDefines 一样，如果不一样就更新
                    if(result.size()!=orderDefines.size()){
                        rs.browse(order.get("id").toString()).update(new HashMap<String,Object>(){{
                            put("property_map",JSONObject.toJSONString(result));
                        }});
                    }
                }else {
                    rs.browse(order.get("id").toString()).delete();
                }
            }
        }catch (Exception e){
            logger.error("删除属性关联的指令写值失败，属性id:{}",property_id,e);
        }
        return true;
    }

    /**
     * Delegates entirely to DefaultValueUtils with the given field map.
     */
    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String,String> fields) {
        return DefaultValueUtils.getDefaultValue(rs,fields);
    }

    /**
     * Applies only to an entity of entity_type "3"; others get an empty list. It makes sure the
     * model has a standard order sie_NTP, creating it with a 15-second timeout if missing. It then
     * builds one OrderIssued request, writes a history row marked "执行中" whose timeout is now plus
     * order_timeout, commits, and schedules updateResultTimeout for that row after order_timeout
     * seconds.
     */
    @SDK.MethodService(description = "获取待执行指令报文列表")
    public List<Object> getExecutableOrder(RecordSet rs, String entityId) {
        List<Object> result = new ArrayList<>();
        RecordSet mdc_entity = rs.getMeta().get("iiot_thing_entity").find(Filter.AND(Filter.equal("id", entityId), Filter.equal("entity_type", "3")), 1, 0, "");
        if (!Objects.isNull(mdc_entity) && mdc_entity.any()) {
            // Reading the ManyToOne field returns the related model as a record set, whose id
            // scopes the sie_NTP lookup.
            RecordSet model_rs = (RecordSet) mdc_entity.get("model_id");
            RecordSet standard_order = rs.find(Filter.AND(Filter.equal("model_id", model_rs.getId()), Filter.equal("order_id", "sie_NTP")), 1, 0, "");
            if (Objects.isNull(standard_order) || !standard_order.any()) {
                standard_order = rs.create(new HashMap<String, Object>(){{
                    put("model_id", model_rs.getId());
                    put("name", "校时");
                    put("order_id", "sie_NTP");
                    put("order_timeout", 15);
                    put("order_type", "1");
                }});
            }

            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
            long currentTimeMillis = System.currentTimeMillis();
            OrderMessage msg = new OrderMessage();
            // The current millisecond value serves both as the message requestId and as the
            // history row's seq.
            msg.requestId = String.valueOf(currentTimeMillis);
            msg.ts = currentTimeMillis;
            msg.reporter = "iiot_thing";
            msg.type = "OrderIssued";
            msg.data = new OrderData() {{
                dataType = "Request";
                params = new HashMap<>();
            }};
            msg.data.params.put("id", entityId);
            // A "directConn" entity is addressed by its own id and mark; any other entity is
            // addressed by the id and mark of the entity in its gateway field.
            String clientId = entity.getStr("networkmode").equals("directConn") ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
            String sn = entity.getStr("networkmode").equals("directConn") ? entity.getStr("mark") : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
            msg.data.params.put("client_id", clientId);
            msg.data.params.put("sn", sn);
            msg.data.params.put("ordertype", "standard");
            msg.data.params.put("order", "sie_NTP");
            result.add(msg);

            // Taken from the stored order, so an existing sie_NTP order with a custom timeout
            // keeps it; for 15 seconds the history timeout is now plus 15 s.
            Integer timeout = standard_order.getInt("order_timeout");
            LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
            RecordSet finalStandard_order = standard_order;
            RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {{
                put("seq", msg.requestId);
                put("order_id", finalStandard_order.getId());
                put("entity_id", entityId);
                put("trigger_time", new Date());
                put("order_name", "校时");
                put("trigger_mode", "console");
                put("order_type", "1");
                put("operation", "指令下发");
                put("execute_result", "执行中");
                put("trigger_policy", "触发离线下发策略");
                put("timeout", plusTime.format(formatter));
            }});
            // The history row is committed before the delayed task that receives it is scheduled.
            rs.getMeta().commit();
            // The delay is in milliseconds: a 15-second timeout gives 15000.
            ThingConstant.Rs.RS_TASK.call("delay_with_args", "thing_order.updateResultTimeout", "iiot_thing_order_history", "updateResultTimeout", rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId()), 1000 * timeout, null);
        }
        return result;
    }

    /**
     * Stops one order for one entity without stopping the engine. It needs exactly one order
     * record, a link row for the entity, non-blank extend_info on that link and running_status
     * "1". It then removes the entity from $entityIds$ in each linked engine's context and
     * registers the context again, so other entities keep running.
     */
    @SDK.MethodService(description = "指令终止")
    public boolean stopEntityOrder(RecordSet rs, String entity_id) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("指令终止期望单一记录");
        }

        if (StringUtils.isBlank(entity_id)) {
            throw new AppException("实体ID不能为空");
        }

        String current_order_id = rs.getId();
        // Only the first link row returned is used.
        List<Map<String, Object>> entityOrderList = (List<Map<String, Object>>) rs.getMeta().get("iiot_entity_order").call("getOrderByEntity", current_order_id, entity_id);
        if (Objects.isNull(entityOrderList) || entityOrderList.isEmpty()) {
            throw new AppException("未找到当前实体对应的指令配置信息");
        }

        Map<String, Object> entityOrderMap = entityOrderList.get(0);
        String extendInfoStr = (String) entityOrderMap.get("extend_info");
        if(StringUtils.isBlank(extendInfoStr)){
            throw new AppException("当前实体指令高级设置为空");
        }

        String runningStatus = (String) entityOrderMap.get("running_status");
        if (!"1".equals(runningStatus)) {
            throw new AppException("当前指令未运行，无法终止");
        }

        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        // The engine ids come from the link row, not from the order record.
        List<String> ruleEngineIds = (List<String>) entityOrderMap.get("ruleengine_ids");
        for (String ruleEngineId : ruleEngineIds) {
            Map map = (Map)ruleEngineRs.call("getRuleContext", ruleEngineId);
            if(Objects.isNull(map) || !map.containsKey("$entityIds$")){
                continue;
            }
            List<String> entityIds = (List<String>)map.get("$entityIds$");
            if(Objects.isNull(entityIds) || entityIds.isEmpty()){
                continue;
            }
            // For example a context with ["e1","e2"] becomes ["e2"] when stopping "e1"; a context
            // without this entity is written back unchanged.
            entityIds.remove(entity_id);
            map.put("$entityIds$", entityIds);

            ruleEngineRs.call("addRuleContext", ruleEngineId, JSON.toJSONString(map));
        }
        return true;
    }

    /**
     * Acts only when offline dispatch is enabled. It converts the expiration to seconds and stores
     * entity_id, order_id and an absolute overtime as JSON in the hash "iiot:data:order:offline",
     * under a field named by the gateway id (the entity's own id for "directConn"). One field per
     * gateway means a later write replaces the earlier one. Failures are logged without the stack
     * trace and never thrown.
     */
    public void saveOrderCache(RecordSet rs, String order_id, String entity_id, AdvancedSetting advancedSetting) {
        try {
            if(Objects.isNull(advancedSetting)){
                return;
            }
            if(!advancedSetting.is_offline_dispatch){
                return;
            }
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entity_id);

            // For example 2 HOURS gives 7200 seconds.
            Integer expirationTime = advancedSetting.command_expiration_time;
            TimeUnit timeUnit = advancedSetting.time_unit;
            Integer expirationSecond = 0;
            switch (timeUnit) {
                case MINUTES:
                    expirationSecond = expirationTime * 60;
                    break;
                case HOURS:
                    expirationSecond = expirationTime * 60 * 60;
                    break;
                case DAYS:
                    expirationSecond = expirationTime * 60 * 60 * 24;
                    break;
                default:
                    break;
            }

            // 网关id
            String gatawayId = entity.getStr("networkmode").equals("directConn") ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
            Map<String, Object> cacheMap = new HashMap<>();
            cacheMap.put("entity_id", entity_id);
            cacheMap.put("order_id", order_id);
            // Multiplying by 1000L makes the product a long; 7200 seconds gives now plus 7,200,000
            // ms.
            cacheMap.put("overtime", System.currentTimeMillis() + expirationSecond * 1000L);
            ThingConstant.Rs.RS_REDIS.call("hset", new Object[]{"iiot:data:order:offline", gatawayId, JSON.toJSONString(cacheMap)});
        } catch (Exception e) {
            // 记录缓存失败日志
            logger.error("指令缓存（高级设置配置了离线下发）失败：实体ID：【{}】，指令ID：【{}】", entity_id, order_id);
        }
    }

    /**
     * Sets is_enable to "0" on each selected order through the super update, which bypasses this
     * class's update with its checks and program rebuild. It then calls stopUsing on every engine
     * listed in the orders' ruleengine_ids.
     */
    @SDK.MethodService(description = "禁用指令")
    public boolean stopOrder(RecordSet rs) {
        String[] orderIds = rs.getIds();
        if (Objects.isNull(orderIds) || orderIds.length == 0) {
            throw new AppException("请选择要禁用的指令");
        }

        // 禁用指令
        for (String orderId : orderIds) {
            // Each id is updated on its own, one update call per order.
            rs.browse(orderId).callSuper(ThingOrder.class, "update", new HashMap<String, Object>(){{
                put("is_enable", "0");
            }});
        }
        // 规则引擎进入结束状态
        RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
        List<Map<String, Object>> orderMapList = rs.search(Filter.in("id",orderIds), Arrays.asList("ruleengine_ids"), 100000, 0, "");
        for (Map<String, Object> orderMap : orderMapList) {
            List<String> ruleEngineIds = (List<String>)orderMap.get("ruleengine_ids");
            if(Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()){
                continue;
            }
            for (String ruleEngineId : ruleEngineIds) {
                ruleengine_rs.browse(ruleEngineId).call("stopUsing", false);
            }
        }

        return true;
    }

    /**
     * The reverse of stopOrder: sets is_enable to "1" through the super update, then calls
     * startUsing on each linked engine.
     */
    @SDK.MethodService(description = "启用指令")
    public boolean startOrder(RecordSet rs) {
        String[] orderIds = rs.getIds();
        if (Objects.isNull(orderIds) || orderIds.length == 0) {
            throw new AppException("请选择要启用的指令");
        }

        // 启用指令
        for (String orderId : orderIds) {
            rs.browse(orderId).callSuper(ThingOrder.class, "update", new HashMap<String, Object>(){{
                put("is_enable", "1");
            }});
        }
        // 启用规则引擎
        RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
        List<Map<String, Object>> orderMapList = rs.search(Filter.in("id",orderIds), Arrays.asList("ruleengine_ids"), 100000, 0, "");
        for (Map<String, Object> orderMap : orderMapList) {
            List<String> ruleEngineIds = (List<String>)orderMap.get("ruleengine_ids");
            if(Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()){
                continue;
            }
            for (String ruleEngineId : ruleEngineIds) {
                ruleengine_rs.browse(ruleEngineId).call("startUsing", false);
            }
        }
        return true;
    }

    /**
     * Renames a property id inside the type "2" orders of one model, for example p1 to p9 in
     * [{p1},{p2}] giving [{p9},{p2}]. Equal old and new ids return at once, and only orders that
     * actually contain the old id are written.
     */
    public void updateOrderProperty(RecordSet rs,String modelId,String oldCustomPropertyId,String newCustomPropertyId){
        if(newCustomPropertyId.equals(oldCustomPropertyId)){
            return;
        }
        Filter orderFilter = Filter.equal("model_id", modelId).and(Filter.equal("order_type","2"));
        List<Map<String, Object>> orderList = rs.search(orderFilter, Collections.singletonList("property_map"), 100000, 0, null);
        if (orderList == null || orderList.size() == 0) {
            return;
        }
        for (Map<String, Object> orderItem:orderList){
            if(orderItem.containsKey("property_map") && orderItem.get("property_map") != null){
                String propertyMap = (String)orderItem.get("property_map").toString();
                // The stored value is read through toString, so this assumes the stored value's
                // string form is a JSON array.
                List<Map> propertyMapList = JSONObject.parseArray(propertyMap, Map.class);
                boolean needUpdate = false;
                for (Map propertyItem:propertyMapList){
                    // Each entry needs a non-null property_id, because toString on null throws.
                    String currPropertyId = (String)propertyItem.get("property_id").toString();
                    if(oldCustomPropertyId.equals(currPropertyId)){
                        propertyItem.put("property_id",newCustomPropertyId);
                        needUpdate = true;
                    }
                }

                // The map written back is the search result row, which carries id and the new
                // property_map text.
                if(needUpdate){
                    orderItem.put("property_map",JSONObject.toJSONString(propertyMapList));
                    rs.browse(orderItem.get("id").toString()).update(orderItem);
                }

            }
        }
    }

    /**
     * Validates one property_map entry against the model property whose custom_property_id equals
     * its property_id. A null value is rejected only when is_dynamic_parameter is explicitly
     * false; a missing flag or true lets it pass. String values are checked against length (0
     * means no limit), DateTime values against "yyyy-MM-dd HH:mm:ss", and Double, Integer and Long
     * values for parsability and min/max range. Dynamic entries with blank values skip these
     * checks, and ids not found on the model are not checked.
     */
    private void checkUpdateParameterMap(RecordSet rs, Map<String, Object> parameterMap, String modelId){
        if(MapUtils.isEmpty(parameterMap)){
            return;
        }
        Boolean is_dynamic_parameter = MapUtils.getBoolean(parameterMap, "is_dynamic_parameter");

        // With no model or no properties, nothing can be checked, so the entry passes.
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (propertyMetas == null || propertyMetas.isEmpty()) {
            return;
        }
        List<Map<String, Object>> modelProperties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        String key = (String)parameterMap.get("property_id");
        String value = (String)parameterMap.get("value");
        //动态传参为true 允许数据为空
        if(Boolean.FALSE.equals(is_dynamic_parameter) && Objects.isNull(value)){
            throw new AppException(String.format("%s数据类型异常或为空，请检查", key));
        }
        // Every model property needs a custom_property_id here, because equals is called on it.
        Optional<Map<String, Object>> optionalMap = modelProperties.stream().filter(u -> u.get("custom_property_id").equals(key)).findFirst();
        if(optionalMap.isPresent()){
            Map<String, Object> modelPropertyMap = optionalMap.get();
            String dataType = (String) modelPropertyMap.get("data_type");
            if("String".equals(dataType) || "DateTime".equals(dataType) || "JSON".equals(dataType)){
                if ("String".equals(dataType)) {
                    if (modelPropertyMap.containsKey("length") && modelPropertyMap.get("length") != null) {
                        int length = (int) modelPropertyMap.get("length");
                        // A null value skips the length check; for example length 10 rejects
                        // "hello world" (11 chars).
                        if (length != 0 && value != null && value.length() > length) {
                            String msg = String.format("属性【%s】数据【%s】填写错误，其数据长度限制是【%s】", key, value, length);
                            throw new AppException(msg);
                        }
                    }
                } else if ("DateTime".equals(dataType)) {
                    try {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        //is_dynamic_parameter 为false 时，正常判断，true要判断值是否为空，不为空需要进行判断。
                        if(Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value))){
                            // With a missing flag (null) this branch does not parse at all; with
                            // false, a null value never reaches here because it was rejected
                            // above.
                            LocalDateTime.parse(value, formatter);
                        }

                    } catch (DateTimeParseException e) {
                        throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                    }
                }
            }else if("Double".equals(dataType)) {
                //is_dynamic_parameter 为false 时，正常判断，true要判断值是否为空，不为空需要进行判断。
                if(Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value))) {
                    // Parse failures become the type error; for example "abc" for a Double
                    // property gives the "数据类型" message.
                    try {
                        double doubleValue = Double.parseDouble(value);
                        Double minValue = (Double) modelPropertyMap.get("min_value");
                        Double maxValue = (Double) modelPropertyMap.get("max_value");
                        // With neither bound set, the method returns immediately after the parse
                        // check.
                        if(Objects.isNull(minValue) && Objects.isNull(maxValue)) {
                            return;
                        }
                        if(!Objects.isNull(minValue) && doubleValue < minValue) {
                            String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, doubleValue, minValue);
                            throw new AppException(msg);
                        }
                        if(!Objects.isNull(maxValue) && doubleValue > maxValue) {
                            String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, doubleValue, maxValue);
                            throw new AppException(msg);
                        }
                    } catch (NumberFormatException e) {
                        throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                    }
                }
            }else if("Integer".equals(dataType)) {
                //is_dynamic_parameter 为false 时，正常判断，true要判断值是否为空，不为空需要进行判断。
                if(Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value))) {
                    try {
                        // A decimal such as "12.5" fails Integer.parseInt and is reported as a
                        // type error, not a range error.
                        int intValue = Integer.parseInt(value);
                        Double minValue = (Double) modelPropertyMap.get("min_value");
                        Double maxValue = (Double) modelPropertyMap.get("max_value");
                        if (Objects.isNull(minValue) && Objects.isNull(maxValue)) {
                            return;
                        }
                        // The int is widened to double for the comparison; with min 0.0 and max
                        // 100.0, "120" fails the max check.
                        if (!Objects.isNull(minValue) && intValue < minValue) {
                            String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, intValue, minValue);
                            throw new AppException(msg);
                        }
                        if (!Objects.isNull(maxValue) && intValue > maxValue) {
                            String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, intValue, maxValue);
                            throw new AppException(msg);
                        }
                    } catch (NumberFormatException e) {
                        throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                    }
                }
            } else if("Long".equals(dataType)) {
                //is_dynamic_parameter 为false 时，正常判断，true要判断值是否为空，不为空需要进行判断。
                if(Boolean.FALSE.equals(is_dynamic_parameter) || (Boolean.TRUE.equals(is_dynamic_parameter) && StringUtils.isNotBlank(value))) {
                    try {
                        // Values outside the long range also throw NumberFormatException and are
                        // reported as type errors.
                        long longValue = Long.parseLong(value);
                        Double minValue = (Double) modelPropertyMap.get("min_value");
                        Double maxValue = (Double) modelPropertyMap.get("max_value");
                        if (Objects.isNull(minValue) && Objects.isNull(maxValue)) {
                            return;
                        }
                        if (!Objects.isNull(minValue) && longValue < minValue) {
                            String msg = String.format("属性【%s】的当前值【%s】应大于设置的最小值【%s】", key, longValue, minValue);
                            throw new AppException(msg);
                        }
                        if (!Objects.isNull(maxValue) && longValue > maxValue) {
                            String msg = String.format("属性【%s】的当前值【%s】应小于设置的最大值【%s】", key, longValue, maxValue);
                            throw new AppException(msg);
                        }
                    } catch (NumberFormatException e) {
                        throw new AppException(String.format("属性【%s】数据【%s】填写错误，其数据类型是【%s】", key, value, dataType));
                    }
                }
            }
        }
    }
    /**
     * Requires extend_info text that parses to settings with at least one combination step.
     */
    private void checkCombinationOrder(RecordSet rs, Map<String, Object> orderMap) {
        String extendInfoStr = (String) orderMap.get("extend_info");
        if(StringUtils.isBlank(extendInfoStr)){
            throw new AppException("组合指令扩展信息不能为空");
        }
        AdvancedSetting advancedSetting = JSON.parseObject(extendInfoStr, AdvancedSetting.class);
        if(Objects.isNull(advancedSetting)) {
            throw new AppException("扩展信息解析异常，解析对象为空：" + extendInfoStr);
        }
        if(Objects.isNull(advancedSetting.combination_orders) || advancedSetting.combination_orders.isEmpty()) {
            throw new AppException("组合指令配置信息不能为空");
        }
    }

    /**
     * Creates a program whose script calls standardOrder for each entity, then inserts the order
     * through the super create. No rule engine is created and ruleengine_ids is not set, so a
     * standard order never runs on a schedule through this path.
     */
    private RecordSet createStandardOrder(RecordSet rs, Map<String, Object> orderMap) {
        RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");
        RecordSet programResult = userProgramRs.create(new HashMap<String, Object>() {{
            put("name", "标准指令用户编程");
            put("is_enable", "1");
            put("content", "$entityIds$.each { entityId ->\n" +
                    "            iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"standardOrder\",entityId)\n" +
                    "        }");
            put("source", "order");
            put("queue", 10);
        }});
        // program_id is put on the map before the insert so the new row stores it.
        orderMap.put("program_id", programResult.getId());
        return (RecordSet)rs.callSuper(ThingOrder.class, "create", new Object[]{Collections.singletonList(orderMap)});
    }

    /**
     * The program and engine are created before the order row, so orderMap already carries
     * program_id and ruleengine_ids when the super create inserts it.
     */
    private void createOrder(RecordSet rs, Map<String, Object> orderMap, String programScript, String orderDesc) throws Exception {
        // 默认情况下，id 是创建表之后默认生成的。但是在批量创建时，如果需要创建规则引擎或者脚本引擎，需要id。
        // 现在写成，可以提前给id
        if (!orderMap.containsKey("id")) {
            orderMap.put("id", IdGenerator.nextId());
        }
        // Needs the id assigned just above, because createProgramAndRuleEngine rejects a blank id.
        createProgramAndRuleEngine(rs, orderMap, programScript, orderDesc, null);
        rs.callSuper(ThingOrder.class, "create", new Object[]{Collections.singletonList(orderMap)});
    }

    /**
     * Builds a timer engine that runs the given program. The first fire time combines today's date
     * with dispatch_time in the system default zone, even if that time has already passed today.
     * NOT_REPEAT runs once (mode "1"). EVERY_DAY and EVERY_WEEK use mode "2" with a very large run
     * count, an optional end time at the start of end_date, and a period of one day or one week.
     */
    private RecordSet createRuleEngine(RecordSet rs, RecordSet programResult, AdvancedSetting advancedSetting, String orderDesc) throws ParseException {
        RecordSet result = rs.getMeta().get("iiot_ruleengine").create(new HashMap<String, Object>() {{
            put("name", orderDesc + "规则引擎");
            put("condition", "1");
            put("main_program", "2");
            put("main_program_script", new ArrayList<>(Collections.singletonList(new HashMap<String, Object>() {{
                put("value", programResult.getId());
            }})));
            put("execution_end", "1");
            put("is_enable", "1");
            put("trigger_type", "timer");
            put("source", "order");
            //获取当前日期作为基准日期
            LocalTime time = LocalTime.parse(advancedSetting.dispatch_time);
            LocalDateTime currentDateTime = LocalDateTime.now();
            // For example a dispatch_time of "08:00" gives today at 08:00, local to the server.
            LocalDateTime combinedDateTime = LocalDateTime.of(currentDateTime.toLocalDate(), time);
            Instant instant = combinedDateTime.atZone(ZoneId.systemDefault()).toInstant();
            Date date = Date.from(instant);
            // 常量“1000” 为执行时长设置，规定规则引擎在运行的时候，只能在规定的执行时长内执行
            // 当执行时长大于执行周期，引擎会一直处于执行状态，什么时候修正规则引擎的下次执行时间，什么时候更新执行状态。
            Date currentTime = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
            // start_execute_time is always the moment the engine is created, not the dispatch
            // time.
            put("start_execute_time", currentTime);
            // For a one-time run the execution duration is 1000 ms and next_time is today's
            // dispatch moment.
            if ("NOT_REPEAT".equals(advancedSetting.repetition_frequency.toString())) { //不重复
                put("execution_mode", "1");
                put("execution_duration", 1000);
                put("next_time", date);
            } else {
                put("execution_mode", "2");
                put("execution_times", 99999999);
                if (StringUtils.isNotBlank(advancedSetting.end_date)) {
                    // DateUtils.parseDate with "yyyy-MM-dd" gives midnight at the start of
                    // end_date.
                    put("end_execute_time", DateUtils.parseDate(advancedSetting.end_date, new String[]{"yyyy-MM-dd"}));
                }
                if ("EVERY_DAY".equals(advancedSetting.repetition_frequency.toString())) { //每天
                    // The daily next_time goes through DateUtil.formatDateSeconds, unlike the
                    // other branches, which pass a Date directly.
                    put("next_time", DateUtil.formatDateSeconds(date));
                    // 24*60*60*1000 = 86,400,000 ms, which still fits in an int.
                    put("execution_duration", 24 * 60 * 60 * 1000);
                } else if ("EVERY_WEEK".equals(advancedSetting.repetition_frequency.toString())) { //每周
                    // The weekly start comes from DateUtil.calculateNextDispatchTime using the
                    // chosen weekday and time, rather than today's date; 7*24*60*60*1000 below is
                    // 604,800,000 ms, also within int range.
                    Date startTime = DateUtil.calculateNextDispatchTime(advancedSetting.dayofweek, advancedSetting.dispatch_time);
                    put("next_time", startTime);
                    put("execution_duration", 7 * 24 * 60 * 60 * 1000);
                }
            }
        }});
        return result;
    }
}
