/*
 * Maps day numbers 1 to 7, with Monday as 1 and Sunday as 7, to their day labels and back, by
 * scanning the constants.
 */
package com.lanrilor.iiot.apps.thing.common.enums;

public enum WeekDayEnums {
    week_1(1, "周一"),
    week_2(2, "周二"),
    week_3(3, "周三"),
    week_4(4, "周四"),
    week_5(5, "周五"),
    week_6(6, "周六"),
    week_7(7, "周日");
    private Integer value;
    private String displayName;


    WeekDayEnums(Integer value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    public Integer getValue() {
        return value;
    }

  public static String getDisplayName(Integer value) {
        for (WeekDayEnums booleanItem : WeekDayEnums.values()) {
            if (booleanItem.value == value) {
                return booleanItem.displayName;
            }
        }
        // Null, or any number outside 1 to 7, gives an empty label.
        return "";
    }
  public static Integer getValue(String displayName) {
        for (WeekDayEnums booleanItem : WeekDayEnums.values()) {
            if (booleanItem.displayName.equals(displayName)) {
                return booleanItem.value;
            }
        }
        // Unlike the label lookup, an unknown label gives null, so callers must check the result
        // before unboxing it.
        return null;
    }

}
