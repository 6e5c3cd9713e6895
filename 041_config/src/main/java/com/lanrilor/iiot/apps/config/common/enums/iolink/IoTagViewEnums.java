/*
 * Picks, for a device type display name, the processor model name and grid view key used for its
 * IO tags, and falls back to the BASE entry when nothing matches. Each constant points at a
 * DeviceTypeEnums constant, and both lookups compare the caller's string with that constant's
 * getName(). BASE carries a null device type, so the loops skip it and reach it only as the
 * fallback. Its place in the middle of the list therefore does not affect results.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink;

import org.apache.commons.lang3.StringUtils;

public enum IoTagViewEnums {
    /**
     * Both Modbus entries share one processor name and one grid key, so ethernet and serial
     * devices get the same tag view.
     */
    IOTAG_MODBUS_ETHERNET(DeviceTypeEnums.DEVICE_MODBUS_ETHERNET,"iiot_config_modbus_iotags_processor","iiot_config_modbus_iotags_grid"),
    IOTAG_MODBUS_SERIAL(DeviceTypeEnums.DEVICE_MODBUS_SERIAL,"iiot_config_modbus_iotags_processor","iiot_config_modbus_iotags_grid"),
    IOTAG_SIMULATOR(DeviceTypeEnums.DEVICE_SIMULATOR,"iiot_config_simulator_iotags_processor","config_simulator_iotags_grid"),
    IOTAG_VBL10(DeviceTypeEnums.DEVICE_VBL10,"iiot_config_vbl10_iotags_processor","config_vbl10_iotags_grid"),
    IOTAG_MENGNADOWNLOADER(DeviceTypeEnums.DEVICE_MENGNADOWNLOADER,"iiot_config_meng_na_downloader_iotags_processor","config_meng_na_downloader_iotags_grid"),
    IOTAG_OPCUA(DeviceTypeEnums.DEVICE_OPCUA,"iiot_config_opcua_iotags_processor","config_opcua_iotags_grid"),
    IOTAG_SCAN_READER(DeviceTypeEnums.DEVICE_SCAN_READER,"iiot_config_scan_reader_iotags_processor","config_scan_reader_iotags_grid"),
    IOTAG_MQTT(DeviceTypeEnums.DEVICE_MQTT,"iiot_config_mqtt_iotags_processor","config_mqtt_iotags_grid"),
    IOTAG_EAP_DATABASE(DeviceTypeEnums.DEVICE_EAP_DATABASE,"iiot_config_eap_database_iotags_processor","config_eap_database_iotags_grid"),
    IOTAG_EAP_WEBAPI(DeviceTypeEnums.DEVICE_EAP_WEBAPI,"iiot_config_eap_webapi_iotags_processor","config_eap_webapi_iotags_grid"),
    IOTAG_EAP_WEBSERVICE(DeviceTypeEnums.DEVICE_EAP_WEBSERVICE,"iiot_config_eap_webservice_iotags_processor","config_eap_webservice_iotags_grid"),
    IOTAG_EAP_SOCKET(DeviceTypeEnums.DEVICE_EAP_SOCKET,"iiot_config_eap_socket_iotags_processor","config_eap_socket_iotags_grid"),
    IOTAG_EAP_LOGFILE(DeviceTypeEnums.DEVICE_EAP_LOGFILE,"iiot_config_eap_logfile_iotags_processor","config_eap_logfile_iotags_grid"),
    BASE(null,"iiot_config_base_iotags_processor","config_base_iotags_grid"),

    IOTAG_CNC_SYNTEC(DeviceTypeEnums.DEVICE_CNC_SYNTEC,"iiot_config_cnc_syntec_iotags_processor","config_cnc_syntec_iotags_grid"),
    IOTAG_CNC_FANUC(DeviceTypeEnums.DEVICE_CNC_FANUC,"iiot_config_cnc_fanuc_iotags_processor","config_cnc_fanuc_iotags_grid"),
    IOTAG_CNC_HAAS(DeviceTypeEnums.DEVICE_CNC_HAAS,"iiot_config_cnc_haas_iotags_processor","config_cnc_haas_iotags_grid"),
    IOTAG_CNC_HEIDENHAIN(DeviceTypeEnums.DEVICE_CNC_HEIDENHAIN,"iiot_config_cnc_heidenhain_iotags_processor","config_cnc_heidenhain_iotags_grid"),
    IOTAG_CNC_SIEMENS840DSLDA(DeviceTypeEnums.DEVICE_CNC_SIEMENS840DSLDA,"iiot_config_cnc_siemens840DslDa_iotags_processor","config_cnc_siemens840DslDa_iotags_grid");

    /**
     * Null only for BASE; both lookups check for null before calling getName().
     */
    private DeviceTypeEnums deviceType;
    private String processModelName;
    private String gridViewKey;

    IoTagViewEnums(DeviceTypeEnums deviceType, String processModelName,String gridViewKey){
        this.deviceType=deviceType;
        this.processModelName=processModelName;
        this.gridViewKey=gridViewKey;
    }

    /**
     * There is no blank check here, yet null or "" still ends at BASE because no device display
     * name equals them. " VBL10 " also falls through, since matching is exact. Example: "VBL10"
     * returns "iiot_config_vbl10_iotags_processor".
     */
    public static String getProcessModelName(String deviceType){
        for (IoTagViewEnums tagItem:values()){
            if(tagItem.deviceType!=null && tagItem.deviceType.getName().equals(deviceType)){
                return tagItem.processModelName;
            }
        }
        // 默认返回base的
        return BASE.processModelName;
    }

    public static String getGridViewKey(String deviceType){
        // Sends blank input (null, "", or spaces only) straight to BASE. Without this check the
        // loop would reach the same BASE result, only after scanning all constants.
        if(StringUtils.isBlank(deviceType)){
            return BASE.gridViewKey;
        }
        for (IoTagViewEnums tagItem:values()){
            if(tagItem.deviceType!=null && tagItem.deviceType.getName().equals(deviceType)){
                return tagItem.gridViewKey;
            }
        }
        // 默认返回base的
        return BASE.gridViewKey;
    }
}
