/*
 * Runs EtagCache end to end against a local JDK HttpServer, with each test's disk store in a fresh
 * temporary folder. The handler records the last request body and the last If-None-Match header.
 * It answers 304 when that header matches the configured ETag, and otherwise 200 with the ETag and
 * the body; tests change both through serve between requests. Each test then asserts what reached
 * the caller and what the cache sent, which shows when a stored ETag was added and when a 304 was
 * turned into the stored body.
 */
package com.netease.etag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EtagCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the server sends for every path; it answers 304 when If-None-Match equals etag. */
    private volatile String etag, body, lastIfNoneMatch, lastBody;
    private final DefaultHttpClient client = new DefaultHttpClient();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read before answering, so lastBody holds what a POST sent.
            lastBody = new String(exchange.getRequestBody().readAllBytes());
            lastIfNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (etag != null && etag.equals(lastIfNoneMatch)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                if (etag != null) {
                    exchange.getResponseHeaders().add("ETag", etag);
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer that no body follows, while 0 would mean
                // chunked, so an empty body is sent as no body.
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // Each test starts the singleton on its own temporary folder, and tearDown closes it
        // again.
        EtagCache.getInstance().init(folder.getRoot(), 1024 * 1024, 100);
    }

    @After
    public void tearDown() {
        EtagCache.getInstance().close();
        server.stop(0);
    }

    private void serve(String etag, String body) {
        this.etag = etag;
        this.body = body;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private HttpResponse execute(HttpUriRequest request) throws IOException {
        return EtagCache.getInstance().execute(new HttpClientWrapper(client, request));
    }

    private String get(String path) throws IOException {
        HttpResponse response = execute(new HttpGet(url(path)));
        assertEquals(200, response.getStatusLine().getStatusCode());
        return EntityUtils.toString(response.getEntity());
    }

    private HttpPost post(String q) throws IOException {
        return post(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("q", q))));
    }

    private HttpPost post(HttpEntity entity) {
        HttpPost post = new HttpPost(url("/a"));
        post.setEntity(entity);
        return post;
    }

    @Test
    public void secondGetSendsTheEtagAndTurnsThe304IntoTheStoredBody() throws IOException {
        serve("\"v1\"", "hello");
        assertEquals("hello", get("/a"));
        // Nothing is stored yet, so the first request carries no If-None-Match. The second gets a
        // 304, which the caller still sees as a 200 with the body.
        assertNull(lastIfNoneMatch);
        assertEquals("hello", get("/a"));
        assertEquals("\"v1\"", lastIfNoneMatch);
    }

    @Test
    public void changedContentReachesTheCallerAndItsEtagIsSentNext() throws IOException {
        serve("\"v1\"", "one");
        get("/a");
        serve("\"v2\"", "two");
        // The stored ETag no longer matches, so the server sends 200 with the new body, and the
        // next request carries "v2".
        assertEquals("two", get("/a"));
        assertEquals("two", get("/a"));
        assertEquals("\"v2\"", lastIfNoneMatch);
        // A non-ASCII body checks that the stored bytes come back as the same text.
        serve("\"v3\"", "\u00e9");
        assertEquals("\u00e9", get("/a"));
        assertEquals("\u00e9", get("/a"));
    }

    @Test
    public void responsesWithoutEtagOrBodyPassThroughAndStoreNothing() throws IOException {
        // Without an ETag from the server, even the repeated request carries no If-None-Match.
        serve(null, "plain");
        assertEquals("plain", get("/plain"));
        assertEquals("plain", get("/plain"));
        assertNull(lastIfNoneMatch);

        serve("\"v1\"", "hello");
        get("/a");
        serve("\"v2\"", "");
        // An empty 200 reaches the caller with content length 0.
        assertEquals(0, execute(new HttpGet(url("/a"))).getEntity().getContentLength());
        serve("\"v1\"", "hello");
        assertEquals("hello", get("/a"));
        // The request still sends "v1", so the empty response did not replace the stored entry.
        assertEquals("\"v1\"", lastIfNoneMatch);
    }

    @Test
    public void urlHeadersAndBodyAreEachPartOfTheKey() throws IOException {
        serve("\"v1\"", "a");
        get("/a");
        get("/b");
        // A different path is a different key, so /b goes out with no ETag.
        assertNull(lastIfNoneMatch);
        HttpGet withHeader = new HttpGet(url("/a"));
        withHeader.addHeader("X-User", "1");
        execute(withHeader);
        // An added header also changes the key, so this request finds nothing stored.
        assertNull(lastIfNoneMatch);

        execute(post("1"));
        execute(post("2"));
        assertNull(lastIfNoneMatch);
        // Form bodies with different values get separate entries, and sending q=1 again finds the
        // first one.
        execute(post("1"));
        assertEquals("\"v1\"", lastIfNoneMatch);

        execute(post(new StringEntity("{}")));
        execute(post(new InputStreamEntity(new ByteArrayInputStream(new byte[] {'1'}), 1)));
        assertNull(lastIfNoneMatch);
        execute(post(new InputStreamEntity(new ByteArrayInputStream(new byte[] {'1'}), 1)));
        // The one-shot stream still reaches the server in full, and the repeat matches the stored
        // entry, so a streamed body also takes part in the key.
        assertEquals("1", lastBody);
        assertEquals("\"v1\"", lastIfNoneMatch);
    }

    @Test(expected = IOException.class)
    public void aFailedRequestThrowsIOException() throws IOException {
        // With the server stopped the connection fails, and the test expects that failure as an
        // IOException.
        server.stop(0);
        get("/a");
    }

    @Test
    public void executeNeedsInitAndInitAgainServesWhatWasStored() throws IOException {
        serve("\"v1\"", "hello");
        get("/a");
        EtagCache.getInstance().close();
        try {
            get("/a");
            fail("execute after close");
        } catch (EtagCache.InitException expected) {
        }
        // init on the same folder finds the earlier entry, so the stored ETag is sent again and
        // the 304 becomes the stored body.
        EtagCache.getInstance().init(folder.getRoot(), 1024 * 1024, 100);
        assertEquals("hello", get("/a"));
        assertEquals("\"v1\"", lastIfNoneMatch);
    }
}
