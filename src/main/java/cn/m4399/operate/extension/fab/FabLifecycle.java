/*
 * An interface of calls only. The two showPrompt overloads differ just by the PopWindow.Callback
 * that hears the prompt's action. dismiss, onActivityResumed and onActivityPaused each take the
 * activity concerned.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

/**
 * What a floating ball window does for its controller: show and tear down, prompts, the notice
 * dot, the click listener, and the host activity's resume and pause.
 */
interface FabLifecycle {
    void show();

    void destroy();

    void dismiss(Activity activity);

    boolean isActive();

    void showPrompt(PopWindow.Prompt prompt);

    void showPrompt(PopWindow.Prompt prompt, PopWindow.Callback callback);

    void hidePrompt();

    void setListener(PopWindow.Listener listener);

    void setBallEnabled(boolean enabled);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
