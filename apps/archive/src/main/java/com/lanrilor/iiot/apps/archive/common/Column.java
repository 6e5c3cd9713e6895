package com.lanrilor.iiot.apps.archive.common;

/**
 * 列
 */
public class Column {

    /**
     * A plain holder with no validation. Precision and scale only carry meaning for DECIMAL
     * columns and stay 0 for every other type.
     */
    private String field;
    private String type;
    private int length;
    private String note;

    // Decimal类型解析使用，需要对TDengine数据类型赋值
    private int precision;
    /**
     * The field name is "scala" and it holds the scale, matching the second group of
     * PATTERN_DECIMAL_TYPE.
     */
    private int scala;

    /**
     * Leaves the strings null and the ints 0 until the setters fill them in.
     */
    public Column() {
    }

    /**
     * For non-DECIMAL columns; precision and scala stay 0.
     */
    public Column(String field, String type, int length, String note) {
        this.field = field;
        this.type = type;
        this.length = length;
        this.note = note;
    }

    public Column(String field, String type, int length, String note, int precision, int scala) {
        this.field = field;
        this.type = type;
        this.length = length;
        this.note = note;
        this.precision = precision;
        this.scala = scala;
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

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScala() {
        return scala;
    }

    public void setScala(int scala) {
        this.scala = scala;
    }

    /**
     * Copies every field, so changing the copy leaves the original untouched. All fields are
     * strings or ints, so no deeper copy is needed.
     */
    public Column copy() {
        // Column does not override equals, so the copy and the original are unequal under equals.
        return new Column(this.field, this.type, this.length, this.note, this.precision, this.scala);
    }

    @Override
    public String toString() {
        // Precision and scala are left out, so two DECIMAL columns that differ only in those print
        // the same.
        return String.format("Column: [field = %s, type = %s, length = %d, note = %s]",
                this.field, this.type, this.length, this.note);
    }
}
