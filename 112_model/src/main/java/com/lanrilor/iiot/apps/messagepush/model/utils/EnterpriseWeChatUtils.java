/*
 * Keeps Enterprise WeChat access tokens per corp ID and app secret in this model's records, and
 * maps mobile numbers to WeChat user IDs. get_access_token looks up the record for a credential
 * pair, returns its stored token until expire_time passes, and otherwise calls
 * get_new_access_token, which fetches a token over HTTP and writes it back to that record.
 * get_userids_by_mobiles takes a token from get_access_token and resolves each number through an
 * in-memory cache or a per-number HTTP lookup.
 */
package com.lanrilor.iiot.apps.messagepush.model.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_messagepush_enterprisewechat_utils", type = SDK.Model.ModelType.Data, displayName = "企业微信工具模型")
public class EnterpriseWeChatUtils extends Model {


    static Property corp_id = Property.String().displayName("企业ID");
    static Property corp_app_secret = Property.String().displayName("app秘钥");
    static Property access_token = Property.String().displayName("access_token");
    /**
     * Epoch milliseconds after which the stored access_token is no longer returned and a new one
     * is fetched.
     */
    static Property expire_time = Property.Long().displayName("过期时间戳(毫秒)");
    // Cache of access token plus mobile number to WeChat user ID
    static final Map<String, String> mobile_user_map = new HashMap<>();
    /**
     * Returns the stored token while the current time is at or before expire_time; otherwise it
     * refreshes the matching record, or creates one for a new credential pair.
     */
    private static Logger logger = LoggerFactory.getLogger(EnterpriseWeChatUtils.class);
    public String get_access_token(RecordSet rs, String corp_id, String corp_app_secret) {
        if (StringUtils.isBlank(corp_id)) throw new AppException("corp_id不能为空");
        if (StringUtils.isBlank(corp_app_secret)) throw new AppException("corp_app_secret不能为空");
        // Only the first match is used, so one record stands for each corp_id and secret pair.
        List<Map<String, Object>> searchResult = rs.search(Filter.AND(Filter.equal("corp_id", corp_id), Filter.equal("corp_app_secret", corp_app_secret)), Arrays.asList("*"), 1, 0, "");
        if (!Objects.isNull(searchResult) && !searchResult.isEmpty()) {
            Map<String, Object> tokenMap = searchResult.get(0);
            long currentTs = System.currentTimeMillis();
            if (!Objects.isNull(tokenMap.get("expire_time")) && currentTs <= (long) tokenMap.get("expire_time")) return (String) tokenMap.get("access_token");
            // The record is re-read by id so the refresh updates this row rather than inserting
            // another.
            return get_new_access_token(rs.browse(new String[]{ (String) tokenMap.get("id") }), corp_id, corp_app_secret);
        } else {
            // The new record has no token or expiry yet; get_new_access_token fills both before
            // returning.
            RecordSet create_result = rs.create(new HashMap<String, Object>() {{
                put("corp_id", corp_id);
                put("corp_app_secret", corp_app_secret);
            }});
            return get_new_access_token(create_result, corp_id, corp_app_secret);
        }

    }

    /**
     * The result keeps input order but leaves out numbers with no user ID, so it can be shorter
     * than mobiles; a repeated number yields its ID twice.
     */
    public List<String> get_userids_by_mobiles(RecordSet rs, String access_token, List<String> mobiles) {
        if (StringUtils.isBlank(access_token)) throw new AppException("access_token不能为空");
        List<String> user_ids_result = new ArrayList<>();
        if (Objects.isNull(mobiles) || mobiles.isEmpty()) return user_ids_result;
        for (String mobile : mobiles) {
            // The key includes the token, so after a token refresh every number misses the cache
            // and is looked up again.
            String cacheKey = access_token + ":" + mobile;
            if (mobile_user_map.containsKey(cacheKey)) {user_ids_result.add(mobile_user_map.get(cacheKey)); continue;}
            String userId = get_userid_by_mobile(rs, access_token, mobile);
            if (StringUtils.isNotBlank(userId)) {
                user_ids_result.add(userId);
                // Only non-blank IDs are cached, so failed lookups are retried on the next call.
                mobile_user_map.put(cacheKey, userId);
            }
        }
        return user_ids_result;
    }

    /**
     * Only the HTTP status is checked; a 200 body without a userid field gives null, which the
     * caller skips as blank.
     */
    private String get_userid_by_mobile(RecordSet rs, String access_token, String mobile) {
        String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/user/getuserid?access_token=%s", access_token);
        String parameters = JSON.toJSONString(new HashMap<String, String>() {{ put("mobile", mobile); }});
        HttpResponse response = HttpRequest.post(url)
                .body(parameters)
                .execute();
        int statusCode = response.getStatus();
        String responseBody = response.body();
        logger.info("企业微信get_userid_by_mobile responseBody：{}", responseBody);
        if (statusCode == 200) {
            Map<String, Object> map = JSON.parseObject(responseBody, Map.class);
            String userid = (String) map.get("userid");
            return userid;
        } else {
            logger.error("根据手机号获取企业微信用户ID失败：{}", responseBody);
            return "";
        }
    }

    /**
     * Requires at least one record in rs, because the fetched token and expiry are stored by
     * updating it.
     */
    private String get_new_access_token(RecordSet rs, String corpid, String corpsecret) {
        if (Objects.isNull(rs) || !rs.any()) throw new AppException("获取new access_token失败，RecordSet不能为空");
        String url = String.format("https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=%s&corpsecret=%s", corpid, corpsecret);
        HttpResponse response = HttpRequest.post(url).execute();
        int statusCode = response.getStatus();
        String responseBody = response.body();
        logger.info("get_new_access_token结果："+statusCode);
        if (statusCode == 200) {
            Map<String, Object> map = JSON.parseObject(responseBody, Map.class);
            String accessToken = (String) map.get("access_token");
            // expires_in is in seconds; for example 7200 makes expire_time now plus 7,200,000 ms.
            Integer expiresIn = (Integer) map.get("expires_in");
            // A 200 response carrying an error body has no token or expiry, so it is rejected here
            // instead of being stored.
            if (StringUtils.isBlank(accessToken) || Objects.isNull(expiresIn)) {
                String msg = String.format("获取access_token失败：%s", responseBody);
                logger.error(msg);
                throw new AppException(msg);
            }
            rs.update(new HashMap<String, Object>(){
                {
                    put("access_token", accessToken);
                    put("expire_time", System.currentTimeMillis()+expiresIn*1000);
                }
            });
            return accessToken;
        }else {
            String msg = String.format("获取access_token失败：%s", responseBody);
            logger.error(msg);
            throw new AppException(msg);
        }
    }
}
