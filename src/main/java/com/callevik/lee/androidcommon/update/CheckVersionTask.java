/*
 * Fetches a version-info text from a URL off the main thread and reports it to an
 * OnUpdateListener: onStart runs before the fetch, then onCompleted gets the response body or
 * onError gets an UpdateError. The background step returns either kind as Object, and the result
 * callback tells them apart by type.
 */
package com.callevik.lee.androidcommon.update;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

class CheckVersionTask extends AsyncTask<String, Void, Object> {

    private static final String TAG = CheckVersionTask.class.getSimpleName();
    private OnUpdateListener listener;

    public CheckVersionTask(OnUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected Object doInBackground(String... params) {
        // Only the first argument is read, as the URL.
        return getVersionInfo(params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {

        // Any result that is not an UpdateError is cast to the body string.
        if (result instanceof UpdateError) {
            listener.onError((UpdateError) result);
        } else {
            listener.onCompleted((String) result);
        }
    }


    /**
     * 获取最新版本信息
     *
     * @return 最新版本信息，失败时为UpdateError
     */
    private Object getVersionInfo(String url) {

        Object result = null;
        // 创建http客户端
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, true);

        // Connecting gives up after 3 seconds, and reading gives up after 5 seconds without data;
        // both timeouts surface as IOException below.
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        HttpClient client = new DefaultHttpClient(params);
        // 发送get请求
        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            // Only status 200 counts as success; any other status, such as 404, yields an
            // UpdateError carrying the status line text.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity, "UTF-8");

            } else {
                result = new UpdateError(5, response.getStatusLine().toString());
            }

        } catch (ClientProtocolException e) {
            Log.e(TAG, "网络协议异常：" + e.getMessage());
            // Aborting the request frees its connection before the error result is built.
            getRequest.abort();
            result = new UpdateError(5, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "网络IO异常：" + e.getMessage());
            getRequest.abort();
            result = new UpdateError(5, e.getMessage());

        } finally {
            if (client != null) {
                // Runs on every path, after the body has already been read into a string, so the
                // client's connections are released once per check.
                client.getConnectionManager().shutdown();
            }

        }

        return result;
    }


}
