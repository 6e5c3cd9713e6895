package com.lanrilor.iiot.apps.ruleengine.common.dto;

/**
 * Fields use snake_case names, matching the keys of the stored strategy data.
 */
public class RuleExecStrategy {

    public Boolean exec_history; //     是否执行历史数据

    public String exec_time_rule; //    执行时间触发规则

    public String exec_time_frequency; //   执行时间触发间隔

    public Integer exec_time_count; //  办公执行时间触发间隔

    public String exec_time_unit;// 只有在exec_time_rule = 3 时才有这个值

    public String exec_time_repetition_frequency; //执行周期

    public Integer exec_time_day_of_week;// 在执行周期为周重复时 才有的值

    public Integer exec_time_day_of_month;// 在执行周期为月重复时 才有的值

    public String exec_time_of_day; //    在所有执行周期下都有的值

    public String exec_time_end; //结束时间


}
