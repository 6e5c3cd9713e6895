/*
 * Pairs each alarm property name with its Excel column header. Both lookups scan every constant,
 * return the first exact match, and return null when nothing matches.
 */
package com.lanrilor.iiot.apps.alarm.common.enums;

/**
 * @Description  导出EXCEL时定义方式 property: 实体属性对应的名字, displayName:导出EXCEL表头名字
 * @ClassName ExportExcelTitleEnums
 **/
public enum ExportExcelTitleEnums {
    /**
     * 基础信息
     */
    EXCEL_NAME("name", "报警名称"),
    EXCEL_ID("id","报警ID"),
    EXCEL_IS_REFERENCE("is_reference", "是否关联模板"),
    EXCEL_ALARM_TEMPLATE("alarm_template", "关联模板"),
    EXCEL_ALARM_TYPE("alarm_type","报警级别"),

    /**
     * 触发报警条件
     */
    EXCEL_ALARM_CONDITIONS("alarm_conditions", "报警条件联动"),
    EXCEL_ALARM_CUSTOM_RULES("alarm_custom_rules", "报警触发规则-复杂规则"),
    EXCEL_ALARM_EASY_RULES("alarm_easy_rules", "报警触发规则-简单规则"),
    EXCEL_COMPLEX_RULES("complex_rules", "报警触发规则-输入方式"),
    /**
     * This header is empty, so getPropertyByDisplayName("") returns "alarm_linkage".
     */
    EXCEL_ALARM_LINKAGE("alarm_linkage", ""),

    /**
     * 报警恢复值
     */
    EXCEL_ALARM_RELEASE_VALUE("alarm_release_value", "报警解除规则"),
    EXCEL_IS_ALARM_RELEASE_CONFIRM("is_alarm_release_confirm", "报警触发后需手动确认"),

    /**
     * 报警推送设置
     */
    EXCEL_ALARM_MODE("alarm_mode", "报警方式"),
    EXCEL_SET_ALARM("set_alarm", "报警间隔时间-时长"),
    EXCEL_DATE_TYPE("date_type", "报警间隔时间-单位"),

    EXCEL_DELAY_ALARM("delay_alarm", "报警延迟时间(s)"),
    EXCEL_ATTRIBUTE_VALUE("attribute_value", "与报警同时上报的属性ID"),

    /**
     * 高级配置
     */
    EXCEL_ALARM_REASON("alarm_reason", "报警原因"),
    EXCEL_SOLUTION("solution", "解决方案"),
    EXCEL_LABEL("label", "报警标签"),
    ;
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

    public static String getPropertyByDisplayName(String displayName){
        for(ExportExcelTitleEnums item : ExportExcelTitleEnums.values()){
            // A null header matches nothing and gives null; the first equal header wins.
            if(item.getDisplayName().equals(displayName)){
                return item.getProperty();
            }
        }
        return null;
    }

    public static String getDisplayNameByProperty(String property){
        for(ExportExcelTitleEnums item : ExportExcelTitleEnums.values()){
            // A null or unknown property gives null.
            if(item.getProperty().equals(property)){
                return item.getDisplayName();
            }
        }
        return null;
    }

}
