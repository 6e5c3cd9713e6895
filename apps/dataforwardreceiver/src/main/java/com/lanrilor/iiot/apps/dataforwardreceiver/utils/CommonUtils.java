/*
 * Puts a superuser token into a record set's metadata context when none is present, reading it
 * from the first row of the rbac_token model whose id is rbac_token_superuser.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.utils;

import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);


    /**
     * Mutates the shared context map of the given record set's metadata.
     */
    public static void setToken(RecordSet rs) {
        Map<String, Object> context = rs.getMeta().getContext();
        // A non-blank token already in the context is kept; a value there that is not a String
        // fails this cast.
        if (StringUtils.isNotBlank((String)context.get("token"))) {
            return;
        }

        // 获取超级权限的token
        String rbacToken = getRbacTokenSuperuser();
        // 将token封装到rs元数据的context中
        context.put("token", rbacToken);
    }

    /**
     * 获取超级权限的token
     *
     * @return 超级权限token，未找到时返回null
     */
    public static String getRbacTokenSuperuser() {
        // 获取rbac_token模型
        RecordSet rs = BaseContextHandler.getMeta().get("rbac_token");
        // Looks the token up through the metadata of the current BaseContextHandler context, not
        // through the record set passed to setToken.
        List<Map<String, Object>> tokenList = rs.search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            // Only the first matching row is used.
            return tokenList.get(0).get("token").toString();
        }
        // With no matching row, setToken stores this null as the token.
        return null;
    }
}
