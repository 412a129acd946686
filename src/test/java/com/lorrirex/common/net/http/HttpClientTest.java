package com.lorrirex.common.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;

    /** Answers "METHOD X-Tag body" in the request's bytes; /missing answers 404. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String head = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Tag") + " ";
            byte[] headBytes = head.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, headBytes.length + body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(headBytes);
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void getAndPostInTheirForms() throws Exception {
        HttpClient client = new HttpClient(url("/echo"));
        Map<String, String> headers = Collections.singletonMap("X-Tag", "t1");

        assertEquals("GET null ", new String(client.doGet(), "UTF-8"));
        assertEquals("GET t1 ", client.doGetOf("UTF-8", headers));
        assertArrayEquals("POST null \u0001\u0002".getBytes("UTF-8"), client.doPost(new byte[] {1, 2}));
        assertEquals("POST null 你好", client.doPost("你好"));
        assertEquals("POST t1 é", client.doPost("é", "ISO-8859-1", headers));
        List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1 2"),
                new BasicNameValuePair("b", "&"));
        assertEquals("POST t1 a=1+2&b=%26", client.doPost(pairs, "UTF-8", headers));
    }

    @Test
    public void aStatusOtherThan200Throws() throws Exception {
        try {
            new HttpClient(url("/missing")).doGetOf();
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMalformedUrlIsRefused() {
        new HttpClient("not a url");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNegativeTimeoutIsRefused() {
        new HttpClient(url("/echo"), -1);
    }
}
