package com.lanlera.liulei.loading;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.sun.beizikeji.ota.R;
import com.sun.liulei.money.gif.FlakeView;

/**
 * Each show adds a fresh FlakeView, popup and sound player, so onStop has to clear the container
 * to keep them from piling up.
 */
public class CommMoneyDialog extends Dialog {
	private Context context = null;
	private LinearLayout container=null;
	public CommMoneyDialog(Context context) {
		super(context, R.style.CommProgressDialog);
		this.context = context;
		setContentView(R.layout.money_progress_dialog);

		getWindow().getAttributes().gravity = Gravity.CENTER;

		setCanceledOnTouchOutside(false);
	}

	/**
	 * Called when the window focus changes. It indicates whether or not this
	 * window is the currently active window. Adds the falling flakes to the
	 * container, shows a full-screen popup over it and plays the shake sound.
	 * 
	 * @param hasFocus
	 *            Whether or not this window has focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs once each time the dialog is shown: not when focus is lost, nor when it comes back.
		if (!hasFocus || container != null) {
			return;
		}
		container=(LinearLayout) findViewById(R.id.container);
		FlakeView flakeView = new FlakeView(getContext());
		container.addView(flakeView);
		flakeView.addFlakes(46);
		flakeView.setLayerType(View.LAYER_TYPE_NONE, null);
		PopupWindow pop=new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAtLocation(container, Gravity.CENTER, 0,0);
		
		// A new player is created on every show, and releasing it in the completion callback frees
		// each one once its sound has played.
		MediaPlayer player=MediaPlayer.create(getContext(), R.raw.shake);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
	
	/**
	 * Does nothing before the dialog first gains focus or after it stops, when container is null.
	 */
	public void removeConAllViews()
	{
		if(container!=null)
			container.removeAllViews();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		context = null;
		// The next show starts the flakes and the sound again.
		removeConAllViews();
		// Null here is what lets onWindowFocusChanged rebuild the flakes, popup and sound on the
		// next show.
		container = null;
	}
}
