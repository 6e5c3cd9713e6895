/*
 * Declares the edge program run model, which holds a script, its execution mode, its start and
 * stop conditions and its retry settings, together with the operations that change its state.
 * delete, startUsing and stopUsing each load the selected rows, then require each smdc entity the
 * lookup returns to be online before changing anything. delete removes the rows here and in
 * iiot_edge_program and then sends a delete order. The start and stop operations write Enable to
 * both models and commit. They then publish one enable message per program to a Redis queue
 * through redis_utils, first writing a publish log row for each message. The sender takes the
 * caller's IP from the HTTP request held in the context.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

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
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_program_run", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "边缘编程")
public class EdgeProgramRun extends Model {

    private final static Logger logger = LoggerFactory.getLogger(EdgeProgramRun.class);

    static Property BelongSmdc = Property.String().displayName("所属smdc的id");
    static Property GroupId = Property.String().displayName("分组ID");
    static Property GroupName = Property.String().displayName("分组名称");
    static Property Enable = Property.Boolean().displayName("是否启用工程");
    static Property Name = Property.String().displayName("脚本名称").validationType("^[\\u4e00-\\u9fa5\\w]+$");
    static Property ScriptContent = Property.Text().displayName("脚本内容").length(100000000);
    /**
     * Keys are "1", "2" and "4", with no "3"; new records default to "1".
     */
    static Property ExecuteType = Property.Enum().length(500).displayName("执行模式").values(new LinkedHashMap<String, String>() {
        {
            put("1", "一次");
            put("2", "多次");
            put("4", "直到");
        }
    }).defaultValue("1");
    /**
     * Accepted range is 0 to 99 inclusive.
     */
    static Property ThreadNum = Property.Integer().displayName("线程号").minValue(0).maxValue(99);
    static Property ExecuteCount = Property.Integer().displayName("执行次数").defaultValue(1);
    static Property ExecuteInterval = Property.Integer().displayName("执行间隔(ms)").defaultValue(1000);


    static Property StartScriptMode = Property.Enum().displayName("开始执行").values(new LinkedHashMap<String, String>() {
        {
            put("0", "无条件");
            put("1", "表达式");
        }
    }).defaultValue("0");

    static Property StartExpression = Property.Text().displayName("开始执行表达式").length(100000000);
    /**
     * Condition keys "2", "3" and "4" here match those of StopConditionType below.
     */
    static Property StartConditionType = Property.Enum().displayName("开始执行的表达式类型").values(new LinkedHashMap<String, String>() {
        {
            put("2", "为真");
            put("3", "为假");
            put("4", "值变化");
        }
    }).defaultValue("2");
    static Property StopScriptMode = Property.Enum().displayName("结束执行模式").values(new LinkedHashMap<String, String>() {
        {
            put("0", "无条件");
            put("1", "表达式");
        }
    }).defaultValue("0");

    static Property StopExpression = Property.Text().displayName("结束执行表达式").length(100000000);
    static Property StopConditionType = Property.Enum().displayName("结束执行的表达式类型").values(new LinkedHashMap<String, String>() {
        {
            put("2", "为真");
            put("3", "为假");
            put("4", "值变化");
        }
    }).defaultValue("2");

    static Property ParaCheckExpress = Property.String().displayName("参数校验脚本");
    static Property AccomplishExpress = Property.String().displayName("完成规则脚本");


    static Property RetryEnabled = Property.Boolean().displayName("是否重试");
    static Property Count = Property.Integer().displayName("重试次数");
    static Property Interval = Property.Integer().displayName("重试间隔（ms）").defaultValue(3000);
    static Property StuffScript = Property.String().displayName("重试条件");
    static Property LogScript = Property.String().displayName("重试日志");


    static Property Version = Property.String().displayName("版本号");
    static Property Description = Property.String().displayName("描述");
    /**
     * Not persisted, so it is never read back from the database.
     */
    static Property RetryRule = Property.String().displayName("重试规则").isStore(Bool.False);

    @Override
    public boolean delete(RecordSet rs) {
        // Loads BelongSmdc, Name and GroupName before deleting, because the delete order sent at
        // the end needs them after the rows are gone.
        List<Map<String, Object>> programList = rs.search(Filter.in("id", Arrays.asList(rs.getIds())), Arrays.asList("BelongSmdc", "Name", "GroupName"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(programList)) {
            throw new AppException("未找到相关数据，请检查");
        }
        // 判断实体是否在线
        List<String> smdcIds = programList.stream().map(u -> (String) u.get("BelongSmdc")).collect(Collectors.toList());
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", smdcIds), Arrays.asList("sie_online", "name"), 10000, 0, "");
        if (CollectionUtils.isEmpty(entityMapList)) {
            throw new AppException("未找到相关实体信息，请检查");
        }
        // One offline entity aborts the whole call before anything is deleted; sie_online must
        // equal the string "1".
        for(Map<String,Object > entityMap : entityMapList){
            String sieOnline = (String)entityMap.get("sie_online");
            if(!"1".equals(sieOnline)){
                throw new AppException("实体【"+ entityMap.get("name") +"】不在线，请在线后重新尝试");
            }
        }
        // The base delete runs first, then rows with the same ids in iiot_edge_program are
        // deleted, so both models are matched by id.
        rs.callSuper(EdgeProgramRun.class, "delete");
        rs.getMeta().get("iiot_edge_program").browse(rs.getIds()).delete();
        // Receives the programList read at the start, since the deleted rows can no longer be
        // searched.
        rs.getMeta().get("iiot_edge_program").call("sendDeleteOrderToSmdc", programList);
        return true;
    }

    @SDK.MethodService
    public RecordSet startUsing(RecordSet rs) {
        // Runs the same load and online check as delete before any update is made.
        List<Map<String, Object>> programList = rs.search(Filter.in("id", Arrays.asList(rs.getIds())), Arrays.asList("BelongSmdc", "Name", "GroupName"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(programList)) {
            throw new AppException("未找到相关数据，请检查");
        }
        // 判断实体是否在线
        List<String> smdcIds = programList.stream().map(u -> (String) u.get("BelongSmdc")).collect(Collectors.toList());
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", smdcIds), Arrays.asList("sie_online", "name"), 10000, 0, "");
        if (CollectionUtils.isEmpty(entityMapList)) {
            throw new AppException("未找到相关实体信息，请检查");
        }
        for(Map<String,Object > entityMap : entityMapList){
            String sieOnline = (String)entityMap.get("sie_online");
            if(!"1".equals(sieOnline)){
                throw new AppException("实体【"+ entityMap.get("name") +"】不在线，请在线后重新尝试");
            }
        }
        // Builds one {id, Enable: true} map per selected id; the same list updates this model and
        // iiot_edge_program, matching records by id.
        List<Map<String, Object>> enableProgramList = new ArrayList<>();
        for (String id : rs.getIds()) {
            Map<String, Object> program = new HashMap<>();
            program.put("id", id);
            program.put("Enable", true);
            enableProgramList.add(program);
        }
        rs.batchUpdate(enableProgramList);
        rs.getMeta().get("iiot_edge_program").batchUpdate(enableProgramList);
        // Flush and commit before sending, so the Enable change is written before any enable order
        // goes out.
        rs.getMeta().flush();
        rs.getMeta().commit();
        sendEnableOrderToSmdc(rs, true, programList);

        return rs;
    }


    @SDK.MethodService
    public RecordSet stopUsing(RecordSet rs) {
        // Mirrors startUsing step for step, with Enable set to false.
        List<Map<String, Object>> programList = rs.search(Filter.in("id", Arrays.asList(rs.getIds())), Arrays.asList("BelongSmdc", "Name", "GroupName"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(programList)) {
            throw new AppException("未找到相关数据，请检查");
        }
        // 判断实体是否在线
        List<String> smdcIds = programList.stream().map(u -> (String) u.get("BelongSmdc")).collect(Collectors.toList());
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", smdcIds), Arrays.asList("sie_online", "name"), 10000, 0, "");
        if (CollectionUtils.isEmpty(entityMapList)) {
            throw new AppException("未找到相关实体信息，请检查");
        }
        for(Map<String,Object > entityMap : entityMapList){
            String sieOnline = (String)entityMap.get("sie_online");
            if(!"1".equals(sieOnline)){
                throw new AppException("实体【"+ entityMap.get("name") +"】不在线，请在线后重新尝试");
            }
        }
        List<Map<String, Object>> enableProgramList = new ArrayList<>();
        for (String id : rs.getIds()) {
            Map<String, Object> program = new HashMap<>();
            program.put("id", id);
            program.put("Enable", false);
            enableProgramList.add(program);
        }
        rs.batchUpdate(enableProgramList);
        rs.getMeta().get("iiot_edge_program").batchUpdate(enableProgramList);
        rs.getMeta().flush();
        rs.getMeta().commit();
        sendEnableOrderToSmdc(rs, false, programList);

        return rs;
    }


    private void sendEnableOrderToSmdc(RecordSet rs, Boolean enable, List<Map<String, Object>> programList) {
        // A null or empty list sends nothing and writes no log.
        if (CollectionUtils.isEmpty(programList)) {
            return;
        }
        // gatewayId is taken from each program's own BelongSmdc, so every message and log row
        // carries the id of that program's smdc entity, as the topic uses that entity's mark.
        RecordSet publishLog = rs.getMeta().get("iiot_edge_program_publish_log");
        RecordSet redisUtils = rs.getMeta().get("redis_utils");

        // Distinct smdc ids give one entity lookup for all programs, with mark needed for the
        // topic and sie_online for the check below.
        List<String> smdcIdList = programList.stream().map(item -> item.get("BelongSmdc").toString()).distinct().collect(Collectors.toList());
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", smdcIdList), Arrays.asList("mark", "sie_online"), 1000000, 0, "");
        // Keyed by entity id so each program finds its entity by its BelongSmdc.
        Map<String, Map<String, Object>> entityId2Map = entityList.stream().collect(Collectors.toMap(item -> item.get("id").toString(), item -> item));
        for (Map<String, Object> program : programList) {
            Map<String, Object> entity = entityId2Map.get(program.get("BelongSmdc").toString());
            // A program whose entity is missing or offline is skipped silently, with no log row
            // and no message.
            if (entity == null || !"1".equals(entity.get("sie_online"))) {
                continue;
            }
            String gatewayId = program.get("BelongSmdc").toString();
            //写发布日志 发布中
            String logId = IdGenerator.nextId();
            publishLog.create(new LinkedHashMap<String, Object>() {
                {
                    put("id", logId);
                    put("belong_smdc", gatewayId);
                    put("publish_time", new Date());
                    put("status", "publishing");
                }
            });
            publishLog.getMeta().flush();
            publishLog.getMeta().commit();
            //拼装消息发布到redis队列
            String topic = String.format("SIIOT/Edge/%s", entity.get("mark"));
            HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
            // Without a request in the context the call stops here, and log rows already committed
            // for earlier programs stay in the publishing state.
            if(httpServletRequest==null){
                throw new AppException("httpServletRequest为空");
            }
            String requestIp = IPUtil.getIpAddr(httpServletRequest);
            String programId = MapUtils.getString(program, "id");
            String name = MapUtils.getString(program, "Name");
            String parentPath = MapUtils.getString(program, "GroupName");
            // Nine pipe-separated fields: programEnable, gateway id, request IP, topic, program
            // id, log id, name, group name, and the enable flag last; a null Name or GroupName
            // appears as the text "null".
            String message = "programEnable|" + gatewayId + "|" + requestIp + "|" + topic + "|" + programId + "|" + logId + "|" + name + "|" + parentPath + "|";
            // Appends the flag as "true" or "false".
            message += enable;
            // Every enable message goes to the single queue "iiot:queue:data:order:project", and
            // the topic inside the message tells which smdc it is for.
            redisUtils.call("publish", "iiot:queue:data:order:project", message);
        }
    }

}
