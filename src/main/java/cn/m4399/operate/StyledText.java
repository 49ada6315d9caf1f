/*
 * Builds a styled text from a format with numbered placeholders and shows it in a TextView. build
 * walks the format with a regex, appending each literal piece with the base span's style and each
 * placeholder's span text with that span's own style. applyTo sets the result together with a link
 * movement method, so clickable spans react to touches. ColorSpan and LinkSpan are the two span
 * kinds, each making a fresh style object whenever one is asked for.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with positional placeholders "%k$s": spans[k-1] fills placeholder k with its own text and
 * style, and spans[0] styles the text around the placeholders. A null span leaves its placeholder
 * empty and its text unstyled.
 */
public class StyledText {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+)\\$s");

    private final String format;
    private final TextSpan[] spans;

    public StyledText(String format, TextSpan[] spans) {
        this.format = format;
        this.spans = spans;
    }

    private CharSequence build() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // spans[0] is both the base style and the filler of placeholder 1, so with "%1$s" its text
        // and the surrounding text share one style.
        TextSpan base = spans.length > 0 ? spans[0] : null;
        Matcher matcher = PLACEHOLDER.matcher(format);
        int last = 0;
        while (matcher.find()) {
            append(builder, format.substring(last, matcher.start()), base);
            // Placeholders count from 1: "%2$s" takes spans[1]. An index past the array's end
            // leaves the placeholder empty, like a null span.
            int index = Integer.parseInt(matcher.group(1)) - 1;
            TextSpan span = index < spans.length ? spans[index] : null;
            if (span != null) {
                append(builder, span.text, span);
            }
            last = matcher.end();
        }
        // The tail after the last placeholder, or the whole format when there is none, also takes
        // the base style.
        append(builder, format.substring(last), base);
        return builder;
    }

    /**
     * Shows the text; links become clickable.
     */
    public void applyTo(TextView view) {
        view.setText(build());
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void append(SpannableStringBuilder builder, String text, TextSpan span) {
        int start = builder.length();
        builder.append(text);
        // An empty piece gets no span, so no zero-length span is set; style() makes a new object
        // for each piece, so every piece keeps its own range.
        if (span != null && builder.length() > start) {
            builder.setSpan(span.style(), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public abstract static class TextSpan {
        final String text;

        TextSpan(String text) {
            // A null text counts as empty, so append can always add it.
            this.text = text == null ? "" : text;
        }

        abstract Object style();
    }

    /**
     * Colors the text it applies to; as spans[0] it has no text of its own.
     */
    public static class ColorSpan extends TextSpan {
        private final int colorRes;

        public ColorSpan(int colorRes) {
            // Its own text is empty, so as a placeholder filler it adds nothing visible; it only
            // matters as spans[0].
            super("");
            this.colorRes = colorRes;
        }

        @Override
        Object style() {
            // colorRes is a resource id, resolved to a colour each time a style object is made.
            return new ForegroundColorSpan(ResUtils.color(colorRes));
        }
    }

    /**
     * A text in the given color that opens its url when clicked.
     */
    public static class LinkSpan extends TextSpan {
        private final int color;
        private final String url;

        public LinkSpan(String text, int color, String url) {
            super(text);
            this.color = color;
            this.url = url;
        }

        @Override
        Object style() {
            return new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The view's context need not be an activity, so the new-task flag lets the
                    // viewer start from any context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    widget.getContext().startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    // The link takes its given colour, a colour value rather than a resource id,
                    // and drops the default underline.
                    ds.setUnderlineText(false);
                }
            };
        }
    }
}
