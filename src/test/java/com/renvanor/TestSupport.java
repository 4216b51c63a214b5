/*
 * Helpers for the Robolectric tests: writing a config mode where ConfigHelper reads the default
 * config, polling the main looper until a condition holds, and a small local HTTP server that
 * records request paths.
 */
package com.renvanor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.config.helper.ConfigHelper;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class TestSupport {

    public static void setMode(String mode) {
        // The mode is placed into the JSON unescaped, so it must hold no quotes or backslashes;
        // commit writes synchronously, so the value is stored before the test goes on.
        RuntimeEnvironment.getApplication().getSharedPreferences(ConfigHelper.PREFS, 0).edit()
                .putString(ConfigHelper.KEY_DEFAULT, "{\"config_mode\":\"" + mode + "\"}").commit();
    }

    /** Runs the main looper, delayed tasks included, until done holds (5 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // The sleep gives background threads time to post their work before runToEndOfTasks
            // runs it.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        }
        // Checking again after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    /** An HTTP server on 127.0.0.1 that answers each path with reply(path) and keeps the paths. */
    public static class Server implements Closeable {
        public final List<String> paths = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Server(Function<String, String> reply) throws IOException {
            // Port 0 lets the system choose a free port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                paths.add(path);
                byte[] body = reply.apply(path).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
