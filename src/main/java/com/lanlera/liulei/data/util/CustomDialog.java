/*
 * Builds a password dialog with two input fields from the dialog_custom_pass layout. The Builder
 * collects a title and up to two button labels with listeners. create then inflates the layout,
 * fills it, and keeps references to both fields. Callers later read the entries through the
 * getters, or focus and shake one field to flag it.
 */
package com.lanlera.liulei.data.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.beizikeji.ota.R;

/**
 * 设置新密码的对话框（两次输入），由Builder按dialog_custom_pass布局构建。
 */
@SuppressLint("InflateParams")
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private final Context context;
		private String title, positiveButtonText, negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener;
		/**
		 * Null until create runs; each later create call replaces them with the fields of the
		 * newest layout.
		 */
		private EditText userPass, userPassAngin;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/** 调用getUserPass等方法之前须先调用create，输入框在这里查找 */
		public CustomDialog create() {
			// The dialog uses the R.style.Dialog theme; the layout is inflated without a parent
			// and then set as the whole content.
			CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom_pass, null);
			((TextView) layout.findViewById(R.id.custom_pass_title)).setText(title);
			userPass = (EditText) layout.findViewById(R.id.custom_pass_input);
			userPassAngin = (EditText) layout.findViewById(R.id.custom_pass_angin_input);
			setButton(dialog, (Button) layout.findViewById(R.id.custom_pass_positive), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.custom_pass_negative), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private static void setButton(final Dialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null label hides the button, so a side never set through setPositiveButton or
			// setNegativeButton does not appear.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// A label without a listener gives a button that does nothing. Nothing here dismisses
			// the dialog on a click, so any closing is up to the listener.
			if (listener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Forwards the dialog together with BUTTON_POSITIVE or BUTTON_NEGATIVE, so
						// one listener can tell which button was pressed.
						listener.onClick(dialog, which);
					}
				});
			}
		}

		public String getUserPass() {
			// Returns the text exactly as typed, with no trimming and no check that it matches the
			// second field.
			return userPass.getText().toString();
		}

		public String getUserPassAngin() {
			return userPassAngin.getText().toString();
		}

		public void toPassEidtSport() {
			sport(userPass);
		}

		public void toPassEidtAnginSport() {
			sport(userPassAngin);
		}

		/** 聚焦输入框并播放抖动动画 */
		private void sport(EditText edit) {
			edit.requestFocus();
			// Requesting focus first brings up the field being flagged before the shake animation
			// plays.
			edit.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
		}
	}
}
