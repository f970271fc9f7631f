package com.lanlera.liulei.loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.beizikeji.ota.R;

public class CommProgressDialog extends Dialog {
	private int anim=0;
	public CommProgressDialog(Context context,int anim) {
		super(context, R.style.CommProgressDialog);
		this.anim=anim;
		setContentView(R.layout.comm_progress_dialog);
		
		getWindow().getAttributes().gravity = Gravity.CENTER;
		
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Called when the window focus changes. It indicates whether or not this window is the
	 * currently active window. This is the ideal location to actually start a spinner
	 * because it knows it's window will be focused. For more, read the documentation for
	 * Activity.onWindowFocusChanged(). Detaching and attaching windows will change the window focus
	 * and cause spinners to start and stop at inopportune times if it's done in other lifecycle
	 * callbacks.
	 *
	 * @param hasFocus Whether or not this window has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, including loss, and restarts the animation each time.
		ImageView imageView = (ImageView) findViewById(R.id.comm_iv_loading);
		// When anim is 0 the layout's own background is kept, so it must also be an
		// AnimationDrawable or the cast below throws.
		if(anim!=0)
		{
			imageView.setBackgroundResource(anim);
		}
		AnimationDrawable animationDrawable = (AnimationDrawable)imageView.getBackground();
		animationDrawable.start();
	}
	
	/**
	 * Works only after the constructor has set the content view; without the text view the message
	 * is dropped.
	 */
	public void setMessage(String strMessage) {
		TextView tvMsg = (TextView)findViewById(R.id.comm_tv_loading_msg);
		if (tvMsg != null){
			tvMsg.setText(strMessage);
		}
	}
}
