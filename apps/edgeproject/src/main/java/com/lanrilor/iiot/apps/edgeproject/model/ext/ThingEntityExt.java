/*
 * Extends thing-entity deletion with cleanup of edge-sync data once the parent delete reports
 * success. It first deletes the sync records owned by the deleted entities and every IO tag, IO
 * detail, engine tag and engine detail row carrying those sync record ids. It then unbinds the
 * remaining IO tags, their IO details and the engine details that still point at the entities by
 * setting their entity and property fields to null. Any exception during cleanup is logged and
 * swallowed, so the caller always gets the parent's result.
 */
package com.lanrilor.iiot.apps.edgeproject.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityExt extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThingEntityExt.class);

    @Override
    public boolean delete(RecordSet rs) {
        // Cleanup depends on the parent result; a failed delete leaves all edge-sync data
        // untouched.
        boolean result = (boolean) rs.callSuper(ThingEntityExt.class, "delete");
        if (result) {
            try {
                List<String> entityIds = Arrays.asList(rs.getIds());

                RecordSet edgeSyncRs = rs.getMeta().get("iiot_edgesync");
                RecordSet edgeSyncIoTagRs = rs.getMeta().get("iiot_edgesync_iotag");
                RecordSet edgeSyncIoTagDetailRs = rs.getMeta().get("iiot_edgesync_iotag_detail");
                RecordSet edgeSyncEnginTagRs = rs.getMeta().get("iiot_edgesync_engintag");
                RecordSet edgeSyncEnginTagDetailRs = rs.getMeta().get("iiot_edgesync_engintag_detail");

                // Only the id column of the sync records owned by the deleted entities is read.
                List<Map<String, Object>> edgeSyncMapList = edgeSyncRs.search(Filter.in("belong_smdc", entityIds), Collections.singletonList("id"), 1000000, 0,"");
                if (CollectionUtils.isNotEmpty(edgeSyncMapList)) {
                    // The ids are collected before the delete below, because afterwards the child
                    // rows could only be reached through them.
                    Set<String> edgeSyncIds = edgeSyncMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());

                    edgeSyncRs.deleteByFilter(Filter.in("belong_smdc", entityIds));
                    // The four child models are cleared by edge_id, the sync record id, not by
                    // entity id.
                    edgeSyncIoTagRs.deleteByFilter(Filter.in("edge_id", edgeSyncIds));
                    edgeSyncIoTagDetailRs.deleteByFilter(Filter.in("edge_id", edgeSyncIds));
                    edgeSyncEnginTagRs.deleteByFilter(Filter.in("edge_id", edgeSyncIds));
                    edgeSyncEnginTagDetailRs.deleteByFilter(Filter.in("edge_id", edgeSyncIds));
                }

                LOGGER.info("工程协同-->删除物实体，删除SMDC实体捆绑的工程数据, 实体id: {}", entityIds);

                // This runs whether or not sync records were found; IO tags belonging to a sync
                // record deleted above are already gone, so only tags from other sync records are
                // unbound here.
                List<Map<String, Object>> ioTagMapList = edgeSyncIoTagRs.search(Filter.in("thing_entity", entityIds), Collections.singletonList("id"), 1000000, 0,"");
                Set<String> ioTagIds = ioTagMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());

                List<Map<String, Object>> batchUpdateIoTagMapList = new ArrayList<>();

                // Each entry is a partial update carrying only the id and a null thing_entity, so
                // the IO tag row stays but loses its entity binding.
                for (String ioTagId : ioTagIds) {
                    batchUpdateIoTagMapList.add(new HashMap<String, Object>(){{
                        put("id", ioTagId);
                        put("thing_entity", null);
                    }});
                }

                if (CollectionUtils.isNotEmpty(batchUpdateIoTagMapList)) {
                    edgeSyncIoTagRs.batchUpdate(batchUpdateIoTagMapList);
                }

                LOGGER.info("工程协同-->删除物实体，解除设备实体捆绑的IO设备, IoTagIds: {}", ioTagIds);

                // IO details are found through their parent IO tag id, not by entity, so every
                // detail under an unbound tag is cleared.
                List<Map<String, Object>> ioTagDetailMapList = edgeSyncIoTagDetailRs.search(Filter.in("iotag_id", ioTagIds), Collections.singletonList("id"), 1000000, 0,"");

                List<Map<String, Object>> batchUpdateIoTagDetailMapList = new ArrayList<>();

                Set<String> ioTagDetailIds = new HashSet<>();

                for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                    String ioTagDetailId = MapUtils.getString(ioTagDetailMap, "id");

                    // Both entity and property are nulled, since a property reference without its
                    // entity would be meaningless.
                    batchUpdateIoTagDetailMapList.add(new HashMap<String, Object>() {{
                        put("id", ioTagDetailId);
                        put("thing_entity", null);
                        put("thing_property", null);
                    }});

                    ioTagDetailIds.add(ioTagDetailId);
                }

                if (CollectionUtils.isNotEmpty(batchUpdateIoTagDetailMapList)) {
                    edgeSyncIoTagDetailRs.batchUpdate(batchUpdateIoTagDetailMapList);
                }

                LOGGER.info("工程协同-->删除物实体，解除设备实体捆绑的IO点位, IoTagDetailIds: {}", ioTagDetailIds);

                // Engine tag details, unlike IO details, carry thing_entity directly and are
                // searched by it.
                List<Map<String, Object>> enginTagDetailMapList = edgeSyncEnginTagDetailRs.search(Filter.in("thing_entity", entityIds), Collections.singletonList("id"), 1000000, 0,"");

                List<Map<String, Object>> batchUpdateEnginTagDetailMapList = new ArrayList<>();

                Set<String> enginTagDetailIds = new HashSet<>();

                for (Map<String, Object> enginTagDetail : enginTagDetailMapList) {
                    String enginTagDetailId = MapUtils.getString(enginTagDetail, "id");

                    batchUpdateEnginTagDetailMapList.add(new HashMap<String, Object>() {{
                        put("id", enginTagDetailId);
                        put("thing_entity", null);
                        put("thing_property", null);
                    }});

                    enginTagDetailIds.add(enginTagDetailId);
                }

                if (CollectionUtils.isNotEmpty(batchUpdateEnginTagDetailMapList)) {
                    edgeSyncEnginTagDetailRs.batchUpdate(batchUpdateEnginTagDetailMapList);
                }

                LOGGER.info("工程协同-->删除物实体，解除设备实体捆绑的TAG设备及点位, EnginTagDetailIds: {}", enginTagDetailIds);
            }
            catch (Exception e) {
                // The delete itself has already succeeded, so a cleanup failure is only logged and
                // the method still returns true.
                LOGGER.error("删除物实体时，删除未绑定属性的物实体信息, 实体id: {}", rs.getIds(), e);
            }
        }
        return result;
    }

}
