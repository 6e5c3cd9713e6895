/*
 * Defines data quality codes. Each code carries a number, a lowercase key and a Chinese label. The
 * enum offers lookup by number and two maps between keys and numbers. TDStoreConstant builds its
 * key-to-number map from toStr2IntMap once, at class load.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 数据质量码枚举
 */
public enum QualityEnum {
    // 请保持枚举的编号和定义的编号一致

    Unknown(0x00, "unknow", "未知原因"),
    Good(0x01, "good", "好的"),
    DefaultNoQuality(0x02, "default_no_quality", "默认无质量"),

    BadUnknown(0x03, "bad_unknown", "未知原因但是质量是Bad"),
    BadOverLimit(0x04, "bad_over_limit", "地址超出限制"),
    BadConvert(0x05, "bad_convert", "转换错误"),
    BadCommunicationError(0x06, "bad_communication_error", "通信错误"),
    BadDeviceFailure(0x07, "bad_device_failure", "设备错误"),

    UncertainReason(0x08, "uncertain_reason", "不确定的没有原因"),

    BadWebApiCommunication(0x20, "bad_web_api_communication", "webapi取值异常码"),

    Invalid(98, "invalid", "无效值"),
    HDAInitValue(99, "hda_init_value", "HDA存储初始值");
    ;
  
    private final Integer code;
    private final String key;
    private final String label;

    /**
     * Scans the values one by one and compares them with Integer.equals, so boxed numbers compare
     * by value. A null value or an unlisted code such as 9 returns Unknown, the same result as
     * code 0.
     */
    public static QualityEnum of(Integer value) {
        if (Objects.isNull(value)) {
            return Unknown;
        }
        QualityEnum[] values = QualityEnum.values();
        for (QualityEnum qe : values) {
            if (qe.code.equals(value)) {
                return qe;
            }
        }
        return Unknown;
    }

    public Integer getV1() {
        return code;
    }

    public String getV2() {
        return key;
    }

    public String getL() {
        return label;
    }

    QualityEnum(Integer code, String key, String label) {
        this.code = code;
        this.key = key;
        this.label = label;
    }

    // 以下是一些通用的静态功能函数
    public static Map<String, Integer> toStr2IntMap() {
        // Builds a new HashMap on each call. All keys are distinct, so each constant adds one
        // entry; for example, "good" maps to 1 and "invalid" maps to 98.
        Map<String, Integer> map = new HashMap<>();
        for (QualityEnum value : QualityEnum.values()) {
            map.put(value.getV2(), value.getV1());
        }
        return map;
    }

    /**
     * Inverse of toStr2IntMap. The codes 0 to 8, 0x20, 98 and 99 are all distinct, so no entry
     * overwrites another.
     */
    public static Map<Integer, String> toInt2StrMap() {
        Map<Integer, String> map = new HashMap<>();
        for (QualityEnum value : QualityEnum.values()) {
            map.put(value.getV1(), value.getV2());
        }
        return map;
    }
}
