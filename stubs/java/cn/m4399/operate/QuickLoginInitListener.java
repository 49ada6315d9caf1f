// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt): init and support answers.
package cn.m4399.operate;

public interface QuickLoginInitListener {
    /**
     * @param errorCode 0 on success
     */
    void onInit(long errorCode, String msg);
}
