/*
 * Extends the property-deletion step for SMDC entities by removing edge-sync rows tied to the
 * removed properties' link tags. For each entity it collects the distinct non-blank link_tag
 * values, deletes the IO point details matched by name and entity, then deletes engine tags
 * matched by name and limited to the ids that this entity's engine details reference. Changes are
 * flushed and committed per entity, so work done for earlier entities persists if a later one
 * throws. Any exception is logged and swallowed after the parent deletion has already run.
 */
package com.lanrilor.iiot.apps.edgeproject.model.ext;

import com.lanrilor.iiot.apps.edgeproject.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property")
public class ThingPropertyExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyExt.class);

    /**
     * After the parent removes the properties, drop the edge-sync IO points and tags whose names
     * match the removed properties' link_tag values and that are bound to the same entity. Each
     * entity is handled separately.
     */
    public void deleteEntityPropertyForSMDC(RecordSet rs, Map<String, List<Map<String, Object>>> entityId2PropertyIdMap) {
        rs.callSuper(ThingPropertyExt.class, "deleteEntityPropertyForSMDC", entityId2PropertyIdMap);

        try {
            for (Map.Entry<String, List<Map<String, Object>>> entry : entityId2PropertyIdMap.entrySet()) {

                String eId = entry.getKey();
                // A set removes repeated link tags when several removed properties share one.
                Set<String> dLinkTagSet = new HashSet<>();
                List<Map<String, Object>> propertyList = entry.getValue();
                for (Map<String, Object> property : propertyList) {
                    String dLinkTag = MapUtils.getString(property, "link_tag");
                    if (StringUtils.isNotBlank(dLinkTag)) {
                        dLinkTagSet.add(dLinkTag);
                    }
                }

                // An entity with a blank id or no usable link tags has nothing to match, so it is
                // skipped.
                if (StringUtils.isBlank(eId)||CollectionUtils.isEmpty(dLinkTagSet)) {
                    continue;
                }
                RecordSet ioTagDetailRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_iotag_detail");
                if(CollectionUtils.isNotEmpty(dLinkTagSet)){
                    // Matching is by tag name, restricted to the IO points bound to this entity.
                    ioTagDetailRs.deleteByFilter(Filter.AND(Filter.in("iotag_name",dLinkTagSet), Filter.equal("thing_entity", eId)));
                    // Flush then commit makes this entity's IO detail deletions durable before the
                    // engine tag step.
                    ioTagDetailRs.getMeta().flush();
                    ioTagDetailRs.getMeta().commit();
                }
                // Engine tags have no entity column, so the entity restriction comes from the ids
                // referenced by engintag_detail rows bound to this entity.
                RecordSet enginTagRs = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_engintag");
                // Only the engine tags whose detail rows bind them to this entity.
                Set<String> enginTagIdSet = CommonUtils.getRecordSetByModelName(rs,"iiot_edgesync_engintag_detail")
                        .search(Filter.equal("thing_entity", eId), Collections.singletonList("engintag_id"), 0, 0, "")
                        .stream().map(m -> MapUtils.getString(m, "engintag_id")).collect(Collectors.toSet());
                // A tag qualifies only if both its name is among the removed link tags and its id
                // belongs to this entity.
                enginTagRs.deleteByFilter(Filter.AND(Filter.in("tag_name",dLinkTagSet), Filter.in("id", enginTagIdSet)),true);
                enginTagRs.getMeta().flush();
                enginTagRs.getMeta().commit();

            }
        } catch (Exception e) {
            // Errors stop processing of the remaining entities but are not rethrown, so the caller
            // sees normal completion.
            logger.error("删除物实体时，删除未绑定属性的物实体信息, 参数entityId2PropertyMap: {}", entityId2PropertyIdMap, e);
        }
    }

}
