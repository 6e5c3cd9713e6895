/*
 * Defines the SECS protocol data model, whose properties are a device address, timers T1 to T8, a
 * LinkTest value and a list of start-up blocks. getJson gets the base map for the record through
 * the record set's getBaseJson call and only adds a fixed ClassType. Every property therefore
 * reaches the output in whatever form getBaseJson gives it.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.secs;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(
        name = "iiot_config_secs_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "SECS SECS协议模型")
public class ConfigSecsProtocol extends Model {

    /**
     * Has no default and is not marked required, unlike DeviceNo in the other protocol models.
     */
    static Property DeviceNo = Property
            .Integer()
            .displayName("设备地址")
            .tooltips("请输入设备地址");

    //T秒时间（T1）
    static Property T1 = Property
            .Double()
            .displayName("T1")
            .tooltips("请输入T1")
            .defaultValue(0.5);

    /**
     * T2 to T8 and LinkTest are integers with defaults of 1, 45, 10, 8, 4, 10, 6 and 120, while T1
     * alone is a Double.
     */
    static Property T2 = Property
            .Integer()
            .displayName("T2")
            .tooltips("请输入T2")
            .defaultValue(1);

    static Property T3 = Property
            .Integer()
            .displayName("T3")
            .tooltips("请输入T3")
            .defaultValue(45);

    static Property T4 = Property
            .Integer()
            .displayName("T4")
            .tooltips("请输入T4")
            .defaultValue(10);

    static Property T5 = Property
            .Integer()
            .displayName("T5")
            .tooltips("请输入T5")
            .defaultValue(8);

    static Property T6 = Property
            .Integer()
            .displayName("T6")
            .tooltips("请输入T6")
            .defaultValue(4);

    static Property T7 = Property
            .Integer()
            .displayName("T7")
            .tooltips("请输入T7")
            .defaultValue(10);

    static Property T8 = Property
            .Integer()
            .displayName("T8")
            .tooltips("请输入T8")
            .defaultValue(6);

    static Property LinkTest = Property
            .Integer()
            .displayName("LinkTest")
            .tooltips("请输入LinkTest")
            .defaultValue(120);

    /**
     * List property declared with no default.
     */
    static Property SecsStartSetups = Property
            .List()
            .displayName("StartUp块")
            .tooltips("请输入StartUp块内容");

    /**
     * Returns null when protocolData is null; no field is renamed or converted here, unlike the
     * models that parse StringFormat.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson",protocolData);

        jsonData.put("ClassType", "SIE.SCADA.IO.SECS.SECSConfig,SIE.SCADA.IO.SECS.dll");

        return jsonData;
    }
}
