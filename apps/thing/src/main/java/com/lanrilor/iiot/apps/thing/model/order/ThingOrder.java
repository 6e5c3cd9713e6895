package com.lanrilor.iiot.apps.thing.model.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.OrderScriptConstant;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.StandardOrderUtil;
import com.lanrilor.iiot.apps.thing.common.enums.NodeStatusEnums;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderData;
import com.lanrilor.iiot.apps.thing.common.message.ordermessage.OrderMessage;
import com.lanrilor.iiot.apps.thing.common.order.OrderExecutionManager;
import com.lanrilor.iiot.apps.thing.common.order.OrderNode;
import com.lanrilor.iiot.apps.thing.common.program.ProgramConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_order", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "指令模型")
public class ThingOrder extends Model {
    static Property model_id = ((ManyToOneProperty) (Object) Property.ManyToOne("iiot_thing_model").displayName("模型")).length(50);
    static Property name = Property.String().displayName("指令名称").length(128).validationType("^[\\u4e00-\\u9fa5\\w]+$").isRequired().tooltips("请输入指令名称");
    static Property order_id = Property.String().displayName("指令ID").length(128).validationType("^[\\w]+$").isRequired().tooltips("请输入指令ID");
    /**
     * The timeout is counted in seconds and must fall between 3 and 3600, with a default of 15.
     */
    static Property order_timeout = Property.Integer().displayName("命令超时时间（秒）").isRequired().defaultValue(15).minValue(3).maxValue(3600);
    static Property order_type = Property.Enum().displayName("指令类型").values(new LinkedHashMap<String, String>() {{
        put("1", "标准指令");
        put("2", "属性点写值");
        put("3", "自定义命令");
        put("4", "指标计算");
        put("5", "组合指令");
    }}).isRequired();
    static Property property_map = Property.Object(OrderDefine.class).length(10000).displayName("属性点写值");
    static Property order_text = Property.Text().displayName("标准指令|自定义指令字符串");

    /**
     * This field is computed by get_order_display and is not stored.
     */
    static Property order_display = ((TextProperty) (Object) ((TextProperty) (Object) Property.Text().displayName("指令内容")).isStore(Bool.False)).computeMethod("get_order_display");

    static Property description = Property.String().length(500).displayName("描述").tooltips("请输入内容");
    static Property entity_id = Property.ManyToOne("iiot_thing_entity").displayName("实体ID");
    static Property order_history_ids = Property.OneToMany("iiot_thing_order_history", "order_id").displayName("指令执行历史");
    static Property is_security_setting = Property.Boolean().displayName("安全设置");
    static Property program_id = Property.String().displayName("脚本ID");
    static Property extend_info = Property.Text().displayName("扩展信息");
    static Property ruleengine_ids = Property.List().displayName("规则引擎ID列表");
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {{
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
                        createOrder(rs, orderMap, OrderScriptConstant.Propertyupdate_Order_Script_With_Params, "属性点写值指令");
                    } else {
                        createOrder(rs, orderMap, OrderScriptConstant.Propertyupdate_Order_Script, "属性点写值指令");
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
                    createOrder(rs, orderMap, OrderScriptConstant.CombinationOrder_Order_Script, "组合指令");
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
        RecordSet programRs = rs.getMeta().get("iiot_program_user_program");
        RecordSet programResult = programRs.create(new HashMap<String, Object>() {{
            put("name", "标准指令用户编程");
            put("is_enable", "1");
            //标准指令是调用标准指令的处理函数
            put("content", OrderScriptConstant.Standard_Order_Script);
            put("source", "order");
            put("queue", 10);
        }});
        orderMap.put("program_id", programResult.getId());

        // callSuper is used because calling create on this model would re-enter this override and
        // repeat the duplicate checks.
        return (RecordSet) rs.callSuper(ThingOrder.class, "create", Collections.singletonList(orderMap));
    }

    private void createOrder(RecordSet rs, Map<String, Object> orderMap, String programScript, String orderDesc) throws Exception {
        if (!orderMap.containsKey("id")) {
            orderMap.put("id", IdGenerator.nextId());
        }
        createProgramAndRuleEngine(rs, orderMap, programScript, orderDesc, null);
        // The program and rule engine are created first, so that program_id and ruleengine_ids are
        // already in orderMap when the order record is stored.
        rs.callSuper(ThingOrder.class, "create", Collections.singletonList(orderMap));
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
        RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");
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
                List<Map<String, Object>> list = rs.getMeta().get("iiot_thing_entity").search(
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
            rs.getMeta().get("iiot_ruleengine").call("addRuleContext", ruleEngineResult.getId(), JSON.toJSONString(ruleContextValueMap));
        }
        //非周期下发，不关联规则引擎
        else {
            orderMap.put("ruleengine_ids", null);
        }
    }


    private RecordSet createRuleEngine(RecordSet rs, RecordSet programResult, AdvancedSetting advancedSetting, String orderDesc) throws ParseException {
        RecordSet ruleEngineRecordSet = rs.getMeta().get("iiot_ruleengine");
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
        // They are only deleted, and rebuilt below, when the update gives an order_type.
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        RecordSet userProgramRs = rs.getMeta().get("iiot_program_user_program");
        String orderType = (String) values.get("order_type");

        List<String> ruleEngineIds = (List<String>) rs.get("ruleengine_ids");
        if (StringUtils.isNotBlank(orderType) && !Objects.isNull(ruleEngineIds) && !ruleEngineIds.isEmpty()) {
            ruleEngineRs.call("removeRuleContext", ruleEngineIds);
            ruleEngineRs.browse(ruleEngineIds).delete();
        }

        String programId = rs.getStr("program_id");
        // 标准指令的程序内容固定，更新时保留
        if(StringUtils.isNotBlank(orderType) && StringUtils.isNotBlank(programId) && !"1".equals(orderType)){
            userProgramRs.browse(programId).delete();
        }

        // 再新增对应的规则引擎和指令程序
        String programScript = null;
        String orderDesc = null;
        switch (StringUtils.defaultString(orderType)) {
            case "2":
                // 写值指令模板
                if (values.containsKey("is_dynamic_parameter") && (Boolean) values.get("is_dynamic_parameter")) {
                    programScript = OrderScriptConstant.Propertyupdate_Order_Script_With_Params;
                } else {
                    programScript = OrderScriptConstant.Propertyupdate_Order_Script;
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
                programScript = OrderScriptConstant.CombinationOrder_Order_Script;
                orderDesc = "组合指令";
                break;
            default:
                    // do nothing
                break;

        }
        // 创建新的规则引擎和指令程序
        createProgramAndRuleEngine(rs, values, programScript, orderDesc, null);
        if (StringUtils.isNotBlank(orderType) && StringUtils.isBlank(programScript)) {
            values.put("ruleengine_ids", null);
            if (!"1".equals(orderType)) {
                values.put("program_id", null);
            }
        }

        return (RecordSet)rs.callSuper(ThingOrder.class, "update", values);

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

        return (boolean)(Boolean)rs.callSuper(ThingOrder.class,"delete");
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
                        RecordSet parentModelRs = model_rs.browse(modelId);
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
                            RecordSet parentModelRs = model_rs.browse(modelId);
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
        return (List<Map<String, Object>>)rs.callSuper(ThingOrder.class, "search", filter, properties, limit, offset, order);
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
                        RecordSet parentModelRs = model_rs.browse(modelId);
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
                            RecordSet parentModelRs = model_rs.browse(modelId);
                            modelId = parentModelRs.getStr("parents");
                        }
                    }
                    child.setValue(modelIds);
                }
            }
        }
        return (long)rs.callSuper(ThingOrder.class, "count", filter);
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
                result = executeStandardOrder(rs,entityId,requestId,parentRequestId);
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

    // The next nodes of a combination order are run by the task scheduler with their arguments in one map.
    public boolean executeOrderAction1(RecordSet rs, Map<String, Object> args) throws Exception {
        if (args == null || args.isEmpty()) {
            return false;
        }
        return executeOrderAction(rs, (String) args.get("entityId"), (String) args.get("requestId"),
                (String) args.get("parentRequestId"), (String) args.get("triggerPolicy"));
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




    /**
     * 保存指令缓存（高级设置配置了离线下发时）
     */
    public void saveOrderCache(RecordSet rs, String order_id, String entity_id, AdvancedSetting advancedSetting) {
        // Caching is best-effort. Any failure is only logged and never reaches the caller.
        try {
            if (Objects.isNull(advancedSetting)) {
                return;
            }
            if (!advancedSetting.is_offline_dispatch) {
                return;
            }

            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entity_id);

            Integer expirationTime = advancedSetting.command_expiration_time;
            TimeUnit timeUnit = advancedSetting.time_unit;

            Integer expirationSecond = 0;
            // timeUnit must be set when offline dispatch is on. A null value throws here, and the
            // outer catch turns that into a log line with no cache entry. command_expiration_time
            // must also be non-null for the multiplication to unbox.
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

            // Directly connected entities receive orders under their own ID. Otherwise the order
            // goes through the entity's gateway record.
            String gatawayId = entity.getStr("networkmode").equals("directConn") ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();

            /*保存指令缓存到redis中*/

            RecordSet redis = rs.getMeta().get("redis_utils");
            Map<String, Object> cacheMap = new HashMap<>();
            cacheMap.put("entity_id", entity_id);
            cacheMap.put("order_id", order_id);
            // Overtime is an absolute epoch-millisecond deadline. For example, 2 HOURS gives 7200
            // seconds, so the deadline is now plus 7,200,000 ms. The 1000L makes this
            // multiplication long, but the seconds value itself is int arithmetic.
            cacheMap.put("overtime", System.currentTimeMillis() + expirationSecond * 1000L);
            // Keyed by gateway (or by the entity itself when directly connected) in a single hash.
            // Each hset replaces the previous cached order for that gateway, so only the latest
            // order per gateway is kept.
            redis.call("hset", "iiot:data:order:offline", gatawayId, JSON.toJSONString(cacheMap));
        } catch (Exception e) {
            logger.error("指令缓存（高级设置配置了离线下发）失败：实体ID：【{}】，指令ID：【{}】", entity_id, order_id);
        }
    }

    /**
     * 指令重试策略
     *
     * @param args 执行参数
     * @return 结果
     */
    public boolean retryExecuteOrderAction(RecordSet rs, Map<String, Object> args) {

        String id = (String) args.get("id");
        String entityId = (String) args.get("entityId");

        Integer delaySecond = (Integer) args.get("delaySecond");
        if (!Objects.isNull(delaySecond) && delaySecond > 0) {
            // 延迟超过180秒时分段调度，每次最多延迟180秒
            if (delaySecond > 180) {
                // Chunked delay: a request for 400 seconds runs after 180 seconds with 220 left,
                // then after 180 seconds with 40 left, then after 40 seconds it runs the retry.
                // Each hop re-enters this method with the reduced value in args.
                args.put("delaySecond", delaySecond - 180);
                rs.getMeta().get("iiot_task_scheduler").call(
                        "delay_with_args",

                                "iiot_thing_order.retryExecuteOrderAction",
                                "iiot_thing_order",
                                "retryExecuteOrderAction",
                                args,
                                1000 * 60 * 3,
                                null
                );
            } else {
                // Remove the key so that when the final delayed call arrives, it takes the
                // execution branch below instead of rescheduling again.
                args.remove("delaySecond");
                rs.getMeta().get("iiot_task_scheduler").call(
                        "delay_with_args",

                                "iiot_thing_order.retryExecuteOrderAction",
                                "iiot_thing_order",
                                "retryExecuteOrderAction",
                                args,
                                1000 * delaySecond,
                                null
                );
            }
            return true;
        } else {
            boolean result = false;

            try {
                RecordSet orderRs = rs.browse(id);
                Boolean isDynamicParameter = orderRs.getBoolean("is_dynamic_parameter");
                // Dynamic-parameter orders replay the parameters stored in redis for this entity
                // and order. If the key is missing or blank, result stays false and the attempt
                // still counts toward the retry count below.
                if (isDynamicParameter) {
                    // 如果是动态参数属性点下发类型，从redis中获取参数
                    RecordSet redis = rs.getMeta().get("redis_utils");
                    String parameterCacheKey = String.format("iiot:data:order:parameter:%s:%s", entityId, id);
                    String parameterStr = (String)redis.call("getString", parameterCacheKey);

                    if (StringUtils.isNotBlank(parameterStr)) {
                        Map map = JSON.parseObject(parameterStr, Map.class);
                        result = (boolean) orderRs.call("executePropertyUpdateOrderWithParams", entityId, map);
                    }
                } else {
                    result = (boolean) orderRs.call("executeOrderAction", entityId, null, null, "触发失败重试策略");
                }
            } catch (Exception e) {
                logger.error("设备服务-->指令重试失败,指令ID：【{}】，实体ID：【{}】：，异常信息：{}", id, entityId, e);
                result = false;
            }

            RecordSet entityOrderRs = rs.getMeta().get("iiot_entity_order");
            List<Map<String, Object>> entityOrderMapList = (List<Map<String, Object>>) entityOrderRs.call("getOrderByEntity", id, entityId);
            // Reaching this point without a matching entity-order row is an error, even when the
            // execution itself succeeded.
            if (Objects.isNull(entityOrderMapList) || entityOrderMapList.isEmpty()) {
                throw new UserException("设备服务-->指令重试，获取实体指令失败，数据为空");
            }

            Map<String, Object> entityOrderMap = entityOrderMapList.get(0);
            String entityOrderId = (String) entityOrderMap.get("entity_order_id");
            Integer currentRetryCount = (Integer) entityOrderMap.get("current_retry_count");
            // Unboxing fails if current_retry_count is null in the stored row.
            currentRetryCount += 1;

            Integer finalCurrentRetryCount = currentRetryCount;
            // The incremented count is written back, together with entity and order IDs, on the
            // first matching entity-order row only.
            entityOrderRs.browse(entityOrderId).update(new HashMap<String, Object>() {
                {
                    put("current_retry_count", finalCurrentRetryCount);
                    put("entity_id", entityId);
                    put("order_id", id);
                }
            });

            return result;
        }
    }

    @SDK.MethodService(description = "标准指令执行服务")
    public boolean standardOrder(RecordSet rs, String entityId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Queue message format "add|orderId|entityId". A consumer on the channel is expected to
        // run the actual execution, and this method returns true before anything is sent.
        String message = String.format("add|%s|%s", rs.getId(), entityId);
        redis.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    public boolean executeStandardOrder(RecordSet rs, String entityId, String requestId, String parentRequestId) {
        try {
            executeOrderHandler(rs, entityId, requestId, parentRequestId);
            return true;
        } catch (MetaException e) {
            // Rewraps only MetaException with a prefix. Other runtime exceptions propagate
            // unchanged.
            throw new MetaException(String.format("执行失败:%s", e.getMessage()));
        }
    }


    @SDK.MethodService(description = "属性点写值服务")
    public boolean propertyUpdateOrder(RecordSet rs, String entityId, String triggerPolicy) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Same channel as standardOrder, with a fourth pipe-separated field carrying
        // triggerPolicy.
        String message = String.format("add|%s|%s|%s", rs.getId(), entityId, triggerPolicy);
        redis.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    public boolean executePropertyUpdateOrder(RecordSet rs, String entityId, String requestId, String parentRequestId, String triggerPolicy) {
        try {
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
            List<Map<String, Object>> orderMapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("property_map", "order_timeout", "name", "order_type"), 1, 0, "");
            if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
                throw new UserException(String.format("设备服务-->未找到ID为【%s】的指令信息", rs.getId()));
            }

            Map<String, Object> orderMap = orderMapList.get(0);

            long currentTimeMillis = System.currentTimeMillis();
            OrderMessage msg = new OrderMessage();
            // A caller-supplied requestId, such as one mapped from a combination order, is kept.
            // Otherwise the send timestamp in milliseconds becomes the request ID, which is also
            // the history seq.
            if (StringUtils.isNotBlank(requestId)) {
                msg.requestId = requestId;
            } else {
                msg.requestId = String.valueOf(currentTimeMillis);

            }
            msg.ts = currentTimeMillis;
            msg.reporter = "iiot_thing";
            msg.type = "OrderIssued";
            msg.data = new OrderData() {{
                dataType = "Request";
                params = new HashMap<>();
            }};
            msg.data.params.put("id", entityId);


            String clientId = entity.getStr("networkmode").equals("directConn") ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();

            String sn = entity.getStr("networkmode").equals("directConn") ? entity.getStr("mark") : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
            msg.data.params.put("client_id", clientId);
            msg.data.params.put("sn", sn);
            msg.data.params.put("ordertype", "propertyupdate");

            // A LinkedHashMap keeps the properties in the same order as property_map in the sent
            // payload.
            Map<String, Object> map_temp = new LinkedHashMap<>();

            Object propertyMap = orderMap.get("property_map");
            String propertyMapStr = null;
            // property_map may arrive either as a JSON string or as a structured value. Both are
            // normalised to a string before parsing into OrderDefine entries.
            if (propertyMap instanceof String) {
                // 如果属性点是字符串化的字符串 则直接解析
                propertyMapStr = (String) propertyMap;
            } else {
                propertyMapStr = JSONObject.toJSONString(propertyMap);
            }

            List<OrderDefine> property_map1 = JSON.parseArray(propertyMapStr, OrderDefine.class);
            for (OrderDefine orderDefine : property_map1) {
                // Model lookup is repeated for every property entry, although it depends only on
                // entityId.
                String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                PropertyMeta currentPropertyMeta = PropertyUtil.getPropertyById(rs, modelMeta, orderDefine.property_id);
                String dataType = (String) currentPropertyMeta.getAttr("data_type");
                if (StringUtils.isNotBlank(dataType)) {
                    try {
                        // Values are typed by the model's data_type, not by the data_type stored
                        // in the order. Unlisted types are sent as the raw string.
                        switch (dataType) {
                            case "Boolean":
                                map_temp.put(orderDefine.property_id, Boolean.parseBoolean(orderDefine.value));
                                break;
                            case "Long":
                                map_temp.put(orderDefine.property_id, Long.parseLong(orderDefine.value));
                                break;
                            case "Integer":
                                map_temp.put(orderDefine.property_id, Integer.parseInt(orderDefine.value));
                                break;
                            case "Double":
                                map_temp.put(orderDefine.property_id, Double.parseDouble(orderDefine.value));
                                break;
                            default:
                                map_temp.put(orderDefine.property_id, orderDefine.value);
                                break;
                        }
                    } catch (Exception e) {
                        logger.error("属性点写值数据转换异常：" + e);
                        map_temp.put(orderDefine.property_id, orderDefine.value);
                    }
                } else {
                    map_temp.put(orderDefine.property_id, orderDefine.value);
                }
            }
            msg.data.params.put("ps", map_temp);

            // order_timeout is in seconds and must be non-null. The same value sets both the
            // timeout text stored in history and the delay in milliseconds of the timeout task.
            Integer timeout = (Integer) orderMap.get("order_timeout");
            LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");

            // The message is sent before the history row is created, so a failure while creating
            // the row leaves a sent order with no record.
            rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", clientId, sn, msg);


            RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {
                {
                    put("seq", msg.requestId);
                    put("parent_seq", parentRequestId);
                    put("order_id", rs.getId());
                    put("trigger_policy", triggerPolicy);
                    put("entity_id", entityId);
                    put("trigger_time", new Date());
                    put("order_name", orderMap.get("name"));
                    put("trigger_mode", "console");
                    put("order_type", orderMap.get("order_type"));
                    put("operation", "指令下发");
                    // Initial state is "in progress". Either a device result or the timeout task
                    // later replaces it.
                    put("execute_result", "执行中");
                    put("timeout", plusTime.format(formatter));
                    put("send_message", JSON.toJSONString(msg));
                }
            });

            // Commit the history row before registering the timeout task, so the delayed
            // updateResultTimeout call can find the committed record by its ID when it fires.
            rs.getMeta().commit();//先提交下发记录，再登记超时任务

            //超时后由延时任务更新未上报执行结果的下发记录
            rs.getMeta().get("iiot_task_scheduler").call(
                    "delay_with_args",

                            "thing_order.updateResultTimeout",
                            "iiot_thing_order_history",
                            "updateResultTimeout",
                            rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId()), 1000 * timeout,
                            null
            );
            return true;
        } catch (MetaException e) {
            throw new MetaException(String.format("执行失败:%s", e.getMessage()));
        }
    }

    @SDK.MethodService(description = "自定义指令服务")
    public boolean customOrder(RecordSet rs, String entityId) {
        return executeCustomOrder(rs, entityId);
    }

    public boolean executeCustomOrder(RecordSet rs, String entityId) {
        // Passing null parameters means the custom order runs without caller-supplied values.
        return (boolean) rs.call("executeCustomOrderWithParams", entityId, null);
    }

    @SDK.MethodService(description = "组合指令服务")
    public boolean combinationOrder(RecordSet rs, String entityId, String triggerPolicy) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Shares the execute_order channel and message layout with propertyUpdateOrder.
        String message = String.format("add|%s|%s|%s", rs.getId(), entityId, triggerPolicy);
        redis.call("publish", "iiot:queue:data:execute_order", message);
        return true;
    }

    public boolean executeCombinationOrder(RecordSet rs, String entityId, String requestId, String parentRequestId, String triggerPolicy) throws Exception {
        if (StringUtils.isBlank(entityId)) {
            throw new UserException("组合指令执行失败：实体ID不能为空");
        }
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new UserException("组合指令执行失败：rs期望单一记录");
        }
        logger.info("组合指令开始执行,指令ID：【{}】，实体ID：【{}】，requestId:【{}】", rs.getId(), entityId, requestId);
        String topCombinRequestId;
        if (StringUtils.isBlank(requestId)) {
            // A top-level run gets a millisecond timestamp as its requestId, and that same value
            // is also the top-level combination id.
            requestId = String.valueOf(System.currentTimeMillis());
            topCombinRequestId = requestId;
        } else {
            String[] split = requestId.split("-");
            // A non-blank requestId must contain at least one "-"; the second segment becomes the
            // top-level combination id shared by every node request sent below, e.g.
            // "combin-1700000000000-123456" gives "1700000000000".
            topCombinRequestId = split[1];
        }

        String errorMsg = null;
        try {

            // 获取组合指令定义，构建执行链表
            List<Map<String, Object>> modelOrderMapList = rs.search(Filter.equal("id", rs.getId()), Collections.singletonList("extend_info"), 1, 0, "");
            Map<String, Object> modelOrderMap = modelOrderMapList.get(0);
            String extendInfo = (String) modelOrderMap.get("extend_info");
            if (StringUtils.isBlank(extendInfo)) {
                throw new UserException("组合指令信息为空，执行结束");
            }
            AdvancedSetting advancedSetting = JSON.parseObject(extendInfo, AdvancedSetting.class);
            List<List<OrderNode>> orderNodes = OrderExecutionManager.parseAndBuildOrderNodes(advancedSetting.combination_orders);
            // The node chains are keyed by this run's requestId so that acknowledgements can find
            // them again through the parent_seq of their history rows.
            OrderExecutionManager.orderNodesMap.put(requestId, orderNodes);
            // Only a nested run, whose requestId has the "combin-<top>-<node>" form, records its
            // top-level combination id as a dependency under its own requestId.
            if (StringUtils.isNotBlank(requestId) && requestId.startsWith("combin")) {
                String[] requestMsg = requestId.split("-");
                String combinOrderId = requestMsg[1];
                Set<String> set = OrderExecutionManager.dependencyOrderMap.get(requestId);
                if (Objects.isNull(set)) {
                    // The set is created on first use so that the add below always has a set to
                    // add to.
                    OrderExecutionManager.dependencyOrderMap.put(requestId, new HashSet<>());
                }
                OrderExecutionManager.dependencyOrderMap.get(requestId).add(combinOrderId);
            }

            // 遍历每条链的首个节点并下发其指令
            for (List<OrderNode> orderNode : orderNodes) {
                // Only the head node of each chain is dispatched here; later nodes start from
                // orderAck once their predecessors report back.
                OrderNode orderNode1 = orderNode.get(0);
                for (combinationOrder combinationOrder : orderNode1.order_maps) {
                    // 延迟指令执行
                    long orderNodeRequestId = System.nanoTime();
                    combinationOrder.requestId = String.valueOf(orderNodeRequestId);
                    // The format "combin-<top>-<node>" is what isCombinationOrder and
                    // handleCombinationOrder split on, so the segment order must stay as it is.
                    String sendRequestId = String.format("combin-%s-%s", topCombinRequestId, orderNodeRequestId);
                    rs.browse(combinationOrder.order_id).callAsync("executeDelayOrderAction",
                            entityId, sendRequestId, requestId, combinationOrder.delay_second);
                }
                // 更新节点执行状态为正在执行中
                orderNode1.status = NodeStatusEnums.RUNNING;
            }
        } catch (Exception e) {
            // A failure does not propagate; it is written to the history row as a failed result,
            // and the method still returns true.
            errorMsg = e.getMessage();
        }
        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
        String finalRequestId = requestId;
        String executeResult = StringUtils.isBlank(errorMsg) ? "执行中" : "执行失败";
        String finalErrorMsg = errorMsg;
        // A history row is written whether or not dispatch succeeded, and its seq is the requestId
        // that child acknowledgements carry as parent_seq.
        order_history_rs.create(new HashMap<String, Object>(){{
            put("seq", finalRequestId);
            put("parent_seq", parentRequestId);
            put("order_id", rs.getId());
            put("trigger_policy", triggerPolicy);
            put("entity_id", entityId);
            put("trigger_time", new Date());
            put("order_name", rs.get("name"));
            put("trigger_mode", "console");
            put("order_type", "5");
            put("operation", "指令下发");
            put("execute_result",  executeResult);
            put("timeout", null);
            put("execute_message", finalErrorMsg);
        }});
        rs.getMeta().commit();
        return true;
    }

    @SDK.MethodService(description = "webapi指令下发服务")
    public boolean webapiOrder(RecordSet rs, String entityId, String url, Map<String, Object> args) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The message is a "|" separated string, so a "|" inside the id, entity id or url would
        // shift the fields for the consumer.
        String message = String.format("add|%s|%s|%s|%s", rs.getId(), entityId,url, JSON.toJSONString(args));
        redis.call("publish", "iiot:queue:data:execute_order",message);
        return true;
    }

    public boolean executeWebapiOrder(RecordSet rs, String entityId, String url, Map<String, Object> args){
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
        long currentTimeMillis = System.currentTimeMillis();

        OrderMessage msg = new OrderMessage();
        msg.requestId = String.valueOf(currentTimeMillis);
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot_thing";
        msg.type = "OrderIssued";
        msg.data = new OrderData(){{
            dataType = "Request";
            params = new HashMap<>();
        }};
        msg.data.params.put("id", entityId);
        // A direct-connected entity is addressed by itself; any other entity is addressed through
        // its gateway's id and mark.
        String clientId =  entity.getStr("networkmode").equals("directConn") ? entity.getId()
                :rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
        String sn = entity.getStr("networkmode").equals("directConn") ? entity.getStr("mark")
                : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
        msg.data.params.put("client_id", clientId);
        msg.data.params.put("sn", sn);
        msg.data.params.put("ordertype", "cmd");
        msg.data.params.put("request_method", "POST");
        msg.data.params.put("apipath", url);
        // Caller arguments are copied last, so a key such as "id" or "apipath" overwrites the
        // fixed parameter with the same name.
        for (String key : args.keySet()) {
            msg.data.params.put(key,args.get(key));
        }

        List<Map<String, Object>> orderMapList = rs.getMeta().get("iiot_thing_order").search(Filter.equal("id", rs.getId()), Arrays.asList("order_timeout", "name", "order_type"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            logger.warn("webapi指令-->未找到相关指令信息，ID："+rs.getId());
            return false;
        }
        Map<String, Object> order = orderMapList.get(0);
        // order_timeout is unboxed by plusSeconds; a null timeout throws here before anything is
        // sent.
        Integer timeout = (Integer) order.get("order_timeout");
        LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
        // 调用发送指令的函数将指令数据下发到设备
        rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", clientId, sn, msg);
        RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {{
            put("seq", msg.requestId);
            put("order_id", rs.getId());
            put("entity_id", entityId);
            put("trigger_time", new Date());
            put("order_name", order.get("name"));
            put("trigger_mode", "console");
            put("order_type", order.get("order_type"));
            put("operation", "指令下发");
            put("execute_result", "执行中");
            put("timeout", plusTime.format(formatter));
        }});
        rs.getMeta().commit();

        // The timeout check fires after timeout seconds, e.g. 30 gives a 30000 ms delay, and uses
        // the id of the history row just created.
        rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", "thing_order.updateResultTimeout", "iiot_thing_order_history", "updateResultTimeout", rs.getMeta().get("iiot_thing_order_history")
                .browse(create_result.getId()), 1000*timeout, null);
        return true;
    }

    /**
     * Runs asynchronously, so the sleep blocks only that worker thread; a null delaySecond throws
     * on unboxing.
     */
    public void executeDelayOrderAction(RecordSet rs, String entityId, String requestId, String parentRequestId, Integer delaySecond) {
        if (delaySecond > 0) {
            try {
                // The multiplication is an int, so very large delays overflow before they are
                // widened.
                Thread.sleep(delaySecond * 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        rs.browse(rs.getId()).callAsync("executeOrderAction", entityId, requestId, parentRequestId, "");
    }

    /**
     * Returns false only when no history row matches requestId; every other path returns true.
     */
    public Boolean orderAck(RecordSet rs, String requestId, Boolean isSuccess, Object msg) {
        RecordSet orderHistoryRs = rs.getMeta().get("iiot_thing_order_history");
        RecordSet orderHistory = findOrderHistory(orderHistoryRs, requestId);

        if (orderHistory == null){
            return false;
        }

        updateOrderHistory(orderHistory, isSuccess, msg);

        // 指令失败则先判断指令重试必要性
        if (!isSuccess){
            // dealRetryonFailure returning true means a retry was arranged, so the failure is not
            // passed on to the parent.
            boolean retryonFailure = (Boolean) orderHistory.call("dealRetryonFailure");
            if (!retryonFailure){
                String parentSeq = orderHistory.getStr("parent_seq");
                if (StringUtils.isNotBlank(parentSeq)){
                    List<Map<String, Object>> parentOrderHistory = orderHistoryRs.search(Filter.equal("seq", parentSeq),
                            Collections.singletonList("*"), 1, 0, "");
                    if (!Objects.isNull(parentOrderHistory) && !parentOrderHistory.isEmpty()) {
                        Map<String, Object> parentOrderHistoryMap = parentOrderHistory.get(0);
                        String parentHistoryId = (String) parentOrderHistoryMap.get("id");
                        // The parent history row is browsed through the history model.
                        RecordSet parentOrderHistoryRs = orderHistoryRs.browse(parentHistoryId);
                        boolean parentRetryonFailure = (Boolean)parentOrderHistoryRs.call("dealRetryonFailure");
                        if (!parentRetryonFailure){
                            // order_name is read from rs, the order record, for the parent's
                            // failure message.
                            String executeMessage = String.format("指令【%s】执行超时", rs.getStr("order_name"));
                            parentOrderHistoryRs.update(new HashMap<String, Object>(){{
                                put("execute_result", "执行失败");
                                put("execute_message", executeMessage);
                            }});
                        }
                    }
                }
            }
        }

        if (isCombinationOrder(requestId)) {
            String entityId = orderHistory.getStr("entity_id");
            String parentSeq = orderHistory.getStr("parent_seq");
            handleCombinationOrder(rs, requestId, isSuccess, entityId, parentSeq);
        }
        return true;
    }

    private RecordSet findOrderHistory(RecordSet orderHistoryRs, String requestId) {
        // The first lookup uses find; when that yields nothing, a plain search by seq is tried
        // before giving up and returning null.
        RecordSet orderHistory = orderHistoryRs.find(Filter.equal("seq", requestId), 1, 0, "");
        if (orderHistory == null || !orderHistory.any()) {
            logger.warn("没有找到requestId为" + requestId + "的指令执行历史1", orderHistory.size());
            List<Map<String, Object>> search = orderHistoryRs.search(Filter.equal("seq", requestId), Arrays.asList("id"), 1, 0, "");
            // 仍未找到执行历史则返回 null
            if (search.isEmpty()){
                logger.warn("没有找到requestId为" + requestId + "的指令执行历史2", search.size());
                return null;
            }
            orderHistory = orderHistoryRs.browse((String) search.get(0).get("id"));
        }
        return orderHistory;
    }

    private void updateOrderHistory(RecordSet orderHistory, Boolean isSuccess, Object msg) {
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("execute_result", isSuccess ? "执行成功" : "执行失败");
        // msg must not be null, because toString is called on it.
        updateMap.put("execute_message", msg.toString());
        orderHistory.update(updateMap);
    }

    private boolean isCombinationOrder(String requestId) {
        return requestId.startsWith("combin");
    }

    private void handleCombinationOrder(RecordSet rs, String requestId, Boolean isSuccess, String entityId, String parentSeq) {
        String[] split = requestId.split("-");
        String combinationOrderRequestId = split[1];
        String orderRequestId = split[2];
        List<List<OrderNode>> orderNodeLists;
        if (StringUtils.isNotBlank(parentSeq)){
            // A nested node's chains are stored under the parent run's requestId (its parent_seq);
            // without a parent the top-level combination id from the request is used.
            orderNodeLists = OrderExecutionManager.orderNodesMap.get(parentSeq);
        }else {
            orderNodeLists = OrderExecutionManager.orderNodesMap.get(combinationOrderRequestId);
        }
        if (orderNodeLists == null) {
            logger.warn("未找到组合指令Request为 " + combinationOrderRequestId + " 的节点列表");
            return;
        }
        List<OrderNode> needRunningNodes = new LinkedList<>();
        boolean combinExecuteSuccess    = updateOrderNodesStatus(orderNodeLists, orderRequestId, isSuccess, needRunningNodes);
        // Nodes that became ready are dispatched first; the combination is only marked successful
        // when nothing is left to run and every node succeeded.
        if (!needRunningNodes.isEmpty()) {
            executeOrderNodes(rs, needRunningNodes, combinationOrderRequestId, parentSeq, entityId);
        }else if(combinExecuteSuccess){
            handleDependentCombinationOrders(rs, parentSeq, entityId, isSuccess, requestId);
            RecordSet orderHistoryRs = rs.getMeta().get("iiot_thing_order_history");
            // The top-level combination history row is found by its seq, which is the timestamp
            // requestId created in executeCombinationOrder.
            List<Map<String, Object>> combinOrderMapList = orderHistoryRs.search(Filter.equal("seq", combinationOrderRequestId),
                    Collections.singletonList("id"), 1, 0, "");
            if (!Objects.isNull(combinOrderMapList) && !combinOrderMapList.isEmpty()) {
                Map<String, Object> combinOrderMap = combinOrderMapList.get(0);
                String combinOrderHistoryId = (String) combinOrderMap.get("id");
                orderHistoryRs.browse(combinOrderHistoryId).update(new HashMap<String, Object>(){{
                    put("execute_result", "执行成功");
                }});
            }
        }
    }

    /**
     * Walks each chain of nodes in order and advances at most one step per chain: once a node
     * turns SUCCESS, only the node right after it is added to needRunningNodes, then the chain is
     * left. Returns true only when a node with no next_order_ids succeeds and every node in every
     * chain is SUCCESS at that moment.
     */
    private boolean updateOrderNodesStatus(List<List<OrderNode>> orderNodeLists, String orderRequestId,
                                                  Boolean isSuccess, List<OrderNode> needRunningNodes) {

        boolean combinExecuteSuccess = false;
        // 标记nodes的状态，并收集需要运行的下一组节点
        for (List<OrderNode> orderNodeList : orderNodeLists) {
            boolean nextRun = false;
            for (OrderNode orderNode : orderNodeList) {
                // Set by the previous node turning SUCCESS; this node is the next one to start, so
                // the rest of this chain is not looked at.
                if (nextRun) {
                    needRunningNodes.add(orderNode);
                    break;
                }
                // Only RUNNING nodes can react to a finished request; PENDING, FAIL and SUCCESS
                // nodes are skipped.
                if (!orderNode.status.equals(NodeStatusEnums.RUNNING)) {
                    continue;
                }
                List<String> orderIds = orderNode.order_maps.stream().map(u -> u.order_id).collect(Collectors.toList());
                List<String> requestIds = orderNode.order_maps.stream()
                        .filter(u -> u.requestId != null)
                        .map(u -> u.requestId)
                        .collect(Collectors.toList());
                if (requestIds.contains(orderRequestId)) {
                    if (isSuccess) {
                        // Cannot be empty: requestIds already contained orderRequestId, so a
                        // matching entry exists.
                        combinationOrder combinOrder = orderNode.order_maps.stream()
                                .filter(u -> orderRequestId.equals(u.requestId)).findFirst().get();
                        orderNode.success_order_ids.add(combinOrder.order_id);
                    } else {
                        // A failure marks the whole node FAIL; it is not retried here, and later
                        // nodes in the chain are never added.
                        orderNode.status = NodeStatusEnums.FAIL;
                    }
                }
                // Also runs for a RUNNING node that did not receive this request, so a node whose
                // orders are already all recorded is advanced as well. A node whose order_maps is
                // empty counts as done at once.
                if (orderNode.success_order_ids.containsAll(orderIds)) {
                    orderNode.status = NodeStatusEnums.SUCCESS;
                    nextRun = true;
                    if (orderNode.next_order_ids.isEmpty()) {
                        boolean allSuccess = orderNodeLists.stream()
                                .flatMap(List::stream)
                                .allMatch(node -> node.status.equals(NodeStatusEnums.SUCCESS));
                        combinExecuteSuccess = allSuccess;
                    }
                }

            }
        }
        return combinExecuteSuccess;
    }


    /**
     * Starts every order of every given node asynchronously and marks the node RUNNING. Each order
     * gets a fresh nanoTime id stored back into its map, so the result that comes back under
     * "combin-<dependentRequestId>-<id>" can be matched to it later.
     */
    private void executeOrderNodes(RecordSet rs, List<OrderNode> needRunningNodes, String dependentRequestId, String parentOrderId, String entityId) {

        for (OrderNode needRunningNode : needRunningNodes) {
            // 运行下一组order
            for (combinationOrder node_order_map : needRunningNode.order_maps) {
                String node_order_id = node_order_map.order_id;
                // nanoTime is used as a unique id; two calls in the same nanosecond would share
                // one and make the request match ambiguous.
                long orderNodeRequestId = System.nanoTime();
                node_order_map.requestId = String.valueOf(orderNodeRequestId);
                String sendRequestId = String.format("combin-%s-%s", dependentRequestId, orderNodeRequestId);
                rs.browse(node_order_id).callAsync("executeOrderAction",
                        entityId,
                        sendRequestId,
                        parentOrderId,
                        ""
                );
            }
            // Set after all calls are queued; the results are handled asynchronously.
            needRunningNode.status = NodeStatusEnums.RUNNING;
        }
    }

    /**
     * Called when a combination order finishes: updates every combination order that waits on it
     * and starts their next nodes. When a dependent combination order becomes fully successful
     * with nothing left to start, the same handling is repeated for the combinations that depend
     * on it.
     */
    private void handleDependentCombinationOrders(RecordSet rs, String combinationOrderRequestId, String entityId, Boolean isSuccess, String requestId) {
        Set<String> combinationOrderRequestIds = OrderExecutionManager.dependencyOrderMap.get(combinationOrderRequestId);

        if (combinationOrderRequestIds == null) return;

        for (String orderRequestId : combinationOrderRequestIds) {
            List<List<OrderNode>> dependencyOrderNodeLists = OrderExecutionManager.orderNodesMap.get(orderRequestId);

            if (dependencyOrderNodeLists == null) continue;
            List<OrderNode> needRunningNodes = new LinkedList<>();
            String[] split = combinationOrderRequestId.split("-");
            // The dependency key has the form "combin-<dependentRequestId>-<nanoTime>" as built in
            // executeOrderNodes, so index 2 is the per-order request id that was stored in
            // combinationOrder.requestId. A key with fewer than three dash-separated parts throws
            // here.
            String successOrderRequestId = split[2];
            boolean combinExecuteSuccess = updateOrderNodesStatus(dependencyOrderNodeLists, successOrderRequestId, isSuccess, needRunningNodes);
            if (!needRunningNodes.isEmpty()) {
                // 运行下一组order
                executeOrderNodes(rs, needRunningNodes, orderRequestId, "", entityId);
            } else {
                // Recursion only on full success; a failure stops the chain here without notifying
                // further dependents.
                if (combinExecuteSuccess) {
                    // 递归 查询是否有依赖该组合指令的组合指令
                    handleDependentCombinationOrders(rs, orderRequestId, entityId, isSuccess, requestId);
                }
            }
        }
    }




    /**
     * 获取标准指令表
     */
    @SDK.MethodService(name = "getStandardOrder", description = "获取标准指令列表")
    public List<StandardOrderUtil.StandardOrder> getStandardOrder(RecordSet rs, String model_id) {
        List<StandardOrderUtil.StandardOrder> standardOrders = StandardOrderUtil.getStandardOrders();
        // 获取所有parent id,获取model 对应的所有的标准指令
        List<String> modelIds = new ArrayList<>();
        // Climbs the parent chain from the given model up to the system root model, which is not
        // included. A blank or missing parent also stops the climb.
        while (StringUtils.isNotBlank(model_id) && !SysModelEnums.SYS_THING_MODEL.getId().equals(model_id)) {
            modelIds.add(model_id);
            RecordSet modelInfo = rs.getMeta().get("iiot_thing_model").browse(model_id);
            model_id = modelInfo.getStr("parents");
        }

        // order_type 1 marks standard orders already defined on this model or its ancestors;
        // matching entries of the standard list are flagged forbidden so they are not added twice.
        RecordSet exists_standard_orders = rs.find(Filter.AND(
                Filter.in("model_id", modelIds),
                Filter.equal("order_type", 1)
        ), 0, 0, "");
        if (exists_standard_orders == null || !exists_standard_orders.any()) {
            return standardOrders;
        }
        for (RecordSet exists_standard_order : exists_standard_orders) {
            for (StandardOrderUtil.StandardOrder standardOrder : standardOrders) {
                if (standardOrder.getOrder_id().equals(exists_standard_order.getStr("order_id"))) {
                    standardOrder.setForbid(true);
                }
            }
        }
        return standardOrders;
    }

    @SDK.MethodService(name = "getOrderList", description = "根据实体获取指令列表")
    public List<Map<String, Object>> getOrderList(RecordSet rs, Filter filter, String entity_id, Integer limit, Integer offset, String order) {
        if (StringUtils.isBlank(entity_id)) throw new MetaException("实体ID不能为空");
        // 1.通过entity_id 找所有的model_id
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entity_id);
        if (entity == null || !entity.any()) throw new MetaException("没有相关实体信息" + entity_id);
        List<String> model_ids = new ArrayList<>();
        String modelId = entity.getStr("model_id");

        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        // Same parent climb as getStandardOrder, collecting the entity's model and all ancestors
        // below the system root.
        while (StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
            model_ids.add(modelId);
            RecordSet modelInfo = model_rs.browse(modelId);
            modelId = modelInfo.getStr("parents");
        }
        // An entity whose model is the system root, or blank, has no orders of its own.
        if (model_ids.size() == 0) return new ArrayList<>();
        List<Map<String, Object>> modelOrderMapList =
                rs.search(Filter.AND(Filter.in("model_id", model_ids), filter),
                        Arrays.asList("model_id", "name", "order_id", "order_timeout", "order_type", "property_map",
                                "order_text", "order_display", "is_security_setting", "description", "extend_info", "ruleengine_ids", "is_enable", "is_dynamic_parameter"),
                        limit, offset, "order_type");

        //找到所有规则引擎
        Set<String> ruleEngineIds = modelOrderMapList.stream()
                .map(map -> (List<String>) map.get("ruleengine_ids"))
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .collect(Collectors.toSet());

        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
        List<Map<String, Object>> ruleEngineMapList = null;
        if (!Objects.isNull(ruleEngineIds) && !ruleEngineIds.isEmpty()) {
            ruleEngineMapList = ruleEngineRs.search(Filter.in("id", ruleEngineIds), Arrays.asList("is_enable", "execution_status"), 1000000, 0, "");
        }

        List<Map<String, Object>> entityOrderMapList = rs.getMeta().get("iiot_entity_order").search(Filter.equal("entity_id", entity_id), Arrays
                .asList("order_id", "running_status", "extend_info"), 100000, 0, "");


        // 处理周期指令
        for (Map<String, Object> modelOrderMap : modelOrderMapList) {
            // Matches entity order rows to model orders by the model order's id; a row found means
            // the order was run on this entity before.
            Optional<Map<String, Object>> entityOrderOptional = entityOrderMapList.stream().filter(u -> u.get("order_id").equals(modelOrderMap.get("id"))).findFirst();
            if (entityOrderOptional.isPresent()) {
                // 已执行过的指令
                Map<String, Object> entityOrder = entityOrderOptional.get();
                String extendInfo = (String) entityOrder.get("extend_info");
                String status = (String) entityOrder.get("running_status");
                modelOrderMap.put("running_status", status);
                // Falls back to the model order's settings when the entity row has no own
                // extend_info.
                if (StringUtils.isBlank(extendInfo)) {
                    extendInfo = (String) modelOrderMap.get("extend_info");
                }
                boolean isPeriodicDispatch = extendInfo != null &&
                        JSON.parseObject(extendInfo, AdvancedSetting.class).is_periodic_dispatch;
                modelOrderMap.put("is_periodic_dispatch", isPeriodicDispatch);
            } else {
                // 未执行过的指令
                String runningStatus = "0";
                boolean isPeriodicDispatch = false;
                List<String> orderRuleEngineIds = (List<String>) modelOrderMap.get("ruleengine_ids");
                String extendInfo = (String) modelOrderMap.get("extend_info");
                if (StringUtils.isNotBlank(extendInfo)){
                    AdvancedSetting  setting= JSON.parseObject(extendInfo, AdvancedSetting.class);
                     isPeriodicDispatch = setting.is_periodic_dispatch;
                }
                if (!Objects.isNull(orderRuleEngineIds) && !orderRuleEngineIds.isEmpty()) {
                    //  找到指令关联的规则引擎
                    String ruleEngineId = orderRuleEngineIds.get(0);
                    if (!Objects.isNull(ruleEngineMapList) && !ruleEngineMapList.isEmpty()) {
                        Optional<Map<String, Object>> ruleEngineOptional = ruleEngineMapList.stream().filter(u -> u.get("id").equals(ruleEngineId)).findFirst();
                        if (ruleEngineOptional.isPresent()) {
                            Map<String, Object> ruleEngineMap = ruleEngineOptional.get();
                            String isEnable = (String) ruleEngineMap.getOrDefault("is_enable", "0"); // 是否启用 默认未启用
                            String executionStatus = (String) ruleEngineMap.getOrDefault("execution_status", "end"); // 执行状态 默认已结束
                            //规则引擎是否有该设备池
                            boolean inRuleContext = false;
                            Map ruleContextMap = (Map<Object, Object>) ruleEngineRs.call("getRuleContext", ruleEngineId);
                            if (!Objects.isNull(ruleContextMap) && ruleContextMap.containsKey("$entityIds$")) {
                                List<String> entityIds = (List<String>) ruleContextMap.get("$entityIds$");
                                if (!Objects.isNull(entityIds) && entityIds.contains(entity_id)) {
                                    inRuleContext = true;
                                }
                            }
                            // An order never run on the entity still counts as running ("1") when
                            // its rule engine is enabled, currently executing and has this entity
                            // in its context.
                            if ("1".equals(isEnable) && "executing".equals(executionStatus) && inRuleContext) {
                                // 持续执行中 启用&执行中
                                runningStatus = "1";
                            }
                        }
                    }
                }
                modelOrderMap.put("running_status", runningStatus);
                modelOrderMap.put("is_periodic_dispatch", isPeriodicDispatch);
            }

        }


        return modelOrderMapList;
    }

    @SDK.MethodService(name = "getOrderCount", description = "根据实体ID获取指令总条数")
    public long getOrderCount(RecordSet rs, Filter filter, String entity_id) {
        if (StringUtils.isBlank(entity_id)) throw new MetaException("实体ID不能为空");
        // 1.通过entity_id 找所有的model_id
        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entity_id);
        if (entity == null || !entity.any()) throw new MetaException("没有相关实体信息" + entity_id);
        List<String> model_ids = new ArrayList<>();
        String modelId = entity.getStr("model_id");

        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
        // Stops at the literal id "thing_model" rather than the enum used by getOrderList, so both
        // counts agree only if the enum's id equals that string.
        while (StringUtils.isNotBlank(modelId) && !"thing_model".equals(modelId)) {
            model_ids.add(modelId);
            RecordSet modelInfo = model_rs.browse(modelId);
            modelId = modelInfo.getStr("parents");
        }


        // Returns 0 with no query when no model lies below the root, like getOrderList returning
        // an empty list.
        if (model_ids.size() == 0) return 0;
        return rs.count(Filter.AND(Filter.in("model_id", model_ids), filter));
    }


    /**
     * 当属性被删除的时候，模型指令中，需要删除属性相关的选项
     */
    public boolean deleteOrderPropertyByPropertyId(RecordSet rs, String property_id) {
        if (StringUtils.isBlank(property_id)) throw new MetaException("属性ID不能为空");
        // The like filter is a coarse text match on the serialized map, so each hit is parsed and
        // filtered by exact property_id below.
        Filter filter = Filter.like("property_map", property_id).and(Filter.equal("order_type", "2"));
        List<Map<String, Object>> orderList = rs.search(filter, Arrays.asList("property_map"), 1000000, 0, null);
        if (orderList == null || orderList.size() == 0) return true;
        try {
            for (Map<String, Object> order : orderList) {
                Object propertyMap = order.get("property_map");
                String map_str = null;
                if (propertyMap instanceof String) {
                    map_str = (String) propertyMap;
                } else {
                    map_str = JSONObject.toJSONString(propertyMap);
                }
                List<OrderDefine> orderDefines = JSON.parseArray(map_str, OrderDefine.class);
                List<OrderDefine> result = new ArrayList<>();
                for (OrderDefine orderDefine : orderDefines) {
                    if (!property_id.equals(orderDefine.property_id)) result.add(orderDefine);
                }
                // Orders that still reference other properties are rewritten only when something
                // was removed; an order left with no properties is deleted.
                if (result.size() > 0) {
                    if (result.size() != orderDefines.size()) {
                        rs.browse(order.get("id").toString()).update(new HashMap<String, Object>() {{
                            put("property_map", JSONObject.toJSONString(result));
                        }});
                    }
                    continue;
                }
                rs.browse(order.get("id").toString()).delete();
            }

        } catch (Exception e) {
            logger.error("删除属性关联的指令写值失败，属性id:{}", property_id, e);
        }


        return true;
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }
    
    @SDK.MethodService(description = "物实体批量执行指令")
    public Boolean executeOrderBatch(RecordSet rs, List<String> entityIds,String orderId){
        if(entityIds == null || entityIds.size() == 0) throw new MetaException("实体ID不能为空");
        if(StringUtils.isBlank(orderId)) throw new MetaException("指令ID不能为空");
        for(String entityId : entityIds){
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
            // Unknown entity ids are logged and skipped rather than failing the whole batch.
            if(entity == null || entity.any() == false) {
                logger.error("没有相关实体信息："+entityId);
                continue;
            }
            String modelId = entity.getStr("model_id");
            RecordSet model_rs = rs.getMeta().get("iiot_thing_model");
            List<String> model_ids = new ArrayList<>();
            // Walks up the model hierarchy through "parents", collecting each model id until the
            // id is blank or equals the system root model, so an order defined on any ancestor
            // model also matches; the root model itself is never added.
            while (StringUtils.isNotBlank(modelId) && !SysModelEnums.SYS_THING_MODEL.getId().equals(modelId)) {
                model_ids.add(modelId);
                RecordSet model = model_rs.browse(modelId);
                modelId = model.getStr("parents");
            }
            // Fetches at most one order whose model_id is in the collected chain; if the chain is
            // empty, no order is expected to match and the entity is skipped.
            RecordSet orderRs = rs.find(Filter.in("model_id",model_ids).and(Filter.equal("order_id",orderId)),1,0,null);
            if(orderRs != null && orderRs.any()){
                try {
                    execute_order(orderRs,entityId);
                } catch(MetaException e){
                    throw new MetaException(String.format("执行失败:%s",e.getMessage()));
                }
            }
        }
        // Returns true even if every entity was skipped or had no matching order.
        return true;
    }
    
    
    public void sendOrderWhenSMDCConnected(RecordSet rs, String clientId)
    {
        try {
            // Only entities with entity_type "3" receive the standard sie_NTP order on connect;
            // any other client id returns before the redis compensation steps below, after closing
            // the data access.
            RecordSet mdc_entity = rs.getMeta().get("iiot_thing_entity").find(
                    Filter.AND(Filter.equal("id", clientId), Filter.equal("entity_type", "3")), 1, 0, "");
            if (Objects.isNull(mdc_entity) || !mdc_entity.any()) {
                ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
                return;
            }
            RecordSet model_rs = (RecordSet) mdc_entity.get("model_id");
            RecordSet standard_order = rs.find(
                    Filter.AND(Filter.equal("model_id", model_rs.getId()), Filter.equal("order_id", "sie_NTP")), 1, 0, "");
            if (Objects.isNull(standard_order) || !standard_order.any()) {
                // The sie_NTP order is created on demand for the model when it does not exist yet,
                // with a 15 second timeout.
                standard_order = rs.create(new HashMap<String, Object>() {
                    {
                        put("model_id", model_rs.getId());
                        put("name", "校时");
                        put("order_id", "sie_NTP");
                        put("order_timeout", 15);
                        put("order_type", "1");
                    }
                });
            }
            standard_order.call("execute_order", clientId);
            // Commits so that the created order and the execution side effects are persisted
            // before the compensation steps run.
            rs.getMeta().commit();
        } catch (Exception e) {
            logger.error("thing服务，时钟同步指令异常，客户端id:{}", clientId, e);
        }
        
        // 发送服务跟进指令
        RecordSet redis = rs.getMeta().get("redis_utils");
        try {
            String orderCache = (String) redis.call("hget", "iiot:data:order:offline", clientId);
            if (StringUtils.isNotBlank(orderCache)) {
                Map map = JSON.parseObject(orderCache, Map.class);
                String entityId = (String) map.get("entity_id");
                String orderId = (String) map.get("order_id");
                // The cached "overtime" is compared with System.currentTimeMillis(), so it is
                // treated as epoch milliseconds; an expired entry closes the data access and
                // returns, skipping the edge config compensation.
                long overtime = (long) map.get("overtime");
                long currentTs = System.currentTimeMillis();
                if (currentTs > overtime) {
                    logger.info("设备服务-->mqtt客户端上线检测，已超过指令过期时间：" + overtime);
                    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
                    return;
                }
                // Replays the cached order against the cached entity id, which may differ from the
                // connecting client id.
                rs.getMeta().get("iiot_thing_order").browse(orderId).call("execute_order", entityId);
            }
        } catch (Exception e) {
            logger.error("设备服务-->mqtt客户端上线，获取指令缓存转化Map异常，客户端id:{},异常信息：{}", clientId, e.toString());
        }
        
        // 发送服务跟进下发工程配置
        String optEntityIdRequestId = (String) redis.call("hget", "iiot:data:edgeConfig:offline", clientId);
        try {
            if (StringUtils.isNotBlank(optEntityIdRequestId)) {
                RecordSet edgeConfigRs = rs.getMeta().get("iiot_config_file_processor");
                // The config processor model may be absent; the compensation is then silently
                // skipped.
                if (edgeConfigRs != null && edgeConfigRs.getModel() != null) {
                    logger.info("开始发送工程配置离线补偿。smdc：{}, 操作实体:{}", clientId, optEntityIdRequestId);
                    edgeConfigRs.call("executeConfigSendSmdc", clientId, optEntityIdRequestId);
                }
            } else {
                logger.info("工程配置， 上线补偿下发，该smdc：{}没有需要补偿下发的工程配置", clientId);
            }
        } catch (Exception e) {
            logger.error("设备服务-->mqtt客户端上线，离线下发工程配置异常，客户端id:{},操作:{}, 异常信息：{}", clientId, optEntityIdRequestId, e.toString());
        }
        // Releases the business data access for this meta once all compensation steps are done.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
    
    public void sendOrderToDevice(RecordSet rs, String clientId,String sn, Object msg) {
        RecordSet netManager = rs.getMeta().get("net_manager");
        //模块服务ID对应MQTT接入模块的服务ID
        String app_name = "iiot_access";
        
        //根据mqtt服务标识和MQTT客户端id返回保存解码器队列的所有会话信息
        RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel",app_name,"1",clientId);
        // Throws when no session exists for the client, so callers see the device as not
        // connected.
        if (sessions != null && sessions.any()) {
            String message;
            // A String message is sent unchanged; any other object is serialized to JSON first.
            if(msg instanceof String){
                message = (String) msg;
            } else{
                message = JSONHelper.toJSONString(msg, true);
            }
            //发送消息主题为：SIIOT/ORDER/sn
            String topic=String.format("SIIOT/ORDER/%s",sn);
            for(RecordSet session : sessions){
                // Publishes to every matching session with QoS 1 and retain false.
                session.call("publish", message.getBytes(StandardCharsets.UTF_8), topic,1,false);
                logger.info("【实体服务发送指令下发消息】" + "【" + session.getStr("remote_ip") + ":" + session.getInt("remote_port") + "】" + message);
            }
            // The message is saved only after publishing to all sessions succeeds.
            saveOriginalMessage(rs, msg);
        } else {
            throw new MetaException("设备未连接，执行结束");
        }
    }
    
    @SDK.MethodService(description = "获取待执行指令报文列表")
    public List<Object> getExecutableOrder(RecordSet rs, String entityId){
        List<Object> result = new ArrayList<>();
        RecordSet mdc_entity = rs.getMeta().get("iiot_thing_entity").find(
                Filter.AND(Filter.equal("id", entityId), Filter.equal("entity_type", "3")),1,0,"");
        // Returns an empty list unless the entity exists with entity_type "3".
        if (!Objects.isNull(mdc_entity) && mdc_entity.any()) {
            RecordSet model_rs = (RecordSet) mdc_entity.get("model_id");
            RecordSet standard_order = rs.find(
                    Filter.AND(Filter.equal("model_id",model_rs.getId()),Filter.equal("order_id","sie_NTP")),1,0,"");
            if(Objects.isNull(standard_order) || !standard_order.any()) {
                standard_order = rs.create(new HashMap<String, Object>() {{ put("model_id",model_rs.getId());put("name","校时");put("order_id","sie_NTP");put("order_timeout",15);put("order_type","1");}});
            }
            RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
            long currentTimeMillis = System.currentTimeMillis();
            OrderMessage msg = new OrderMessage();
            // The current millisecond timestamp serves as both request id and history seq, linking
            // the message to its history record.
            msg.requestId = String.valueOf(currentTimeMillis);
            msg.ts = currentTimeMillis;
            msg.reporter = "iiot_thing";
            msg.type = "OrderIssued";
            msg.data = new OrderData() {{
                dataType = "Request";
                params = new HashMap<>();
            }};
            msg.data.params.put("id",entityId);
            // Directly connected entities use their own id and mark; others use those of their
            // gateway entity.
            String clientId = entity.getStr("networkmode").equals("directConn")?entity.getId():rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
            String sn = entity.getStr("networkmode").equals("directConn")?entity.getStr("mark"):rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
            msg.data.params.put("client_id",clientId);
            msg.data.params.put("sn",sn);
            msg.data.params.put("ordertype", "standard");
            msg.data.params.put("order", "sie_NTP");
            result.add(msg);
            
            Integer timeout = standard_order.getInt("order_timeout");
            // The deadline stored in history is now plus order_timeout seconds, e.g. 15 gives a
            // time 15 seconds ahead formatted as yyyy-MM-dd HH:mm:ss.
            LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
            RecordSet finalStandard_order = standard_order;
            RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {
                {
                    put("seq", msg.requestId);
                    put("order_id", finalStandard_order.getId());
                    put("entity_id",entityId);
                    put("trigger_time", new Date());
                    put("order_name", "校时");
                    put("trigger_mode","console");
                    put("order_type","1");
                    put("operation","指令下发");
                    put("execute_result", "执行中");
                    put("trigger_policy", "触发离线下发策略");
                    put("timeout", plusTime.format(formatter));
                }
            });
            // Commits before scheduling so the history record exists when the delayed task reads
            // it.
            rs.getMeta().commit();
            // Schedules updateResultTimeout after timeout seconds, converted to milliseconds: 15
            // becomes 15000.
            rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", "thing_order.updateResultTimeout", "iiot_thing_order_history",
                "updateResultTimeout", rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId()),1000 * timeout, null);
        }
        return result;
    }
    
    @SDK.MethodService(description = "获取编程元素")
    public ProgramConfig getProgramConfig(RecordSet rs,String modelId,Filter property_filter){
        // Starts from the model's program config and adds the IO, Tag and Recipe API groups,
        // replacing any entries under those keys.
        ProgramConfig config=(ProgramConfig)rs.getMeta().get("iiot_thing_model").call("getProgramConfig",modelId,"",property_filter);
        List<Map<String, Object>> ipMapList=new ArrayList<>();
        //IO接口开放给指令
        installIOApis( ipMapList);
        config.apis.put("IO",ipMapList);
        List<Map<String, Object>> tagMapList=new ArrayList<>();
        //标签接口开放给指令
        installTagApis( tagMapList);
        config.apis.put("Tag",tagMapList);
        //配方接口开放给指令
        List<Map<String, Object>> recipeMapList=new ArrayList<>();
        installRecipeApis(recipeMapList);
        config.apis.put("Recipe",recipeMapList);
        return config;
    }

    /**
     * The IO web API descriptions are held in no copy of this class, so none is registered and
     * the IO group stays empty.
     */
    private void installIOApis(List<Map<String, Object>> apiMapList) {
    }

    /**
     * Registers the recipe web API descriptions, each with a display name,
     * a description and a parameter script, into the given list.
     */
    private void installRecipeApis(List<Map<String, Object>> apiMapList)
    {
        // Each entry is a double-brace initialised HashMap, an anonymous subclass. Because this
        // method is not static, every such map also holds a reference to the enclosing ThingOrder
        // instance for as long as the list keeps it.
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               // Every entry uses the same three keys: display_name, description
                               // and parameter. A key spelled differently in one entry would not
                               // be found by code that reads these keys.
                               put("display_name", "CreateRecipe");
                               // Description lines are joined with "\n\n" so that each line shows
                               // as its own paragraph. The first line is the remote method
                               // signature, then a Chinese summary, then one line per argument,
                               // then the return type.
                               put("description", "Boolean CreateRecipe(String recipeFullName , String description)\n\n" +
                                       "创建配方\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "description:配方描述\n\n" +
                                       "返回：是否成功（bool）\n");
                               // The "parameter" value is script text, not Java. It builds
                               // paramsMap, then loops over $entityIds$ and calls "webapiOrder" on
                               // the iiot_thing_order record chosen by $orderId$. $entityIds$ and
                               // $orderId$ stay in the text as literal tokens. For three entity
                               // ids the loop makes three calls, each with the same paramsMap.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['name','desc']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/CreateRecipe\",paramsMap)\n" +
                                       "}");
                           }
                       });
        // Entries are appended in a fixed order. The list order is the order in which callers
        // iterate these descriptions.
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "RemoveRecipe");
                               put("description", "Boolean RemoveRecipe(String recipeFullName)\n\n" +
                                       "删除配方\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               // The names in paramsMap['parameter'] are the argument keys that
                               // webapiOrder receives. Their order matches the order of the quoted
                               // names in the list.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['name']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/RemoveRecipe\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetRecipeNames");
                               put("description", "Boolean RemoveRecipe(String recipeFullName)\n\n" +
                                       "删除配方\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               // Setting 'parameter' to null, rather than to an empty list, marks
                               // this call as taking no named arguments. The webapiOrder receiver
                               // gets a map whose 'parameter' entry is null.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = null\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetRecipeNames\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               // The import call passes only the file path. No recipe name key is
                               // sent.
                               put("display_name", "ImportRecipe");
                               put("description", "Boolean ImportRecipe(String filePath)\n\n" +
                                       "导入配方文件\n\n" +
                                       "filePath:文件路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['filePath']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/ImportRecipe\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "ExportRecipe");
                               put("description", "Boolean ExportRecipe(String recipeFullName , String filePath)\n\n" +
                                       "导出配方文件\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "filePath:文件路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               // paramsMap carries only 'filePath', even though the signature line
                               // above lists two arguments.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['filePath']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/ExportRecipe\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "RemoveElement");
                               put("description", "Boolean RemoveElement(String recipeFullName , String elementName)\n\n" +
                                       "删除配方成份\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "elementName:成份名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               // This argument list is shared by calls that address a recipe
                               // together with one of its elements.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','elementName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/RemoveElement\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetElements");
                               put("description", "String[] GetElements(String recipeFullName)\n\n" +
                                       "获取所有配方成份名称\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：所有配方成份名称（string[]）\n");
                               // This call takes a single 'recipeName' argument, and the script
                               // passes only that key.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetElements\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetElementLinkTag");
                               put("description", "String GetElementLinkTag(String recipeFullName , String elementName)\n\n" +
                                       "获取成份关联变量路径\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "elementName:成份名称\n\n" +
                                       "返回：关联变量路径（string）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','elementName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetElementLinkTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "SetElementLinkTag");
                               put("description", "Boolean SetElementLinkTag(String recipeFullName , String elementName , String tagPath)\n\n" +
                                       "设置成份关联变量\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "elementName:成份名称\n\n" +
                                       "tagPath:变量路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','elementName','tagPath']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/SetElementLinkTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "AddRecord");
                               // ICollection`1 is written in the generic-arity notation used by
                               // .NET type names. It is kept as literal text in the description.
                               put("description", "Boolean AddRecord(String recipeFullName , String recordName , ICollection`1 values , String description)\n\n" +
                                       "增加配方项\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "values:配方项值组\n\n" +
                                       "description:描述\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','elementName','desc']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/AddRecord\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "RemoveRecord");
                               put("description", "Boolean RemoveRecord(String recipeFullName , String recordName)\n\n" +
                                       "删除配方项\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               // Record-level calls pass 'recipeName' and 'recordName' in that
                               // order.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/RemoveRecord\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetRecordNames");
                               put("description", "String[] GetRecordNames(String recipeFullName)\n\n" +
                                       "获取所有配方项名称\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：所有配方项名称（string[]）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetRecordNames\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetRecordValues");
                               put("description", "String[] GetRecordNames(String recipeFullName)\n\n" +
                                       "获取所有配方项名称\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：所有配方项名称（string[]）");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetRecordValues\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "SetRecordValues");
                               put("description", "Object[] GetRecordValues(String recipeFullName , String recordName)\n\n" +
                                       "获取配方项值组\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "返回：配方项值组（object[]）\n");
                               // The newline sits at the start of the second fragment instead of
                               // the end of the first. The joined script text comes out the same
                               // as in the other entries.
                               put("parameter", "Map paramsMap = [:]" +
                                       "\nparamsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/SetRecordValues\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "UpdateValueFromTag");
                               put("description", "Boolean UpdateValueFromTag(String recipeFullName , String recordName)\n\n" +
                                       "将关联变量值更新到指定配方项值组中\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/UpdateValueFromTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "UpdateElementValueFromTag");
                               put("description", "Boolean UpdateElementValueFromTag(String recipeFullName , String recordName , String elementName)\n\n" +
                                       "将关联变量值更新到指定指定成份中\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "elementName:成份名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               // The key order here is recipe, record, element. This differs from
                               // SetElementLinkTag, which puts the element second.
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName','elementName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/UpdateElementValueFromTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "LoadToTag");
                               put("description", "Boolean LoadToTag(String recipeFullName , String recordName)\n\n" +
                                       "将配方项值组下载到关联变量中\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "recordName:配方项名称\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/LoadToTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "GetCurrentRecordName");
                               put("description", "String GetCurrentRecordName(String recipeFullName)\n\n" +
                                       "获取配方的当前配方项名\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：配方项名（string）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/GetCurrentRecordName\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "CheckCurrentRecordIsSameForTag");
                               put("description", "Boolean CheckCurrentRecordIsSameForTag(String recipeFullName)\n\n" +
                                       "检查当前配方项与关联的设备值是否一致\n\n" +
                                       "recipeFullName:配方全路径\n\n" +
                                       "返回：是否成功（bool）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/CheckCurrentRecordIsSameForTag\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "UploadTagsDic");
                               // The return type Dictionary`2 uses the same .NET arity notation,
                               // here for a two-parameter generic dictionary.
                               put("description", "Dictionary`2 UploadTagsDic(String recipeName , String recordName)\n\n" +
                                       "获取配方变量的值到词典\n\n" +
                                       "recipeFullName:配方全路径，recordName:配方项名称\n\n" +
                                       "返回：结果词典（Dictionary<string,object>）\n\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','recordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/UploadTagsDic\",paramsMap)\n" +
                                       "}");
                           }
                       });
        apiMapList.add(new HashMap<String, Object>()
                       {{
                               put("display_name", "CompareRecordValues");
                               put("description", "Boolean CompareRecordValues(String recipeFullName , String srcRecordName , String desRecordName)\n\n" +
                                       "比较同一个配方2个配方项里面的值是否一致\n\n" +
                                       "recipeFullName:配方全路径，srcRecordName：源配方项名称（string），desRecordName：目标配方项名称（string）\n\n" +
                                       "返回：结果词典（Dictionary<string,object>）\n");
                               put("parameter", "Map paramsMap = [:]\n" +
                                       "paramsMap['parameter'] = ['recipeName','srcRecordName','desRecordName']\n" +
                                       "$entityIds$.each { \n" +
                                       "  entityId -> iiot" +
                                       ".rs.getMeta().get(\"iiot_thing_order\").browse($orderId$)" +
                                       ".call(\"webapiOrder\",entityId,\"/dataService/webapi/Recipe/CompareRecordValues\",paramsMap)\n" +
                                       "}");
                           }
                       });
    }

    //endregion

    /**
     * 向列表中追加 Tag 相关 WebAPI 的名称、说明和调用脚本模板
     */
    private void installTagApis(List<Map<String, Object>> apiMapList) {
        //region 第1个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "WriteTags");
            // The description keeps the remote signature as written, with backticks and generic
            // arity. Blank lines separate its sections.
            put("description", "Boolean WriteTags(IDictionary`2 values)\n\n批量写入变量值\n\nvalues:字典集合\n\n键值对：（Key：全路径（string），Value：变量值（Object））\n\n返回：是否成功（bool）\n");
            // The template is Groovy source stored as text; $entityIds$ and $orderId$ are literal
            // tokens left in it. The values map is wrapped in a one-element list so that the whole
            // dictionary is passed as the single "values" argument.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = [['name1':'value1','name2':'value2']]\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/WriteTags\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第2个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "WriteTag");
            put("description", "Boolean WriteTag(String fullName , Object value)\n\n写入变量值\n\nfullName:变量的全路径名（string）\n\nvalue:变量值（object）\n\n返回：是否成功（bool）\n");
            // The parameter list is positional and follows the signature order: full name first,
            // then value.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['name','object']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/WriteTag\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第3个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "ReadTag");
            put("description", "IList`1 ReadTags(IList`1 fullNames)\n\n批量读变量值\n\nfullNames:变量的全路径名集合（List<string>）\n\n返回：变量值集合（List<object>）\n");
            // A one-element list carries the single fullNames argument. The endpoint path is taken
            // from this entry's own display name.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['name']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/ReadTag\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第4个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "ReadTags");
            put("description", "IList`1 ReadTags(IList`1 fullNames)\n\n批量读变量值\n\nfullNames:变量的全路径名集合（List<string>）\n\n返回：变量值集合（List<object>）\n");
            // Every template runs webapiOrder once for each entity id. If entityIds is empty, no
            // call is made.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['name1','name2']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/ReadTags\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第5个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "GetTagExtendedDomainList");
            put("description", "List`1 GetTagExtendedDomainList(String extendedDomain)\n\n获取扩展域的所有变量（返回：List）\n\nextendedDomain:扩展域的名称\n\n返回：变量集合（List）\n");
            // Each entry uses the same three keys: display_name, description and parameter.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['extendedDomain']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/GetTagExtendedDomainList\",paramsMap)\n" +
                    "}");
        }});
        //endregion

        //region 第6个
        apiMapList.add(new HashMap<String, Object>() {{
            put("display_name", "GetTagCount");
            put("description", "Int32 GetTagCount(String groupName)\n\n获取Tag点数\n\ngroupName:变量组名，为空时返回所有Tag点数（string）\n\n返回：Tag点数（int）\n");
            // If groupName is sent as empty, the description says the call returns the count of
            // all tags.
            put("parameter", "Map paramsMap = [:]\n" +
                    "paramsMap['parameter'] = ['groupName']\n" +
                    "$entityIds$.each { \n" +
                    "  entityId -> iiot.rs.getMeta().get(\"iiot_thing_order\").browse($orderId$).call(\"webapiOrder\",entityId,\"/dataService/webapi/Tag/GetTagCount\",paramsMap)\n" +
                    "}");
        }});
        //endregion
    }
    /**
     * 按指令类型（标准指令、属性指令、cmd指令）组装下发报文并发送到设备，
     * 记录指令下发历史后调用延迟方法检查执行结果是否超时
     *
     * @param rs       指令
     * @param entityId 设备实例id
     * @return 是否已下发
     */
    public Boolean executeOrderHandler(RecordSet rs, String entityId, String requestId, String parentRequestId) {

        RecordSet entity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
        long currentTimeMillis = System.currentTimeMillis();
        OrderMessage msg = new OrderMessage();
        // A caller-supplied requestId, such as one mapped from a combination order, is kept.
        // Otherwise the request id is the send time in milliseconds, and it is stored as "seq" on
        // the history row, so two sends in the same millisecond get the same seq.
        if (StringUtils.isNotBlank(requestId)) {
            msg.requestId = requestId;
        } else {
            msg.requestId = String.valueOf(currentTimeMillis);
        }
        msg.ts = currentTimeMillis;
        msg.reporter = "iiot_thing";
        msg.type = "OrderIssued";
        msg.data = new OrderData() {{
            dataType = "Request";
            params = new HashMap<>();
        }};
        msg.data.params.put("id", entityId);
        // A direct-connected entity is addressed by its own id and mark; any other network mode is
        // addressed through the gateway entity that its "gateway" field refers to.
        String clientId = entity.getStr("networkmode").equals("directConn") ? entity.getId() : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getId();
        // This must use the same branch as clientId so that the client id and sn always belong to
        // the same record.
        String sn = entity.getStr("networkmode").equals("directConn") ? entity.getStr("mark") : rs.getMeta().get("iiot_thing_entity").browse(entity.getStr("gateway")).getStr("mark");
        msg.data.params.put("client_id", clientId);
        msg.data.params.put("sn", sn);
        switch (rs.getStr("order_type")) {
            case "1":
                msg.data.params.put("ordertype", "standard");
                msg.data.params.put("order", rs.getStr("order_id"));
                break;
            case "2":
                msg.data.params.put("ordertype", "propertyupdate");
                Map<String, Object> map_temp = new LinkedHashMap<>();
                Object propertyMap = rs.getObject("property_map");
                String propertyMapStr = null;
                // property_map can arrive as a JSON string or as a structured object, so it is
                // turned into one JSON string before parsing it as a list.
                if (propertyMap instanceof String) {
                    propertyMapStr = (String) propertyMap;
                } else {
                    propertyMapStr = JSONObject.toJSONString(propertyMap);
                }
                List<OrderDefine> property_map = JSON.parseArray(propertyMapStr, OrderDefine.class);
                // The map is a LinkedHashMap, so property ids go out in list order; if a property
                // id appears twice, the later value wins.
                for (OrderDefine orderDefine : property_map) {
                    map_temp.put(orderDefine.property_id, orderDefine.value);
                }
                msg.data.params.put("ps", map_temp);
                break;
            case "3":
                msg.data.params.put("ordertype", "cmd");
                Map<String, Object> orderMap = null;
                try {
                    // Any parse failure of order_text is reported as a MetaException telling the
                    // user to fix the command syntax.
                    orderMap = JSON.parseObject(rs.getStr("order_text"), Map.class);
                } catch (Exception e) {
                    throw new MetaException("该指令内容不合法，请按标准语法配置指令");
                }
                // "action" is sent as apipath and removed before the copy loop, so it is not sent
                // twice. Every other key in order_text is copied into params and can overwrite id,
                // client_id, sn or ordertype.
                msg.data.params.put("apipath", orderMap.get("action"));
                orderMap.remove("action");
                for (String key : orderMap.keySet()) {
                    msg.data.params.put(key, orderMap.get(key));
                }
                break;
            default:
                break;
        }
        // The order is read again to get its timeout, name and type. If it is not found, the
        // method returns false before anything is sent or recorded.
        List<Map<String, Object>> orderMapList = rs.getMeta().get("iiot_thing_order").search(Filter.equal("id", rs.getId()), Arrays.asList("order_timeout", "name", "order_type"), 1, 0, "");
        if (Objects.isNull(orderMapList) || orderMapList.isEmpty()) {
            logger.warn("指令调度-->未找到相关指令信息，ID：" + rs.getId());
            return false;
        }
        Map<String, Object> orderMap = orderMapList.get(0);
        //通过指令过期时间去求得过期时间
        Integer timeout = (Integer) orderMap.get("order_timeout");
        // order_timeout is in seconds. For example, 30 sets the history timeout to now + 30 s and
        // delays the check by 30 * 1000 = 30000 ms.
        LocalDateTime plusTime = LocalDateTime.now().plusSeconds(timeout);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        RecordSet order_history_rs = rs.getMeta().get("iiot_thing_order_history");
        //发送指令到设备
        rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", clientId, sn, msg);
        RecordSet create_result = order_history_rs.create(new HashMap<String, Object>() {{
            put("seq", msg.requestId);
            put("parent_seq", parentRequestId);
            put("order_id", rs.getId());
            put("entity_id", entityId);
            put("trigger_time", new Date());
            put("order_name", orderMap.get("name"));
            put("trigger_mode", "console");
            put("order_type", orderMap.get("order_type"));
            put("operation", "指令下发");
            put("execute_result", "执行中");
            put("timeout", plusTime.format(formatter));
            put("send_message", JSON.toJSONString(msg));
        }});
        // The commit comes before scheduling, so the delayed updateResultTimeout task can find the
        // new history row.
        rs.getMeta().commit();
        // The delay is given in milliseconds, so the timeout in seconds is multiplied by 1000.
        rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", "thing_order.updateResultTimeout", "iiot_thing_order_history", "updateResultTimeout", rs.getMeta().get("iiot_thing_order_history").browse(create_result.getId()), timeout * 1000, null);
        return true;
    }

    /**
     * 一旦修改物品模型的自定义属性，则其相关联的回控属性指令需要修改对应的属性id
     *
     * @param rs                     回控属性id对应的模型
     * @param oldCustomPropertyId    原自定义属性id
     * @param newCustomPropertyId    修改后的自定义属性id
     */
    public void updateOrderProperty(RecordSet rs, String modelId, String oldCustomPropertyId, String newCustomPropertyId) {
        // When the id is unchanged there is nothing to rewrite.
        if (newCustomPropertyId.equals(oldCustomPropertyId)) {
            return;
        }
        // 查询回控类型的模型指令
        Filter orderFilter = Filter.equal("model_id", modelId).and(Filter.equal("order_type", "2"));
        // Only property-update orders (order_type "2") of this model carry property_map entries
        // that reference custom property ids.
        List<Map<String, Object>> orderList = rs.getMeta().get("iiot_thing_order").search(orderFilter, Arrays.asList("property_map"), 100000, 0, null);
        if (orderList == null || orderList.size() == 0) {
            return;
        }
        // 逐个指令处理，将旧自定义属性id转换为新属性id
        for (Map<String, Object> orderItem : orderList) {
            if (!orderItem.containsKey("property_map") || orderItem.get("property_map") == null) {
                continue;
            }
            String propertyMap = orderItem.get("property_map").toString();
            List<Map> propertyMapList = JSONObject.parseArray(propertyMap, Map.class);
            boolean needUpdate = false;
            // Every entry whose property_id matches the old id is changed, and an order is saved
            // only when at least one entry matched.
            for (Map propertyItem : propertyMapList) {
                String currPropertyId = propertyItem.get("property_id").toString();
                if (oldCustomPropertyId.equals(currPropertyId)) {
                    propertyItem.put("property_id", newCustomPropertyId);
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                orderItem.put("property_map", JSONObject.toJSONString(propertyMapList));
                // The row map from the search is written back with the re-serialized property_map.
                rs.browse(orderItem.get("id").toString()).update(orderItem);
            }
        }
    }

    /**
     * 存储指令原始报文
     */
    private void saveOriginalMessage(RecordSet rs, Object msg) {
        try {
            // Serializing and parsing again turns whatever object was passed into an OrderMessage.
            OrderMessage orderMessage = JSONObject.parseObject(JSONObject.toJSONString(msg), OrderMessage.class);
            String entityId = orderMessage.data.params.get("id").toString();
            String gatewayId = orderMessage.data.params.get("client_id").toString();
            List<Map<String, Object>> entityInfos = rs.getMeta().get("iiot_entity_info").search(Filter.equal("id", entityId), Arrays.asList("keep_original_message", "first_original_message_time"), 10000000, 0, null);
            if (entityInfos == null || entityInfos.size() == 0) {
                return;
            }
            Map<String, Object> entityInfo = entityInfos.get(0);
            // The first message time is written only while it is null or empty, so later messages
            // never move it.
            if (entityInfo.get("first_original_message_time") == null || "".equals(entityInfo.get("first_original_message_time"))) {
                rs.getMeta().get("iiot_thing_entity").browse(entityId).update(new HashMap<String, Object>() {{
                    put("first_original_message_time", new Date(orderMessage.ts));
                }});
            }
            boolean keepOriginalMessage = false;
            // A null keep_original_message counts as false, and then nothing is stored.
            if (entityInfo.get("keep_original_message") != null && (Boolean) entityInfo.get("keep_original_message")) {
                keepOriginalMessage = true;
            }
            if (!keepOriginalMessage) {
                return;
            }
            String messageStr = JSONObject.toJSONString(orderMessage);
            Map<String, Object> messageData = new HashMap<>();
            messageData.put("cloud_ts", orderMessage.ts);
            messageData.put("gateway_id", gatewayId);
            messageData.put("message_type", "order_message");
            messageData.put("message", messageStr);
            // The size is taken from the byte length of the serialized message.
            messageData.put("size", DataSizeUtil.getSizeStr(messageStr.getBytes().length));
            List<Map<String, Object>> valuesList = new ArrayList<>();
            valuesList.add(messageData);
            rs.getMeta().get("iiot_original_message").create(valuesList);
        } catch (Exception ex) {
            logger.error("存储原始报文失败：" + ex.getMessage());
        }
    }

    @SDK.MethodService(description = "禁用指令")
    public boolean stopOrder(RecordSet rs) throws ParseException {
        String[] orderIds = rs.getIds();
        if (!Objects.isNull(orderIds) && orderIds.length != 0) {
            // 禁用相关指令
            for (String orderId : orderIds) {
                // The update goes through the parent class, not through any update defined on this
                // model, and it sets only is_enable.
                rs.browse(orderId).callSuper(ThingOrder.class, "update", new HashMap<String, Object>(){{
                    put("is_enable", "0");
                }});
            }
            // 禁用相关规则引擎
            RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
            // The linked rule engines are looked up after all selected orders are disabled, and
            // each one is stopped individually.
            List<Map<String, Object>> orderMapList = rs.search(Filter.in("id", orderIds), Arrays.asList("ruleengine_ids"), 100000, 0, "");
            for (Map<String, Object> orderMap : orderMapList) {
                List<String> ruleEngineIds = (List<String>)orderMap.get("ruleengine_ids");
                if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) continue;
                for (String ruleEngineId : ruleEngineIds) {
                    ruleengine_rs.browse(ruleEngineId).call("stopUsing", false);
                }
            }

        } else {
            // Calling this with no selected orders is rejected with a user-facing message.
            throw new UserException("请选择要禁用的指令");
        }
        return true;
    }

    @SDK.MethodService(description = "启用指令")
    public boolean startOrder(RecordSet rs) {
        String[] orderIds = rs.getIds();
        if (!Objects.isNull(orderIds) && orderIds.length != 0) {
            // 启用相关指令
            for (String orderId : orderIds) {
                // This mirrors stopOrder: is_enable is set to "1" through the parent update, then
                // each linked rule engine is started.
                rs.browse(orderId).callSuper(ThingOrder.class, "update", new HashMap<String, Object>(){{
                    put("is_enable", "1");
                }});
            }
            // 启用相关规则引擎
            RecordSet ruleengine_rs = rs.getMeta().get("iiot_ruleengine");
            List<Map<String, Object>> orderMapList = rs.search(Filter.in("id", orderIds), Arrays.asList("ruleengine_ids"), 100000, 0, "");
            for (Map<String, Object> orderMap : orderMapList) {
                List<String> ruleEngineIds = (List<String>)orderMap.get("ruleengine_ids");
                if (Objects.isNull(ruleEngineIds) || ruleEngineIds.isEmpty()) continue;
                for (String ruleEngineId : ruleEngineIds) {
                    ruleengine_rs.browse(ruleEngineId).call("startUsing", false);
                }
            }
        } else {
            // An empty selection is rejected in the same way as in stopOrder.
            throw new UserException("请选择要启用的指令");
        }
        return true;
    }

}
