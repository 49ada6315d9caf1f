/*
 * Checks under Robolectric that WebViewLifecycle pauses and resumes its AlWebView only when an
 * activity it tracks pauses or resumes. Each test builds activities, registers the lifecycle on
 * the application and tracks one activity. It then drives activity lifecycles and reads the web
 * view's shadow to see whether onPause or onResume was called.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.m4399.operate.support.component.webview.AlWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewLifecycleTest {

    @Test
    public void pausesAndResumesTheWebViewOnlyWithTrackedActivities() {
        ActivityController<Activity> tracked = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        AlWebView webView = new AlWebView(tracked.get());
        // The lifecycle is built on the application, so it can hear every activity; trackActivity
        // is what narrows which of them reach the web view.
        WebViewLifecycle lifecycle = new WebViewLifecycle(tracked.get().getApplication(), webView);
        lifecycle.register();
        lifecycle.trackActivity(tracked.get());

        // Pausing the untracked activity first proves the filter, because the shadow would record
        // a pause if any activity's pause reached the web view.
        other.pause();
        assertFalse(shadowOf(webView).wasOnPauseCalled());

        tracked.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        tracked.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void stopsFollowingAnActivityOnceUntracked() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        AlWebView webView = new AlWebView(controller.get());
        WebViewLifecycle lifecycle = new WebViewLifecycle(controller.get().getApplication(), webView);
        lifecycle.register();
        lifecycle.trackActivity(controller.get());
        // Untracking right after tracking leaves no activity followed, so the pause below must not
        // reach the web view.
        lifecycle.untrackActivity(controller.get());

        controller.pause();
        assertFalse(shadowOf(webView).wasOnPauseCalled());
    }
}
