package com.lanrilor.iiot.apps.dataforwardsender;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test probe standing in for a consumer app that registers its model and service with the receiver factory
 * (as dataserviceopcua and dataservicewebsocket do). It records each payload handed to it.
 */
@SDK.Model(name = "forward_sender_test_probe", displayName = "forward sender test probe", type = SDK.Model.ModelType.Data)
public class ForwardTestProbe extends Model {

    /**
     * Static so the tests can read what the engine's instance received. The queue is unbounded, so
     * add never blocks the receiver's thread.
     */
    static final BlockingQueue<Map<String, Object>> CALLS = new LinkedBlockingQueue<>();

    /**
     * The tests read each payload as a map from session id to message text.
     */
    public void onData(RecordSet rs, Map<String, Object> data) {
        CALLS.add(data);
    }
}
