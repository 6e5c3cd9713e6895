/*
 * Maps a time unit name to its length in seconds.
 */
package com.lanrilor.iiot.apps.alarm.common;

public enum TimeUnitEnum {
    SECOND("Second", 1), MINUTE("Minute", 60) , HOUR("Hour", 3600);
    private String unit;
    private Integer value;

    TimeUnitEnum(String unit, Integer value){
        this.unit = unit;
        this.value = value;
    }
    /**
     * Match is case-sensitive, so "Minute" gives 60; unknown or null names give null.
     */
    public static Integer getValueByUnit(String unit){
       for(TimeUnitEnum timeUnitEnum : TimeUnitEnum.values()){
           if(timeUnitEnum.unit.equals(unit)){
               return timeUnitEnum.value;
           }
       }
       return null;
    }
}
