// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt): what the app puts on
// the auth page (the carrier brand, the privacy text and its extra buttons).
package cn.m4399.operate;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

public class QuickAuthView {
    private String brand;
    private StyledText description;
    private ButtonSpec[] buttons = new ButtonSpec[0];

    public QuickAuthView setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public QuickAuthView setDescription(StyledText description) {
        this.description = description;
        return this;
    }

    public QuickAuthView setButtons(ButtonSpec[] buttons) {
        this.buttons = buttons;
        return this;
    }

    /**
     * Fills the auth page. An extra button closes the page without cancelling it, then runs its
     * listener.
     */
    void bind(final Dialog page) {
        ((TextView) page.findViewById(R.id.m4399_ope_id_tv_brand)).setText(brand);
        if (description != null) {
            description.applyTo((TextView) page.findViewById(R.id.m4399_ope_id_tv_privacy));
        }
        for (final ButtonSpec spec : buttons) {
            View button = page.findViewById(spec.id);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page.dismiss();
                    spec.listener.onClick(v);
                }
            });
        }
    }

    public static class ButtonSpec {
        final int id;
        final View.OnClickListener listener;

        public ButtonSpec(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
