/*
 * Translates a Monday-first day number from 1 to 7 into its weekday, together with the
 * Sunday-first number stored as cronWeekDay, and gives NULL for anything else.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;

public enum WeekDay {

    MONDAY(2, 1, "Monday"),
    TUESDAY(3, 2, "Tuesday"),
    WEDNESDAY(4, 3, "Wednesday"),
    THURSDAY(5, 4, "Thursday"),
    FRIDAY(6, 5, "Friday"),
    SATURDAY(7, 6, "Saturday"),
    SUNDAY(1, 7, "Sunday"),
    NULL(999, 999, "未知"),;

    private final Integer cronWeekDay;
    private final Integer oralWeekDay;
    private final String label;


    /**
     * Looks up by oralWeekDay only, so of(7) gives SUNDAY, whose getCronWeekDay() is 1, and of(1)
     * gives MONDAY with cron value 2; null or out-of-range input gives NULL.
     */
    public static WeekDay of(Integer oralWeekDay) {
        if (Objects.isNull(oralWeekDay))
            return NULL;

        for (WeekDay t : values())
            if (t.oralWeekDay.equals(oralWeekDay))
                return t;

        return NULL;
    }


    public Integer getCronWeekDay() {
        return cronWeekDay;
    }

    public Integer getOralWeekDay() {
        return oralWeekDay;
    }

    public String getLabel() {
        return label;
    }


    WeekDay(Integer cronWeekDay, Integer oralWeekDay, String label) {
        this.cronWeekDay = cronWeekDay;
        this.oralWeekDay = oralWeekDay;
        this.label = label;
    }
}
