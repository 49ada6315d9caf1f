/*
 * Fluent builder for a FabBall. It holds the activity, start side and logo style, and build makes
 * a new ball from the current values on each call.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

/**
 * Builds a FabBall for an activity: the side it starts on and its logo style.
 */
class FabBallBuilder {
    private final Activity activity;
    /**
     * When unset, position and logoStyle are 0, which FabBall reads as the left side and the
     * default logo.
     */
    private int position;
    private int logoStyle;

    private FabBallBuilder(Activity activity) {
        this.activity = activity;
    }

    static FabBallBuilder from(Activity activity) {
        return new FabBallBuilder(activity);
    }

    FabBallBuilder position(int position) {
        this.position = position;
        return this;
    }

    FabBallBuilder logoStyle(int logoStyle) {
        this.logoStyle = logoStyle;
        return this;
    }

    FabBall build() {
        return new FabBall(activity, position, logoStyle);
    }
}
