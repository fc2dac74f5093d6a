/*
 * Turns a Volley error into one of five tip strings: a timeout is checked first, then server and
 * auth failures by HTTP status, then connection failures, and tipNetworkError covers anything
 * else. The tip fields start as null and are returned as they stand, so they need assigning before
 * getMessage is used.
 */
package com.callevik.lee.androidcommon.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

class ErrorHelper {
    public static String tipNoConnector;
    public static String tipTimeout;
    public static String tipConnectServerException;
    public static String tipNoHostAddress;
    public static String tipNetworkError;

    public static String getMessage(Object error) {
        if (error instanceof TimeoutError) {
            return tipTimeout;
        } else if (isServerProblem(error)) {
            return handleServerError(error);
        } else if (isNetworkProblem(error)) {
            return tipNoConnector;
        }
        return tipNetworkError;
    }

    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * This is only reached after isServerProblem matched, so the cast holds. Status 401, 404 or
     * 422 gives tipNoHostAddress, any other status such as 500 gives tipConnectServerException,
     * and a missing response gives tipNetworkError.
     */
    private static String handleServerError(Object err) {
        VolleyError error = (VolleyError) err;
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            switch (response.statusCode) {
                case 404:
                case 422:
                case 401:
                    return tipNoHostAddress;
                default:
                    return tipConnectServerException;
            }
        }
        return tipNetworkError;
    }
}
