/*
 * Sends edge log settings to directly connected devices when their entity records change, driven
 * by messages shaped as a flag, a '|', then a comma-separated id list. analysisMessageFlag returns
 * the flag, add only logs, delete sends an order turning logging off, and update resends the
 * stored log settings. A device is sent an order only when it has a session on this service and
 * its entity_type is 2 or 3. Each sending path releases the Buss data access in its finally block.
 */
package com.lanrilor.iiot.apps.node.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  @Description 边缘日志配置下发调度模型
 */
@SDK.Model(
    name = "iiot_edge_log_config_schedule",
    parent = "iiot_base_deployment",
    type = SDK.Model.ModelType.Data,
    displayName = "边缘日志配置下发调度模型",
    description = "通过订阅物实体调度的消息，找到物实体所在服务，并执行下发操作"
)
public class EdgeLogConfigSchedule extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeLogConfigSchedule.class);

    /**
     * Returns the text before the first '|', or null when nothing follows it: "update|5,6" gives
     * "update", "update" gives null, and "update|" also gives null because split drops trailing
     * empty strings.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if(arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }

    public void add(RecordSet rs, String message) {
        logger.info("边缘管理-->新增物实体时，不需要下发边缘日志配置");
    }

    public void delete(RecordSet rs, String message) {
        // Requires at least one '|' in the message, otherwise arrays[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        // StringUtils.split skips empty tokens, so "1,,2" yields [1, 2], and an empty id part
        // yields an empty array that ends the method here.
        String[] ids = StringUtils.split(entityIdStr, ",");
        if(ArrayUtils.isEmpty(ids)) {
            return;
        }
        logger.info("边缘管理-->删除物实体，准备下发边缘日志配置");
        delTagValue(rs, Arrays.asList(ids));
    }

    public void update(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String entityIdStr = arrays[1];
        String[] ids = StringUtils.split(entityIdStr, ",");
        if(ArrayUtils.isEmpty(ids)) {
            return;
        }
        // Only the first id is acted on, so "7,8" sends settings for entity 7 alone.
        String id = ids[0];
        logger.info("边缘管理-->修改物实体，准备下发边缘日志配置");
        updateEntity(rs, id);
    }

    private void updateEntity(RecordSet rs, String entityId) {
        try {
            RecordSet netManager = rs.getMeta().get("net_manager");
            String app_name = "iiot_access";

            // A null or empty result means the device is not connected through this service, so
            // another node is left to handle it.
            RecordSet session = (RecordSet)netManager.call("findSessions",
                    "netty_channel",
                    app_name,
                    "1",
                    entityId);
            if(session == null || !session.any()) {
                logger.info("边缘管理-->该实体不是直连设备，或不在当前服务运行，不需要下发");
                return;
            }

            // Reads at most one row, and only the log_status, log_level and mark fields, for an id
            // whose entity_type is 2 or 3.
            List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.AND(new Filter[]{Filter.equal("id", entityId), Filter.in("entity_type", Arrays.asList("2", "3"))}), Arrays.asList("log_status", "log_level", "mark"), 1, 0, "");
            if(Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
                logger.error("边缘管理-->找不到物实体（{}）的信息", entityId);
                return;
            }
            Map<String, Object> entityMap = entityMapList.get(0);
            // The stored status, level and mark are passed on unchanged, with mark serving as the
            // device serial number.
            rs.getMeta().get("iiot_edge_node_log").call("sendEdgeNodeLogOrder",
                    entityId,
                    entityMap.get("log_status"),
                    entityMap.get("log_level"),
                    entityMap.get("mark"));
            logger.info("边缘管理-->下发边缘日志配置成功");
        } catch (Exception ex) {
            logger.error(String.format("边缘管理-->修改物实体【%s】时，下发边缘日志配置失败：%s", entityId, ex.getMessage()));
        } finally {
            // 释放缓存连接
            try {
                // This runs on the early returns too, so the data access is closed on every path
                // through the method.
                ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            } catch (Exception e) {
                logger.error("边缘管理-->释放缓存连接失败:{}", e.toString());
            }
        }
    }

    private void delTagValue(RecordSet rs, List<String> entityIds) {
        try {
            // Ids whose entity_type is not 2 or 3 drop out here with no log, and at most 100000
            // rows are read.
            List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(
                    Filter.AND(new Filter[]{
                            Filter.in("id", entityIds),
                            Filter.in("entity_type", Arrays.asList("2", "3"))
                    }),
                    Collections.singletonList("mark"),
                    100000, 0, "");
            if(Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
                return;
            }
            RecordSet netManager = rs.getMeta().get("net_manager");
            RecordSet edgeNodeLogRs = rs.getMeta().get("iiot_edge_node_log");
            for(Map<String, Object> entityMap : entityMapList) {
                String entityId = (String)entityMap.get("id");
                String app_name = "iiot_access";
                //判断实体有没有链接在本服务
                RecordSet session = (RecordSet)netManager.call("findSessions",
                        "netty_channel",
                        app_name,
                        "1",
                        entityId);
                if(session != null && session.any()) {
                    String sn = (String)entityMap.get("mark");
                    //直接下发删除指令
                    edgeNodeLogRs.call("sendEdgeNodeLogOrder",
                            entityId,
                            false,
                            null,
                            sn);
                } else {
                    logger.info("边缘管理-->该实体不是直连设备，或不在当前服务运行，不需要下发");
                }
            }
            // Logged once after the loop, even when some or all entities were skipped for lacking
            // a session.
            logger.info("边缘管理-->下发边缘日志配置成功");
        } catch (Exception ex) {
            // An exception ends the loop, so entities after the failing one receive no order.
            logger.error("边缘管理-->删除物实体时，下发边缘日志配置失败:{}", ex.toString());
        } finally {
            // 释放缓存连接
            try {
                ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            } catch (Exception e) {
                logger.error("边缘管理-->释放缓存连接失败:{}", e.toString());
            }
        }
    }

}
