/*
 * Small static helpers for the backup app. They read a flag string as a Boolean, copy a map's
 * top-level entries, decide from a schedule type and its config map whether a task's time has
 * passed, and look up a model's RecordSet by name. The methods share no state and can be called in
 * any order.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具
 */
public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * String类型转Boolean类型
     *
     * @param value 数据值
     * @return 转换后的布尔值
     */
    public static Boolean parseBoolean(String value) {
        // Only the exact string "1" gives true; null, "0", "true" and " 1" all give false.
        return "1".equals(value);
    }

    /**
     * 复制Map（仅复制第一层键值）
     *
     * @param map 目标Map对象
     * @return 复制后的Map对象
     */
    public static Map<String, Object> deepCopy(Map<String, Object> map) {
        // Keys added to or removed from the copy leave the source map alone, but nested values
        // stay shared by both maps.
        Map<String, Object> copy = new HashMap<>();
        copy.putAll(map);
        return copy;
    }

    /**
     * 检查任务是否已过期
     *
     * @param schedType     调度类型
     * @param schedConfigs  任务调度配置
     * @return 任务是否已过期
     */
    public static boolean checkTaskOutOfDate(ScheduleType schedType, Map<String, Object> schedConfigs) {
        LocalDateTime now = LocalDateTime.now();

        switch (schedType) {
            case SINGLE_TIME:
                // execute_time must be present and match BackupConstants.DATE_SECOND_DTF, or
                // parsing throws; the task counts as expired only strictly after that moment.
                LocalDateTime executeTime = LocalDateTime.parse(MapUtils.getString(schedConfigs, "execute_time"),
                        BackupConstants.DATE_SECOND_DTF);
                return now.isAfter(executeTime);
            case EVERY_DAY:
            case EVERY_WEEK:
            case EVERY_MONTH:
                String strEndTime = MapUtils.getString(schedConfigs, "end_time");
                // A missing or blank end_time means a recurring schedule never expires.
                if (StringUtils.isNotBlank(strEndTime)) {
                    LocalDateTime endTime = LocalDateTime.parse(strEndTime, BackupConstants.DATE_SECOND_DTF);
                    return now.isAfter(endTime);
                } else {
                    return false;
                }
            default:
                throw new AppException("不支持的调度类型");
        }
    }

    /**
     * 通过模型名称获取模型
     *
     * @param rs    数据
     * @param mName 模型名称
     * @return 相应的模型对象
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        RecordSet rSet = null;
        try {
            // Any exception here, including one from a null rs, is logged and swallowed, so
            // callers get null and must check for it.
            rSet = rs.getMeta().get(mName);
        } catch (Exception e) {
            LOGGER.error("获取模型【{}】失败，请检查模型是否存在", mName, e);
        }
        return rSet;
    }
}
