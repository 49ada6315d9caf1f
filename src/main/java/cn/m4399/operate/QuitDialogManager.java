/*
 * Shows the quit-game dialog. Its content is fetched once from the server and cached statically.
 * When the fetch yields nothing, a built-in dialog with default button texts is shown. The left
 * button clears the session, logs out and then reports quitting. The right button reports staying
 * and may route to an action. In the full layout, each list entry becomes a clickable row whose
 * icon, background and stats code come from ITEM_STYLES, selected by the entry's "type".
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class QuitDialogManager {

    private static final String QUIT_URL = "https://m.4399api.com/openapiv2/exit-index.html";
    // [ICON, BG, STATS_CODE]
    private static final int[][] ITEM_STYLES = new int[][]{
            {R.drawable.m4399_ope_quit_dialog_item_forum,
                    R.drawable.m4399_ope_shape_quit_dialog_item_forum,
                    30},
            {R.drawable.m4399_ope_quit_dialog_item_gift,
                    R.drawable.m4399_ope_shape_quit_dialog_item_gift,
                    32},
            {R.drawable.m4399_ope_quit_dialog_item_coupon,
                    R.drawable.m4399_ope_shape_quit_dialog_item_coupon,
                    120},
            {R.drawable.m4399_ope_quit_dialog_item_strategy,
                    R.drawable.m4399_ope_shape_quit_dialog_item_strategy,
                    31},
            {R.drawable.m4399_ope_quit_dialog_item_activitys,
                    R.drawable.m4399_ope_shape_quit_dialog_item_activitys,
                    121},
    };

    /**
     * Server response describing the dialog. It is accepted only when "code" is 200 and a "result"
     * key exists.
     */
    private static class QuitConfig implements JsonResponseHandler {
        String title;
        String emptyTitle;
        boolean isEmpty;
        JSONArray list;
        JSONObject leftButton;
        JSONObject rightButton;

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            return new JsonChecker().expect(200, "code")
                    .requireKey("result")
                    .check(object);
        }

        @Override
        public void parse(JSONObject body) {
            title = body.optString("title");
            emptyTitle = body.optString("empty_title");
            // A missing "isEmpty" defaults to 1, which means the empty layout is used unless the
            // server sends another value.
            isEmpty = body.optInt("isEmpty", 1) == 1;
            list = body.optJSONArray("list");
            leftButton = body.optJSONObject("left_button");
            rightButton = body.optJSONObject("right_button");
        }
    }

    /**
     * Static, so the first config received is reused by every later show call for the rest of the
     * process.
     */
    private static QuitConfig cachedConfig;

    void show(final Activity activity, final OperateCenter.OnQuitGameListener listener) {
        if (cachedConfig == null) {
            Map<String, String> params = new HashMap<>();
            params.put("state", SdkProvider.getInstance().user().state);
            params.put("device", SdkProvider.getInstance().getDeviceId());
            HttpClient2.getInstance().url(QUIT_URL)
                    .params(params)
                    .execute(QuitConfig.class, new ResultCallback<QuitConfig>() {
                        @Override
                        public void onResult(AlResult<QuitConfig> result) {
                            // result.data() is cached and shown even on failure. When it is null,
                            // the cache stays empty so the next show retries, and the dialog falls
                            // back to defaults.
                            cachedConfig = result.data();
                            showQuitDialog(activity, listener, result.data());
                        }
                    });
        } else {
            showQuitDialog(activity, listener, cachedConfig);
        }
    }

    private void showQuitDialog(final Activity activity,
                                final OperateCenter.OnQuitGameListener listener,
                                final QuitConfig config) {
        // The empty layout is used when there is no config, when the server flags it empty, or
        // when its list has no entries.
        final boolean emptyLayout = null == config || config.isEmpty || config.list.length() == 0;

        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(R.dimen.m4399_dialog_width_304)
                .firstButton(config == null ? ResUtils.getString(R.string.m4399_ope_quit_game) : config.leftButton.optString("name"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StatsReporter.report(118);
                                // 先清除缓存
                                SessionCleaner.clear();
                                AccountManager.logout(true);
                                dialog.dismiss();

                                // The quit callback and any process kill are posted to the main
                                // looper 200 ms after dismissing. The process is killed only when
                                // left_button's "func" is "kill_process".
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onQuitGame(true);
                                        if (null != config && "kill_process".equals(config.leftButton.optString("func"))) {
                                            ErrorReporter.killProcess(activity);
                                        }
                                    }
                                }, 200);
                            }
                        })
                .secondButton(config == null ? ResUtils.getString(R.string.m4399_ope_quit_stay_at_game) : config.rightButton.optString("name"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stats code 119 is reported and the listener receives false
                                // before any routing. Routing happens only when right_button's
                                // "func" is "4399game".
                                StatsReporter.report(119);
                                dialog.dismiss();
                                listener.onQuitGame(false);
                                if (null != config && "4399game".equals(config.rightButton.optString("func"))) {
                                    ActionRouter.Action action = new ActionRouter.Action();
                                    action.parse(config.rightButton);
                                    ActionRouter.route(activity, action);
                                }
                            }
                        })
                .theme(R.style.m4399_Operate_Theme_Dialog_Content_Translucent)
                .cancelable(true)
                .layout(emptyLayout ? R.layout.m4399_ope_quit_dialog_empty : R.layout.m4399_ope_quit_dialog);

        new ActionDialog(activity, builder) {
            @Override
            protected void initView() {
                if (null != config) {
                    // The empty layout shows emptyTitle and the full layout shows title, both
                    // rendered as HTML. Without a config the layout's own title text stays.
                    setText(R.id.m4399_ope_quit_dialog_title, Html.fromHtml(emptyLayout ? config.emptyTitle : config.title));
                }

                if (emptyLayout) {
                    // In the empty layout, the close icon counts as staying in the game and
                    // reports stats code 124. No rows are added, so the method returns early.
                    bindClick(R.id.m4399_ope_quit_dialog_iv_close, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StatsReporter.report(124);
                            dismiss();
                            listener.onQuitGame(false);
                        }
                    });
                    return;
                }

                RelativeLayout titleBg = (RelativeLayout) findViewById(R.id.m4399_ope_quit_dialog_title_bg);
                // Clips the title background to a rectangle with 10 dp rounded corners, matching
                // the view's current size.
                titleBg.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ResUtils.dip2px(10.0F));
                    }
                });
                titleBg.setClipToOutline(true);
                LinearLayout ll_quit = (LinearLayout) findViewById(R.id.m4399_ope_id_ll_quit);
                addQuitItems(activity, ll_quit, config);
            }
        }.show();
    }

    private void addQuitItems(final Activity activity, LinearLayout container, final QuitConfig config) {
        // A null entry ends the loop, so no later entries are added. An entry whose type is
        // outside 1 to 5 is skipped, and its inflated view is dropped.
        for (int i = 0; i < config.list.length(); i++) {
            View view = Sdk.inflate2(R.layout.m4399_ope_quit_item);
            final JSONObject item = config.list.optJSONObject(i);
            if (item == null) {
                return;
            }
            final int styleIndex = item.optInt("type") - 1;
            if (styleIndex < 0 || styleIndex >= ITEM_STYLES.length) {
                continue;
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking a row reports its style's stats code, then routes to the action
                    // parsed from that same list entry.
                    StatsReporter.report(ITEM_STYLES[styleIndex][2]);
                    ActionRouter.Action action = new ActionRouter.Action();
                    action.parse(item);
                    ActionRouter.route(activity, action);
                }
            });
            container.addView(view);

            ((TextView) view.findViewById(R.id.m4399_ope_id_tv_quit_ic)).setText(item.optString("title"));
            ((TextView) view.findViewById(R.id.m4399_ope_id_tv_quit_content)).setText(item.optString("desc"));

            ImageView iv = (ImageView) view.findViewById(R.id.m4399_ope_quit_item_iv);
            iv.setImageDrawable(ResUtils.getDrawable(ITEM_STYLES[styleIndex][0]));

            RelativeLayout rl_bg = (RelativeLayout) view.findViewById(R.id.m4399_ope_quit_dialog_rl_bg);
            rl_bg.setBackgroundResource(ITEM_STYLES[styleIndex][1]);

            // The count is taken after addView, so a count of 1 marks the first row actually
            // added. Skipped entries before it do not count, and only that row has its top margin
            // removed.
            if (container.getChildCount() == 1) {//第一个
                LinearLayout.LayoutParams l = ((LinearLayout.LayoutParams) rl_bg.getLayoutParams());
                l.topMargin = 0;
                rl_bg.setLayoutParams(l);
            }
        }
    }

}
