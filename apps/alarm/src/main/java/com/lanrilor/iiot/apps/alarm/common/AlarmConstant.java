/*
 * Shared constants and process-wide state for the alarm app. The string constants are column
 * names, table and database names, Redis keys and SQL clauses. The non-final statics hold the
 * current app, deployment, service and replica names and the RecordSets for log, Redis, alarm
 * history and data-forward access; they have no initializer, so they stay null until something
 * assigns them. The two maps describe the Chinese-labelled fields of an alarm rule: one gives the
 * hint text shown for each field, the other gives validation settings for each field.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmConstant {
    /**
     * Column list and TAGS clause for the alarm history table in TIMESTAMP/BINARY/BIGINT types. It
     * starts with a space and an opening parenthesis, so it is meant to be appended directly after
     * a table name. `state` is backquoted, unlike the other column names.
     */
    public static final String TABLE_ALARM_HISTORY_SCHEMA = " (time TIMESTAMP,id BINARY(64),trigger_time BIGINT,relieve_time BIGINT,alarm_name BINARY(64),attribute_value BINARY(1000),initial_attribute_value BINARY(1000), alarm_reason BINARY(500), solution BINARY(500), label BINARY(64), initial_trigger_time BIGINT, confirmation_time BIGINT, `state` BINARY(64), alarm_state BINARY(64), link_custom_property_ids BINARY(1000), attribute_value_define BINARY(640)) TAGS ( entity_id BINARY(64),alarm_id BINARY(64),alarm_type BINARY(64), is_not BINARY(64) )";
    /**
     * An ALTER-style clause that adds initial_attribute_value with the same BINARY(1000) type it
     * has in the full history schema above.
     */
    public static final String INITIAL_ATTRIBUTE_VALUE_SCHEMA = "ADD COLUMN initial_attribute_value BINARY(1000)";

    /**
     * These four are not final and are not initialized here, so reads return null until they are
     * set at runtime.
     */
    public static String CURRENT_APP_NAME;

    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    /**
     * Static RecordSet handles, null until assigned. Every class that reads them shares the same
     * instances.
     */
    public static class Rs {
        public static RecordSet RS_LOG;
        public static RecordSet RS_REDIS;
        public static RecordSet RS_ALARM_HISTORY;
        public static RecordSet RS_DATAFORWARD_FORWARDER_FACTORY;
    }

    public static class RedisKey {
        public static final String DATA_CHANNEL = "iiot:queue:data:alarm_rule";

        /**
         * Format template with a single %s placeholder, filled through String.format to build one
         * event key per alarm.
         */
        public static final String ALARM_EVENT_KEY = "iiot:data:alarm_event:%s";
    }

    /**
     * Field and column names used as map and record keys. Most are plain static Strings rather
     * than final ones, so they are not compile-time constants.
     */
    public static String ID = "id";

    public static final String IIOT_THING_MODEL = "iiot_thing_model";

    public static String NAME = "name";

    public static String IS_REFERENCE = "is_reference";

    public static String ALARM_TEMPLATE = "alarm_template";

    public static String ALARM_TYPE = "alarm_type";

    public static String ALARM_CONDITIONS = "alarm_conditions";

    public static String ALARM_CUSTOM_RULES = "alarm_custom_rules";

    public static String ALARM_EASY_RULES = "alarm_easy_rules";

    public static String COMPLEX_RULES = "complex_rules";

    public static String ALARM_LINKAGE = "alarm_linkage";

    public static String ALARM_RELEASE = "alarm_release";

    public static String ALARM_RELEASE_VALUE = "alarm_release_value";

    public static String IS_ALARM_RELEASE_CONFIRM = "is_alarm_release_confirm";

    public static String ALARM_MODE = "alarm_mode";

    public static String SET_ALARM = "set_alarm";

    public static String DATE_TYPE = "date_type";

    public static String DELAY_ALARM = "delay_alarm";

    public static String ATTRIBUTE_VALUE = "attribute_value";

    public static String ALARM_REASON = "alarm_reason";

    public static String SOLUTION = "solution";

    public static String LABEL = "label";

    public static final String IIOT_ALARM_RULES = "iiot_alarm_rules";

    public static String IS_ENABLE = "is_enable";

    public static final String MODEL_ID = "model_id";

    public static String DATABASE_ALARM = "sie_alarm";

    /**
     * Built with double-brace initialization, which creates an anonymous HashMap subclass. The
     * reference is final, but the entries stay mutable. Each value is a hint whose numbered rules
     * are separated by \n.
     */
    public static final Map<String, String> ALARM_RULE_COMMENT_MAP = new HashMap<String, String>() {
        {
            put("报警名称", "请输入报警名称，必填");
            put("报警ID", "1.最大长度为64，支持字母、数字或者“_”\n2.选填, 存在就更新，不存在则新增");
            put("报警级别", "1.只能输入或选择选项内容\n2.必填");
            put("报警触发后需手动确认", "1.只能输入或选择选项内容\n2.选填，默认否");
            put("报警延迟时间(s)", "1.请输入0-172800的整数\n2.选填");
            put("与报警同事上报的属性ID", "1.可输入多个属性，ID之间以用半角逗号“,”隔开\n2.选填");
            put("报警原因", "1.最大长度为500\n2.选填");
            put("解决方案", "1.最大长度为500\n2.选填");
            put("报警标签", "1.最大长度为64,标签之间用半角逗号“,”隔开，标签最多为20个，\n2.选填");
            put("报警触发规则-输入方式", "只能输入或选择选项内容");
            put("报警触发规则-简单规则", "1.当选择简单报警规则时使用，逆波兰表达式的大JOSN\n 2.不允许修改，只能导入导出");
            put("报警触发规则-复杂规则", "1.当选择【复杂规则】时填写\n, 2.请用规则表达式填写  \n,3.规则表达式填写参考Groovy语法");
            put("报警解除规则", "1..请用规则表达式填写  \n,2.规则表达式填写参考Groovy语法");
            put("报警条件联动", "1.报警条件联动配置\n2.不允许修改，只能导入导出");
            put("报警方式", "1.只能输入或选择选项内容\n2.选填，默认仅报警一次");

            put("报警间隔时间-时长", "1.当且仅当【报警方式】选择【持续报警】时填写\n2.请填写整数");
            put("报警间隔时间-单位", "1.当且仅当【报警方式】选择【持续报警】时填写\n2.只能输入或选择选项内容");
        }
    };

    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    public static String ENTITY_ID = "entity_id";

    /**
     * Each value is a fixed-size list from Arrays.asList whose first element is a numeric code.
     * Entries with code 3 carry a String array of the allowed options, for example the five alarm
     * levels. The other entries carry three numbers, or null in place of one of them, followed by
     * a Chinese error message.
     */
    public static final Map<String, List<Object>> ALARM_RULE_VALIDATION_MAP = new HashMap<String, List<Object>>() {
        {
            put("报警名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
            put("报警ID", Arrays.asList(6, 7, 128, null, "长度不能大于64"));
            put("报警级别", Arrays.asList(3, new String[]{"关键", "重要", "一般", "次要", "提示"}));
            put("报警触发后需手动确认", Arrays.asList(3, new String[]{"是", "否"}));
            put("报警延迟时间(s)", Arrays.asList(1, 0, 1, 172800, "输入范围为1到172800"));
            put("与报警同时上报的属性ID", Arrays.asList(6, 7, 10000, null, "长度不能大于10000"));
            put("报警原因", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
            put("解决方案", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
            put("报警标签", Arrays.asList(6, 7, 2580, null, "长度不能大于2580"));
            put("报警触发规则-输入方式", Arrays.asList(3, new String[]{"简单规则", "复杂规则"}));
            put("报警触发规则-简单规则", Arrays.asList(6, 7, 50000, null, "长度不能大于50000"));
            put("报警触发规则-复杂规则", Arrays.asList(6, 7, 50000, null, "长度不能大于50000"));
            put("报警解除规则", Arrays.asList(6, 7, 50000, null, "长度不能大于50000"));
            put("报警条件联动", Arrays.asList(6, 7, 50000, null, "长度不能大于50000"));

            put("报警方式", Arrays.asList(3, new String[]{"仅报警一次", "持续报警"}));
            put("报警间隔时间-时长", Arrays.asList(1, 0, 1, 100, "输入范围为1到100"));
            put("报警间隔时间-单位", Arrays.asList(3, new String[]{"秒", "分钟", "小时", "天"}));
        }
    };

    public static String CONFIRMATION_TIME = "confirmation_time";

    public static String MEASUREMENT_ALARM_HISTORY = "iiot_alarm_history";
}
