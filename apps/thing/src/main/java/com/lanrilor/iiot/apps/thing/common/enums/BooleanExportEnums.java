/*
 * Converts between Boolean flags and their export labels in both directions, scanning the two
 * constants. Any input that matches neither constant is treated as false.
 */
package com.lanrilor.iiot.apps.thing.common.enums;

public enum BooleanExportEnums {
    EXPORT_TRUE(Boolean.TRUE, "是"),
    EXPORT_FALSE(Boolean.FALSE, "否");

    private Boolean value;
    private String displayName;


    BooleanExportEnums(Boolean value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    public Boolean getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * A null argument finds no constant, so it falls through to the EXPORT_FALSE label.
     */
    public static String getDisplayName(Boolean value) {
        for (BooleanExportEnums booleanItem : BooleanExportEnums.values()) {
            if (booleanItem.value == value) {
                return booleanItem.displayName;
            }
        }
        return EXPORT_FALSE.getDisplayName();
    }

    /**
     * The label must match exactly; null or any other text returns false and never null, so the
     * result is always safe to unbox.
     */
    public static Boolean getValue(String displayName) {
        for (BooleanExportEnums booleanItem : BooleanExportEnums.values()) {
            if (booleanItem.displayName.equals(displayName)) {
                return booleanItem.value;
            }
        }
        return EXPORT_FALSE.value;
    }

}
