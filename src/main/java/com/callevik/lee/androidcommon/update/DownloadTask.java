/*
 * Downloads a file by URL on a background thread into a download folder on external storage,
 * reporting through a Handler. DOWNLOADING messages carry the percent, DOWNLOAD_COMPLETED carries
 * the File and DOWNLOAD_FAILED carries nothing. A volatile cancel flag is checked before each
 * buffer is written; on cancel the partial file is deleted and no message is sent.
 */
package com.callevik.lee.androidcommon.update;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadTask extends AsyncTask<String, Integer, Void> {
    private static final String TAG = DownloadTask.class.getSimpleName();
    /**
     * These are the Message.what values sent to the handler; UpdateService's handler switches on
     * them.
     */
    public static final int DOWNLOADING = 0;
    public static final int DOWNLOAD_COMPLETED = 1;
    public static final int DOWNLOAD_FAILED = 2;

    private Handler mDownloadHandler;
    /**
     * Another thread writes this through setCancelDownload while the download loop reads it, so
     * volatile keeps each check current.
     */
    private volatile boolean isCancelDownload;

    public DownloadTask(Handler downloadHandler) {
        this.mDownloadHandler = downloadHandler;
    }

    public boolean isCancelDownload() {
        return isCancelDownload;
    }

    public void setCancelDownload(boolean isCancelDownload) {
        this.isCancelDownload = isCancelDownload;
    }

    @Override
    protected Void doInBackground(String... params) {
        // With no arguments nothing is downloaded and no message is sent; otherwise the URL is at
        // index 0 and the directory name at index 1.
        if (params.length == 0) {
            return null;
        }
        String url = params[0];
        String dirName = params[1];
        downloadFile(url, dirName);
        return null;
    }

    private void downloadFile(String strUrl, String dirName) {
        File tempFile = null;
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        // 通过URL地址判断文件名
        String fileName = getFileName(strUrl);
        try {
            // 创建下载文件夹
            File tempDir = createDownloadDir(dirName + "/download");
            tempFile = new File(tempDir, fileName);
            // A leftover file of the same name is removed first.
            if (tempFile.exists()) {
                tempFile.delete();
            }

            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            // 获取下载文件的大小
            int contentLength = conn.getContentLength();
            bis = new BufferedInputStream(conn.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(tempFile));

            // 计算下载进度
            byte[] buffer = new byte[8192];
            int len = 0;
            int count = 0;
            int downloadPercent = 0;
            while ((len = bis.read(buffer)) != -1) {
                if (!isCancelDownload) {
                    bos.write(buffer, 0, len);
                    count += len;
                    // Multiplying in long keeps count * 100 from overflowing int once count passes
                    // about 21 MB; e.g. 512000 of 2048000 bytes gives 25.
                    int percent = (int) (count * 100L / contentLength);
                    // Progress is sent only after a rise of 5 points or more since the last
                    // report: with 10 last sent, 14 sends nothing and 15 sends 15.
                    if ((percent - downloadPercent) >= 5) {
                        downloadPercent = percent;
                        // 获取下载完成百分比
                        Message msg = mDownloadHandler.obtainMessage(DOWNLOADING, percent);
                        mDownloadHandler.sendMessage(msg);
                    }
                } else {
                    break;
                }
            }

            // Buffered bytes are written out before completion is reported, so the file handed on
            // is whole.
            bos.flush();

            if (!isCancelDownload) {
                Message msg = mDownloadHandler.obtainMessage(DOWNLOAD_COMPLETED, tempFile);
                mDownloadHandler.sendMessage(msg);
            } else {
                // A cancelled download leaves no partial file and sends no message to the handler.
                deleteFile(tempFile);
            }

        } catch (MalformedURLException e) {
            // Both failure paths drop the partial file and send DOWNLOAD_FAILED with no object.
            Log.e(TAG, "url地址错误：" + e.getMessage());
            deleteFile(tempFile);
            Message msg = mDownloadHandler.obtainMessage(DOWNLOAD_FAILED);
            mDownloadHandler.sendMessage(msg);

        } catch (IOException e) {
            Log.e(TAG, "下载文件异常：" + e.getMessage());
            deleteFile(tempFile);
            Message msg = mDownloadHandler.obtainMessage(DOWNLOAD_FAILED);
            mDownloadHandler.sendMessage(msg);

        } finally {
            // 关闭所有IO流、HttpURLConnection
            try {
                if (bis != null) {
                    bis.close();
                    bis = null;
                }
                if (bos != null) {
                    bos.close();
                    bos = null;
                }
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }

            } catch (IOException e) {
                Log.e(TAG, "关闭流异常：" + e.getMessage());
                deleteFile(tempFile);
            }
        }

    }

    /**
     * 返回URL地址中的文件名字
     */
    public String getFileName(String url) {

        // Takes everything after the last slash: a URL ending in /files/app.apk gives app.apk, and
        // a string with no slash comes back whole because the index becomes 0.
        int startIndex = url.lastIndexOf("/") + 1;
        return url.substring(startIndex);
    }

    /**
     * 创建下载目录
     */
    private File createDownloadDir(String dirName) {

        File updateDir = new File(Environment.getExternalStorageDirectory(), dirName);

        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }

        return updateDir;
    }

    private boolean deleteFile(File file) {
        boolean flag = false;
        // Returns true when the file existed and a delete was tried.
        if (file != null && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

}
