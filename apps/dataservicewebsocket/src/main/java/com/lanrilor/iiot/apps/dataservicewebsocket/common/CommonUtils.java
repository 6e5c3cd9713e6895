/*
 * Builds a superuser request context and supplies its RBAC token, keeping the token in static
 * fields for two hours. createMeta registers a new Meta with BaseContextHandler and stores the
 * token in that Meta's context. destroyMeta closes the Meta and removes it, so each createMeta
 * should be paired with a destroyMeta.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);
    /**
     * Cached token and the millisecond time it was read. Both are null until the first successful
     * lookup.
     */
    private static String superUserToken;
    private static Long superUserTokenTs;

    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        // The Meta is bound before the token is read, so the lookup runs against it.
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    /**
     * A null Meta is ignored. Otherwise the Meta is closed before it is removed from
     * BaseContextHandler.
     */
    public static void destroyMeta(Meta meta) {
        if (!Objects.isNull(meta)) {
            meta.close();
            BaseContextHandler.remove();
        }
    }

    /**
     * Returns the cached token while it is less than 2 hours old (2*60*60*1000 = 7,200,000 ms).
     * Otherwise it searches the rbac_token record set of the Meta held by BaseContextHandler for
     * the id rbac_token_superuser, so a Meta must already be registered. A hit refreshes both
     * cache fields. No rows returns null and leaves the old fields as they were.
     */
    public static String getRbacTokenSuperuser() {
        if (superUserToken != null && superUserTokenTs != null) {
            if(System.currentTimeMillis() - superUserTokenTs < 2 * 60 * 60 * 1000) {
                return superUserToken;
            }
        }
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0,0,"");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            String token = tokenList.get(0).get("token").toString();
            superUserToken = token;
            superUserTokenTs = System.currentTimeMillis();
            return token;
        }
        return null;
    }
}
