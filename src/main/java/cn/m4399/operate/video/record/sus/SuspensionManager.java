/*
 * Keeps one shared controller for the recording suspension window. show builds a window for the
 * current live activity, registers itself as that window's listener, and reports the show to the
 * floating-button controller. The window reports clicks back through onAction, where each action
 * code drives RecordManager to stop, save, restart or publish the recording and may hide the
 * window or open a save dialog. It also observes SdkProvider and pauses recording when a UserModel
 * is pushed. suspensionWindow is set in show and nulled in hideSuspension, so a null window means
 * the next show builds a new one.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Navigator;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.VideoSaver;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the recording suspension window and handles the actions it reports.
 */
public class SuspensionManager implements SuspensionWindow.SuspensionListener, Observer {
    /**
     * Action codes arrive from SuspensionWindow.clickAt as the result code, paired with the result
     * message, which is passed on as id; onAction switches on them.
     */
    final static int ACTION_STOP = 1;
    final static int ACTION_SAVED = 2;
    final static int ACTION_SAVE_CONFIRM = 3;
    final static int ACTION_RESTART = 4;
    final static int ACTION_INTERRUPT_SAVE = 5;

    /**
     * Eagerly created single instance; every caller of getInstance shares its window state.
     */
    private static final SuspensionManager INSTANCE = new SuspensionManager();

    private SuspensionWindow suspensionWindow;
    /**
     * Created alongside the window in show and used for the tip; the hideTip calls rely on it
     * being set whenever the window is.
     */
    private SuspensionHelper suspensionHelper;

    public static SuspensionManager getInstance() {
        return INSTANCE;
    }

    /** Shows the suspension window, or expands/collapses it if it already exists. */
    public void show(boolean expanded) {
        // A window is only created when none exists; if one exists, expanded just switches it
        // between expanded and collapsed.
        if (suspensionWindow == null) {
            Activity activity = SdkProvider.getInstance().getActivity();
            if (ActivityUtils.isAlive(activity)) {
                // At this point suspensionWindow is null, so this only sends the floating-button
                // show end, and only when that switch is enabled.
                hideSuspension();
                suspensionWindow = new SuspensionView(activity,
                        new SuspensionView.Config(), expanded).asWindow();
                suspensionHelper = new SuspensionHelper(activity);
                showSuspension(expanded);
            }
            // Registered each time a new window is attempted, even when the activity is not alive
            // and no window was built.
            SdkProvider.getInstance().addObserver(this);
        } else if (expanded) {
            suspensionWindow.expand();
        } else {
            suspensionWindow.collapse();
        }
    }

    public boolean isShowing() {
        return suspensionWindow != null && suspensionWindow.isShowing();
    }

    public RecordManager getRecordContainer() {
        return RecordManager.getInstance();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications matter here: they pause the current recording on the
        // provider's activity, and other arguments are ignored.
        if (arg instanceof UserModel) {
            getRecordContainer().pauseRecording(SdkProvider.getInstance().getActivity());
        }
    }

    @Override
    public void onAction(int action, String id) {
        RecordManager recordContainer = getRecordContainer();
        Activity activity = SdkProvider.getInstance().getActivity();
        switch (action) {
            case ACTION_STOP:
                // The recording stops in every case; only the literal id "true" also drops its
                // file. The window is hidden and the recording is published in every case.
                recordContainer.stop(activity, "true".equals(id));
                hideSuspension();
                recordContainer.publish(activity);
                break;
            case ACTION_SAVED:
                // Shows the saved prompt, then cuts and saves the recording using id exactly as
                // the window passed it.
                SavedPrompt.show(activity);
                recordContainer.cutAndSave(activity, id);
                break;
            case ACTION_SAVE_CONFIRM:
                // Here id is the time span shown in the dialog title; the dialog is built first,
                // and the recording is then stopped without dropping its file.
                showSaveDialog(activity, id);
                recordContainer.stop(activity, false);
                break;
            case ACTION_RESTART:
                // Starts a fresh recording with both flags false; the window is left as it is.
                recordContainer.start(activity, false, false);
                break;
            case ACTION_INTERRUPT_SAVE:
                // Tells the user that saving was interrupted, then stops recording while keeping
                // the file.
                Toaster.show(R.string.m4399_record_suspension_interrupt_save);
                recordContainer.stop(activity, false);
                break;
            default:
                break;
        }
    }

    public void close() {
        hideSuspension();
    }

    @Override
    public void onTouched() {
        // Hides the tip on any touch while a window exists.
        if (suspensionWindow != null) {
            suspensionHelper.hideTip();
        }
    }

    private void showSuspension(boolean expanded) {
        // These run even when the window is already showing, so each show call reports a RECORD
        // show start.
        Navigator.attach(SdkProvider.getInstance().getActivity());
        SdkProvider.getInstance().getFabController().onShowStart(FabController.ShowSource.RECORD);

        // An already attached window keeps its listener and tip state; only a first show sets the
        // listener, shows the tip when expanded, and attaches the window.
        if (suspensionWindow.isShowing()) {
            return;
        }
        if (expanded) {
            suspensionHelper.showTip();
        }
        suspensionWindow.setListener(this);
        suspensionWindow.show();
    }

    private void hideSuspension() {
        // Show end is reported only when the floating-button switch is enabled, while show start
        // in showSuspension is sent unconditionally.
        if (SdkProvider.getInstance().getFabSwitch().enabled) {
            SdkProvider.getInstance().getFabController().onShowEnd(FabController.ShowSource.RECORD);
        }
        if (suspensionWindow != null) {
            // Detaching the listener first keeps a late click from reaching onAction for a window
            // that is being hidden.
            suspensionWindow.setListener(null);
            suspensionWindow.hide();
            suspensionHelper.hideTip();
            // Clearing the reference makes the next show build a new window.
            suspensionWindow = null;
        }
    }

    private void showSaveDialog(Activity activity, String timeSpan) {
        // The time span is wrapped in a green font tag and substituted into the title format,
        // which Html.fromHtml then renders; for a span such as 00:30, only that part appears
        // green.
        String time = "<font color='#54ba3d'>" + timeSpan + "</font>";
        SaveConfirmDialog dlg = new SaveConfirmDialog(activity,
                new AbsDialog.Builder()
                        .width(R.dimen.m4399_dialog_width_medium)
                        .layout(R.layout.m4399_record_sus_confirm_success_dialog)
                        .title(Html.fromHtml(
                                ResUtils.format(R.string.m4399_record_suspension_dialog_title,
                                        new Object[]{time})))
                        .positive(R.string.m4399_record_suspension_dialog_btn_positive,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .negative(R.string.m4399_record_suspension_dialog_btn_negative,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The negative button saves the last recorded video
                                        // through VideoSaver, using the storage's video file
                                        // (requested with false) and the last record name; the
                                        // positive button only dismisses.
                                        dialog.dismiss();
                                        VideoSaver.save(SdkProvider.getInstance().getActivity(),
                                                getRecordContainer().storage.getOrCreateVideoFile(false),
                                                getRecordContainer().storage.getLastRecordName());
                                    }
                                }),
                R.string.m4399_record_suspension_dialog_msg_save);
        dlg.show();
    }

    private static class SaveConfirmDialog extends ActionDialog {
        private final CharSequence message;

        public SaveConfirmDialog(Activity activity,
                                 AbsDialog.Builder builder,
                                 int message) {
            super(activity, builder);
            // The message resource is resolved here and bound to the stub text view in initView.
            this.message = activity.getString(message);
        }

        @Override
        protected void initView() {
            // The dialog layout must contain this stub text view and the close image; the close
            // image only dismisses the dialog.
            TextView tv = findViewById(R.id.m4399_component_stub_msg_view);
            tv.setText(message);
            bindClick(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
