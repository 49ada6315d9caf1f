/*
 * Shows a prompt bubble over the activity's content beside a movable ball. show() attaches the
 * view to the decor view the first time, then fills and reveals it from the prompt. place() stores
 * the ball size and puts the bubble on the roomier side of the ball. onPositionChanged() reuses
 * that stored size, so place() should run first. hide() only makes the bubble GONE and keeps it
 * attached for the next show(); dismiss() detaches it.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.R;

/**
 * The prompt bubble beside the ball: an optional title, the content, an action that runs the
 * prompt's callback and a close button. It is added to the decor view on its first show and
 * follows the ball to the side with more room.
 */
@SuppressLint("ViewConstructor")
class PromptView extends FrameLayout {
    private final Activity activity;
    private final TextView title;
    private final TextView content;
    private final View action;
    private final View close;
    /**
     * Ball size from the last place(); it stays 0 until then, so an earlier onPositionChanged()
     * places the bubble as if the ball had no width.
     */
    private int ballSize;

    PromptView(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.m4399_ope_fab_prompt, this, true);
        title = findViewById(R.id.m4399_ope_id_tv_prompt_title);
        content = findViewById(R.id.m4399_ope_id_tv_prompt_content);
        action = findViewById(R.id.m4399_ope_id_tv_prompt_action);
        close = findViewById(R.id.m4399_ope_id_tv_prompt_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    void show(PopWindow.Prompt prompt, final PopWindow.Callback callback) {
        // Adding only when there is no parent lets show() run again after hide() without adding
        // the view twice; addView on a view that already has a parent throws
        // IllegalStateException.
        if (getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.m4399_ope_fab_prompt_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        title.setText(prompt.title);
        // A null or empty title is hidden, so the bubble shows no blank title row.
        title.setVisibility(TextUtils.isEmpty(prompt.title) ? GONE : VISIBLE);
        content.setText(prompt.content);
        action.setVisibility(prompt.withAction ? VISIBLE : GONE);
        // The listener is replaced on every show(), so the action always runs the callback of the
        // latest prompt. The bubble hides before the callback runs.
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (callback != null) {
                    callback.onClick();
                }
            }
        });
        close.setVisibility(prompt.withClose ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        // Raises the bubble above decor children that were added after it.
        bringToFront();
    }

    /**
     * Next to a ball of the given size at (x, y): on its right when the ball is on the left half
     * of the screen, else on its left.
     */
    void place(int x, int y, int ballSize) {
        this.ballSize = ballSize;
        int width = getResources().getDimensionPixelSize(R.dimen.m4399_ope_fab_prompt_width);
        int screenWidth = DisplayUtils.getScreenSize(activity).first;
        // The ball's centre decides the side. With a 1080 screen and a 120 ball at x=100, the
        // centre 160 is below 540, so the bubble goes to x=220. At x=900 the centre is 960, so it
        // goes to 900 minus the prompt width.
        setX(x + ballSize / 2 < screenWidth / 2 ? x + ballSize : x - width);
        setY(y);
    }

    void onPositionChanged(int x, int y) {
        place(x, y, ballSize);
    }

    void hide() {
        setVisibility(GONE);
    }

    /**
     * Unlike hide(), this detaches the view, so the next show() adds it to the decor view again.
     */
    void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
