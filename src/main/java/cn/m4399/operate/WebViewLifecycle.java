/*
 * Pauses and resumes a single AlWebView in step with activities that have been explicitly tracked.
 * Lifecycle events reach it only between register and unregister calls. Tracked activities are
 * held weakly, so a collected activity drops out of the set without untrackActivity. Only the
 * paused and resumed events have any effect.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class WebViewLifecycle implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final AlWebView webView;
    /**
     * A set backed by WeakHashMap. Membership uses Activity equals, and the set never keeps an
     * activity alive.
     */
    private final Set<Activity> trackedActivities;

    public WebViewLifecycle(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
        this.trackedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    public void register() {
        // Must be called before tracking has any effect, because pause and resume events reach
        // this object only after registration.
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Events from untracked activities are ignored. Tracking two activities means either one's
        // pause pauses the shared web view.
        if (trackedActivities.contains(activity)) {
            webView.pause();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (trackedActivities.contains(activity)) {
            webView.resume();
        }
    }

    public void trackActivity(Activity activity) {
        trackedActivities.add(activity);
    }

    public void untrackActivity(Activity activity) {
        // Removing an activity that is not tracked does nothing.
        trackedActivities.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // No-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // No-op
    }
}
