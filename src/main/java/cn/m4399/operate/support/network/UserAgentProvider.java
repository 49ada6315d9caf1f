/*
 * Builds the User-Agent string anew on each call from the system property and the options' parts.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.Sdk;

/**
 * The User-Agent of the SDK's requests: the system's http agent followed by each part added
 * through Sdk.Options.addNetworkInterceptor, separated by spaces.
 */
public class UserAgentProvider {

    public static String getUserAgent() {
        StringBuilder agent = new StringBuilder();
        String system = System.getProperty("http.agent");
        if (!TextUtils.isEmpty(system)) {
            agent.append(system);
        }
        for (UserAgentHeader header : Sdk.getOptions().networkInterceptors) {
            if (TextUtils.isEmpty(header.getUserAgent())) {
                continue;
            }
            // A space goes only between non-empty parts: system "S" with parts "A", "" and "B"
            // gives "S A B", and without S it gives "A B".
            if (agent.length() > 0) {
                agent.append(' ');
            }
            agent.append(header.getUserAgent());
        }
        return agent.toString();
    }
}
