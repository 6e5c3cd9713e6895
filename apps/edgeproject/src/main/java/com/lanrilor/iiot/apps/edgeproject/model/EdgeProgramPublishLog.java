/*
 * Defines the edge program publish log model, with one record per publish, delete or stop
 * operation sent to an smdc, along with its status, timing and ack details. The belong_smdc_name
 * field is not stored. Search fills it in after the parent search by looking up thing entity names
 * for the belong_smdc ids on the returned rows.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  边缘程序发布日志模型
 */
@SDK.Model(name = "iiot_edge_program_publish_log", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True,
        displayName = "边缘编程发布日志"
)
public class EdgeProgramPublishLog extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeProgramPublishLog.class);

    /**
     * 所属smdc的物实体id
     */
    static Property belong_smdc = Property.String().displayName("所属smdc的物实体id").isDbIndex();

    /**
     * 所属smdc的物实体名称
     */
    static Property belong_smdc_name = Property.String().displayName("所属smdc的物实体名称").isStore(Bool.False);

    /**
     * 程序id
     */
    static Property program_id = Property.String().displayName("所属smdc的物实体id").isDbIndex();

    /**
     * 发布内容
     */
    static Property content = Property.Text().displayName("发布内容");

    /**
     * 请求IP
     */
    static Property request_ip = Property.String().displayName("请求IP");

    /**
     * 发布操作 publish, delete, stop
     */
    static Property operation = Property.Enum().length(50).displayName("发布状态").values(
            new LinkedHashMap<String, String>() {
                {
                    // Operation keys are the stored values and the Chinese labels are display
                    // text. The default is publish.
                    put("publish", "发布");
                    put("delete", "删除");
                    put("stop", "停用");
                }
            }
    ).defaultValue("publish");

    /**
     * 发布状态 ready, publishing, success, error, cancel
     */
    static Property status = Property.Enum().length(50).displayName("发布状态").values(
            new LinkedHashMap<String, String>() {
                {
                    // Status defaults to publishing, and the ack processor later moves a record to
                    // success or error.
                    put("ready", "待发布");
                    put("publishing", "发布中");
                    put("success", "成功");
                    put("error", "失败");
                    put("cancel", "取消");
                }
            }
    ).defaultValue("publishing").isDbIndex();

    /**
     * 发布时间
     */
    static Property publish_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("发布时间");

    /**
     * 发布有效结束时间
     */
    static Property valid_end_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("发布有效结束时间");

    /**
     * 备注信息
     */
    static Property remark = Property.String().displayName("备注").length(1000);

    /**
     * 发布ack时间
     */
    static Property ack_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("ack接收到的时间");

    /**
     * ack内容
     */
    static Property ack_content = Property.String().displayName("ack内容").length(2000);

    /**
     * Wraps the parent search with the same arguments and only adds belong_smdc_name to the rows
     * it returns.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        List<Map<String, Object>> result = rs.callSuper(EdgeProgramPublishLog.class, "search", filter, properties, limit, offset,order);
        // A null or empty result is returned as is, so no entity lookup runs.
        if (CollectionUtils.isEmpty(result)) {
            return result;
        }

        // Names are filled only when both belong_smdc_name and belong_smdc are requested, or when
        // * covers them. For example, properties [belong_smdc_name] alone leaves the rows without
        // a name, because the id needed for the lookup was not requested.
        if (CollectionUtils.isNotEmpty(properties) && (properties.contains("*") || properties.contains("belong_smdc_name"))
                && (properties.contains("*") || properties.contains("belong_smdc"))) {
            // 获取物实体名称
            List<String> ids = result.stream().map(item -> (String) item.get("belong_smdc")).distinct().collect(Collectors.toList());
            // Uses distinct ids and ids.size() as the limit, so one search_origin call covers all
            // referenced entities. For example, three log rows on two smdcs give ids of size 2 and
            // a limit of 2.
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", ids), Arrays.asList("name"), ids.size(), 0, null);
            // Collectors.toMap throws IllegalStateException if two entity rows share an id. Log
            // rows whose belong_smdc matches no entity get a null name.
            Map<String, Object> id2Name = entityList.stream()
                    .collect(Collectors.toMap(item -> (String) item.get("id"), item -> item.get("name")));

            // 赋值物实体名称
            result.forEach(item -> item.put("belong_smdc_name", id2Name.get(item.get("belong_smdc"))));
        }

        return result;
    }

}
