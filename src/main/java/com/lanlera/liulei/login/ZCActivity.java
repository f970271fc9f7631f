/*
 * Registration screen: it collects a user name, a password, a phone number, a QQ number, a
 * security question and its answer, and an image captcha, then checks them locally and registers
 * the account over HTTP. Text watchers copy each field into a string field on every keystroke. A
 * button tap validates those strings, shows a progress dialog and, after a short delay, starts
 * zcTask on a new thread. zcTask first asks the server whether the user name exists and, only if
 * it does not, posts the registration form. Each result goes back to the main thread as a message
 * code that `handler` turns into a dialog or toast, and that code dismisses the shared `pDialog2`.
 */
package com.lanlera.liulei.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSON;
import com.lanlera.liulei.data.util.Code;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.R;
import com.sun.beizikeji.ota.entity.ResultEntity;
import com.sun.ota.configs.OTAConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressLint("DefaultLocale")
public class ZCActivity extends Activity implements View.OnClickListener {

	/**
	 * mPhoneNumEditText is the captcha answer box: onClick compares its text with realCode and
	 * never sends it to the server.
	 */
	private EditText mIdEditText, mPwdEditText, mPhoneNumEditText, userPassMBSpiVal, mPhoneEditText, mQqEditText;// 用户名、密码、验证码、密保答案、手机、QQ
	private Spinner userPassMBSpi;// 密保问题
	private Button mZcButton;// 注册按钮
	private TextView mFindPassButton, goLoginButton;
	private LinearLayout mLoginLinearLayout;// 登陆界面的总布局
	private Dialog mLoginingDlg;
	private Animation mTranslate;// 动画
	/**
	 * Set in onCreate and used as the Context for every dialog the handler and showWarnAltDialog
	 * show; it is null until the first onCreate.
	 */
	public static ZCActivity instance = null;
	private ImageView codeImage;// 文字验证码
	/**
	 * Kept in lower case so the captcha check ignores case. It is regenerated in onCreate, in
	 * onStart, when the image is tapped and after every passed check.
	 */
	private String realCode;// 随机验证码
	/**
	 * These are written by the text watchers on the main thread and read by zcTask on its worker
	 * thread. They start empty, so an untouched field fails validation.
	 */
	private String mIdString = "", mPwdString = "", mPhoneNumString = "",
			mQqString = "", mPhoneString = "";
	/**
	 * Set to the spinner's item id plus one, so the first question is sent as 1. It stays 0 if
	 * onItemSelected has not fired.
	 */
	private int userPassMBQusVal;
	/**
	 * It is replaced by a progress dialog on each submit and by the success dialog in
	 * showTipDialog. Whichever object it holds when a message arrives is the one the handler
	 * dismisses.
	 */
	private SweetAlertDialog pDialog2 = null;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				pDialog2.dismiss();
				showWarnAltDialog(getString(R.string.userName_is_exits));
				break;
			case 2:
				pDialog2.dismiss();
				showWarnAltDialog(getString(R.string.net_timeout));
				break;
			case 3:
				pDialog2.dismiss();
				MyTool.ToastTip(ZCActivity.this, R.string.zc_succees);
				showTipDialog();
				break;
			case 4:
				pDialog2.dismiss();
				MyTool.showAltDialog(instance, 1,instance.getString(R.string.zc_fail_tip));
				break;
			}
		}
		
	};

	/**
	 * 注册请求
	 */
	Runnable zcTask = new Runnable() {

		@Override
		public void run() {
			try {
				RequestBody formBody1 = new FormBody.Builder().add("userName",
						mIdString).build();

				Request request1 = new Request.Builder().url(
						OTAConfig.getInstance(ZCActivity.this).getOtaHost()
								+ Sd.selectUserExisted_URL).post(formBody1)
						.build();

				// One client serves both calls: 10 s to connect, 30 s each to read and write. A
				// timeout throws into the outer catch and becomes code 2.
				OkHttpClient client = new OkHttpClient.Builder()
						.readTimeout(30, TimeUnit.SECONDS)
						.writeTimeout(30, TimeUnit.SECONDS)
						.connectTimeout(10, TimeUnit.SECONDS).build();

				Call call = client.newCall(request1);
				// execute() blocks until the server answers. That is why zcTask runs only on the
				// thread started in onClick.
				Response response1 = call.execute();

				if (response1.isSuccessful()) {
					ResultEntity res = JSON.parseObject(response1.body()
							.string(), ResultEntity.class);
					// Only result code 201 stops the flow as a taken name. Any other code,
					// including an error code, goes on to the insert request.
					if (201 == res.getCode()) {// 用户存在
						Message msg = new Message();
						msg.what = 0;
						ZCActivity.this.handler.sendMessage(msg);
					} else {// 用户不存在
						Request request;
						try {
							// The password is sent only after passing through Sd.enc.encode. The
							// security answer is read straight from its EditText on this worker
							// thread.
							String userPass = Sd.enc
									.encode(mPwdString);
							RequestBody formBody = new FormBody.Builder()
									.add(Sd.CODE_VERSION, Sd.OTA_REQUEST_NET_CODE_VERSION)
									.add("userName", mIdString)
									.add("userPass", userPass)
									.add("phone", mPhoneString)
									.add("qq", mQqString)
									.add("askNos", userPassMBQusVal + "")
									.add("askAns",
											userPassMBSpiVal.getText()
													.toString()).build();

							request = new Request.Builder().url(
									OTAConfig.getInstance(ZCActivity.this).getOtaHost()
											+ Sd.userInsert_URL).post(
									formBody).build();
						} catch (Exception e) {
							e.printStackTrace();
							new ResultEntity(
									getString(R.string.program_error));
							Message msg = new Message();
							msg.what = 2;
							ZCActivity.this.handler.sendMessage(msg);
							return;
						}
						Response response = client.newCall(request)
								.execute();

						if (response.isSuccessful()) {
							ResultEntity rs = JSON.parseObject(response
									.body().string(), ResultEntity.class);
							// Only Sd.HTTP_SUCCEED counts as registered. Every other code in a 2xx
							// reply becomes code 4.
							if (Sd.HTTP_SUCCEED == rs.getCode()) {
								Message msg = new Message();
								msg.what = 3;
								ZCActivity.this.handler.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = 4;
								ZCActivity.this.handler.sendMessage(msg);
							}
						} else {
							// A reply that is not 2xx is closed without reading its body and
							// reported as code 2.
							response.close();
							Message msg = new Message();
							msg.what = 2;
							ZCActivity.this.handler.sendMessage(msg);
						}
					}
				} else {
					response1.close();
					Message msg = new Message();
					msg.what = 2;
					ZCActivity.this.handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// This catches network errors, timeouts and JSON parse failures from either
				// request. It logs them through MyTool and reports code 2.
				MyTool.saveExceptionLog(instance,
						"ZCNetworkTask", e);
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 2;
				ZCActivity.this.handler.sendMessage(msg);
			}

		}
	};

	/**
	 * 显示警告框
	 */
	public void showWarnAltDialog(String text) {
		MyTool.showAltDialog(instance, 1,text);
	}

	// 程序入口
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zc);
		initView();
		setListener();
		mLoginLinearLayout.startAnimation(mTranslate);
		// Assigned here, before any submit can post a message that uses it as a dialog context.
		instance = this;

		// getCode() is read right after createBitmap(), the same order every refresh of the
		// captcha uses.
		codeImage.setImageBitmap(Code.getInstance().createBitmap());
		realCode = Code.getInstance().getCode().toLowerCase();
		// Gives pDialog2 a value before the first submit replaces it.
		pDialog2 = new SweetAlertDialog(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs right after onCreate and whenever the screen comes back to the
		// foreground, so a new captcha is drawn each time.
		if (codeImage != null) {
			codeImage.setImageBitmap(Code.getInstance().createBitmap());
			realCode = Code.getInstance().getCode().toLowerCase();
		}
	}

	private void setListener() {
		// onTextChanged receives the whole current text, so each string always mirrors its field.
		// The before and after hooks are left empty.
		mIdEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mIdString = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mPwdEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mPwdString = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mPhoneNumEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mPhoneNumString = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mPhoneEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mPhoneString = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mQqEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mQqString = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mZcButton.setOnClickListener(this);
		codeImage.setOnClickListener(this);
		// finish() drops this screen, so Back from the login screen does not return here.
		goLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ZCActivity.this, LoginActivity.class);
				startActivity(it);
				finish();
			}
		});
		mFindPassButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(ZCActivity.this, FindPassActivity.class);
				startActivity(it);
				finish();
			}
		});

		userPassMBSpi
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Uses the selected item id rather than the position argument; with a
						// plain array adapter the two are equal.
						userPassMBQusVal = (int) (userPassMBSpi
								.getSelectedItemId() + 1);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * 初始化
	 */
	private void initView() {
		mPhoneNumEditText = (EditText) this.findViewById(R.id.zc_usrphonenum);
		mIdEditText = (EditText) this.findViewById(R.id.zc_userno);
		mPwdEditText = (EditText) this.findViewById(R.id.zc_userpass);
		mZcButton = (Button) this.findViewById(R.id.zc_btn);
		mFindPassButton = (TextView) this
				.findViewById(R.id.login_txtForgotPwd2);
		mLoginLinearLayout = (LinearLayout) this
				.findViewById(R.id.login_linearLayout2);
		goLoginButton = (TextView) this.findViewById(R.id.login_user);

		mTranslate = AnimationUtils.loadAnimation(this, R.anim.my_translate);

		codeImage = (ImageView) this.findViewById(R.id.zc_showCode);

		userPassMBSpi = (Spinner) findViewById(R.id.zc_userpass_mb_qus_spi);
		userPassMBSpiVal = (EditText) findViewById(R.id.zc_userpass_mb);
		mPhoneEditText = (EditText) findViewById(R.id.zc_phone);
		mQqEditText = (EditText) findViewById(R.id.zc_qq);

		initLoginingDlg();
	}

	/**
	 * Builds the sizing for the logging-in dialog from the screen metrics and dimension resources.
	 */
	private void initLoginingDlg() {
		mLoginingDlg = new Dialog(this, R.style.loginingDlg);
		mLoginingDlg.setContentView(R.layout.logining_dlg);

		Window window = mLoginingDlg.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int cxScreen = dm.widthPixels;
		int cyScreen = dm.heightPixels;

		int h = (int) this.getResources()
				.getDimension(R.dimen.loginingdlg_height);
		int lrMagin = (int) this.getResources().getDimension(
				R.dimen.loginingdlg_lr_margin);

		int tMagin = (int) this.getResources().getDimension(
				R.dimen.loginingdlg_top_margin);
		// Window offsets are measured from the centre. For example, a screen height of 1920, h of
		// 200 and tMagin of 100 give y = -860 + 100 = -760, which puts the dialog's top 100 px
		// below the screen top.
		params.y = -(cyScreen - h) / 2 + tMagin;

		params.width = cxScreen;
		params.height = h;

		mLoginingDlg.setCanceledOnTouchOutside(true);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zc_showCode:
			codeImage.setImageBitmap(Code.getInstance().createBitmap());
			realCode = Code.getInstance().getCode().toLowerCase();
			break;
		case R.id.zc_btn:
			// The checks run in a fixed order: name, password, password length, phone, security
			// answer, captcha. Each one shows a toast and returns, so only the first problem is
			// reported and nothing is sent.
			if ((mIdString == null) || (mIdString.equals(""))) {
				Toast.makeText(this, getString(R.string.userName_null),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if ((mPwdString == null) || (mPwdString.equals(""))) {
				Toast.makeText(this, getString(R.string.userPass_null),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Passwords of fewer than 8 characters are refused; "abc1234" (7 characters) stops
			// here.
			if ((mPwdString != null) && (mPwdString.length() < 8)) {
				Toast.makeText(this, getString(R.string.userPass_length_less),
						Toast.LENGTH_LONG).show();
				return;
			}

			if ((mPhoneString == null) || (mPhoneString.equals(""))) {
				Toast.makeText(this, getString(R.string.phone_null),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if ((userPassMBSpiVal == null)
					|| ("".equals(userPassMBSpiVal.getText().toString()))) {
				Toast.makeText(this, getString(R.string.mb_null),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if ((mPhoneNumString == null) || (mPhoneNumString.equals(""))) {
				Toast.makeText(this, getString(R.string.idencode_null),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 验证码判断
			String phoneCode = mPhoneNumEditText.getText().toString()
					.toLowerCase();
			// Both sides are lower-cased, so typing "Ab3D" matches a code of "ab3d".
			if (!phoneCode.equals(realCode)) {
				Toast.makeText(this, getString(R.string.idencode_error),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// A new captcha is drawn as soon as the check passes, so the next submit needs the
			// code from the new image.
			codeImage.setImageBitmap(Code.getInstance().createBitmap());
			realCode = Code.getInstance().getCode().toLowerCase();

			pDialog2 = new SweetAlertDialog(this,
					SweetAlertDialog.PROGRESS_TYPE).setTitleText(getString(R.string.zcing));
			pDialog2.show();
			pDialog2.setCancelable(true);

			// Runs for 36 000 ms and ticks every second, giving the progress bar a new random
			// colour about 36 times.
			new CountDownTimer(800 * 45, 1000) {
				public void onTick(long millisUntilFinished) {
					// change the progress bar color by ProgressHelper
					pDialog2.getProgressHelper().setBarColor(
							Sd.randomColor.randomColor());
				}

				public void onFinish() {
				}
			}.start();

			// 启动后台线程
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					new Thread(zcTask).start();
				}
			}, 300);
			break;
		}
	}

	/**
	 * 注册成功提示框
	 */
	public void showTipDialog() {
		// Confirm opens the login screen and finishes this one. Cancel only dismisses the dialog
		// and leaves the user on this screen.
		pDialog2 = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
		pDialog2.setTitleText(getString(R.string.zc_succees));
		pDialog2.setCancelText(getString(R.string.cacal));
		pDialog2.setConfirmText(getString(R.string.ok));
		pDialog2.setContentText(getString(R.string.zc_succees_tip));
		pDialog2.showCancelButton(true);
		pDialog2.setCancelClickListener(
				new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
					}
				});
		pDialog2.setConfirmClickListener(
				new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						Intent it = new Intent(ZCActivity.this,
								LoginActivity.class);
						startActivity(it);
						finish();
					}
				}).show();
	}

}
