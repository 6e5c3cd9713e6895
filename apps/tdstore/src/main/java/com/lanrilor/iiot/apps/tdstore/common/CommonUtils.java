/*
 * Pulls the cluster node id out of a query filter by scanning its child conditions for an equality
 * test on cluster_node_id.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import com.lanrilor.snest.engine.rule.Filter;

import java.util.Objects;

public class CommonUtils {
    public static String getClusterNodeIdByFilter(Filter filter) {
        if (Objects.isNull(filter)) {
            return null;
        }
        String clusterNodeId = null;
        // Other child types are skipped, and if several matches exist the last one wins.
        for (Object child : filter) {
            if (!(child instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp filterOp = (Filter.FilterOp) child;
            String fieldName = filterOp.getField().toString();
            Object value = filterOp.getValue();
            if (TDStoreConstant.CLUSTER_NODE_ID.equals(fieldName) && "=".equals(filterOp.getOp())) {
                // The value must be a String, or this cast throws ClassCastException.
                clusterNodeId = (String) value;
            }
        }
        return clusterNodeId;
    }
}
