/*
 * Stores edge programs, which are scripts tied to one gateway entity through BelongSmdc and
 * optionally placed in a tree of groups whose full path is kept as a dotted GroupName, and moves
 * them to and from gateways. create and update fill defaults, resolve GroupName from group records
 * and enforce per-group name uniqueness. getEdgeProgramJson folds a gateway's programs and groups
 * into a nested ProgramGroups tree rooted at "Program", while saveEdgeProgramWithGroup flattens
 * such a tree and reconciles groups first, so that programs can then take the group ids. publish
 * writes a publish-log row and either queues a Redis order at once or leaves a "ready" row. The
 * checkPublishLog loop later sends ready rows over gateway sessions and fails publishing rows that
 * run past 15 s.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.edgeproject.common.DateUtil;
import com.lanrilor.iiot.apps.edgeproject.common.message.Data;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.iiot.apps.edgeproject.common.programs.ProgramGroups;
import com.lanrilor.iiot.apps.edgeproject.common.programs.Programs;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The model name is also the key checkExistReadyLog uses to look this model up through the meta
 * and call getPublishProgramJson, so both must change together.
 */
@SDK.Model(name = "iiot_edge_program", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "边缘编程")
public class EdgeProgram extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeProgram.class);

    /**
     * Holds the id of an iiot_thing_entity row. publish and sendDeleteOrderToSmdc match it against
     * entity ids, and it also bounds the scope of the name-uniqueness checks.
     */
    static Property BelongSmdc = Property.String().displayName("所属smdc的id");

    /**
     * Holds the id of an iiot_edge_program_group row. create and update derive GroupName from this
     * id when the caller does not supply GroupName.
     */
    static Property GroupId = Property.String().displayName("分组ID");

    /**
     * Holds the full dotted path of the group, not only its leaf name: a root group gives "A" and
     * its child gives "A.B". Import, export and the duplicate checks all key on this path, and an
     * empty value means the program has no group.
     */
    static Property GroupName = Property.String().displayName("分组名称");

    static Property Enable = Property.Boolean().displayName("是否启用工程").defaultValue(true);

    /**
     * The pattern needs at least one character and rejects a leading digit, so "Pump1" passes
     * while "1Pump" and "" fail.
     */
    static Property Name = Property.String().displayName("脚本名称").validationType("^[^0-9].*$");

    static Property ScriptContent = Property.Text().displayName("脚本内容").length(100000000);

    /**
     * The keys are stored as strings. getPublishProgramJson turns them into integers when building
     * the payload sent to a gateway, so "4" is sent as 4.
     */
    static Property ExecuteType = Property.Enum().length(500).displayName("执行模式").values(new LinkedHashMap<String, String>() {
        {
            put("1", "一次");
            put("2", "多次");
            put("4", "直到");
        }
    }).defaultValue("1");

    /**
     * The value is limited to the range 0 to 9.
     */
    static Property ThreadNum = Property.Integer().displayName("线程号").defaultValue(0).minValue(0).maxValue(9);

    static Property ExecuteCount = Property.Integer().displayName("执行次数").defaultValue(1);

    static Property ExecuteInterval = Property.Integer().displayName("执行间隔(ms)").defaultValue(1000);

    /**
     * Like the other mode and condition enums here, getPublishProgramJson sends this value as an
     * integer.
     */
    static Property StartScriptMode = Property.Enum().displayName("开始执行").values(new LinkedHashMap<String, String>() {
        {
            put("0", "无条件");
            put("1", "表达式");
        }
    }).defaultValue("0");

    /**
     * Text property with the same very large length limit as ScriptContent, so long expressions
     * fit.
     */
    static Property StartExpression = Property.Text().displayName("开始执行表达式").length(100000000);

    static Property StartConditionType = Property.Enum().displayName("开始执行的表达式类型").values(new LinkedHashMap<String, String>() {
        {
            put("0", "为真");
            put("1", "为假");
            put("4", "值变化");
        }
    }).defaultValue("0");

    static Property StopScriptMode = Property.Enum().displayName("结束执行模式").values(new LinkedHashMap<String, String>() {
        {
            put("0", "无条件");
            put("1", "表达式");
        }
    }).defaultValue("0");

    static Property StopExpression = Property.Text().displayName("结束执行表达式").length(100000000);

    static Property StopConditionType = Property.Enum().displayName("结束执行的表达式类型").values(new LinkedHashMap<String, String>() {
        {
            put("0", "为真");
            put("1", "为假");
            put("4", "值变化");
        }
    }).defaultValue("0");

    static Property ParaCheckExpress = Property.String().displayName("参数校验脚本");

    static Property AccomplishExpress = Property.String().displayName("完成规则脚本");

    /**
     * create puts true into any row that lacks this key, so only rows saved through other paths
     * fall back to the declared default.
     */
    static Property RetryEnabled = Property.Boolean().displayName("是否重试").defaultValue(false);

    static Property Count = Property.Integer().displayName("重试次数").defaultValue(1);

    static Property Interval = Property.Integer().displayName("重试间隔（ms）").defaultValue(3000);

    static Property StuffScript = Property.String().displayName("重试条件");

    static Property LogScript = Property.String().displayName("重试日志");

    /**
     * update replaces this with addVersion of the stored value unless the caller passes Version
     * explicitly.
     */
    static Property Version = Property.String().displayName("版本号").defaultValue("1.0.0");

    static Property Description = Property.String().displayName("描述");

    /**
     * isStore is False, so this value is declared on the model but never persisted as a column.
     */
    static Property RetryRule = Property.String().displayName("重试规则").isStore(Bool.False);

    /**
     * update sets this back to "unpublished" unless the caller passes it. saveOrUpdateProgram sets
     * "published" on imported rows that go through its matching loop.
     */
    static Property PublishStatus = Property.Enum().displayName("发布状态").values(new LinkedHashMap<String, String>() {
        {
            put("published", "已发布");
            put("unpublished", "未发布");
        }
    }).defaultValue("unpublished");




    /**
     * Before delegating to the inherited create, this fills defaults and GroupName on each
     * incoming map and checks names for duplicates. The maps in valuesList are changed in place.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        Map<String, String> groupId2Path = new HashMap<>();
        // The list can hold the same id more than once. The group query below uses groupIds.size()
        // as its limit, which is never smaller than the number of distinct ids.
        List<String> groupIds = valuesList.stream()
                .filter(item->item.get("GroupId") != null)
                .map(item->MapUtils.getString(item, "GroupId"))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(groupIds)) {
            List<Map<String, Object>> groupList = rs.getMeta().get("iiot_edge_program_group")
                    .search(Filter.in("id", groupIds), Arrays.asList("parent_path", "name"), groupIds.size(), 0, null);
            if (CollectionUtils.isNotEmpty(groupList)) {
                for(Map<String, Object> group : groupList) {
                    String groupId = MapUtils.getString(group, "id");
                    String parentPath = MapUtils.getString(group, "parent_path");
                    String name = MapUtils.getString(group, "name");
                    // A root group has a blank parent_path, so its path is only its name. A group
                    // with parent_path "A" and name "B" yields "A.B".
                    if (StringUtils.isBlank(parentPath)) {
                        groupId2Path.put(groupId, name);
                    }
                    else {
                        groupId2Path.put(groupId, parentPath + "." + name);
                    }
                }
            }
        }

        for (Map<String, Object> item : valuesList) {
            // Each default is added only when the key is absent, so a key present with a null
            // value is kept as null.
            if (!item.containsKey("Enable")) {
                item.put("Enable", true);
            }
            if (!item.containsKey("RetryEnabled")) {
                item.put("RetryEnabled", true);
            }
            if (!item.containsKey("Version")) {
                item.put("Version", "1.0.0");
            }
            // GroupName is derived only when the caller left it null. If the group id matched no
            // row, GroupName stays unset.
            if(item.containsKey("GroupId") && item.get("GroupName") == null) {
                String groupId = MapUtils.getString(item, "GroupId");
                if(groupId2Path.get(groupId) != null) {
                    item.put("GroupName", groupId2Path.get(groupId));
                }
            }
        }
        // This must run after GroupName is filled in, because its duplicate key includes
        // GroupName.
        checkProgramParam(rs, valuesList);
        // The maps with their defaults are handed to the base model's create through callSuper.
        return (RecordSet) rs.callSuper(EdgeProgram.class, "create", valuesList);
    }

    /**
     * Reads the current row by rs.getId() and throws if it is gone. It then checks a changed name,
     * bumps the version, resolves a new group path, marks the program unpublished and saves
     * through the inherited update.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String id = rs.getId();
        List<Map<String, Object>> programList = rs.search(Filter.equal("id", id), Arrays.asList("*"), 1, 0, null);
        if (CollectionUtils.isEmpty(programList)) {
            throw new AppException("未找到该边缘编程");
        }
        Map<String, Object> program = programList.get(0);
        if (values.containsKey("Name")) {
            // The check runs only when the name actually changes. Its scope uses the stored
            // GroupId and BelongSmdc, not any new GroupId passed in values.
            if (!values.get("Name").equals(program.get("Name"))) {
                String groupId = MapUtils.getString(program, "GroupId");
                String belongSmdc = MapUtils.getString(program, "BelongSmdc");
                Filter filter = Filter.equal("Name", values.get("Name"));
                filter.and(Filter.equal("BelongSmdc", belongSmdc));
                if (StringUtils.isNotBlank(groupId)) {
                    filter.and(Filter.equal("GroupId", groupId));
                }
                else {
                    // Ungrouped programs are treated as one bucket, whether GroupId was stored as
                    // an empty string or as null.
                    filter.and(Filter.equal("GroupId", "").or(Filter.equal("GroupId", null)));
                }
                // Excludes the row being updated, so renaming a program to its own current name
                // can never collide with itself.
                filter.and(Filter.notEqual("id", id));
                List<Map<String, Object>> existList = rs.search(filter, Arrays.asList("id"), 1, 0, null);
                if (CollectionUtils.isNotEmpty(existList)) {
                    throw new AppException("相同分组下，该编程名称已存在");
                }
            }
        }
        // The bump is computed from the stored version, so a stored "1.0.9" becomes "1.0.10". A
        // caller-supplied Version takes precedence over it.
        String version = addVersion((String) program.get("Version"));
        if (!values.containsKey("Version")) {
            values.put("Version", version);
        }
        // The path is recomputed only when GroupId is passed without GroupName. If the group is
        // not found, GroupName is left untouched.
        if (values.containsKey("GroupId") && !values.containsKey("GroupName")) {
            List<Map<String, Object>> groupList = rs.getMeta().get("iiot_edge_program_group")
                    .search(Filter.equal("id", values.get("GroupId")), Arrays.asList("parent_path", "name"), 1, 0, null);
            if (CollectionUtils.isNotEmpty(groupList)) {
                String parentPath = MapUtils.getString(groupList.get(0), "parent_path");
                String name = MapUtils.getString(groupList.get(0), "name");
                if (StringUtils.isBlank(parentPath)) {
                    values.put("GroupName", name);
                }
                else {
                    values.put("GroupName", parentPath + "." + name);
                }
            }
        }
        // Any edit that does not state PublishStatus marks the program unpublished, so it needs to
        // be published again.
        if(!values.containsKey("PublishStatus")){
            values.put("PublishStatus","unpublished");
        }
        rs.callSuper(EdgeProgram.class, "update", values);
        return rs;
    }

    /**
     * For each program whose gateway entity exists and reports sie_online "1", this commits a
     * "publishing" delete log and then pushes a pipe-separated programDelete order onto the Redis
     * list topic. Programs on offline or unknown gateways are skipped without a log.
     */
    public void sendDeleteOrderToSmdc(RecordSet rs, List<Map<String, Object>> programList) {
        if (CollectionUtils.isEmpty(programList)) {
            return;
        }
        RecordSet publishLog = rs.getMeta().get("iiot_edge_program_publish_log");
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        // Every program must carry BelongSmdc, because a null value makes toString throw here and
        // again in the loop below.
        List<String> smdcIdList = programList.stream().map(item -> item.get("BelongSmdc").toString()).distinct().collect(Collectors.toList());

        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", smdcIdList), Arrays.asList("mark", "sie_online"), 1000000, 0, "");
        Map<String, Map<String, Object>> entityId2Map = entityList.stream().collect(Collectors.toMap(item -> item.get("id").toString(), item -> item));
        for (Map<String, Object> program : programList) {
            Map<String, Object> entity = entityId2Map.get(program.get("BelongSmdc").toString());
            // Each log and message takes BelongSmdc from its own program.
            String smdcId = program.get("BelongSmdc").toString();
            // Only a sie_online value equal to the string "1" lets the order go out. A missing
            // entity is treated the same as an offline one.
            if (entity == null || !"1".equals(entity.get("sie_online"))) {
                continue;
            }
            // 保存发布日志
            String logId = IdGenerator.nextId();
            publishLog.create(new LinkedHashMap<String, Object>() {
                {
                    put("id", logId);
                    put("belong_smdc", smdcId);
                    put("publish_time", new Date());
                    put("status", "publishing");
                    put("operation", "delete");
                }
            });
            // The log row is flushed and committed before the message is built, so it is already
            // stored even if the request check below throws.
            publishLog.getMeta().flush();
            publishLog.getMeta().commit();

            // The topic is built from the gateway's mark. For example, mark "GW01" gives
            // "SIIOT/Edge/GW01".
            String topic = String.format("SIIOT/Edge/%s", entity.get("mark"));
            HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
            // The method needs an HTTP request in the context handler to read the caller's IP.
            // When called outside a request, it throws after the first online program's log has
            // been committed.
            if (httpServletRequest == null) {
                throw new AppException("httpServletRequest为空");
            }
            String requestIp = IPUtil.getIpAddr(httpServletRequest);
            String programId = MapUtils.getString(program, "id");
            String name = MapUtils.getString(program, "Name");
            String parentPath = MapUtils.getString(program, "GroupName");
            // The fields are, in order: operation, gateway id, caller IP, topic, program id, log
            // id, name and group path, followed by a trailing "|" and a fixed label. A null
            // GroupName is concatenated as the text "null".
            String message = "programDelete"
                    + "|" + smdcId
                    + "|" + requestIp
                    + "|" + topic
                    + "|" + programId
                    + "|" + logId
                    + "|" + name
                    + "|" + parentPath
                    + "|";
            message += "边缘编程删除";
            redisUtils.call("publish", "iiot:queue:data:order:project", message);
        }

    }

    /**
     * Runs the inherited delete through callSuper. saveOrUpdateProgram calls this method by name
     * on browsed records to remove programs that are absent from an imported tree.
     */
    public void delete_origin(RecordSet rs) {
        rs.callSuper(null, "delete");
    }

    /**
     * Returns an empty map for a blank gateway id or when the gateway has no programs, so groups
     * without programs are not exported. Otherwise the ProgramGroups tree is serialized to JSON
     * and parsed back, which yields plain nested maps. IgnoreNonFieldGetter leaves out getters
     * that have no backing field.
     */
    @SDK.MethodService
    public Map<String, Object> getEdgeProgramJson(RecordSet rs, String gatewayId) {
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isBlank(gatewayId)) {
            return result;
        }
        List<Map<String, Object>> programList = rs.search(Filter.equal("BelongSmdc", gatewayId), Arrays.asList("*"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(programList)) {
            return result;
        }
        List<Map<String, Object>> groupList = rs.getMeta().get("iiot_edge_program_group")
                .search(Filter.equal("belong_smdc", gatewayId), Arrays.asList("*"), 1000000, 0, "");
        ProgramGroups programGroups = getProgramGroups(programList, groupList);
        String programStr = JSONObject.toJSONString(programGroups, SerializerFeature.IgnoreNonFieldGetter);
        return JSONObject.parseObject(programStr, Map.class);
    }

    /**
     * Returns false without touching data when either argument is blank. Otherwise it parses the
     * text into a map and hands it to saveEdgeProgramWithGroup, so parse and save errors surface
     * as exceptions rather than as false.
     */
    @SDK.MethodService
    public Boolean parseEdgeProgramJson(RecordSet rs, String gatewayId, String programContent) {
        if (StringUtils.isBlank(gatewayId) || StringUtils.isBlank(programContent)) {
            return false;
        }
        Map<String, Object> programJson = JSONObject.parseObject(programContent, Map.class);
        saveEdgeProgramWithGroup(rs, gatewayId, programJson);
        return true;
    }

    /**
     * Checks that the gateway entity and the program exist and that the program is enabled, then
     * cancels older scheduled rows. Type "1" requires the gateway to be online, commits a
     * "publishing" log and queues a Redis order. Any other type validates the two times and stores
     * a "ready" log for checkPublishLog to send later.
     */
    @SDK.MethodService
    public Boolean publish(RecordSet rs, String programId, String gatewayId, String type, String publishTime, String validEndTime) {
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call(
                "search_origin", Filter.equal("id", gatewayId), Arrays.asList("name", "sie_online", "mark"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            throw new AppException("该SMDC【" + gatewayId + "】不存在，请刷新后重试");
        }

        List<Map<String, Object>> programListById = rs.search(Filter.equal("id", programId), Arrays.asList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(programListById)) {
            throw new AppException("该边缘编程【" + programId + "】不存在，请刷新后重试");
        }
        Map<String, Object> program = programListById.get(0);
        // A missing Enable counts as disabled.
        Boolean enable = MapUtils.getBoolean(program, "Enable", false);
        if (!enable) {
            throw new AppException("该边缘编程【" + programId + "】已停用, 不允许发布，请启用后发布");
        }

        // 校验是否已存在等待发布状态，如果存在则取消
        Filter filterReady = Filter.equal("status", "ready");
        filterReady.and(Filter.equal("program_id", programId));
        filterReady.and(Filter.equal("belong_smdc", gatewayId));
        // Only "ready" rows for the same program and gateway are cancelled. Rows already
        // "publishing" are left to the timeout check in checkExistPublishingLog.
        List<Map<String, Object>> readyList = rs.getMeta().get("iiot_edge_program_publish_log")
                .search(filterReady, Arrays.asList("status"), 10000000, 0, "");
        if (CollectionUtils.isNotEmpty(readyList)) {
            for (Map<String, Object> item : readyList) {
                item.put("status", "cancel");
                item.put("remark", "重复发布，取消已存在的发布任务");
            }
            // The cancellation is issued before the type-specific checks below.
            rs.getMeta().get("iiot_edge_program_publish_log").batchUpdate(readyList);
        }

        // 保存发布日志
        String logId = IdGenerator.nextId();
        Map<String, Object> publishLogItem = new LinkedHashMap<String, Object>() {
            {
                put("id", logId);
                put("operation", "publish");
                put("program_id", programId);
                put("belong_smdc", gatewayId);
                put("publish_time", new Date());
            }
        };
        RecordSet publishLog = rs.getMeta().get("iiot_edge_program_publish_log");
        // 立即发布
        if ("1".equals(type)) {
            Map<String, Object> entity = entityList.get(0);
            String sieOnline = MapUtils.getString(entity, "sie_online");
            if (!"1".equals(sieOnline)) {
                String name = MapUtils.getString(entity, "name");
                throw new AppException("该SMDC【" + name + "】不在线，无法下发");
            }
            publishLogItem.put("status", "publishing");
            // Committed right away, so the log row exists before the order is queued, in the same
            // way as in sendDeleteOrderToSmdc.
            publishLog.create(publishLogItem);
            publishLog.getMeta().flush();
            publishLog.getMeta().commit();

            // 发消息
            RecordSet redisUtils = rs.getMeta().get("redis_utils");
            String topic = String.format("SIIOT/Edge/%s", entity.get("mark"));
            HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
            if (httpServletRequest == null) {
                throw new AppException("httpServletRequest为空");
            }
            String requestIp = IPUtil.getIpAddr(httpServletRequest);
            // The fields are, in order: operation, gateway id, caller IP, topic, program id and
            // log id, followed by a trailing "|" and a fixed label.
            String message = "programPublish"
                    + "|" + gatewayId
                    + "|" + requestIp
                    + "|" + topic
                    + "|" + programId
                    + "|" + logId
                    +"|";
            message += "边缘编程发布";
            redisUtils.call("publish", "iiot:queue:data:order:project", message);
        }
        // 定时发布
        else {
            if (StringUtils.isBlank(publishTime)) {
                throw new AppException("请选择发布时间");
            }
            // DateUtil.getTime converts the text to epoch milliseconds, so the comparisons below
            // work in ms.
            Long publishTs = DateUtil.getTime(publishTime);
            // A time earlier than now is rejected, while a time equal to now passes.
            if (publishTs < System.currentTimeMillis()) {
                throw new AppException("发布时间不能小于当前时间");
            }
            if (StringUtils.isBlank(validEndTime)) {
                throw new AppException("请选择有效结束时间");
            }
            Long validEndTs = DateUtil.getTime(validEndTime);
            // The end time may equal the publish time but may not come before it.
            if (validEndTs < publishTs) {
                throw new AppException("有效结束时间不能小于发布时间");
            }
            publishLogItem.put("status", "ready");
            // checkExistReadyLog later compares valid_end_time with the current time and marks the
            // row error once that time has passed.
            publishLogItem.put("valid_end_time", DateUtil.toDate(validEndTime));
            publishLog.create(publishLogItem);
            publishLog.getMeta().flush();
            publishLog.getMeta().commit();
        }
        return true;
    }

    /**
     * Blocks its calling thread forever. Each pass runs one check and then sleeps 10 s. Exceptions
     * are logged and the loop goes on, and an exception thrown before the sleep skips that pause.
     */
    public void checkPublishLog(RecordSet rs) {
        while (true) {
            try {
                checkPublishLogProcess(rs);
                Thread.sleep(10 * 1000);
            }
            catch (Exception e) {
                logger.error("定时检测边缘编程发布任务异常", e);
            }
        }
    }

    /**
     * Each pass works on a fresh Meta placed in the context handler. The finally block closes it
     * and clears the context on every path, so no state carries over between passes.
     */
    private void checkPublishLogProcess(RecordSet rs) {
        Meta meta = rs.getMeta().createNewMeta();
        try{
            BaseContextHandler.setMeta(meta);
            List<String> statusList = Arrays.asList("ready", "publishing");
            Filter filter = Filter.in("status", statusList);
            // The rows are fetched newest first. checkExistReadyLog relies on this order so that
            // the first ready row it sees for a program is the latest one.
            List<Map<String, Object>> programPublishLogList = meta.get("iiot_edge_program_publish_log").search(filter, Arrays.asList("*"), 1000000, 0, "create_date desc");
            if (CollectionUtils.isEmpty(programPublishLogList)) {
                logger.info("定时检测，不存在待发布、发布中的边缘编程日志，无需执行");
                return;
            }

            // 正在发布中的
            List<Map<String, Object>> publishingList = programPublishLogList.stream().filter(bean -> "publishing".equals(MapUtils.getString(bean, "status")))
                    .collect(Collectors.toList());
            // Called even when the list is empty, in which case the method only logs and returns.
            checkExistPublishingLog(meta, publishingList);

            List<Map<String, Object>> readyList = programPublishLogList.stream().filter(bean -> "ready".equals(MapUtils.getString(bean, "status")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(readyList)) {
                checkExistReadyLog(meta, readyList);
            }
            // Pushes the batched status changes made by both checks before the meta is closed.
            meta.flush();
        }
        catch (Exception ex){
            logger.error("边缘编程-->定时检测发布日志{}异常,错误信息", ex);
        }
        finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Marks a publishing row as error once more than 15000 ms have passed since its publish_time.
     * For example, a row published at 10:00:00.000 is still left alone at 10:00:14 but fails at
     * 10:00:16. Only id, status and remark are written.
     */
    private void checkExistPublishingLog(Meta meta, List<Map<String, Object>> publishingList) {
        if (CollectionUtils.isEmpty(publishingList)) {
            logger.info("定时检测，不存在发布中的边缘编程，无需执行延迟发布检查");
            return;
        }
        // 发布中的日志，时间超过15s
        List<Map<String, Object>> updateList = new ArrayList<>();
        for (Map<String, Object> logItem : publishingList) {
            Map<String, Object> updateItem = new HashMap<>();
            updateItem.put("id", logItem.get("id"));
            String publishTime = MapUtils.getString(logItem, "publish_time");
            Long publishTimeLong = DateUtil.getTime(publishTime);
            Long currentTs = System.currentTimeMillis();
            if (currentTs > publishTimeLong + 15000) {
                updateItem.put("status", "error");
                updateItem.put("remark", "超时");
                updateList.add(updateItem);
            }
        }
        if (updateList.size() > 0) {
            meta.get("iiot_edge_program_publish_log").batchUpdate(updateList);
        }
    }

    /**
     * Decides the fate of each ready row. It becomes error if its program is gone or its end time
     * has passed, and cancel if a newer row for the same program was already sent in this pass. It
     * is sent and marked publishing if it is due, its gateway is online and a session exists.
     * Otherwise it stays ready for the next pass.
     */
    private void checkExistReadyLog(Meta meta, List<Map<String, Object>> readyList) {
        if (CollectionUtils.isEmpty(readyList)) {
            logger.info("定时检测，不存在定时发布的边缘编程，无需执行延迟发布检查");
            return;
        }
        List<String> entityIds = readyList.stream().map(bean -> MapUtils.getString(bean, "belong_smdc"))
                .distinct().collect(Collectors.toList());
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) meta.get("iiot_thing_entity")
                .call("search_origin", Filter.in("id", entityIds), Arrays.asList("mark", "sie_online"), 1000000, 0, "");
        // When none of the gateways is found, every ready row is left as it is rather than being
        // marked.
        if (CollectionUtils.isEmpty(entityList)) {
            logger.error("物实体不存在，边缘编程的延迟发布不执行");
            return;
        }
        List<String> programIdsByLog = readyList.stream()
                .map(bean -> MapUtils.getString(bean, "program_id"))
                .distinct().collect(Collectors.toList());
        List<Map<String, Object>> programList = meta.get("iiot_edge_program")
                .search(Filter.in("id", programIdsByLog), Arrays.asList("*"), programIdsByLog.size(), 0, "");
        // With no program rows at all, the method returns before the per-row loop, so these logs
        // stay ready instead of being marked error.
        if (CollectionUtils.isEmpty(programList)) {
            return;
        }
        Map<String, Map<String, Object>> id2Program = programList.stream()
                .collect(Collectors.toMap(bean -> MapUtils.getString(bean, "id"), bean -> bean));

        Map<String, String> entityId2Online = entityList.stream()
                .collect(Collectors.toMap(bean -> MapUtils.getString(bean, "id"),
                        bean -> MapUtils.getString(bean, "sie_online")));

        // 每个smdc使用自己的mark作为topic
        Map<String, Object> entityId2Mark = new HashMap<>();
        for (Map<String, Object> entityItem : entityList) {
            entityId2Mark.put(MapUtils.getString(entityItem, "id"), entityItem.get("mark"));
        }
        // Collects the programs sent in this pass. Because the rows arrive newest first, any older
        // ready row for the same program is then cancelled. Entries are added only after a session
        // is found.
        Set<String> programIds = new HashSet<>();
        List<Map<String, Object>> updateList = new ArrayList<>();

        for (Map<String, Object> programPublishLogItem : readyList) {
            String logId = MapUtils.getString(programPublishLogItem, "id");
            String programId = MapUtils.getString(programPublishLogItem, "program_id");
            Map<String, Object> updateItem = new HashMap<>();
            updateItem.put("id", logId);
            // 该边缘编程是否存在，不存在修改发布状态为error
            if (!id2Program.containsKey(programId)) {
                updateItem.put("status", "error");
                updateItem.put("remark", "该边缘编程不存在");
                updateList.add(updateItem);
                continue;
            }
            // 如果是已存在，则取消
            if (programIds.contains(programId)) {
                updateItem.put("status", "cancel");
                updateItem.put("remark", "存在多条相同的发布，只执行最新一条");
                updateList.add(updateItem);
                continue;
            }

            // 如果超过有效结束时间，则修改发布状态为error
            String validEndTime = MapUtils.getString(programPublishLogItem, "valid_end_time");
            // A blank end time skips this check, so such a row can never expire here.
            if (StringUtils.isNotBlank(validEndTime)) {
                Long validEndTimeTs = DateUtil.getTime(validEndTime);
                Long currentTime = System.currentTimeMillis();
                if (currentTime > validEndTimeTs) {
                    updateItem.put("status", "error");
                    updateItem.put("remark", "超过有效结束时间" + validEndTime);
                    updateList.add(updateItem);
                    continue;
                }
            }

            // 如果未到发布时间， 不执行
            String publishTime = MapUtils.getString(programPublishLogItem, "publish_time");
            // A row that is not yet due stays ready and is looked at again on the next pass, about
            // 10 s later.
            if (StringUtils.isNotBlank(publishTime)) {
                Long publishTimeTs = DateUtil.getTime(publishTime);
                Long currentTime = System.currentTimeMillis();
                if (currentTime < publishTimeTs) {
                    continue;
                }
            }

            // 该smdc是否在线，如果该smdc不存在或不在线，则直接不处理
            String smdcId = MapUtils.getString(programPublishLogItem, "belong_smdc");
            String sieOnline = entityId2Online.get(smdcId);
            // An unknown or offline gateway leaves the row ready. It is retried on each pass until
            // its end time passes.
            if (!"1".equals(sieOnline)) {
                continue;
            }
            String topic = String.format("SIIOT/Edge/%s", entityId2Mark.get(smdcId));

            // 下发
            RecordSet session = (RecordSet) meta.get("net_manager").call("findSessions", "netty_channel", "iiot_access", "1", smdcId);
            if (session != null && session.any()) {
                // The row is marked publishing before the send. If every send throws, it remains
                // publishing without content, and checkExistPublishingLog turns it into error
                // after 15 s.
                programIds.add(programId);
                updateItem.put("status", "publishing");
                updateList.add(updateItem);
                Message msg = new Message();
                Long ts = System.currentTimeMillis();
                msg.ts = ts;
                msg.reporter = "iiot";
                // The log id travels as requestId, which ties the message to its publish-log row.
                msg.requestId = String.valueOf(logId);
                msg.type = "OrderIssued";
                Data data = new Data();
                data.dataType = "ProgramUpdate";
                Map<String, Object> programItem = id2Program.get(programId);
                // Goes through the model lookup rather than a direct call. The payload therefore
                // has bookkeeping fields removed, integer enums, a ParentPath and an Id key.
                Map<String, Object> publishProgram = (Map<String, Object>) meta.get("iiot_edge_program").call("getPublishProgramJson", programItem);
                List<Map<String, Object>> programPulishList = new ArrayList<>();
                programPulishList.add(publishProgram);
                data.params = new LinkedHashMap<>();
                data.params.put("programs", programPulishList);
                msg.data = data;
                String sendStr = JSON.toJSONString(msg);
                boolean isSuccess = true;
                String sendMsg = String.format("边缘编程发布：topic:【%s】,消息内容：【%s】", topic, sendStr);
                logger.info("边缘编程定时发布-下发-->" + sendMsg);
                try {
                    // The same UTF-8 bytes are published on every matching session, all on the
                    // gateway's topic.
                    for (RecordSet sessionItem : session) {
                        sessionItem.call("publish", sendStr.getBytes(StandardCharsets.UTF_8), topic, 0, false);
                    }
                    // content is written only when all sends succeed, so a failed send leaves no
                    // content on the row.
                    updateItem.put("content", sendStr);
                } catch (Exception ex) {
                    isSuccess = false;
                    sendMsg = sendMsg + ex.toString();
                    logger.error("边缘编程定时发布-下发异常-->" + sendMsg, ex);
                }
            }
        }
        if (updateList.size() > 0) {
            meta.get("iiot_edge_program_publish_log").batchUpdate(updateList);
        }
    }

    /**
     * Turns the map into a ProgramGroups tree through a JSON round trip. Groups are reconciled
     * first, because that step returns the path-to-id map that the program reconciliation needs
     * for GroupId. Programs are then reconciled against the gateway's rows plus any row whose id
     * appears in the tree.
     */
    @SDK.MethodService
    public void saveEdgeProgramWithGroup(RecordSet rs, String gatewayId, Map<String, Object> programJson) {
        // 执行新增、修改
        String programStr = JSONObject.toJSONString(programJson);
        ProgramGroups programGroups = JSONObject.parseObject(programStr, ProgramGroups.class);
        // The root node is passed with a null parent path, so it is not stored as a group itself.
        List<Map<String, Object>> programGroupsByFile = getProgramGroupListByProgramGroups(rs, gatewayId, null, programGroups);
        // smdc已有的所有分组
        List<Map<String, Object>> programGroupByDb = rs.getMeta().get("iiot_edge_program_group")
                .search(Filter.equal("belong_smdc", gatewayId), Arrays.asList("belong_smdc", "name", "parent_id", "parent_path"), 10_000, 0, "");

        // 缺少的分组新增，已有的更新，多余的删除
        Map<String, String> group2IdMap = saveOrUpdateProgramGroup(rs, gatewayId, programGroupsByFile, programGroupByDb);

        // 从程序中获取的列表
        List<Map<String, Object>> programsByFile = getProgramListByProgramGroups(rs, gatewayId, null, programGroups);
        Filter filterProgram = Filter.equal("BelongSmdc", gatewayId);
        List<String> ids = programsByFile.stream().filter(bean -> bean.get("id") != null).map(bean -> (String) bean.get("id")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(ids)) {
            // With the OR, a program listed by id is matched and updated even if it is stored
            // under another gateway. Its BelongSmdc is then set to this gateway.
            filterProgram.or(Filter.in("id", ids));
        }
        List<Map<String, Object>> programByDb = rs.search(filterProgram, Arrays.asList("*"), 1000000, 0, "");

        saveOrUpdateProgram(rs, gatewayId, programsByFile, programByDb, group2IdMap);
    }

    /**
     * Flattens the tree into group maps of belong_smdc, name and parent_path, depth first. The
     * root call, whose parent path is null, adds no group. For a root "Program" with child "A" and
     * grandchild "B", this yields A with parent_path "" and B with parent_path "A".
     */
    private List<Map<String, Object>> getProgramGroupListByProgramGroups(RecordSet rs, String gatewayId, String parentGroupPath, ProgramGroups programGroups) {
        if (programGroups == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> programGroupList = new ArrayList<>();
        String groupPath = null;
        // A parent named "Program" is not put into paths, so the root's children start new paths
        // of their own.
        if (parentGroupPath == null || "Program".equals(parentGroupPath)) {
            groupPath = programGroups.Name;
        } else {
            groupPath = parentGroupPath + "." + programGroups.Name;
        }
        // 第一层的Program不加入分组
        if (StringUtils.isNotBlank(parentGroupPath)) {
            Map<String, Object> programGroup = new HashMap<>();
            programGroup.put("belong_smdc", gatewayId);
            programGroup.put("name", programGroups.Name);

            // 如果是根分组，则parent_path为空
            if (StringUtils.isBlank(parentGroupPath) || "Program".equals(parentGroupPath)) {
                programGroup.put("parent_path", "");
            } else {
                programGroup.put("parent_path", parentGroupPath);
            }
            programGroupList.add(programGroup);
        }
        List<ProgramGroups> childProgramGroups = programGroups.ProgramGroups != null ? programGroups.ProgramGroups : new ArrayList<>();
        for (ProgramGroups childProgramGroup : childProgramGroups) {
            List<Map<String, Object>> childProgramGroupList = getProgramGroupListByProgramGroups(rs, gatewayId, groupPath, childProgramGroup);
            if (CollectionUtils.isNotEmpty(childProgramGroupList)) {
                programGroupList.addAll(childProgramGroupList);
            }
        }
        return programGroupList;
    }

    /**
     * Collects every program in the tree and sets BelongSmdc and GroupName to the full path of its
     * node. A program under the "B" node in the example above gets "A.B", and programs directly
     * under a root named "Program" get "".
     */
    private List<Map<String, Object>> getProgramListByProgramGroups(RecordSet rs, String gatewayId,
                                                                    String parentGroupPath, ProgramGroups programGroups) {
        if (programGroups == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> programList = new ArrayList<>();
        String groupPath = null;
        if (parentGroupPath == null || "Program".equals(parentGroupPath)) {
            groupPath = programGroups.Name;
        } else {
            groupPath = parentGroupPath + "." + programGroups.Name;
        }
        List<Programs> programs = programGroups.Programs;
        if (CollectionUtils.isNotEmpty(programs)) {
            for (Programs program : programs) {
                Map<String, Object> programJson = program.getRowJson();
                programJson.put("BelongSmdc", gatewayId);
                // 由于分组名称存在 parentPath.groupName，所以第一级的父级分组为“”
                if (StringUtils.isNotBlank(groupPath) && !"Program".equals(groupPath)) {
                    programJson.put("GroupName", groupPath);
                }
                else {
                    programJson.put("GroupName", "");
                }
                programList.add(programJson);
            }
        }
        List<ProgramGroups> childProgramGroups = programGroups.ProgramGroups != null ? programGroups.ProgramGroups : new ArrayList<>();
        for (ProgramGroups childProgramGroup : childProgramGroups) {
            List<Map<String, Object>> childProgramList = getProgramListByProgramGroups(rs, gatewayId, groupPath, childProgramGroup);
            if (CollectionUtils.isNotEmpty(childProgramList)) {
                programList.addAll(childProgramList);
            }
        }
        return programList;
    }

    /**
     * Returns a map from each group's full path to its id. If the tree has no groups, every stored
     * group of the gateway is deleted and an empty map is returned. Otherwise groups are matched
     * by name and parent_path, new ids are generated for unmatched ones, and stored groups that do
     * not appear are deleted.
     */
    private Map<String, String> saveOrUpdateProgramGroup(RecordSet rs, String gatewayId,
                                                         List<Map<String, Object>> programGroupsByFile,
                                                         List<Map<String, Object>> programGroupsByDb) {
        if (CollectionUtils.isEmpty(programGroupsByFile)) {
            if (CollectionUtils.isNotEmpty(programGroupsByDb)) {
                List<String> delIds = programGroupsByDb.stream()
                        .map(programGroup -> programGroup.get("id").toString()).collect(Collectors.toList());
                rs.getMeta().get("iiot_edge_program_group").browse(delIds).call("delete_origin");
            }
            return new HashMap<>();
        }
        Map<String, String> group2IdMap = new HashMap<>();
        // 已有的分组，获取id
        if (CollectionUtils.isNotEmpty(programGroupsByDb)) {
            for (Map<String, Object> programGroup : programGroupsByDb) {
                String id = programGroup.get("id").toString();
                String groupName = programGroup.get("name").toString();
                // A stored null parent_path is treated as "", so it matches the root groups built
                // from the tree.
                String parentPath = MapUtils.getString(programGroup, "parent_path", "");
                for (Map<String, Object> programGroupItemByFile : programGroupsByFile) {
                    // A tree group that matches a stored group takes the stored id, so that group
                    // is updated rather than recreated.
                    if (groupName.equals(programGroupItemByFile.get("name")) && parentPath.equals(programGroupItemByFile.get("parent_path"))) {
                        programGroupItemByFile.put("id", id);
                    }
                }
            }
        }


        List<String> existIds = programGroupsByDb.stream()
                .map(programGroup -> programGroup.get("id").toString()).collect(Collectors.toList());
        if (existIds == null) {
            existIds = new ArrayList<>();
        }
        // 按照父级分组分组
        Map<String, List<Map<String, Object>>> group2ChildGroup = programGroupsByFile.stream().collect(Collectors.groupingBy(m -> (String) m.get("parent_path")));
        // Only groups with an empty parent_path are roots. Groups that cannot be reached from a
        // root are neither added nor kept.
        List<Map<String, Object>> firstGroupList = group2ChildGroup.get("");
        if (CollectionUtils.isNotEmpty(firstGroupList)) {
            List<Map<String, Object>> allList = new ArrayList<>();
            for (Map<String, Object> programGroup : firstGroupList) {
                Map<String, Object> addItem = new HashMap<>();
                String id = MapUtils.getString(programGroup, "id");
                if (StringUtils.isBlank(id)) {
                    id = IdGenerator.nextId();
                }
                addItem.put("id", id);
                addItem.put("name", programGroup.get("name"));
                allList.add(addItem);
                // 递归设置子分组
                String currentGroup = (String) programGroup.get("name");
                // A root group's children are keyed by the root's name alone, because for them
                // parent_path equals that name.
                if (group2ChildGroup.containsKey(currentGroup)) {
                    List<Map<String, Object>> childGroupList = getChildGroup(group2ChildGroup, currentGroup, id);
                    if (CollectionUtils.isNotEmpty(childGroupList)) {
                        allList.addAll(childGroupList);
                    }
                }
            }
            // Builds the keys for group2IdMap. For example, name "B" with parent_path "A" is
            // stored as "A.B", and a root "A" as just "A".
            for (Map<String, Object> addItem : allList) {
                addItem.put("belong_smdc", gatewayId);
                String currentGroup = (String) addItem.get("name");
                String parentPath = MapUtils.getString(addItem, "parent_path", "");
                if (StringUtils.isNotBlank(parentPath)) {
                    currentGroup = parentPath + "." + currentGroup;
                }
                group2IdMap.put(currentGroup, (String) addItem.get("id"));
            }
            List<Map<String, Object>> addList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            // Starts with every stored id and removes the ones that are kept, so whatever remains
            // is deleted.
            List<String> delIds = new ArrayList<>(existIds);
            for (Map<String, Object> groupItem : allList) {
                String id = MapUtils.getString(groupItem, "id");
                if (existIds.contains(id)) {
                    updateList.add(groupItem);
                } else {
                    addList.add(groupItem);
                }
                if (delIds.contains(id)) {
                    delIds.remove(id);
                }
            }
            // Deletes run first, then creates, then updates.
            if (CollectionUtils.isNotEmpty(delIds)) {
                rs.getMeta().get("iiot_edge_program_group").browse(delIds).call("delete_origin");
            }
            if (CollectionUtils.isNotEmpty(addList)) {
                rs.getMeta().get("iiot_edge_program_group").create(addList);
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                rs.getMeta().get("iiot_edge_program_group").batchUpdate(updateList);
            }
        }
        return group2IdMap;
    }

    /**
     * Builds rows for the children of parentGroup, whose full path is also each child's
     * parent_path, and links each child to parentId. It recurses depth first, so every parent row
     * comes before its children in the result.
     */
    private List<Map<String, Object>> getChildGroup(Map<String, List<Map<String, Object>>> group2ChildGroup, String parentGroup, String parentId) {
        List<Map<String, Object>> groupList = group2ChildGroup.get(parentGroup);
        if (CollectionUtils.isEmpty(groupList)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> childGroup : groupList) {
            Map<String, Object> addItem = new HashMap<>();
            String id = MapUtils.getString(childGroup, "id");
            if (StringUtils.isBlank(id)) {
                id = IdGenerator.nextId();
            }
            addItem.put("id", id);
            addItem.put("name", childGroup.get("name"));
            addItem.put("parent_id", parentId);
            addItem.put("parent_path", parentGroup);
            result.add(addItem);
            // 递归设置子分组

            String currentGroup = childGroup.get("parent_path") + "." + childGroup.get("name");
            if (group2ChildGroup.containsKey(currentGroup)) {
                List<Map<String, Object>> childGroupList = getChildGroup(group2ChildGroup, currentGroup, id);
                if (CollectionUtils.isNotEmpty(childGroupList)) {
                    result.addAll(childGroupList);
                }
            }
        }
        return result;
    }

    /**
     * Matches programs from the tree to stored rows: first by an explicit "Id" key, otherwise by
     * "GroupName.Name". Unmatched tree programs are created, and stored programs matched neither
     * by key nor by id are deleted. With an empty tree, every stored program in programByDb is
     * deleted.
     */
    private void saveOrUpdateProgram(RecordSet rs, String gatewayId, List<Map<String, Object>> programByFile,
                                     List<Map<String, Object>> programByDb, Map<String, String> group2IdMap) {
        if (CollectionUtils.isEmpty(programByFile)) {
            if (CollectionUtils.isNotEmpty(programByDb)) {
                List<String> delIds = programByDb.stream()
                        .map(program -> program.get("id").toString()).collect(Collectors.toList());
                rs.browse(delIds).call("delete_origin");
            }
            return;
        }
        for (Map<String, Object> program : programByFile) {
            String groupName = (String) program.get("GroupName");
            // A program with a blank GroupName keeps whatever GroupId it already carries. A path
            // missing from group2IdMap sets GroupId to null.
            if(StringUtils.isNotBlank(groupName)){
                program.put("GroupId", group2IdMap.get(groupName));
            }
        }
        // With no stored rows, every program from the tree is created directly and the matching
        // below is skipped.
        if (CollectionUtils.isEmpty(programByDb)) {
            rs.create(programByFile);
            return;
        }
        Map<String, Map<String, Object>> groupName2Program = new HashMap<>();
        Map<String, Map<String, Object>> id2ProgramDb = new HashMap<>();
        for (Map<String, Object> program : programByDb) {
            String groupName = (String) program.get("GroupName");
            if (groupName == null) {
                groupName = "";
            }
            String name = (String) program.get("Name");
            // Ungrouped programs use an empty group, so "Pump" without a group becomes ".Pump" and
            // "Pump" in "A.B" becomes "A.B.Pump".
            groupName2Program.put(groupName + "." + name, program);
            id2ProgramDb.put(program.get("id").toString(), program);
        }
        List<Map<String, Object>> addList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        List<String> delList = new ArrayList<>();
        Map<String, Map<String, Object>> groupName2ProgramByFile = new HashMap<>();
        List<String> idsByFile = new ArrayList<>();
        for (Map<String, Object> program : programByFile) {
            String groupName = (String) program.get("GroupName");
            if (groupName == null) {
                groupName = "";
            }
            String name = (String) program.get("Name");
            String groupAndName = groupName + "." + name;
            String groupId = group2IdMap.get(groupName);
            if(StringUtils.isNotBlank(groupId)){
                program.put("GroupId", groupId);
            }
            program.put("PublishStatus", "published");
            // 传入了id
            if (program.containsKey("Id")) {
                String id = program.get("Id").toString();
                program.put("id", program.remove("Id"));
                if (id2ProgramDb.containsKey(id)) {
                    updateList.add(program);
                }
                else {
                    addList.add(program);
                }
                idsByFile.add(id);
            }
            // 没有id，判断分组+名称是否存在
            else if (groupName2Program.containsKey(groupAndName)) {
                Map<String, Object> programInDb = groupName2Program.get(groupAndName);
                String id = programInDb.get("id").toString();
                program.put("id", id);
                updateList.add(program);
            }
            else {
                addList.add(program);
            }
            groupName2ProgramByFile.put(groupAndName, program);
        }
        for (Map<String, Object> program : programByDb) {
            String groupName = (String) program.get("GroupName");
            if (groupName == null) {
                groupName = "";
            }
            String name = (String) program.get("Name");
            String groupAndName = groupName + "." + name;
            String id = program.get("id").toString();
            // A stored row is kept only when its "group.name" key or its id appears among the
            // programs from the tree.
            if(!groupName2ProgramByFile.containsKey(groupAndName) && !idsByFile.contains(id)){
                delList.add(id);
            }
        }
        if (delList.size() > 0) {
            rs.browse(delList).call("delete_origin");
        }
        if (addList.size() > 0) {
            rs.create(addList);
        }
        if (updateList.size() > 0) {
            rs.batchUpdate(updateList);
        }
    }

    /**
     * Builds the export tree. Null GroupName values are set to "" on the input maps, so ungrouped
     * programs land on the root. Programs are grouped by their full path, and parent_path is
     * mapped to child names so that the tree can be walked from the root "".
     */
    private ProgramGroups getProgramGroups(List<Map<String, Object>> programList, List<Map<String, Object>> groupList) {
        if (programList == null) {
            ProgramGroups programGroups = new ProgramGroups();
            programGroups.Name = "Program";
            programGroups.Description = "";
            programGroups.Programs = new ArrayList<>();
            programGroups.ProgramGroups = new ArrayList<>();
            return programGroups;
        }
        for (Map<String, Object> program : programList) {
            if (program.get("GroupName") == null) {
                program.put("GroupName", "");
            }
        }
        // groupingBy rejects null keys, which is why the loop above replaces null GroupName values
        // first.
        Map<String, List<Map<String, Object>>> programsByGroupMap = programList.stream().collect(Collectors.groupingBy(program -> (String) program.get("GroupName")));
        Map<String, List<String>> group2ChildGroup = new HashMap<>();
        for (Map<String, Object> groupItem : groupList) {
            String groupName = (String) groupItem.get("name");
            String parentPath = (String) groupItem.get("parent_path");
            if (parentPath == null) {
                parentPath = "";
            }
            if (group2ChildGroup.get(parentPath) == null) {
                group2ChildGroup.put(parentPath, new ArrayList<>());
            }
            group2ChildGroup.get(parentPath).add(groupName);
        }
        return getProgramGroupsByGroupName(programsByGroupMap, group2ChildGroup, "");
    }

    /**
     * Builds one node for the full path groupName and recurses into its children. The node's name
     * is the last segment, so "A.B" becomes "B", and the blank path becomes "Program". Programs
     * whose GroupName is not a path reached from the root are left out of the tree.
     */
    private ProgramGroups getProgramGroupsByGroupName(Map<String, List<Map<String, Object>>> programsByGroupMap,
                                                      Map<String, List<String>> group2ChildGroup,
                                                      String groupName) {
        ProgramGroups programGroups = new ProgramGroups();
        if (StringUtils.isBlank(groupName)) {
            programGroups.Name = "Program";
        } else {
            programGroups.Name = groupName.substring(groupName.lastIndexOf(".") + 1);
        }
        programGroups.Description = "";

        // 设置子程序
        List<Map<String, Object>> currentProgramList = programsByGroupMap.get(groupName);
        if (CollectionUtils.isEmpty(currentProgramList)) {
            programGroups.Programs = new ArrayList<>();
        } else {
            List<Programs> programs = new ArrayList<>();
            for (Map<String, Object> programJson : currentProgramList) {
                Programs programsItem = Programs.of(programJson);
                programs.add(programsItem);
            }
            programGroups.Programs = programs;
        }

        // 设置子分组
        List<String> childGroupNames = group2ChildGroup.get(groupName);
        if (CollectionUtils.isEmpty(childGroupNames)) {
            programGroups.ProgramGroups = new ArrayList<>();
        }
        else {
            List<ProgramGroups> programGroupsList = new ArrayList<>();
            for (String childGroupName : childGroupNames) {
                String finalChildGroupName = "";
                if(StringUtils.isBlank(groupName)){
                    finalChildGroupName = childGroupName;
                }
                else {
                    // The child's full path is passed on, which is also the parent_path key that
                    // its own children are stored under.
                    finalChildGroupName = groupName + "." + childGroupName;
                }
                ProgramGroups childProgramGroups = getProgramGroupsByGroupName(programsByGroupMap, group2ChildGroup, finalChildGroupName);
                programGroupsList.add(childProgramGroups);
            }
            programGroups.ProgramGroups = programGroupsList;
        }

        return programGroups;
    }

    /**
     * Builds the payload sent to a gateway from a copy of the row, leaving the caller's map
     * unchanged. It removes the owner, tenant, audit and GroupId fields, turns the mode and
     * condition enums into integers, and renames id to Id.
     */
    public Map<String, Object> getPublishProgramJson(RecordSet rs, Map<String, Object> program) {
        Map<String, Object> publishProgram = new HashMap<>(program);
        publishProgram.remove("BelongSmdc");
        publishProgram.remove("tenant_id");
        publishProgram.remove("create_user");
        publishProgram.remove("create_date");
        publishProgram.remove("update_user");
        publishProgram.remove("update_date");
        publishProgram.remove("GroupId");
        // MapUtils.getIntValue parses the stored string, so "4" becomes 4, and it yields 0 when
        // the key is missing.
        publishProgram.put("ExecuteType", MapUtils.getIntValue(program, "ExecuteType"));
        publishProgram.put("StartScriptMode", MapUtils.getIntValue(program, "StartScriptMode"));
        publishProgram.put("StartConditionType", MapUtils.getIntValue(program, "StartConditionType"));
        publishProgram.put("StopScriptMode", MapUtils.getIntValue(program, "StopScriptMode"));
        publishProgram.put("StopConditionType", MapUtils.getIntValue(program, "StopConditionType"));
        // A blank group gives ParentPath "Program", and GroupName "A.B" gives "Program.A.B". This
        // mirrors the root name that import and export use.
        if (StringUtils.isBlank((String) program.get("GroupName"))) {
            publishProgram.put("ParentPath", "Program");
        } else {
            publishProgram.put("ParentPath", "Program." + program.get("GroupName"));
        }
        publishProgram.remove("GroupName");
        publishProgram.put("Id", publishProgram.remove("id"));
        return publishProgram;
    }

    /**
     * Bumps a three-part version. For example, "1.0.5" becomes "1.0.6", "1.0.99" becomes
     * "1.0.100", "1.2.100" becomes "1.3.0" and "1.100.100" becomes "2.0.0". A blank value or any
     * other part count gives "1.0.0", and a non-numeric part throws NumberFormatException.
     */
    private String addVersion(String version) {
        if (StringUtils.isBlank(version)) {
            return "1.0.0";
        }
        String[] versionArray = version.split("\\.");
        if (versionArray.length != 3) {
            return "1.0.0";
        }
        int num1 = Integer.parseInt(versionArray[0]);
        int num2 = Integer.parseInt(versionArray[1]);
        int num3 = Integer.parseInt(versionArray[2]);
        if (num3 < 100) {
            num3 = num3 + 1;
            return num1 + "." + num2 + "." + num3;
        } else if (num2 < 100) {
            return num1 + "." + (num2 + 1) + ".0";
        } else {
            return (num1 + 1) + ".0.0";
        }
    }

    private void savePublishErrorLog(RecordSet rs, String logId, String msg) {
        Map<String, Object> log = new HashMap<>();
        log.put("status", "error");
    }

    /**
     * Rejects an incoming program whose gateway, group path and name key already exists in stored
     * rows, either when it has no id or when its id equals that stored row's id. An incoming
     * program with a different non-blank id passes. Incoming programs are compared only against
     * stored rows, not against each other.
     */
    private void checkProgramParam(RecordSet rs, List<Map<String, Object>> valuesList) {
        List<String> smdcIds = valuesList.stream().map(item->MapUtils.getString(item, "BelongSmdc"))
                .distinct().collect(Collectors.toList());
        List<Map<String, Object>> existProgramList = rs.search(Filter.in("BelongSmdc", smdcIds),
                Arrays.asList("*"), 10000000, 0, null);
        if (CollectionUtils.isEmpty(existProgramList)) {
            return;
        }
        Map<String, String> path2IdMap = new HashMap<>();
        for (Map<String, Object> existProgram : existProgramList) {
            String smdcId = MapUtils.getString(existProgram, "BelongSmdc", "");
            String groupName = MapUtils.getString(existProgram, "GroupName", "");
            String name = MapUtils.getString(existProgram, "Name", "");
            // The key joins gateway, group path and name with dots, such as "g1.A.B.Pump". When
            // several stored rows share a key, the id of the last one read wins.
            path2IdMap.put(smdcId+"."+groupName+"."+name,
                    MapUtils.getString(existProgram, "id"));
        }

        for (Map<String, Object> program : valuesList) {
            String id = MapUtils.getString(program, "id", "");
            String smdcId = MapUtils.getString(program, "BelongSmdc", "");
            String groupName = MapUtils.getString(program, "GroupName", "");
            String name = MapUtils.getString(program, "Name", "");
            String path = smdcId+"."+groupName+"."+name;
            if (path2IdMap.containsKey(path)) {
                if (StringUtils.isBlank(id) || id.equals(path2IdMap.get(path))) {
                    throw new AppException("相同分组下，不允许有重复的编程名称【" + name + "】");
                }
            }
        }
    }
}
