package com.talremex.asta360;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;

/**
 * Test double of the app's server on 127.0.0.1:8080, where ApiConfig points: answers each form
 * post by its "type" field with the reply a test gave, records the fields (a file part as
 * "file:" + its name) and serves the bytes a test gave for an image path.
 */
public class TestServer extends ExternalResource {

    public final MockWebServer server = new MockWebServer();
    public final Map<String, String> replies = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * The server thread appends to this list while the test thread reads it, so both sides lock on
     * the list itself.
     */
    public final List<Map<String, String>> received = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("GET".equals(request.getMethod())) {
                    byte[] body = files.get(request.getPath());
                    return body == null ? new MockResponse().setResponseCode(404)
                            : new MockResponse().setBody(new okio.Buffer().write(body));
                }
                Map<String, String> fields = parse(request);
                synchronized (received) {
                    received.add(fields);
                }
                // A type with no scripted reply gets a 500, which the app sees as a failed
                // request.
                String reply = replies.get(fields.get("type"));
                return reply == null ? new MockResponse().setResponseCode(500)
                        : new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8080);
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    public void reply(String type, String json) {
        replies.put(type, json);
    }

    /** The fields of the last request of this type, waiting (and running the main looper) for it. */
    public Map<String, String> request(final String type) {
        return waitFor(new Callable<Map<String, String>>() {
            public Map<String, String> call() {
                synchronized (received) {
                    // Searching from the end returns the newest request of the type, so a test
                    // that posts twice sees the second post.
                    for (int index = received.size() - 1; index >= 0; index--) {
                        if (type.equals(received.get(index).get("type"))) return received.get(index);
                    }
                }
                return null;
            }
        });
    }

    /** Runs the main looper until the condition gives a non-null, non-false value (10 s at most). */
    public static <T> T waitFor(Callable<T> condition) {
        try {
            // 500 rounds with a 20 ms sleep come to about 10 s. Idling the looper each round runs
            // the callbacks the condition is waiting on.
            for (int round = 0; round < 500; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                // Boolean.FALSE counts as not ready, so a Callable<Boolean> works as well as one
                // that returns an object or null.
                if (value != null && !Boolean.FALSE.equals(value)) return value;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition fails the test at once instead of being retried.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out waiting");
    }

    static Map<String, String> parse(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        String contentType = String.valueOf(request.getHeader("Content-Type"));
        // ISO-8859-1 maps each byte to one char, so string offsets match the raw body bytes.
        String body = request.getBody().readString(java.nio.charset.StandardCharsets.ISO_8859_1);
        try {
            if (contentType.startsWith("multipart")) {
                // The boundary is everything after "boundary=", the 9 skipped characters.
                String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
                for (String part : body.split("--" + boundary)) {
                    int name = part.indexOf("name=\"");
                    // The preamble before the first boundary and the closing "--" piece carry no
                    // name, so they are skipped.
                    if (name < 0) continue;
                    String key = part.substring(name + 6, part.indexOf('"', name + 6));
                    int file = part.indexOf("filename=\"");
                    String value = file >= 0 ? "file:" + part.substring(file + 10, part.indexOf('"', file + 10))
                            : part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
                    // The first text value of a name is kept, while a file part always overwrites.
                    if (file >= 0 || !fields.containsKey(key)) fields.put(key, value);
                }
            } else {
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    // Form bodies are split on & and then on the first =, with both halves
                    // URL-decoded; a pair without = is dropped.
                    if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return fields;
    }
}
