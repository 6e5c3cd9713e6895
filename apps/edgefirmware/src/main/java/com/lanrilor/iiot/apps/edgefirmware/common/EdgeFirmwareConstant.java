package com.lanrilor.iiot.apps.edgefirmware.common;

/**
 * Only one mutable static field, null until some code assigns it.
 */
public class EdgeFirmwareConstant {

    //当前app名称
    public static String CURRENT_APP_NAME;
}
