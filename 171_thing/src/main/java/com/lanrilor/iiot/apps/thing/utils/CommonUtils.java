/*
 * Opens engine sessions (Meta) as a fixed superuser account, binds them to BaseContextHandler,
 * looks up model record sets by name, and tears the sessions down again. Callers pair createMeta
 * or createMetaWithTenant with destroyMeta in a finally block, and fetch record sets through
 * getRecordSetByModelName in between. The superuser token is read from the rbac_token model
 * through whatever Meta the context handler currently holds.
 */
package com.lanrilor.iiot.apps.thing.utils;

import com.lanrilor.iiot.apps.thing.common.exception.ThingException;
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
     * Delegates to the Meta overload, using the session the given record set belongs to.
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any failure from the lookup is logged and rethrown as ThingException carrying the model
        // name, so callers only see one exception type here.
        try {
            return meta.get(mName, new String[0]);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new ThingException(message, e);
        }
    }

    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // 设置 token
        meta.getContext().put("token", getRbacTokenSuperuser());
        BaseContextHandler.setMeta(meta);
        return meta;
    }

    public static void setMetaIfNull() {
        // Leaves an already bound Meta untouched, so repeated calls keep the first session and its
        // token.
        if (Objects.nonNull(BaseContextHandler.getMeta())) {
            return;
        }
        // 如果没有 META，建立一个 meta
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // Binding happens before the token lookup because getRbacTokenSuperuser queries through
        // the bound Meta, which at this point is the new one.
        BaseContextHandler.setMeta(meta);
        // 设置 token
        meta.getContext().put("token", getRbacTokenSuperuser());
    }

    /**
     * Same as createMeta, with tenant and user set on the bound meta.
     */
    public static Meta createMetaWithTenant(String tenantId, String userId){
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // Bound first for the same reason as in setMetaIfNull: the token query below runs through
        // the context handler's Meta.
        BaseContextHandler.setMeta(meta);
        // 设置 token
        meta.getContext().put("token", getRbacTokenSuperuser());

        // Tenant and user are set only after the token lookup, so that query runs without them.
        meta.setTenantId(tenantId);
        meta.setUserId(userId);

        return meta;
    }

    /**
     * Searches rbac_token for the row with id rbac_token_superuser and returns its token field as
     * a string, or null when no row matches; a Meta must already be bound in BaseContextHandler.
     */
    public static String getRbacTokenSuperuser() {
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token", new String[0])
                .search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            return tokenList.get(0).get("token").toString();
        }
        return null;
    }

    public static void destroyMeta(Meta meta) {
        if (!Objects.isNull(meta)) {
            // A null meta is ignored; otherwise the context binding is cleared first, then the
            // session's pending work is flushed and the session closed.
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }

}
