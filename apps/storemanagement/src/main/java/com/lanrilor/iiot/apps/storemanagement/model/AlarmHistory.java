/*
 * Defines a business model for alarm history records under the factory scope, storing trigger
 * time, trigger condition and alarm content as string properties, and exposes a notice method as a
 * service.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.List;
import java.util.Map;

@Model(
        // 模型标识
        name = "iiot_store_alarm_history",
        // 父模型，节点作用域
        parent = "iiot_factory_scope",
        // 模型类型
        type = Model.ModelType.Buss,
        // 模型名称
        displayName = "归档存储配置")

public class AlarmHistory extends BaseModel<AlarmHistory> {

    /**
     * The trigger time is kept as a plain string, so the model itself enforces no date format or
     * ordering.
     */
    @Property(
            displayName = "触发时间",
            dataType = DataType.STRING
    )
    private String time;

    @Property(
            displayName = "触发条件",
            dataType = DataType.STRING
    )
    private String condition;

    @Property(
            displayName = "告警内容",
            dataType = DataType.STRING
    )
    private String content;

    /**
     * Takes the current record set and a list of field maps, and returns without reading or
     * changing either.
     */
    @MethodService(description = "告警")
    public void notice(RecordSet rs, List<Map<String, Object>> values) {

    }

}
