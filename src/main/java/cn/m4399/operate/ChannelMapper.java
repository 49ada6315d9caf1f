/*
 * Maps a channel id to the name the status query uses; only one id is renamed.
 */
package cn.m4399.operate;

/**
 * The name the status query knows a channel by.
 */
public class ChannelMapper {

    /**
     * The Alipay channel maps to "alipay"; any other id is its own name.
     */
    public static String map(String channelId) {
        return PayHandlerBase.ALIPAY.equals(channelId) ? "alipay" : channelId;
    }
}
