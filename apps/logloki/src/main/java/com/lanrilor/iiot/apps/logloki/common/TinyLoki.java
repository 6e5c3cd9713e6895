package com.lanrilor.iiot.apps.logloki.common;

/**
 * loki日志推送入口：TinyLoki.withUrl(pushUrl).start() 得到日志控制器
 */
public class TinyLoki {

    private final String url;

    private TinyLoki(String url) {
        this.url = url;
    }

    public static TinyLoki withUrl(String url) {
        return new TinyLoki(url);
    }

    /**
     * 启动后台推送线程
     */
    public LogController start() {
        // Each call creates a new controller with its own sender thread.
        return new LogController(url).start();
    }

    /**
     * 级别为verbose的标签集合，可再用l(...)追加或覆盖标签
     */
    public static Labels verbose() {
        // Callers can override this level through l(...), since same-named labels are replaced.
        return new Labels().level("verbose");
    }
}
