/*
 * Obtains and stores access tokens for each corp id and secret pair, and resolves mobile numbers
 * to user ids through the enterprise messaging web API. get_access_token finds the stored record
 * for the pair. It returns that record's token while it is unexpired; otherwise it, creating the
 * record first if none exists, calls get_new_access_token, which fetches a token over HTTP and
 * writes token and expiry back onto the record. get_userids_by_mobiles takes such a token and
 * checks a static in-memory map before calling the lookup endpoint. Stored records and that map
 * are the state shared across calls.
 */
package com.lanrilor.iiot.apps.messagepush.model.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.messagepush.common.MessagePushConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 企业微信工具模型
 */
@SDK.Model(name = "iiot_messagepush_enterprisewechat_utils",
        type = SDK.Model.ModelType.Data,
        displayName = "企业微信工具模型")
public class EnterpriseWeChatUtils extends Model {
    static Property corp_id = Property.String().displayName("企业ID");
    static Property corp_app_secret = Property.String().displayName("app秘钥");
    static Property access_token = Property.String().displayName("access_token");
    static Property expire_time = Property.Long().displayName("过期时间戳(毫秒)");
    /**
     * Shared by all instances and threads and never cleared here; keys are "token:mobile", so once
     * the token changes every mobile is looked up again.
     */
    static final Map<String, String> mobile_user_map = new ConcurrentHashMap<>();
    private static Logger logger = LoggerFactory.getLogger(EnterpriseWeChatUtils.class);

    public String get_access_token(RecordSet rs, String corp_id, String corp_app_secret) {
        if (StringUtils.isBlank(corp_id)) {
            throw new AppException("corp_id不能为空");
        }
        if (StringUtils.isBlank(corp_app_secret)) {
            throw new AppException("corp_app_secret不能为空");
        }

        // Limit 1, offset 0: at most one record is read, so if duplicates exist for the pair only
        // the first returned counts.
        List<Map<String, Object>> searchResult = rs.search(Filter.AND(Filter.equal("corp_id", corp_id), Filter.equal("corp_app_secret", corp_app_secret)

        ), Arrays.asList("*"), 1, 0, "");
        if (!Objects.isNull(searchResult) && !searchResult.isEmpty()) {
            Map<String, Object> tokenMap = searchResult.get(0);
            long currentTs = System.currentTimeMillis();
            // Refreshes when the expiry is missing or strictly past. With expire_time 1000, now
            // 1001 refreshes, while now 1000 still returns the stored token.
            if (Objects.isNull(tokenMap.get("expire_time")) || (currentTs > (Long) tokenMap.get("expire_time"))) {
                return this.get_new_access_token(rs.browse((String) tokenMap.get("id")), corp_id, corp_app_secret);
            } else {
                return (String) tokenMap.get("access_token");
            }
        } else {
            // The new record holds only the pair; token and expiry are filled in by
            // get_new_access_token.
            RecordSet create_result = rs.create(new HashMap<String, Object>() {
                {
                    put("corp_id", corp_id);
                    put("corp_app_secret", corp_app_secret);
                }
            });
            return this.get_new_access_token(create_result, corp_id, corp_app_secret);
        }
    }

    /**
     * Requires a non-blank token; a null or empty mobile list gives an empty result. Mobiles with
     * no id are dropped, so result positions need not line up with the input list.
     */
    public List<String> get_userids_by_mobiles(RecordSet rs, String access_token, List<String> mobiles) {
        if (StringUtils.isBlank(access_token)) {
            throw new AppException("access_token不能为空");
        }
        List<String> user_ids_result = new ArrayList<>();
        if (CollectionUtils.isEmpty(mobiles)) {
            return user_ids_result;
        }
        for (String mobile : mobiles) {
            String cacheKey = access_token + ":" + mobile;
            if (mobile_user_map.containsKey(cacheKey)) {
                user_ids_result.add(mobile_user_map.get(cacheKey));
                continue;
            }
            String userId = get_userid_by_mobile(rs, access_token, mobile);
            // Blank ids are not cached, so a later call for that mobile hits the endpoint again.
            if (StringUtils.isNotBlank(userId)) {
                user_ids_result.add(userId);
                mobile_user_map.put(cacheKey, userId);
            }
        }
        return user_ids_result;
    }

    @SDK.MethodService
    public String test1(RecordSet rs) {
        return JSON.toJSONString(mobile_user_map);
    }

    /**
     * Posts {"mobile": mobile} as the body. On HTTP 200 the "userid" field is returned, which is
     * null if the body lacks it; any other status gives "". The caller treats both as blank.
     */
    private String get_userid_by_mobile(RecordSet rs, String access_token, String mobile) {
        String url = String.format(MessagePushConstant.wecomApiUrl() + "/cgi-bin/user/getuserid?access_token=%s", access_token);
        String parameters = JSON.toJSONString(new HashMap<String, String>() {
            {
                put("mobile", mobile);
            }
        });
        HttpResponse response = HttpRequest.post(url).body(parameters).execute();
        int statusCode = response.getStatus();
        String responseBody = response.body();

        logger.info("企业微信get_userid_by_mobile responseBody：{}", responseBody);

        if (statusCode == HttpURLConnection.HTTP_OK) {
            Map map = JSON.parseObject(responseBody, Map.class);
            return (String) map.get("userid");
        } else {
            logger.error("根据手机号获取企业微信用户ID失败：{}", responseBody);
            return "";
        }
    }

    /**
     * Needs a non-null, non-empty record set to update. Any failure throws AppException and leaves
     * the record unchanged.
     */
    private String get_new_access_token(RecordSet rs, String corpid, String corpsecret) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("获取new access_token失败，RecordSet不能为空");
        }
        String url = String.format(MessagePushConstant.wecomApiUrl() + "/cgi-bin/gettoken?corpid=%s&corpsecret=%s", corpid, corpsecret);
        HttpResponse response = HttpRequest.post(url).execute();
        int statusCode = response.getStatus();
        String responseBody = response.body();
        // the response body carries the token, so only the status is logged
        logger.info("get_new_access_token结果：" + statusCode);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            Map map = JSON.parseObject(responseBody, Map.class);
            String accessToken = (String) map.get("access_token");
            // The seconds value is read as an Integer, as fastjson parses small JSON numbers.
            Integer expiresIn = (Integer) map.get("expires_in");
            if (StringUtils.isBlank(accessToken) || Objects.isNull(expiresIn)) {
                String msg = String.format("获取access_token失败：%s", responseBody);
                logger.error(msg);
                throw new AppException(msg);
            }
            rs.update(new HashMap<String, Object>() {
                {
                    put("access_token", accessToken);
                    // Stores an absolute expiry in milliseconds; for expires_in 7200 this is now
                    // plus 7,200,000.
                    put("expire_time", System.currentTimeMillis() + expiresIn * 1000);
                }
            });
            return accessToken;
        } else {
            String msg = String.format("获取access_token失败：%s", responseBody);
            logger.error(msg);
            throw new AppException(msg);
        }
    }

}
