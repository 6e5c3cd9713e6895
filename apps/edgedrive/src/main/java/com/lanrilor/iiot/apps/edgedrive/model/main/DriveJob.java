/*
 * Defines the drive upgrade job record and the logic around it. Creating jobs copies each target
 * drive's version fields into the job, picks the thing entities to upgrade, writes one
 * to_be_pushed detail row per entity and queues one message per job listing that job's online
 * entities. The messages are published to Redis only after the jobs and details are committed.
 * Searching can add per-status counts of a job's detail rows, and checkAllEntitiesUpgraded sets a
 * job to status "4" once every counted detail has reached success or failed.
 */
package com.lanrilor.iiot.apps.edgedrive.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.CascadeType;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.JoinColumn;
import com.lanrilor.snest.sdk.annotation.orm.ManyToOne;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_edge_drive_job", parent = "iiot_factory_scope", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "驱动任务模型")
public class DriveJob extends BaseModel<DriveJob> {

    @Property(displayName = "升级方式")
    @Selection(values = {
            @Option(label = "按驱动版本升级", value = "version")
    })
    private String level;

    /**
     * checkAllEntitiesUpgraded writes "4" when every counted detail of the job has finished.
     */
    @Property(displayName = "任务状态", defaultValue = "1")
    @Selection(values = {
            @Option(label = "创建成功", value = "1"),
            @Option(label = "未开始", value = "2"),
            @Option(label = "进行中", value = "3"),
            @Option(label = "已结束", value = "4")
    })
    private String status;

    /**
     * When use_all_entity is true, a list containing "default" targets every entity of type "3";
     * any other list is matched against the version column of the history rows to find the
     * entities.
     */
    @Property(displayName = "待升级版本号", length = 1024 * 2, dataType = DataType.LIST)
    @Validate.NotBlank
    private String wait_upgrade_version;

    /**
     * True means the entity set is derived from wait_upgrade_version; false or null means
     * entitiy_ids must name the entities.
     */
    @Property(displayName = "应用全实体")
    private Boolean use_all_entity;

    @Property(displayName = "部分实体Id列表", length = 1024 * 10, dataType = DataType.LIST)
    @Validate.NotBlank
    private String entitiy_ids;

    /**
     * Copied onto every detail row created for this job.
     */
    @Property(displayName = "升级模式", defaultValue = "manual_confirmation")
    @Selection(values = {
            @Option(label = "静默升级", value = "silent_upgrade"),
            @Option(label = "手动确认", value = "manual_confirmation")
    })
    private String upgrade_mode;

    /**
     * Timeout in minutes, validated to the range 1 through 1440.
     */
    @Property(displayName = "超时时长配置(min)", dataType = DataType.INTEGER, defaultValue = "15")
    @Validate.NotBlank
    @Validate.Min(value = 1)
    @Validate.Max(value = 1440)
    private Integer upgrade_timeout;

    /**
     * Not stored; search fills it for each returned row from that job's detail rows when the
     * caller asks for it.
     */
    @Property(displayName = "升级统计", dataType = DataType.MAP, store = false)
    private Map upgrade_statistics;

    /**
     * Deleting the drive cascades to its jobs; create accepts a batch only when every job in it
     * references the same drive.
     */
    @ManyToOne(displayName = "驱动管理", cascade = CascadeType.DELETE)
    @JoinColumn(name = "drive_id", referencedProperty = "id")
    @Validate.NotBlank
    private Drive drive_info;

    /**
     * This and the two dll version fields below are copied from the drive record when the job is
     * created, so they keep the drive's versions as of that moment.
     */
    @Property(displayName = "配置文件版本号")
    private String config_version;

    @Property(displayName = "运行时dll版本号")
    private String running_dll_version;

    @Property(displayName = "开发时dll版本号")
    private String dev_dll_version;

    private static final Logger logger = LoggerFactory.getLogger(DriveJob.class);

    /**
     * 重写search方法，添加升级统计
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The inherited search runs first; only when upgrade_statistics is among the requested
        // properties is each returned row reloaded by id and given its counts, which costs one
        // detail query per row.
        List<Map<String, Object>> result = rs.callSuper(DriveJob.class, "search", filter, properties, limit, offset, order);
        if (result != null && properties.contains("upgrade_statistics")) {
            for (Map<String, Object> resultItem : result) {
                String id = (String) resultItem.get("id");
                Map upgradeStatistics = get_upgrade_statistics(rs.browse(id));
                resultItem.put("upgrade_statistics", upgradeStatistics);
            }
        }
        return result;
    }

    private Map get_upgrade_statistics(RecordSet rs) {
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("RecordSet入参异常，请检查");
        }
        // Every counter starts at 0, so a job with no details still returns all six keys.
        Map<String, Integer> resultMap = new HashMap<String, Integer>() {{
            put("total_count", 0);
            put("to_be_pushed", 0);
            put("pushed", 0);
            put("upgrading", 0);
            put("failed", 0);
            put("success", 0);
        }};
        // Only the status of up to 100000 detail rows for this job is read.
        List<Map<String, Object>> searchResult = rs.getMeta().get("iiot_edge_drive_job_detail")
                .search(Filter.equal("job_id", rs.getId()), Arrays.asList("status"), 100000, 0, "");
        if (Objects.isNull(searchResult) || searchResult.isEmpty()) {
            return resultMap;
        } else {
            resultMap.put("total_count", searchResult.size());
            for (Map<String, Object> map : searchResult) {
                String status = (String) map.get("status");
                // computeIfPresent increments only statuses that are already keys, so a null or
                // unlisted status adds to total_count alone; for example, statuses success,
                // success and upgrading give total_count 3, success 2, upgrading 1 and 0 for the
                // rest.
                resultMap.computeIfPresent(status, (key, value) -> value + 1);
            }
            return resultMap;
        }
    }

    /**
     * 新增驱动升级任务
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("valuesList参数为空，请检查");
        }
        // The drive_info values are compared by their string form; two jobs for drive "a" and one
        // for drive "b" give two distinct values, and the call fails before anything is written.
        List<String> drive_ids = valuesList.stream().map(p -> p.get("drive_info").toString()).collect(Collectors.toList());
        if (drive_ids.stream().distinct().count() != 1) {
            throw new AppException("只能新增同一个驱动升级的任务");
        }
        List<String> messages = new ArrayList<>();
        for (Map<String, Object> jobMap : valuesList) {
            // The id is assigned before the job row exists so that the detail rows created next
            // can already reference it through job_id.
            jobMap.put("id", IdGenerator.nextId());
            create_upgrade_job(rs, jobMap, messages);
        }
        // valuesList now holds the ids and copied version fields that create_upgrade_job wrote
        // into each map.
        RecordSet created = rs.callSuper(DriveJob.class, "create", valuesList);
        // Details and jobs are flushed and committed only once every job is created, and before
        // publishing so that listeners receiving the message can already read the to_be_pushed
        // rows; a job failing before this leaves no committed detail and no message.
        rs.getMeta().flush();
        rs.getMeta().commit();
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Each queued message is published on the drive_upgrade channel, in job order.
        for (String message : messages) {
            redis.call("publish", "iiot:queue:data:drive_upgrade", message);
        }
        return created;
    }

    /**
     * Looks up the drive and copies its three version fields into the job map, then checks
     * wait_upgrade_version and resolves the target entities by one of three routes. The entities
     * found are passed to create_job_details, and any exception raised here stops create for the
     * whole batch.
     */
    @SuppressWarnings("unchecked")
    private void create_upgrade_job(RecordSet rs, Map<String, Object> jobMap, List<String> messages) {
        String driveId = (String) jobMap.get("drive_info");
        // 搜索驱动
        List<Map<String, Object>> driveMapList = rs.getMeta().get("iiot_edge_drive").search(Filter.equal("id", driveId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(driveMapList)) {
            throw new AppException(String.format("未找到ID为【%s】的驱动信息", driveId));
        }
        Map<String, Object> driveMap = driveMapList.get(0);
        String runningDllVersion = (String) driveMap.get("running_dll_version");
        jobMap.put("running_dll_version", runningDllVersion);
        jobMap.put("config_version", driveMap.get("config_version"));
        jobMap.put("dev_dll_version", driveMap.get("dev_dll_version"));
        List<String> upgradeVersions = (List<String>) jobMap.get("wait_upgrade_version");
        if (CollectionUtils.isEmpty(upgradeVersions)) {
            throw new AppException("待升级版本号不能为空");
        }
        Boolean useAllEntity = (Boolean) jobMap.get("use_all_entity");
        // A null use_all_entity is treated as false.
        if (Boolean.TRUE.equals(useAllEntity)) {
            if (upgradeVersions.contains("default")) {
                // 到实体表中查询类型为3的实体
                List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("entity_type", "3"), Arrays.asList("id", "name"), 100000, 0, "");
                // If no entity of type "3" exists, the job is still created, with no details and
                // no message.
                if (CollectionUtils.isNotEmpty(entities)) {
                    create_job_details(rs, jobMap, driveMap, runningDllVersion, entities, messages);
                }
            } else {
                // 到历史表中查询待升级版本对应的实体
                List<Map<String, Object>> historyEntities = rs.getMeta().get("iiot_edge_drive_job_history")
                        .search(Filter.in("version", upgradeVersions), Collections.singletonList("entity_id"), 10000, 0, "");
                // Up to 10000 history rows whose version is in the list yield entity ids, and
                // those entities are loaded by id; when no history row or no entity matches, the
                // job gets no details and no message.
                if (CollectionUtils.isNotEmpty(historyEntities)) {
                    List<String> entityIds = historyEntities.stream().map(u -> (String) u.get("entity_id")).collect(Collectors.toList());
                    List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entityIds), Arrays.asList("id", "name"), 100000, 0, "");
                    if (CollectionUtils.isNotEmpty(entities)) {
                        create_job_details(rs, jobMap, driveMap, runningDllVersion, entities, messages);
                    }
                }
            }
        } else {
            List<String> entitiyIds = (List<String>) jobMap.get("entitiy_ids");
            // With use_all_entity off, an explicit entity list is required.
            if (CollectionUtils.isEmpty(entitiyIds)) {
                throw new AppException("升级范围中实体不能为空，请选择");
            }
            List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(Filter.in("id", entitiyIds), Arrays.asList("id", "name"), 100000, 0, "");
            // Unlike the other two routes, this call is made even when the entity lookup returns
            // nothing.
            create_job_details(rs, jobMap, driveMap, runningDllVersion, entities, messages);
        }
    }

    // 创建任务详情并生成升级消息（由 create 发布）
    private void create_job_details(RecordSet rs, Map<String, Object> jobMap, Map<String, Object> driveMap, String version, List<Map<String, Object>> entities, List<String> messages) {
        String driveId = (String) driveMap.get("id");
        List<String> entityIds = new ArrayList<>();
        for (Map<String, Object> entityMap : entities) {
            String entity_id = (String) entityMap.get("id");
            String entity_name = (String) entityMap.get("name");
            // 创建任务详情
            entityIds.add(entity_id);
            // One detail per entity, in the to_be_pushed status. Its version is the drive's
            // running dll version passed in, and the config and dev versions come straight from
            // the drive record.
            rs.getMeta().get("iiot_edge_drive_job_detail").create(new HashMap<String, Object>() {{
                put("drive_id", driveId);
                put("job_id", jobMap.get("id"));
                put("thing_entity", entity_id);
                put("thing_entity_name", entity_name);
                put("version", version);
                put("status", "to_be_pushed");
                put("config_version", driveMap.get("config_version"));
                put("running_dll_version", driveMap.get("running_dll_version"));
                put("dev_dll_version", driveMap.get("dev_dll_version"));
                put("upgrade_mode", jobMap.get("upgrade_mode"));
            }});
        }
        // 升级消息（由 create 在所有任务创建成功后发布）
        List<Map<String, Object>> entityMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", Filter.in("id", entityIds), Collections.singletonList("*"), 20000, 0, "");
        // search_origin loads full entity records so that sie_online can be read; when nothing
        // comes back, no message is queued.
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) return;
        // Only entities whose sie_online equals the string "1" are included.
        List<String> onlineIds = entityMapList.stream().filter(entityMap -> "1".equals(entityMap.get("sie_online"))).map(entityMap -> (String) entityMap.get("id")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(onlineIds)) {
            // For drive "d1" with online entities e1 and e2, the message is
            // upgrade|d1|["e1","e2"]; it is only added to the list here, and create publishes it
            // after the commit.
            String message = String.format("upgrade|%s|%s", driveId, JSON.toJSONString(onlineIds));
            messages.add(message);
        }
    }

    // 如果所有的实体都变成成功或者失败，则任务进入完成状态
    public void checkAllEntitiesUpgraded(RecordSet rs, String job_id, String except_job_detail_id) {
        // The filter selects every detail of the job; an excluded detail id counts neither toward
        // the total nor toward the finished ones.
        Filter filter = new Filter();
        filter.and(Filter.equal("job_id",job_id));
        if (StringUtils.isNotBlank(except_job_detail_id)) filter.and(Filter.notEqual("id", except_job_detail_id));
        List<Map<String, Object>> other_job_details = new ArrayList<>();
        List<Map<String, Object>> page;
        // Pages of 10000 rows are read, each at an offset equal to the rows gathered so far, and
        // the loop ends on the first short page; 25000 rows take pages of 10000, 10000 and 5000.
        do {
            page = rs.getMeta().get("iiot_edge_drive_job_detail").search(filter, Arrays.asList("thing_entity", "status"), 10000, other_job_details.size(), "");
            other_job_details.addAll(page);
        } while (page.size() == 10000);
        // With no details left to count, the job is closed right away.
        if (CollectionUtils.isEmpty(other_job_details)) {
            // 如果任务没有需要执行的设备实体，直接完成任务
            rs.browse(job_id).update(new HashMap<String, Object>() {{
                put("status", "4");
            }});
            logger.info(String.format("驱动升级-->任务【%s】所有的设备实体处于完成了至少1次升级成功/失败，任务已结束", job_id));
            return;
        }
        int upgradedEntitiesCount = 0;
        int totalEntities = other_job_details.size();
        Map<String, String> jobStatusMap = new HashMap<>();

        for (Map<String, Object> jobMap : other_job_details) {
            String status_temp = (String) jobMap.get("status");
            String entityId = (String) jobMap.get("thing_entity");

            // success and failed are the only end states counted; 3 details with 2 successes and 1
            // upgrading give 2 against 3, and the job stays as it is.
            if (status_temp != null && (status_temp.equals("success") || status_temp.equals("failed"))) {
                upgradedEntitiesCount++;
            }

            jobStatusMap.put(entityId, status_temp);
        }

        boolean allEntitiesUpgraded = upgradedEntitiesCount == totalEntities;

        if (allEntitiesUpgraded) {
            // 任务完成
            rs.browse(job_id).update(new HashMap<String, Object>() {{
                put("status", "4");
            }});
            logger.info(String.format("驱动升级-->任务【%s】所有的设备实体处于完成了至少1次升级成功/失败，任务已结束", job_id));
        }
    }
}
