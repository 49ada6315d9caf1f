// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt): the sign-in answer.
package cn.m4399.operate;

public interface QuickAuthListener {
    /**
     * @param errorCode 0 with a result; 102 when the auth page was closed; otherwise the failure
     */
    void onAuth(long errorCode, String msg, QuickAuthResult result);
}
