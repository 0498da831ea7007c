package ru.ixsalia.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A MockWebServer set as the JVM's HTTP proxy, so the app's own base URLs reach it; answers by path. */
public class ProxyServer extends ExternalResource {
    public final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    @Override
    protected void before() throws Throwable {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(url(request).encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    public void answer(String path, int code, String json) {
        answers.put(path, new MockResponse().setResponseCode(code).setBody(json));
    }

    /** /dev/get_ip/ names this server itself as the telemetry address. */
    public void answerGetIp() {
        answer("/dev/get_ip/", 200, "[{\"IP\":\"http://" + server.getHostName() + "\",\"Port\":\"" + server.getPort() + "\"}]");
    }

    /** The URL the app asked for: as a proxy the server gets it whole in the request line. */
    public static HttpUrl url(RecordedRequest request) {
        String target = request.getRequestLine().split(" ")[1];
        return target.startsWith("/") ? request.getRequestUrl() : HttpUrl.get(target);
    }

    /** The next request to this path; earlier ones to other paths are passed over. */
    public RecordedRequest take(String path) throws InterruptedException {
        for (RecordedRequest request; (request = server.takeRequest(10, TimeUnit.SECONDS)) != null; )
            if (url(request).encodedPath().equals(path))
                return request;
        throw new AssertionError("no request to " + path);
    }

    /** Runs the main looper, as the phone would, until the app's callbacks have made done true. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
