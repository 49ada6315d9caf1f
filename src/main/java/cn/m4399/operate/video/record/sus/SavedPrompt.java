/*
 * Shows a toast telling the user that the chosen last seconds of a cut recording are kept.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.video.record.container.RecordSettings;

/**
 * Tells the user that the last chosen seconds of a cut recording are being kept.
 */
class SavedPrompt {
    static void show(Activity activity) {
        // The string is formatted with the duration currently selected in RecordSettings.
        Toaster.show(activity.getString(R.string.m4399_record_suspension_saved,
                RecordSettings.getSelectedDuration()));
    }
}
