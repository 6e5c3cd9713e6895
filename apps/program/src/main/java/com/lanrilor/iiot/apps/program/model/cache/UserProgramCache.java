/*
 * Keeps a cache copy of user programs as data records under a cache parent model. create fills
 * missing or null fields with fixed defaults, and update turns null values into empty strings.
 * Both then hand off to the inherited create and update through callSuper. initAllProgram reads
 * the iiot_program_user_program model page by page. For each page it deletes cache records with
 * the same ids and creates them again from the page, so the cache is rebuilt from the source
 * records.
 */
package com.lanrilor.iiot.apps.program.model.cache;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_program_user_program_cache", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "用户编程缓存模型")
public class UserProgramCache extends BaseModel<UserProgramCache> {

    /**
     * 日志
     */
    private final static Logger logger = LoggerFactory.getLogger(UserProgramCache.class);

    /**
     * 脚本名称
     */
    @Property(displayName = "脚本名称", dataType = DataType.STRING, length = 128, toolTips = "请输入名称")
    @Validate.NotBlank
    @Validate.Pattern(regexp = "[\\u4e00-\\u9fa5a-zA-Z0-9_]+")
    private String name;

    /**
     * 脚本内容
     */
    @Property(displayName = "脚本内容", dataType = DataType.TEXT, toolTips = "请输入脚本内容")
    private String content;

    /**
     * 队列，最大 10
     */
    @Property(displayName = "队列", dataType = DataType.INTEGER, defaultValue = "0")
    @Validate.Max(10)
    private Integer queue;

    /**
     * 优先级，最大 10
     */
    @Property(displayName = "优先级", dataType = DataType.INTEGER, defaultValue = "0")
    @Validate.Max(10)
    private Integer priority;

    /**
     * 描述
     */
    @Property(displayName = "描述", dataType = DataType.STRING, length = 500)
    private String describe;

    /**
     * 启用状态：1-启用，0-停用
     */
    @Property(displayName = "启用状态", dataType = DataType.SELECTION, defaultValue = "1", dbIndex = true)
    @Selection(values = {
            @Option(label = "启用", value = "1"),
            @Option(label = "停用", value = "0")
    })
    private String is_enable;

    /**
     * 来源
     */
    @Property(displayName = "来源", dataType = DataType.SELECTION, dbIndex = true)
    @Selection(values = {
            @Option(label = "用户编程", value = "user_program"),
            @Option(label = "工程协同", value = "edge_project"),
            @Option(label = "物模型属性", value = "thing_property"),
            @Option(label = "报警", value = "alarm"),
            @Option(label = "转发", value = "dataservice"),
            @Option(label = "连接流", value = "flow"),
            @Option(label = "指令", value = "order"),
            @Option(label = "聚合", value = "aggregation")
    })
    private String source;

    /**
     * Fills defaults into each value map in place, so the caller's maps are changed. A null or
     * empty list returns rs without calling the inherited create.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        if (valuesList == null || valuesList.size() == 0) {
            return rs;
        }
        // 设置默认值
        for (Map<String, Object> valueItem : valuesList) {
            // Map.putIfAbsent also writes the default when the key is present but mapped to null.
            // For example, a map holding name null and no queue key leaves here with name "" and
            // queue 0.
            valueItem.putIfAbsent("name", "");
            valueItem.putIfAbsent("content", "");
            valueItem.putIfAbsent("queue", 0);
            // Priority is filled with 1 on this path, not the "0" declared as the property's
            // default.
            valueItem.putIfAbsent("priority", 1);
            valueItem.putIfAbsent("describe", "");
            valueItem.putIfAbsent("is_enable", "1");
            // Records given no source are tagged as user programs.
            valueItem.putIfAbsent("source", "user_program");
        }

        return (RecordSet) rs.callSuper(UserProgramCache.class, "create", valuesList);

    }

    /**
     * Replaces each null value with an empty string in the caller's map before the inherited
     * update runs. A null or empty map returns rs unchanged.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values == null || values.size() == 0) {
            return rs;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                // A put on a key already in the map only replaces its value, so the key set being
                // iterated does not change.
                values.put(entry.getKey(), "");
            }
        }
        return (RecordSet) rs.callSuper(UserProgramCache.class, "update", values);
    }


    @MethodService(description = "初始化所有的用户编程进内存")
    public void initAllProgram(RecordSet rs) {
        try {
            logger.info("规则引擎，开始初始化规则缓存数据");
            Boolean hasNext = true;
            List<String> properties = new ArrayList<>(Arrays.asList("name", "content", "queue", "priority", "describe", "is_enable", "source"));
            // Pages hold 3000 source records, and offset advances by the same amount after each
            // page.
            Integer limit = 3000;
            Integer offset = 0;
            while (hasNext) {
                // Uses an empty filter, so every source record is read, limited to the listed
                // fields, one page per pass.
                List<Map<String, Object>> iiotPrograms = rs.getMeta().get("iiot_program_user_program").search(new Filter(), properties, limit, offset, null);
                if (iiotPrograms != null && iiotPrograms.size() > 0) {
                    List<String> ids = iiotPrograms.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    // Looks up cache records sharing this page's ids. They are deleted and then
                    // created again from the page, so each cached record takes the source's
                    // current field values.
                    List<Map<String, Object>> iiotProgramCaches = rs.search(Filter.in("id", ids), Collections.singletonList("id"), 0, 0, null);
                    if (iiotProgramCaches != null && iiotProgramCaches.size() > 0) {
                        List<String> cacheIds = iiotProgramCaches.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                        rs.browse(cacheIds).delete();
                    }
                    rs.create(iiotPrograms);
                    offset = offset + limit;
                    // A short page ends the loop. With 7000 source records the pages hold 3000,
                    // 3000 and 1000, and the third stops it. With exactly 6000, a third search
                    // comes back empty and the else branch ends it.
                    if (!Objects.isNull(iiotPrograms) && iiotPrograms.size() < limit) {
                        hasNext = false;
                    }
                } else {
                    hasNext = false;
                }
            }
            logger.info("用户编程，初始化用户编程缓存数据结束");
        } catch (Exception e) {
            logger.error("规则引擎，初始化用户编程缓存异常：", e);
        }
    }
}
