/*
 * Base data model for generic authentication, registered as iiot_auth_model; its authorization
 * hook denies by default.
 */
package com.lanrilor.iiot.apps.base.model.auth;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

/**
 * 通用鉴权
 *
 */
@Model(name = "iiot_auth_model", displayName = "通用鉴权", description = "对权限的认证，可以是不鉴权、账号密码鉴权、token鉴权、证书鉴权等，" +
        "需要注意的是，这里可以调用权限系统，但与权限系统无直接关系", type = Model.ModelType.Data)
public class Auth extends BaseModel<Auth> {

    /**
     * Neither argument is read, so every call returns false, even with null inputs.
     */
    public boolean onAuthorize(RecordSet rs, Map<String, String> params) {
        return false;
    }

}
