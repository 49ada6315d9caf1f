package cn.m4399.operate;

/**
 * Hears the pay page's channel choice.
 */
public interface ChannelActionHandler {
    /**
     * @param channelId the channel the user picked
     * @param expanded  whether the channel list is expanded at that time
     */
    void onChannelSelected(String channelId, boolean expanded);
}
