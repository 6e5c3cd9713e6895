package com.lanrilor.iiot.apps.accessopcua.common.message;

import java.util.ArrayList;

/**
 * 数据
 */
public class Data2 {

    /**
     * In the test reports dataType is "ReportData" and models holds one entry per reported entity.
     */
    public String dataType;
    public  ArrayList<Entity2> models;
    public String value;
}
