/*
 * Declares a data model whose startUp hook takes a record set and does nothing.
 */
package com.lanrilor.iiot.apps.multi.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName Startup
 */
@SDK.Model(name = "iiot_multiisomerism_startup", type = SDK.Model.ModelType.Data, displayName = "多源异构启动处理器")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * The body is empty, so calling it has no effect.
     */
    public void startUp(RecordSet rs) throws InterruptedException{


    }
}
