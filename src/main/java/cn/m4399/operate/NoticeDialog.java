/*
 * Shows a notice as a ConfirmDialog with a single button that dismisses it. The builder carries
 * the title and the button, while the content text is kept in a field and written into the message
 * view in initView.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.TextView;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * The game's notice from the loaded config: its title, its content and one button whose text is
 * the notice's action; the button closes the dialog.
 */
public class NoticeDialog extends ConfirmDialog {
    private final String content;

    public NoticeDialog(Activity activity, String title, String content, String action) {
        super(activity, new AbsDialog.Builder()
                .title(title)
                .secondButton(TextUtils.isEmpty(action) ? activity.getString(R.string.m4399_ope_notice_confirm) : action,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
        // content is set only after super returns, and initView reads it, so the text is there
        // only when initView runs after construction.
        this.content = content;
    }

    @Override
    protected void initView() {
        TextView message = findViewById(R.id.m4399_component_tv_message);
        message.setText(content);
    }
}
