/*
 * Authorizes a connecting client by reading its account, password, auth type and old-certificate
 * flag from iiot_entity_info, keyed by client id. When no record is found, it loads one through
 * iiot_thing_entity.lazyInitByGatewayId and reads again, unless the username is "$register", which
 * is checked by an MD5 signature instead. Password auth compares the credentials exactly, while
 * cert auth asks iiot_thing_entity to check the current certificate and then the old one. A static
 * status map shared by all threads rejects other connections for a client while its lazy load
 * runs.
 */
package com.lanrilor.iiot.apps.access.model.ext;

import cn.hutool.crypto.digest.MD5;

import com.lanrilor.iiot.apps.access.common.enums.GatewayLazyStatusEnums;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_password_auth", parent = "iiot_password_auth", displayName = "物实体接入-密码鉴权", type = SDK.Model.ModelType.Data)
public class AccessPasswordAuth extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AccessPasswordAuth.class);
    /**
     * Keyed by client id. It holds INIT while a lazy load runs and FINISHED after it. An entry is
     * removed only when loading throws, so a later connection can retry.
     */
    private static Map<String, String> gatewayIdStatus = new ConcurrentHashMap<>();

    /**
     * A blank client id fails at once. An auth_type other than "password" or "cert" leaves result
     * false, so the method returns false.
     */
    public boolean onAuthorize(RecordSet rs, Map<String, String> args) {
        String clientId = args.get("client_id");
        if (StringUtils.isBlank(clientId)) {
            return false;
        }
        String username = args.get("username");
        String password = args.get("password");
        // An empty list means the client's record is not loaded yet.
        List<Map<String, Object>> propertyMaps = rs.getMeta().get("iiot_entity_info").browse(clientId).read(Arrays.asList("account", "password", "auth_type", "old_cert_file_remain_type"));
        //正在懒加载时直接拒绝
        if (gatewayIdStatus.containsKey(clientId)
                && GatewayLazyStatusEnums.INIT.getStatus().equals(gatewayIdStatus.get(clientId))) {
            logger.info("客户端连接【{}】账号密码校验失败，正在懒加载初始化设备信息", clientId);
            return false;
        }
        //属性数据未加载时此处进行懒加载
        boolean checkAndInitEntities = true;
        // Only a lazy load that succeeds sets the flag below to false, which skips the later
        // checkAndInitEntities call.
        if (CollectionUtils.isEmpty(propertyMaps)) {
            //是否是自动注册
            if ("$register".equals(username)) {
                return autoRegisterAuth(clientId, username, password);
            }
            logger.info("客户端连接【{}】账号密码校验失败，内存中找不到设备信息，即将通过redis重新加载实体信息", clientId);
            // The load runs under a new Meta placed in BaseContextHandler. The finally block
            // closes it and clears the context on every path, including the early returns.
            Meta meta = rs.getMeta().createNewMeta();
            try {
                BaseContextHandler.setMeta(meta);
                //更新状态为正在初始化
                gatewayIdStatus.put(clientId, GatewayLazyStatusEnums.INIT.getStatus());
                //懒加载
                meta.get("iiot_thing_entity").call("lazyInitByGatewayId", clientId);
                //更新状态为初始化完毕
                gatewayIdStatus.put(clientId, GatewayLazyStatusEnums.FINISHED.getStatus());
                // The record is read again through the caller's Meta, not the Meta used for
                // loading.
                propertyMaps = rs.getMeta().get("iiot_entity_info").browse(clientId).read(Arrays.asList("account", "password", "auth_type", "old_cert_file_remain_type"));

                if (CollectionUtils.isEmpty(propertyMaps)) {
                    logger.info("客户端连接【{}】账号密码校验失败，内存中找不到设备信息", clientId);
                    return false;
                }
                checkAndInitEntities = false;
            } catch (Exception e) {
                logger.error("onAuthorize异常：", e);
                gatewayIdStatus.remove(clientId);
                return false;
            } finally {
                if (meta != null) {
                    meta.close();
                }
                BaseContextHandler.remove();
            }
        }
        // Only the first record is used.
        Map<String, Object> propertyMap = propertyMaps.get(0);
        boolean result = false;
        //密码认证
        if ("password".equals(propertyMap.get("auth_type"))) {
            if (StringUtils.isBlank(username)) {
                return false;
            }
            if (StringUtils.isBlank(password)) {
                return false;
            }
            if (MapUtils.isEmpty(propertyMap)) {
                logger.info("客户端连接【{}，{}】账号密码校验失败，内存中该设备的信息为空", clientId, username);
                return false;
            }
            // Both comparisons are exact and case-sensitive. A stored value that is not a String
            // never equals the supplied one.
            result = username.equals(propertyMap.get("account")) && password.equals(propertyMap.get("password"));
            if (!result) {
                logger.info("客户端连接【{}，{}】账号密码校验失败", clientId, username);
            }
        } else if ("cert".equals(propertyMap.get("auth_type"))) { //证书认证
            if (!args.containsKey("cert_file_content")) {
                logger.info("客户端连接【{}】证书校验失败, 没有证书内容", clientId);
                return false;
            }
            //当前证书校验
            result = (Boolean) rs.getMeta().get("iiot_thing_entity").call("checkCertValidCurr", clientId, args.get("cert_file_content"));
            // The old certificate is invalidated only after the current one passes and
            // old_cert_file_remain_type is "1".
            if (result && "1".equals(propertyMap.get("old_cert_file_remain_type"))) {
                //客户端已上线，使老证书失效
                rs.getMeta().get("iiot_thing_entity").call("invalidOldCertAfterConnect", clientId);
            }
            // The old certificate is checked only when the current one fails.
            if (!result) {
                //老证书校验
                result = (Boolean) rs.getMeta().get("iiot_thing_entity").call("checkCertValidOld", clientId, args.get("cert_file_content"));
            }
        }
        // This runs whether authorization passed or failed. Exceptions are only logged, so they
        // never change the returned result.
        if (checkAndInitEntities) {
            Meta meta = rs.getMeta().createNewMeta();
            try {
                BaseContextHandler.setMeta(meta);
                meta.get("iiot_thing_entity").call("checkAndInitEntities", clientId);
            } catch (Exception e) {
                logger.error("onAuthorize-->checkAndInitEntities异常：", e);
            } finally {
                if (meta != null) {
                    meta.close();
                }
                BaseContextHandler.remove();
            }
        }
        return result;
    }

    private Boolean autoRegisterAuth(String clientId, String username, String password) {
        // String.split drops trailing empty strings, so "a&b&c&" yields 3 tokens and is rejected.
        List<String> tokenList = Arrays.asList(clientId.split("&"));
        //校验clientId格式
        if (tokenList.size() != 4 && tokenList.size() != 6) {
            logger.error("参数【{}】格式不正确，参数值: {}", "clientId", clientId);
            return false;
        }
        //随机串
        String random = tokenList.size() == 4 ? tokenList.get(3) : tokenList.get(5);
        //签名
        String signature = MD5.create().digestHex(clientId + username + random);
        if (!signature.equals(password)) {
            logger.error("参数【{}】不正确", "password");
            return false;
        }
        return true;
    }
}
