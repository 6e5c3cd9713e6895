/*
 * Builds and releases short-lived superuser Meta containers and looks up model record sets in
 * them. A Meta is registered with BaseContextHandler, and the superuser token read from the
 * rbac_token model is stored in its context. destroyMeta undoes that registration. Callers pair
 * each create call with destroyMeta in a finally block.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.iiot.apps.edgeproject.common.exception.EdgeProjectException;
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
     * Looks up the model in the same Meta container that the given record set belongs to.
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return CommonUtils.getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 根据模型获取recordSet
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        // Any failure from meta.get is logged and rethrown as EdgeProjectException, with a message
        // naming the missing model.
        try {
            return meta.get(mName);
        } catch (Exception e) {
            String message = String.format("获取模型【%s】失败，请检查模型是否存在", mName);
            LOGGER.error(message, e);
            throw new EdgeProjectException(message, e);
        }
    }

    /**
     * 创建单独meta
     */
    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        meta.getContext().put("token", getRbacTokenSuperuser());
        BaseContextHandler.setMeta(meta);
        return meta;
    }

    /**
     * 创建单独meta并赋值租户变量
     */
    public static Meta createMetaWithTenant(String tenantId, String userId) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // The Meta is registered before the token lookup so that getRbacTokenSuperuser, which
        // reads through BaseContextHandler.getMeta(), queries this new container.
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        meta.setTenantId(tenantId);
        meta.setUserId(userId);
        return meta;
    }


    public static String getRbacTokenSuperuser() {
        // Searches rbac_token for the single row whose id is rbac_token_superuser and requests
        // every column with "*".
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta().get("rbac_token")
                .search(Filter.equal("id", "rbac_token_superuser"),
                        Collections.singletonList("*"), 0, 0, "");
        // Returns the first matching row's token and returns null when no row matches.
        if (CollectionUtils.isNotEmpty(tokenList)) {
            return tokenList.get(0).get("token").toString();
        }
        return null;
    }


    //释放实体对象meta
    public static void destroyMeta(Meta meta) {
        // A null meta is ignored, so a finally block can call this even when the create call threw
        // before assignment.
        if (!Objects.isNull(meta)) {
            // Clears the handler's registration first, then flushes pending changes and closes the
            // container.
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }
}
