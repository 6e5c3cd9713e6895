package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.order.OrderExecutionManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.ObjectProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令模型")
public class ThingOrder extends Model {
    static Property model_id = ((ManyToOneProperty) (Object) Property.ManyToOne("iiot_thing_model").displayName("模型")).length(50);
    static Property name = ((StringProperty) ((StringProperty) ((StringProperty) Property.String().displayName("指令名称")).length(128)).validationType("^[\\u4e00-\\u9fa5\\w]+$").isRequired()).tooltips("请输入指令名称");
    static Property order_id = ((StringProperty) ((StringProperty) ((StringProperty) Property.String().displayName("指令ID")).length(128)).validationType("^[\\w]+$").isRequired()).tooltips("请输入指令ID");
    /**
     * The timeout is counted in seconds and must fall between 3 and 3600, with a default of 15.
     */
    static Property order_timeout = ((IntegerProperty) ((IntegerProperty) ((IntegerProperty) Property.Integer().displayName("命令超时时间（秒）")).isRequired()).defaultValue(15)).minValue(3).maxValue(3600);
    static Property order_type = ((EnumProperty) Property.Enum().displayName("指令类型")).values(new LinkedHashMap<String, String>() {{
        put("1", "标准指令");
        put("2", "属性点写值");
        put("3", "自定义命令");
        put("4", "指标计算");
        put("5", "组合指令");
    }}).isRequired();
    static Property property_map = ((ObjectProperty) Property.Object(OrderDefine.class).length(10000)).displayName("属性点写值");
    static Property order_text = Property.Text().displayName("标准指令|自定义指令字符串");

    /**
     * This field is computed by get_order_display and is not stored.
     */
    static Property order_display = ((TextProperty) (Object) ((TextProperty) (Object) Property.Text().displayName("指令内容")).isStore(Bool.False)).computeMethod("get_order_display");

    static Property description = ((StringProperty) ((StringProperty) Property.String().length(500)).displayName("描述")).tooltips("请输入内容");
    static Property entity_id = Property.ManyToOne("iiot_thing_entity").displayName("实体ID");
    static Property order_history_ids = Property.OneToMany("iiot_thing_order_history", "order_id").displayName("指令执行历史");
    static Property is_security_setting = Property.Boolean().displayName("安全设置");
    static Property program_id = Property.String().displayName("脚本ID");
    static Property extend_info = Property.Text().displayName("扩展信息");
    static Property ruleengine_ids = Property.List().displayName("规则引擎ID列表");
    static Property is_enable = ((EnumProperty) ((EnumProperty) Property.Enum().displayName("启用状态")).isRequired()).values(new HashMap<String, String>() {{
        put("1", "启用");
        put("0", "停用");
    }}).defaultValue("1");

    /**
     * OrderDefine is one property write target, and it is stored as JSON in property_map, limited
     * to 10000 characters.
     */
    public static class OrderDefine {
        public String property_id;
        public String value;
        public String data_type;
    }

    /**
     * combinationOrder is one step of a combination order. pre_order_id and delay_second order it
     * after another step.
     */
    public static class combinationOrder {
        public String order_id;
        public String requestId;
        public String pre_order_id;
        public Integer delay_second;
    }

    public enum RepetitionFrequency {
        NOT_REPEAT, EVERY_DAY, EVERY_WEEK;
    }

    public enum TimeUnit {
        MINUTES, HOURS, DAYS;
    }

    /**
     * AdvancedSetting is parsed from extend_info JSON, and fastjson matches its field names to
     * that JSON's keys.
     */
    public static class AdvancedSetting {
        //组合指令列表
        public List<combinationOrder> combination_orders;
        //是否需要指令回执
        public boolean need_feedback_result;
        //是否需要执行失败重试
        public boolean need_retryon_failure;
        //重试次数
        public Integer retry_count;
        //重试间隔（秒）
        public Integer retry_interval;
        //是否选择"周期下发策略"
        public boolean is_periodic_dispatch;
        //执行频率(不重复、每天、每周)
        public RepetitionFrequency repetition_frequency;
        //结束时间
        public String end_date;
        //每周几执行
        public Integer dayofweek;
        //指令下发时间
        public String dispatch_time;
        //是否启用指令离线下发
        public boolean is_offline_dispatch;
        //指令离线下发的过期时间
        public Integer command_expiration_time;
        //时间单位（分钟、小时、天）
        public TimeUnit time_unit;
    }

    private static final Logger logger = LoggerFactory.getLogger(ThingOrder.class);

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) throws Exception {
        // Every record is checked for a duplicate order_id and name within the same model before
        // any record is created. This check only looks at stored records, so two entries in the
        // same valuesList that share an ID are not caught here.
        for (Map<String, Object> map : valuesList) {
            String modelId = (String) map.get("model_id");
            String orderId = (String) map.get("order_id");
            String orderName = (String) map.get("name");
            Filter temporaryFilter = Filter.equal("model_id", modelId).and(Filter.equal("order_id", orderId));
            List<Map<String, Object>> searchList = rs.search(temporaryFilter, Arrays.asList("order_id"), 1, 0, null);
            if (searchList != null && searchList.size() > 0) {
                throw new MetaException("指令ID \"" + orderId + "\"已存在，请修改后新增");
            }
            temporaryFilter = Filter.equal("model_id", modelId).and(Filter.equal("name", orderName));
            searchList = rs.search(temporaryFilter, Arrays.asList("order_id"), 1, 0, null);
            if (searchList != null && searchList.size() > 0) {
                throw new MetaException("指令名称 \"" + orderName + "\"已存在，请修改后新增");
            }
        }
        RecordSet rec = null;
        // Only type "1" sets rec, so the returned RecordSet is from the last standard order, or
        // null if there are none. Type "4" and unknown types create nothing and are skipped
        // silently.
        for (Map<String, Object> orderMap : valuesList) {
            String orderType = (String) orderMap.get("order_type");
            // order_type is a required field. A missing value makes this switch throw a
            // NullPointerException.
            switch (orderType) {
                //标准指令
                case "1":
                    rec = createStandardOrder(rs, orderMap);
                    break;
                case "2":
                    // This type writes property values. Dynamic-parameter orders call
                    // propertyUpdateOrderWithParams with $parameterMap$, and the rest call
                    // propertyUpdateOrder with $triggerPolicy$.
                    if (orderMap.containsKey("is_dynamic_parameter") && (boolean) orderMap.get("is_dynamic_parameter")) {
                        createOrder(rs, orderMap, "$entityIds$.each { entityId ->\n" +
                                "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrderWithParams\",entityId,$parameterMap$) \n" +
                                "}", "属性点写值指令");
                    } else {
                        createOrder(rs, orderMap, "$entityIds$.each { entityId ->\n" +
                                "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"propertyUpdateOrder\",entityId,$triggerPolicy$) \n" +
                                "}", "属性点写值指令");
                    }

                    break;
                //自定义命令
                case "3":
                    // For type "3", the user's order_text is stored directly as the program
                    // script, so a blank text creates no program or rule engine.
                    createOrder(rs, orderMap, (String) orderMap.get("order_text"), "自定义指令");
                    break;
                //组合指令
                case "5":
                    // Type "5" requires non-empty combination_orders in extend_info, and it is
                    // checked before any program is created.
                    checkCombinationOrder(rs, orderMap);
                    createOrder(rs, orderMap, "$entityIds$.each { entityId ->\n" +
                            "\tiiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"combinationOrder\",entityId,$triggerPolicy$) \n" +
                            "}", "组合指令");
                    break;
                default:
                    break;

            }
        }
        return rec;
    }

    //组合指令参数校验
    public void checkCombinationOrder(RecordSet rs, Map<String, Object> orderMap) {
        String extendInfoStr = (String) orderMap.get("extend_info");
        if(StringUtils.isBlank(extendInfoStr)) {
            throw new UserException("组合指令扩展信息不能为空");
        }
        // JSON.parseObject returns null for input such as "null", which is why the null check
        // follows this call.
        AdvancedSetting advancedSetting = JSON.parseObject(extendInfoStr, AdvancedSetting.class);
        if (Objects.isNull(advancedSetting)) {
            throw new UserException("扩展信息解析异常，解析对象为空：" + extendInfoStr);
        }
        if (Objects.isNull(advancedSetting.combination_orders) || advancedSetting.combination_orders.isEmpty()) {
            throw new UserException("组合指令配置信息不能为空");
        }
    }

    /**
     * A standard order always gets a program that calls standardOrder for each entity. It never
     * gets a rule engine, and it never reads extend_info.
     */
    private RecordSet createStandardOrder(RecordSet rs, Map<String, Object> orderMap) {
        RecordSet programRs = rs.getMeta().get("iiot_program_user_program", new String[]{});
        RecordSet programResult = programRs.create(new HashMap<String, Object>() {{
            put("name", "标准指令用户编程");
            put("is_enable", "1");
            //标准指令是调用标准指令的处理函数
            put("content", "$entityIds$.each { entityId ->\n" +
                    "            iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"standardOrder\",entityId)\n" +
                    "        }");
            put("source", "order");
            put("queue", 10);
        }});
        orderMap.put("program_id", programResult.getId());

        // callSuper is used because calling create on this model would re-enter this override and
        // repeat the duplicate checks.
        return (RecordSet) rs.callSuper(ThingOrder.class, "create", new Object[]{Collections.singletonList(orderMap)});
    }

    private void createOrder(RecordSet rs, Map<String, Object> orderMap, String programScript, String orderDesc) throws Exception {
        if (!orderMap.containsKey("id")) {
            orderMap.put("id", IdGenerator.nextId());
        }
        createProgramAndRuleEngine(rs, orderMap, programScript, orderDesc, null);
        // The program and rule engine are created first, so that program_id and ruleengine_ids are
        // already in orderMap when the order record is stored.
        rs.callSuper(ThingOrder.class, "create", new Object[]{Collections.singletonList(orderMap)});
    }

    public void createProgramAndRuleEngine(RecordSet rs, Map<String, Object> orderMap, String programScript, String orderDesc, List<String> entityIds) throws Exception {
        if (Objects.isNull(orderMap) || orderMap.isEmpty()) {
            throw new UserException("orderMap参数不能为空");
        }
        // A blank script creates nothing and returns early. It leaves program_id and
        // ruleengine_ids unchanged in orderMap.
        if (StringUtils.isBlank(programScript)) {
            return;
        }
        // The order's "id" must be set before this call, because it becomes $orderId$ in the rule
        // context. createOrder generates one when it is missing.
        String orderId = (String) orderMap.get("id");
        if (StringUtils.isBlank(orderId)) {
            throw new UserException("createProgramAndRuleEngine时，指令Id不能为空");
        }
        //创建脚本和规则引擎
        RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program", new String[]{});
        RecordSet programResult = userProgramRs.create(new HashMap<String, Object>() {{
            put("name", orderDesc + "用户编程");
            put("is_enable", "1");
            put("content", programScript);
            put("source", "order");
            put("queue", 10);
        }});

        orderMap.put("program_id", programResult.getId());

        String extendInfoStr = (String) orderMap.get("extend_info");
        //解析高级配置
        AdvancedSetting advancedSetting = null;
        if (StringUtils.isNotBlank(extendInfoStr)) {
            advancedSetting = JSON.parseObject(extendInfoStr, AdvancedSetting.class);
        }
        // A missing or unparsable extend_info clears ruleengine_ids, so the order is stored
        // without any periodic dispatch.
        if (Objects.isNull(advancedSetting)) {
            orderMap.put("ruleengine_ids", null);
            return;
        }
        //解析组合指令，生成指令下发节点
        if (!Objects.isNull(advancedSetting.combination_orders) && !advancedSetting.combination_orders.isEmpty()) {
            // Combination orders are validated and built into dispatch nodes before the rule
            // engine exists. This means an error thrown here stops the order's creation after its
            // user program has already been created.
            OrderExecutionManager.parseAndBuildOrderNodes(advancedSetting.combination_orders);
        }
        //周期下发设置，是周期下发策略，则添加规则引擎
        if (advancedSetting.is_periodic_dispatch) {
            RecordSet ruleEngineResult = createRuleEngine(rs, programResult, advancedSetting, orderDesc);
            orderMap.put("ruleengine_ids", new ArrayList<>(Collections.singletonList(ruleEngineResult.getId())));
            //存放规则引擎上下文的值
            String strategy = null;
            // repetition_frequency must be set whenever is_periodic_dispatch is true, or
            // toString() throws. An unmatched value leaves the strategy null, and that null
            // reaches the script's $triggerPolicy$.
            switch (advancedSetting.repetition_frequency.toString()) {
                case "NOT_REPEAT":
                    strategy = "触发周期下发-不重复策略";
                    break;
                case "EVERY_DAY":
                    strategy = "触发周期下发-每天策略";
                    break;
                case "EVERY_WEEK":
                    strategy = "触发周期下发-每周策略";
                    break;
                default:
                    break;
            }

            Map ruleContextValueMap = new HashMap();
            ruleContextValueMap.put("$orderId$", orderId);
            ruleContextValueMap.put("$triggerPolicy$", strategy);
            //如果未传实体参数，则判断当前指令所属模型的实体列表，以这些实体的id为上下文的参数
            if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
                String modelId = (String) orderMap.get("model_id");
                List<Map<String, Object>> list = rs.getMeta().get("iiot_thing_entity", new String[]{}).search(
                        Filter.AND(Filter.equal("model_id", modelId), Filter.equal("is_enable", "1")),
                        Arrays.asList("id"), 1000000, 0, "");
                if (!Objects.isNull(list) && !list.isEmpty()) {
                    List<String> tempEntityIds = list.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
                    ruleContextValueMap.put("$entityIds$", tempEntityIds);
                }
            } else {
                ruleContextValueMap.put("$entityIds$", entityIds);
            }
            // The context keys $orderId$, $triggerPolicy$ and $entityIds$ match the placeholders
            // in the program scripts built in create. Renaming one side breaks the substitution.
            rs.getMeta().get("iiot_ruleengine", new String[]{}).call("addRuleContext", new Object[]{ruleEngineResult.getId(), JSON.toJSONString(ruleContextValueMap)});
        }
        //非周期下发，不关联规则引擎
        else {
            orderMap.put("ruleengine_ids", null);
        }
    }


    private RecordSet createRuleEngine(RecordSet rs, RecordSet programResult, AdvancedSetting advancedSetting, String orderDesc) throws ParseException {
        RecordSet ruleEngineRecordSet = rs.getMeta().get("iiot_ruleengine", new String[]{});
        RecordSet result = ruleEngineRecordSet.create(new HashMap<String, Object>() {{
            put("name", orderDesc + "规则引擎");
            //无条件
            put("condition", "1");
            //主程序
            put("main_program", "2");
            put("main_program_script", new ArrayList<>(Collections.singletonList(new HashMap<String, Object>() {{
                put("value", programResult.getId());
            }})));
            put("execution_end", "1");
            put("is_enable", "1");
            put("trigger_type", "timer");
            put("source", "order");
            // 解析下发时间
            LocalTime time = LocalTime.parse(advancedSetting.dispatch_time);
            LocalDateTime currentDateTime = LocalDateTime.now();
            // 将当前日期与LocalTime合并为LocalDateTime
            LocalDateTime combinedDateTime = LocalDateTime.of(currentDateTime.toLocalDate(), time);
            // 将LocalDateTime转换为Instant
            Instant instant = combinedDateTime.atZone(ZoneId.systemDefault()).toInstant();
            // 将Instant转换为Date
            Date date = Date.from(instant);
            //当前的时间
            Date currentTime = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
            //规则引擎创建后即开始激活
            put("start_execute_time", currentTime);
            // The repetition_frequency value is dereferenced here without a null check, so a
            // periodic setting without a frequency fails when the rule engine is built. The
            // NOT_REPEAT branch fires once at today's dispatch_time, and the 1000 ms duration is
            // only a placeholder interval.
            if ("NOT_REPEAT".equals(advancedSetting.repetition_frequency.toString())) {
                //非周期执行
                put("execution_mode", "1");
                //执行间隔1秒
                put("execution_duration", 1000);
                put("next_time", date);
            } else {
                //周期执行
                put("execution_mode", "2");
                // For periodic modes, the run count is effectively unbounded, and the run stops at
                // end_execute_time when end_date is given. end_date must use the yyyy-MM-dd
                // format, otherwise ParseException propagates out of create.
                put("execution_times", 99999999);
                if(StringUtils.isNotBlank(advancedSetting.end_date)) {
                    put("end_execute_time", DateUtils.parseDate(advancedSetting.end_date, "yyyy-MM-dd"));
                }
                if ("EVERY_DAY".equals(advancedSetting.repetition_frequency.toString())) {
                    // For EVERY_DAY, next_time is passed as the string that DateUtil formats,
                    // while the other branches pass a Date. The first run is today at
                    // dispatch_time, and each later run follows 86,400,000 ms (24*60*60*1000)
                    // after it.
                    put("next_time", DateUtil.formatDateSeconds(date));
                    //每天执行一次
                    put("execution_duration", 24 * 60 * 60 * 1000);
                } else if ("EVERY_WEEK".equals(advancedSetting.repetition_frequency.toString())) {
                    // For EVERY_WEEK, the first run is worked out from dayofweek and dispatch_time
                    // instead of today's date, so both values must be set.
                    Date startTime = DateUtil.calculateNextDispatchTime(advancedSetting.dayofweek, advancedSetting.dispatch_time);
                    put("next_time", startTime);
                    //每周执行一次
                    put("execution_duration", 7 * 24 * 60 * 60 * 1000);
                }
            }
        }});
        return result;
    }

}
