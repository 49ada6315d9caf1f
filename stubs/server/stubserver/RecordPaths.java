// Part of the server stand-in (see StubServer): the screen recording's tips.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The label index's answer for the key "sdk_msg_screencap": the recording's tips and the shortest
 * video (in seconds) the game box takes. TIPS is what only a real server holds (a test or run may
 * set it). reset() brings TIPS back.
 */
public final class RecordPaths {
    public static final String TIPS_KEY = "sdk_msg_screencap";
    public static final JSONObject TIPS = new JSONObject();

    static {
        reset();
    }

    private RecordPaths() {
    }

    public static void reset() {
        try {
            TIPS.put("video_edit_tips", "录制结束后可裁剪保存最近的精彩片段")
                    .put("video_share_tips", "视频太短了，录满 10 秒再分享吧")
                    .put("video_share_time", 10);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(StubServer server) {
        server.label(TIPS_KEY, new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                return StubServer.ok(new JSONObject(TIPS.toString()));
            }
        });
    }
}
