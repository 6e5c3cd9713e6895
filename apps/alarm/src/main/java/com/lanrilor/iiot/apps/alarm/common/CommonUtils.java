/*
 * Supplies a superuser token to request contexts so later engine calls can run with it.
 * getRbacTokenSuperuser reads the token from the rbac_token record with id rbac_token_superuser
 * and keeps it in two static fields for up to one day. Both setToken overloads only fill a context
 * whose token is missing or blank. createMeta binds a new Meta to BaseContextHandler before it
 * fetches the token, because the token lookup goes through BaseContextHandler.getMeta().
 */
package com.lanrilor.iiot.apps.alarm.common;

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
     * Cached token that getRbacTokenSuperuser returns while the cache is still fresh.
     */
    private static String superuserToken;
    /**
     * Time of the last successful fetch in epoch milliseconds; 0 means no fetch has succeeded yet.
     */
    private static Long lastTetTokenTime = 0L;

    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        context.put("token", getRbacTokenSuperuser());
    }

    public static void setToken(Meta meta) {
        Map<String, Object> context = meta.getContext();
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        context.put("token", getRbacTokenSuperuser());
    }

    // 获取超级用户的token  存在并且时间小于一天则直接返回
    public static String getRbacTokenSuperuser() {
        Long nowTime = System.currentTimeMillis();
        // 86400000 ms is 24 hours. For example, a token fetched at time T is returned from cache
        // at T+1h, and at T+25h it is read again from rbac_token.
        if (StringUtils.isNotBlank(superuserToken) && lastTetTokenTime != 0L && nowTime - lastTetTokenTime < 86400000L) {
            return superuserToken;
        }
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(
                Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        // When no record is found the method returns null and leaves the cache unchanged, so the
        // next call searches again.
        if (CollectionUtils.isNotEmpty(tokenList)) {
            lastTetTokenTime  = nowTime;
            superuserToken = tokenList.get(0).get("token").toString();
            return tokenList.get(0).get("token").toString();
        }
        return null;
    }

    /**
     * A new Meta is created only when none is bound to the current context; an existing one is
     * kept as it is.
     */
    public static void setMetaIfNull() {
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        createMeta();
    }

    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }
}
