/*
 * Tests HttpClientConnector against an in-process HTTP server on a free local port. The server
 * records the method, raw path with query, URL-decoded body and Cookie header of each request into
 * a shared list, then answers "done" and sets a sid cookie. A recording resolver logs which hooks
 * run and in what order, and the default handler returns the response body as text. The tests
 * cover {?} rest placeholders, query and form encoding, PUT and DELETE sent as POST with a _method
 * field, cookie reuse, per-request context under concurrency, and argument checks.
 */
package com.fy.toolhelper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpClientConnectorTest {

    private static HttpServer server;
    private static String base;
    /** What the server received: method, path with query, body, Cookie header, one entry per request. */
    private static final List<String[]> received = new ArrayList<>();

    /**
     * JUnit makes a new instance for each test, so each test gets its own connector and cookies do
     * not carry over between tests.
     */
    private final HttpClientConnector connector = new HttpClientConnector();
    private final List<String> hooks = new ArrayList<>();
    /**
     * Records each hook call. The GET test expects the order url, request, context, response.
     */
    private final IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver = new IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse>() {
        public String resolveRequestURL(String url) {
            hooks.add("url");
            return url;
        }

        public void resolveContext(HttpClientContext context) {
            hooks.add("context");
        }

        public void resolveRequest(HttpUriRequest request) {
            hooks.add("request");
        }

        public void resolveResponse(HttpUriRequest request, HttpResponse response) {
            hooks.add("response");
        }
    };
    /**
     * Returns the response body as the result of the call.
     */
    private final IHttpResultHandler<HttpClientContext, HttpUriRequest, HttpResponse, String> handler =
            (context, request, response) -> EntityUtils.toString(response.getEntity());

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // Reads the body in 1024-byte chunks until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            synchronized (received) {
                // getRawQuery is null when the URL has no query, so such paths are recorded as,
                // for example, /items/7?null, and the tests assert on that text.
                received.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery(),
                        URLDecoder.decode(body.toString("UTF-8"), "UTF-8"), exchange.getRequestHeaders().getFirst("Cookie") });
            }
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            byte[] answer = "done".getBytes("UTF-8");
            // The content length is the UTF-8 byte count of "done", which is four.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clear() {
        received.clear();
    }

    private String[] last() {
        return received.get(received.size() - 1);
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Test
    public void getFillsRestsAndQueryAndRunsEveryHook() throws Exception {
        // Each {?} takes one rest argument in turn, here 12 and "n". The map adds q with form
        // encoding (space as +, & as %26) after the existing x=1, and skip, whose value is null,
        // is left out.
        assertEquals("done", connector.doGet(resolver, handler, base + "/users/{?}/orders/{?}?x=1", params("q", "a b&c", "skip", null), 12, "n"));
        assertEquals("[url, request, context, response]", hooks.toString());
        assertEquals("GET", last()[0]);
        assertEquals("/users/12/orders/n?x=1&q=a+b%26c", last()[1]);

        assertEquals("done", connector.doGet(resolver, handler, base + "/items/{?}", 7));
        // With no parameters and no query in the URL, the raw query is null.
        assertEquals("/items/7?null", last()[1]);
    }

    @Test
    public void postSendsUtf8FormWithoutNullValues() throws Exception {
        // The form body is sent as UTF-8, so the Chinese name decodes intact. The null entry is
        // dropped, and field order follows the LinkedHashMap.
        connector.doPost(resolver, handler, base + "/save/{?}", params("name", "张三", "empty", null, "age", 3), 1);
        assertEquals("POST", last()[0]);
        assertEquals("/save/1?null", last()[1]);
        assertEquals("name=张三&age=3", last()[2]);
    }

    @Test
    public void deleteIsPostWithMethodField() throws Exception {
        // DELETE is sent as POST with a _method=DELETE field placed after any given parameters.
        connector.doDelete(resolver, handler, base + "/users/{?}", 5);
        assertEquals("POST", last()[0]);
        assertEquals("/users/5?null", last()[1]);
        assertEquals("_method=DELETE", last()[2]);
        assertEquals("done", connector.doDelete(resolver, handler, base + "/users", params("id", 6)));
        assertEquals("id=6&_method=DELETE", last()[2]);
    }

    @Test
    public void putIsPostWithMethodField() throws Exception {
        connector.doPut(resolver, handler, base + "/users/{?}", 5);
        assertEquals("POST", last()[0]);
        assertEquals("_method=PUT", last()[2]);
        assertEquals("done", connector.doPut(resolver, handler, base + "/users", params("id", 6)));
        assertEquals("id=6&_method=PUT", last()[2]);
    }

    @Test
    public void cookiesSetByAResponseAreSentAgain() throws Exception {
        // The first response sets sid, and the next request from the same connector sends it back.
        connector.doGet(resolver, handler, base + "/login");
        assertNull(last()[3]);
        connector.doPost(resolver, handler, base + "/next", null);
        assertEquals("sid=abc", last()[3]);
    }

    @Test
    public void concurrentRequestsEachSeeTheirOwnContext() throws Exception {
        // The first request's handler waits until the second request has finished, so both are in
        // flight at once. Each handler must still see its own request URI through the context,
        // showing that the context is not shared between concurrent calls.
        CountDownLatch firstHandling = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        FutureTask<String> first = new FutureTask<>(() -> connector.doGet(resolver, (context, request, response) -> {
            firstHandling.countDown();
            secondDone.await();
            return context.getRequest().getRequestLine().getUri();
        }, base + "/first"));
        new Thread(first).start();
        firstHandling.await();
        assertEquals("/second", connector.doPost(resolver, (context, request, response) -> context.getRequest().getRequestLine().getUri(), base + "/second", null));
        secondDone.countDown();
        assertEquals("/first", first.get());
    }

    @Test
    public void rejectsMissingResolverEmptyUrlAndBadRests() throws Exception {
        // All four checks fail before anything is sent, so the server records nothing. One {?}
        // with two rest arguments is a mismatch, and a null rest value is refused.
        assertEquals("Http请求请传入请求处理器!", assertThrows(IllegalArgumentException.class, () -> connector.doGet(null, handler, base)).getMessage());
        assertEquals("请求的URL不能为空!", assertThrows(IllegalArgumentException.class, () -> connector.doPost(resolver, handler, "", null)).getMessage());
        assertEquals("restful url 格式和传入参数不匹配!", assertThrows(IllegalArgumentException.class, () -> connector.doGet(resolver, handler, base + "/{?}", 1, 2)).getMessage());
        assertEquals("rest的内容不能为null或空!", assertThrows(IllegalArgumentException.class, () -> connector.doPut(resolver, handler, base + "/{?}", (Object) null)).getMessage());
        assertEquals(0, received.size());
    }
}
