/*
 * Declares an FCD3000 protocol model with a required listen port. Its getJson adds a driver type
 * name and fixed settings on top of the shared base JSON.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.car;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_car_fcd3000_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
          displayName = "汽车研究眼 fcd3000  协议模型")
public class ConfigCarFCD3000Protocol extends Model {
  
  /**
   * ListenPort is required, defaults to 0, and accepts 0 through 65535.
   */
  static Property ListenPort = Property.Integer().displayName("监听端口").tooltips("请输入端口").defaultValue(0).minValue(0).maxValue(65535).isRequired();
  static Property DeviceNo = Property.Integer().defaultValue(1);
  static Property StringFormat = Property.Integer().defaultValue(4);
  static Property MaxPackageLength = Property.Integer().defaultValue(40);
  
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
    if (protocolData == null) {
      return null;
    }
    // If protocolData is null the method has already returned null; later puts replace any base
    // entries with the same keys.
    Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);
    jsonData.put("ClassType", "SIE.SCADA.IO.GACDrv.FCD3000.FCD3000Config,SIE.SCADA.IO.GACDrv.dll");
    // The output always carries DeviceNo 1, StringFormat 4 and MaxPackageLength 40, matching the
    // property defaults rather than the record's values.
    jsonData.put("DeviceNo", 1);
    jsonData.put("StringFormat", 4);
    jsonData.put("MaxPackageLength", 40);
    return jsonData;
  }
}
