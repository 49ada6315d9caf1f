/*
 * Starts a one-shot FfmpegLoader load as soon as it is constructed and lets callers wait for its
 * outcome. The loader's callback writes SUCCESS or FAILURE into a shared StatusHolder, which is an
 * Observable. Each observe call registers an Observer that ends the optional progress dialog and
 * reports OK or BAD once the status is terminal. Registering replays the current status, so an
 * observer added after loading finished is answered at once, on the caller's thread.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;

import java.util.Observable;
import java.util.Observer;

/**
 * 动态加载 Ffmpeg 的辅助类
 * <p>1. 可以选择是否展示加载 Ffmpeg 过程中的进度 Dialog </p>
 * <p>2. 如果 Ffmpeg 已经加载成功或者已经加载过，那么回调将同步调用</p>
 */
public class FfmpegDynamicLoadHelper {
    private final StatusHolder statusHolder;
    private final FfmpegLoader loader;

    public FfmpegDynamicLoadHelper(Activity activity) {
        statusHolder = new StatusHolder();
        loader = new FfmpegLoader(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                statusHolder.setStatus(result.success() ? Status.SUCCESS : Status.FAILURE);
            }
        });

        startLoading();
    }

    private void startLoading() {
        // STARTED is written before load() so that a result the loader delivers during load() is
        // not overwritten afterwards by STARTED.
        statusHolder.setStatus(Status.STARTED);

        loader.load();
    }

    public void observe(ResultCallback<Void> callback) {
        observe(true, callback);
    }

    public void observe(final boolean showLoading, final ResultCallback<Void> callback) {
        if (showLoading) {
            loader.showProgress();
        }

        // The observer runs on every status change but acts only on SUCCESS or FAILURE; STARTED is
        // ignored, so the callback waits for the loader.
        statusHolder.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Status status = statusHolder.getStatus();
                if (status == Status.SUCCESS || status == Status.FAILURE) {
                    if (showLoading) {
                        loader.dismissProgress();
                    }
                    callback.onResult(status == Status.SUCCESS ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }

    private enum Status {
        NOT_START, STARTED, FAILURE, SUCCESS
    }

    private static class StatusHolder extends Observable {
        private Status status = Status.NOT_START;

        public synchronized void setStatus(Status status) {
            this.status = status;
            // Observable.notifyObservers does nothing unless the changed flag is set, so this call
            // is what makes every status change reach observers.
            setChanged();
            notifyObservers(status);
        }

        @Override
        public synchronized void addObserver(Observer observer) {
            super.addObserver(observer);
            // Replays the current status to the new observer at once; if the status is already
            // SUCCESS or FAILURE, the caller's callback runs before observe returns.
            observer.update(this, status);
        }

        public synchronized Status getStatus() {
            return status;
        }

    }

}
