/*
 * Declares the Mitsubishi MC1E protocol model under iiot_config_base_protocol and turns a saved
 * record into driver JSON. getJson gets the base JSON from the record set, replaces StringFormat
 * with its parsed integer, and fixes DeviceNo at 1 along with the MC1E ClassType string.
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
 * 配置、协议、plc Mitsubishi的 MC1E协议模型
 */
@SDK.Model(
    name = "iiot_config_plc_mc1e_protocol",
    parent = "iiot_config_base_protocol",
    type = SDK.Model.ModelType.Data,
    displayName = "plc Mitsubishi的 MC1E 协议模型")
public class ConfigMitsubishiMc1eProtocol extends Model {

  /**
   * Data format, Bin or ASCII under keys "1" and "2"; getJson does not parse this entry, so it
   * stays as the base JSON returned it.
   */
  static Property CodeType = Property.Enum().displayName("数据格式").values(new LinkedHashMap<String, String>() {
    {
      put("1", "Bin");
      put("2", "ASCII");
    }
  }).defaultValue("1").isRequired();

  static Property StringFormat = Property.Enum().displayName("字符串编码").values(new LinkedHashMap<String, String>() {
    {
      put("1", "GB2312");
      put("2", "Unicode");
      put("3", "UTF8");
      put("4", "ASCII");
    }
  }).defaultValue("4").isRequired();

  static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度")
                                     .defaultValue(40)
                                     .minValue(1).maxValue(60).isRequired();

  public ConfigMitsubishiMc1eProtocol() {
  }

  /**
   * A null protocolData yields null without the record-set call; the puts overwrite base entries
   * of the same name, so DeviceNo is always 1.
   */
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
    if (protocolData == null) {
      return null;
    }

    Map<String, Object> jsonData = (Map) rs.call("getBaseJson", protocolData);
    jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
    jsonData.put("DeviceNo", 1);
    jsonData.put("ClassType", "SIE.SCADA.IO.MC1E.MC1EConfig,SIE.SCADA.IO.MC1E.dll");

    return jsonData;
  }
}
