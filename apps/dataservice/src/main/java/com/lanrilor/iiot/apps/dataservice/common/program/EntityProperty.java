package com.lanrilor.iiot.apps.dataservice.common.program;

/**
 * 实体信息（EntityInfo）下的属性项
 */
public class EntityProperty {
}
