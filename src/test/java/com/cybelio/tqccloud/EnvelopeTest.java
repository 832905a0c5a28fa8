/*
 * Tests the network layer directly, without any screens. The encrypted request body must decrypt
 * on the test server to the same JSON. Failing calls must reach callBackError with the code and
 * message checked here. errorOf posts through connectByPostAsyncTQC and blocks in waitFor until
 * either callback has filled its one-slot array.
 */
package com.cybelio.tqccloud;

import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.utils.CommonUtils;
import com.cybelio.tqccloud.utils.NetOkhttpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The transport: the request envelope, and server codes other than 200/666 reaching callBackError. */
public class EnvelopeTest extends AppTest {
    @Test
    public void encryptedEnvelopeDecryptsOnServerToSameJson() throws Exception {
        JsonObject params = CommonUtils.getJsonObject(Collections.singletonMap("token", "abc123"),
                Collections.singletonMap("userPhone", PHONE));
        String data = NetOkhttpUtils.encryptString(params);
        // The round trip is compared as parsed JSON, so key order and spacing don't matter.
        assertEquals(params, JsonParser.parseString(server.decryptEnvelope(data)));
    }

    /** Posts body to api/name and returns the error message the callback got. */
    private static String errorOf(String name, JsonObject body) throws Exception {
        // The array is a final slot the callback can write to; a success fills it too, so a wrong
        // outcome fails the comparison instead of hanging.
        final String[] error = new String[1];
        NetOkhttpUtils.connectByPostAsyncTQC(server.base() + "api/" + name, NetOkhttpUtils.NETGETSTRING, body, new ApiCallback() {
            @Override
            public void callBackSuccess(int code, Object result) {
                error[0] = "success: " + result;
            }

            @Override
            public void callBackError(int code, String message) {
                error[0] = code + " " + message;
            }
        });
        waitFor(() -> error[0] != null);
        return error[0];
    }

    @Test
    public void serverErrorMessageAndUnknownApiReachCallBackError() throws Exception {
        JsonObject login = CommonUtils.getJsonObject(Collections.singletonMap("address", CommonUtils.getImei()),
                Collections.singletonMap("userPhone", "13900000000"));
        // An unregistered phone yields code 2 with the server's message, and an unknown API name
        // yields code 2 with the notFound404 text.
        assertEquals("2 account not registered", errorOf("login", login));
        assertEquals("2 " + string(R.string.notFound404), errorOf("nope", login));
    }
}
