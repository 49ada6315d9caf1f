/*
 * Small static text helpers over the app context: rendering markup, copying to the clipboard,
 * formatting a timestamp and checking that several texts all have content.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    /**
     * Server-given text may carry HTML markup; this renders it for a TextView.
     */
    public static CharSequence format(String text) {
        return Html.fromHtml(text);
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) Sdk.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets no label, only its plain text, and it replaces whatever the clipboard held
        // before.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * @param time    milliseconds since the epoch
     * @param pattern a SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm:ss"
     */
    public static String formatDate(long time, String pattern) {
        // Each call builds its own formatter in the device's locale, so no formatter instance is
        // shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * True when every one of the texts is neither null nor empty.
     */
    public static boolean notEmpty(CharSequence... texts) {
        // The loop stops at the first null or empty text; with no arguments at all it never runs
        // and the answer is true.
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }
}
