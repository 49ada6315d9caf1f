/*
 * run only logs the device id and the main directory, read through SdkProvider and
 * Sdk.getOptions(), which must be ready before it runs.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;

/**
 * Work done once at start, before the config load: the device id, which every request sends, and
 * the SDK's files directory.
 */
public class StartupTask {

    public static void run() {
        Logger.info("Device: %s", SdkProvider.getInstance().getDeviceId());
        Logger.info("Main dir: %s", Sdk.getOptions().getMainDir());
    }
}
