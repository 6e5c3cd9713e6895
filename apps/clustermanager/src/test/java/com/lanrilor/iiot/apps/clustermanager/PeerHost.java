package com.lanrilor.iiot.apps.clustermanager;

import com.lanrilor.snest.engine.boot.EngineBoot;

/**
 * A second host for the cluster tests, run as a child process on the test's class path: boots the
 * engine as the start does (its replica, address and port given as settings), serves JSON-RPC, then
 * prints "PEER READY port" and runs until its input closes.
 */
public final class PeerHost {
    private PeerHost() {
    }

    public static void main(String[] args) throws Exception {
        // ends with the test JVM that started it, whatever state it is in
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> Runtime.getRuntime().halt(0)));
        EngineBoot engine = EngineBoot.start();
        if (!engine.failedApps().isEmpty()) {
            System.out.println("PEER FAILED: the start of " + engine.failedApps() + " failed");
            System.exit(1);
        }
        int port = ClusterHosts.register(engine);
        System.out.println("PEER READY " + port);
        System.out.flush();
        while (System.in.read() >= 0) {
            // runs until the test closes its input or ends it
        }
        engine.stop();
        System.exit(0);
    }
}
