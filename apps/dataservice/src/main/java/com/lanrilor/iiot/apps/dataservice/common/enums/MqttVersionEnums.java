/*
 * Maps each supported MQTT protocol version to its version string, which getVersion returns.
 */
package com.lanrilor.iiot.apps.dataservice.common.enums;

public enum MqttVersionEnums {
    MQTT3_1_1("3.1.1"),
    MQTT5_0("5.0");

    private String version;

    MqttVersionEnums(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
