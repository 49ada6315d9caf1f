/*
 * Static helpers for the user center's windows. viceMode is process-wide state. setViceMode()
 * turns it on, and closeAll() turns it off and sends Navigator's close broadcast. layout() offsets
 * or narrows a panel only while viceMode is on and the page is not fixed. registerReceiver() and
 * unregisterReceiver() are used in pairs to tie a dialog or activity to that broadcast.
 * addDisplayListener() and removeDisplayListener() are used in pairs to tie a
 * DisplayChangeListener to the DisplayManager.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.Logger;
import cn.m4399.operate.Navigator;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.SdkProvider;

/**
 * The window work of the user center's pages. A floating ("vice") page is a panel in a
 * see-through window: in portrait it fills the screen below a gap of heightPadding, in landscape
 * it is viceWidth wide at the left. A fixed page fills its window. Pages close together through
 * Navigator's close broadcast.
 */
public class WindowHelper {
    /**
     * One flag for every page in the process, not one per dialog.
     */
    private static boolean viceMode;

    /**
     * Whether the game shows in landscape, where the user center takes the whole screen.
     */
    public static boolean isFullScreen() {
        // The live activity's orientation wins; the configured orientation is used only when no
        // activity is known.
        Activity activity = SdkProvider.getInstance().getActivity();
        if (activity != null) {
            return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        return !OperateCenter.getInstance().getConfig().isPortrait();
    }

    /**
     * On while a floating page is open; closeAll() ends it.
     */
    public static void setViceMode(boolean on) {
        viceMode = on;
    }

    public static void closeAll(Activity activity) {
        // Cleared before the broadcast, so pages laid out afterwards take the fixed, non-floating
        // form.
        viceMode = false;
        Navigator.close(activity);
    }

    /**
     * The receiver closes the dialog on Navigator's close broadcast (cancels it, so its cancel
     * listener runs), or finishes the activity when there is no dialog.
     */
    public static BroadcastReceiver registerReceiver(final Activity activity, final Dialog dialog, final String tag) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("Close %s window", tag);
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    activity.finish();
                }
            }
        };
        // From API 33 the export flag is passed. RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, Navigator.actionFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, Navigator.actionFilter());
        }
        return receiver;
    }

    public static void unregisterReceiver(Activity activity, BroadcastReceiver receiver) {
        // The nulls are ignored, so callers can pass whatever their registration left behind.
        if (activity == null || receiver == null) {
            return;
        }
        try {
            // Unregistering a receiver twice throws IllegalArgumentException. It is caught, so
            // cleanup can safely run more than once.
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        }
    }

    public static void addDisplayListener(Activity activity, DisplayChangeListener listener) {
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // The activity is set before registering because onDisplayChanged() reads it. Reusing the
        // listener for another activity points it there.
        listener.activity = activity;
        // Callbacks run on the main looper, so an override may touch views.
        manager.registerDisplayListener(listener.displayListener, new Handler(Looper.getMainLooper()));
    }

    public static void removeDisplayListener(Activity activity, DisplayChangeListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE))
                .unregisterDisplayListener(listener.displayListener);
    }

    /**
     * A floating page's sizes in pixels: "heightPadding" (the gap above it in portrait) or
     * "viceWidth" (its width in landscape).
     */
    public static int dimension(Window window, String name) {
        // Any name other than "heightPadding" gives the landscape width.
        int res = "heightPadding".equals(name) ? R.dimen.m4399_ope_uc_vice_height_padding : R.dimen.m4399_ope_uc_vice_width;
        return window.getContext().getResources().getDimensionPixelSize(res);
    }

    /**
     * A floating page's window covers the screen, see-through, so taps beside the panel reach it.
     */
    public static void applyViceWindow(Window window) {
        // With no background and a full-screen size, only the panel inside shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.TOP | Gravity.START);
    }

    /**
     * Sizes the page's panel: floating (in vice mode) below the gap in portrait or viceWidth wide
     * in landscape, fixed over the whole window; rounded unless cornered is false.
     */
    public static void layout(ViceDialog dialog, boolean fixedPosition, boolean cornered) {
        Window window = dialog.getWindow();
        View panel = dialog.findViewById(R.id.m4399_ope_id_vice_panel);
        // A fixed page's window is enlarged here. A floating page keeps the window size it already
        // has, such as the one applyViceWindow() sets.
        if (fixedPosition) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ((CornerLinearLayout) panel).setFlat(!cornered);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The panel starts each call at full size with no margin, so sizes from an earlier
        // orientation do not remain.
        params.topMargin = 0;
        if (viceMode && !fixedPosition) {
            // The configured orientation, not the current configuration, picks the floating form.
            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                params.topMargin = dimension(window, "heightPadding");
            } else {
                params.width = dimension(window, "viceWidth");
            }
        }
        panel.setLayoutParams(params);
    }

    /**
     * A portrait page in its own activity sits below the gap, like a floating panel.
     */
    public static void fitPortrait(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Example: with heightPixels of 2340 and a 300 padding, the window is 2040 tall. Gravity
        // BOTTOM leaves the gap at the top.
        attributes.height = screenHeight - dimension(window, "heightPadding");
        attributes.gravity = Gravity.BOTTOM;
        window.setAttributes(attributes);
    }

    /**
     * The page's loading sign shows until the page has loaded.
     */
    public static void updateProgress(ViceDialog dialog, int progress) {
        View loading = dialog.findViewById(R.id.m4399_ope_id_iv_cpb);
        if (loading != null) {
            // Progress reaches 100 only when loading ends; then the sign is removed from the
            // layout.
            loading.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hears a change of the display the page shows on, with the display's new rotation (a
     * Surface.ROTATION_ value).
     */
    public static class DisplayChangeListener {
        /**
         * Null until addDisplayListener() sets it, and displayListener reads it.
         */
        Activity activity;
        final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // The changed display's id is ignored. The rotation is read from the activity's
                // default display.
                DisplayChangeListener.this.onDisplayChanged(
                        activity.getWindowManager().getDefaultDisplay().getRotation());
            }
        };

        /**
         * Does nothing by default; subclasses override it to react.
         */
        public void onDisplayChanged(int orientation) {
        }
    }
}
