package com.lanrilor.iiot.apps.net.model.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class CommonUtils {

    /**
     * 当前线程没有meta时，以超级用户建立一个meta
     */
    public static void setMetaIfNull() {
        if (BaseContextHandler.getMeta() != null) {
            return;
        }
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        // 超级用户的token
        List<Map<String, Object>> tokenList = meta.get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"),
                Collections.singletonList("*"), 0, 0, "");
        if (CollectionUtils.isNotEmpty(tokenList)) {
            meta.getContext().put("token", tokenList.get(0).get("token").toString());
        }
        BaseContextHandler.setMeta(meta);
    }
}
