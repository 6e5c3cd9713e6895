/*
 * Gives optional trace logging plus a trace id kept in the BaseContextHandler context under
 * "iiot_traceId". startTrace and stopTrace flip one static flag that decides whether traceLog
 * writes anything. getTraceId reuses the id already in the context or creates and stores one, and
 * setTraceId and clearTraceId replace or remove it.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.utils;

import com.lanrilor.snest.engine.context.BaseContextHandler;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceUtil {

    private static final Logger log = LoggerFactory.getLogger(TraceUtil.class);
    /**
     * One flag for the whole process, shared by every thread; tracing starts off.
     */
    private static AtomicBoolean trace = new AtomicBoolean(false);

    public static void startTrace() {
        trace.set(true);
        log.info("{}-> startTrace", "TraceUtil");
    }

    public static void stopTrace(){
        trace.set(false);
        log.info("{}-> stopTrace", "TraceUtil");
    }


    /**
     * The supplier is only called when tracing is on, so building the message costs nothing
     * otherwise.
     */
    public static void traceLog(Supplier<String> msgSupplier) {
        if (trace.get()) {
            // May create and store a new trace id as a side effect.
            String traceId = getTraceId();
            log.info("{}->traceLog traceId[{}], msg[{}]", "iiot_dataforward_receiver" , traceId, msgSupplier.get());
        }
    }

    public static String getTraceId(){
        Object traceId = BaseContextHandler.get("iiot_traceId");
        if (traceId != null) {
            return traceId.toString();
        }

        String timestamp = String.valueOf(System.currentTimeMillis());
        // A new id is a random UUID, an underscore and the current epoch milliseconds; storing it
        // makes later calls in the same context return the same id.
        traceId = UUID.randomUUID() + "_" + timestamp;
        BaseContextHandler.set("iiot_traceId", traceId);
        return traceId.toString();
    }

    public static void setTraceId(String traceId) {
        BaseContextHandler.set("iiot_traceId", traceId);
    }

    /**
     * After removal, the next getTraceId call in this context creates a fresh id.
     */
    public static void clearTraceId() {
        BaseContextHandler.remove("iiot_traceId");
    }
}
