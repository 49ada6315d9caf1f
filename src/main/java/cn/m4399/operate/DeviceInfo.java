package cn.m4399.operate;

import android.os.Build;

public class DeviceInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
}
