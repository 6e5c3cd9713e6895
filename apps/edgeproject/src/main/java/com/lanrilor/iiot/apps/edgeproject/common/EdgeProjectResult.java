/*
 * Carries the outputs of building an edge project: three generated text blocks, three lookup maps
 * and a stored file id. The constructor assigns each public final field once, and callers read the
 * fields directly. The maps are stored exactly as passed, so later changes to them by the caller
 * show through.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import java.util.Map;

/**
 * 边端项目-构建结果
 */
public class EdgeProjectResult {

    /**
     * Parameters are assigned to the fields of the same name. All three leading arguments are
     * Strings, so passing them in the wrong order still compiles.
     */
    public EdgeProjectResult(String iotServiceString, String tagInfoString, String ioLinkString, Map<String, String> deviceName2EntityIdMap, Map<String, Map<String, Object>> entityId2PropertySetting, Map<String, String> tagName2EntityAndProperty, String fileId) {
        this.iotServiceString = iotServiceString;
        this.tagInfoString = tagInfoString;
        this.ioLinkString = ioLinkString;
        this.deviceName2EntityIdMap = deviceName2EntityIdMap;
        this.entityId2PropertySetting = entityId2PropertySetting;
        this.tagName2EntityAndProperty = tagName2EntityAndProperty;
        this.fileId = fileId;
    }

    /**
     * 设备默认属性uql内容
     */
    public final String iotServiceString;
    /**
     * uql字符串
     */
    public final String tagInfoString;
    /**
     * 绑定关系uql
     */
    public final String ioLinkString;

    /**
     * 设备名称与实体映射
     */
    public final Map<String, String> deviceName2EntityIdMap;

    /**
     * 实体属性及其配置的映射
     */
    public final Map<String, Map<String, Object>> entityId2PropertySetting;

    /**
     * TagName与实体属性的映射关系
     */
    public final Map<String, String> tagName2EntityAndProperty;


    /**
     * minio文件id
     */
    public final String fileId;

}
