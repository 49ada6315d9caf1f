/*
 * Tests HttpClient2's GET path for FaceDetectResult. One request, with two parameters, goes to the
 * stub server, and the AlResult the callback receives carries the code, the message and parsed
 * JSON matching the parameters sent. Another points the client at a port where nothing listens and
 * expects a network error.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.support.AlResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClient2Test {
    private static final String LABEL_INDEX_URL = "https://api.example/openapiv2/label-index.html";
    private StubServer server;

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void getAnswerIsParsedFromTheServer() throws Exception {
        // Started inside the test rather than in a Before method, so the closed-port test runs
        // with no server and tearDown then receives null.
        server = TestSupport.startServer();

        AlResult<FaceDetectResult> result = requestLabelIndex();

        assertTrue(result.success());
        assertEquals(200, result.code());
        assertEquals("ok", result.message());
        // The data's JSON holds the same key and device values as the request, with the space in
        // device 1 kept.
        assertEquals("sdk_enter_default", result.data().json().optString("key"));
        assertEquals("device 1", result.data().json().optString("device"));
    }

    @Test
    public void closedPortGivesNetworkError() throws Exception {
        int port;
        // Binding port 0 takes a free port from the system; closing the socket leaves that port
        // with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Points the client's server at the closed port through the operate.server system
        // property.
        System.setProperty("operate.server", "http://127.0.0.1:" + port);

        AlResult<FaceDetectResult> result = requestLabelIndex();

        assertFalse(result.success());
        // A refused connection arrives as a failed result flagged as a network error, not as a
        // thrown exception.
        assertTrue(result.isNetworkError());
    }

    private static AlResult<FaceDetectResult> requestLabelIndex() {
        // The callback may run on another thread, so the result passes through an AtomicReference
        // that the test polls.
        final AtomicReference<AlResult<FaceDetectResult>> answer = new AtomicReference<>();
        HttpClient2.getInstance().url(LABEL_INDEX_URL)
                .param("key", "sdk_enter_default")
                .param("device", "device 1")
                .execute(FaceDetectResult.class, new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        answer.set(result);
                    }
                });
        TestSupport.waitUntil(() -> answer.get() != null);
        return answer.get();
    }
}
