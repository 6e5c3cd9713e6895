/*
 * Declares the Mitsubishi FX3G PLC protocol model under iiot_config_base_protocol and builds
 * driver JSON from a saved record. The static properties define the form fields. getJson fetches
 * the base JSON through the record set, converts the two enum entries to integers, then writes a
 * fixed FXType of 5, a DeviceNo of 1 and the common FX ClassType string.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.mitsubishi;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置、协议、plc Mitsubishi的 FX3G 协议模型
 */
@SDK.Model(
    name = "iiot_config_plc_fx3g_protocol",
    parent = "iiot_config_base_protocol",
    type = SDK.Model.ModelType.Data,
    displayName = "plc Mitsubishi的 FX3G 协议模型")
public class ConfigMitsubishiFx3gProtocol extends Model {

  /**
   * Keys "1" and "4" only, stored as strings and parsed in getJson.
   */
  static Property CommunicationModel = Property.Enum()
                                               .displayName("设备地址")
                                               .values(new LinkedHashMap<String, String>() {
                                                 {
                                                   put("1", "FXCPU");
                                                   put("4", "ENET");
                                                 }
                                               })
                                               .defaultValue("1").isRequired();

  static Property StringFormat = Property.Enum().displayName("字符串编码")
                                         .values(new LinkedHashMap<String, String>() {
                                           {
                                             put("1", "GB2312");
                                             put("2", "Unicode");
                                             put("3", "UTF8");
                                             put("4", "ASCII");
                                           }
                                         })
                                         .defaultValue("4").isRequired();

  /**
   * Limited to 1..60 with default 40; the chained calls set the same limits as the other FX
   * models, only in a different order.
   */
  static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度")
                                     .minValue(1).maxValue(60)
                                     .defaultValue(40).isRequired();

  public ConfigMitsubishiFx3gProtocol() {
  }

  /**
   * A null protocolData returns null without calling getBaseJson; the constant puts overwrite any
   * base entries under those keys.
   */
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
    if (protocolData == null) {
      return null;
    }

    Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);
    jsonData.put("CommunicationModel", NumberUtils.parseInteger(jsonData.get("CommunicationModel")));
    jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
    // FXType 5 is also the value the FX3U model writes, so JSON from these two models differs only
    // in what the user entered.
    jsonData.put("FXType", 5);
    jsonData.put("DeviceNo", 1);
    jsonData.put("ClassType", "SIE.SCADA.IO.FX.FXConfig,SIE.SCADA.IO.FX.dll");

    return jsonData;
  }
}
