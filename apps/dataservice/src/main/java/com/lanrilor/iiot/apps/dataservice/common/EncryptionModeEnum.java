/*
 * Lists the block cipher modes the service recognises, each with its string form, and NULL for no
 * mode or an unrecognised one.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import java.util.Objects;

public enum EncryptionModeEnum {

    ECB("ECB"),
    CBC("CBC"),
    CFB("CFB"),
    OFB("OFB"),
    CTR("CTR"),
    NULL("NULL"),
    ;

    private final String value;

    /**
     * Exact, case-sensitive match on the string form: "CBC" gives CBC, while "cbc", an unknown
     * name or null gives NULL.
     */
    public static EncryptionModeEnum of(String value) {
        if (Objects.isNull(value)) {
            return NULL;
        }
        EncryptionModeEnum[] values = EncryptionModeEnum.values();
        for (EncryptionModeEnum v : values) {
            if (v.value.equals(value)) {
                return v;
            }
        }
        return NULL;
    }

    public String getValue() {
        return this.value;
    }

    EncryptionModeEnum(String value) {
        this.value = value;
    }

}
