/*
 * Downloads an update package while showing progress in a notification. Each start command reads
 * the "url" extra, posts a notification built from the "update" layout, and runs a DownloadTask
 * whose messages come back through DownloadHandler on the main thread to edit that same
 * notification. On completion the notification is cancelled, the file is offered to the package
 * installer and the service stops; on failure the notification shows a failure note and the
 * service stops. Layout, view and string ids are found by name through ResourceUtil, so the host
 * app supplies update, tvFilename, tvProcess, pbDownload and app_name.
 */
package com.callevik.lee.androidcommon.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.callevik.lee.androidcommon.utils.ResourceUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpdateService extends Service {

	private static final String TAG = UpdateService.class.getSimpleName();
	/**
	 * All downloads share one id, so a new download replaces the notification already shown.
	 */
	private static final int NOTIFICATION_ID = 0;

	private NotificationManager updateNotificationManager;
	private Notification updateNotification;

	private DownloadHandler mDownloadHandler;

	private int tvProgressResId;
	private int pbDownloadResId;

	@Override
	public void onCreate() {
		updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		mDownloadHandler = new DownloadHandler(this);

		// These view ids are looked up by name once, so the handler can update the progress text
		// and bar.
		tvProgressResId = ResourceUtil.getId(this, "tvProcess");
		pbDownloadResId = ResourceUtil.getId(this, "pbDownload");

		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a restart, stops this start id without re-delivery.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		handleCommand(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	private void handleCommand(Intent intent) {
		// 异步下载文件
		DownloadTask downloadTask = new DownloadTask(mDownloadHandler);

		String url = intent.getStringExtra("url");
		String fileName = downloadTask.getFileName(url);

		// The app's name doubles as the download directory name, so files go under
		// appName/download in external storage.
		int appNameResId = ResourceUtil.getStringId(this, "app_name");
		String appName = getString(appNameResId);
		Log.d(TAG, appName);
		// 修改图标、提示信息
		updateNotification.icon = android.R.drawable.stat_sys_download;
		updateNotification.tickerText = "正在下载" + fileName;
		updateNotification.when = System.currentTimeMillis();
		updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		updateNotification.defaults = Notification.DEFAULT_SOUND;

		// 设置通知栏布局
		int autoUpdateResId = ResourceUtil.getLayoutId(this, "update");
		RemoteViews views = new RemoteViews(getPackageName(), autoUpdateResId);
		int tvFileNameResId = ResourceUtil.getId(this, "tvFilename");
		views.setTextViewText(tvFileNameResId, fileName);
		updateNotification.contentView = views;
		// 该Intent为更新完成后，点击通知栏的响应事件，这里只需什么都不干
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		updateNotification.contentIntent = contentIntent;

		// 将下载任务交给通知,发出通知，开始下载
		updateNotificationManager.notify(NOTIFICATION_ID, updateNotification);

		// 开始下载文件
		downloadTask.execute(url, appName);
	}

	/**
	 * 安装新版本apk
	 * 
	 * @param file
	 *            新版本的文件
	 */
	private void installApk(File file) {

		if (file.exists()) {
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			// A service has no activity task of its own, so starting the installer activity needs
			// FLAG_ACTIVITY_NEW_TASK.
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(file);
			String type = "application/vnd.android.package-archive";
			installIntent.setDataAndType(uri, type);

			startActivity(installIntent);
		}

	}

	/**
	 * The handler is static and holds the service weakly, so pending messages do not keep the
	 * service alive.
	 */
	private static final class DownloadHandler extends Handler {
		private WeakReference<UpdateService> mUpdateService;

		public DownloadHandler(UpdateService updateService) {
			this.mUpdateService = new WeakReference<UpdateService>(updateService);
		}

		@Override
		public void handleMessage(Message msg) {
			UpdateService updateService = mUpdateService.get();
			NotificationManager updateNotificationManager = updateService.updateNotificationManager;
			Notification updateNotification = updateService.updateNotification;

			RemoteViews views = updateNotification.contentView;

			switch (msg.what) {
			case DownloadTask.DOWNLOADING:
				int percent = (Integer) msg.obj;
				views.setTextViewText(updateService.tvProgressResId, "已下载" + percent + "%");
				views.setProgressBar(updateService.pbDownloadResId, 100, percent, false);
				updateNotification.defaults = 100;
				// 将下载任务交给通知,用于更新下载进度
				updateNotificationManager.notify(NOTIFICATION_ID, updateNotification);
				break;

			case DownloadTask.DOWNLOAD_COMPLETED:
				// The progress notification goes away before the installer opens.
				updateNotificationManager.cancel(NOTIFICATION_ID);
				File tempFile = (File) msg.obj;
				updateService.installApk(tempFile);
				// 立即停止服务
				updateService.stopSelf();
				break;
			case DownloadTask.DOWNLOAD_FAILED:
				views.setTextViewText(updateService.tvProgressResId, "下载失败");
				updateNotificationManager.notify(NOTIFICATION_ID, updateNotification);
				// 立即停止服务
				updateService.stopSelf();
				break;

			default:
				break;
			}
		}
	}

}
