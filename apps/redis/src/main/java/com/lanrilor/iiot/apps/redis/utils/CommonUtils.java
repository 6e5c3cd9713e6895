package com.lanrilor.iiot.apps.redis.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonUtils {

    /**
     * 检查上下文中的token，如果没有则设置为超级用户的token
     */
    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        context.put("token", getRbacTokenSuperuser(rs.getMeta()));
    }

    /**
     * Binds a superuser Meta to the current thread when it has none.
     */
    public static void setMetaIfNull() {
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        Meta meta = new Meta("rbac_user_superuser", new HashMap());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
    }

    private static String getRbacTokenSuperuser() {
        return getRbacTokenSuperuser(BaseContextHandler.getMeta());
    }

    private static String getRbacTokenSuperuser(Meta meta) {
        List<Map<String, Object>> tokenList = meta.get("rbac_token").search(
                Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            Object token = tokenList.get(0).get("token");
            return token == null ? null : token.toString();
        }
        return null;
    }
}
