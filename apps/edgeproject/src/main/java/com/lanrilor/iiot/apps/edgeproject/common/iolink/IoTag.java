/*
 * Plain data holder for one tag, combining an Address, several strings, a nullable Boolean flag
 * and a string-to-string ValueTable map.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iolink;

import java.util.Map;

public class IoTag {
    public Address Address;

    public String ClassType;

    public String Description;

    public String MaxValue;

    public String LinkTagFullName;

    public String Name;

    public String ReadWriteMode;

    public String TagType;

    public Boolean IsReport;

    public Map<String,String> ValueTable;

}
