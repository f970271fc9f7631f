/*
 * Drives one progress dialog through two message codes. A show message builds a cancelable
 * SweetAlert progress dialog on the Activity in msg.obj and starts a timer that recolors its
 * spinner once a second. A close message dismisses that dialog. The pDialog field is the only
 * state the two cases share.
 */
package com.sun.ota.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import cn.pedant.SweetAlert.ProgressHelper;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.R;

public class WaitDialogHandler extends Handler {

	public static final int MSG_SHOW_DIALOG = 0;
	public static final int MSG_CLOSE_DIALOG = 1;
	/**
	 * Set by the show case and cleared by the close case only after a successful dismiss; a second
	 * show before a close overwrites it.
	 */
	private SweetAlertDialog pDialog = null;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SHOW_DIALOG:
			try {
				Activity activity=(Activity)msg.obj;
				// A finishing Activity is skipped, since adding a dialog window to it fails.
				if (activity!=null&&!activity.isFinishing()) {
					String text=null;
					try{
						text=activity.getString(R.string.check_updateing);
					}catch(Exception e){
						e.printStackTrace();
						// Fallback title used when the resource lookup throws.
						text="正在检查更新...";
					}
					pDialog =new SweetAlertDialog(activity,SweetAlertDialog.PROGRESS_TYPE).setTitleText(text);
					pDialog.show();
					pDialog.setCancelable(true);
					final ProgressHelper ph= pDialog.getProgressHelper();
					// Runs 36000 ms with a 1000 ms interval, giving about 36 color changes unless
					// the dismiss listener below cancels it first.
					final CountDownTimer timer = new CountDownTimer(36000,1000) {
					    public void onTick(long millisUntilFinished) {
					    	if(ph!=null){
					    		ph.setBarColor(Sd.randomColor.randomColor());
					    	}
					    }

					    public void onFinish() {
					    }
					};
					timer.start();
					pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {						
						@Override
						public void onDismiss(DialogInterface dialog) {
							try{
								if(timer!=null){
									timer.cancel();
								}
							}catch(Exception e){e.printStackTrace();}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MSG_CLOSE_DIALOG:
			try{
				Activity activity=(Activity)msg.obj;
				// Dismissal is skipped when the Activity is gone or finishing, which leaves
				// pDialog set; a non-Activity msg.obj fails the cast in either case and lands in
				// the catch.
				if(pDialog!=null&&activity!=null&&!activity.isFinishing()){
					if(pDialog.isShowing()){
						pDialog.dismiss();
						pDialog=null;
					}
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(Exception e){e.printStackTrace();}
			break;
		}
	}
}
