/*
 * Hooks the message filter into report handling at startup: it looks up the
 * iiot_datareport_processor model from the record set's meta and passes it the filter model's name
 * and the name of its process method through setBeforeProcess. The stop and beforeUpdate hooks do
 * nothing.
 */
package com.lanrilor.iiot.apps.msg.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_message_filter_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "消息过滤服务管理")
public class Startup extends Model {
    private final static Logger logger = LoggerFactory.getLogger(Startup.class);

    @Override
    public void startUp(RecordSet rs) {
        RecordSet dataProcessRs =  rs.getMeta().get("iiot_datareport_processor");
        dataProcessRs.call("setBeforeProcess","iiot_message_filter_fp_processor","process");
    }

    public void stop(RecordSet rs) throws InterruptedException {

    }

    @Override
    public void beforeUpdate(RecordSet rs) throws InterruptedException {

    }
}
