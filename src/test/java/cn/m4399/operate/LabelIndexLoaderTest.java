/*
 * Checks that LabelIndexLoader first answers with the stub server's label JSON. After that, it
 * answers a second call at once from a static cache, even with the server stopped.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.BootPaths;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LabelIndexLoaderTest {
    private StubServer server;
    /**
     * Every callback result in order, so the test can count answers and inspect each one.
     */
    private final List<AlResult<JSONObject>> answers = new ArrayList<>();
    private final ResultCallback<JSONObject> callback = new ResultCallback<JSONObject>() {
        @Override
        public void onResult(AlResult<JSONObject> result) {
            answers.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
        // The cache is static, so it is cleared before each test to stop one test's labels
        // answering another's calls.
        LabelIndexLoader.cachedLabels = null;
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    @Test
    public void answersFromTheServerThenFromItsCache() throws Exception {
        BootPaths.LABELS.put("labels", new org.json.JSONArray().put("home").put("video"));

        LabelIndexLoader.loadLabels(callback);
        // The first load is asynchronous, so the test polls until the callback has run.
        TestSupport.waitUntil(() -> !answers.isEmpty());
        assertTrue(answers.get(0).success());
        assertEquals(BootPaths.LABELS.toString(), answers.get(0).data().toString());

        // With the server gone, the second call answers at once from the cache.
        TestSupport.stopServer(server);
        // Set to null so that tearDown does not get the already stopped server again.
        server = null;
        LabelIndexLoader.loadLabels(callback);
        // Checked with no waiting, so the cached answer must be delivered synchronously inside
        // loadLabels.
        assertEquals(2, answers.size());
        assertTrue(answers.get(1).success());
        assertEquals(BootPaths.LABELS.toString(), answers.get(1).data().toString());
    }
}
