/*
 * Shows a short toast from any thread: on the main thread it appears at once, otherwise a Runnable
 * carrying the same call is posted to the main looper. The resource variant resolves its text
 * first and then takes the same route.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts in the app context. Calls from other threads are posted to the main thread.
 */
public class Toaster {

    public static void show(int resId) {
        show(Sdk.getContext().getString(resId));
    }

    public static void show(final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(Sdk.getContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Sdk.getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
