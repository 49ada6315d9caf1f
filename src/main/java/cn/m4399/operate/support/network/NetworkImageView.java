/*
 * Adds only a url field to ImageView; HttpClient's into writes it on the calling thread before
 * loading and compares it on the main thread when the image arrives.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that HttpClient loads a url into. It remembers the url it was last asked to show,
 * so an image that arrives after the view was bound to another url is dropped.
 */
public class NetworkImageView extends ImageView {
    String url;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
