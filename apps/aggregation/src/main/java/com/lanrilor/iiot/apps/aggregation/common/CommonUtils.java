/*
 * Creates and removes the thread-bound Meta context as a superuser, and fetches that user's token
 * from the rbac_token model. getRbacTokenSuperuser caches the token in static fields for two
 * hours; a lookup needs a Meta already bound through BaseContextHandler. createMeta and
 * createMetaWithTenant meet that need by binding before they fetch, and destroyMeta removes the
 * binding. Two other helpers wrap model-lookup errors and read one field's value out of a Filter.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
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
     * Static cache shared by all callers; a null token is never stored, so a failed lookup is
     * retried on the next call.
     */
    private static String superUserToken;
    private static Long superUserTokenTs;

    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        // Keeps a non-blank token already present; the cast throws ClassCastException if "token"
        // holds a non-String.
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            return;
        }
        // May store null when no superuser token row exists.
        context.put("token", getRbacTokenSuperuser());
    }

    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any failure is logged and rethrown as AppException carrying the model name.
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new AppException(message, e);
        }

    }

    public static Meta createMeta() {
        String user = "rbac_user_superuser";
        Meta meta = new Meta(user, new HashMap<>());
        // Must bind first: when the cache is empty or expired, getRbacTokenSuperuser reads the
        // bound Meta.
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    public static void setMetaIfNull() {
        // An already bound Meta is kept as is, and its token is not checked or refreshed.
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        createMeta();
    }

    public static Meta createMetaWithTenant(String tenantId, String userId) {
        String user = "rbac_user_superuser";
        Meta meta = new Meta(user, new HashMap<>());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    public static String getRbacTokenSuperuser() {
        // Cache lasts 2 * 3600 * 1000 = 7,200,000 ms: a token stored at time t is reused until t +
        // 7,199,999.
        if (superUserToken != null && superUserTokenTs != null && System.currentTimeMillis() - superUserTokenTs < 2 * 3600 * 1000) {
            return superUserToken;
        }
        // With no Meta bound, this throws NullPointerException; only the first returned row is
        // used.
        List<Map<String, Object>> tokenList =
                BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"),
                        Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            // toString throws if the row's token value is null.
            String token = tokenList.get(0).get("token").toString();
            superUserToken = token;
            superUserTokenTs = System.currentTimeMillis();
            return token;
        }
        return null;
    }

    public static void destroyMeta(Meta meta) {
        // A null meta does nothing; otherwise the thread binding is removed whether or not this
        // meta is the bound one.
        if (!Objects.isNull(meta)) {
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }

    public static String getPropertyIdByFilter(Filter filter, String propertyId) {
        if (filter == null) {
            return null;
        }
        // Only top-level entries that are FilterOp are checked, and others are skipped; the first
        // FilterOp whose field string equals propertyId wins, and a null value there returns null.
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                if (propertyId.equals(field)) {
                    if (value == null) {
                        return null;
                    }
                    return value.toString();
                }
            }
        }
        return null;
    }

}
