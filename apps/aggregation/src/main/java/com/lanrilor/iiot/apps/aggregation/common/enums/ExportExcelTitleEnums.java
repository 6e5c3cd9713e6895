/*
 * Defines the columns of the aggregation rule Excel sheet, each pairing a rule property key with
 * the header text shown in the sheet. The constants are grouped as basic info, rule configuration
 * and storage configuration. The two static lookups scan all constants in declaration order and
 * return the first match. They translate header to property and property to header, and return
 * null when nothing matches.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum ExportExcelTitleEnums {

    /** 基础信息 **/
    EXCEL_NAME("name", "聚合规则名称"),
    EXCEL_AGG_RULE_ID("aggregation_rule_id", "规则ID"),
    EXCEL_AUTO_EXEC("auto_exec", "自动执行"),
    EXCEL_DESCRIPTION("description", "描述"),
    EXCEL_CONDITION_EASY("condition_easy", "条件滤波"),
    EXCEL_AGG_MODE("agg_mode", "聚合模式"),
    EXCEL_AGG_STATUS("agg_status", "状态聚合"),
    EXCEL_AGG_DATA_TYPE("agg_data_type", "聚合数据类型"),
    EXCEL_AGG_DEST_TABLE("agg_dest_table", "目标数据表"),
    /**
     * This column's property is an empty string. So getDisplayNameByProperty("") returns its
     * header, and looking up its header returns "" rather than null.
     */
    EXCEL_AGG_STRATEGY("", "聚合策略-属性"),

    /** 规则配置 **/
    EXCEL_HISTORY_DATABASE_EXEC("history_database_exec", "应用历史库"),
    EXCEL_EXEC_TIME_RULE("exec_time_rule", "时间规则"), //频次/周期/自定义Cron表达式
    EXCEL_EXEC_TIME_FREQUENCY("exec_time_frequency", "频次"),
    EXCEL_EXEC_TIME_COUNT("exec_time_count", "自定义次数"),
    EXCEL_EXEC_TIME_UNIT("exec_time_unit", "自定义单位"),

    EXCEL_EXEC_TIME_REPETITION_FREQUENCY("exec_time_repetition_frequency", "重复频率"),
    EXCEL_EXEC_TIME_OF_DAY("exec_time_of_day", "聚合时间"),
    EXCEL_EXEC_TIME_END("exec_time_end", "结束日期"),
    EXCEL_EXEC_TIME_DAY_OF_WEEK("exec_time_day_of_week", "重复时间-周几"),
    EXCEL_EXEC_TIME_DAY_OF_MONTH("exec_time_day_of_month", "重复时间-日期"),
    /**
     * The property key is "corn", so getDisplayNameByProperty("cron") finds nothing and returns
     * null.
     */
    EXCEL_CORN("corn", "Cron表达式"),

    /** 存储配置 **/
    EXCEL_DEST_SOURCE("dest_source","目标数据源"),
    EXCEL_DEST_DATA_TYPE("dest_data_type","存储数据类型"),
    EXCEL_CONNECT_TYPE("connect_type","连接方式"), // jdbc ip
    EXCEL_IP_PORT("ip_port","主机IP:端口"),
    EXCEL_DATABASE("database","数据库名"),
    EXCEL_DATABASE_SCHEMA("schema","数据库schema"),
    EXCEL_USERNAME("username","用户名"),
    EXCEL_PASSWORD("password","密码"),
    EXCEL_JDBC_URL("jdbc_url","JDBC地址");

    private String property;

    private String displayName;

    ExportExcelTitleEnums(String property, String displayName) {
        this.property = property;
        this.displayName = displayName;
    }

    public String getProperty() {
        return property;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * A null display name returns null, since every constant's header is a non-null String and
     * equals(null) is false.
     */
    public static String getPropertyByDisplayName(String displayName) {
        for (ExportExcelTitleEnums item : ExportExcelTitleEnums.values()) {
            if (item.getDisplayName().equals(displayName)) {
                return item.getProperty();
            }
        }
        return null;
    }

    /**
     * Inverse of the lookup above. For example, "jdbc_url" gives "JDBC地址", while an unknown key
     * such as "url" gives null.
     */
    public static String getDisplayNameByProperty(String property) {
        for (ExportExcelTitleEnums item : ExportExcelTitleEnums.values()) {
            if (item.getProperty().equals(property)) {
                return item.getDisplayName();
            }
        }
        return null;
    }
}
