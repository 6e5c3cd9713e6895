/*
 * Declares an FC4000 protocol model with a required listen port. Its getJson adds the driver type
 * name and fixed settings to the shared base JSON.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.car;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_car_fc4000_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
          displayName = "汽车研究眼 fc4000  协议模型")
public class ConfigCarFC4000Protocol extends Model {
  
  /**
   * ListenPort is required, defaults to 0, and is bounded to 0 through 65535.
   */
  static Property ListenPort = Property.Integer().displayName("监听端口").tooltips("请输入端口").defaultValue(0).minValue(0).maxValue(65535).isRequired();
  static Property DeviceNo = Property.Integer().defaultValue(1);
  static Property StringFormat = Property.Integer().defaultValue(4);
  static Property MaxPackageLength = Property.Integer().defaultValue(40);
  
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
    if (protocolData == null) {
      return null;
    }
    // Null input returns null before this call; otherwise the puts below override any same-named
    // keys from the base JSON.
    Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);
    jsonData.put("ClassType", "SIE.SCADA.IO.GACDrv.FC4000.FC4000Config,SIE.SCADA.IO.GACDrv.dll");
    // These three outputs are constants, 1, 4 and 40, that mirror the property defaults, whatever
    // protocolData holds.
    jsonData.put("DeviceNo", 1);
    jsonData.put("StringFormat", 4);
    jsonData.put("MaxPackageLength", 40);
    return jsonData;
  }
}
