package com.netease.etag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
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
    private volatile String etag, body, lastIfNoneMatch;
    private final DefaultHttpClient client = new DefaultHttpClient();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            lastIfNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (etag != null && etag.equals(lastIfNoneMatch)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                if (etag != null) {
                    exchange.getResponseHeaders().add("ETag", etag);
                }
                exchange.sendResponseHeaders(200, body.isEmpty() ? -1 : body.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body.getBytes());
                }
            }
            exchange.close();
        });
        server.start();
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
        HttpPost post = new HttpPost(url("/a"));
        post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("q", q))));
        return post;
    }

    @Test
    public void secondGetSendsTheEtagAndTurnsThe304IntoTheStoredBody() throws IOException {
        serve("\"v1\"", "hello");
        assertEquals("hello", get("/a"));
        assertNull(lastIfNoneMatch);
        assertEquals("hello", get("/a"));
        assertEquals("\"v1\"", lastIfNoneMatch);
    }

    @Test
    public void changedContentReachesTheCallerAndItsEtagIsSentNext() throws IOException {
        serve("\"v1\"", "one");
        get("/a");
        serve("\"v2\"", "two");
        assertEquals("two", get("/a"));
        assertEquals("two", get("/a"));
        assertEquals("\"v2\"", lastIfNoneMatch);
    }

    @Test
    public void responsesWithoutEtagOrBodyPassThroughAndStoreNothing() throws IOException {
        serve(null, "plain");
        assertEquals("plain", get("/plain"));
        assertEquals("plain", get("/plain"));
        assertNull(lastIfNoneMatch);

        serve("\"v1\"", "hello");
        get("/a");
        serve("\"v2\"", "");
        assertEquals(0, execute(new HttpGet(url("/a"))).getEntity().getContentLength());
        serve("\"v1\"", "hello");
        assertEquals("hello", get("/a"));
        assertEquals("\"v1\"", lastIfNoneMatch);
    }

    @Test
    public void urlHeadersAndFormBodyAreEachPartOfTheKey() throws IOException {
        serve("\"v1\"", "a");
        get("/a");
        get("/b");
        assertNull(lastIfNoneMatch);
        HttpGet withHeader = new HttpGet(url("/a"));
        withHeader.addHeader("X-User", "1");
        execute(withHeader);
        assertNull(lastIfNoneMatch);

        execute(post("1"));
        execute(post("2"));
        assertNull(lastIfNoneMatch);
        execute(post("1"));
        assertEquals("\"v1\"", lastIfNoneMatch);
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
        EtagCache.getInstance().init(folder.getRoot(), 1024 * 1024, 100);
        assertEquals("hello", get("/a"));
        assertEquals("\"v1\"", lastIfNoneMatch);
    }
}
