/*
 * Declares a stored business model with one row per publish, delete or stop order sent to an smdc
 * entity, recording its status, its timestamps, the request IP and the ack that came back. The
 * search override runs the inherited search and then fills belong_smdc_name, which is not stored.
 * It does this with one lookup of thing-entity names keyed by the rows' belong_smdc ids, and only
 * when the requested fields cover both that name and belong_smdc, or include "*".
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_program_publish_log", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "边缘编程发布日志")
public class EdgeProgramPublishLog extends Model {

    private final static Logger logger = LoggerFactory.getLogger(EdgeProgramPublishLog.class);
    //所属smdc的物实体id
    static Property belong_smdc = Property.String().displayName("所属smdc的物实体id").isDbIndex();
    //所属smdc的物实体名称
    static Property belong_smdc_name = Property.String().displayName("所属smdc的物实体名称").isStore(Bool.False);
    //边缘编程程序id
    static Property program_id = Property.String().displayName("边缘编程id").isDbIndex();
    //发布内容
    static Property content = Property.Text().displayName("发布内容");
    //请求IP
    static Property request_ip = Property.String().displayName("请求IP");
    //发布状态
    static Property operation = Property.Enum().length(50).displayName("发布状态").values(new LinkedHashMap<String, String>() {{
        put("publish", "发布");
        put("delete", "删除");
        put("stop", "停用");
    }}).defaultValue("publish");
    //发布状态
    static Property status = Property.Enum().length(50).displayName("发布状态").values(new LinkedHashMap<String, String>() {{
        put("ready", "待发布");
        put("publishing", "发布中");
        put("success", "成功");
        put("error", "失败");
        put("cancel", "取消");
    }}).defaultValue("publishing").isDbIndex();
    //发布时间
    static Property publish_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("发布时间");
    //发布有效结束时间
    static Property valid_end_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("发布有效结束时间");
    //备注
    static Property remark = Property.String().displayName("备注").length(1000);
    //ack接收到的时间
    static Property ack_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("ack接收到的时间");
    //ack内容
    static Property ack_content = Property.String().displayName("ack内容").length(2000);

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> fields, Integer limit, Integer offset, String order) {
        // The inherited search applies the filter, field list, paging and order, so this override
        // only adds to the rows it returns.
        List<Map<String, Object>> result = rs.callSuper(EdgeProgramPublishLog.class, "search", new Object[]{filter, fields, limit, offset, order});
        // Null or empty results go back unchanged, which also avoids an entity lookup with an
        // empty id list.
        if (CollectionUtils.isEmpty(result)) {
            return result;
        }
        // A null or empty field list skips the name lookup, so belong_smdc_name stays unset.
        if (CollectionUtils.isNotEmpty(fields)) {
            // Both the name and the id must be requested because the name is found through each
            // row's belong_smdc; for example fields ["belong_smdc_name"] alone leaves the name
            // unfilled, while ["*"] fills it.
            if ((fields.contains("*") || fields.contains("belong_smdc_name")) && (fields.contains("*") || fields.contains("belong_smdc"))) {
                // Distinct ids keep the lookup small, so ten rows on two smdc entities query two
                // ids, and ids.size() is then a large enough limit.
                List<String> ids = result.stream().map(item -> (String) item.get("belong_smdc")).distinct().collect(Collectors.toList());
                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", ids), Arrays.asList("name"), ids.size(), 0, null);
                // Ids with no matching entity have no entry here, so rows pointing at them get a
                // null name.
                Map<String, String> id2Name = entityList.stream().collect(Collectors.toMap(item -> (String) item.get("id"), item -> (String) item.get("name")));
                result.forEach(item -> {
                    // Writes into the row maps returned by the inherited search, so the caller
                    // receives the enriched rows themselves.
                    item.put("belong_smdc_name", id2Name.get(item.get("belong_smdc")));
                });
            }
        }
        return result;
    }
}
