/*
 * Asks the server for the face-verification status of the current device and user and returns the
 * result as an FVInfo. requestStatus sends the device id, user state, key and type. On success the
 * response is parsed into an FVInfo seeded from the Key named by key. On failure a warning dialog
 * offers only to quit the game. The Key enum supplies each status's integer type and default
 * title, which FVInfo and FVBaseDialog compare against, and Type lists the launch contexts.
 */
package cn.m4399.operate.fv;

import android.content.DialogInterface;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide the service status of human detection.
 */
public class FVStatusProvider {
    private static final String FACE_DETECT_URL =
            "https://m.api.example/openapiv2/faceDetect-index.html";

    /**
     * key must be the name of a Key constant, because the callback resolves it with Key.valueOf,
     * which throws IllegalArgumentException for any other string. dialog may be null; when it is
     * given, it is dismissed after either outcome.
     */
    public static void requestStatus(final DialogInterface dialog, final String key, String type, final ResultCallback<FVInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkProvider.getInstance().getDeviceId());
        params.put("state", SdkProvider.getInstance().user().state);
        params.put("key", key);
        params.put("type", type);

        HttpClient2.getInstance().url(FACE_DETECT_URL).params(params).execute(FaceDetectResult.class,
                new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        // Defaults come from the key. parse may then replace the status through
                        // "icon", and the title when the response has one. It replaces content
                        // with "" when the response omits it.
                        final FVInfo info = new FVInfo(Key.valueOf(key).type(), Key.valueOf(key).title());
                        // The callback runs only on success. On failure the user sees a warning
                        // whose single button quits through ErrorReporter, and callback is never
                        // called.
                        if (result.success()) {
                            info.parse(result.data().json());
                            callback.onResult(new AlResult<>(AlResult.OK, info));
                        } else {
                            new ConfirmDialog(SdkProvider.getInstance().getActivity(), new AbsDialog.Builder()
                                    .title(R.string.m4399_ope_warning)
                                    .positive(R.string.m4399_ope_quit_game, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ErrorReporter.quit(SdkProvider.getInstance().getActivity());
                                        }
                                    }), R.string.m4399_ope_anti_error).show();
                        }

                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    public enum Type {
        /**
         * Launch type of human detection.
         */
        login("login"), play("play"), pay("pay"), setting("setting");

        public final String type;

        Type(String type) {
            this.type = type;
        }
    }

    public enum Key {
        maintain("maintain") {
            @Override
            public int type() {
                return 0;
            }

            @Override
            public String title() {
                return ResUtils.getString(R.string.m4399_ope_fv_status_maintain);
            }
        },
        success("success") {
            @Override
            public int type() {
                return 1;
            }

            @Override
            public String title() {
                return ResUtils.getString(R.string.m4399_ope_fv_status_success);
            }
        },
        fail("fail") {
            @Override
            public int type() {
                return 2;
            }

            @Override
            public String title() {
                return ResUtils.getString(R.string.m4399_ope_fv_status_fail);
            }
        },
        limit("limit") {
            @Override
            public int type() {
                return 3;
            }

            @Override
            public String title() {
                return ResUtils.getString(R.string.m4399_ope_fv_status_limit);
            }
        };

        final String key;

        Key(String key) {
            this.key = key;
        }

        /**
         * Each constant returns a fixed integer from 0 to 3. FVInfo.status stores this value and
         * FVBaseDialog compares against it to pick the icon.
         */
        public abstract int type();

        /**
         * Read from string resources on each call. requestStatus uses it as the default title,
         * which the response may replace.
         */
        public abstract String title();
    }
}
