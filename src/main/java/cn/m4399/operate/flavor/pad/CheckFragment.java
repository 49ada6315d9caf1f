/*
 * Runs a three-step gate shown as a list of rows: network connected, game box installed at a
 * minimum version, and game purchased. Each step is an int[] in the static stepItems table, which
 * refreshStatus and onActivityResult edit and renderStep draws. Rendering step 3 as LOADING is
 * what launches the paid check through CheckLauncher.requestPaidCheck, and its answer arrives in
 * onActivityResult. A verified purchase starts PurchaseChecker reporting, shrinks the panel with
 * an animation, then reports OK to CheckLauncher.callback and finishes. onResume re-runs the
 * checks, so returning from settings, an install or a login refreshes the list.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.GameBoxInstaller;
import cn.m4399.operate.NetworkUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.UpgradeHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Checks the network, the game box and the purchase state step by step.
 */
public class CheckFragment extends AbsFragment {
    private NetworkCheck networkReceiver;
    /**
     * Layout of each row: [0] is the 1-based step number, also the row's child index plus one; [1]
     * is the title string id; [2] is the action text id, where 0 keeps the layout's own text; [3]
     * is a Step state. The click listeners read it through CheckFragment.stepItems.
     */
    private static int[][] stepItems;

    // True while a paid check is running, so only one is started.
    private boolean spinning;

    // Last result returned by the paid check.
    private int lastResult = CheckLauncher.RESULT_NONE;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_pad_flow_fragment;
    }

    @Override
    protected void initViews() {
        // Reset the width of the panel.
        RelativeLayout content = (RelativeLayout) findView(R.id.m4399_pad_verify_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
        // On a pad the panel is 407 dp wide when neither the config nor the activity asks for
        // portrait, else 308 dp; other devices keep the layout width.
        if (NetworkUtils.isPad(getActivity())) {
            boolean landscape =
                    !OperateCenter.getInstance().getConfig().isPortrait()
                            && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            params.width = ResUtils.dip2px(landscape ? 407f : 308f);
        }
        content.setLayoutParams(params);

        setupSteps();

        // Register a receiver to monitor network connecting status.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 监听安装和卸载广播
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        networkReceiver = new NetworkCheck(this);
        // Registration is limited to pads, matching the same check in onDestroy, so register and
        // unregister stay paired.
        if (NetworkUtils.isPad(getActivity())) {
            getActivity().registerReceiver(networkReceiver, intentFilter);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Reports the current session and returns true on every back press, without finishing the
        // page.
        ErrorReporter.report(SdkProvider.getInstance().getSession());
        return true;
    }

    private void setupSteps() {
        // Each item: {step number, title, action text, state}
        stepItems = new int[][]{
                {1, R.string.m4399_pad_connect_network, 0, Step.INVISIBLE},
                {2, R.string.m4399_pad_install_game_box, 0, Step.INVISIBLE},
                {3, R.string.m4399_pad_purchased, 0, Step.INVISIBLE}
        };

        // Rows must be added in step order, because bindStepView finds a row by child index
        // item[0] - 1.
        addStep(stepItems[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkCheck.openNetworkSettings(getContext());
            }
        });

        addStep(stepItems[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true when refreshStatus set the action text to upgrade_now, that is, when
                // an older box version was found.
                new GameBoxInstaller().install(getActivity(),
                        CheckFragment.stepItems[1][2] == R.string.m4399_pad_upgrade_now);
            }
        });

        addStep(stepItems[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isConnected()) {
                    Toaster.show(R.string.m4399_network_error_no_connection);
                    return;
                }

                // Step 3's action depends on the last paid-check answer: it opens the login, opens
                // the game detail page, or, for RESULT_RETRY, puts the step back into LOADING,
                // which makes renderStep start a new check; any other lastResult does nothing.
                if (lastResult == CheckLauncher.RESULT_LOGIN) {
                    CheckLauncher.openLogin(getContext());
                } else if (lastResult == CheckLauncher.RESULT_PURCHASE) {
                    CheckLauncher.openGameDetail(getContext());
                } else if (lastResult == CheckLauncher.RESULT_RETRY) {
                    CheckFragment.stepItems[2][3] = Step.LOADING;
                    renderStep(CheckFragment.stepItems[2]);
                }
            }
        });
    }

    void refreshStatus() {
        // Steps are checked in order and stop at the first failure: without a connection only row
        // 1 is updated, and rows 2 and 3 keep their previous state.
        if (!NetworkUtils.isConnected()) {
            stepItems[0][1] = R.string.m4399_pad_un_connect_network;
            stepItems[0][3] = Step.FAILED;
            renderStep(stepItems[0]);
            return;
        }

        stepItems[0][1] = R.string.m4399_pad_connected_network;
        stepItems[0][3] = Step.DONE;
        renderStep(stepItems[0]);

        String boxVersion = ErrorReporter.getBoxVersion();
        // The version is compared with MIN_BOX_VERSION using String.compareTo; an empty version is
        // treated as no box installed.
        if (!TextUtils.isEmpty(boxVersion)
                && boxVersion.compareTo(CheckLauncher.MIN_BOX_VERSION) >= 0) {
            stepItems[1][1] = R.string.m4399_pad_installed_game_box;
            stepItems[1][3] = Step.DONE;
            renderStep(stepItems[1]);

            // Start checking game paid
            if (lastResult == CheckLauncher.RESULT_NONE) {
                stepItems[2][3] = Step.LOADING;
                renderStep(stepItems[2]);
            }
            return;
        }

        // An empty version gives the not-installed title and the install action; a present but
        // lower version gives the version-too-low title and the upgrade action, which the row 2
        // click listener reads to choose an upgrade.
        stepItems[1][1] = TextUtils.isEmpty(boxVersion) ? R.string.m4399_pad_not_installed_game_box
                : R.string.m4399_pad_game_box_version_is_lower;
        stepItems[1][2] = TextUtils.isEmpty(boxVersion) ? R.string.m4399_pad_install_now : R.string.m4399_pad_upgrade_now;
        stepItems[1][3] = Step.FAILED;
        renderStep(stepItems[1]);

        // Row 3 is reset to hidden, so a purchase state from an earlier pass is not shown while
        // the box is missing.
        stepItems[2][1] = R.string.m4399_pad_purchased;
        stepItems[2][3] = Step.INVISIBLE;
        renderStep(stepItems[2]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result clears spinning, so a later LOADING render can start a new paid
        // check.
        spinning = false;
        if (requestCode != CheckLauncher.REQUEST_PAY) {
            return;
        }
        // Defaults to failure with a retry action; these stay when there is no result data or the
        // result is neither verify, login nor purchase.
        stepItems[2][1] = R.string.m4399_pad_failure;
        stepItems[2][2] = R.string.m4399_pad_retry;
        stepItems[2][3] = Step.FAILED;
        if (data == null) {
            renderStep(stepItems[2]);
            return;
        }
        // A missing result extra reads as 0, which matches none of the RESULT_ codes and keeps the
        // default texts.
        lastResult = data.getIntExtra("result", 0);
        // RESULT_VERIFY means purchased: the report address and uid from the result are handed to
        // PurchaseChecker, and verifyPurchase replaces the default failure state.
        if (lastResult == CheckLauncher.RESULT_VERIFY) {
            String reportUrl = data.getStringExtra("report_url");
            String uid = data.getStringExtra("uid");
            verifyPurchase(reportUrl, uid);
            return;
        }

        if (lastResult == CheckLauncher.RESULT_LOGIN) {
            stepItems[2][1] = R.string.m4399_pad_un_login;
            stepItems[2][2] = R.string.m4399_pad_login_now;
        } else if (lastResult == CheckLauncher.RESULT_PURCHASE) {
            stepItems[2][1] = R.string.m4399_pad_un_purchase;
            stepItems[2][2] = R.string.m4399_pad_purchase_now;
        }
        stepItems[2][3] = Step.FAILED;
        renderStep(stepItems[2]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an installed box is older than MIN_ORIENTATION_VERSION, the user is prompted to
        // upgrade; showStep(1) draws row 2 only if the views and step table already exist.
        if (!TextUtils.isEmpty(ErrorReporter.getBoxVersion()) &&
                ErrorReporter.getBoxVersion().compareTo(CheckLauncher.MIN_ORIENTATION_VERSION) < 0) {
            showStep(1);
            UpgradeHelper.promptUpgrade(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (NetworkUtils.isPad(getActivity())) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the answer on pause makes the next onResume start a fresh paid check, unless an
        // activity result arrives first.
        lastResult = CheckLauncher.RESULT_NONE;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
    }

    private void verifyPurchase(String reportUrl, String uid) {
        final PurchaseChecker checker = new PurchaseChecker();
        checker.setReportUrl(reportUrl);
        checker.setUid(uid);

        // Row 3 is shown as done at once; reporting and the collapse animation start 500 ms later.
        stepItems[2][1] = R.string.m4399_pad_purchased_this_game;
        stepItems[2][3] = Step.DONE;
        renderStep(stepItems[2]);
        final View root = findView(R.id.m4399_pad_verify_layout);
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                checker.startReporting(getContext());
                playVerifyAnimation();
            }
        }, 500);
    }

    /**
     * 已认定游戏已购并且校验完成，执行收起弹窗动画
     */
    private void playVerifyAnimation() {
        final RelativeLayout flowLayout = (RelativeLayout) findView(R.id.m4399_pad_verify_layout);
        int initHeight = flowLayout.getMeasuredHeight();
        // 校验完成执行收起弹窗动画
        float density = isAdded() ? getResources().getDisplayMetrics().density : 2.162162f;
        // Worked example: with density 2 the panel shrinks from its measured height to (int)(74 *
        // 2 + 0.5) = 148 px over 500 ms.
        int endHeight = (int) (74 * density + 0.5f);
        ValueAnimator animator = ValueAnimator.ofInt(initHeight, endHeight).setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // 校验完成，隐藏校验内容并显示成功提示
                setViewVisible(R.id.m4399_pad_verify_container, false);
                setViewVisible(R.id.m4399_pad_success, true);
                setViewVisible(R.id.m4399_pad_tv_verify_pass_tip, true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the animation ends, waits 800 ms, then reports OK to the callback stored
                // by CheckLauncher.startCheck and closes the page.
                flowLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 校验完成且播放完动画后
                        CheckLauncher.callback.onResult(AlResult.OK);
                        finish();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = flowLayout.getLayoutParams();
                // Each frame writes the animated height into the panel's layout params, so the
                // panel collapses step by step.
                layoutParams.height = (Integer) animation.getAnimatedValue();
                flowLayout.setLayoutParams(layoutParams);
            }
        });
        // 开始播放动画
        animator.start();
    }

    private void renderStep(int[] item) {
        // Maps item[3] to colours and visibilities. FAILED is red with the action shown and the
        // result hidden. DONE uses the primary colour with the tick shown. INVISIBLE greys the
        // title. Any other value, such as LOADING, shows the spinner and hides the action.
        int colorDotActive = R.color.m4399_pad_color_white_dedede;
        int colorDesActive = R.color.m4399_pad_color_black_000000;
        int visiRight = View.VISIBLE;
        int visiLoading = View.GONE;
        int visiResult = View.VISIBLE;

        if (item[3] == Step.FAILED) {
            colorDesActive = colorDotActive = R.color.m4399_pad_color_red_ff5746;
            visiLoading = View.GONE;
            visiResult = View.GONE;
        } else if (item[3] == Step.DONE) {
            colorDesActive = colorDotActive = R.color.m4399_ope_color_primary;
            visiRight = View.GONE;
            visiResult = View.VISIBLE;
        } else if (item[3] == Step.INVISIBLE) {
            colorDesActive = R.color.m4399_pad_color_gray_40000000;
            visiRight = View.GONE;
            visiResult = View.VISIBLE;
        } else {
            visiLoading = View.VISIBLE;
            visiRight = View.GONE;
        }

        LinearLayout layout = (LinearLayout) findView(R.id.m4399_pad_id_ll_item);
        View container = bindStepView(layout, item);

        ((GradientDrawable) container.findViewById(R.id.m4399_pad_tv_step).getBackground())
                .setColor(getResources().getColor(colorDotActive));
        ((TextView) container.findViewById(R.id.m4399_pad_tv_title))
                .setTextColor(getResources().getColor(colorDesActive));
        container.findViewById(R.id.m4399_pad_tv_set_action).setVisibility(visiRight);
        View progress = container.findViewById(R.id.m4399_pad_progress);
        progress.setVisibility(visiLoading);
        // Hidden rows skip this block, so their tick and spinner animation are left as they were.
        if (item[3] != -1) {
            if (visiLoading == View.GONE) {
                container.findViewById(R.id.m4399_pad_iv_ok).setVisibility(visiResult);
                progress.clearAnimation();
            } else {
                // spinning prevents a second request while one is outstanding; repeated LOADING
                // renders only redraw the row.
                if (!spinning) {
                    Animation anim =
                            AnimationUtils.loadAnimation(getContext(), R.anim.m4399_ope_rotate_refresh);
                    progress.startAnimation(anim);
                    CheckLauncher.requestPaidCheck(this);
                    spinning = true;
                }
            }
        }
    }

    /**
     * Renders the step at the given index, once the page's views and steps exist.
     */
    private void showStep(int index) {
        // When either is null, nothing is drawn.
        if (rootView != null && stepItems != null) {
            renderStep(stepItems[index]);
        }
    }

    private void addStep(int[] item, View.OnClickListener listener) {
        LinearLayout layout = (LinearLayout) findView(R.id.m4399_pad_id_ll_item);
        layout.addView(Sdk.inflate2(R.layout.m4399_pad_flow_item));

        View container = bindStepView(layout, item);
        container.findViewById(R.id.m4399_pad_tv_set_action).setOnClickListener(listener);
        // The last row hides its connector line.
        if (item[0] == 3) {
            layout.getChildAt(item[0] - 1).findViewById(R.id.m4399_ope_id_view_line)
                    .setVisibility(View.GONE);
        }
    }

    private View bindStepView(LinearLayout layout, int[] item) {
        // The row is the child at index item[0] - 1; for example, step 3 is child 2, so the layout
        // must hold the rows in step order.
        View container = layout.getChildAt(item[0] - 1);
        ((TextView) container.findViewById(R.id.m4399_pad_tv_step)).setText(String.valueOf(item[0]));

        TextView title = (TextView) container.findViewById(R.id.m4399_pad_tv_title);
        // The title is capped at 172 dp in landscape and 126 dp otherwise, using the same
        // orientation test as initViews.
        int width = ResUtils.dip2px(
                !OperateCenter.getInstance().getConfig().isPortrait()
                        && getActivity().getRequestedOrientation()
                        != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 172f : 126f);
        title.setMaxWidth(width);
        title.setText(item[1]);

        TextView tvBtn = (TextView) container.findViewById(R.id.m4399_pad_tv_set_action);
        if (item[2] != 0) {
            tvBtn.setText(item[2]);
        }

        // Hidden rows also hide their m4399_pad_line view; any other state shows it.
        if (item[3] == -1) {
            layout.getChildAt(item[0] - 1).findViewById(R.id.m4399_pad_line).setVisibility(View.GONE);
        } else {
            layout.getChildAt(item[0] - 1).findViewById(R.id.m4399_pad_line).setVisibility(View.VISIBLE);
        }
        return container;
    }

    /**
     * Values stored in stepItems[i][3]; renderStep treats any value other than FAILED, DONE and
     * INVISIBLE as loading.
     */
    interface Step {
        int DONE = 0;
        int LOADING = 2;
        int INVISIBLE = -1;
        int FAILED = 3;
    }
}
