/*
 * Authentication data model declared with parent iiot_auth_model, whose authorization hook accepts
 * every request without checking anything.
 */
package com.lanrilor.iiot.apps.base.model.auth;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

/**
 * 空鉴权: 认证通过
 *
 */
@Model(name = "iiot_empty_auth", parent = "iiot_auth_model", displayName = "空鉴权", type = Model.ModelType.Data)
public class EmptyAuth extends BaseModel<EmptyAuth> {
    /**
     * Ignores rs and params, so null values cause no error, and always returns true.
     */
    public boolean onAuthorize(RecordSet rs, Map<String, String> params) {
        return true;
    }
}
