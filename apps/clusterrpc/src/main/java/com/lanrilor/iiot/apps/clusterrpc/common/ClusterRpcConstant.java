/*
 * Two public, mutable static string names for the cluster RPC app.
 */
package com.lanrilor.iiot.apps.clusterrpc.common;

public class ClusterRpcConstant {

    public static String CURRENT_APP_NAME = "iiot_cluster_rpc";

    public static String IIOT_CLUSTER_RPC_HTTP = "iiot_cluster_rpc_http";
}
