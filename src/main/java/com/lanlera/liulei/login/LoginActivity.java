/*
 * Signs a user in. login checks the two fields and the network, shows a progress dialog, and
 * starts LoginTask with the name and password. The task posts the encoded password. On a server
 * success it parses the user from msg, fixes the photo URL, stores the user through saveUser, and
 * then decodes the password for use in memory. onPostExecute runs on the main thread: it closes
 * the dialog and either shows the returned text, or hands the user on and finishes.
 */
package com.lanlera.liulei.login;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSON;
import com.lanlera.liulei.data.util.DBSqlComm;
import com.lanlera.liulei.data.util.DBTool;
import com.lanlera.liulei.data.util.MyDatabaseUtil;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.MainActivity;
import com.sun.beizikeji.ota.R;
import com.sun.beizikeji.ota.entity.ResultEntity;
import com.sun.beizikeji.ota.entity.UserEntity;
import com.sun.ota.configs.OTAConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录：成功后当前用户成为users表中唯一的一行，并通过消息45通知主界面；
 * 额外参数"ref"为登录后要打开的网页。
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText mUserNameEditText, mPassEditText;
	private SweetAlertDialog pDialog;
	private String ref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// May be null or empty; only a non-empty value opens a page after login.
		ref = getIntent().getStringExtra("ref");
		mUserNameEditText = (EditText) findViewById(R.id.login_username);
		mPassEditText = (EditText) findViewById(R.id.login_userpass);
		findViewById(R.id.auto_set_bank).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.login_zc).setOnClickListener(this);
		findViewById(R.id.login_txtForgotPwd).setOnClickListener(this);
		findViewById(R.id.login_linearLayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.my_translate));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			login();
			break;
		case R.id.login_zc:
			go(ZCActivity.class);
			break;
		case R.id.login_txtForgotPwd:
			go(FindPassActivity.class);
			break;
		// Of the registered views, only auto_set_bank reaches this branch, and it closes the
		// screen.
		default:
			finish();
			break;
		}
	}

	private void go(Class<?> cls) {
		startActivity(new Intent(this, cls));
		// Called right after startActivity so the open transition applies; finishing removes the
		// login screen, so Back does not return to it.
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		finish();
	}

	private void login() {
		String name = mUserNameEditText.getText().toString();
		String pass = mPassEditText.getText().toString();
		if (name.length() == 0 || pass.length() == 0) {
			// The name is checked first, so when both fields are empty only the missing-name
			// message shows.
			Toast.makeText(this, getString(name.length() == 0 ? R.string.userName_null : R.string.userPass_null), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!OkHttpUtil.checkNetworkState(this)) {
			Toast.makeText(this, getString(R.string.please_check_net), Toast.LENGTH_SHORT).show();
			return;
		}
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText(getString(R.string.acct_logining));
		// Cancelling only hides the dialog; the task keeps running and its result is still
		// handled.
		pDialog.setCancelable(true);
		pDialog.show();
		new LoginTask().execute(name, pass);
	}

	/** 当前用户只保存一行：清空users表，按参数插入userNo，其余字段由updateUsersTab写入（密码保持服务器返回的加密形式） */
	private void saveUser(UserEntity user) {
		SQLiteDatabase db = new MyDatabaseUtil(this).getWritableDatabase();
		try {
			// Delete, insert and update share one transaction. If the insert or update fails,
			// endTransaction rolls back and the previous user row remains.
			db.beginTransaction();
			db.delete("users", null, null);
			ContentValues cv = new ContentValues();
			cv.put("userNo", user.getUserNo());
			db.insertOrThrow("users", null, cv);
			// Any count other than exactly one updated row throws, which skips
			// setTransactionSuccessful and so rolls back.
			if (DBSqlComm.updateUsersTab(db, user) != 1) {
				throw new IllegalStateException("users not saved");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Runs after endTransaction, so the connection closes only once the transaction has
			// finished.
			DBTool.closeDBConnection(db);
		}
	}

	/** 返回UserEntity（密码已解密）表示登录成功，否则返回要提示的文字 */
	private class LoginTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Object doInBackground(String... p) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				// The form carries a version code, the plain user name and the password encoded
				// with Sd.enc.
				map.put(Sd.CODE_VERSION, Sd.OTA_REQUEST_NET_CODE_VERSION);
				map.put("userName", p[0]);
				map.put("userPass", Sd.enc.encode(p[1]));
				ResultEntity res = OkHttpUtil.okhttpPostResult(
						OTAConfig.getInstance(LoginActivity.this).getOtaHost() + Sd.userLoginForAndroid_URL, map);
				// Null from OkHttpUtil covers any transport, HTTP or parse failure, and all of
				// them are reported as a network timeout.
				if (res == null) {
					return getString(R.string.net_timeout);
				}
				if (Sd.HTTP_SUCCEED != res.getCode()) {
					// On a failure code, msg holds the server's message, which is shown as it is.
					return res.getMsg();
				}
				// On success, msg holds the user as JSON text.
				UserEntity user = JSON.parseObject(res.getMsg(), UserEntity.class);
				// An empty photo value, or one not starting with "http", falls back to the local
				// default.
				if (MyTool.isEmpty(user.getUserPhoto()) || !user.getUserPhoto().startsWith("http")) {
					user.setUserPhoto(Sd.DEFAULT_USER_LOCAL_PHOTO_URL);
				}
				user.setIsSavePassword("1");
				// Saved before decoding, so the database keeps the server's encoded password while
				// the returned object carries the decoded one.
				saveUser(user);
				user.setUserPass(Sd.enc.dncode(user.getUserPass()));
				return user;
			} catch (Exception e) {
				e.printStackTrace();
				MyTool.saveExceptionLog(LoginActivity.this, "LoginActivity-LoginTask", e);
				// Any exception, including a failed save, ends as the generic error text.
				return getString(R.string.program_error);
			}
		}

		@Override
		protected void onPostExecute(Object r) {
			// The user may already have cancelled the dialog, so it is dismissed only if still
			// showing.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (!(r instanceof UserEntity)) {
				// doInBackground returns either a UserEntity or a String, so any other result here
				// is the text to show.
				MyTool.showAltDialog(LoginActivity.this, 1, (String) r);
				return;
			}
			// The main screen gets the user only if its instance exists; the login finishes either
			// way.
			if (MainActivity.instance != null) {
				Message msg = Message.obtain();
				msg.what = 45;
				msg.obj = r;
				MainActivity.instance.handler.sendMessage(msg);
			}
			MyTool.ToastTip(LoginActivity.this, R.string.acct_login_success);
			if (!MyTool.isEmpty(ref)) {
				MyTool.openSunWeb(LoginActivity.this, ref, true);
			}
			finish();
		}
	}
}
