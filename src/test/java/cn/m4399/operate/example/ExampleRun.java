/*
 * Runs ExampleGameActivity end to end with a stored user. A state issued by CorePaths.signIn is
 * placed in SdkProvider and shared state is reset. The activity's init must then report success.
 * The server is stopped in finally, so a failed assertion does not leave it running.
 */
package cn.m4399.operate.example;

import static org.junit.Assert.assertTrue;

import cn.m4399.operate.TestSupport;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.CorePaths;
import stubserver.StubServer;

/**
 * Runs the example game under Robolectric against the server stand-in: a player signed in on an
 * earlier start, so init finds the stored user and reports it. Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer server = TestSupport.startServer();
        try {
            TestSupport.reset();
            // The earlier start: the server issued a state that the SDK kept.
            UserModel earlier = new UserModel();
            earlier.state = CorePaths.signIn("10001", "ExamplePlayer");
            SdkProvider.getInstance().setUser(earlier);
            // This second reset runs after the user is set; the test relies on the stored user
            // surviving it while other shared state is cleared.
            TestSupport.reset();

            Robolectric.buildActivity(ExampleGameActivity.class).setup();
            // Init reports on its own schedule, so the test polls the static field instead of
            // reading it right after setup.
            TestSupport.waitUntil(() -> ExampleGameActivity.initSuccess != null);

            System.out.println("Example run: init success=" + ExampleGameActivity.initSuccess
                    + ", user=" + ExampleGameActivity.initUser);
            assertTrue(ExampleGameActivity.initSuccess);
        } finally {
            TestSupport.stopServer(server);
        }
    }
}
