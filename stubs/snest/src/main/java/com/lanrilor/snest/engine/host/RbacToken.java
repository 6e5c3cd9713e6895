/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.host;

import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

/** Host model rbac_token: tokens as plain records (no sign-in is rebuilt). */
@SDK.Model(name = "rbac_token", displayName = "令牌", type = SDK.Model.ModelType.Buss)
public class RbacToken extends Model {
    static Property token = Property.String().displayName("令牌").isDbIndex();
    static Property user_id = Property.String().displayName("用户").isDbIndex();
    static Property user_ids = Property.String().displayName("用户(关联)").isDbIndex();
}
