// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt): a signed-in account.
package cn.m4399.operate;

public class QuickAuthResult {
    private final String account;
    private final String refreshToken;

    QuickAuthResult(String account, String refreshToken) {
        this.account = account;
        this.refreshToken = refreshToken;
    }

    public String getAccount() {
        return account;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
