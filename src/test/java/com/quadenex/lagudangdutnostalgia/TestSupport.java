/*
 * Static helpers for Robolectric tests. They reset and record local broadcasts, run the main
 * looper, pick out and run started IntentService requests on the test thread, and serve fixed HTTP
 * responses from the JDK's built-in server. Broadcasts reach a list returned by record only when
 * the main looper is idled, so idle (or waitFor) must run before the list is read.
 */
package com.quadenex.lagudangdutnostalgia;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Helpers the tests share: local broadcasts, started services, waiting, and an HTTP server.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** LocalBroadcastManager keeps its instance in a static that outlives each test's application. */
    static void resetLocalBroadcasts() throws Exception {
        // The static is read by reflection under the name "mInstance". Setting it to null makes
        // the next getInstance build an instance bound to the current application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Records the local broadcasts with the given actions. */
    static List<Intent> record(String... actions) {
        // The returned list is live: the receiver adds to it whenever a matching broadcast is
        // dispatched, so callers keep the reference and read it after idling.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches a filter only if every category it carries is in the filter. Adding
        // DEFAULT lets intents that carry that category match, while intents with no categories
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so "x.broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED". An action with no dot gives lastIndexOf -1, and the whole action
            // is kept.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    static void idle() {
        // Runs every task queued on the main looper, which includes the delivery of pending local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after every idle, and the deadline only after a failed check,
        // so a condition that holds on the last pass still succeeds. Between passes the loop
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** The next started service intent for the given class; others started before it are skipped. */
    static Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            // Each call takes an intent off the recorded queue, so intents for other classes
            // skipped here are gone for later calls. A null result means the queue is empty.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                throw new AssertionError("no " + service.getSimpleName() + " started");
            }
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the next started request of an IntentService on this thread, then the main looper. */
    static void runService(Class<? extends IntentService> type) {
        Intent request = nextStarted(type);
        // Only onCreate runs on the built service. onStartCommand is not called, so the request is
        // handled solely through the reflected call below.
        IntentService service = Robolectric.buildService(type, request).create().get();
        try {
            // getDeclaredMethod finds only methods declared on the given class itself, so the type
            // must override onHandleIntent. An exception thrown inside the handler arrives as an
            // InvocationTargetException and is rethrown as an AssertionError.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, request);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    interface Body {
        void write(HttpExchange exchange, OutputStream out) throws Exception;
    }

    /** An HTTP server on a free local port. */
    static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        // Backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        return server;
    }

    /**
     * For the JDK server, a length of 0 sends a chunked body of any size, -1 sends no body, and a
     * positive value must equal the number of bytes the body writes.
     */
    static void serve(HttpServer server, String path, String type, long length, Body body) {
        server.createContext(path, exchange -> {
            try {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, length);
                try (OutputStream out = exchange.getResponseBody()) {
                    body.write(exchange, out);
                }
            } catch (Exception e) {
                // Any failure while writing closes the exchange, so the client sees a cut-off
                // response instead of an error status.
                exchange.close();
            }
        });
    }

    static void serve(HttpServer server, String path, String type, byte[] content) {
        // The declared length equals the array size, so the response is sent with a fixed
        // Content-Length.
        serve(server, path, type, content.length, (exchange, out) -> out.write(content));
    }

    static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
