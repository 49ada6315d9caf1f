/*
 * Loads remote images into ImageViews. load starts an ImageRequest, which collects headers,
 * placeholder and error resources, and transforms. into shows the placeholder and downloads on the
 * SDK executor with up to attempts tries. It then posts back to the main thread, drops the result
 * if a NetworkImageView was rebound meanwhile, and runs the transforms in order before setting the
 * drawable.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.m4399.operate.Logger;
import cn.m4399.operate.Sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The image loader: downloads a bitmap on Sdk.getExecutor(), then on the main thread runs the
 * transforms and sets the result into an ImageView.
 */
public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient(1);

    /**
     * Tries per download; with zero or less no download is made and every request ends on the
     * error image.
     */
    private final int attempts;

    private HttpClient(int attempts) {
        this.attempts = attempts;
    }

    /**
     * The shared loader, which tries each download once.
     */
    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * A loader that tries each download up to the given number of times.
     */
    public static HttpClient create(int attempts) {
        return new HttpClient(attempts);
    }

    public ImageRequest load(String url) {
        return new ImageRequest(url);
    }

    /**
     * Turns the downloaded image into the drawable that is shown.
     */
    public interface ImageTransform {
        Drawable apply(BitmapDrawable from);
    }

    /**
     * Not static: each request uses the attempts of the HttpClient that made it.
     */
    public class ImageRequest {
        private final String url;
        /**
         * Sent on every try, in the order added; a repeated name keeps its latest value.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Zero, the default for both resources, means none is shown.
         */
        private int placeholder;
        private int error;
        private ImageTransform[] transforms = new ImageTransform[0];

        ImageRequest(String url) {
            this.url = url;
        }

        public ImageRequest header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public ImageRequest placeholder(int resId) {
            this.placeholder = resId;
            return this;
        }

        public ImageRequest error(int resId) {
            this.error = resId;
            return this;
        }

        public ImageRequest transform(ImageTransform[] transforms) {
            this.transforms = transforms;
            return this;
        }

        /**
         * Shows the placeholder (if set) at once and the image when it arrives, or the error
         * image (if set) when it cannot be loaded.
         */
        public void into(final ImageView view) {
            // Recorded before the empty check, so an empty url also rebinds the view, and any
            // earlier download for it is dropped when it lands.
            if (view instanceof NetworkImageView) {
                ((NetworkImageView) view).url = url;
            }
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            if (TextUtils.isEmpty(url)) {
                showError(view);
                return;
            }

            Sdk.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = download();
                    // Views may be touched only on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (view instanceof NetworkImageView && !url.equals(((NetworkImageView) view).url)) {
                                return; // The view was bound to another url meanwhile.
                            }
                            if (bitmap == null) {
                                showError(view);
                                return;
                            }
                            Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
                            // Each transform gets the one before's drawable, so all but the
                            // last must give a BitmapDrawable.
                            for (ImageTransform transform : transforms) {
                                drawable = transform.apply((BitmapDrawable) drawable);
                            }
                            view.setImageDrawable(drawable);
                        }
                    });
                }
            });
        }

        /**
         * With no error resource set, the view keeps whatever it shows, which may be the
         * placeholder.
         */
        private void showError(ImageView view) {
            if (error != 0) {
                view.setImageResource(error);
            }
        }

        /**
         * A failed connection and an undecodable body both count as a failed try; for example,
         * with three attempts and two IOExceptions, the third try's bitmap is returned.
         */
        private Bitmap download() {
            for (int i = 0; i < attempts; i++) {
                try {
                    Bitmap bitmap = fetch();
                    if (bitmap != null) {
                        return bitmap;
                    }
                } catch (IOException e) {
                    Logger.warn("Image load failed: " + url + ", " + e);
                }
            }
            return null;
        }

        private Bitmap fetch() throws IOException {
            // ServerUrl.open applies the server setting, timeout and User-Agent; headers set here
            // come after, so a User-Agent header replaces it.
            HttpURLConnection connection = ServerUrl.open(url);
            try {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which download treats
                    // like a failure.
                    return BitmapFactory.decodeStream(in);
                }
            } finally {
                // Disconnect runs even when reading throws, after the stream is closed.
                connection.disconnect();
            }
        }
    }
}
