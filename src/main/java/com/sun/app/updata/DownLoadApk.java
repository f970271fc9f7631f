/*
 * Queues an APK download with the system DownloadManager into the app's save path. The request
 * carries the referer header and a notification that stays after completion. The download id is
 * then stored in preferences.
 */
package com.sun.app.updata;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.lanlera.liulei.util.FileDataCommon;
import com.lanlera.liulei.util.Sd;
import com.sun.util.PreferencesUtils;

import java.io.File;

/**
 * 用系统 DownloadManager 下载新版 APK，完成后由 ApkInstallReceiver 安装
 */
public class DownLoadApk {

	public static void download(Context context, String url, String title, String fileName) {
		File apk = new File(FileDataCommon.getInstance(context).getSavePath(Sd.APP_SAVE_PATH, true) + fileName);
		// Creates the parent folders and removes any earlier file of the same name before the
		// download is queued to this exact file URI.
		apk.getParentFile().mkdirs();
		if (apk.exists()) {
			apk.delete();
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(title);
		request.setDescription(fileName);
		request.setMimeType("application/vnd.android.package-archive");
		request.addRequestHeader(Sd.OTA_REQUEST_NET_REFERER_NAME, Sd.OTA_REQUEST_NET_REFERER);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationUri(Uri.fromFile(apk));
		// enqueue returns the id stored below; each call overwrites the stored value, so only the
		// latest id is kept.
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// ApkInstallReceiver 按此 id 识别下载完成的安装包
		PreferencesUtils.putLong(context, "download_apk_id", manager.enqueue(request));
	}
}
