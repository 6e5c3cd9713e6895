package com.lanrilor.iiot.apps.backup.common.dto;

/**
 * Plain field holder for a backup schedule; which fields are filled depends on exec_time_rule, and
 * nothing here checks that the combination is consistent, so readers must apply those rules
 * themselves.
 */
public class ExecStrategy {

    /**
     * 调度策略
     * null：没有调度计划
     * 0： 按时间
     * 1： 按天
     * 2： 按周
     * 3： 按月
     * 4： 自定义
     */
    public String exec_time_rule;

    /**
     * 备份执行频次，一般为 once(单次)，week(每周)，month(每月)，
     * exec_time_rule（调度策略）为 4(自定义)时，使用
     * exec_day：一月中的某天
     * exec_month：一年中的某月
     */
    public String exec_time_frequency;

    /**
     * 策略执行次数
     * 当调度策略 exec_time_rule == 0 时，不为空
     */
    public Integer exec_time_count;

    /**
     * 策略执行时间单位
     * 当调度策略 exec_time_rule == 0 时，不为空
     * month：月
     * day：天
     * hour：小时
     * minute：分钟
     */
    public String exec_time_unit;

    /**
     * 自定义重复执行频次
     * 当 exec_time_rule == 4 且 exec_time_frequency == once时
     * month：月
     * day：天
     * hour：小时
     * minute：分钟
     */
    public String exec_time_repetition_frequency;

    /**
     * 备份执行时间，每周的星期几
     * 当调度策略 exec_time_rule == 2 时，不为空
     */
    public Integer exec_time_day_of_week;

    /**
     * 备份执行时间，每个月内的哪一天
     * 当调度策略 exec_time_rule == 3 时，不为空
     */
    public Integer exec_time_day_of_month;

    /**
     * 备份执行时间，每天的几时几分
     * 当调度策略 exec_time_rule == 3、2、4 时，不为空
     * 格式：HH:mm
     */
    public String exec_time_of_day;

    /**
     * 备份执行结束时间
     * 当 exec_time_rule == 1 且 exec_time_frequency == once时
     */
    public String exec_time_end;
}
