/*
 * Serves a cached value of type T and reloads it through the subclass's doLoad only when isExpired
 * reports the cache stale. While the cache is fresh, callers get the value with 200 and "ok" and
 * no load runs. A load that returns a non-null result stores it with the current time. A null
 * result keeps the old value and returns it, possibly null, with the load's own status and
 * message.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;

public abstract class TimedCacheLoader<T> extends BaseCachedLoader<T> {

    /**
     * @param expiration The cache expiration time.
     */
    public TimedCacheLoader(long expiration) {
        super(expiration);
    }

    public void load(LoadCallback<T> callback) {
        loadWithCache(new ChainedMap<String, Object>(), callback);
    }

    /**
     * params reach doLoad only when a reload happens; a cache hit ignores them.
     */
    public void loadWithCache(ChainedMap<String, Object> params, final LoadCallback<T> callback) {
        // 判断缓存是否有效
        if (isExpired()) {
            // 失效时重新加载
            doLoad(params, new LoadCallback<T>() {
                @Override
                public void onFinished(int statusCode, String msg, T r) {
                    if (r != null) {
                        // 记录数据和加载时间
                        value = r;
                        loadTime = System.currentTimeMillis();
                        // 回调中返回缓存的数据
                        callback.onFinished(statusCode, msg, value);
                    } else {
                        // 加载失败时返回缓存的数据
                        callback.onFinished(statusCode, msg, value);
                    }
                }
            });
        } else {
            // 直接返回缓存的数据
            callback.onFinished(200, "ok", value);
        }
    }

    /**
     * Results reach callers only through the given callback, and a null result there is treated as
     * a failed load that keeps the cached value.
     */
    protected abstract void doLoad(ChainedMap<String, Object> params, LoadCallback<T> callback);
}
