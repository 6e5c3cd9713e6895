/*
 * Relates two weekday numberings: cronWeekDay counts Sunday 1 through Saturday 7, oralWeekDay
 * counts Monday 1 through Sunday 7, as java.time.DayOfWeek does. of looks a day up by the
 * Monday-first number, and getCronWeekDay then gives the Sunday-first one.
 */
package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

public enum WeekDay {

    MONDAY(2, 1, "Monday"),TUESDAY(3, 2, "Tuesday"),WEDNESDAY(4, 3, "Wednesday"),THURSDAY(5, 4, "Thursday"),
    FRIDAY(6, 5, "Friday"),SATURDAY(7, 6, "Saturday"), SUNDAY(1, 7, "Sunday"),
    NULL(999, 999, "未知");

    private final Integer cronWeekDay;
    private final Integer oralWeekDay;
    private final String label;

    /**
     * Lookup is by the Monday-first number only: of(7) gives SUNDAY, whose getCronWeekDay is 1,
     * and of(0) or null gives NULL.
     */
    public static WeekDay of(Integer oralWeekDay){
        if(Objects.isNull(oralWeekDay)){
            return NULL;
        }

        WeekDay[] values = WeekDay.values();
        for(WeekDay t : values){
            if(t.oralWeekDay.equals(oralWeekDay)){
                return t;
            }
        }

        return NULL;
    }

    public Integer getCronWeekDay() {
        return cronWeekDay;
    }

    public Integer getOralWeekDay() {
        return oralWeekDay;
    }

    public String getLabel(){
        return label;
    }

    private WeekDay(Integer cronWeekDay, Integer oralWeekDay,String label) {
        this.cronWeekDay = cronWeekDay;
        this.oralWeekDay = oralWeekDay;
        this.label = label;
    }
}
