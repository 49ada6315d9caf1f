// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt): the app's settings.
package cn.m4399.operate;

public class QuickLoginConfig {
    String appId;

    public QuickLoginConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }
}
