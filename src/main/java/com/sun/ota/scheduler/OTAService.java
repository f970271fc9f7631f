/*
 * Wakeful background service that starts the system update check. On API 26+, onCreate promotes it
 * to a foreground service. Each delivered intent launches the shared CheckUpdateTaskForTask on the
 * AsyncTask thread pool with the application context.
 */
package com.sun.ota.scheduler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.sun.beizikeji.ota.R;
import com.sun.ota.tasks.CheckUpdateTaskForTask;

public class OTAService extends WakefulIntentService {
	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26+ the service is started with startForegroundService, so it must call
			// startForeground promptly or the system stops it; from 8.1 its notification needs a
			// channel.
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel("ota_check", getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
			// The channel id must match the one created on the line above, or the notification has
			// no valid channel.
			startForeground(147119, new Notification.Builder(this, "ota_check").setSmallIcon(R.mipmap.ic_launcher).build());
		}
	}
	public OTAService(){
		super("OTAService");
	}
	@Override
	protected void doWakefulWork(Intent intent) {
		try{
			CheckUpdateTaskForTask otaChecker =CheckUpdateTaskForTask.getInstance();
			// Skips starting while the shared task is running, so overlapping alarms do not launch
			// a second check; any exception from getting or starting it is only printed.
			if(!otaChecker.getStatus().equals(AsyncTask.Status.RUNNING)){
				otaChecker.executeOnExecutor(CheckUpdateTaskForTask.THREAD_POOL_EXECUTOR,getApplicationContext());
			}
		}catch(Exception e){e.printStackTrace();}
	}
}
