/*
 * Shows one money record passed by MoneyRecord in the intent extras: its name, date, amount and
 * order number. A direction label is chosen by the sign of the amount, and the same label also
 * forms the screen title. Without extras, the views keep their layout defaults.
 */
package com.sun.beizikeji.ota;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlera.liulei.util.MyTool;

/**
 * 余额宝明细
 *
 */
public class MoneyRecordInfo extends Activity implements View.OnClickListener {

	private LinearLayout mback;
	private TextView tvTitle;
	private TextView tvDate;
	private TextView tvMoney;
	private TextView jinOrChu;// 转入OR转出
	private TextView jinOrChuTime;
	private TextView do_money_order_num;//订单号

	private TextView thisTitle;

	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yuebao_record_info);

		initView();
		setListener();
		bundle = getIntent().getExtras();
		if (bundle != null) {

			tvTitle.setText(bundle.getString("doInComeName"));
			tvDate.setText(bundle.getString("doInComeDate"));
			// getDouble gives 0.0 when the key is absent, and 0.0 then counts as incoming.
			Double doMoney = bundle.getDouble("doInComeMoney");// 交易金额
			MyTool.setTextValueNoBaiFenHao(tvMoney, doMoney);

			String direction = "";
			// Only a negative amount is outgoing. For example, -50.0 gives 转出 and the title 转出详情,
			// while 0.0 and positive amounts give 转入.
			if (0 > doMoney) {
				direction = "转出";
			} else {
				direction = "转入";
			}

			jinOrChu.setText(direction);
			jinOrChuTime.setText("实际到账  " + bundle.getString("doInComeDate")); // 实际到账时间

			thisTitle.setText(direction + "详情");
			
			// The order number fills the placeholder in the order_num string resource.
			do_money_order_num.setText(String.format(getString(R.string.order_num), bundle.getString("orderNo")));
		}
	}

	private void initView() {
		mback = (LinearLayout) findViewById(R.id.yuebao_record_info_bank);
		tvTitle = (TextView) findViewById(R.id.do_info_name);
		tvDate = (TextView) findViewById(R.id.do_info_date);
		tvMoney = (TextView) findViewById(R.id.do_info_money);
		jinOrChu = (TextView) findViewById(R.id.chu_or_ru);
		jinOrChuTime = (TextView) findViewById(R.id.chu_or_ru_time);
		thisTitle = (TextView) findViewById(R.id.yuebao_record_info_title);
		do_money_order_num = (TextView) findViewById(R.id.do_money_order_num);
	}

	private void setListener() {
		mback.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yuebao_record_info_bank:
			finish();
			break;
		}
	}
}
