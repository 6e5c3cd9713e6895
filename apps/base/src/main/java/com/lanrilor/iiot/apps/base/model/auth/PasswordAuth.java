/*
 * Password authentication data model declared with parent iiot_auth_model; its authorization hook
 * grants access on every call.
 */
package com.lanrilor.iiot.apps.base.model.auth;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

/**
 * 密码鉴权
 *
 */
@Model(name = "iiot_password_auth", parent = "iiot_auth_model", displayName = "密码鉴权", type = Model.ModelType.Data)
public class PasswordAuth extends BaseModel<PasswordAuth> {
    /**
     * Neither rs nor params is read, so the result is true for any input, null included.
     */
    public boolean onAuthorize(RecordSet rs, Map<String, String> params) {
        return true;
    }
}
