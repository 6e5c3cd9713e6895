/*
 * Declares the AOILC protocol's configuration data model, registered under its own model name with
 * iiot_config_base_protocol as parent. The static Property fields give each input its label and
 * tooltip; the two integer ones are required and carry defaults. getJson builds the outgoing map
 * by taking the shared fields from getBaseJson on the record set and then stamping a fixed
 * ClassType string onto them.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt aoilc 协议参数类
 */
@SDK.Model(name = "iiot_config_smt_aoilc_protocol",parent="iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "smt aoilc协议模型")
public class ConfigSmtAOILCProtocal  extends Model {
    static Property FTPPath = Property.String().displayName("FTP目录").tooltips("请输入FTP目录");
    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    static Property FloderPath_Bak=Property.String().displayName("备份目录").tooltips("请输入备份目录");
    static Property PictureFloderPath = Property.String().displayName("图片目录").tooltips("请输入图片目录");
    static Property PictureLocalPath = Property.String().displayName("本地目录").tooltips("请输入本地图片目录");
    /**
     * Required; the 2000 default means one collection every 2 seconds.
     */
    static  Property ScanRate=Property.Integer().displayName("采集周期(ms)").tooltips("请输入采集周期").defaultValue(2000).isRequired();
    static  Property LogSaveDays=Property.Integer().displayName("备份过期天数").tooltips("请输入备份过期天数").defaultValue(30).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {

        if (protocolData == null) {
            return null;
        }
        // The cast is unchecked: a non-Map result fails here, and the map that comes back must
        // accept put.
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.AOILC.AOILCDeviceSetting,SIE.SCADA.IO.AOILC.dll");
        return jsonData;
    }
}
