/*
 * Runs OneCServices against a bare JDK HttpServer on a loopback port to capture the exact request
 * it sends and to check each failure path. Before each test, the server's address and fixed
 * database, service and namespace values are committed to the preferences that OneCServices reads.
 * The handler keeps the last exchange and its body in fields, and it answers "<answer/>" with
 * whatever status the test has set. call turns the asynchronous callback into one string that the
 * tests compare.
 */
package com.example.test_dezign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request OneCServices sends, read by a bare HTTP server, and how it reports failures. */
@RunWith(RobolectricTestRunner.class)
public class OneCServicesTest {
    private HttpServer server;
    /**
     * Stays null unless a request reaches the handler, which is what the HTTPS test relies on.
     */
    private HttpExchange received;
    private String body;
    /**
     * Tests change this before calling to make the server answer with another status.
     */
    private int status = 200;
    private SharedPreferences settings;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received = exchange;
            // The body is read in full before the response is sent, so the client's whole request
            // is captured.
            body = (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "<answer/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the settings are in place before the first request reads
        // them.
        settings.edit().putString("addBD", "127.0.0.1:" + server.getAddress().getPort()).putString("nameBD", "base")
                .putString("nameWEB", "service").putString("nameSpace", "urn:ns").commit();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs one request and returns "ok:body" or "code:message". */
    private static String call(String user, String password, String method, Map<String, String> params) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        new OneCServices(RuntimeEnvironment.getApplication()).executeRequest(user, password, method, params,
                new OneCServices.OneCResponseCallback() {
                    @Override
                    public void onSuccess(String responseBody) {
                        result.complete("ok:" + responseBody);
                    }

                    @Override
                    public void onFailure(String errorMessage, int codeError) {
                        result.complete(codeError + ":" + errorMessage);
                    }
                });
        // Fails with TimeoutException if neither callback runs within 20 seconds.
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void requestIsBuiltFromTheSettingsAndTheHandedInLogin() throws Exception {
        // The '&' in the password and the Cyrillic user name check the UTF-8 Basic encoding. The
        // value "a<b" checks that parameter values are escaped.
        assertEquals("ok:<answer/>", call("Кладовщик", "1&2", "GetOrderNom", Map.of("GUID", "a<b")));
        assertEquals("POST", received.getRequestMethod());
        assertEquals("/base/ws/service", received.getRequestURI().getPath());
        assertEquals("urn:ns#GetOrderNom", received.getRequestHeaders().getFirst("SOAPAction"));
        assertTrue(received.getRequestHeaders().getFirst("Content-Type").startsWith("text/xml; charset=utf-8"));
        assertEquals("Basic " + Base64.getEncoder().encodeToString("Кладовщик:1&2".getBytes(StandardCharsets.UTF_8)),
                received.getRequestHeaders().getFirst("Authorization"));
        assertTrue(body, body.contains("xmlns:ns1=\"urn:ns\""));
        assertTrue(body, body.contains("<soapenv:Body><ns1:GetOrderNom><ns1:GUID>a&lt;b</ns1:GUID></ns1:GetOrderNom></soapenv:Body>"));
    }

    @Test
    public void httpsSwitchChangesTheScheme() throws Exception {
        settings.edit().putBoolean("usingHttps", true).commit();
        // The server speaks plain HTTP, so the TLS attempt fails as an unreachable server with
        // code 0, and the handler never runs.
        assertEquals("0:Нет подключения к интернету или сервер не отвечает", call("u", "p", "GetOrder", null));
        assertEquals(null, received);
    }

    @Test
    public void failuresReportTheStatusOrANonHttpCode() throws Exception {
        status = 500;
        assertEquals("500:Ошибка сервера 1С, код ответа 500", call("u", "p", "GetOrder", null));

        try (ServerSocket closed = new ServerSocket(0)) {
            settings.edit().putString("addBD", "127.0.0.1:" + closed.getLocalPort()).commit();
        }
        // The port's socket is already closed, so the connection is refused and the result carries
        // the non-HTTP code 0.
        assertTrue(call("u", "p", "GetOrder", null).startsWith("0:"));

        settings.edit().clear().commit();
        // Cleared settings leave addBD blank, so the call fails before any request is sent.
        String blank = call("u", "p", "GetOrder", null);
        assertTrue(blank, blank.startsWith("0:Неверно указан адрес сервера"));
    }
}
