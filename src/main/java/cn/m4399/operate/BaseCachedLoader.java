/*
 * Base for loaders that cache one value. Subclasses set value and loadTime when a load ends, and
 * callers use isExpired to decide when to load again.
 */
package cn.m4399.operate;

/**
 * Holds one cached value with the time it was loaded and how long it stays fresh.
 */
public abstract class BaseCachedLoader<T> {
    protected T value;
    /** When value was loaded, in ms since the epoch; 0 until the first load. */
    protected long loadTime;
    /** How long a loaded value stays fresh, in ms. */
    protected final long expiration;

    public BaseCachedLoader(long expiration) {
        this.expiration = expiration;
    }

    /**
     * Expired when nothing was ever loaded, or when expiration ms or more have passed since the
     * load.
     */
    public boolean isExpired() {
        // Example: with expiration 60000 and a load at t=1000, the value counts as expired from
        // t=61000 on.
        return loadTime == 0 || System.currentTimeMillis() - loadTime >= expiration;
    }
}
