/*
 * Builds the VeconAK driver JSON. A null input returns null; otherwise the shared base JSON gets a
 * driver type name and the fixed values DeviceNo 1, StringFormat 4 and MaxPackageLength 40.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.car;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

@SDK.Model(name = "iiot_config_car_veconak_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data,
          displayName = "汽车研究眼 veconak协议模型")
public class ConfigCarVeconAKProtocol extends Model {
  
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
    if (protocolData == null) {
      return null;
    }
    // This class declares no properties, so these three values exist only in the output map.
    Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);
    jsonData.put("ClassType", "SIE.SCADA.IO.GACDrv.VeconAK.VeconAKConfig,SIE.SCADA.IO.GACDrv.dll");
    jsonData.put("DeviceNo", 1);
    jsonData.put("StringFormat", 4);
    jsonData.put("MaxPackageLength", 40);
    return jsonData;
  }
}
