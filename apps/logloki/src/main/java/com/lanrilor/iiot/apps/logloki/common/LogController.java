package com.lanrilor.iiot.apps.logloki.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理日志流，后台线程定时把各流中积累的日志推送到loki的 /loki/api/v1/push
 */
public class LogController {

    private static final Logger logger = LoggerFactory.getLogger(LogController.class);

    /**
     * 推送间隔（毫秒）
     */
    private static final long SEND_INTERVAL_MS = 500L;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final String url;

    /**
     * Copy-on-write lets flush iterate while log() on other threads registers streams.
     */
    private final List<LogStream> streams = new CopyOnWriteArrayList<>();

    private volatile boolean accepting = true;

    private volatile boolean running = false;

    private Thread worker;

    /**
     * Package-private: controllers are obtained through TinyLoki.start().
     */
    LogController(String url) {
        this.url = url;
    }

    LogController start() {
        running = true;
        worker = new Thread(() -> {
            while (running) {
                try {
                    // Sleeps before each flush, so lines wait up to about 500 ms before being
                    // pushed.
                    Thread.sleep(SEND_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt from hardStop ends the loop without a final flush; call
                    // softStop first to push what remains.
                    break;
                }
                flush();
            }
        }, "logloki-sender");
        // Daemon, so the sender never keeps the JVM alive on its own.
        worker.setDaemon(true);
        worker.start();
        return this;
    }

    public ILogStream createStream(Labels labels) {
        return new LogStream(labels.getMap());
    }

    /**
     * 不再接收新日志，并把已有日志推送出去
     */
    public LogController softStop() {
        // log() drops every line from here on; the flush below pushes what was already queued.
        accepting = false;
        flush();
        return this;
    }

    /**
     * 停止后台推送线程
     */
    public LogController hardStop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
        return this;
    }

    /**
     * Synchronized so the sender thread and softStop never build and send batches at the same
     * time.
     */
    private synchronized void flush() {
        JSONArray body = new JSONArray();
        for (LogStream stream : streams) {
            List<Object[]> values = stream.drain();
            if (values.isEmpty()) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("stream", stream.labels);
            JSONArray valuesJson = new JSONArray();
            for (Object[] value : values) {
                JSONArray pair = new JSONArray();
                // Loki's push format is ["<ns timestamp as string>", line]; for example, 1500 ms
                // is sent as "1500000000".
                pair.add(String.valueOf(value[0]));
                pair.add(value[1]);
                valuesJson.add(pair);
            }
            item.put("values", valuesJson);
            body.add(item);
        }
        if (body.isEmpty()) {
            return;
        }
        JSONObject payload = new JSONObject();
        payload.put("streams", body);
        try {
            send(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("Loki日志推送失败：{}", e.getMessage());
        }
    }

    private void send(byte[] message) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(message);
        }
        int responseCode = connection.getResponseCode();
        // The body is read to the end in both cases, using the error stream for codes 400 and
        // above.
        InputStream inputStream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (inputStream != null) {
            try (InputStream in = inputStream) {
                in.readAllBytes();
            }
        }
        // Only 200 and 204 count as success; any other code, including other 2xx codes, is raised
        // as an error.
        if (responseCode != 200 && responseCode != 204) {
            throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
        }
    }

    private class LogStream implements ILogStream {

        private final Map<String, String> labels;

        private final List<Object[]> pending = new ArrayList<>();

        /**
         * 有待推送日志的流才登记在控制器中，推送后移出，再写入时重新登记
         */
        private boolean registered = false;

        LogStream(Map<String, String> labels) {
            this.labels = labels;
        }

        @Override
        public void log(String line) {
            log(System.currentTimeMillis(), line);
        }

        @Override
        public synchronized void log(long timestampMs, String line) {
            if (!accepting) {
                return;
            }
            // loki以纳秒字符串记录时间
            pending.add(new Object[]{timestampMs * 1000000L, line});
            // A stream is added to the controller once per batch; drain clears the flag, so the
            // next line registers it again.
            if (!registered) {
                registered = true;
                streams.add(this);
            }
        }

        /**
         * Synchronized with log(), so no line can slip in between the copy and the clear and be
         * lost.
         */
        synchronized List<Object[]> drain() {
            List<Object[]> values = new ArrayList<>(pending);
            pending.clear();
            registered = false;
            streams.remove(this);
            return values;
        }
    }
}
