/*
 * Plain data holder for one property entry, pairing strings and a nullable Boolean with a
 * ReportMode and a string-to-string map; only Id has a getter.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.Map;

public class Property {
    public String Id;

    public String Name;

    public String LinkTag;

    public Boolean IsReport;

    public ReportMode ReportMode;

    public Map<String,String> ReportCondition;

    public String getId() {
        return Id;
    }
}
