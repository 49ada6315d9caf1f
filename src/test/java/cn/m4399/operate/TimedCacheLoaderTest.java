/*
 * Checks TimedCacheLoader's expiry rules with a one-hour lifetime. CountingLoader counts doLoad
 * calls and answers at once: it returns next with 200, or 500 when next is null. Answer keeps the
 * last callback's code, message and value. Tests age the cache by subtracting HOUR from loadTime
 * instead of waiting.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.support.ChainedMap;

import org.junit.Test;

public class TimedCacheLoaderTest {
    /**
     * One hour in milliseconds: 3600 * 1000 = 3,600,000.
     */
    private static final long HOUR = 3600 * 1000L;

    /** Answers each doLoad with the next queued value; null stands for a failed load. */
    static class CountingLoader extends TimedCacheLoader<String> {
        int loads;
        String next;

        CountingLoader() {
            super(HOUR);
        }

        @Override
        protected void doLoad(ChainedMap<String, Object> params, LoadCallback<String> callback) {
            loads++;
            // The callback runs inside doLoad, so load returns with the Answer already filled.
            if (next != null) {
                callback.onFinished(200, "loaded", next);
            } else {
                callback.onFinished(500, "server down", null);
            }
        }
    }

    static class Answer implements LoadCallback<String> {
        int code;
        String msg;
        String value;

        @Override
        public void onFinished(int statusCode, String msg, String r) {
            this.code = statusCode;
            this.msg = msg;
            this.value = r;
        }
    }

    private static Answer load(CountingLoader loader) {
        Answer answer = new Answer();
        loader.load(answer);
        return answer;
    }

    @Test
    public void freshCacheAnswersOkWithoutLoading() {
        CountingLoader loader = new CountingLoader();
        loader.next = "v1";
        // The first load calls doLoad and passes on its 200 and "loaded".
        Answer first = load(loader);
        assertEquals(200, first.code);
        assertEquals("loaded", first.msg);
        assertEquals("v1", first.value);

        loader.next = "v2";
        // The cache is still fresh, so doLoad is skipped: the answer is 200 "ok" with the cached
        // v1, although next is now v2.
        Answer second = load(loader);
        assertEquals(1, loader.loads);
        assertEquals(200, second.code);
        assertEquals("ok", second.msg);
        assertEquals("v1", second.value);
    }

    @Test
    public void expiredCacheLoadsAgain() {
        CountingLoader loader = new CountingLoader();
        loader.next = "v1";
        load(loader);
        // Moving loadTime back one full lifetime makes the cached value count as expired.
        loader.loadTime -= HOUR;
        loader.next = "v2";
        Answer answer = load(loader);
        assertEquals(2, loader.loads);
        assertEquals("v2", answer.value);
    }

    @Test
    public void failedLoadKeepsOldValueAndNextCallLoadsAgain() {
        CountingLoader loader = new CountingLoader();
        loader.next = "v1";
        load(loader);
        loader.loadTime -= HOUR;
        loader.next = null;
        // A failed reload passes on its 500 and message but still hands over the old v1.
        Answer failed = load(loader);
        assertEquals(500, failed.code);
        assertEquals("server down", failed.msg);
        assertEquals("v1", failed.value);

        loader.next = "v2";
        // The failure left the cache expired, so this call loads again, the third doLoad in all.
        Answer again = load(loader);
        assertEquals(3, loader.loads);
        assertEquals("v2", again.value);
        assertEquals(200, again.code);
    }
}
