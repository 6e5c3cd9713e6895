/*
 * Plain public-field holder for one data point: its identity, order number, reporting settings and
 * linked tag.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.Map;

public class Property {
    public String Id;
    public String Name;
    public Boolean isExtendedProperty;
    public Integer SerialNumber;
    public Boolean IsReport;
    public ReportMode ReportMode;
    public Map<String, String> ReportCondition;
    public String LinkTag;
}
