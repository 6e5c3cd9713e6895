/*
 * Runs a job once a minute that checks enabled cluster-monitoring send policies and pushes
 * messages when their conditions hold. Each run opens its own Meta from the record set's meta and
 * loads up to 1000 enabled policies. For each monitored service it reads one monitor record,
 * formats its Double values to two decimals and adds a timestamp. The policy's condition script is
 * parsed into operator strings and PolicyCustom comparisons, which getEasyBoolean evaluates
 * against that record. When the result is true, receiver logins are resolved from group details
 * and user records, and each enabled channel and template pair in the policy gets an asynchronous
 * send.
 */
package com.lanrilor.iiot.apps.messagepolicyclustermanager.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.messagepolicyclustermanager.common.ChannelConfig;
import com.lanrilor.iiot.apps.messagepolicyclustermanager.common.PolicyCustom;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_message_policy_cluster_manager_startup",
        type = SDK.Model.ModelType.Data, displayName = "集群监控发送策略服务管理")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Single thread: every task added by startUp runs on it one at a time, so runs of check within
     * one instance never overlap.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Operator tokens as they appear in the parsed condition list; isLogicalOperatorChar checks
     * tokens against only these two strings.
     */
    private static final String AND = "&";
    private static final String OR = "|";

    public void startUp(RecordSet rs) {
        try {
            // The first run starts immediately, then one every 60 seconds; each run uses the same
            // captured record set only to create a fresh Meta.
            scheduler.scheduleAtFixedRate(() -> check(rs), 0, 60, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("集群管理发送策略服务-->启动事件异常", e);
        }
    }

    /**
     * Catches every Exception itself, which keeps the periodic task alive, since an exception
     * escaping a fixed-rate task cancels all its later runs.
     */
    private void check(RecordSet rs) {
        Meta meta = rs.getMeta().createNewMeta();

        try {
            // Binds the new Meta to this thread's context; the finally block closes it and removes
            // the binding so the reused scheduler thread carries nothing into the next run.
            BaseContextHandler.setMeta(meta);
            // 获取启用的消息策略
            List<Map<String, Object>> mapList = meta.get("iiot_message_sendpolicy_clustermanager").search(Filter.equal("is_enable", "1"), Collections.singletonList("*"), 1000, 0, "");
            // With no enabled policies the run ends here, and the finally block still closes the
            // meta.
            if (CollectionUtils.isEmpty(mapList)) {
                return;
            }
            for (Map<String, Object> map : mapList) {
                // Per-policy guard: a failure is logged with the policy id and the loop continues
                // with the next policy.
                try {
                String conditionScript = (String) map.get("condition_script");

                // 查询监控中对应的信息
                List<String> monitorServices = (List<String>) MapUtils.getObject(map, "monitor_services");
                String id = (String) map.get("id");
                // A policy without monitor_services makes this loop throw, which the per-policy
                // catch logs.
                for (String monitorService : monitorServices) {
                    // The script is parsed again for each service; a blank script, one not
                    // starting with '[' or one that fails to parse gives an empty list, which
                    // evaluates to false, so nothing is sent.
                    List<Object> conditionsParse = getConditionsParse(rs, id, conditionScript);


                    Filter filter = Filter.equal("serviceName", monitorService);
                    // Only the first matching monitor record is read (limit 1); a service with
                    // none is logged and skipped.
                    List<Map<String, Object>> monitorByService = meta.get("iiot_cluster_monitor").search(filter, Collections.singletonList("*"), 1, 0, "");
                    if (CollectionUtils.isEmpty(monitorByService)) {
                        logger.warn("集群监控发送策略-->未查询到服务【{}】所属的监控指标信息", monitorService);
                        continue;
                    }
                    Map<String, Object> monitorValueMap = monitorByService.get(0);
                    // 添加timestamp进入map中，用于模板格式化
                    monitorValueMap.put("timestamp", System.currentTimeMillis());
                    // 将Double类型的指标值格式化为两位小数
                    for (Map.Entry<String, Object> entry : monitorValueMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Example: 73.456 becomes the string "73.46", which getResult later parses
                        // back to 73.46; the Long timestamp is left as it is.
                        if (value instanceof Double) {
                            monitorValueMap.put(key, String.format("%.2f", (Double) value));
                        }
                    }

                    // 条件结果计算
                    Boolean result = getEasyBoolean(rs, conditionsParse, monitorValueMap);
                    // 消息发送
                    // 如果结果满足则进行发送,不满足则跳过
                    if (result != null && result) {
                        // 获取接收者组信息
                        List<String> receiveGroupIds = (List<String>) MapUtils.getObject(map, "receive_group_ids");
                        // 查询组内的用户信息
                        List<Map<String, Object>> receiveGroupDetailList = meta.get("iiot_messagepush_receive_group_detail").search(Filter.in("group_id", receiveGroupIds), Collections.singletonList("user_id"), 10000, 0, "");
                        // Group rows are reduced to user_id values, then looked up in rbac_user to
                        // get the login names the sender receives.
                        List<String> user_ids = (List) receiveGroupDetailList.stream().map(u -> u.get("user_id")).collect(Collectors.toList());
                        List<Map<String, Object>> userMapList = meta.get("rbac_user").search(Filter.in("id", user_ids), Collections.singletonList("login"), 10000, 0, "");
                        List<String> userLogins = (List) userMapList.stream().map(u -> u.get("login")).collect(Collectors.toList());


                        // 发送消息
                        String strChannelConfigs = MapUtils.getString(map, "channel_configs");
                        // Channel configs are stored as a JSON array string; each entry pairs a
                        // channel id with a template id.
                        List<ChannelConfig> channelConfigs = JSON.parseArray(strChannelConfigs, ChannelConfig.class);
                        for (ChannelConfig channelConfig : channelConfigs) {
                            String channelId = channelConfig.channel_id;
                            // The channel must exist and be enabled, otherwise this pair is
                            // skipped without a log entry.
                            List<Map<String, Object>> channelMapList = meta.get("iiot_messagepush_channel").search(Filter.AND(Filter.equal("id", channelId), Filter.equal("is_enable", "1")), Collections.singletonList("name"), 1, 0, "");
                            if (CollectionUtils.isEmpty(channelMapList)) {
                                continue;
                            }
                            String channelName = (String) channelMapList.get(0).get("name");
                            String templateId = channelConfig.template_id;
                            List<Map<String, Object>> templateMapList = meta.get("iiot_messagepush_template").search(Filter.AND(Filter.equal("id", templateId), Filter.equal("is_enable", "1")), Collections.singletonList("*"), 1, 0, "");
                            if (CollectionUtils.isEmpty(templateMapList)) {
                                continue;
                            }
                            Map<String, Object> templateMap = templateMapList.get(0);
                            String messageContent = (String) templateMap.get("content");
                            // Only content containing '#' goes through message_replace with the
                            // monitor record, including its timestamp and two-decimal values; the
                            // result overwrites content in the template map sent below.
                            if (messageContent.contains("#")) {
                                String replaced_message = (String) meta.get("iiot_messagepush_template").call("message_replace", messageContent, monitorValueMap);
                                templateMap.put("content", replaced_message);
                            }
                            // 发送消息
                            Map<String, Object> context = meta.getContext();
                            context.put("from", "集群监控发送策略APP");
                            // Passes the channel name rather than its id, together with the whole
                            // template map and the resolved logins.
                            meta.get("iiot_messagepush_sender").callAsync("send_to_users", channelName, templateMap, userLogins);

                        }
                    }
                }
                } catch (Exception e) {
                    logger.error("集群管理发送策略-->策略处理异常，id：{}", map.get("id"), e);
                }
            }
        } catch (Exception e) {
            logger.error("集群管理发送策略-->消息发送异常", e);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Evaluates the list in prefix order: items are pushed in order and popped from the end, so
     * operands are evaluated before the operator that precedes them. Example: [&, A, B] pops B,
     * then A, pushing their results; then & takes A's result as left and B's as right and pushes A
     * && B. An empty list, or one that leaves more than one result, gives false. An operator with
     * fewer than two results beneath it throws EmptyStackException, which reaches the per-policy
     * catch in check.
     */
    private Boolean getEasyBoolean(RecordSet rs, List ruleParseData, Map<String, Object> monitorValueMap) {
        Stack<Object> stack = new Stack<>();
        Stack<Boolean> resultStack = new Stack<>();
        for (Object f : ruleParseData) {
            stack.push(f);
        }
        while (stack.size() > 0) {
            Object pop = stack.pop();
            if (isLogicalOperatorChar(pop)) {
                parseLogicalOperator(pop, resultStack);
            } else {
                PolicyCustom policyCustom = (PolicyCustom) pop;
                Boolean tupleResult = getResult(rs, policyCustom, monitorValueMap);
                resultStack.push(tupleResult);
            }
        }
        if (resultStack.size() == 1) {
            return resultStack.pop();
        }
        return false;
    }

    private static boolean isLogicalOperatorChar(Object operator) {
        return AND.equals(operator) || OR.equals(operator);
    }

    /**
     * Pops the two most recent results and pushes one combined value, so each operator shrinks the
     * result stack by one.
     */
    public static void parseLogicalOperator(Object logicalOperator, Stack<Boolean> resultStack) {
        String op = (String) logicalOperator;
        Boolean leftResult = resultStack.pop();
        Boolean rightResult = resultStack.pop();
        if (AND.equals(op)) {
            resultStack.push(leftResult && rightResult);
        } else if (OR.equals(op)) {
            resultStack.push(leftResult || rightResult);
        }
    }

    /**
     * Returns false instead of throwing when the record is empty, the metric is missing or either
     * side is not numeric. Example: value "73.46", threshold "80" and symbol ">" give false.
     */
    private Boolean getResult(RecordSet rs, PolicyCustom policyCustom, Map<String, Object> monitorValueMap) {
        if (MapUtils.isEmpty(monitorValueMap)) {
            return false;
        }

        try {
            Object objectValue = monitorValueMap.get(policyCustom.metric);
            if (objectValue == null) {
                return false;
            }
            // Going through toString lets the two-decimal strings and untouched numeric types such
            // as Long be parsed the same way.
            String stringValue = objectValue.toString();
            Double leftDoubleValue = Double.parseDouble(stringValue);
            Double rightDoubleValue = Double.parseDouble(policyCustom.value);
            return getBoo(policyCustom.symbol, leftDoubleValue, rightDoubleValue);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Supports six symbols, and any other symbol gives false. == and != are written as range
     * checks, so a NaN on either side makes both of them false.
     */
    private Boolean getBoo(String symbol, Double leftValue, Double rightValue) {
        if (leftValue == null || rightValue == null) {
            return false;
        }
        if (">".equals(symbol)) {
            if (leftValue > rightValue) {
                return true;
            } else {
                return false;
            }
        } else if ("<".equals(symbol)) {
            if (leftValue < rightValue) {
                return true;
            } else {
                return false;
            }
        } else if (">=".equals(symbol)) {
            if (leftValue >= rightValue) {
                return true;
            } else {
                return false;
            }
        } else if ("<=".equals(symbol)) {
            if (leftValue <= rightValue) {
                return true;
            } else {
                return false;
            }
        } else if ("==".equals(symbol)) {
            if (leftValue >= rightValue && leftValue <= rightValue) {
                return true;
            } else {
                return false;
            }
        } else if ("!=".equals(symbol)) {
            if (leftValue < rightValue || leftValue > rightValue) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only scripts starting with '[' are parsed; anything else yields an empty list.
     */
    private List<Object> getConditionsParse(RecordSet rs, String policyId, String easyRule) {
        List<Object> result = new ArrayList<>();
        if (!StringUtils.isBlank(easyRule) && easyRule.startsWith("[")) {
            result = parseEasyRuleData(rs, policyId, easyRule);
        }
        return result;
    }

    /**
     * Walks the parsed Filter's items. Strings are kept as operator tokens, and each FilterOp's
     * value becomes a PolicyCustom by serializing it to JSON and reading it back, so its keys must
     * match PolicyCustom's fields. Other item types are dropped. A parse failure is logged with
     * the policy id and returns an empty list.
     */
    private List<Object> parseEasyRuleData(RecordSet rs, String policyId, String easyRule) {
        if (StringUtils.isBlank(easyRule)) {
            return new ArrayList<>();
        }
        List<Object> result = new ArrayList<>();

        try {
            Filter filter = Filter.parse(easyRule);
            for (Object f : filter) {
                if (f instanceof String) {
                    result.add(f);
                } else if (f instanceof Filter.FilterOp) {
                    Filter.FilterOp bo = (Filter.FilterOp) f;
                    Object right = bo.getValue();
                    String s = JSON.toJSONString(right);
                    PolicyCustom policyCustom = JSONObject.parseObject(s, PolicyCustom.class);
                    result.add(policyCustom);
                }
            }
            return result;
        } catch (Exception e) {
            logger.warn("解析集群监控发送策略失败，id：{}, 规则：{}", policyId, easyRule, e);
            return new ArrayList<>();
        }
    }
}
