/*
 * Declares a data model under the base protocol model holding a data-file pattern, a report cycle
 * in seconds, a share folder and an alarm-check flag. getJson builds a map from a protocol record
 * through the record set's getBaseJson call. It then sets ClassType to a fixed type-and-library
 * string, which replaces any ClassType the base map held.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.injectionMolding;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * 注塑机Euromap  协议
 */
@SDK.Model(name = "iiot_config_euromap63_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "注塑机Euromap63 协议模型")
public class ConfigEuromap63Protocol extends Model {

    static Property DataFileType = Property.String()
        .displayName("数据文件类型")
        .tooltips("请输入数据文件类型")
        .defaultValue("*.dat")
        .isRequired();

    /**
     * Required; accepts any value from -999999999 to 999999999, with 10 as the default.
     */
    static Property CycleTime = Property.Integer()
        .displayName("报告周期(S)")
        .tooltips("请输入报告周期(S)")
        .defaultValue(10)
        .minValue(-999999999)
        .maxValue(999999999)
        .isRequired();

    static Property ShareFolder = Property.String()
        .displayName("会话目录")
        .tooltips("请输入会话目录");

    /**
     * Alarm checking stays off unless set, because the default is Bool.False.
     */
    static Property IsAlarm = Property.Boolean()
        .displayName("是否检测报警")
        .tooltips("请输入是否检测报警")
        .defaultValue(Bool.False);

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.EUROMAP63.EUROMAP63Config,SIE.SCADA.IO.EUROMAP63.dll");
        return jsonData;
    }
}
