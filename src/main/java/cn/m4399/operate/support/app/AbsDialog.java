/*
 * Gives all SDK dialogs one setup path. The constructor fixes the theme and cancelability from a
 * Builder, and the first show() triggers onCreate, which sets the layout and runs the three init
 * steps. The Builder is kept by reference, not copied. Changes made to it before the first show()
 * therefore still reach the layout, title and buttons. They do not reach the theme or
 * cancelability, which the constructor has already applied.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.R;

/**
 * Base of the SDK's dialogs. The Builder names the layout (R.layout.m4399_support_dialog when none
 * is given), the theme, the window width and animation, whether the dialog can be cancelled, and
 * the title, message and two buttons. Any layout may hold these views, each is bound when present:
 * <ul>
 * <li>R.id.m4399_id_tv_dialog_title: the title, GONE when it is empty;</li>
 * <li>R.id.m4399_component_tv_message: the message;</li>
 * <li>R.id.m4399_id_btn_dialog_left: negative / left / first button, GONE when it has no text;</li>
 * <li>R.id.m4399_id_btn_dialog_right: positive / right / second button, GONE when it has no text.</li>
 * </ul>
 * A button click calls its listener with this dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE; the
 * dialog is not dismissed unless the listener does it.
 * <p>
 * When the dialog is created (on its first show()), onCreate sets the layout, then calls
 * initWindow(), initContent() and initView() in that order.
 */
public abstract class AbsDialog extends Dialog {

    final Builder builder;

    public AbsDialog(Context context, Builder builder) {
        // Theme 0 means none was chosen, and the base dialog theme is used instead; the theme has
        // to be decided here because it goes into the Dialog constructor.
        super(context, builder.theme != 0 ? builder.theme : R.style.m4399_Theme_Dialog_Base);
        this.builder = builder;
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before the init steps, since all of them look up views of this
        // layout.
        setContentView(builder.layout != 0 ? builder.layout : R.layout.m4399_support_dialog);

        // The window is set up before the content; resize() needs only the window, while
        // initContent and initView find views, so initView can rely on the title and buttons
        // already being bound.
        initWindow();
        initContent();
        initView();
    }

    /**
     * Applies the window animation, when one was given, and the width.
     */
    protected void initWindow() {
        // Builder.animation starts at -1, meaning none was given, so only an explicit call, even
        // one with 0, reaches setWindowAnimations.
        if (builder.animation >= 0) {
            getWindow().setWindowAnimations(builder.animation);
        }
        resize();
    }

    /**
     * Gives the window the Builder's width: a dimension resource, or MATCH_PARENT / WRAP_CONTENT.
     * Without a width the window keeps the size its theme gives.
     */
    protected void resize() {
        if (builder.width == 0) {
            return;
        }

        Window window = getWindow();
        // Positive widths are dimension resources converted to pixels, while MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2) are negative and go to setLayout unchanged; for example,
        // width(MATCH_PARENT) gives -1, skips the resource lookup, and the window spans the full
        // width.
        int width = builder.width > 0
                ? getContext().getResources().getDimensionPixelSize(builder.width)
                : builder.width;
        // The height is read back from the current window attributes so that only the width
        // changes.
        window.setLayout(width, window.getAttributes().height);
    }

    /**
     * Binds the title, the message and the buttons to the views of the layout that has them.
     */
    protected void initContent() {
        TextView titleView = findViewById(R.id.m4399_id_tv_dialog_title);
        if (titleView != null) {
            // A text set with title(CharSequence) wins over a resource; with neither set, text()
            // returns null and the title view is hidden.
            CharSequence title = text(builder.title, builder.titleRes);
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }

        TextView messageView = findViewById(R.id.m4399_component_tv_message);
        // The message can only come from a resource; with messageRes 0, the view keeps whatever
        // text its layout gives it.
        CharSequence message = text(null, builder.messageRes);
        if (messageView != null && message != null) {
            messageView.setText(message);
        }

        bindButton(R.id.m4399_id_btn_dialog_left, text(builder.leftText, builder.leftRes),
                builder.leftListener, DialogInterface.BUTTON_NEGATIVE);
        bindButton(R.id.m4399_id_btn_dialog_right, text(builder.rightText, builder.rightRes),
                builder.rightListener, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Binds the layout's own views.
     */
    protected abstract void initView();

    /**
     * Throws if the layout has no view with that id, so call it only from initView() or later, and
     * only for ids the layout holds.
     */
    protected void bindClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    private void bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener,
                            final int which) {
        TextView button = findViewById(id);
        if (button == null) {
            return;
        }

        // A button without text is hidden, so setting only one side shows a single button.
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(AbsDialog.this, which);
            }
        });
    }

    /**
     * Prefers the literal text, then the resource, then null; the setters clear one field of each
     * pair, so at most one of the two is set through them.
     */
    private CharSequence text(CharSequence text, int resId) {
        if (text != null) {
            return text;
        }
        return resId != 0 ? getContext().getText(resId) : null;
    }

    /**
     * What a dialog shows and how. Several setters have two names (e.g. width and setWidth); both
     * set the same value. Negative, left and first name the left button; positive, right and
     * second name the right one.
     */
    public static class Builder {
        int layout;
        int theme;
        int width;
        /**
         * -1 marks that no animation was chosen; see initWindow().
         */
        int animation = -1;
        /**
         * Dialogs can be cancelled unless the builder says otherwise; the constructor applies this
         * setting once.
         */
        boolean cancelable = true;
        CharSequence title;
        int titleRes;
        int messageRes;
        CharSequence leftText;
        int leftRes;
        DialogInterface.OnClickListener leftListener;
        CharSequence rightText;
        int rightRes;
        DialogInterface.OnClickListener rightListener;

        public Builder layout(int layoutRes) {
            this.layout = layoutRes;
            return this;
        }

        public Builder theme(int styleRes) {
            this.theme = styleRes;
            return this;
        }

        /**
         * A dimension resource, or ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        /**
         * The window animation style; 0 means no animation.
         */
        public Builder animation(int styleRes) {
            this.animation = styleRes;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each title setter clears the other form, so the last call decides which title shows.
         */
        public Builder title(CharSequence title) {
            this.title = title;
            this.titleRes = 0;
            return this;
        }

        public Builder title(int titleRes) {
            this.title = null;
            this.titleRes = titleRes;
            return this;
        }

        public Builder message(int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        /**
         * As with the title, each button setter replaces both the text and the listener of its
         * side, and the last call for a side wins.
         */
        public Builder negative(int textRes, DialogInterface.OnClickListener listener) {
            this.leftText = null;
            this.leftRes = textRes;
            this.leftListener = listener;
            return this;
        }

        public Builder firstButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.leftText = text;
            this.leftRes = 0;
            this.leftListener = listener;
            return this;
        }

        public Builder positive(int textRes, DialogInterface.OnClickListener listener) {
            this.rightText = null;
            this.rightRes = textRes;
            this.rightListener = listener;
            return this;
        }

        public Builder secondButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.rightText = text;
            this.rightRes = 0;
            this.rightListener = listener;
            return this;
        }
    }
}
