package com.lanrilor.iiot.apps.base.common.loki;

/**
 * Entry point of the small Loki client: {@code TinyLoki.withUrl(pushUrl).start()} gives a running
 * {@link LogController}; {@code TinyLoki.verbose().l(map)} builds a label set.
 */
public class TinyLoki {

    private final LogSenderSettings settings = new LogSenderSettings();

    private TinyLoki(String url) {
        // Every setting other than the URL keeps its default.
        settings.setUrl(url);
    }

    /**
     * @param url the push address, e.g. http://host:3100/loki/api/v1/push
     */
    public static TinyLoki withUrl(String url) {
        return new TinyLoki(url);
    }

    /**
     * A new empty label set; names and values are kept exactly as given.
     */
    public static Labels verbose() {
        return new Labels();
    }

    /**
     * Configures an HTTP sender with these settings and starts a controller that sends queued
     * lines in the background.
     */
    public LogController start() {
        ILogSender sender = new HttpLogSender();
        // No monitor is given, so the sender is configured with null.
        sender.configure(settings, null);
        // The controller's daemon thread runs until softStop or hardStop; only softStop sends what
        // is still queued.
        return new LogController(sender).start();
    }
}
