/*
 * Public entry types for the ball. Callers build a Config with of() and its fluent setters, and
 * build prompts with PromptBuilder. The fields are package-private, so only this package reads
 * them.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

/**
 * The floating ball's window settings and the types its users talk through: the Config a window
 * is built from, the Listener that hears a ball click, a Prompt shown beside the ball and the
 * Callback of a prompt's action.
 */
public class PopWindow {

    public static Config of(Activity activity) {
        return new Config(activity);
    }

    /**
     * The activity the ball sits on, its start side (an OperateConfig.PopWinPosition ordinal: 0
     * left, 1 right) and its logo style.
     */
    public static class Config {
        final Activity activity;
        /**
         * Unset fields are 0, which FabBall reads as the left side and the default logo.
         */
        int position;
        int logoStyle;

        Config(Activity activity) {
            this.activity = activity;
        }

        public Config position(int position) {
            this.position = position;
            return this;
        }

        public Config logoStyle(int logoStyle) {
            this.logoStyle = logoStyle;
            return this;
        }
    }

    public interface Listener {
        void onFabClicked();
    }

    /**
     * A prompt's action was clicked.
     */
    public interface Callback {
        void onClick();
    }

    /**
     * A prompt: an optional title, the content, and whether it has an action and a close button.
     */
    public static class Prompt {
        /**
         * The fields are final, so a Prompt cannot change after it is built. Its constructor is
         * package-private, so other packages must go through PromptBuilder.
         */
        final String title;
        final String content;
        final boolean withAction;
        final boolean withClose;

        Prompt(String title, String content, boolean withAction, boolean withClose) {
            this.title = title;
            this.content = content;
            this.withAction = withAction;
            this.withClose = withClose;
        }
    }

    /**
     * Every field is optional: unset strings stay null and both flags stay false. build does no
     * checks, so a prompt may have null content.
     */
    public static class PromptBuilder {
        private String title;
        private String content;
        private boolean withAction;
        private boolean withClose;

        public PromptBuilder title(String title) {
            this.title = title;
            return this;
        }

        public PromptBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PromptBuilder withAction(boolean withAction) {
            this.withAction = withAction;
            return this;
        }

        public PromptBuilder withClose(boolean withClose) {
            this.withClose = withClose;
            return this;
        }

        /**
         * Each build makes a new Prompt from the current values, so the builder can be changed and
         * reused without affecting earlier prompts.
         */
        public Prompt build() {
            return new Prompt(title, content, withAction, withClose);
        }
    }
}
