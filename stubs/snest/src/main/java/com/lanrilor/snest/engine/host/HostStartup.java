/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.host;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** At start: the superuser and its token exist (ids rbac_user_superuser, rbac_token_superuser). */
@SDK.Model(name = "snest_host_startup", displayName = "宿主启动", type = SDK.Model.ModelType.Data)
public class HostStartup extends Model {
    /** The stand-in's one tenant: the superuser's, which every call (every Meta) carries. */
    public static final String TENANT = "rbac_tenant_superuser";

    public void startUp(RecordSet rs) {
        RecordSet users = rs.getMeta().get("rbac_user");
        if (users.count(Filter.equal("id", "rbac_user_superuser")) == 0) {
            Map<String, Object> u = new HashMap<>();
            u.put("id", "rbac_user_superuser");
            u.put("login", "admin");
            u.put("name", "admin");
            u.put("tenant_id", TENANT);
            users.create(u);
        } else if (users.browse("rbac_user_superuser").get("tenant_id") == null) {
            users.browse("rbac_user_superuser").update(java.util.Collections.singletonMap("tenant_id", TENANT));
        }
        RecordSet tokens = rs.getMeta().get("rbac_token");
        if (tokens.count(Filter.equal("id", "rbac_token_superuser")) == 0) {
            Map<String, Object> t = new HashMap<>();
            t.put("id", "rbac_token_superuser");
            t.put("token", UUID.randomUUID().toString().replace("-", ""));
            t.put("user_id", "rbac_user_superuser");
            tokens.create(t);
        }
    }
}
