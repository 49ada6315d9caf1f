/*
 * Checks BooleanResultResponse: success needs a code key with a non-null value in the JSON, and
 * parse reads the result flag, defaulting to false.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BooleanResultResponseTest {

    @Test
    public void successNeedsACodeKey() throws Exception {
        BooleanResultResponse response = new BooleanResultResponse();
        assertTrue(response.isSuccess(200, new JSONObject("{\"code\":200,\"result\":true}")));
        // The result flag alone does not make a success without a code key.
        assertFalse(response.isSuccess(200, new JSONObject("{\"result\":true}")));
        assertFalse(response.isSuccess(200, new JSONObject("{\"code\":null}")));
        // A null body is a failure, not an exception.
        assertFalse(response.isSuccess(200, null));
    }

    @Test
    public void parseReadsTheResultFlag() throws Exception {
        BooleanResultResponse response = new BooleanResultResponse();
        response.parse(new JSONObject("{\"result\":true}"));
        assertTrue(response.getResult());

        response.parse(new JSONObject("{\"result\":false}"));
        assertFalse(response.getResult());

        // When the result key is absent, the flag reads false.
        response.parse(new JSONObject("{}"));
        assertFalse(response.getResult());
    }
}
