/*
 * Defines a data model under the base protocol model for log collection: a source folder plus a
 * separate status folder, a backup folder with retention days, and a collection period; getJson
 * takes the getBaseJson map and sets a fixed ClassType, returning null without a base call when
 * protocol data is null.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * smt SXTP(日志) 协议模型
 */
@SDK.Model(name = "iiot_config_smt_sxtp_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
        displayName = "smt SXTP Log协议模型")
public class ConfigSmtSxtpLogProtocol extends Model {

    static Property FloderPath = Property.String().displayName("文件目录").tooltips("请输入文件目录");
    /**
     * The status folder is the one field this model adds beyond the JTE800 and KGYS models; like
     * the other folder fields it has no default and is not required.
     */
    static Property EquStatusFloderPath = Property.String().displayName("状态目录").tooltips("请输入状态目录");

    static Property FloderPath_Bak = Property.String().displayName("备份目录").tooltips("请输入备份目录");
    static Property LogSaveDays = Property.Integer().displayName("备份过期天数").defaultValue(30).minValue(0).maxValue(99999999).tooltips("请输入备份过期天数");
    static Property ScanRate = Property.Integer().displayName("采集周期(ms)").defaultValue(2000).minValue(0).maxValue(99999999).tooltips("请输入采集周期(ms)");

    //重写此方法，组装回传给主站的json串格式
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.SXTP.SXTPDeviceSetting,SIE.SCADA.IO.SXTP.dll");
        return jsonData;
    }

}
