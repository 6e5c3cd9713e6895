/*
 * Builds Meta objects under the rbac_user_superuser name, binds them to the current thread through
 * BaseContextHandler, and looks up the superuser token in the rbac_token model. createMeta and
 * createMetaWithTenant bind the new Meta before fetching the token because getRbacTokenSuperuser
 * creates a Meta itself whenever the thread has none. setToken and setMetaIfNull reuse a Meta
 * already bound to the thread. destroyMeta clears the thread context and flushes and closes a Meta
 * when work is done.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具类
 */
public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * 创建meta，包含超级用户信息
     */
    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // 先放入上下文，避免查询token时再次创建meta
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    /**
     * 设置超级用户token
     */
    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        // A non-blank token already in the context is kept, so repeated calls do not query again.
        if (StringUtils.isNotBlank((String) context.get("token"))) {
            LOGGER.debug("setToken return");
            return;
        }
        // The token query runs on the thread's Meta, so one is created if absent, but the token is
        // written into the context of the Meta that belongs to rs.
        if (BaseContextHandler.getMeta() == null) {
            createMeta();
        }
        context.put("token", getRbacTokenSuperuser());
    }

    public static void setMetaIfNull() {
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        createMeta();
    }


    public static Meta createMetaWithTenant(String tenantId, String userId) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }

    /**
     * 查询超级用户的token
     */
    public static String getRbacTokenSuperuser() {
        if (BaseContextHandler.getMeta() == null) {
            createMeta();
        }
        // Queries the rbac_token model on the thread's Meta for the record with id
        // rbac_token_superuser, selecting all fields.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            // Only the first match is used; with no match the method returns null, and createMeta
            // stores that null as the token.
            return tokenList.get(0).get("token").toString();
        }
        return null;
    }

    public static void destroyMeta(Meta meta) {
        if (!Objects.isNull(meta)) {
            // Clears the thread's context before flushing and closing the Meta; a null argument
            // does nothing.
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }
}
