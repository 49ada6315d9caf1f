/*
 * QueryRequest subclass whose identify step adds the key and channel params to the request
 * QueryRequest builds. The handler is passed up to QueryRequest.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpClient2;

/**
 * Queries an order by the key its channel knows it by, with the channel's query name.
 */
public class ChannelQuery extends QueryRequest {
    private final String key;
    private final String channel;

    public ChannelQuery(String key, String channel, ResultCallback<Void> handler) {
        super(handler);
        this.key = key;
        this.channel = channel;
    }

    @Override
    HttpClient2.Request identify(HttpClient2.Request request) {
        return request.param("key", key).param("channel", channel);
    }
}
