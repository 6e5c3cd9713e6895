/*
 * Declares a stored operation-log model whose records each link to one iiot_thing_entity record
 * and hold the operation, its time, result, IP and remark.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_edgesync_log", displayName = "工程协同操作日志")
public class EdgeLog {
    /**
     * Marked required and indexed, so each log entry needs its owning entity and can be looked up
     * by it.
     */
    static Property belong_smdc = Property.ManyToOne("iiot_thing_entity").displayName("所属SMDC实体").isRequired().isDbIndex();
    /**
     * Both range bounds are null, so no date limits are given.
     */
    static Property operation_time = Property.DateTime().dateRange(null,null).displayName("操作时间");
    static Property operation = Property.String().displayName("操作内容");
    static Property result = Property.String().displayName("执行结果");
    static Property ip = Property.String().displayName("IP地址");
    static Property remark = Property.Text().displayName("备注");
}
