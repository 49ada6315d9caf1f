/* Stand-in for the SDK's native library libm4399OperateSDKNative.so: OperateInitializer only
 * loads it, so it holds no code. */
