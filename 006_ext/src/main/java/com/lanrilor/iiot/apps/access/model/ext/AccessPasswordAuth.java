/*
 * Decides whether a connecting client may proceed by checking its supplied credentials against the
 * stored record for its client id. onAuthorize reads the account, password, auth type and
 * old-certificate setting for that record. It then either compares the supplied username and
 * password, or hands certificate checks to the thing-entity model, trying the current certificate
 * before the old one. Missing input, an unknown record or an auth type other than "password" or
 * "cert" gives false.
 */
package com.lanrilor.iiot.apps.access.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_password_auth",
        parent = "iiot_password_auth",
        displayName = "物实体接入-密码鉴权",
        type = SDK.Model.ModelType.Data)
public class AccessPasswordAuth extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AccessPasswordAuth.class);
    public boolean onAuthorize(RecordSet rs, Map<String, String> params) {
        String clientId = params.get("client_id");
        if (StringUtils.isBlank(clientId)) {
            return false;
        }
        // Only the first returned record is used.
        List<Map<String, Object>> propertyMaps = rs.getMeta().get("iiot_entity_info").browse(clientId).read(Arrays.asList("account", "password","auth_type","old_cert_file_remain_type"));
        if (CollectionUtils.isEmpty(propertyMaps)) {
            logger.info("客户端连接【{}，{}】账号密码校验失败，内存中找不到设备信息", clientId);
            return false;
        }
        Map<String, Object> propertyMap = propertyMaps.get(0);
        boolean result = false;
        if("password".equals(propertyMap.get("auth_type"))){
            String username = params.get("username");
            if (StringUtils.isBlank(username)) {
                return false;
            }
            String password = params.get("password");
            if (StringUtils.isBlank(password)) {
                return false;
            }
            if (MapUtils.isEmpty(propertyMap)) {
                logger.info("客户端连接【{}，{}，{}】账号密码校验失败，内存中该设备的信息为空", clientId, username, "******");
                return false;
            }
            // The username must match exactly; the password goes through passwordMatches, so both
            // must hold for result to be true.
            result = username.equals(propertyMap.get("account")) && passwordMatches(password, propertyMap.get("password"));
            if (!result) {
                logger.info("客户端连接【{}，{}，{}】账号密码校验失败", clientId, username, "******");
            }
        }else if("cert".equals(propertyMap.get("auth_type"))){
            if(params.containsKey("cert_file_content")){
                // A valid current certificate, together with old_cert_file_remain_type "1", makes
                // the old certificate invalid after connect. If the current certificate fails, the
                // old one is tried instead, so either certificate can be accepted.
                result = (Boolean)rs.getMeta().get("iiot_thing_entity").call("checkCertValidCurr", clientId,params.get("cert_file_content"));
                if(result&&"1".equals(propertyMap.get("old_cert_file_remain_type"))){
                    rs.getMeta().get("iiot_thing_entity").call("invalidOldCertAfterConnect",clientId);
                }
                if(!result) {
                    result = (Boolean) rs.getMeta().get("iiot_thing_entity").call("checkCertValidOld", clientId, params.get("cert_file_content"));
                }
            } else{
                logger.info("客户端连接【{}，{}，{}】证书校验失败, 没有证书内容", clientId);
            }
        }

        return result;
    }

    /**
     * MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first mismatch. A
     * stored value that is not a String, including null, never matches.
     */
    private static boolean passwordMatches(String supplied, Object stored) {
        if (!(stored instanceof String)) {
            return false;
        }
        return MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8),
                ((String) stored).getBytes(StandardCharsets.UTF_8));
    }
}
