/*
 * Builds a debug settings dialog from a fixed layout. The Builder setters only store the title,
 * message, content view and button texts with their listeners, and return the builder for
 * chaining. create() inflates dialog_debug_config, fills it from the stored values, with a message
 * taking precedence over a content view, and keeps references to its three input fields.
 * getInputText reads those fields, so it works only after create(). Button clicks reach the
 * listeners with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE; nothing here dismisses the
 * dialog.
 */
package com.lanlera.liulei.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.beizikeji.ota.R;

@SuppressLint("InflateParams")
public class DebugDialog extends Dialog implements android.view.View.OnClickListener {

	public DebugDialog(Context context) {
		super(context);
	}

	public DebugDialog(Context context, int theme) {
		super(context, theme);
	}

	public void onClick(View v) {
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;
		/**
		 * Root of the inflated layout, set by create(); calling create() again replaces it along
		 * with the input field references.
		 */
		View layout;
		DialogInterface.OnClickListener positiveButtonClickListener;
		DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Assigned only in create(); before then, getInputText fails on these null fields.
		 */
		private EditText rom_links;
		private EditText request_ver;
		private EditText html_link;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			// The resource overloads read the text from context at call time, so the Builder's
			// context must be able to resolve the id.
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public DebugDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final DebugDialog dialog = new DebugDialog(context, R.style.Dialog);
			layout = inflater.inflate(R.layout.dialog_debug_config, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.setPayTitle)).setText(title);
			// set the confirm button
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.setPayPositiveButton)).setText(positiveButtonText);
				// A positive text without a listener shows the button but leaves clicks unhandled.
				// With no text, the positive button stays as the layout defines it, unlike the
				// negative one, which is hidden.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.setPayPositiveButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			}
			// set the cancel button
			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.setPayNegativeButton)).setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(R.id.setPayNegativeButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.setPayNegativeButton).setVisibility(View.GONE);
			}
			// set the content message
			if (message != null) {
				((TextView) layout.findViewById(R.id.setPayMssage)).setText(message);
			} else if (contentView != null) {
				// if no message set
				// add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.setPayContent)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.setPayContent)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			// These lookups are the fields getInputText later reads under the names rom_links,
			// request_ver and html_link.
			rom_links = (EditText) layout.findViewById(R.id.rom_links);
			request_ver = (EditText) layout.findViewById(R.id.request_ver);
			html_link = (EditText) layout.findViewById(R.id.html_link);
			
			dialog.setContentView(layout);
			return dialog;
		}
		
		/**
		 * Any name other than the three known ones returns an empty string, not null.
		 */
		public String getInputText(String inputid){
			if("rom_links".equals(inputid)){
				return rom_links.getText().toString();
			}else if("request_ver".equals(inputid)){
				return request_ver.getText().toString();
			}else if("html_link".equals(inputid)){
				return html_link.getText().toString();
			}else{
				return "";
			}
		}
	}
}
