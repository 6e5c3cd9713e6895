package com.lanrilor.iiot.apps.storemanagement.common;

/**
 * 列
 */
public class Column {

    private String field;
    private String type;
    private int length;
    private String note;

    /**
     * Leaves every field null or zero until the setters fill them.
     */
    public Column() {
    }

    /**
     * Keeps the values as given, with no checks, so the strings may be null and length zero or
     * negative.
     */
    public Column(String field, String type, int length, String note) {
        this.field = field;
        this.type = type;
        this.length = length;
        this.note = note;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
