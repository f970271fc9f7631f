/*
 * Reads the current user from the local database in onCreate and, if none is found, opens the
 * login screen and finishes before any layout is set. Otherwise it fills the text fields from the
 * user and wires two clicks.
 */
package com.sun.beizikeji.ota;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanlera.liulei.data.util.DBSqlComm;
import com.lanlera.liulei.data.util.DBTool;
import com.lanlera.liulei.data.util.MyDatabaseUtil;
import com.lanlera.liulei.login.LoginActivity;
import com.sun.beizikeji.ota.entity.UserEntity;

import java.util.Locale;

/**
 * 用户信息：显示当前登录用户的资料和余额，余额一行进入余额明细；未登录时转到登录界面。
 */
public class UserInfoSetActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserEntity user = null;
		SQLiteDatabase db = null;
		try {
			db = new MyDatabaseUtil(this).getReadableDatabase();
			user = DBSqlComm.selectCurrUser(db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including when opening failed and db is still null.
			DBTool.closeDBConnection(db);
		}
		if (user == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_user_info_set);
		setText(R.id.user_info_name, user.getUserName());
		setText(R.id.user_info_no, user.getUserNo());
		setText(R.id.user_info_qq, user.getQq());
		setText(R.id.user_info_phone, user.getPhone());
		setText(R.id.user_info_email, user.getEmail());
		// Locale.US fixes the decimal point, so 12.5 shows as 12.50 whatever the device locale.
		setText(R.id.user_info_money, String.format(Locale.US, "%.2f", user.getTotalMoney()));
		findViewById(R.id.auto_set_bank).setOnClickListener(this);
		findViewById(R.id.user_info_money_row).setOnClickListener(this);
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.user_info_money_row) {
			startActivity(new Intent(this, MoneyRecord.class));
		} else {
			// Any other registered view, here auto_set_bank, closes the screen.
			finish();
		}
	}
}
