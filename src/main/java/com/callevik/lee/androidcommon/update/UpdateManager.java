/*
 * Entry point for updates: checkVersion validates its inputs and starts a CheckVersionTask with
 * the listener, while startUpdate passes a download URL to UpdateService as the "url" extra.
 */
package com.callevik.lee.androidcommon.update;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.URLUtil;

import com.callevik.lee.androidcommon.utils.Utils;

public class UpdateManager {
	private static final String TAG = UpdateManager.class.getSimpleName();

	private OnUpdateListener mOnUpdateListener;
	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	public UpdateManager(Context context, OnUpdateListener onUpdateListener) {
		this.context = context;
		this.mOnUpdateListener = onUpdateListener;
	}

	public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
		this.mOnUpdateListener = onUpdateListener;
	}

	public void checkVersion(String url) {

		// A listener is required here, unlike in startUpdate, where it is optional.
		if (mOnUpdateListener == null) {
			throw new IllegalArgumentException("The argument listener can't be null");
		}

		// Checks run in the order URL, SD card, network; the first to fail reports code 1, 3 or 4
		// through onError on the calling thread and returns.
		if (!URLUtil.isNetworkUrl(url)) {

			mOnUpdateListener.onError(new UpdateError(1));
			Log.d(TAG, "url地址错误！");
			return;
		}

		if (!Utils.isSDCardExist()) {
			mOnUpdateListener.onError(new UpdateError(3));
			Log.d(TAG, "无SDCard！");
			return;
		}

		if (!Utils.isNetworkAvailable(context)) {
			mOnUpdateListener.onError(new UpdateError(4));
			Log.d(TAG, "无网络连接");
			return;
		}
		
		new CheckVersionTask(mOnUpdateListener).execute(url);


	}

	public void startUpdate(String url) {
		if (!URLUtil.isNetworkUrl(url)) {
			if (mOnUpdateListener != null) {
				mOnUpdateListener.onError(new UpdateError(1));
			}
			Log.d(TAG, "url为空");
			return;
		}
		
		// 开启下载服务
		Intent intent = new Intent(context, UpdateService.class);
		// UpdateService reads the URL back under this same key.
		intent.putExtra("url", url);
		context.startService(intent);
	}
}
