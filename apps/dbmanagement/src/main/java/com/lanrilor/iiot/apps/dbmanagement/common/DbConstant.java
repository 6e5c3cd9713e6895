package com.lanrilor.iiot.apps.dbmanagement.common;

/**
 * 常量类
 */
public class DbConstant {
    /**
     * Run mode read from engine.run.mode at startup.
     */
    public static String DEPLOYMENT;
}
