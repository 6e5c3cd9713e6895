/*
 * Decides whether a connecting client may log in by matching its username and password against the
 * account and password stored on the entity record whose id is the client id. onAuthorize rejects
 * at the first missing input, then reads that one record and compares both values exactly.
 */
package com.lanrilor.iiot.apps.access.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mqtt账号密码校验
 */
@SDK.Model(
        name = "iiot_password_auth",
        parent = "iiot_password_auth",
        displayName = "物实体接入-密码鉴权",
        type = SDK.Model.ModelType.Data
)
public class AccessPasswordAuth extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AccessPasswordAuth.class);

    public boolean onAuthorize(RecordSet rs, Map<String, String> params) {
        // The map must hold exactly three entries, so a request with any extra key is rejected
        // even when all three expected keys are present.
        if (params.size() != 3) {
            return false;
        }

        String clientId = params.get("client_id");
        if (StringUtils.isBlank(clientId)) {
            return false;
        }

        String username = params.get("username");
        if (StringUtils.isBlank(username)) {
            return false;
        }

        String password = params.get("password");
        if (StringUtils.isBlank(password)) {
            return false;
        }

        //查询设备的账号、密码
        List<Map<String, Object>> propertyMaps = rs.getMeta().get("iiot_entity_info")
                .browse(clientId)
                .read(Arrays.asList("account", "password"));
        // An empty result means no entity record exists for this client id.
        if (CollectionUtils.isEmpty(propertyMaps)) {
            logger.info("客户端连接【{}，{}，{}】账号密码校验失败，内存中找不到设备信息", clientId, username, "******");
            return false;
        }

        Map<String, Object> propertyMap = propertyMaps.get(0);
        if (MapUtils.isEmpty(propertyMap)) {
            logger.info("客户端连接【{}，{}，{}】账号密码校验失败，内存中该设备的信息为空", clientId, username, "******");
            return false;
        }

        // Both checks are exact, case-sensitive string equality, and a null or non-String stored
        // value never matches.
        boolean result = username.equals(propertyMap.get("account"))
                && password.equals(propertyMap.get("password"));
        if (!result) {
            logger.info("客户端连接【{}，{}，{}】账号密码校验失败", clientId, username, "******");
        }

        return result;
    }
}
