package cn.m4399.operate;

/**
 * Activity lifecycle callbacks that do nothing; subclasses override what they watch.
 */
public abstract class ActivityCallbacks extends ActivityLifecycleAdapter {
}
