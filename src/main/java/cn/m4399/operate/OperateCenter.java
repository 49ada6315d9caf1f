package cn.m4399.operate;

import android.app.Activity;

/**
 * Where a game starts the SDK: OperateCenter.getInstance().init(activity, config, listener).
 */
public class OperateCenter {
    private static final OperateCenter INSTANCE = new OperateCenter();

    private OperateConfig config;
    private OnInitGlobalListener onInitGlobalListener;

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public OperateConfig getConfig() {
        return config;
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return onInitGlobalListener;
    }

    public void init(Activity activity, OperateConfig config, OnInitGlobalListener listener) {
        this.config = config;
        this.onInitGlobalListener = listener;
        OperateInitializer.init(activity, config);
    }

    public interface OnInitGlobalListener {
        /**
         * @param isLogin whether init ended with a signed-in user
         * @param user    that user, empty when there is none
         */
        void onInitFinished(boolean isLogin, User user);
    }
}
