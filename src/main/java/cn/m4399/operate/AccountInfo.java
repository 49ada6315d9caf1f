/*
 * Records the user a session update ends with, and whether that user is another account than the
 * one held before.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.UserModel;

/**
 * The outcome of a session update: the user now held, and whether it is another account than the
 * one held before.
 */
public class AccountInfo {
    public final UserModel user;
    public final boolean accountChanged;

    public AccountInfo(UserModel previous, UserModel user) {
        this.user = user;
        // Only the uid is compared. previous must not be null.
        this.accountChanged = !previous.uid.equals(user.uid);
    }
}
