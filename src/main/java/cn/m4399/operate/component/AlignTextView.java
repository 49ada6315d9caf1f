/*
 * Renders HTML as justified, styled text and turns its links into callbacks. setAlignText applies
 * colour, size and spacing, then parses the HTML. It then swaps each URLSpan for a ClickableSpan
 * that passes the href to labelClick as an OK AlResult instead of opening it.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;

/**
 * Shows server text written in HTML as a justified block. A click on one of its <a> labels gives
 * the label's href to the listener set with setOnALabelClick (read at click time, so it may be set
 * after the text).
 */
public class AlignTextView extends TextView {
    private ResultCallback<String> labelClick;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param text        HTML text; null shows nothing
     * @param colorRes    text colour resource
     * @param lineSpacing extra space between lines, in dp
     * @param textSize    text size, in sp
     */
    public void setAlignText(String text, int colorRes, float lineSpacing, int textSize) {
        setTextColor(ResUtils.color(colorRes));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        setLineSpacing(ResUtils.dip2px(lineSpacing), 1.0f);
        // Inter-word justification exists only from API 26; older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        // A null text parses as the empty string, which leaves no spans and an empty view.
        SpannableStringBuilder content = new SpannableStringBuilder(Html.fromHtml(text == null ? "" : text));
        for (URLSpan span : content.getSpans(0, content.length(), URLSpan.class)) {
            final String link = span.getURL();
            int start = content.getSpanStart(span);
            int end = content.getSpanEnd(span);
            // Start and end are read before removal because getSpanStart returns -1 once the span
            // is gone; the new span covers the same range.
            content.removeSpan(span);
            content.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    labelClick.onResult(new AlResult<>(AlResult.OK, link));
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(content);
        // LinkMovementMethod routes taps to ClickableSpans; without it onClick would never fire.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnALabelClick(ResultCallback<String> listener) {
        this.labelClick = listener;
    }
}
