/*
 * Checks how ErrorHelper.getMessage maps each Volley error type to one of its static tip strings.
 * Each tip is set to a distinct value so that every mapping can be told apart. The tips are shared
 * static fields, so these values stay set for later tests in the same process.
 */
package com.callevik.lee.androidcommon.http;

import static org.junit.Assert.assertEquals;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import org.junit.Test;

import java.util.Collections;

public class ErrorHelperTest {

    /**
     * A bare response with only a status code, an empty body and no headers, which is enough for
     * an error to carry that code.
     */
    private static NetworkResponse status(int code) {
        return new NetworkResponse(code, new byte[0], Collections.<String, String>emptyMap(), false);
    }

    @Test
    public void eachErrorGetsItsTip() {
        ErrorHelper.tipTimeout = "timeout";
        ErrorHelper.tipNoHostAddress = "no host";
        ErrorHelper.tipConnectServerException = "server";
        ErrorHelper.tipNoConnector = "no connection";
        ErrorHelper.tipNetworkError = "network";

        assertEquals("timeout", ErrorHelper.getMessage(new TimeoutError()));
        // As asserted, 404 and 401 give the no-host tip and 500 gives the server tip. A
        // ServerError without a response falls back to the general network tip, as a ParseError
        // does.
        assertEquals("no host", ErrorHelper.getMessage(new ServerError(status(404))));
        assertEquals("no host", ErrorHelper.getMessage(new AuthFailureError(status(401))));
        assertEquals("server", ErrorHelper.getMessage(new ServerError(status(500))));
        assertEquals("network", ErrorHelper.getMessage(new ServerError()));
        assertEquals("no connection", ErrorHelper.getMessage(new NoConnectionError()));
        assertEquals("network", ErrorHelper.getMessage(new ParseError()));
    }
}
