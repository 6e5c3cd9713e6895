/*
 * Defines the host and port properties for the MTS log parsing protocol. It builds the driver JSON
 * by adding a driver type name and three fixed settings to the shared base JSON.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.car;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_car_mts_log_parse_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
          displayName = "汽车研究眼 mts_log_parse协议模型")
public class ConfigCarMtsLogParseProtocol extends Model {
  
  static Property HostIp = Property.String().displayName("设备地址").tooltips("请输入设备地址");
  /**
   * Port is required, limited to 0 through 65535, and defaults to 0, unlike the AVL model's 5000.
   */
  static Property Port = Property.Integer().displayName("端口").tooltips("请输入端口").defaultValue(0).minValue(0).maxValue(65535).isRequired();
  static Property DeviceNo = Property.Integer().defaultValue(1);
  static Property StringFormat = Property.Integer().defaultValue(4);
  static Property MaxPackageLength = Property.Integer().defaultValue(40);
  
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
    if (protocolData == null) {
      return null;
    }
    // A null protocolData returns null before getBaseJson runs. Each put below replaces any base
    // value under the same key.
    Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);
    jsonData.put("ClassType", "SIE.SCADA.IO.GACDrv.MTSLogParse.MTSLogParseConfig,SIE.SCADA.IO.GACDrv.dll");
    // The three settings are written as constants matching the property defaults, whatever
    // protocolData contains.
    jsonData.put("DeviceNo", 1);
    jsonData.put("StringFormat", 4);
    jsonData.put("MaxPackageLength", 40);
    return jsonData;
  }
}
