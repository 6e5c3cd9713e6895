/*
 * Declares the audit-log record for project configuration operations, one row per delivery
 * attempt, with gateway, time, operation, result, IP and remark fields.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

@SDK.Model(name = "iiot_config_log", displayName = "工程配置操作日志",isAutoLog = Bool.True,type= SDK.Model.ModelType.Buss)
public class ConfigLog extends Model {

    /**
     * Required and indexed; sendOrderToSmdc stores the gateway id here.
     */
    static Property belong_smdc = ((StringProperty) ((StringProperty) Property.String().displayName("所属SMDC实体")).isRequired()).isDbIndex();

    static Property operation_time = Property.DateTime().dateRange(null,null)
            .displayName("操作时间");

    static Property operation = Property.String().displayName("操作内容");

    static Property code = Property.String().displayName("响应码");

    /**
     * sendOrderToSmdc writes "成功" or "失败".
     */
    static Property result = Property.String().displayName("执行结果");

    static Property progress = Property.Integer().displayName("进度");

    static Property ip = Property.String().displayName("IP地址");

    /**
     * Text type, since it holds the topic and the full message, plus any exception text.
     */
    static Property remark = Property.Text().displayName("备注");
}
