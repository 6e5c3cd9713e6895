/*
 * Keeps numbered in-memory message queues for user scripts and runs one consumer loop per queue.
 * initQueue creates the single "program_queue_id" record, whose message_queue_map field holds
 * LinkedBlockingQueue objects keyed "queue<N>". It then opens one queue per distinct queue number
 * among the enabled user programs. initQueueByNumber adds a missing queue and starts
 * consumeProgramQueue on it asynchronously, and pushMessage feeds that consumer. The consumer
 * resolves the program and optional rule, then runs the script directly or through the aggregation
 * window logic in execAggProgram and updateAggTimeContext.
 */
package com.lanrilor.iiot.apps.program.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.program.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_program_queue", type = SDK.Model.ModelType.Data, displayName = "用户编程脚本的队列内容队列")
public class ProgramQueue {
    private static final Logger logger = LoggerFactory.getLogger(ProgramQueue.class);

    /**
     * Holds the queues by name; pushMessage, consumeProgramQueue and getAllQueueSize all look up a
     * queue here through the single "program_queue_id" record.
     */
    static Property message_queue_map = Property.Map().displayName(
            "接收消息的队列").defaultValue(new HashMap<String, LinkedBlockingQueue<String>>());

    /**
     * Static, so it is shared by every consumer loop; maps a queue number to the user program row
     * that loop most recently started, and entries are only overwritten, never removed here.
     */
    static Map<Integer, Object> currExecData = new HashMap<>();

    /**
     * 初始化全部的用户编程队列
     */
    public void initQueue(RecordSet rs) {
        // Every other method browses the record with this fixed id, so this create must run before
        // any queue is initialised, pushed to or consumed.
        Map<String, Object> values = new HashMap<>();
        values.put("id", "program_queue_id");
        values.put("message_queue_map", new HashMap<String, LinkedBlockingQueue<String>>());
        rs.create(values);

        // 所有的队列编号
        Filter filter = Filter.equal("is_enable", "1");
        List<Map<String, Object>> programs = rs.getMeta().get("iiot_program_user_program")//
                .search(filter, Arrays.asList("id", "queue"), 0, 0, null);
        if (programs == null || programs.size() == 0) {
            return;
        }

        // Several programs may share one queue number; initQueueByNumber skips numbers already
        // present, so each number gets one queue and one consumer.
        for (Map<String, Object> programItem : programs) {
            Integer queueNumber = (Integer) programItem.get("queue");
            // Programs with no queue number get no queue and are skipped.
            if (queueNumber == null) {
                continue;
            }
            initQueueByNumber(rs, queueNumber);
        }
    }

    /**
     * 根据用户编程队列号初始化队列赋值
     *
     * @param rs
     * @param number
     */
    public void initQueueByNumber(RecordSet rs, Integer number) {
        RecordSet programQueueItem = rs.browse("program_queue_id");
        // A missing map is replaced by an empty one, so the first queue number still gets stored.
        Map messageQueueMap = (Map) programQueueItem.getObject("message_queue_map");
        if (messageQueueMap == null) {
            messageQueueMap = new HashMap<String, LinkedBlockingQueue<String>>();
        }

        // 队列不存在时才初始化
        String queueName = getQueueName(number);
        if (!messageQueueMap.containsKey(queueName)) {
            // Bounded at 100000 entries; once full, pushMessage blocks in put until the consumer
            // takes a message.
            messageQueueMap.put(queueName, new LinkedBlockingQueue<String>(100000));

            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("message_queue_map", messageQueueMap);
            programQueueItem.update(updateMap);
            logger.info("队列" + queueName + "已初始化成功");

            // The consumer is started only when the queue is newly added, so calling again for an
            // existing number starts no second consumer loop.
            rs.callAsync("consumeProgramQueue", number);
        }
    }

    /**
     * 传递用户编程数据到队列之中
     *
     * @param rs
     * @param number
     * @param programMessage
     */
    public void pushMessage(RecordSet rs, Integer number, Map<String, Object> programMessage) {
        String queueName = getQueueName(number);

        RecordSet programQueueItem = rs.browse("program_queue_id");
        Map messageQueueMap = (Map) programQueueItem.getObject("message_queue_map");
        // Messages for a number that initQueueByNumber never set up are logged and dropped rather
        // than queued.
        if (!messageQueueMap.containsKey(queueName)) {
            logger.error("用户编程的队列" + queueName + "还没初始化，无法写入消息");
            return;
        }
        // The queue is created with String elements but used here for maps; generics are erased at
        // runtime, so the cast succeeds and the map is stored as is.
        LinkedBlockingQueue<Map<String, Object>> queue = (LinkedBlockingQueue<Map<String, Object>>) messageQueueMap.get(queueName);
        try {
            queue.put(programMessage);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 消费指定编号的用户编程队列，逐条执行对应的用户编程脚本
     */
    public void consumeProgramQueue(RecordSet rs, Integer number) {
        String queueName = getQueueName(number);
        RecordSet programQueueItem = rs.browse("program_queue_id");

        Map messageQueueMap = (Map) programQueueItem.getObject("message_queue_map");
        if (!messageQueueMap.containsKey(queueName)) {
            logger.error("用户编程的队列" + queueName + "还没初始化，无法启动消费进程");
            return;
        }
        LinkedBlockingQueue<Map<String, Object>> queue = (LinkedBlockingQueue<Map<String, Object>>) messageQueueMap.get(queueName);
        logger.info("用户编程的队列" + queueName + "开启消费进程");
        try {
            // Runs for the life of the consumer: take blocks until a message arrives, and only an
            // interrupt leaves the loop through the outer catch.
            while (true) {
                Map<String, Object> message = queue.take();
                String programId = (String) message.get("program_id");
                Filter filter = Filter.equal("id", programId).and(Filter.equal("is_enable", "1"));
                List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program_cache")//
                        .call("search", filter, Arrays.asList("id", "content", "queue", "source"), 1, 0, null);
                // Only the first matching row is used later; an unknown or disabled program id
                // skips the message.
                if (userProgramList == null || userProgramList.size() == 0) {
                    logger.error("用户编程:{}找不到或者停止使用，无法执行", programId);
                    // Closed here explicitly because this continue is outside the try whose
                    // finally does the close for all other paths.
                    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
                    continue;
                }

                String ruleId = null;
                long startTime = System.currentTimeMillis();
                try {
                    logger.debug("队列" + queueName + "的任务，用户编程" + programId + "的脚本开始执行");
                    String content = (String) userProgramList.get(0).get("content");
                    String source = (String) userProgramList.get(0).get("source");
                    ruleId = (String) message.get("rule_id");
                    // Without a rule id the script runs with no rule lookup; with one, the rule
                    // must be enabled in the cache or in the rule engine model.
                    if (StringUtils.isNotBlank(ruleId)) {
                        List<String> properties = new ArrayList<>(Arrays.asList("name"));
                        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache")//
                                .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
                        // A null or empty result from the cache falls back to the rule engine
                        // model.
                        if (rules == null || rules.size() == 0) {
                            // 缓存查询无结果时，改查规则引擎模型
                            rules = rs.getMeta().get("iiot_ruleengine")//
                                    .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
                            if (rules == null || rules.size() == 0) {
                                logger.error("规则引擎找不到：{}, 停止执行", ruleId);
                                // This continue is inside the try, so the finally below still
                                // closes the data access and checks the run time.
                                continue;
                            }
                        }
                    }

                    // Set before the script runs, so getExecutingData shows the program while it
                    // is still executing.
                    currExecData.put(number, userProgramList.get(0));

                    // Programs whose source is "aggregation" run through the time-window logic;
                    // all others run once with a copy of the rule context as parameters.
                    if ("aggregation".equals(source)) {
                        execAggProgram(rs, ruleId, content);
                    } else {
                        // 不同的规则引擎，使用各自的引擎上下文
                        Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine")//
                                .call("getRuleContext", ruleId);

                        Map<String, Object> params = new HashMap<>();
                        // putAll copies the entries into a new map, so keys the script adds or
                        // removes in params do not change the returned rule context map.
                        params.putAll(ruleContext);
                        rs.getMeta().get("iiot_program_script_processor")//
                                .call("execScript", content, params);
                    }
                } catch (Exception e) {
                    // Failures of one script are logged and the loop goes on with the next
                    // message.
                    logger.error("用户编程脚本{}，规则引擎id:{}, 执行异常", programId, ruleId, e);
                } finally {
                    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());

                    long endTime = System.currentTimeMillis();
                    // Time is measured from before the program and rule lookups, so a run whose
                    // lookups and script together take more than 30000 ms is logged with the
                    // program row.
                    if ((endTime - startTime) > 30 * 1000) {
                        logger.error("用户编程执行耗时大，{}ms, 内容:{}", (endTime - startTime), userProgramList);
                    }
                }
            }
        } catch (InterruptedException ex) {
            logger.info("【规则引擎服务-->消费消息】队列：" + queueName + "interrupt task ProgramQueue consume");
        }

    }

    /**
     * For example number 3 gives "queue3"; a null number gives an empty name, which is never
     * stored as a key by initQueueByNumber.
     */
    private String getQueueName(Integer number) {
        if (number == null) {
            return "";
        }

        return "queue" + number;
    }

    /**
     * Returns each queue name with its current number of waiting messages, for example {"queue3":
     * 12}.
     */
    @SDK.MethodService(name = "getAllQueueSize", description = "队列size", auth = "getAllQueueSize")
    public Map<String, Integer> getAllQueueSize(RecordSet rs) {
        RecordSet programQueueItem = rs.browse("program_queue_id");

        Map messageQueueMap = (Map) programQueueItem.getObject("message_queue_map");
        Map<String, Integer> result = new HashMap<>();
        for (String keyItem : (Set<String>) messageQueueMap.keySet()) {
            LinkedBlockingQueue<String> queue = (LinkedBlockingQueue<String>) messageQueueMap.get(keyItem);
            result.put(keyItem, queue.size());
        }
        return result;
    }

    @SDK.MethodService(name = "getExecutingData", description = "队列size", auth = "getExecutingData")
    public Object getExecutingData(RecordSet rs, Integer queueNumber) {
        // A null number returns the whole shared map; otherwise the last program row started on
        // that queue, or null if none.
        if (queueNumber == null) {
            return currExecData;
        }
        return currExecData.get(queueNumber);
    }

    /**
     * Processes one aggregation window per pass and repeats while the next window has already
     * fallen behind. params is created once, so keys from an earlier pass stay unless overwritten.
     */
    private void execAggProgram(RecordSet rs, String ruleId, String content) {
        Map<String, Object> params = new HashMap<>();
        Boolean needExecAgain = false;
        do {
            Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine")//
                    .call("getRuleContext", ruleId);
            // A context without aggEndTime is initialised once and fetched again before use.
            if (!ruleContext.containsKey("aggEndTime")) {
                // 规则上下文不存在，重新给规则上下文初始值
                rs.getMeta().get("iiot_ruleengine")//
                        .call("initAggContextById", ruleId);
                ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine")//
                        .call("getRuleContext", ruleId);
            }

            // 没有上下文信息，表示该聚合规则已经被删除
            Long aggEndTime = (Long) ruleContext.get("aggEndTime");
            // Still no end time after initialisation means the rule has no context, so nothing
            // runs.
            if (aggEndTime == null) {
                logger.info("聚合规则:{}, 无上下文信息，请检查聚合规则是否已被删除", ruleId);
                return;
            }

            Long nowTime = System.currentTimeMillis();
            // A window that has not yet ended is left for a later message.
            if (aggEndTime > nowTime) {
                logger.info("聚合规则:{}, 还没到聚合结束时间{}，暂不执行", ruleId, aggEndTime);
                return;
            }

            List<String> entityIds = (List<String>) ruleContext.get("entityIds");
            // 过滤停用、离线的物实体，没有可用实体时只推进时间窗口
            entityIds = filterEnableEntity(rs, entityIds);
            // With no usable entity the window is still advanced, so the same empty window is not
            // retried.
            if (entityIds == null || entityIds.size() == 0) {
                updateAggTimeContext(rs, ruleId, ruleContext, aggEndTime);
                logger.error("聚合规则，启用的物实体id为空，不执行，规则引擎id:{}", ruleId);
                return;
            }

            if (!ruleContext.containsKey("aggEndTime")) {
                return;
            }

            String storeModelName = (String) rs.getMeta().get("time_series_store")//
                    .call("getDefault_store_model");
            // 实体id列表，传递到脚本里面
            params.put("storeModelName", storeModelName);
            // The context is added after storeModelName, so a context key of that name would win,
            // while the filtered entityIds set afterwards replace the context's list.
            params.putAll(ruleContext);
            params.put("entityIds", entityIds);

            Long aggStartTime = (Long) ruleContext.get("aggStartTime");
            aggEndTime = (Long) ruleContext.get("aggEndTime");
            String startTime = DateUtil.formatDateMilliSecond(aggStartTime);
            String endTime = DateUtil.formatDateMilliSecond(aggEndTime);

            // A zero-length window, start equal to end, is advanced without running the script.
            if (Objects.equals(aggStartTime, aggEndTime)) {
                updateAggTimeContext(rs, ruleId, ruleContext, aggEndTime);
                return;
            }

            Object result = null;
            try {
                params.put("ruleId", ruleId);
                result = rs.getMeta().get("iiot_program_script_processor")//
                        .call("execScript", content, params);
            } catch (Exception e) {
                logger.error("聚合规则，脚本执行异常, 规则id：{}, 聚合开始时间:{},聚合结束时间:{}", ruleId, startTime, endTime, e);
            }

            if (!ruleContext.containsKey("aggStartTime")) {
                // 上下文缺少开始时间时，重新初始化规则上下文
                rs.getMeta().get("iiot_ruleengine")//
                        .call("initAggContextById", ruleId);
            }

            logger.debug("聚合执行,规则引擎id:{}：{} 到 {}", ruleId, startTime, endTime);
            // 修改时间上下文
            Long aggNextDuration = Long.parseLong(ruleContext.get("aggNextDuration").toString());

            // A zero duration is fetched again from the rule engine for the current end time.
            if (aggNextDuration == null || aggNextDuration == 0L) {
                // 间隔为0时，重新获取聚合间隔
                aggNextDuration = (Long) rs.getMeta().get("iiot_ruleengine")//
                        .call("getAggDuration", ruleId, aggEndTime);
            }
            // Mutates ruleContext in place, so the next pass starts from aggStartTime equal to the
            // old aggEndTime.
            updateAggTimeContext(rs, ruleId, ruleContext, aggEndTime);

            // 判断下次聚合的时间是否属于落后的时间
            nowTime = System.currentTimeMillis();

            // 5分钟内无需迭代执行
            if ((aggEndTime + aggNextDuration + 300 * 1000) < nowTime) {
                needExecAgain = true;
            } else {
                needExecAgain = false;
            }

            // 避免聚合规则设为未启用之后，再次执行
            List<String> properties = new ArrayList<>(Arrays.asList("id"));
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache")//
                    .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
            // A rule disabled during the run stops further passes even if windows are still
            // behind.
            if (rules == null || rules.size() == 0) {
                // 停用的时候，为空。这个列表里面，只管是否启用，不关心是否已经被删除
                needExecAgain = false;
            }
            if (aggNextDuration == null || aggNextDuration == 0L) {
                // 聚合规则已经没用了，不需要再继续执行
                needExecAgain = false;
            }
        } while (needExecAgain);
    }

    /**
     * Moves the window forward by the stored duration and persists it. For example, aggEndTime
     * 1000 and aggNextDuration 600 give start 1000 and end 1600, and the rule engine then gives
     * the duration for the window after that.
     */
    private void updateAggTimeContext(RecordSet rs, String ruleId, Map<String, Object> ruleContext, Long aggEndTime) {
        //  修改时间上下文中的参数
        Long aggNextDuration = Long.parseLong(ruleContext.get("aggNextDuration").toString());
        ruleContext.put("aggStartTime", aggEndTime);
        ruleContext.put("aggEndTime", aggEndTime + aggNextDuration);

        // 先使用老的时间间隔，执行
        Long duration = (Long) rs.getMeta().get("iiot_ruleengine")//
                .call("getAggDuration", ruleId, ruleContext.get("aggEndTime"));
        // Only the following window uses the new duration; the current move above and nextExecTime
        // below use the old one.
        ruleContext.put("aggNextDuration", duration);
        // 写回规则上下文
        rs.getMeta().get("iiot_ruleengine")//
                .call("addRuleContext", ruleId, JSONObject.toJSONString(ruleContext));

        // 更新下次执行聚合规则的时间点
        Long aggExecDelayDuration = (Long) rs.getMeta().get("iiot_ruleengine")//
                .call("getAggExecDelayDuration", aggNextDuration);
        // The next run is due at the new window end plus the delay the engine gives for the old
        // duration, sent as a millisecond date string.
        Long nextExecTime = aggEndTime + aggNextDuration + aggExecDelayDuration;
        rs.getMeta().get("iiot_ruleengine")//
                .call("updateNextExecTime", ruleId, DateUtil.formatDateMilliSecond(nextExecTime));
    }

    /**
     * 过滤没有停用且在线、存在的id
     *
     * @param rs
     * @param entityIds
     * @return
     */
    private List<String> filterEnableEntity(RecordSet rs, List<String> entityIds) {
        // A null or empty list is returned as is, and the caller treats both as no entities.
        if (entityIds == null || entityIds.size() == 0) {
            return entityIds;
        }
        Filter filter = Filter.in("id", entityIds);
        filter.and(Filter.equal("is_enable", "1"));
        filter.and(Filter.in("sie_online", Arrays.asList("1", "2")));
        // The search returns at most as many rows as there are input ids, and each id comes back
        // as a string.
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity")//
                .call("search_origin", filter, Arrays.asList("id"), entityIds.size(), 0, null);
        // No match gives an empty list rather than null, which also makes the caller skip the
        // window.
        if (entityList == null || entityList.size() == 0) {
            return new ArrayList<>();
        }

        return entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
    }
}
