package com.lanrilor.iiot.apps.tdstore.common;

/**
 * 超级表的列
 */
public class Column {
    /**
     * Plain holder for one super-table column. length stays 0 until set, and nothing here checks
     * type or length.
     */
    private String field;
    private String type;
    private int length;
    private String note;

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
