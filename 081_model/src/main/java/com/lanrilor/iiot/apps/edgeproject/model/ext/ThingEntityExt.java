/*
 * Extends the thing entity model's delete so that, once the parent delete succeeds, records in
 * three edge-sync models stop pointing at the removed entities. It first collects the io tags that
 * reference the deleted ids. It then clears the entity and property references on those tags'
 * detail rows, then on the tags themselves, and finally on engine tag detail rows found by entity
 * id. Cleanup failures are logged and do not change the delete result.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  扩展iiot_thing_entity模型
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityExt extends Model {
    private final static Logger logger = LoggerFactory.getLogger(ThingEntityExt.class);

    /**
     * Returns the parent delete's result unchanged, and cleanup runs only when that result is
     * true, so a refused delete leaves linked tags untouched.
     */
    public boolean delete(RecordSet rs) {
        boolean result = rs.callSuper(ThingEntityExt.class, "delete");

        if (result) {
            try {
                // 查询绑定了这些物实体的iiot_edgesync_iotag
                List<String> entityIds = Arrays.asList(rs.getIds());
                RecordSet ioTagRs = rs.getMeta().get("iiot_edgesync_iotag", new String[0]);
                // Fetches only ids, with limit 1000000 and offset 0, so at most that many linked
                // tags are cleared per call.
                List<Map<String, Object>> ioTagMapList = ioTagRs.search(Filter.in("thing_entity", entityIds), Collections.singletonList("id"), 1000000, 0, "");
                // Tag ids are collected before any update, so clearing thing_entity on the tags
                // later cannot hide their detail rows, which are looked up by iotag_id.
                Set<String> ioTagIds = ioTagMapList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toSet());

                // 更新iiot_edgesync_iotag_detail
                RecordSet ioTagDetailRs = rs.getMeta().get("iiot_edgesync_iotag_detail", new String[0]);
                List<Map<String, Object>> ioTagDetailMapList = ioTagDetailRs.search(Filter.in("iotag_id", ioTagIds), Collections.singletonList("id"), 1000000, 0, "");
                List<Map<String, Object>> batchUpdateIoTagDetailMapList = new ArrayList<>();
                for (Map<String, Object> ioTagDetailMap : ioTagDetailMapList) {
                    String ioTagDetailId = MapUtils.getString(ioTagDetailMap, "id");
                    // HashMap keeps keys whose value is null, so each row map sends thing_entity
                    // and thing_property explicitly set to null to batchUpdate.
                    batchUpdateIoTagDetailMapList.add(new HashMap<String, Object>(){{
                        put("id", ioTagDetailId);
                        put("thing_entity", null);
                        put("thing_property", null);
                    }});
                }
                // Skips the batchUpdate call when no detail row matched.
                if (CollectionUtils.isNotEmpty(batchUpdateIoTagDetailMapList)) {
                    ioTagDetailRs.batchUpdate(batchUpdateIoTagDetailMapList);
                }

                // 更新iiot_edgesync_iotag
                List<Map<String, Object>> batchUpdateIoTagMapList = new ArrayList<>();
                for (String ioTagId : ioTagIds) {
                    batchUpdateIoTagMapList.add(new HashMap<String, Object>(){{
                        put("id", ioTagId);
                        put("thing_entity", null);
                    }});
                }
                if (CollectionUtils.isNotEmpty(batchUpdateIoTagMapList)) {
                    ioTagRs.batchUpdate(batchUpdateIoTagMapList);
                }

                RecordSet enginTagDetailRs = rs.getMeta().get("iiot_edgesync_engintag_detail", new String[0]);
                // Engine tag details are matched directly on the deleted entity ids, independent
                // of the io tag lookup above.
                List<Map<String, Object>> enginTagDetailMapList = enginTagDetailRs.search(Filter.in("thing_entity", Arrays.asList(rs.getIds())), Collections.singletonList("id"), 1000000, 0, "");
                List<Map<String, Object>> batchUpdateEnginTagDetailMapList = new ArrayList<>();
                for (Map<String, Object> enginTagDetail : enginTagDetailMapList) {
                    batchUpdateEnginTagDetailMapList.add(new HashMap<String, Object>() {{
                        put("id", enginTagDetail.get("id"));
                        put("thing_entity", null);
                        put("thing_property", null);
                    }});
                }
                if (CollectionUtils.isNotEmpty(batchUpdateEnginTagDetailMapList)) {
                    enginTagDetailRs.batchUpdate(batchUpdateEnginTagDetailMapList);
                }

            } catch (Exception e) {
                // Any exception in the three cleanup steps ends here. Updates already sent stay as
                // they were, and the caller still receives the parent result.
                logger.error("删除物实体时，删除未绑定属性的物实体信息, 实体id: {}", rs.getIds(), e);
            }
        }

        return result;
    }

}
