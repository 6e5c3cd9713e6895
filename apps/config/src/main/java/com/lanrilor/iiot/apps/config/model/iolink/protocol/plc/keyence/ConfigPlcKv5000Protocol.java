/*
 * Declares the Keyence KV5000 PLC protocol model under iiot_config_base_protocol and turns a saved
 * record into driver JSON. getJson takes the base JSON from the record set, replaces StringFormat
 * with its parsed integer, and fixes DeviceNo at 1 along with the KV5000 ClassType string.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.keyence;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置、协议、Plc keyence kv5000 协议模型
 */
@SDK.Model(
    name = "iiot_config_plc_kv5000_protocol",
    parent = "iiot_config_base_protocol",
    type = SDK.Model.ModelType.Data,
    displayName = "Plc keyence kv5000 协议模型")
public class ConfigPlcKv5000Protocol extends Model {

  static Property StringFormat = Property.Enum().displayName("字符串编码").values(new LinkedHashMap<String, String>() {
    {
      put("1", "GB2312");
      put("2", "Unicode");
      put("3", "UTF8");
      put("4", "ASCII");
    }
  }).defaultValue("4");

  static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度")
                                     .defaultValue(40)
                                     .minValue(1).maxValue(60).isRequired();

  public ConfigPlcKv5000Protocol() {
  }

  /**
   * A null protocolData yields null without calling getBaseJson; the puts overwrite any base
   * entries under the same keys, so DeviceNo is 1 whatever was stored.
   */
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
    if (protocolData == null) {
      return null;
    }

    Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);
    jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
    jsonData.put("DeviceNo", 1);
    jsonData.put("ClassType", "SIE.SCADA.IO.KV5000.KV5000Config,SIE.SCADA.IO.KV5000.dll");

    return jsonData;
  }
}
