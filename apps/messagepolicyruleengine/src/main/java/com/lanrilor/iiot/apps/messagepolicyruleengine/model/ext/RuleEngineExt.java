/*
 * Extends the rule engine model with notice, which fans one engine event out to users. It finds
 * enabled send policies linked to the engine id in values and resolves each policy's receive
 * groups to user logins through a cache. For each channel config it looks up the enabled channel
 * and template, fills template placeholders from values, and calls the push sender. Engine ids
 * with no policy are remembered in a static map and skipped for five minutes. Once the policy
 * search has run, the Buss data access is closed whether policies match, sending completes or an
 * exception is thrown.
 */
package com.lanrilor.iiot.apps.messagepolicyruleengine.model.ext;

import com.alibaba.fastjson.JSON;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lanrilor.iiot.apps.messagepolicyruleengine.common.ChannelConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine", parent = "iiot_ruleengine", displayName = "规则引擎", type = SDK.Model.ModelType.Buss)
public class RuleEngineExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineExt.class);

    /**
     * Per-instance cache from a sorted, joined group-id key to user logins; entries expire ten
     * minutes after being written, with at most 1000 keys.
     */
    private final Cache<String, List<String>> groupUserCache = Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(1000).build();
    /**
     * Static, so it is shared by all instances: maps an engine id to the last time no enabled
     * policy matched it; entries are only overwritten here, never removed.
     */
    private static Map<String, Long> notMatchMap = new HashMap<>();

    /**
     * values must hold the engine id as a String under "id"; the same map also supplies the values
     * for template placeholders.
     */
    public void notice(RecordSet rs, Map<String, Object> values) {
        String id = (String) values.get("id");
        if (notMatchMap.containsKey(id)) {
            Long time = notMatchMap.get(id);
            // Example: a miss recorded at t suppresses a call at t+240000 ms, but a call at
            // t+300000 ms searches again.
            if (System.currentTimeMillis() - time < 5 * 60 * 1000){//5分钟内不重试
                return;
            }
        }
        // Fetches only ids of up to 1000 policies for this engine whose is_enable equals the
        // string "1".
        List<Map<String, Object>> matchingResult = rs.getMeta().get("iiot_message_sendpolicy_ruleengine").search(Filter.AND(Filter.equal("ruleengine_id", id), Filter.equal("is_enable", "1")), Arrays.asList("id"), 1000, 0, "");

        if(matchingResult.isEmpty()){
            //直接返回
            notMatchMap.put(id, System.currentTimeMillis());
            // Closed explicitly here because this return happens before the try/finally that
            // closes it on the other paths.
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            return;
        }

        try {
        for (Map<String, Object> policyMap : matchingResult) {
            String policyId = (String) policyMap.get("id");
            RecordSet sendPolicyRs = rs.getMeta().get("iiot_message_sendpolicy_ruleengine").browse(policyId);
            // The list read from the record is sorted in place by getCachedUserLogins.
            List<String> receiveGroupIds = (List<String>) sendPolicyRs.get("receive_group_ids");
            List<String> userLogins = getCachedUserLogins(rs, receiveGroupIds);
            // channel_configs is stored as a JSON array; each element pairs a channel id with a
            // template id.
            List<ChannelConfig> channelConfigs = JSON.parseArray(sendPolicyRs.getStr("channel_configs"), ChannelConfig.class);
            for (ChannelConfig channelConfig : channelConfigs) {
                String channelId = channelConfig.channel_id;
                List<Map<String, Object>> channelMapList = rs.getMeta().get("iiot_messagepush_channel").search(Filter.AND(Filter.equal("id", channelId), Filter.equal("is_enable", "1")), Arrays.asList("name"), 1, 0, "");

                // A missing or disabled channel skips only this config; the remaining configs and
                // policies still send.
                if (Objects.isNull(channelMapList) || channelMapList.isEmpty()) {
                    continue;
                }
                String channelName = (String) channelMapList.get(0).get("name");

                String templateId = channelConfig.template_id;

                List<Map<String, Object>> templateMapList = rs.getMeta().get("iiot_messagepush_template").search(Filter.AND(Filter.equal("id", templateId), Filter.equal("is_enable", "1")), Arrays.asList("*"), 1, 0, "");

                if (Objects.isNull(templateMapList) || templateMapList.isEmpty()) {
                    continue;
                }

                Map<String, Object> templateMap = templateMapList.get(0);

                String messageContent = (String) templateMap.get("content");

                // Only content containing # goes through message_replace with values; the replaced
                // text is written back into templateMap, which is what the sender receives.
                if (messageContent.contains("#")) {
                    String replaced_message = (String) rs.getMeta().get("iiot_messagepush_template").call("message_replace", messageContent, values);
                    templateMap.put("content", replaced_message);
                }

                // The same meta context is reused on every iteration, so the "from" entry is
                // simply set again before each send.
                Map<String, Object> context = rs.getMeta().getContext();

                context.put("from", "规则引擎发送策略APP");
                //用消息推送服务组件发送
                rs.getMeta().get("iiot_messagepush_sender").call("send_to_users", channelName, templateMap, userLogins);
            }
        }
        } finally {
        //关闭连接
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        }
    }

    /**
     * Loads logins for the given groups at most once per cache key: group details give user ids,
     * then rbac_user gives their logins.
     */
    private List<String> getCachedUserLogins(RecordSet rs, List<String> receiveGroupIds) {
        // 对receiveGroupIds进行排序
        Collections.sort(receiveGroupIds);
        // Sorting first makes the key independent of order, e.g. groups [b, a] and [a, b] both
        // become key "a_b".
        String cacheKey = String.join("_", receiveGroupIds);
        try {
            // The loader runs only on a cache miss and uses the rs of the call that caused the
            // miss.
            return groupUserCache.get(cacheKey, key -> {
                logger.info("getCachedUserLogins缓存未命中，开始加载数据,receiveGroupIds:{}", receiveGroupIds);
                List<Map<String, Object>> receiveGroupDetailList = rs.getMeta().get("iiot_messagepush_receive_group_detail").search(Filter.in("group_id", receiveGroupIds), Arrays.asList("user_id"), 10000, 0, "");
                List<String> userIds = receiveGroupDetailList.stream().map(map -> (String) map.get("user_id")).collect(Collectors.toList());
                // An empty list is a real value, so a group set with no members is cached too and
                // not queried again until the entry expires.
                if (userIds.isEmpty()) {
                    return Collections.emptyList();
                }
                List<Map<String, Object>> userMapList = rs.getMeta().get("rbac_user").search(Filter.in("id", userIds), Arrays.asList("login"), 10000, 0, "");
                return userMapList.stream().map(map -> (String) map.get("login")).collect(Collectors.toList());
            });
        } catch (Exception e) {
            // A failure in the loader returns an empty list for this call only; Caffeine does not
            // cache the failure, so the next call loads again.
            return Collections.emptyList();
        }

    }
}
