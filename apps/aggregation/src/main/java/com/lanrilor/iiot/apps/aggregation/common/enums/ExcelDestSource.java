/*
 * Lists destination data source types with their sheet labels. Unknown entries are carried through
 * by adding or stripping a suffix rather than being dropped, so any source name survives a round
 * trip through the sheet.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

public enum ExcelDestSource {
    EXCEL_DEST_SOURCE_MYSQL("mysql", "mysql(默认)"),
    EXCEL_DEST_SOURCE_ORACLE("oracle", "mysql(默认)"),
    EXCEL_DEST_SOURCE_INFLUXDB("influxdb", "influxdb(默认)"),
    EXCEL_DEST_SOURCE_TDengine("tdengine", "tdengine(默认)"),
    EXCEL_DEST_SOURCE_POSTGRESQL("postgresql", "postgresql(默认)"),
    EXCEL_DEST_SOURCE_OTHER("other", "其他");

    private String value;

    private String label;

    private ExcelDestSource() {
    }

    private ExcelDestSource(String value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * An unknown value gets the suffix appended, so "abc" becomes "abc(默认)". Null becomes
     * "null(默认)" through string concatenation.
     */
    public static String getLabel(Object value) {
        for (ExcelDestSource item : ExcelDestSource.values()) {
            if (item.value.equals(value)) {
                return item.label;
            }
        }
        return value + "(默认)";
    }

    /**
     * An unmatched label has the suffix removed, so "abc(默认)" gives "abc". A null label matches no
     * constant and then throws NullPointerException at replace.
     */
    public static String getValue(String label) {
        for (ExcelDestSource item : ExcelDestSource.values()) {
            if (item.label.equals(label)) {
                return item.value;
            }
        }
        return label.replace("(默认)", "");
    }
}
