/*
 * Shows a game starting the SDK with a debug-enabled, landscape OperateConfig under a fixed key.
 * The static fields are the only way back to a test: ExampleRun builds this activity and polls
 * initSuccess until the listener sets it.
 */
package cn.m4399.operate.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;

/**
 * The game's part: it builds its OperateConfig and starts the SDK in onCreate, then prints what
 * init reports.
 */
public class ExampleGameActivity extends Activity {
    public static final String GAME_KEY = "example-game-key";

    /**
     * What the last init reported, null until it reports.
     */
    public static Boolean initSuccess;
    /**
     * Holds whatever User init passed; the listener does not check it for null.
     */
    public static User initUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateConfig config = new OperateConfig.Builder()
                .setGameKey(GAME_KEY)
                .setDebugEnabled(true)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .build();

        OperateCenter.getInstance().init(this, config, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                System.out.println("Init finished: success=" + isLogin + ", user=" + user);
                // These fields are static and are not cleared in this class, so a test in the same
                // process must clear them before waiting on them.
                initSuccess = isLogin;
                initUser = user;
            }
        });
    }
}
