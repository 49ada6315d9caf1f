package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.AlignLinkHandler;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Dialog showing a title and narrative text in the aligned style. Link clicks return through
 * onResult.
 */
public class FVNarrativeDialog extends ActionDialog implements ResultCallback<String> {

    private final NarrativeInfo info;

    public FVNarrativeDialog(Activity activity, NarrativeInfo data, DialogInterface.OnClickListener firstListener,
                             DialogInterface.OnClickListener secondListener) {
        super(activity, new AbsDialog.Builder().layout(R.layout.m4399_ope_face_verify_narrative)
                .width(R.dimen.m4399_ope_dialog_width_big).firstButton(data.button.name, firstListener)
                .secondButton(data.secondButton.name, secondListener));
        info = data;
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        AlignTextView tvTitle = (AlignTextView) findViewById(R.id.m4399_ope_id_fv_atv_title);
        AlignTextView tvContent = (AlignTextView) findViewById(R.id.m4399_ope_id_fv_atv_content);

        // When the title is empty, the content goes into the title view with title styling and the
        // content view is left as laid out.
        if (!TextUtils.isEmpty(info.title)) {
            tvTitle.setAlignText(info.title, R.color.m4399_ope_color_333333, 4.5f, 16);
            tvContent.setAlignText(info.content, R.color.m4399_ope_color_333333, 4.0f, 14);
        } else if (TextUtils.isEmpty(info.title)) {
            tvTitle.setAlignText(info.content, R.color.m4399_ope_color_333333, 4.5f, 16);
        }

        tvTitle.setOnALabelClick(this);
        tvContent.setOnALabelClick(this);
    }

    @Override
    public void onResult(AlResult<String> result) {
        // result.data() is the clicked link text, handled with the owner activity set in the
        // constructor.
        AlignLinkHandler.handle(getOwnerActivity(), this, result.data());
    }
}
