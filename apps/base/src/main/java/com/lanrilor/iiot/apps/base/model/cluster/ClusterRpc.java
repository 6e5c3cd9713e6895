/*
 * Holds one cluster RPC configuration in static fields shared by every instance: init validates
 * and stores names from a map and resolves the implementation model by name, and publish forwards
 * calls to that model with the stored endpoint, so init must succeed before publish.
 */
package com.lanrilor.iiot.apps.base.model.cluster;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_cluster_rpc", type = Model.ModelType.Data, displayName = "集群rpc能力")
public class ClusterRpc extends BaseModel<ClusterRpc> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterRpc.class);

    static String sourceServiceName;

    static String targetServiceName;

    static String endpoint;

    static String implModelName;

    static RecordSet implModel;

    public void init(RecordSet rs, Map<String, Object> values) {
        // An empty or null map returns early and keeps whatever static values an earlier init set.
        if (MapUtils.isEmpty(values)) {
            return;
        }
        sourceServiceName = (String) values.get("sourceServiceName");
        targetServiceName = (String) values.get("targetServiceName");
        endpoint = (String) values.get("endpoint");
        implModelName = (String) values.get("implModelName");
        // Requires sourceServiceName plus at least one of the other three; e.g. source "a" with
        // only endpoint "x" passes, while source "a" alone throws AppException.
        if (StringUtils.isEmpty(sourceServiceName)
                || (StringUtils.isEmpty(targetServiceName) && StringUtils.isEmpty(endpoint) && StringUtils.isEmpty(implModelName))
        ) {
            logger.error("ClusterRpc初始化参数错误[{},{},{},{}]",
                    sourceServiceName,
                    targetServiceName,
                    endpoint,
                    implModelName
            );
            throw new AppException("ClusterRpc初始化参数错误");
        }
        implModel = rs.getMeta().get(implModelName);
    }

    public void publish(RecordSet rs, String callBackModelName, String callBackMethodName, Object values) {
        // Passes the stored endpoint first, followed by the callback model and method names and
        // the values.
        implModel.call("publish", endpoint, callBackModelName, callBackMethodName, values);
    }

    public void receive(RecordSet rs, Object args) {

    }
}
