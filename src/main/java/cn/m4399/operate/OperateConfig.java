/*
 * Holds the game's SDK settings. The Builder writes straight into one OperateConfig instance and
 * build returns that same instance, so later Builder calls still change a config that was already
 * built. Only the game key, debug flag, cloud mode and orientation can be set; the other options
 * stay fixed at their field values.
 */
package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * What the game sets for the SDK, made with the Builder.
 */
public class OperateConfig {
    public enum PopWinPosition {
        POS_LEFT, POS_RIGHT
    }

    /**
     * Defaults to an empty string, not null, when setGameKey is never called.
     */
    private String gameKey = "";
    private boolean debugEnabled;
    /**
     * Fixed at true with no setter, so isCheckEnable always returns true.
     */
    private final boolean checkEnable = true;
    private boolean forCloud;
    private final boolean compatNotch = false;
    /**
     * Landscape unless setOrientation gives another value.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private final PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;
    private final int popLogoStyle = 0;

    public String getGameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Whether init checks what the game must declare (SdkChecker).
     */
    public boolean isCheckEnable() {
        return checkEnable;
    }

    /**
     * Whether the game runs as a cloud game.
     */
    public boolean isForCloud() {
        return forCloud;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    /**
     * One of ActivityInfo's SCREEN_ORIENTATION_ values.
     */
    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        // Only these four portrait constants count. SENSOR, USER, UNSPECIFIED and every other
        // value give false, even where the screen may turn to portrait.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public int getPopLogoStyle() {
        return popLogoStyle;
    }

    @Override
    public String toString() {
        // Lists every option, fixed ones included, so one log line shows the config in effect.
        return "OperateConfig{gameKey='" + gameKey + "', debugEnabled=" + debugEnabled
                + ", checkEnable=" + checkEnable + ", forCloud=" + forCloud
                + ", compatNotch=" + compatNotch + ", orientation=" + orientation
                + ", popWinPosition=" + popWinPosition + ", popLogoStyle=" + popLogoStyle + '}';
    }

    public static class Builder {
        /**
         * build hands out this very object, not a copy, so calling build twice returns the same
         * config.
         */
        private final OperateConfig config = new OperateConfig();

        public Builder setGameKey(String gameKey) {
            // There is no null check, so setGameKey(null) replaces the empty default with null.
            config.gameKey = gameKey;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            config.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setForCloud(boolean forCloud) {
            config.forCloud = forCloud;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public OperateConfig build() {
            return config;
        }
    }
}
