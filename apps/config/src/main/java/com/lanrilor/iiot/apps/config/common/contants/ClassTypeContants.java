/*
 * Holds the "type name,assembly file" string for the IoT service manager.
 */
package com.lanrilor.iiot.apps.config.common.contants;

public class ClassTypeContants {
    private ClassTypeContants(){}
    public static String IOT_SERVICE_CLASS = "SIE.SCADA.IOTService.IOTServiceManage,SIE.SCADA.IOTService.dll";
}
