/*
 * Defines the simulator protocol settings under the base protocol model: a refresh cycle in
 * milliseconds plus upper and lower values. getJson adds only the class type, looked up from the
 * record set, to the map returned by getBaseJson, and the three settings are not touched here.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.iiot.apps.config.common.enums.iolink.ProtocolEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(
    name = "iiot_config_simulator_protocol",
    parent = "iiot_config_base_protocol",
    type = SDK.Model.ModelType.Data,
    displayName = "simulator 协议模型"
)
public class ConfigSimulatorProtocol extends Model {

    /**
     * The cycle is in milliseconds with a floor of 50, so the default of 100 refreshes ten times a
     * second.
     */
    static Property Cycle = Property.Integer()
            .displayName("刷新周期(ms)")
            .tooltips("请输入刷新周期")
            .defaultValue(100)
            .minValue(50)
            .maxValue(999999999)
            .isRequired();

    /**
     * The upper and lower values both accept -999999999 to 999999999, and their defaults give a
     * range of 1 to 1000.
     */
    static Property MaxValue = Property.Integer()
            .displayName("上程量")
            .tooltips("请输入上程量")
            .defaultValue(1000)
            .minValue(-999999999)
            .maxValue(999999999)
            .isRequired();

    static Property MinValue = Property.Integer()
            .displayName("下程量")
            .tooltips("请输入下程量")
            .defaultValue(1)
            .minValue(-999999999)
            .maxValue(999999999)
            .isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = rs.<Map<String, Object>>call("getBaseJson", protocolData);
        String classType = ProtocolEnums.getClassTypeByProtocolRs(rs);
        jsonData.put("ClassType", classType);
        return jsonData;
    }
}
