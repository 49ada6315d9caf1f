/*
 * Manages state that lives beyond a single test: the operate.server system property,
 * OperateCenter's private config, SdkProvider's attached activity and session user, Sdk.appContext
 * and OperateInitializer.initState. Tests call startServer, then reset, then signIn in setUp, and
 * stopServer in tearDown. waitUntil is how they let work posted to the main looper run while they
 * poll for a result.
 */
package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.CorePaths;
import stubserver.StubServer;

/**
 * Shared by the tests and the example:
 * - startServer(): a fresh StubServer, and the
 * "operate.server" setting pointing at it; stopServer(server) undoes it.
 * - reset(): a fresh start of the SDK for this test's application (the SDK's static state
 * outlives a test): init idle again, no user in memory, and what a game's init hands over: its
 * config (setGame) and its activity.
 * - signIn(uid, name): a signed-in user, as a finished login leaves it.
 * - waitUntil(condition): runs the main looper until the condition holds, failing after 10 s.
 */
public class TestSupport {

    public static StubServer startServer() throws IOException {
        StubServer server = StubServer.start();
        System.setProperty("operate.server", server.url());
        return server;
    }

    public static void stopServer(StubServer server) {
        // The property is cleared before stopping, so a later test never sees the address of a
        // stopped server.
        System.clearProperty("operate.server");
        // A null server is tolerated for a setUp that failed before startServer returned.
        if (server != null) {
            server.stop();
        }
    }

    public static void reset() {
        setGame("test-game");
        // Each reset attaches a newly built activity, so no activity from an earlier test stays
        // attached.
        SdkProvider.getInstance().attach(Robolectric.buildActivity(Activity.class).setup().get());
        Sdk.appContext = RuntimeEnvironment.getApplication();
        OperateInitializer.initState = 0;
        // The blank user is assigned to the session directly rather than through setUser, unlike
        // signIn.
        SdkProvider.getInstance().getSession().user = new UserModel();
    }

    /**
     * A user the server signed in, set as the SDK's user (its observers hear it).
     */
    public static UserModel signIn(String uid, String name) {
        UserModel user = new UserModel();
        user.uid = uid;
        user.name = name;
        // The state comes from CorePaths.signIn, so the server recognises later requests carrying
        // it.
        user.state = CorePaths.signIn(uid, name);
        SdkProvider.getInstance().setUser(user);
        return user;
    }

    /**
     * The game's config, as the game's init call hands it to OperateCenter.
     */
    public static void setGame(String gameKey) {
        try {
            // config is private, so reflection sets it to what the game's init would pass.
            Field config = OperateCenter.class.getDeclaredField("config");
            config.setAccessible(true);
            config.set(OperateCenter.getInstance(), new OperateConfig.Builder().setGameKey(gameKey).build());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        // 500 rounds of a 20 ms sleep give the 10 s limit, not counting idle time. The condition
        // is checked right after each idle, so a condition that already holds returns with no
        // sleep.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met within 10 s");
    }
}
