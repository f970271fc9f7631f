/*
 * Alarm handler that runs the background update check only while MainActivity is absent or
 * finishing. With a network it starts OTAService; without one it calls MyTool.delAllDecRomFile
 * instead.
 */
package com.sun.ota.scheduler;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.MyTool;
import com.sun.beizikeji.ota.MainActivity;
import com.sun.beizikeji.ota.R;

@SuppressLint("NewApi")
public class OnAlarmReceiver extends BroadcastReceiver {
	public OnAlarmReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if(MainActivity.instance==null||MainActivity.instance.isFinishing()){
				if(OkHttpUtil.checkNetworkState(context)){					
					Intent backgroudIntent=new Intent(context,OTAService.class);
					// On API 26+ a background start must use startForegroundService, which
					// OTAService answers with startForeground in onCreate.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						context.startForegroundService(backgroudIntent);
					}else{
						WakefulIntentService.sendWakefulWork(context,backgroudIntent);
					}
				}else{
					MyTool.delAllDecRomFile(context);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			try{
				// Background start restrictions surface as an exception whose message contains
				// this text; a null message throws here and is caught by the inner catch.
				if(e.getMessage().contains("Not allowed to start service")){
					Toast.makeText(context,R.string.not_start_service, Toast.LENGTH_LONG).show();
				}
			}catch(Exception e1){e1.printStackTrace();}
		}
	}
}
