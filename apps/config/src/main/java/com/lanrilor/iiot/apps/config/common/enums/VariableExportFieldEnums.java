/*
 * Pairs each exported variable field key with its display title and converts between the two in
 * both directions. getExportField lists the keys in declaration order. getTitle and getField each
 * scan values() with exact equals and return null when nothing matches.
 */
package com.lanrilor.iiot.apps.config.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum VariableExportFieldEnums {
    PropertyName("PropertyName","属性名称"),
    CustomPropertyId("CustomPropertyId","属性ID"),
    Name("Name","变量"),
    AddressDataType("AddressDataType","数据类型"),
    InitValue("InitValue","初始值"),
    IsSaveInitValue("IsSaveInitValue","是否保存初始值"),
    MinValue("MinValue","最小值"),
    MaxValue("MaxValue","最大值"),
    Digits("Digits","小数位"),
    ExtendedDomain("ExtendedDomain","扩展域"),
    Unit("Unit","单位"),
    HistoryStore("HistoryStore","历史归档"),
    Description("Description","描述"),
    ;
    private String field;
    private String title;
    VariableExportFieldEnums(String field,String title){
        this.field=field;
        this.title=title;
    }
    /**
     * Example: getTitle("Unit") returns Unit's title, while an unknown or null key returns null.
     */
    public static String getTitle(String field){
        for (VariableExportFieldEnums variableItem:values()){
            if(variableItem.field.equals(field)){
                return variableItem.title;
            }
        }
        return null;
    }
    public static String getField(String title){
        for (VariableExportFieldEnums variableItem:values()){
            if(variableItem.title.equals(title)){
                return variableItem.field;
            }
        }
        return null;
    }
    /**
     * Builds a new list of all 13 keys on each call, so callers may modify it without affecting
     * later calls.
     */
    public static List<String> getExportField(){
        List<String> fieldResult=new ArrayList<>();
        for (VariableExportFieldEnums variableItem:values()){
            fieldResult.add(variableItem.field);
        }
        return fieldResult;
    }

    public String getField() {
        return field;
    }

    public String getTitle() {
        return title;
    }
}
