/*
 * Defines the drive model, whose records hold a driver's name, category, manufacturer and three
 * file groups: config file, runtime dll and development dll. Upgrade statistics are not stored;
 * they are computed from iiot_edge_drive_job_detail rows for the current drive id. create and
 * update queue addCategory asynchronously. addCategory builds a three-level tree in
 * iiot_config_device_type (category, then manufacturer, then drive name) under a separate
 * superuser Meta. delete removes drives first and then prunes tree entries that no remaining drive
 * uses. Version and entity lookups read iiot_edge_drive_job_history and iiot_thing_entity.
 */
package com.lanrilor.iiot.apps.edgedrive.model.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.edgedrive.common.DriveConstant;
import com.lanrilor.iiot.apps.edgedrive.common.FileRedisUtil;
import com.lanrilor.iiot.apps.edgedrive.model.processor.EdgeDriveAckProcessor;
import com.lanrilor.iiot.apps.edgedrive.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_edge_drive",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "驱动管理")
public class Drive extends BaseModel<Drive> {
    private static final Logger logger = LoggerFactory.getLogger(EdgeDriveAckProcessor.class);

    @Property(displayName = "驱动名称", length = 128)
    @Validate.NotBlank
    private String name;

    @Property(displayName = "类别", length = 128)
    @Validate.NotBlank
    private String category;

    @Property(displayName = "类别Id", length = 128)
    private String category_id;

    @Property(displayName = "厂家", length = 128)
    @Validate.NotBlank
    private String manufactor;

    @Property(displayName = "允许卸载")
    private Boolean allow_uninstall;

    @Property(displayName = "依赖dll名称", length = 128)
    private String dependence_dll_name;

    @Property(displayName = "描述", length = 500)
    private String desc;

    // 配置属性
    @Property(displayName = "配置文件ID")
    private String config_file_id;
    @Property(displayName = "配置文件Key")
    private String config_file_key;
    @Property(displayName = "配置文件名称")
    private String config_file_name;
    @Property(displayName = "配置文件md5签名")
    private String config_file_sign;
    @Property(displayName = "配置文件路径")
    private String config_file_path;
    @Property(displayName = "配置文件版本号")
    private String config_version;

    // 运行时dll属性
    @Property(displayName = "运行时dll文件ID")
    private String running_dll_file_id;
    @Property(displayName = "运行时dll文件Key")
    private String running_dll_file_key;
    @Property(displayName = "运行时dll文件名称")
    private String running_dll_file_name;
    @Property(displayName = "运行时dll文件md5签名")
    private String running_dll_file_sign;
    @Property(displayName = "运行时dll路径")
    private String running_dll_path;
    @Property(displayName = "运行时dll版本号")
    private String running_dll_version;

    // 开发时dll属性
    @Property(displayName = "开发时dll文件ID")
    private String dev_dll_file_id;
    @Property(displayName = "开发时dll文件Key")
    private String dev_dll_file_key;
    @Property(displayName = "开发时dll文件名称")
    private String dev_dll_file_name;
    @Property(displayName = "开发时dll文件md5签名")
    private String dev_dll_file_sign;
    @Property(displayName = "开发时dll路径")
    private String dev_dll_path;
    @Property(displayName = "开发时dll版本号")
    private String dev_dll_version;

    // 驱动升级统计属性
    @Property(displayName = "驱动升级实体总数", dataType = DataType.LONG, store = false)
    private Long upgrade_entity_count;
    @Property(displayName = "升级成功数", dataType = DataType.LONG, store = false)
    private Long upgrade_success_count;
    @Property(displayName = "正在升级数", dataType = DataType.LONG, store = false)
    private Long upgrading_count;
    @Property(displayName = "升级失败数", dataType = DataType.LONG, store = false)
    private Long upgrade_failure_count;

    @OneToMany
    private List<DriveJob> jobs;
    @OneToMany
    private List<DriveJobDetail> job_details;

    /**
     * Each call runs four separate queries keyed on rs.getId(), so rs is expected to hold a single
     * drive record.
     */
    @MethodService(description = "获取驱动管理统计信息")
    public Map<String, Object> getStatistics(RecordSet rs) {
        Map<String, Object> result = new HashMap<>();
        Long upgradeEntityCount = get_upgrade_entity_count(rs);
        Long upgradeSuccessCount = get_upgrade_success_count(rs);
        Long upgradingCount = get_upgrading_count(rs);
        Long upgradeFailureCount = get_upgrade_failure_count(rs);
        result.put("upgrade_entity_count", upgradeEntityCount);
        result.put("upgrade_success_count", upgradeSuccessCount);
        result.put("upgrading_count", upgradingCount);
        result.put("upgrade_failure_count", upgradeFailureCount);
        return result;
    }

    /**
     * Reads up to 100000 job-detail rows and counts distinct non-null thing_entity values; for
     * example, entities A, A, B and null give 2.
     */
    public Long get_upgrade_entity_count(RecordSet rs) {
        List<Map<String, Object>> search = rs.getMeta().get("iiot_edge_drive_job_detail").search(Filter.equal("drive_id", rs.getId()), Arrays.asList("thing_entity"), 100000, 0, "");
        return search.stream()
                .map(map -> map.get("thing_entity"))  // 提取 `thing_entity` 字段
                .filter(Objects::nonNull)  // 排除 null 值
                .distinct()  // 去重
                .count();  // 统计去重后的个数
    }

    /**
     * Counts job-detail rows, not distinct entities, so an entity with two successful rows adds 2
     * here but only 1 to the entity count.
     */
    public Long get_upgrade_success_count(RecordSet rs) {
        return rs.getMeta().get("iiot_edge_drive_job_detail").count(Filter.AND(Filter.equal("drive_id", rs.getId()), Filter.equal("status", "success")));
    }

    public Long get_upgrading_count(RecordSet rs) {
        return rs.getMeta().get("iiot_edge_drive_job_detail").count(Filter.AND(Filter.equal("drive_id", rs.getId()), Filter.equal("status", "upgrading")));
    }

    public Long get_upgrade_failure_count(RecordSet rs) {
        return rs.getMeta().get("iiot_edge_drive_job_detail").count(Filter.AND(Filter.equal("drive_id", rs.getId()), Filter.equal("status", "failed")));
    }

    @MethodService(description = "获取上传配置文件信息")
    public Map<String, String> getConfigInfo(RecordSet rs, String fileName, String fileKey) {
        Map<String, String> result = new HashMap<>();
        // The uploaded file is read by fileKey into the temp directory under a timestamp-named
        // .dcfg file, and its content must parse as a JSON object.
        String readResult = FileRedisUtil.read(rs, DriveConstant.TEMP_DIR, System.currentTimeMillis() + ".dcfg", fileKey);
        JSONObject jsonObject = JSONArray.parseObject(readResult);
        // The Version key is read as a String; if the key is absent, the returned version is null.
        String version = (String) jsonObject.get("Version");
        result.put("version", version);
        // The path is built with a backslash separator, so fileName "a.dcfg" gives
        // "Drives\a.dcfg".
        result.put("path", "Drives\\" + fileName);
        return result;
    }

    @MethodService(description = "获取待升级版本号列表")
    public List<String> getWaitUpgradeVersions(RecordSet rs) {
        List<String> result = new ArrayList<>();
        // "default" is always the first entry, even when the drive has no history.
        result.add("default");
        List<Map<String, Object>> mapList = rs.getMeta().get("iiot_edge_drive_job_history").search(Filter.equal("drive_id", rs.getId()), Collections.singletonList("version"), 10000,0,"");
        if (CollectionUtils.isNotEmpty(mapList)) {
            // Duplicates are removed while first-seen order is kept; for example, history versions
            // 1.0, 1.0, 2.0 give [default, 1.0, 2.0].
            List<String> versions = mapList.stream()
                    .map(u -> (String) u.get("version"))
                    .distinct()
                    .collect(Collectors.toList());
            result.addAll(versions);
        }
        return result;
    }

    @MethodService(description = "根据版本号，获取实体列表")
    public List<Map<String, Object>> getEntitiesByVersion(RecordSet rs, List<String> versions) {
        // An empty or null list is rejected before any query runs.
        if (CollectionUtils.isEmpty(versions)) {
            throw new AppException("版本号不能为空");
        }
        RecordSet jobHistoryRs = rs.getMeta().get("iiot_edge_drive_job_history");
        Filter entityFilter = Filter.equal("entity_type", "3");
        // If "default" appears anywhere in the list, every other version is ignored and all
        // entities matching the entity_type filter are returned.
        if(!versions.contains("default")){
            // History rows are matched on version alone, with no drive_id condition.
            List<Map<String, Object>> versionMapList = jobHistoryRs.search(Filter.in("version",versions), Collections.singletonList("entity_id"), 10000, 0, "");
            if (CollectionUtils.isEmpty(versionMapList)) {
                // When no history row matches, the result is null rather than an empty list.
                return null;
            }
            List<String> entityIds = versionMapList.stream()
                    .map(u -> (String) u.get("entity_id"))
                    .distinct()
                    .collect(Collectors.toList());
            entityFilter.and(Filter.in("id",entityIds));
        }
        // Only the name field is requested, and at most 10000 entities are returned.
        return rs.getMeta().get("iiot_thing_entity").search(entityFilter, Arrays.asList("name"), 10000, 0, "");
    }

    /**
     * One addCategory call is queued per incoming map before the base create runs; missing keys
     * are passed as null, and any failure inside addCategory is logged without affecting the
     * create.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values : valuesList) {
            String category_id = MapUtils.getString(values, "category_id");
            String manufactor = MapUtils.getString(values, "manufactor");
            String category = MapUtils.getString(values, "category");
            String name = MapUtils.getString(values, "name");
            rs.callAsync("addCategory",category_id,category,manufactor,name);
        }

        return (RecordSet) rs.callSuper(Drive.class, "create", valuesList);
    }

    /**
     * The category tree is updated from the supplied values only; keys absent from values reach
     * addCategory as null.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {

        String category_id = MapUtils.getString(values, "category_id");
        String manufactor = MapUtils.getString(values, "manufactor");
        String category = MapUtils.getString(values, "category");
        String name = MapUtils.getString(values, "name");
        rs.callAsync("addCategory",category_id,category,manufactor,name);

        return (RecordSet) rs.callSuper(Drive.class, "update", values);
    }

    public boolean delete(RecordSet rs) {
        boolean deleted;
        // 更新category相关的表信息
        try {
            // 获取所有需要删除的id
            String[] ids = rs.getIds();
            // 获取需要更新的categorys、manufactors
            Set<String> names = new HashSet<>();
            Set<String> categorys = new HashSet<>();
            Set<String> manufactors = new HashSet<>();
            // The name, category and manufacturer of every record being deleted are read before
            // the base delete, because they cannot be read once the rows are gone; the sets
            // collapse duplicates so each value is checked once.
            List<Map<String, Object>> mapList = rs.search(Filter.in("id", ids), Arrays.asList("category", "manufactor","name"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(mapList)) {
                for (Map<String, Object> map : mapList) {
                    names.add(MapUtils.getString(map,"name"));
                    categorys.add(MapUtils.getString(map,"category"));
                    manufactors.add(MapUtils.getString(map,"manufactor"));
                }
            }

            // flush and commit make the removal visible to the "still used" finds below; the
            // deletion is therefore already committed if the cleanup that follows throws.
            deleted = (Boolean) rs.callSuper(Drive.class, "delete");
            // 更新相关信息
            rs.getMeta().flush();
            rs.getMeta().commit();

            RecordSet categoryRs = rs.getMeta().get("iiot_config_device_type");
            // 删除驱动名称对应的设备类型数据
            for (String name : names) {

                // Because find is limited to 1, at most one device-type entry is deleted per drive
                // name, and no check is made for other drives sharing that name.
                RecordSet check = categoryRs.find(Filter.equal("name", name), 1, 0, "");
                if (check != null && check.any()) {
                    check.delete();
                }
            }

            // 如果category 在驱动表中不存在了，删除category相关数据
            for (String category : categorys) {

                // A category that is still referenced by any remaining drive is kept.
                RecordSet check = rs.find(Filter.equal("category", category), 1, 0, "");
                if (check != null && check.any()) {
                    continue;
                }
                // Category entries are matched by name, the same value addCategoryProcess stores
                // as both id and name.
                check = categoryRs.find(Filter.equal("name", category), 1, 0, "");
                if (check != null && check.any()) {
                    check.delete();
                }
            }

            // 如果 Manufactors 在驱动表中不存在了，删除Manufactors相关数据
            for (String manufactor : manufactors) {
                // Manufacturers are pruned like categories: an entry is kept while any remaining
                // drive references it.
                RecordSet check = rs.find(Filter.equal("manufactor", manufactor), 1, 0, "");
                if (check != null && check.any()) {
                    continue;
                }
                check = categoryRs.find(Filter.equal("name", manufactor), 1, 0, "");
                if (check != null && check.any()) {
                    check.delete();
                }
            }
        }catch (Exception e){
            // The root cause's message is used when one exists; otherwise the message of the
            // caught exception is used.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            throw new AppException("删除失败:", (rootCause != null ? rootCause : e).getMessage());
        }
        // Returns the result of the base delete made above.
        return deleted;
    }


    /**
     * Runs under its own superuser Meta with an rbac token instead of the caller's context, so its
     * writes are flushed and closed separately from the drive save. Errors are logged and not
     * rethrown. The rs argument is not read.
     */
    public void addCategory(RecordSet rs,String category_id, String category,String manufactor,String name) {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        meta.getContext().put("token", CommonUtils.getRbacTokenSuperuser());
        try {
            BaseContextHandler.setMeta(meta);
            addCategoryProcess(meta,category_id, category,manufactor,name);
            meta.flush();
        } catch (Exception ex) {
            logger.error("边缘编程-->ACK响应{}异常,错误信息", ex);
            return;
        } finally {
            if (meta != null) {
                meta.close();
            }
            // Clears the thread context set above even when processing fails.
            BaseContextHandler.remove();
        }
    }

    /**
     * Ensures three tree entries exist, each using its text as id, name, device_type and
     * description: the category with no parent, the manufacturer with parent_id set to the
     * category, and the drive name with parent_id set to the manufacturer.
     */
    private void addCategoryProcess(Meta meta,String category_id, String category,String manufactor,String name) {
        boolean needToAddManu = false;

        // A blank category_id means the category was typed in the drive form, so it is created
        // with id and name equal to the text, and its manufacturer must be created too, unless an
        // entry with that id already exists.
        if (StringUtils.isBlank(category_id)
                && meta.get("iiot_config_device_type").count(Filter.equal("id", category)) == 0) {
            // 未选择已有类别，在驱动界面新增，先添加“类别”，同时也添加“厂家”
            meta.get("iiot_config_device_type").create(new HashMap<String,Object>(){{
                put("id", category);
                put("name", category);
                put("device_type", category);
                put("description", category);
                put("industry_index", 0);
                put("factory_index", 0);
                put("device_index", 0);
            }});
            // A newly created category can have no manufacturer under it yet, so one is always
            // added.
            needToAddManu = true;
        }else{
            // 页面选择的分类是数据库中存在的，需要判断子分类（厂家）是否存在
            RecordSet categoryRs = meta.get("iiot_config_device_type").find(Filter.equal("name", manufactor).and(Filter.equal("parent_id", category)), 1, 0, "");
            // 选择了分类（已经存在），但是不存在厂家
            if (categoryRs==null || !categoryRs.any()) {
                needToAddManu = true;
            }
        }
        if (needToAddManu) {
            meta.get("iiot_config_device_type").create(new HashMap<String,Object>(){{
                put("id", manufactor);
                put("name", manufactor);
                put("device_type", manufactor);
                put("description", manufactor);
                put("parent_id", category);
                put("industry_index", 0);
                put("factory_index", 0);
                put("device_index", 0);
            }});
        }
        // The drive-name entry is checked by device_type across the whole table, not under this
        // manufacturer, so a name that already exists anywhere is not created again.
        Long count = meta.get("iiot_config_device_type").count(Filter.equal("device_type", name));
        if (count == 0) {
            meta.get("iiot_config_device_type").create(new HashMap<String,Object>(){{
                put("id", name);
                put("name", name);
                put("device_type", name);
                put("description", name);
                put("parent_id", manufactor);
                put("industry_index", 0);
                put("factory_index", 0);
                put("device_index", 0);
            }});
        }
    }
}
