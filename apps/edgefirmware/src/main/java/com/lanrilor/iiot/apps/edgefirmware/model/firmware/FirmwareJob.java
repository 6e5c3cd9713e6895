/*
 * Defines the firmware upgrade job record and turns each new job into per-entity detail rows
 * before the job itself is saved. create checks that the batch targets one firmware, gives every
 * job an id and routes it by type. A verification job gets one detail row for one entity; an
 * upgrade job resolves its entities by version, by an explicit id list or by an imported Excel
 * sheet. checkAllEntitiesUpgraded later marks a job finished when every detail row is done.
 * get_upgrade_statistics counts detail rows by status for display.
 */
package com.lanrilor.iiot.apps.edgefirmware.model.firmware;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.MapProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IIOT固件升级任务模型
 */
@SDK.Model(name = "iiot_edge_firmware_job", parent = "iiot_factory_scope", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "固件升级任务明细")
public class FirmwareJob extends Model {

    /**
     * Every job in one create call must point to the same firmware.
     */
    static Property firmware_id = Property.ManyToOne("iiot_edge_firmware").displayName("固件升级").isDbIndex().isRequired();
    /**
     * create dispatches on this value; any other value makes create throw.
     */
    static Property type = Property.Enum().displayName("任务类型").values(new HashMap<String, String>() {
        {
            put("verification", "固件验证");
            put("upgrade", "批量升级");
        }
    }).isRequired();
    /**
     * Per the labels, "1" is created and "4" is finished; verification jobs set "1" explicitly and
     * checkAllEntitiesUpgraded sets "4".
     */
    static Property status = Property.Enum().displayName("任务状态").values(new HashMap<String, String>() {
        {
            put("1", "创建成功");
            put("2", "未开始");
            put("3", "进行中");
            put("4", "已结束");
        }
    }).defaultValue("1").isRequired();
    /**
     * Chooses how create_upgrade_job finds the target entities.
     */
    static Property upgrade_type = Property.Enum().displayName("升级方式").isRequired().values(new HashMap<String, String>() {
        {
            put("version", "按固件版本升级");
            put("entity_name", "按实体名称升级");
        }
    }).defaultValue("version");
    //当升级方式为按固件版本升级时填写
    static Property wait_upgrade_version = Property.List(String.class).displayName("待升级版本号");
    //当升级方式为按实体名称升级时填写
    static Property upgrade_file_id = Property.String().displayName("excel文件ID");
    /**
     * Only this key, not the file id, is passed to the Excel import call.
     */
    static Property upgrade_file_key = Property.String().displayName("excel文件key");
    //应用范围
    static Property use_all_entity = Property.Boolean().displayName("应用全实体").defaultValue(false);
    /**
     * Verification jobs need exactly one id here; version upgrades read it when use_all_entity is
     * not true.
     */
    static Property entitiy_ids = Property.List(String.class).displayName("部分实体Id列表");

    static Property upgrade_mode = Property.Enum().displayName("升级模式").isRequired().values(new HashMap<String, String>() {
        {
            put("silent_upgrade", "静默升级");
            put("manual_confirmation", "手动确认");
        }
    }).defaultValue("silent_upgrade");
    /**
     * The range is 1 to 1440 minutes, which is up to one day, with a default of 15.
     */
    static Property upgrade_timeout = Property.Integer().minValue(1).maxValue(1440).displayName("超时时长配置(min)").defaultValue(15);

    /**
     * This value is not stored; it is recomputed per record by get_upgrade_statistics.
     */
    static Property upgrade_statistics = Property.Map().displayName("升级统计").isStore(Bool.False).computeMethod("get_upgrade_statistics");

    private static final Logger logger = LoggerFactory.getLogger(FirmwareJob.class);

    /**
     * Mutates the maps in valuesList by adding id and sometimes status, then passes them to the
     * parent create. Detail rows are therefore written before the job rows exist.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (Objects.isNull(valuesList) || valuesList.size() == 0) {
            throw new ArgumentNullException("valuesList参数为空，请检查");
        }

        //固件升级任务每次只允许一个固件添加
        List<String> firmware_ids = valuesList.stream().map(p -> p.get("firmware_id").toString()).collect(Collectors.toList());
        // For example, ids [A, A] give one distinct value and pass, while [A, B] give two and are
        // rejected.
        if (firmware_ids.stream().distinct().count() != 1) {
            throw new AppException("只能新增同一个固件的任务");
        }

        //根据不同的升级任务分支处理
        for (Map<String, Object> jobMap : valuesList) {
            // The id is put into jobMap before dispatch so that the detail rows created below can
            // store it as their job_id.
            String jobType = (String) jobMap.get("type");
            if (StringUtils.isBlank(jobType)) {
                throw new ArgumentNullException("任务类型type不能为空");
            }

            //生成IIOT_ID
            jobMap.put("id", IdGenerator.nextId());

            //按任务类型创建任务明细
            switch (jobType) {
                case "verification": {
                    create_verification_job(rs, jobMap);
                    break;
                }
                case "upgrade": {
                    create_upgrade_job(rs, jobMap);
                    break;
                }
                default: {
                    throw new IllegalArgumentException("任务类型type不正确，请检查");
                }
            }
        }

        // The job rows are saved here, after all details, using the ids and status values written
        // into each map above.
        return (RecordSet) rs.callSuper(FirmwareJob.class, "create", valuesList);
    }

    /**
     * @param rs        recordset对象
     * @param valuesMap 固件验证任务属性集合
     * @description 创建固件验证任务-明细
     */
    private void create_verification_job(RecordSet rs, Map<String, Object> valuesMap) {
        List<String> entityIds = (List<String>) valuesMap.get("entitiy_ids");
        // A null list or any size other than one, such as zero or two entities, is rejected.
        if (Objects.isNull(entityIds) || entityIds.size() != 1) {
            throw new IllegalArgumentException("固件升级-验证任务执行失败，选择实体数据异常");
        }
        String entity_id = entityIds.get(0);
        // The entity's name and firmware_version are copied onto the detail at creation time, so
        // later changes to the entity do not show on it.
        RecordSet thing_entity_rs = rs.getMeta().get("iiot_thing_entity").browse(entity_id);
        // 固件升级任务-明细创建
        rs.getMeta().get("iiot_edge_firmware_job_detail").create(new HashMap<String, Object>() {
            {
                put("firmware_id", valuesMap.get("firmware_id"));
                put("job_id", valuesMap.get("id"));
                put("thing_entity", entity_id);
                put("thing_entity_name", thing_entity_rs.getStr("name"));
                put("version", thing_entity_rs.getStr("firmware_version"));
                put("status", "to_be_pushed");
            }
        });
        // Written into the caller's map, so the parent create stores it with the job.
        valuesMap.put("status", "1");
    }

    /**
     * @param rs     recordset对象
     * @param jobMap 待创建的固件升级任务属性集合
     * @description 创建固件批量升级任务明细
     */
    private void create_upgrade_job(RecordSet rs, Map<String, Object> jobMap) {

        // -------------------------- 获取升级任务操作参数
        String upgradeType = (String) jobMap.get("upgrade_type");
        String firmwareId = (String) jobMap.get("firmware_id");
        // The firmware record is read here but only used for its thing_model in the all-entity
        // branch.
        RecordSet firmware_rs = rs.getMeta().get("iiot_edge_firmware").browse(firmwareId);

        // -------------------------升级范围处理
        if ("version".equals(upgradeType)) {
            //按版本号升级
            List<String> upgradeVersions = (List<String>) jobMap.get("wait_upgrade_version");
            if (Objects.isNull(upgradeVersions) || upgradeVersions.isEmpty()) {
                throw new AppException("待升级版本号不能为空");
            }
            Boolean useAllEntity = (Boolean) jobMap.get("use_all_entity");
            // Boolean.TRUE.equals treats a missing or null flag as false, which sends the job to
            // the explicit entity-list branch.
            if (Boolean.TRUE.equals(useAllEntity)) {
                //应用到全实体
                String model_id = firmware_rs.getStr("thing_model");
                //获取版本号命中之内的实体数据
                List<Map<String, Object>> entities = rs.getMeta()
                        .get("iiot_thing_entity")
                        .search(
                                Filter.AND(
                                        Filter.equal("model_id", model_id),
                                        Filter.in("firmware_version", upgradeVersions)
                                ),
                                Arrays.asList("id", "name", "firmware_version"),
                                100000, 0, ""
                        );
                //生成需要升级的实体明细
                create_job_details(rs, jobMap, firmwareId, entities);
            } else {
                //应用到部分实体
                List<String> entitiyIds = (List<String>) jobMap.get("entitiy_ids");
                if (Objects.isNull(entitiyIds) || entitiyIds.isEmpty()) {
                    throw new AppException("升级范围中实体不能为空，请选择");
                }
                List<Map<String, Object>> entities = rs.getMeta()
                        .get("iiot_thing_entity")
                        .search(
                                Filter.in("id", entitiyIds),
                                Arrays.asList("id", "name", "firmware_version"),
                                100000, 0, ""
                        );
                //生成需要升级的实体明细
                create_job_details(rs, jobMap, firmwareId, entities);
            }

        } else if ("entity_name".equals(upgradeType)) {
            //按实体名称升级
            String importType = "fileImport";                                                           //导入类型
            //文件导入
            Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call(importType, jobMap.get("upgrade_file_key"));
            // The import result is keyed by sheet name; only the sheet named 实体信息 is read, and
            // each row's 实体ID column supplies an entity id.
            List<Map<String, Object>> excelList = fileMap.get("实体信息");
            if (Objects.isNull(excelList) || excelList.isEmpty()) {
                throw new AppException("excel信息为空，请检查");
            }
            List<String> entitiyIds = new ArrayList<>();
            for (Map<String, Object> entityMap : excelList) {
                String entity_id = (String) entityMap.get("实体ID");
                // Blank ids are skipped. For example, rows with ids ["e1", "", "e2"] yield ["e1",
                // "e2"].
                if (StringUtils.isNotBlank(entity_id)) {
                    entitiyIds.add(entity_id);
                }
            }
            if (Objects.isNull(entitiyIds) || entitiyIds.isEmpty()) {
                throw new AppException("升级范围中实体不能为空");
            }
            List<Map<String, Object>> entities = rs.getMeta()
                    .get("iiot_thing_entity")
                    .search(
                            Filter.in("id", entitiyIds),
                            Arrays.asList("id", "name", "firmware_version"),
                            100000, 0, ""
                    );
            //生成需要升级的实体明细
            create_job_details(rs, jobMap, firmwareId, entities);
        } else {
            // For an unknown upgrade type, no details are created and the method returns normally,
            // so the job itself is still saved by create.
            logger.warn(String.format("固件升级-不存在的升级方式【%s】，请检查数据合法性", upgradeType));
            return;
        }
    }

    /**
     * @param rs          rs对象
     * @param jobMap      固件升级任务对象
     * @param firmwareId  固件Id
     * @param entities    需要升级的实体数据
     * @description 创建固件升级详情
     */
    private void create_job_details(RecordSet rs, Map<String, Object> jobMap, String firmwareId, List<Map<String, Object>> entities) {
        // One detail is created per entity that the search returned; ids that match no entity
        // produce no row, and an empty list creates nothing without error.
        for (Map<String, Object> entityMap : entities) {
            String entity_id = (String) entityMap.get("id");
            String entity_name = (String) entityMap.get("name");
            String version = (String) entityMap.get("firmware_version");
            // 固件升级任务-明细创建
            rs.getMeta().get("iiot_edge_firmware_job_detail").create(new HashMap<String, Object>() {
                {
                    put("firmware_id", firmwareId);
                    put("job_id", jobMap.get("id"));
                    put("thing_entity", entity_id);
                    put("thing_entity_name", entity_name);
                    put("version", version);
                    put("status", "to_be_pushed");
                }
            });
        }
    }


    /**
     * 检查所有设备是否已升级并更新固件升级任务
     *
     * @param rs                   recordset对象
     * @param job_id               固件升级任务Id
     * @param except_job_detail_id 不参与检查的任务明细Id
     */
    public void checkAllEntitiesUpgraded(RecordSet rs, String job_id, String except_job_detail_id) {

        // 检查所有设备的状态是否为已成功或已失败
        // 如果所有设备都处于这两种状态之一，则更新 firmwareJob 状态为已结束

        // 获取当前固件升级任务中的所有实体
        Filter filter = new Filter();
        // The filter selects the detail rows of this one job.
        filter.and(Filter.equal("job_id", job_id));
        // Lets the caller leave one detail row out of the count.
        if (StringUtils.isNotBlank(except_job_detail_id)) {
            filter.and(Filter.notEqual("id", except_job_detail_id));
        }
        // Detail rows are read in pages of 10000 until a short page is returned, so the finish
        // check covers every row.
        List<Map<String, Object>> other_job_details = new ArrayList<>();
        // For example, 25000 rows are fetched as pages of 10000, 10000 and 5000, and the short
        // page stops the loop. With exactly 20000 rows, a third empty page ends it.
        int offset = 0;
        List<Map<String, Object>> page;
        do {
            page = rs.getMeta()
                    .get("iiot_edge_firmware_job_detail")
                    .search(
                            filter
                            , Arrays.asList("thing_entity", "status")
                            , 10000, offset, ""
                    );
            other_job_details.addAll(page);
            offset += 10000;
        } while (page.size() == 10000);

        int upgradedEntitiesCount = 0;
        int totalEntities = other_job_details.size();
        Map<Object, String> jobStatusMap = new HashMap<>(); // 用于存储每个实体的最新状态
        for (Map<String, Object> jobMap : other_job_details) {
            // 检查实体是否已升级成功或已失败
            String status_temp = (String) jobMap.get("status");
            Object entity = jobMap.get("thing_entity");
            // A null status or any status other than success or failed counts as not yet done.
            if (status_temp != null &&
                    (status_temp.equals("success") || status_temp.equals("failed"))) {
                // 累计已完成升级的实体数量
                upgradedEntitiesCount++;
            }
            jobStatusMap.put(entity, status_temp);  // 添加或更新实体的最新状态
        }

        // When no detail rows match, both counts are 0, so the job is still marked finished.
        boolean allEntitiesUpgraded = upgradedEntitiesCount == totalEntities;

        if (allEntitiesUpgraded) {
            // 更新固件升级任务状态为已结束
            rs.getMeta().get("iiot_edge_firmware_job").browse(job_id).update(new HashMap<String, Object>() {
                {
                    put("status", "4");
                }
            });
            logger.info(String.format("固件升级-->任务【%s】所有的设备实体处于完成了至少1次升级成功/失败，任务已结束", job_id));
        }
    }

    /**
     * @param rs           recordset对象
     * @param propertyName 属性名
     * @return java.util.Map 属性计算结果
     * @description 固件升级统计统计
     */
    public Map get_upgrade_statistics(RecordSet rs, String propertyName) {
        // An empty or null record set is rejected before any query runs.
        if (Objects.isNull(rs) || !rs.any()) {
            throw new AppException("RecordSet入参异常，请检查");
        }
        //初始化返回结果集
        Map<String, Integer> resultMap = new HashMap<String, Integer>() {
            {
                put("total_count", 0);
                put("to_be_pushed", 0);
                put("pushed", 0);
                put("upgrading", 0);
                put("failed", 0);
                put("success", 0);
            }
        };

        //查询固件升级任务-实体详情
        List<Map<String, Object>> searchResult = rs
                .getMeta()
                .get("iiot_edge_firmware_job_detail")
                .search(Filter.equal("job_id", rs.getId()), Arrays.asList("status"), 100000, 0, "");
        // With no details, every count stays at 0.
        if (Objects.isNull(searchResult) || searchResult.isEmpty()) {
            return resultMap;
        }
        //聚合升级状态输出
        resultMap.put("total_count", searchResult.size());
        for (Map<String, Object> map : searchResult) {
            String status = (String) map.get("status");
            // computeIfPresent only increments the five preset status keys, so an unknown or null
            // status adds to total_count alone. For example, statuses [success, failed, success]
            // give total 3, success 2 and failed 1.
            resultMap.computeIfPresent(status, (key, value) -> value + 1);
        }
        return resultMap;
    }
}
