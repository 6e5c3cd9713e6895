/*
 * Builds and tears down the engine's thread-bound Meta context and caches the superuser token it
 * stores in that context. createMeta and createMetaWithTenant bind a new Meta before fetching the
 * token, because getRbacTokenSuperuser searches rbac_token through whichever Meta is currently
 * bound. destroyMeta unbinds, flushes and closes a Meta. The token and its fetch time are static,
 * so every caller shares one cached token. Model lookup failures are logged and rethrown as
 * EdgeDriverException carrying the model name.
 */
package com.lanrilor.iiot.apps.edgedrive.utils;

import com.lanrilor.iiot.apps.edgedrive.common.exception.EdgeDriverException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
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
     * Cached token and the millisecond time it was read; both start null, forcing a lookup on
     * first use.
     */
    private static String superUserToken = null;

    private static Long superUserTokenTs = null;

    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        Meta meta = rs.getMeta();
        return getRecordSetByModelName(meta, mName);
    }


    /**
     * Any exception from meta.get is logged and wrapped, so callers receive only
     * EdgeDriverException.
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new EdgeDriverException(message, e);
        }
    }

    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        // Bound first, since fetching the token reads rbac_token through the current meta.
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    /**
     * 当前上下文没有meta时创建meta
     */
    public static void setMetaIfNull() {
        // An existing Meta is kept as is, so this never replaces a tenant-specific context.
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        createMeta();
    }

    public static Meta createMetaWithTenant(String tenantId, String userId) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        // The token is fetched before tenant and user are set, so its lookup runs without those
        // ids on the Meta.
        meta.getContext().put("token", getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    public static String getRbacTokenSuperuser() {
        // 缓存的token两小时后重新查询
        if (superUserToken == null || superUserTokenTs == null || System.currentTimeMillis() - superUserTokenTs >= 1000 * 60 * 60 * 2) {
            List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
            if (CollectionUtils.isNotEmpty(tokenList)) {
                superUserToken = tokenList.get(0).get("token").toString();
                superUserTokenTs = System.currentTimeMillis();
            } else {
                // When no row exists, null is returned and the cached fields stay unchanged, so an
                // expired token is not reused.
                return null;
            }
        }

        return superUserToken;
    }

    /**
     * 销毁
     *
     * @param metaSnest
     */
    public static void destroyMeta(Meta metaSnest) {
        // A null Meta is ignored; otherwise it is unbound from the context before it is flushed
        // and closed.
        if (!Objects.isNull(metaSnest)) {
            BaseContextHandler.remove();
            metaSnest.flush();
            metaSnest.close();
        }
    }

    /**
     * 通过Filters获取property对应的值
     *
     * @param filter     过滤条件
     * @param propertyId 目标属性ID
     * @return java.lang.String
     */
    public static String getPropertyIdByFilter(Filter filter, String propertyId) {
        if (filter == null) {
            return null;
        }
        // Only direct FilterOp entries are examined; other elements are skipped, and the first
        // matching field wins.
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                if (propertyId.equals(field)) {
                    // A matching field with a null value returns null just like a missing field.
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
