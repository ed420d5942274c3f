/*
 * Starts a separate Java process that runs the server source under stubs/ on PORT, unless
 * something already accepts connections there. It then polls the port until the server answers.
 * Both test bases call start(), so every call after the first finds the port open and returns at
 * once.
 */
package com.lorsalix.apparcaya;

import java.io.File;
import java.net.Socket;

/** Starts the stand-in web-service server of stubs/ on the port that the app's setting names, once. */
public final class StandIn {

    public static final int PORT = 8089;
    private static Process server;

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        server = new ProcessBuilder("java", "stubs/server/StandInServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls up to 300 times at 100 ms, about 30 seconds, and then returns whether or not the
        // server listens.
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
