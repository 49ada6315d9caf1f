/*
 * Process-wide singleton, created eagerly, that owns a single OneKeyResult; every caller of fetch
 * gets that same object, so what one part loads the others see.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.OneKeyResult;

/**
 * Holds the one-key login data for the process: fetch() gives the same OneKeyResult each time,
 * which keeps what its last successful request loaded.
 */
public class OneKeyLogin {
    private static final OneKeyLogin INSTANCE = new OneKeyLogin();

    private final OneKeyResult result = new OneKeyResult();

    public static OneKeyLogin getInstance() {
        return INSTANCE;
    }

    public OneKeyResult fetch() {
        return result;
    }
}
