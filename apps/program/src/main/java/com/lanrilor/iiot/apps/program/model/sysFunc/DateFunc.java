/*
 * Provides timestamp conversion and hour, minute and second extraction as script functions. Each
 * function has three forms. The plain method does the work. The Debug variant receives mock script
 * parameters, ignores them and calls the plain method. The CheckParams variant throws a
 * UserException unless exactly one argument is given, and otherwise returns null. getFinalFunc
 * adds the five plain function names under the "iiot.date." prefix to whatever map the parent
 * model already produced.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.iiot.apps.program.common.DateUtil;
import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_program_date_func", parent = "iiot_program_base_func", displayName = "系统日期内置函数", type = SDK.Model.ModelType.Data)
/**
 * 日期运算对象
 */
public class DateFunc extends Model {

    private static final String DATE_FUNC_PRE = "iiot.date";

    /**
     * 将一个时间字符串转换为时间戳
     *
     * @param rs
     * @param dateStr
     * @return
     */
    public Long toTimestamp(RecordSet rs, String dateStr) {
        // The result is milliseconds since the epoch, taken from whatever Date DateUtil.toDate
        // builds from the string.
        Date startDate = DateUtil.toDate(dateStr);
        return startDate.getTime();
    }

    public Long toTimestampDebug(RecordSet rs, String dateStr, List<MockScriptParam> mockParams) {
        return toTimestamp(rs, dateStr);
    }

    public Object toTimestampCheckParams(RecordSet rs, List<Object> params) {
        // Only the argument count is checked, not the argument types, so any list whose size is
        // not exactly one is rejected, including an empty list.
        if (params.size() != 1) {
            throw new UserException("参数个数应为一个");
        }
        return null;
    }

    /**
     * 将时间戳转成精确到秒的时间字符串
     *
     * @param rs
     * @param timestamp
     * @return
     */
    public String timeToStr(RecordSet rs, Long timestamp) {
        // A null timestamp fails here with a NullPointerException when the Long is unboxed for the
        // Date constructor. The output format is left entirely to DateUtil.formatDateSeconds.
        Date startDate = new Date(timestamp);
        return DateUtil.formatDateSeconds(startDate);
    }

    public String timeToStrDebug(RecordSet rs, Long timestamp, List<MockScriptParam> mockParams) {
        return timeToStr(rs, timestamp);
    }

    public Object timeToStrCheckParams(RecordSet rs, List<Object> params) {
        if (params.size() != 1) {
            throw new UserException("参数个数应为一个");
        }
        return null;
    }

    /**
     * 返回当前时间戳的小时
     *
     * @param rs
     * @param timestamp
     * @return
     */
    public Integer hourFromTs(RecordSet rs, Long timestamp) {
        Date currDate = new Date(timestamp);
        // Calendar.getInstance uses the JVM default time zone, so the result depends on server
        // settings: timestamp 0 gives hour 0 under UTC but 8 under UTC+8.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currDate);
        // HOUR_OF_DAY is the 24-hour field with range 0 to 23, so a time of 13:05 returns 13, not
        // 1.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public Integer hourFromTsDebug(RecordSet rs, Long timestamp, List<MockScriptParam> mockParams) {
        return hourFromTs(rs, timestamp);
    }

    public Object hourFromTsCheckParams(RecordSet rs, List<Object> params) {
        if (params.size() != 1) {
            throw new UserException("参数个数应为一个");
        }
        return null;
    }

    /**
     * 返回当前时间戳的分钟
     *
     * @param rs
     * @param timestamp
     * @return
     */
    public Integer minuteFromTs(RecordSet rs, Long timestamp) {
        Date currDate = new Date(timestamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currDate);
        // Reads the minute field (0 to 59) from a default-time-zone Calendar, as hourFromTs does.
        // In a whole-hour zone, timestamp 90000 (90 seconds after the epoch) gives 1.
        return calendar.get(Calendar.MINUTE);
    }

    public Integer minuteFromTsDebug(RecordSet rs, Long timestamp, List<MockScriptParam> mockParams) {
        return minuteFromTs(rs, timestamp);
    }

    public Object minuteFromTsCheckParams(RecordSet rs, List<Object> params) {
        if (params.size() != 1) {
            throw new UserException("参数个数应为一个");
        }
        return null;
    }

    /**
     * 返回当前时间戳的秒
     *
     * @param rs
     * @param timestamp
     * @return
     */
    public Integer secondFromTs(RecordSet rs, Long timestamp) {
        Date currDate = new Date(timestamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currDate);
        // Reads the second field (0 to 59) and drops milliseconds, so timestamp 90500 gives 30.
        return calendar.get(Calendar.SECOND);
    }

    public Integer secondFromTsDebug(RecordSet rs, Long timestamp, List<MockScriptParam> mockParams) {
        return secondFromTs(rs, timestamp);
    }

    public Object secondFromTsCheckParams(RecordSet rs, List<Object> params) {
        if (params.size() != 1) {
            throw new UserException("参数个数应为一个");
        }
        return null;
    }

    public Map<String, String> getFinalFunc(RecordSet rs) {
        // 1,获取父对象所有的对象，这里的父对象必须要处理好，否则父对象不对会导致执行的对象不对
        Map<String, String> result = (Map<String, String>) rs.callSuper(DateFunc.class, "getFinalFunc");

        // The parent may contribute nothing, and starting from an empty map still lets the date
        // entries be returned.
        if (result == null) {
            result = new HashMap<>();
        }
        // Only the plain names are registered, so the Debug and CheckParams variants never appear
        // as keys.
        List<String> serviceNameList = new ArrayList<>();
        serviceNameList.add("toTimestamp");
        serviceNameList.add("timeToStr");
        serviceNameList.add("hourFromTs");
        serviceNameList.add("minuteFromTs");
        serviceNameList.add("secondFromTs");
        for (String serviceName : serviceNameList) {
            // Each key has the form "iiot.date.hourFromTs", and its value is whatever
            // getFinalFunctionStr returns for that name. A parent entry with the same key is
            // overwritten.
            String finalFuncStr = (String) rs.call("getFinalFunctionStr", serviceName);
            result.put(IiotFunc.IIOT_FLAG + ".date." + serviceName, finalFuncStr);
        }

        return result;
    }
}
