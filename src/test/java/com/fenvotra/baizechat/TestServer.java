/*
 * A JUnit rule that serves canned answers to the app. Before each test it starts a MockWebServer
 * on a free local port and sets ApiClient.SERVER_PROPERTY to its address; after the test it clears
 * the property and shuts the server down. Answers are registered per exact path, query included,
 * and serve any number of requests; unmatched paths get 404. waitUntil idles the main looper until
 * a condition holds, which lets the app's background replies be delivered.
 */
package com.fenvotra.baizechat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;

/** A server on 127.0.0.1 that the app reaches through ApiClient.SERVER_PROPERTY; answers by path. */
final class TestServer extends ExternalResource {
    final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map, because the dispatcher reads it on server threads while tests write to it
     * on the test thread.
     */
    private final Map<String, MockResponse> responses = new ConcurrentHashMap<>();

    TestServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The match is on the full path with its query, for example
                // /api/image/task/t2?model=m1.
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
    }

    /**
     * Replaces any earlier answer for the same path, and returns this so calls can be chained.
     */
    TestServer answer(String path, int code, String body) {
        responses.put(path, new MockResponse().setResponseCode(code).setBody(body));
        return this;
    }

    /** The next request that reached the server, or null when none came. */
    RecordedRequest next() throws InterruptedException {
        // A zero timeout returns null at once when the queue is empty, with no waiting.
        return server.takeRequest(0, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
    }

    @Override
    protected void after() {
        System.clearProperty(ApiClient.SERVER_PROPERTY);
        try {
            server.shutdown();
        } catch (IOException ignored) {
            // The port is freed with the process anyway.
        }
    }

    /** Runs the main looper until the condition holds: OkHttp answers on its own threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling plus a 10 ms sleep, about 5 s. If the condition still
        // fails, the final assert fails the test.
        for (int round = 0; round < 500 && !condition.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
