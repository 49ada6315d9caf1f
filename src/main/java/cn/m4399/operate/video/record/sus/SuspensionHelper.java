/*
 * Adds a text tip as its own window at the top centre of the activity and removes it again. The
 * tip names the selected number of seconds. showTip builds and adds the view, and hideTip removes
 * it, tolerating a window that has already gone.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.WindowParamsFactory;
import cn.m4399.operate.video.record.container.RecordSettings;

/**
 * The tip of a cut recording, floating at the top of the game: tapping save keeps the last chosen
 * seconds.
 */
class SuspensionHelper {
    private final Activity activity;
    /**
     * Null while no tip is shown. hideTip checks it, so calling hideTip before showTip, or twice,
     * does nothing.
     */
    private TextView tip;

    SuspensionHelper(Activity activity) {
        this.activity = activity;
    }

    void showTip() {
        tip = new TextView(activity);
        tip.setText(ResUtils.format(R.string.m4399_record_suspension_tip, RecordSettings.getSelectedDuration()));
        tip.setTextColor(activity.getResources().getColor(R.color.m4399_record_sus_text, null));
        tip.setBackgroundResource(R.drawable.m4399_record_sus_bg);
        // 10 dp on the sides and half that, 5 dp, above and below.
        int padding = ResUtils.dip2px(10);
        tip.setPadding(padding, padding / 2, padding, padding / 2);
        WindowManager.LayoutParams lp = WindowParamsFactory.create();
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With TOP gravity, y is the offset down from the top edge, here 60 dp.
        lp.y = ResUtils.dip2px(60);
        activity.getWindowManager().addView(tip, lp);
    }

    void hideTip() {
        if (tip == null) {
            return;
        }
        try {
            activity.getWindowManager().removeViewImmediate(tip);
        } catch (RuntimeException e) {
            // The activity's window went first.
            e.printStackTrace();
        }
        // Cleared even when removal threw, so a later hideTip returns early.
        tip = null;
    }
}
