package com.callevik.lee.androidcommon.http.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.callevik.lee.androidcommon.http.ExtensionRetryPolicy;

import java.util.Map;

/**
 * 增强请求
 */
public abstract class RequestExtension<T> extends Request<T> {
    private ExtensionRetryPolicy mRetryPolicy;

    private Map<String, String> mHeaders;
    private Map<String, String> mParams;

    public RequestExtension(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        this.mRetryPolicy = new ExtensionRetryPolicy();
        setRetryPolicy(mRetryPolicy);
    }

    /**
     * Returns a list of extra HTTP headers to go along with
     * this request. Can throw {@link AuthFailureError} as authentication
     * may be required to provide these values.
     *
     * @throws AuthFailureError In the event of auth failure
     */
    @Override
    final public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    /**
     * Sets the extra HTTP headers to go along with this request.
     */
    public RequestExtension<T> setHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
        return this;
    }


    /**
     * Returns a Map of parameters to be used for a POST or PUT request.  Can throw
     * {@link AuthFailureError} as authentication may be required to provide these values.
     * <p/>
     * <p>Note that you can directly override {@link #getBody()} for custom data.</p>
     *
     * @throws AuthFailureError in the event of auth failure
     */
    @Override
    final protected Map<String, String> getParams() throws AuthFailureError {
        return mParams != null ? mParams : super.getParams();
    }

    /**
     * Sets the Map of parameters to be used for a POST or PUT request.
     */
    public RequestExtension<T> setParams(Map<String, String> params) {
        this.mParams = params;
        return this;
    }

    /**
     * 获取当前连接超时时间
     */
    final public int getTimeout() {
        return mRetryPolicy.getCurrentTimeout();
    }

    /**
     * 设置连接超时时间
     *
     * @param timeout 默认为30s
     */
    final public RequestExtension<T> setTimeout(int timeout) {
        mRetryPolicy.setCurrentTimeout(timeout);
        return this;
    }

    /**
     * 获取当前重试次数
     */
    final public int getCurrentRetryCount() {
        return mRetryPolicy.getCurrentRetryCount();
    }

    /**
     * 设置最大重试次数
     *
     * @param maxNumRetries 重试次数，默认0次。注意：假如设置了n次重试，那么该任务执行可能有n+1次。
     *                      这包括第一次任务执行（有可能成功）。
     */
    final public RequestExtension<T> setMaxNumRetries(int maxNumRetries) {
        mRetryPolicy.setMaxNumRetries(maxNumRetries);
        return this;
    }
}
