/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.host;

import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

/** Host model rbac_role. */
@SDK.Model(name = "rbac_role", displayName = "角色", type = SDK.Model.ModelType.Buss)
public class RbacRole extends Model {
    static Property name = Property.String().displayName("名称");
    static Property tenant_id = Property.String().displayName("租户").isDbIndex();
    static Property is_admin = Property.Boolean().displayName("管理员").defaultValue(false);
}
