/*
 * Gives request contexts a superuser token. setToken fills a context's "token" entry only when it
 * is blank. getRbacTokenSuperuser reads the token from the "rbac_token" store and keeps it in
 * static fields for reuse. createMeta and setMetaIfNull register a new superuser Meta with
 * BaseContextHandler when none is set, which getRbacTokenSuperuser needs for its lookup.
 */
package com.lanrilor.iiot.apps.program.common;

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
     * Cached token, shared by every caller in the JVM; only a successful lookup replaces it.
     */
    private static String superuserToken;

    /**
     * Time in milliseconds of the last successful lookup; 0 means nothing was fetched yet, which
     * forces a lookup.
     */
    private static Long lastTetTokenTime=0L;

    /**
     * A non-blank token already in the context is kept; the new value may be null if the lookup
     * finds no row.
     */
    public static void setToken(RecordSet rs){
        Map<String, Object> context = rs.getMeta().getContext();
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        context.put("token", getRbacTokenSuperuser());
    }

    public static void setToken(Meta meta){
        Map<String, Object> context = meta.getContext();
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        context.put("token", getRbacTokenSuperuser());
    }

    public static String getRbacTokenSuperuser() {
        Long nowTime = System.currentTimeMillis();
        // cached token is reused for one day
        if (StringUtils.isNotBlank(superuserToken) && lastTetTokenTime != 0 && (nowTime-lastTetTokenTime)<24 * 3600 * 1000){
            return superuserToken;
        }
        // Cache miss: looks up the record with id "rbac_token_superuser", asking for all fields,
        // and uses the first row. Example: fetched at time T, a call at T+23h returns the cache,
        // while one at T+24h searches again.
        List<Map<String,Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").
                search(Filter.equal("id","rbac_token_superuser"), Collections.singletonList("*"),0,0,"");
        if (CollectionUtils.isNotEmpty(tokenList)){
            lastTetTokenTime = nowTime;
            superuserToken = tokenList.get(0).get("token").toString();
            return tokenList.get(0).get("token").toString();
        }
        // With no matching row, the cache fields keep their old values and the caller gets null.
        return null;
    }

    public static void setMetaIfNull(){
        if (BaseContextHandler.getMeta()!=null){
            return;
        }
        CommonUtils.createMeta();
    }

    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser",new HashMap());
        // The meta is registered before the token lookup because getRbacTokenSuperuser searches
        // through BaseContextHandler.getMeta().
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", CommonUtils.getRbacTokenSuperuser());
        return meta;
    }

}
