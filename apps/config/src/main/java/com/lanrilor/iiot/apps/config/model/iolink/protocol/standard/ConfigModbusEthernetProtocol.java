/*
 * Declares the Modbus Ethernet data model, a child of the base protocol model, and converts a
 * record into JSON. Its enum properties store string codes for string encoding, framing, CRC order
 * and byte-swap orders, alongside an integer device address. getJson first asks the record set for
 * the base JSON. It then rewrites each enum field and DeviceNo through NumberUtils.parseInteger,
 * so the output holds those results in place of the stored codes. MaxPackageLength passes through
 * as the base JSON gives it.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Description 协议抽象：Modbus协议
 */
@SDK.Model(name = "iiot_config_modbus_ethernet_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "Modbus 协议模型")
public class ConfigModbusEthernetProtocol extends Model {

    /**
     * 设备节点
     */
    static Property DeviceNo = Property.Integer().displayName("设备地址").tooltips("请输入设备地址").defaultValue(1).minValue(0).maxValue(255).isRequired();
    /**
     * 字符串编码
     */
    static Property StringFormat = Property.Enum().displayName("字符串编码").tooltips("请选择字符串编码").defaultValue("2").values(new LinkedHashMap<String, String>() {{
        // Keys are the stored codes and values are the labels. The LinkedHashMap keeps this
        // insertion order for the option list, and the default "2" selects Unicode.
        put("1", "GB2312");
        put("2", "Unicode");
        put("3", "UTF8");
        put("4", "ASCII");
    }}).isRequired();
    /**
     * 设备协议
     */
    static Property ProtocolFormat = Property.Enum().displayName("协议类型").tooltips("请选择协议类型").values(new LinkedHashMap<String, String>() {{
        // The default "3" selects TCP here, while the serial model defaults to "1", RTU.
        put("1", "RTU");
        put("2", "ASCII");
        put("3", "TCP");
    }}).defaultValue("3").isRequired();
    /**
     * 最大包长度
     */
    static Property MaxPackageLength = Property.Integer().displayName("最大包长度").tooltips("请输入最大包长度").defaultValue(60).minValue(1).maxValue(120).isRequired();
    /**
     * CRC顺序
     */
    static Property CRCFormat = Property.Enum().displayName("CRC顺序").tooltips("请选择CRC顺序").values(new LinkedHashMap<String, String>() {{
        put("1", "LH");
        put("2", "HL");
    }}).defaultValue("1").isRequired();
    /**
     * Word顺序
     */
    static Property Int16Swap = Property.Enum().displayName("Word顺序").tooltips("请选择Word顺序").values(new LinkedHashMap<String, String>() {{
        put("1", "SWAP12");
        put("2", "SWAP21");
    }}).defaultValue("2").isRequired();
    /**
     * Float顺序
     */
    static Property Real32Swap = Property.Enum().displayName("Float顺序").tooltips("请选择Float顺序").values(new LinkedHashMap<String, String>() {{
        // The default "4" selects SWAP3412. Int32Swap below shares these four codes but defaults
        // to "2", SWAP2143.
        put("1", "SWAP1234");
        put("2", "SWAP2143");
        put("3", "SWAP4321");
        put("4", "SWAP3412");
    }}).defaultValue("4").isRequired();
    /**
     * Double顺序
     */
    static Property Real64Swap = Property.Enum().displayName("Double顺序").tooltips("请选择Double顺序").values(new LinkedHashMap<String, String>() {{
        // Eight codes cover the eight-byte orders. The default "7" selects SWAP78563412, the same
        // table and default as Int64Swap.
        put("1", "SWAP12345678");
        put("2", "SWAP56781234");
        put("3", "SWAP21436587");
        put("4", "SWAP65872143");
        put("5", "SWAP87654321");
        put("6", "SWAP43218765");
        put("7", "SWAP78563412");
        put("8", "SWAP34127856");
    }}).defaultValue("7").isRequired();
    /**
     * String顺序
     */
    static Property StringSwap = Property.Enum().displayName("String顺序").tooltips("请选择String顺序").values(new LinkedHashMap<String, String>() {{
        put("1", "SWAP12");
        put("2", "SWAP21");
    }}).defaultValue("2").isRequired();
    /**
     * Int顺序
     */
    static Property Int32Swap = Property.Enum().displayName("Int顺序").tooltips("请选择Int顺序").values(new LinkedHashMap<String, String>() {{
        put("1", "SWAP1234");
        put("2", "SWAP2143");
        put("3", "SWAP4321");
        put("4", "SWAP3412");
    }}).defaultValue("2").isRequired();
    /**
     * Long顺序
     */
    static Property Int64Swap = Property.Enum().displayName("Long顺序").tooltips("请选择Long顺序").values(new LinkedHashMap<String, String>() {{
        put("1", "SWAP12345678");
        put("2", "SWAP56781234");
        put("3", "SWAP21436587");
        put("4", "SWAP65872143");
        put("5", "SWAP87654321");
        put("6", "SWAP43218765");
        put("7", "SWAP78563412");
        put("8", "SWAP34127856");
    }}).defaultValue("7").isRequired();


    /**
     * As in the serial model, StringFormat is converted to an integer along with the other enum
     * fields.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        // With no protocol data there is nothing to convert, so null is returned before rs is
        // touched.
        if (protocolData == null) {
            return null;
        }

        // getBaseJson is invoked on the record set with the protocol data. Its result is cast
        // without a check and edited in place, so it must be a non-null map or the puts below
        // throw.
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // Each key is overwritten with NumberUtils.parseInteger of its own current value. For the
        // default ProtocolFormat, the input is the code "3", TCP.
        jsonData.put("ProtocolFormat", NumberUtils.parseInteger(jsonData.get("ProtocolFormat")));
        jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
        jsonData.put("CRCFormat", NumberUtils.parseInteger(jsonData.get("CRCFormat")));
        jsonData.put("Int16Swap", NumberUtils.parseInteger(jsonData.get("Int16Swap")));
        jsonData.put("Real32Swap", NumberUtils.parseInteger(jsonData.get("Real32Swap")));
        jsonData.put("Real64Swap", NumberUtils.parseInteger(jsonData.get("Real64Swap")));
        jsonData.put("StringSwap", NumberUtils.parseInteger(jsonData.get("StringSwap")));
        jsonData.put("Int32Swap", NumberUtils.parseInteger(jsonData.get("Int32Swap")));
        jsonData.put("Int64Swap", NumberUtils.parseInteger(jsonData.get("Int64Swap")));
        // DeviceNo is an integer property but goes through the same parseInteger call as the enum
        // codes. MaxPackageLength is the one numeric field left as the base JSON gives it.
        jsonData.put("DeviceNo", NumberUtils.parseInteger(jsonData.get("DeviceNo")));
        return jsonData;
    }
}
