/*
 * Guides the user to the permission page before recording. On the first call per uid, showGuide
 * shows a dialog that lists the PERMISSION_ITEMS entries; its positive button opens the permission
 * page and its close icon goes back to the record menu instead. On every later call it opens the
 * permission page directly. The first-visit flag is read and cleared in one step, so the dialog
 * appears once whatever the user does in it.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.R;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class PermissionGuide {
    /**
     * Each row is {title string, description string, icon drawable} and is read by index in
     * addPermissionItem; adding a row adds an entry to the guide list.
     */
    static final int[][] PERMISSION_ITEMS = new int[][]{
            {R.string.m4399_record_permission_audio_title,
            R.string.m4399_record_permission_audio_desc,
            R.drawable.m4399_record_permission_audio},
            {R.string.m4399_record_permission_video_title,
            R.string.m4399_record_permission_video_desc,
            R.drawable.m4399_record_permission_video}
    };

    /**
     * 打开权限设置页面
     */
    private void openPermissionSettings(Activity activity) {
        // Opens OperateActivity with a translucent theme and PermissionFragment as its entry
        // fragment, started from the given activity.
        Intent intent = new Intent(activity, OperateActivity.class);
        intent.putExtra(AbsActivity.KEY_ACTIVITY_THEME,
                R.style.m4399_Operate_Theme_Activity_Translucent);
        intent.putExtra(AbsActivity.KEY_ENTRY_FRAGMENT, PermissionFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * 首次进入时显示权限设置页面的引导弹框
     */
    void showGuide(final Activity activity) {
        // 如果是第一次打开设置窗口，弹出提示框。
        if (isFirstEnterPermission()) {
            ActionDialog dialog = new ActionDialog(activity,
                    new AbsDialog.Builder()
                            .title(R.string.m4399_record_permission_open_title)
                            .width(R.dimen.m4399_ope_dialog_width_304)
                            .layout(R.layout.m4399_record_permission_set_dialog)
                            .positive(R.string.m4399_record_suspension_pop_known,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            openPermissionSettings(activity);
                                        }
                                    })) {
                @Override
                protected void initView() {
                    // The layout gets one inflated entry per PERMISSION_ITEMS row, none of them
                    // clickable.
                    LinearLayout layout = (LinearLayout)
                            findViewById(R.id.m4399_record_permission_item);
                    for (int[] item : PERMISSION_ITEMS) {
                        addPermissionItem(layout, item, false);
                    }
                    bindClick(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            // Closing with the icon leads back to the record menu on the SDK's
                            // current activity, not the one passed in, and skips the permission
                            // page.
                            RecordMenu.showMenu(SdkProvider.getInstance().getActivity());
                        }
                    });
                }
            };
            dialog.show();
        } else {
            // 不是第一次的话直接跳转设置页面。
            openPermissionSettings(activity);
        }
    }

    /**
     * Inflates one entry, adds it to layout before filling it, sets title, description and icon
     * from item indexes 0, 1 and 2, and returns the view; item needs at least three elements.
     */
    View addPermissionItem(LinearLayout layout, int[] item, boolean clickable) {
        View view = Sdk.inflate2(R.layout.m4399_record_permission_item);
        layout.addView(view);

        TextView title = (TextView) view.findViewById(R.id.m4399_record_id_micro_title);
        title.setText(item[0]);
        TextView desc = (TextView) view.findViewById(R.id.m4399_record_id_micro_desc);
        desc.setText(item[1]);
        ImageView icon = (ImageView) view.findViewById(R.id.m4399_record_permission_iv_icon);
        icon.setImageResource(item[2]);
        view.setClickable(clickable);

        return view;
    }

    private boolean isFirstEnterPermission() {
        // Reads and clears the flag in one call, so showGuide sees true only on the first call per
        // uid, whatever the user then does in the dialog.
        String key = "key_first_enter_permission_" + SdkProvider.getInstance().user().uid;
        boolean isFirstEnter = Prefs.getBoolean(key, true);
        if (isFirstEnter) {
            Prefs.putBoolean(key, false);
        }
        return isFirstEnter;
    }

}
