/*
 * Declares the data model for the Delta DVPSX PLC protocol, a child of iiot_config_base_protocol,
 * and turns a saved protocol record into the JSON map handed on to the driver. The static Property
 * fields define the editable fields with their defaults and limits. getJson asks the record set
 * for the base JSON, rewrites both enum fields as integers and stamps fixed PLCType and ClassType
 * values.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.delta;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置、协议、PlcDelta的DVPSX型号
 */
@SDK.Model(
    name = "iiot_config_plc_dvpsx_protocol",
    parent = "iiot_config_base_protocol",
    type = SDK.Model.ModelType.Data,
    displayName = "Plc Delta DVPSX 协议模型")
public class ConfigPlcDvpsxProtocol extends Model {

  /**
   * Device address, default 1; getJson does not write DeviceNo for this model, so whatever the
   * base JSON holds is kept, unlike the Keyence and Mitsubishi models, which force it to 1.
   */
  static Property DeviceNo = Property.Integer().displayName("设备地址")
                                                               .tooltips("请输入设备地址")
                                                               .defaultValue(1).isRequired();

  static Property CommunicationModel = Property.Enum()
                                               .displayName("通信模块")
                                               .tooltips("请选择通信模块")
                                               .values(new LinkedHashMap<String, String>() {
                                                 {
                                                   put("1", "ASCII");
                                                   put("2", "RTU");
                                                   put("3", "TCP");
                                                 }
                                               })
                                               .defaultValue("1").isRequired();

  static Property StringFormat = Property.Enum().displayName("字符串编码").values(new LinkedHashMap<String, String>() {
    {
      put("1", "GB2312");
      put("2", "Unicode");
      put("3", "UTF8");
      put("4", "ASCII");
    }
  }).defaultValue("4");

  /**
   * Held to 1..60 with default 40, which lies inside that range; getJson does not touch this
   * entry.
   */
  static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度")
                                     .defaultValue(40)
                                     .minValue(1).maxValue(60).isRequired();

  public ConfigPlcDvpsxProtocol() {
  }

  /**
   * A null protocolData returns null before getBaseJson is called; if getBaseJson itself returned
   * null, the first put would throw NullPointerException.
   */
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
    if (protocolData == null) {
      return null;
    }

    Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);
    // Each enum entry is replaced by what NumberUtils.parseInteger returns for its stored string
    // key.
    jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
    jsonData.put("CommunicationModel", NumberUtils.parseInteger(jsonData.get("CommunicationModel")));
    // PLCType 2 and ClassType are constants that overwrite any same-named base entries, so every
    // DVPSX record yields the same two values.
    jsonData.put("PLCType", 2);
    jsonData.put("ClassType", "SIE.SCADA.IO.DVP.DVPConfig,SIE.SCADA.IO.DVP.dll");

    return jsonData;
  }
}
