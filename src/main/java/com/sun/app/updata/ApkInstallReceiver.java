/*
 * Handles download-complete broadcasts and launches the system package installer when the finished
 * download's id equals the id saved in preferences under download_apk_id. The file is found by
 * asking DownloadManager for that download's Uri and resolving it to a path with getRealFilePath.
 * Failures show toasts, and exceptions in onReceive are also written to the exception log.
 */
package com.sun.app.updata;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lanlera.liulei.util.MyTool;
import com.sun.beizikeji.ota.R;
import com.sun.util.PreferencesUtils;

import java.io.File;

public class ApkInstallReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Other broadcasts are ignored, and the id check below skips every download except the
			// stored one.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				long cacheDownLoadId = PreferencesUtils.getLong(context, "download_apk_id");
				if (cacheDownLoadId == downloadApkId) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					File downloadApk = queryDownloadedApk(context);
					if (downloadApk == null) {
						Toast.makeText(context, "系统更新下载失败", Toast.LENGTH_SHORT).show();
					} else {
						if (downloadApk.exists()) { // 判断文件路径是否存在
							// A receiver's context is not an activity, so startActivity needs a
							// new task.
							install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
								install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								Uri apkUri = FileProvider.getUriForFile(context, "com.sun.beizikeji.ota.fileprovider", downloadApk);
								install.setDataAndType(apkUri, "application/vnd.android.package-archive");
							} else {
								Uri apkUri = Uri.fromFile(downloadApk);
								install.setDataAndType(apkUri, "application/vnd.android.package-archive");
							}
							context.startActivity(install); // 打开安装程序界面
						} else {
							Toast.makeText(context, "安装包文件可能已经被清理", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.program_exception_e2, Toast.LENGTH_SHORT).show();
			MyTool.saveExceptionLog(context, "ApkInstallReceiver-ApkInstallReceiver", e);
		}

	}

	/**
	 * No scheme or the file scheme returns the Uri path directly; the content scheme reads the
	 * _data column of the first row; any other scheme, an empty cursor or a missing column gives
	 * null.
	 */
	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri) {
			return null;
		}
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	public static File queryDownloadedApk(Context context) {
		File targetApkFile = null;
		try {
			DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			long downLoadId = PreferencesUtils.getLong(context, "download_apk_id");
			// With an id of -1, or when any step throws, null is returned, which onReceive reports
			// as a failed download.
			if (downLoadId != -1) {
				Uri uri = downloader.getUriForDownloadedFile(downLoadId);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					targetApkFile = new File(ApkInstallReceiver.getRealFilePath(context, uri));
				} else {
					targetApkFile = new File(ApkInstallReceiver.getRealFilePath(context, uri));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return targetApkFile;
	}

}
