// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt): one account bound to
// the phone number; login() signs it in.
package cn.m4399.operate;

public class AccountEntry {
    private final String name;
    private final String avatarUrl;
    private final QuickAuthResult result;
    private final QuickAuthListener listener;

    AccountEntry(String name, String avatarUrl, QuickAuthResult result, QuickAuthListener listener) {
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.result = result;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void login() {
        listener.onAuth(0, "", result);
    }
}
