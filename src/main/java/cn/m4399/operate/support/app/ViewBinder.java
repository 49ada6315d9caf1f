/*
 * Fills in a navigation bar or tool area by looking up fixed ids under one root view, and each
 * setter returns this so calls can chain. Menus and tools are inflated from layout resources and
 * appended, so every call adds another view rather than replacing one.
 */
package cn.m4399.operate.support.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.R;

/**
 * Binds a navigation bar found under the given view. The bar's parts are looked up by id, as in
 * layout m4399_ope_support_nav_bar (which other layouts may include): the title
 * m4399_ope_id_tv_title, the back button m4399_ope_id_iv_back, the close button
 * m4399_ope_id_iv_close and the menu container m4399_ope_id_ll_menu.
 */
public class ViewBinder {
    private final View root;

    public ViewBinder(View root) {
        this.root = root;
    }

    /**
     * Like the other setters, this throws when the root has no such view, so the bar must be
     * present under the root.
     */
    public ViewBinder setTitle(int titleRes) {
        ((TextView) root.findViewById(R.id.m4399_ope_id_tv_title)).setText(titleRes);
        return this;
    }

    public ViewBinder setTitle(String title) {
        ((TextView) root.findViewById(R.id.m4399_ope_id_tv_title)).setText(title);
        return this;
    }

    public ViewBinder setOnBackClick(View.OnClickListener listener) {
        root.findViewById(R.id.m4399_ope_id_iv_back).setOnClickListener(listener);
        return this;
    }

    /**
     * Shows the close button and sets what it does.
     */
    public ViewBinder onClose(View.OnClickListener listener) {
        View close = root.findViewById(R.id.m4399_ope_id_iv_close);
        // The close button is made visible here, so a bar can keep it hidden until a listener is
        // given.
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(listener);
        return this;
    }

    /**
     * Adds the layout to the menu container; a click anywhere on it runs the listener.
     */
    public ViewBinder addMenu(int layoutId, View.OnClickListener listener) {
        inflateInto((ViewGroup) root.findViewById(R.id.m4399_ope_id_ll_menu), layoutId)
                .setOnClickListener(listener);
        return this;
    }

    /**
     * Adds the layout to the menu container and binds a click listener to each of its views that
     * a binding names.
     */
    public ViewBinder setRightMenu(int layoutId, ClickBinding... bindings) {
        View menu = inflateInto((ViewGroup) root.findViewById(R.id.m4399_ope_id_ll_menu), layoutId);
        for (ClickBinding binding : bindings) {
            // Each id is searched only inside the newly added menu layout, so the same ids may
            // repeat across menus.
            menu.findViewById(binding.viewId).setOnClickListener(binding.listener);
        }
        return this;
    }

    /**
     * Adds the layout to the bound view itself, which is then a tool container; a click anywhere
     * on the tool runs the listener.
     */
    public ViewBinder addTool(int layoutId, View.OnClickListener listener) {
        // The root itself must be a ViewGroup, or the cast fails.
        inflateInto((ViewGroup) root, layoutId).setOnClickListener(listener);
        return this;
    }

    private static View inflateInto(ViewGroup container, int layoutId) {
        // Inflating with attachToRoot false returns the new view, with layout params from the
        // container, instead of returning the container; addView then attaches it at the end.
        View view = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
        container.addView(view);
        return view;
    }

    /**
     * A click listener for the view with the given id.
     */
    public static class ClickBinding {
        final int viewId;
        final View.OnClickListener listener;

        public ClickBinding(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
