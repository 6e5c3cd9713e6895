/*
 * Decides whether a connecting client may connect, using the client_id, username, password and
 * optional cert_file_content entries of params. onAuthorize reads the entity record whose id is
 * the client id from iiot_entity_info. If no record exists and the username is "$register",
 * autoRegisterAuth checks a signature built from the client id. Otherwise the record's auth_type
 * picks one of two checks. "password" compares the stored account and password. "cert" delegates
 * to iiot_thing_entity, first with the current certificate and then with the old one.
 */
package com.lanrilor.iiot.apps.access.model.ext;

import cn.hutool.crypto.digest.MD5;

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

@SDK.Model(name = "iiot_password_auth", parent = "iiot_password_auth", displayName = "物实体接入-密码鉴权", type = SDK.Model.ModelType.Data)
public class AccessPasswordAuth extends Model {
	private static final Logger logger = LoggerFactory.getLogger(AccessPasswordAuth.class);

	/**
	 * Returns false for a blank client id, an unknown device that is not registering, or an
	 * auth_type other than "password" or "cert", since result starts false.
	 */
	public boolean onAuthorize(RecordSet rs, Map<String, String> params) {
		String clientId = params.get("client_id");
		if (StringUtils.isBlank(clientId)) {
			return false;
		}
		String username = params.get("username");
		String password = params.get("password");
		// The client id is used directly as the record id; only the first returned record is
		// consulted.
		List<Map<String, Object>> propertyMaps = rs.getMeta().get("iiot_entity_info").browse(new String[] { clientId })
				.read(Arrays.asList("account", "password", "auth_type", "old_cert_file_remain_type"));
		if (CollectionUtils.isEmpty(propertyMaps)) {
			if ("$register".equals(username)) {
				return autoRegisterAuth(clientId, username, password);
			} else {
				logger.info("客户端连接【{}，{}】账号密码校验失败，内存中找不到设备信息", clientId);
				return false;
			}
		}
		Map<String, Object> propertyMap = propertyMaps.get(0);
		boolean result = false;
		if ("password".equals(propertyMap.get("auth_type"))) {
			if (StringUtils.isBlank(username)) {
				return false;
			}
			if (StringUtils.isBlank(password)) {
				return false;
			}
			if (MapUtils.isEmpty(propertyMap)) {
				logger.info("客户端连接【{}，{}，{}】账号密码校验失败，内存中该设备的信息为空", clientId, username, "******");
				return false;
			}
			// Both values must match the stored ones exactly, with plain case-sensitive string
			// equality.
			result = username.equals(propertyMap.get("account")) && password.equals(propertyMap.get("password"));
			if (!result) {
				logger.info("客户端连接【{}，{}，{}】账号密码校验失败", clientId, username, "******");
			}
		} else if ("cert".equals(propertyMap.get("auth_type"))) {
			// Only the presence of the key is required here; its content is judged by the
			// checkCertValid calls.
			if (!params.containsKey("cert_file_content")) {
				logger.info("客户端连接【{}，{}，{}】证书校验失败, 没有证书内容", clientId);
				return false;
			}
			// 检查当前证书是否有效
			result = (Boolean) rs.getMeta().get("iiot_thing_entity").call("checkCertValidCurr", clientId, params.get("cert_file_content"));
			if(result && "1".equals(propertyMap.get("old_cert_file_remain_type"))) {
				// 连接成功后使旧证书失效
				rs.getMeta().get("iiot_thing_entity").call("invalidOldCertAfterConnect", clientId);
			}
			// If the current certificate fails, the old-certificate check decides the result on
			// its own.
			if (!result) {
				result = (Boolean) rs.getMeta().get("iiot_thing_entity").call("checkCertValidOld", clientId, params.get("cert_file_content"));
			}
		}
		return result;
	}

	/**
	 * The client id must split on "&" into 4 or 6 tokens, and its last token serves as the random
	 * part; for example "a&b&c&r1" gives random "r1".
	 */
	private Boolean autoRegisterAuth(String clientId, String username, String password) {
		List<String> tokenList = Arrays.asList(clientId.split("&"));
		if (tokenList.size() != 4 && tokenList.size() != 6) {
			logger.error("参数【clientId】格式不正确，参数值: {}", clientId);
			return false;
		}
		String random = tokenList.size() == 4 ? tokenList.get(3) : tokenList.get(5);
		// The password must equal the hex MD5 of client id, username and random concatenated, e.g.
		// MD5 of "a&b&c&r1" + username + "r1".
		String signature = MD5.create().digestHex(clientId + username + random);
		if (!signature.equals(password)) {
			logger.error("参数【password】不正确，参数值: {}", "******");
			return false;
		}
		return true;
	}
}
