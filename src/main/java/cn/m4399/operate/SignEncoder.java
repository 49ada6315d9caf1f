/*
 * A single static call that URL-encodes a sign as UTF-8.
 */
package cn.m4399.operate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes an order's sign for the order string a billing client reads.
 */
public class SignEncoder {

    /**
     * The sign URL-encoded in UTF-8.
     */
    public static String encode(String sign) {
        try {
            // UTF-8 is always supported, so the catch only satisfies the checked exception.
            // Example: "a+b/c=" becomes "a%2Bb%2Fc%3D", and a space becomes "+".
            return URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
