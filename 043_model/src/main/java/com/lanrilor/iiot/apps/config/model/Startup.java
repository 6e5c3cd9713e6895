/*
 * Declares a data model whose startup and stop hooks both receive a RecordSet and currently do
 * nothing with it.
 */
package com.lanrilor.iiot.apps.config.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_config_atlas_startup", type = SDK.Model.ModelType.Data, displayName = "集中式配置atlas协议app启动器")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Startup takes no action, so the given record set is left as it is.
     */
    @Override
    public void startUp(RecordSet rs) {

    }

    /**
     * Stopping likewise does nothing.
     */
    @Override
    public void stop(RecordSet rs) {

    }

}
