package com.lanrilor.iiot.apps.base.common.loki;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues the lines of its streams and sends them to Loki as one push every second from a
 * background thread. softStop sends what is queued and ends the thread; hardStop ends it at once.
 */
public class LogController {
    private static final Logger logger = LoggerFactory.getLogger(LogController.class);

    /**
     * Send period; softStop waits at most five of them (5 × 1000 = 5000 ms) for the thread.
     */
    private static final long SEND_INTERVAL_MS = 1000;

    private final ILogSender sender;
    // queued lines of every stream: labels, time in nanoseconds, line
    private final Queue<Object[]> pending = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so a stop called from another thread is seen by the worker loop.
     */
    private volatile boolean running;
    private Thread worker;

    LogController(ILogSender sender) {
        this.sender = sender;
    }

    LogController start() {
        running = true;
        worker = new Thread(this::work, "tiny-loki-sender");
        // Daemon, so a controller never stopped does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        return this;
    }

    public ILogStream createStream(Labels labels) {
        return new Stream(labels);
    }

    /**
     * Stops the background thread after it has sent the lines queued so far.
     */
    public LogController softStop() {
        running = false;
        if (worker != null) {
            // Interrupting wakes the sleep, so the final send starts at once instead of up to a
            // second later.
            worker.interrupt();
            try {
                // A send still running after 5000 ms is left going; softStop returns anyway.
                worker.join(SEND_INTERVAL_MS * 5);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag.
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /**
     * Stops the background thread without waiting; lines still queued are dropped.
     */
    public LogController hardStop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
        // Lines the worker already polled before the clear may still be sent.
        pending.clear();
        return this;
    }

    private void work() {
        while (running) {
            try {
                Thread.sleep(SEND_INTERVAL_MS);
            } catch (InterruptedException e) {
                // a stop: leave the loop and send what is queued
                break;
            }
            flushLogged();
        }
        // The last send runs however the loop ended, by interrupt or by running turning false.
        flushLogged();
    }

    /**
     * A failed send is logged and swallowed so the loop keeps running; the lines it polled are
     * lost.
     */
    private void flushLogged() {
        try {
            flush();
        } catch (Exception e) {
            logger.error("Loki日志发送失败：{}", e.getMessage());
        }
    }

    private void flush() {
        // Keyed by Labels equality, so lines of equal label sets become one stream, in order of
        // first appearance.
        Map<Labels, List<String[]>> byLabels = new LinkedHashMap<>();
        Object[] entry;
        while ((entry = pending.poll()) != null) {
            byLabels.computeIfAbsent((Labels) entry[0], k -> new ArrayList<>())
                    .add(new String[]{(String) entry[1], (String) entry[2]});
        }
        // Nothing queued means no request at all, not an empty push.
        if (byLabels.isEmpty()) {
            return;
        }
        JSONArray pushStreams = new JSONArray();
        byLabels.forEach((labels, values) -> pushStreams.add(streamJson(labels.getMap(), values)));
        send(pushStreams);
    }

    private void send(JSONArray pushStreams) {
        JSONObject body = new JSONObject();
        body.put("streams", pushStreams);
        sender.send(body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject streamJson(Map<String, String> labels, List<String[]> values) {
        JSONObject stream = new JSONObject();
        // Copied into a LinkedHashMap so the JSON keeps the labels' sorted order.
        stream.put("stream", new JSONObject(new LinkedHashMap<>(labels)));
        JSONArray array = new JSONArray();
        for (String[] value : values) {
            JSONArray pair = new JSONArray();
            pair.add(value[0]);
            pair.add(value[1]);
            array.add(pair);
        }
        stream.put("values", array);
        return stream;
    }

    /**
     * Loki takes the time as a text of epoch nanoseconds.
     */
    private static String nanos(long timestampMs) {
        // Milliseconds to nanoseconds by appending six zeros: 1700000000123 becomes
        // "1700000000123000000".
        return Long.toString(timestampMs) + "000000";
    }

    private class Stream implements ILogStream {
        private final Labels labels;

        Stream(Labels labels) {
            this.labels = labels;
        }

        @Override
        public void log(String line) {
            log(System.currentTimeMillis(), line);
        }

        @Override
        public void log(long timestampMs, String line) {
            // The entry layout (labels, nanosecond text, line) must match the casts in flush.
            pending.add(new Object[]{labels, nanos(timestampMs), line});
        }

        @Override
        public void logReal(long timestampMs, String line) {
            // Sent outside the queue: a sender exception reaches the caller, and the line may
            // arrive before queued lines.
            List<String[]> values = new ArrayList<>();
            values.add(new String[]{nanos(timestampMs), line});
            JSONArray pushStreams = new JSONArray();
            pushStreams.add(streamJson(labels.getMap(), values));
            send(pushStreams);
        }
    }
}
