/*
 * Builds the record menu and routes to it. showMenu shows the help dialog on a user's first visit
 * and the menu otherwise. MenuDialog fills its entries in initContent from storage and
 * RecordSettings, and wires clicks in initView: help, quit with confirmation, cut mode, record
 * mode, the video list and settings. Both mode entrances must pass a storage check, then restart
 * RecordManager with reset. The content is rebuilt each time the dialog regains focus, so counts
 * and durations follow changes made in dialogs opened from it.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.Logger;
import cn.m4399.operate.Navigator;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import cn.m4399.operate.video.record.storage.VideoRecord;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

class RecordMenu {
    /**
     * Reads the SDK's current activity at call time; the quit and mode handlers use it instead of
     * the dialog's owner.
     */
    private static Activity getCurrentActivity() {
        return SdkProvider.getInstance().getActivity();
    }

    private static RecordManager getManager() {
        return RecordManager.getInstance();
    }

    static void showMenu(Activity activity) {
        // Only reads the flag; HelpDialog clears it when the help closes.
        if (HelpDialog.checkFirstEnter(false)) {
            HelpDialog.showHelp(activity);
        } else {
            MenuDialog.showDialog(activity);
        }
    }

    static class MenuDialog extends AbsDialog {

        public MenuDialog(Context context, AbsDialog.Builder builder) {
            super(context,
                    builder.layout(R.layout.m4399_record_menu_main_dialog)
                            .width(R.dimen.m4399_dialog_width_medium));
            // The click handlers later start pages from this owner, so context must be an
            // Activity.
            setOwnerActivity((Activity) context);
        }

        private void clearDimming() {
            // Removes the dimming before another dialog opens on top; initContent adds it back
            // when focus returns.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initContent() {
            // 我的录像。
            ViewGroup publishEntrance = (ViewGroup) findViewById(R.id.m4399_ope_id_record_menu_my_video);
            int count = 0;
            // The for-each needs a non-null array; an empty one shows 0.
            VideoRecord[] records = getManager().storage.getMyVideoRecords();
            for (VideoRecord record : records) {
                Logger.debug(record);
                // Counts only records whose files still exist: three stored records with one
                // deleted file show 2.
                if (getManager().storage.recordExists(record)) {
                    count++;
                }
            }

            // 裁剪入口。
            View cutEntrance = findViewById(R.id.m4399_record_id_entrance_edit);
            cutEntrance.findViewById(R.id.m4399_id_record_menu_entrance_iv)
                    .setBackgroundResource(R.drawable.m4399_record_menu_edit);
            TextView cutEntranceTitle = (TextView) cutEntrance
                    .findViewById(R.id.m4399_id_record_menu_entrance_tv_title);
            long duration = RecordSettings.getSelectedDuration();
            // The selected seconds are wrapped in a font tag and substituted into the title, and
            // Html.fromHtml renders them colored, so 30 shows as "30s".
            String tips = "<font color='#54ba3d'>" + duration + "s</font>";
            cutEntranceTitle.setText(Html.fromHtml(ResUtils.format(
                    R.string.m4399_record_menu_cut_title, tips)));
            ((TextView) cutEntrance.findViewById(R.id.m4399_id_record_menu_entrance_tv_desc))
                    .setText(R.string.m4399_record_menu_cut_desc);

            // The count is shown as the entry's prompt text.
            bindEntry(publishEntrance, R.string.m4399_record_menu_my_video, String.valueOf(count));

            // 设置
            ViewGroup settingEntrance = (ViewGroup) findViewById(R.id.m4399_ope_id_record_menu_set);
            // The prompt repeats the same selected duration shown in the cut title.
            bindEntry(settingEntrance, R.string.m4399_record_menu_set,
                    ResUtils.format(R.string.m4399_record_menu_set_time,
                            RecordSettings.getSelectedDuration()));
            settingEntrance
                    .setBackgroundResource(R.drawable.m4399_ope_support_dialog_btn_single_bg);

            LinearLayout entranceContainer = (LinearLayout) findViewById(R.id.m4399_record_id_ll_entrance);
            // Entries stack vertically in portrait and sit side by side otherwise.
            entranceContainer.setOrientation(OperateCenter.getInstance().getConfig().isPortrait()? LinearLayout.VERTICAL :LinearLayout.HORIZONTAL);

            // Set here rather than once in the builder, so each focus-triggered rebuild restores
            // what clearDimming removed.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initView() {
            bindClick(R.id.m4399_id_record_menu_help, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDimming();
                    HelpDialog.showHelp(getOwnerActivity());
                }
            });

            bindClick(R.id.m4399_id_record_menu_quit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDimming();
                    // In the confirmation, the positive button only closes it and recording goes
                    // on; the negative button ends recording.
                    ConfirmDialog dialog = new ConfirmDialog(getOwnerActivity(),
                            new AbsDialog.Builder()
                                    .title(R.string.m4399_record_menu_quit_title)
                                    .width(R.dimen.m4399_dialog_width_304)
                                    .positive(R.string.m4399_record_menu_quit_btn_postive,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .negative(R.string.m4399_record_menu_quit_btn_negative,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    // Closes the suspension, stops with untreatedRecord
                                                    // false so the file is kept, then closes both the
                                                    // confirmation and the menu.
                                                    SuspensionManager.getInstance().close();
                                                    getManager().stop(getCurrentActivity(), false);
                                                    dialog.dismiss();
                                                    MenuDialog.this.dismiss();
                                                }
                                            }), R.string.m4399_record_menu_quit_msg) {
                        @Override
                        protected void initView() {
                            super.initView();
                            TextView title = (TextView) findViewById(R.id.m4399_id_tv_dialog_title);
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title
                                    .getLayoutParams();
                            // Margins set in code: 28 dp above the title, and 6 dp above and 10 dp
                            // below the message; dip2px turns dp into pixels.
                            lp.setMargins(lp.leftMargin, ResUtils.dip2px(28.0F),
                                    lp.rightMargin, lp.bottomMargin);
                            title.setLayoutParams(lp);

                            TextView message = (TextView) findViewById(R.id.m4399_component_tv_message);
                            lp = (LinearLayout.LayoutParams) message.getLayoutParams();
                            lp.setMargins(lp.leftMargin, ResUtils.dip2px(6.0F),
                                    lp.rightMargin, ResUtils.dip2px(10.0F));
                            message.setLayoutParams(lp);
                        }
                    };
                    dialog.show();
                }
            });

            // 裁剪。
            bindClick(R.id.m4399_record_id_entrance_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cut entrance acts only after the video directory passes the storage
                    // check.
                    new StorageChecker().check(getOwnerActivity(), getManager().storage.ensureVideoDir(), new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (result.success()) {
                                Navigator.close(getOwnerActivity());
                                // Cut mode: dynamicLoad true, and reset true resets state to idle
                                // inside start.
                                getManager().start(getCurrentActivity(), true, true);
                                // Reported only when the storage check passed.
                                StatsReporter.report(64);
                                dismiss();
                            }
                        }
                    });
                }
            });

            // 录制
            bindClick(R.id.m4399_record_id_entrance_recording, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new StorageChecker().check(getOwnerActivity(), getManager().storage.ensureVideoDir(), new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (result.success()) {
                                Navigator.close(getOwnerActivity());
                                // Also reset by start (reset true). This entrance starts with
                                // dynamicLoad false.
                                getManager().state = RecordManager.STATE_IDLE;
                                // Unlike the cut entrance, record mode runs without dynamic load,
                                // so a later pause stops the recording instead of cutting it.
                                getManager().start(getCurrentActivity(), false, true);
                                StatsReporter.report(78);
                                dismiss();
                            }
                        }
                    });
                }
            });

            // 跳转到视频界面
            bindClick(R.id.m4399_ope_id_record_menu_my_video, new View.OnClickListener() {
                // Per-listener timestamp from elapsedRealtime; it starts at 0, so the first click
                // passes.
                private long lastClickTime;
                
                @Override
                public void onClick(View v) {
                    long currentTimeMillis = SystemClock.elapsedRealtime();
                    // Elapsed real time is used so that wall-clock changes don't affect the
                    // debounce.
                    if ((currentTimeMillis - lastClickTime) > 500) {
                        // debounce时间内的重复点击直接忽略
                        AbsActivity.start(getOwnerActivity(), OperateActivity.class)
                                .fragment(MyVideoFragment.class).start();
                    }
                    // Updated on every click, ignored ones too: clicks at 1000, 1300 and 1700 ms
                    // open the page once, since each later gap from the previous click is under
                    // 500 ms.
                    lastClickTime = currentTimeMillis;
                }
            });

            // 跳转到设置界面
            bindClick(R.id.m4399_ope_id_record_menu_set, new View.OnClickListener() {
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long currentTimeMillis = SystemClock.elapsedRealtime();
                    // Same debounce as the video list entry.
                    if ((currentTimeMillis - lastClickTime) > 500) {
                        // debounce时间内的重复点击直接忽略
                        clearDimming();
                        // Settings open over the menu with dimming removed; when they close, the
                        // focus change rebuilds the entries with the new duration.
                        RecordSettings.showSettings(getOwnerActivity());
                    }
                    lastClickTime = currentTimeMillis;
                }
            });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Setting the window's own attributes back forces a layout refresh.
                window.setAttributes(lp);// refresh.
            }
            if (hasFocus) {
                // Rebuilds the content on every focus gain, refreshing the video count and
                // durations after a dialog above it closes.
                initContent();
            }
        }

        static void showDialog(Activity activity) {
            // A new dialog is created on each call; its layout and width come from the
            // constructor.
            new MenuDialog(activity, new AbsDialog.Builder())
                    .show();
        }

        /**
         * Sets the entry title, shows its prompt with promptContent and shows its arrow; container
         * must hold all three menu-item views.
         */
        private void bindEntry(ViewGroup container, int titleResId, String promptContent) {
            ((TextView) container.findViewById(R.id.m4399_record_id_menu_item_tv))
                    .setText(titleResId);
            TextView prompt = (TextView) container.findViewById(R.id.m4399_record_id_menu_prompt);
            prompt.setVisibility(View.VISIBLE);
            prompt.setText(promptContent);
            container.findViewById(R.id.m4399_record_id_menu_arrow)
                    .setVisibility(View.VISIBLE);
        }
    }
}
