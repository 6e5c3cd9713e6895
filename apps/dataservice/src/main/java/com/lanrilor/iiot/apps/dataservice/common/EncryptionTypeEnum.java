/*
 * Names the cipher types the service recognises, only SM4, plus NULL for none or an unrecognised
 * value.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import java.util.Objects;

public enum EncryptionTypeEnum {

    SM4("SM4"),
    NULL("NULL"),
    ;

    private final String value;

    /**
     * Null or any string other than exactly "SM4" maps to NULL; the match is case-sensitive.
     */
    public static EncryptionTypeEnum of(String value) {
        if (Objects.isNull(value)) {
            return NULL;
        }
        EncryptionTypeEnum[] values = EncryptionTypeEnum.values();
        for (EncryptionTypeEnum v : values) {
            if (v.value.equals(value)) {
                return v;
            }
        }
        return NULL;
    }

    public String getValue() {
        return this.value;
    }

    EncryptionTypeEnum(String value) {
        this.value = value;
    }

}
