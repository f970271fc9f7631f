/*
 * Checks the server for a newer version of this app and drives the resulting dialogs.
 * doInBackground checks connectivity, may show a wait dialog through WaitDialogHandler, posts the
 * installed version name and ODM info, and parses a successful reply into an AppEntity.
 * onPostExecute then shows a forced or optional update prompt, an up-to-date tip or a warning. The
 * result field carries the raw reply between the two phases. The task is a static singleton
 * released by onPostExecute and onCancelled.
 */
package com.sun.ota.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSON;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.FileDataCommon;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.MainActivity;
import com.sun.beizikeji.ota.R;
import com.sun.beizikeji.ota.entity.AppEntity;
import com.sun.ota.configs.OTAConfig;
import com.sun.ota.configs.OTAVersion;
import com.sun.ota.dialogs.WaitDialogHandler;
import com.sun.ota.utils.OTAUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CheckAppUpdateTask extends AsyncTask<Context, Void, AppEntity> implements DialogInterface.OnKeyListener{
	/**
	 * Reset to null after each run so the next getInstance builds a fresh task, since an AsyncTask
	 * instance can be executed only once.
	 */
	private static CheckAppUpdateTask mInstance = null;
	/**
	 * Created with the task, so it binds to the Looper of the thread that first calls getInstance;
	 * dialog messages sent from doInBackground are handled on that thread.
	 */
	protected final Handler mHandler = new WaitDialogHandler();
	private Context mContext;
	/**
	 * 1 while the forced-update prompt is up; onKey intercepts Back only in that state.
	 */
	private int isExit=0;
	private OTAConfig config = null;
	private com.sun.beizikeji.ota.entity.Result result = null;
	/**
	 * When true, no wait dialog, toast, warning or up-to-date tip is shown.
	 */
	private boolean mIsBackgroundThread;

	public static CheckAppUpdateTask getInstance(boolean isBackgroundThread) {
		// The flag applies only when a new task is created; while one exists, callers get it with
		// its original flag.
		if (mInstance == null) {
			mInstance = new CheckAppUpdateTask(isBackgroundThread);
		}
		return mInstance;
	}

	private CheckAppUpdateTask(boolean isBackgroundThread) {
		this.mIsBackgroundThread = isBackgroundThread;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SimpleDateFormat") @Override
	protected AppEntity doInBackground(Context... params) {
		AppEntity entity = null;
		mContext = params[0];
		// Returns before any dialog is shown, leaving result null, so onPostExecute takes the
		// request-failure branch.
		if (!isConnectivityAvailable(mContext)) {
			return entity;
		}
		// show wait dialog
		if(MainActivity.instance!=null&&MainActivity.instance.isFirstCheck!=0&&!MainActivity.instance.isFinishing()){
			// Skipped on the first check after MainActivity starts (isFirstCheck == 0) and while
			// it is finishing.
			showWaitDialog();
		}
		String thisAppVer = getVersion(mContext);
		// getVersion falls back to "1.0" only on an exception, so this catches a null versionName.
		if (thisAppVer == null) {
			return entity;
		}
		try {
			if (config == null) {
				config = OTAConfig.getInstance(mContext);
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("thisAppVer", thisAppVer);
			map.put("odm" , OTAConfig.getInstance(mContext).getOtaOdmInfo());
			if(MainActivity.instance!=null&&MainActivity.instance.isFirstCheck!=0){
				//非首次检测时延迟600ms，以便等待对话框生成
				Thread.sleep(600);
			}
			File oldTemp =new File(FileDataCommon.getInstance(mContext).getSavePath(Sd.APP_SAVE_PATH, true));
			MyTool.deleteAllFiles(oldTemp,mContext);//先清除掉以前的数据
			// Posts the form fields thisAppVer and odm; the reply code stored in result decides
			// the outcome in onPostExecute.
			result=OkHttpUtil.okHttpPostNewResult(config.getOtaHost() + "ota/get-latest-app-info.serv", map);
			if (result != null && Sd.HTTP_SUCCEED_STR.equals(result.getCode())) {
				// Only the success code yields an entity; the finally block still runs before this
				// return.
				return JSON.parseObject(result.getMsg().toString(), AppEntity.class);
			}
		} catch (Exception e) {
			MyTool.saveExceptionLog(mContext, "CheckAppUpdateTask-doInBackground", e);
			e.printStackTrace();
		}finally{
			// hide wait dialog
			hideWaitDialog();
		}
		return entity;
	}
	/**
	 * 显示Toast 如果是手动检测，显示toast，否则不显示。
	 */
	private void showToast(int messageId){
		if(!mIsBackgroundThread){//前台线程
			OTAUtils.toast(messageId, mContext);
		}
	}
	/**
	 * 检测系统下载管理器是否被停用
	 * @return true,可以下载false，不可以下载
	 */
	private boolean canDownloadState() {
		boolean canDownload=false;
		try{
			PackageManager pm = mContext.getPackageManager();
			int state = pm.getApplicationEnabledSetting("com.android.providers.downloads");
			switch (state) {
			case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				canDownload=true;
				break;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
				canDownload=false;
				break;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
				canDownload=false;
				break;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
				canDownload=false;
				break;
			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				// Only DEFAULT and ENABLED allow downloads; any other value, and any lookup
				// failure such as a missing package, leave false.
				canDownload=true;
			}
		}catch(Exception e){e.printStackTrace();canDownload=false;}
		return canDownload;
	}
	/**
	 * 新版本强制更新提示
	 * @param ver
	 * @param downlink
	 */
	public void needDownloadAppTip(String ver,final String downlink){
		// Marks the forced state so onKey treats Back as a double-press exit.
		isExit=1;
		SweetAlertDialog tipDialog = new SweetAlertDialog(mContext,
				SweetAlertDialog.CUSTOM_IMAGE_TYPE);
		tipDialog.setCustomImage(R.drawable.sun_ota_update);
		// Not cancelable, so the dialog closes only through Exit, which ends the process with
		// System.exit(0), or OK, which starts the download.
		tipDialog.setCancelable(false);
		tipDialog
				.setTitleText(mContext.getString(R.string.is_download_new_app))
				.setCancelText(mContext.getString(R.string.exit))
				.setConfirmText(mContext.getString(R.string.ok))
				.setContentText(ver)
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						System.exit(0);
					}
				})
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						startDownloadApk(downlink);
					}
				}).show();
		try{
			if(MainActivity.instance!=null){
				Message msg = new Message();
				// Message code 32 goes to MainActivity's handler; skipped when no MainActivity
				// exists.
				msg.what = 32;
				MainActivity.instance.handler.sendMessage(msg);
			}
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * 开始下载应用
	 * @param downloadLink 下载应用的连接
	 */
	public void startDownloadApk(String downloadLink){
		try{
			//检测系统下载管理器是否启用
			if(!canDownloadState()){
				// When the download provider is disabled, its app details page is opened instead
				// and nothing is queued.
				showDownloadSetting();
				return;
			}
			if(MainActivity.instance!=null){
				// The link is resolved through MyTool against the downloadApk endpoint, then
				// handed to MainActivity as message 36 with msg.obj holding it.
				downloadLink=MyTool.getReallyDownloadLink(mContext,downloadLink,"ota/downloadApk.serv");
				Message msg = new Message();
				msg.what = 36;
				msg.obj = downloadLink;
				MainActivity.instance.handler.sendMessage(msg);
				MyTool.showAltDialog(mContext, 3, mContext.getString(R.string.app_updataing_tip));
			}else{
				// Without MainActivity there is no handler to receive the link, so a busy warning
				// is shown instead.
				showWarnAltDialog(mContext.getString(R.string.app_have_busy));
			}
		}catch(Exception e){
			Toast.makeText(mContext, mContext.getString(R.string.download_error)+e.toString(), Toast.LENGTH_SHORT).show();
			MyTool.saveExceptionLog(mContext, "CheckAppUpdateTask-startDownloadApk",e);
		}
	}
	/**
	 * 新版本普通更新提示
	 * @param ver
	 */
	public void downloadAppTip(String ver,final String downlaodLink) {
		// Clears the forced state; this prompt stays cancelable and sets no cancel listener.
		isExit=0;
		SweetAlertDialog tipDialog = new SweetAlertDialog(mContext,
				SweetAlertDialog.CUSTOM_IMAGE_TYPE);
		tipDialog.setCustomImage(R.drawable.sun_ota_update);
		tipDialog
				.setTitleText(mContext.getString(R.string.is_download_new_app))
				.setCancelText(mContext.getString(R.string.cacal))
				.setConfirmText(mContext.getString(R.string.ok))
				.setContentText(ver)
				.showCancelButton(true)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						startDownloadApk(downlaodLink);
					}
				}).show();
	}

	private boolean intentAvailable(Intent intent) {
		PackageManager packageManager = mContext.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities( intent,
				PackageManager.MATCH_DEFAULT_ONLY );
		// An empty match list means no activity handles the intent, so showDownloadSetting skips
		// startActivity rather than throw ActivityNotFoundException.
		return list.size() > 0;
	}
	private void showDownloadSetting(){
		try{
			String packageName = "com.android.providers.downloads";
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:"+packageName));
			if (intentAvailable(intent)) {
				mContext.startActivity(intent);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * 弹出没有更新的提示
	 */
	protected void showIsNewTip(){
		try{
			if(MainActivity.instance!=null&&MainActivity.instance.isFirstCheck!=0){
				if(!mIsBackgroundThread){//前台线程
					String[] updataTipArr = mContext.getResources().getStringArray(R.array.app_update_tip_array);
					// Picks a random tip: for 3 entries nextInt(3) gives 0, 1 or 2; an empty array
					// makes nextInt throw, which the catch absorbs.
					MyTool.showAltDialog(mContext,3, 
							updataTipArr[Sd.rand.nextInt(updataTipArr.length)]);
				}
			}
		}catch(Exception e){e.printStackTrace();}
	}
	@Override
	protected void onPostExecute(AppEntity app) {
		super.onPostExecute(app);
		try{
			// A null result covers the early returns and any failure before the reply was stored.
			if (result != null) {
				if (Sd.HTTP_SUCCEED_STR.equals(result.getCode())&&app!=null) {
					//进行应用版本比较
					boolean updateAvailable = OTAVersion.compareVersionTwo(app.getNewVersion(), app.getOldVersion());
					Log.d("应用App新版本比较结果：","方法："+ updateAvailable);
					if (updateAvailable) {						
						// Isneed "1" selects the forced prompt; any other value, null included,
						// selects the optional one.
						if (app.getIsneed() != null && "1".equals(app.getIsneed())) {
							needDownloadAppTip(app.getVerText(),app.getDownloadLinks());
						}else{
							downloadAppTip(app.getVerText(),app.getDownloadLinks());
						}
					}else{
						showIsNewTip();
					}
				}else if("203".equals(result.getCode())){
					showIsNewTip();
				}else{//请求错误的地方
					if(MainActivity.instance!=null&&MainActivity.instance.isFirstCheck!=0){
						// For code 201 the server's msg text is shown as is; other failure codes
						// show the generic network warning.
						if("201".equals(result.getCode())){
							showWarnAltDialog((String)result.getMsg());
						}else{
							showWarnAltDialog(mContext.getString(R.string.please_check_net));
						}
					}
				}
			}else{//请求错误的地方
				if(MainActivity.instance!=null&&MainActivity.instance.isFirstCheck!=0&&
						!MainActivity.instance.isFinishing()){
					showWarnAltDialog(mContext.getString(R.string.please_check_net));
				}
			}
			// The first completed check only sets isFirstCheck to 1, so the warnings and tips
			// gated on it appear from the second check on.
			if(MainActivity.instance!=null&&MainActivity.instance.isFirstCheck==0){
				MainActivity.instance.isFirstCheck=1;
			}
		}catch(Exception e){e.printStackTrace();}
		// Clearing the reply and pending handler messages, then releasing the singleton, lets the
		// next getInstance start clean.
		result=null;
		mHandler.removeCallbacksAndMessages(null);
		mInstance = null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancellation also releases the singleton and drops the context reference.
		mInstance = null;
		mContext = null;
	}

	/**
	 * 显示等待提示框
	 */
	private void showWaitDialog() {
		if(!mIsBackgroundThread){//前台线程
			if(MainActivity.instance!=null&&!MainActivity.instance.isFinishing()){
				// WaitDialogHandler casts msg.obj to Activity, so mContext must be one for the
				// dialog to appear.
				Message msg = mHandler.obtainMessage(WaitDialogHandler.MSG_SHOW_DIALOG);
				msg.obj = mContext;
				mHandler.sendMessage(msg);
			}
		}
	}
	/** 弹出警告对话框 */
	private void showWarnAltDialog(String warnText) {
		if(!mIsBackgroundThread){//前台线程
			MyTool.showAltDialog(mContext, 1, warnText);
		}
	}
	/**
	 * 隐藏App更新加载框
	 */
	private void hideWaitDialog() {
		if(!mIsBackgroundThread){//前台线程
			// Sent for every manual run, even when no dialog was shown; the handler ignores it
			// while pDialog is null.
			Message msg = mHandler.obtainMessage(WaitDialogHandler.MSG_CLOSE_DIALOG);
			msg.obj = mContext;
			mHandler.sendMessage(msg);
		}
	}

	private static boolean isConnectivityAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}

	/**
	 * 获取当前应用程序的版本号
	 * 
	 * @param context
	 * @return
	 */
	public String getVersion(Context context) {
		// Returned when the package lookup throws.
		String version = "1.0";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	private Boolean isExitBoolean = false;
	private Timer tExit = null;
	private void exitBy2Click() {
		// The first Back press arms the exit and a 2000 ms timer disarms it; a second press inside
		// the window exits. Presses at 0 s and 1.5 s exit; presses at 0 s and 2.5 s only re-arm.
		if (!isExitBoolean) {
			isExitBoolean = true; // 准备退出
			MyTool.ToastTip(mContext,R.string.click_two_exit);
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExitBoolean = false; // 取消退出
				}
			}, 2000);// 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			System.exit(0);
		}
	}
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Uses the event's key code rather than the keyCode argument; other keys, and Back outside
		// the forced state, return false so default handling continues.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if(1==isExit){
				exitBy2Click();// 调用双击退出函数
				return true;
			}
		}
		return false;
	}
}
