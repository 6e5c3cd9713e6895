/*
 * Lists the supported MQTT protocol versions, each carrying its version number as a display
 * string.
 */
package com.lanrilor.iiot.apps.net.common.enums;

public enum MqttVersionEnums {
    /**
     * MQTT 3.1.1 version
     */
    MQTT3_1_1("3.1.1"),

    /**
     * MQTT 5 version
     */
    MQTT5_0("5.0"),
    ;

    MqttVersionEnums(String version){
        this.version = version;
    }

    private String version;

    public String getVersion(){
        return version;
    }

}
