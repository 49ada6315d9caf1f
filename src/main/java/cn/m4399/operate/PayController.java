package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * The recharge side of the SDK.
 */
public class PayController {
    private static final String STATUS_URL = "https://api.example/openapiv2/pay-status.html";
    private static final PayController INSTANCE = new PayController();

    public static PayController getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the server for the orders of this device and game that are still pending (a cloud
     * game's orders are paid on another device) and logs what it answers.
     */
    public void checkStatus() {
        final SdkProvider provider = SdkProvider.getInstance();
        HttpClient2.getInstance().url(STATUS_URL)
                .param("device", provider.getDeviceId())
                .param("game_key", provider.getConfig().gameKey)
                .execute(FaceDetectResult.class, new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        if (result.success()) {
                            Logger.info("Pending orders: %s", result.data().json().optJSONArray("orders"));
                        } else {
                            Logger.warn("Pay status check failed: " + result.message());
                        }
                    }
                });
    }
}
