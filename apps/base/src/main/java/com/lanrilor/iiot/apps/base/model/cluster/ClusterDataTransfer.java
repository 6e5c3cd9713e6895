/*
 * Holds a cluster data transfer's service identities, endpoints, queue name and status as public
 * fields, plus one store model name kept statically and shared by every instance.
 */
package com.lanrilor.iiot.apps.base.model.cluster;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterDataTransfer {

    private static final Logger logger = LoggerFactory.getLogger(ClusterDataTransfer.class);
    /**
     * Static, so a setDefault_store_model call on any instance changes the value all instances
     * see.
     */
    static String default_transfer_model="iiot_cluster_queues_data_transfer";

    /**
     * 源身份
     */
    public String originServiceName;
    /**
     * 目的身份
     */
    public String destServiceName;
    /**
     * 源地址
     */
    public String originEndpoint;
    /**
     * 目的地址
     */
    public String  destEndpoint;
    /**
     * 队列名
     */
    public String queue;
    /**
     * 状态
     */
    public String status;

    public void init(RecordSet rs,String originService,String destService,String originEndpoint,String destEndpoint,List<String> deviceIdList,List<String> queueTypeList,String clientType){

    };


    public void setDefault_store_model(RecordSet rs,String storeModel){
        default_transfer_model=storeModel;
    };

    /**
     * Returns the shared static name, which stays the initial value until a setter call replaces
     * it.
     */
    public String getDefault_store_model (RecordSet rs){
        return default_transfer_model;
    };

    private void carryTo(RecordSet rs,String msg ,String type,String originService){


    };


}
