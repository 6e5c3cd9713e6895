/*
 * Defines the selectable history windows. Each constant carries a type code, a label, a time-group
 * interval and a bucket count, and interval times count spans the window: 3s × 20 is 1 minute,
 * 150s × 24 is 1 hour, and 30m × 48 is 24 hours. getBeforeTime gives the window start and
 * getTimeList gives the matching clock labels. Both methods branch on the type code, so a new
 * constant needs a branch in each.
 */
package com.lanrilor.iiot.apps.thing.common.enums;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum HistoryReqEnums {
    HISTORY_1_MINUTE("1", "1分钟", "3s", 20),
    HISTORY_10_MINUTE("2", "10分钟", "30s", 20),
    HISTORY_1_HOUR("3", "1小时", "150s", 24),
    HISTORY_8_HOUR("4", "8小时", "20m", 24),
    HISTORY_24_HOUR("5", "24小时", "30m", 48);

    private String type;
    private String desc;
    private String timeGroup;
    private Integer limit;

    HistoryReqEnums(String type, String desc, String timeGroup, Integer limit) {
        this.type = type;
        this.desc = desc;
        this.timeGroup = timeGroup;
        this.limit = limit;
    }


    /**
     * Returns null for a blank or unknown code, so callers must check the result before calling
     * instance methods on it.
     */
    public static HistoryReqEnums getByType(String type) {
        if (StringUtils.isBlank(type)) {
            return null;
        }
        for (HistoryReqEnums historyReqEnum : values()) {
            if (historyReqEnum.type.equals(type)) {
                return historyReqEnum;
            }
        }
        return null;
    }

    /**
     * Subtracts the window length from the current local time and returns epoch milliseconds; at
     * 12:00, HISTORY_8_HOUR gives 04:00 the same day.
     */
    public Long getBeforeTime() {
        Calendar calendar = Calendar.getInstance();
        if (HISTORY_1_MINUTE.type.equals(type)) {
            calendar.add(Calendar.MINUTE, -1);
        } else if (HISTORY_10_MINUTE.type.equals(type)) {
            calendar.add(Calendar.MINUTE, -10);
        } else if (HISTORY_1_HOUR.type.equals(type)) {
            calendar.add(Calendar.HOUR, -1);
        } else if (HISTORY_8_HOUR.type.equals(type)) {
            calendar.add(Calendar.HOUR, -8);
        } else if (HISTORY_24_HOUR.type.equals(type)) {
            calendar.add(Calendar.HOUR, -24);
        }
        return calendar.getTimeInMillis();
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getTimeGroup() {
        return timeGroup;
    }

    public Integer getLimit() {
        return limit;
    }

    public List<String> getTimeList() {
        List<String> result = new ArrayList<>();
        // Resolves back to this same constant, since its own type code is never blank.
        HistoryReqEnums historyReqEnums = getByType(type);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // Each pass steps back one interval before formatting, then inserts the label at the
        // front. The list therefore runs oldest first, and its newest label is one interval before
        // now: HISTORY_1_MINUTE at 12:00:00 gives 11:59:00 through 11:59:57.
        for (int i = 0; i < historyReqEnums.limit; i++) {
            if (HISTORY_1_MINUTE.type.equals(type)) {
                calendar.add(Calendar.SECOND, -3);
            } else if (HISTORY_10_MINUTE.type.equals(type)) {
                calendar.add(Calendar.SECOND, -30);
            } else if (HISTORY_1_HOUR.type.equals(type)) {
                calendar.add(Calendar.SECOND, -150);
            } else if (HISTORY_8_HOUR.type.equals(type)) {
                calendar.add(Calendar.MINUTE, -20);
            } else if (HISTORY_24_HOUR.type.equals(type)) {
                calendar.add(Calendar.MINUTE, -30);
            }
            String timeStr = simpleDateFormat.format(calendar.getTime());
            result.add(0, timeStr);
        }
        return result;
    }

    public static void main(String[] args) {
        String type = "1";
        List<String> timeList = HISTORY_24_HOUR.getTimeList();
        System.out.println(timeList);
    }
}
