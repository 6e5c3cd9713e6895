/*
 * Helpers that put an RBAC superuser token into a record set's meta context, fetch that token from
 * the rbac_token store behind a two-hour static cache, and shut down a Meta after removing the
 * thread's context handler. setToken gets its token through getRbacTokenSuperuser, which shares
 * the two static cache fields.
 */
package com.lanrilor.iiot.apps.devicescheduler.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * The cached token and the epoch millis when it was fetched. Both stay null until the first
     * successful lookup.
     */
    private static String superUserToken = null;
    private static Long superUserTokenTs = null;

    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        String token = (String) context.get("token");
        // A non-blank token already in the context is kept. A missing or blank one is replaced,
        // with null if the lookup finds nothing.
        if (StringUtils.isNotBlank(token)) return;
        token = getRbacTokenSuperuser();
        context.put("token", token);
    }

    public static String getRbacTokenSuperuser() {
        // reuse the cached superuser token for up to two hours
        if (superUserToken != null && superUserTokenTs != null && System.currentTimeMillis() - superUserTokenTs < 1000 * 60 * 120) {
            return superUserToken;
        }
        // Looks up the record whose id is rbac_token_superuser, asking for all fields.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            Object token = tokenList.get(0).get("token");
            superUserToken = token.toString();
            superUserTokenTs = System.currentTimeMillis();
            return superUserToken;
        }
        // When no record is found, the cache fields are left unchanged.
        return null;
    }

    public static void destroyMeta(Meta meta) {
        if (!Objects.isNull(meta)) {
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }

}
