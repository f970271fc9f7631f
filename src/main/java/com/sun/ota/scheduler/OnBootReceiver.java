/*
 * After boot, reschedules the periodic update alarms from the configured interval, where zero or
 * less disables them, and then calls MyTool.delAllDecRomFile whatever the interval.
 */
package com.sun.ota.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlera.liulei.util.MyTool;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.utils.OTAUtils;

public class OnBootReceiver extends BroadcastReceiver {
	public OnBootReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			long interval=AppConfig.getUpdateIntervalTime(context);
			if(interval>0){
				OTAUtils.logInfo("SunOTA OnBootReceiver: "+interval+" ms.");
				MyTool.addAlarms(context,interval);
			}else{
				OTAUtils.logInfo("SunOTA OnBootReceiver is disabled.");
			}
			//启动时删除已经解密的rom文件
			try{
				MyTool.delAllDecRomFile(context);
			}catch(Exception e){e.printStackTrace();}
		} catch (Exception e) {
		}
	}
}
