/*
 * Defines the quality codes attached to property data, each pairing a numeric code with a string
 * key and a Chinese label. Lookup goes from code to constant through of, and the two map builders
 * convert between keys and codes in either direction. All twelve codes and all twelve keys are
 * distinct.
 */
package com.lanrilor.iiot.apps.store.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 属性数据质量位编号
 **/
public enum QualityEnum {
    /***未知原因*/
    Unknown(0, "unknow", "未知原因"),
    /***好的*/
    Good(1, "good", "好的"),
    /***默认无质量*/
    DefaultNoQuality(2, "default_no_quality", "默认无质量"),
    /***未知原因但是质量是Bad*/
    BadUnknown(3, "bad_unknown", "未知原因但是质量是Bad"),
    /***地址超出限制*/
    BadOverLimit(4, "bad_over_limit", "地址超出限制"),
    /***转换错误*/
    BadConvert(5, "bad_convert", "转换错误"),
    /***通信错误*/
    BadCommunicationError(6, "bad_communication_error", "通信错误"),
    /***设备错误*/
    BadDeviceFailure(7, "bad_device_failure", "设备错误"),
    /***不确定的没有原因*/
    UncertainReason(8, "uncertain_reason", "不确定的没有原因"),
    /***webapi取值异常码*/
    BadWebApiCommunication(32, "bad_web_api_communication", "webapi取值异常码"),

    /***无效值*/
    Invalid(98, "invalid", "无效值"),
    /***HDA存储初始值*/
    HDAInitValue(99, "hda_init_value", "HDA存储初始值");


    /**
     * Compares codes by value with equals and falls back to Unknown both for null and for any
     * unmatched code. For example, 32 returns BadWebApiCommunication, while 9 returns Unknown.
     */
    public static QualityEnum of(Integer value) {
        if (Objects.isNull(value)) {
            return Unknown;
        }
        for (QualityEnum qe : QualityEnum.values()) {
            if (qe.code.equals(value)) {
                return qe;
            }
        }
        return Unknown;
    }


    private QualityEnum(Integer code, String key, String label) {
        this.code = code;
        this.key = key;
        this.label = label;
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

    /**
     * These fields are exposed only through getV1, getV2 and getL.
     */
    private final Integer code;
    private final String key;
    private final String label;

    /**
     * Builds a new map on each call, with one entry per constant. For example, "bad_convert" maps
     * to 5.
     */
    public static Map<String, Integer> toStr2IntMap() {
        Map<String, Integer> map = new HashMap<>();
        for (QualityEnum value : values()) {
            map.put(value.getV2(), value.getV1());
        }
        return map;
    }

    /**
     * The inverse of toStr2IntMap, so 99 maps to "hda_init_value". Because the codes are distinct,
     * no entry is overwritten.
     */
    public static Map<Integer, String> toInt2StrMap() {
        Map<Integer, String> map = new HashMap<>();
        for (QualityEnum value : values()) {
            map.put(value.getV1(), value.getV2());
        }
        return map;
    }

}
