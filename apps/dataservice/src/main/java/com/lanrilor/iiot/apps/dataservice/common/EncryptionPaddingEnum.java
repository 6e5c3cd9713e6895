/*
 * Lists the padding schemes the service recognises, each with its string form, and NULL for none
 * or an unrecognised one.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import java.util.Objects;

public enum EncryptionPaddingEnum {

    ZERO_PADDING("ZeroPadding"),
    ISO_10126_PADDING("ISO10126Padding"),
    PKCS_5_PADDING("PKCS5Padding"),
    NULL("NULL"),
    ;

    private final String value;

    /**
     * Matching is on the string form, not the constant name: "PKCS5Padding" gives PKCS_5_PADDING,
     * but "PKCS_5_PADDING", any unknown text or null gives NULL.
     */
    public static EncryptionPaddingEnum of(String value) {
        if (Objects.isNull(value)) {
            return NULL;
        }
        EncryptionPaddingEnum[] values = EncryptionPaddingEnum.values();
        for (EncryptionPaddingEnum v : values) {
            if (v.value.equals(value)) {
                return v;
            }
        }
        return NULL;
    }

    public String getValue() {
        return this.value;
    }

    EncryptionPaddingEnum(String value) {
        this.value = value;
    }

}
