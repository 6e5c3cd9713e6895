package com.lanrilor.iiot.host;

import com.lanrilor.snest.engine.boot.EngineBoot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start of the platform: boots the host engine stand-in over every app module on the class
 * path (each app's startUp runs), then serves JSON-RPC on 127.0.0.1 until the process is stopped.
 */
public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws InterruptedException {
        EngineBoot engine = EngineBoot.start();
        int port = engine.startHttp();
        logger.info("host-->JSON-RPC on http://127.0.0.1:{}/root/rpc/service", port);
        Runtime.getRuntime().addShutdownHook(new Thread(engine::stop));
        Thread.currentThread().join();
    }
}
