/*
 * Shows a number by counting up to it: setText with a Handler parses the text as a double, then a
 * Runnable posted every 50 ms adds one thirtieth of the target on each tick and shows the running
 * value with two decimal places until it reaches the target.
 */
package com.lanlera.liulei.text.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.NumberFormat;

public class AutoNumber extends TextView {

	private Handler handler;
	Runnable r = null;
	double oldnum;
	double sourceNum;

	public AutoNumber(Context context, Handler myHandler) {
		super(context);
	}

	public AutoNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public CharSequence getText() {
		return super.getText();
	}

	public void setText(CharSequence text, BufferType type, Handler myHandler) {
		// A count still running is stopped first, so only the new one advances the number.
		if (handler != null) {
			handler.removeCallbacks(r);
		}
		handler = myHandler;
		oldnum = 0.0;
		sourceNum = Double.valueOf((text.toString()));
		final NumberFormat af = NumberFormat.getIntegerInstance();
		af.setMinimumFractionDigits(2);
		r = new Runnable() {
			@Override
			public void run() {
				// Example: a target of 300 gives steps of 10, so the view shows 10.00, 20.00 and
				// so on and stops at 300 after 30 ticks, about 1.5 s; a target of zero or below
				// fails the check on the first tick and is shown at once.
				oldnum = (oldnum + (sourceNum / 30));
				if (oldnum < sourceNum) {
					setText(af.format(oldnum));
					handler.postDelayed(r, 50);
				} else {
					oldnum = sourceNum;
					setText(af.format(sourceNum));
				}
			}
		};
		handler.postDelayed(r, 50);
	}

}
