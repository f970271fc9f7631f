/*
 * Screen that lists the current user's money records in pages of ten, with pull-to-refresh and
 * load-more on scroll. onCreate reads the user from the local database, attaches an empty adapter
 * and starts networkTask on a new thread. The first successful run posts the user number and
 * encoded password to the server and keeps the parsed list in yueBaoList, and each run cuts the
 * next page from that list. Results reach the views only through handler messages: 1 adds a page,
 * 2 and 3 show an error in the footer, and 4 ends the refresh spinner. Tapping a row opens
 * MoneyRecordInfo with that row's fields.
 */
package com.sun.beizikeji.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lanlera.liulei.data.util.DBSqlComm;
import com.lanlera.liulei.data.util.DBTool;
import com.lanlera.liulei.data.util.MyDatabaseUtil;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.EncTool;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.entity.DoMoneyEntity;
import com.sun.beizikeji.ota.entity.ResultEntity;
import com.sun.beizikeji.ota.entity.UserEntity;
import com.sun.ota.configs.OTAConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 余额宝所有明细
 *
 */
@SuppressLint("HandlerLeak")
public class MoneyRecord extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	private MyDatabaseUtil dbUtil;
	private SQLiteDatabase db;
	private View mFooterView;
	private PaginationAdapter mAdapter;
	private TextView mLoadFinishTextView;// 数据加载完毕TextView
	private LinearLayout mloadingLinear;
	private LinearLayout mback;//返回
	private SwipeRefreshLayout swipeRefreshLayout;

	private final int LOAD_STATE_IDLE = 0; // 加载更多状态 等待加载
	private final int LOAD_STATE_LOADING = 1; // 加载更多状态 正在加载
	private final int LOAD_STATE_FINISH = 2; // 加载更多状态 数据加载完毕
	/**
	 * Starting at loading makes onScroll ignore the bottom edge until the first page arrives. It
	 * returns to idle only through message 1.
	 */
	private int loadState = LOAD_STATE_LOADING; // 加载数据的状态，此处为开状状态

	/**
	 * Filled by the first successful request. The adapter rows are its first entries in the same
	 * order, and onItemClick relies on that.
	 */
	private List<DoMoneyEntity> yueBaoList; // 后台查询出的数据存放在LIst集合中
	/**
	 * Total row count. After a successful parse it is replaced by the list size, so the starting
	 * value holds only until then.
	 */
	private int MAX_COUNT = 15;// 后台查询数据的最大值,先写15
	private final int EACH_COUNT = 10;// 一次加载更多数据的条数 10条
	private ListView mListview = null;// ListView
	private UserEntity userObj = null;// 当前用户信息

	/**
	 * 加载更多处理
	 */

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the main thread. For message 1, arg1 carries the next load state and arg2 the
		// adapter count at the moment the page was cut. Message 2 takes its text from the shared
		// resultEntity.
		@Override
		public void handleMessage(Message msg) {
			// A page whose first row is no longer the adapter's next one was already added by a load
			// that ran at the same time, for example a pull to refresh during a scroll load.
			if (msg.what == 1 && msg.arg2 == mAdapter.getCount()) { // 由adapter去初始化数据
				for (DoMoneyEntity item : (List<DoMoneyEntity>) msg.obj) {
					mAdapter.addNewsItem(item); // 把这一页的数据填充到mAdapter中
				}
				mAdapter.notifyDataSetChanged(); // 适配器更新
				loadState = msg.arg1;
				// A finished state leaves loadState off idle, so onScroll never starts another
				// load.
				if (loadState == LOAD_STATE_FINISH) {
					// 数据加载完毕时显示提示TextView，隐藏加载条
					mloadingLinear.setVisibility(View.GONE);
					mLoadFinishTextView.setVisibility(View.VISIBLE);
					mLoadFinishTextView.setText(getString(R.string.load_ok));// 全部加载完毕
				}
			} else if (2 == msg.what) {
				mLoadFinishTextView.setText(resultEntity.getMsg());
				// 显示提示TextView，隐藏加载条
				mloadingLinear.setVisibility(View.GONE);
				mLoadFinishTextView.setVisibility(View.VISIBLE);
			} else if (3 == msg.what) {
				mLoadFinishTextView.setText(R.string.service_error);
				// 显示提示TextView，隐藏加载条
				mloadingLinear.setVisibility(View.GONE);
				mLoadFinishTextView.setVisibility(View.VISIBLE);
			} else if (4 == msg.what) {
				// Scroll-started runs also send message 4, so the refreshing check makes it do
				// nothing when no pull is active.
				if (swipeRefreshLayout!=null&&swipeRefreshLayout.isRefreshing()) { // 判断是否在刷新
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yuebao_all_record);

		// Order matters here. Views must exist before listeners are set, and userObj and mAdapter
		// must both be set before loadData, because networkTask reads both.
		try {
			dbUtil = new MyDatabaseUtil(this);
			initView();
			setListener();
			db = dbUtil.getReadableDatabase();
			userObj = DBSqlComm.selectCurrUser(db);
			// The database is needed only for this one user lookup, so it is closed straight away.
			DBTool.closeDBConnection(db); // 数据库操作完毕，释放资源
			List<DoMoneyEntity> news = new ArrayList<DoMoneyEntity>();
			mAdapter = new PaginationAdapter(news);
			mListview.setAdapter(mAdapter);
			mListview.setOnScrollListener(this);
			mListview.setOnItemClickListener(this);
			loadData(); // 加载数据

		} catch (Exception e) {
			e.printStackTrace();
			MyTool.ToastTip(this, this.getString(R.string.program_exception_e2));
			MyTool.saveExceptionLog(MoneyRecord.this, "MoneyRecord-onCreate",e);
		}

	}

	@SuppressLint("InflateParams")
	private void initView() {
		mback = (LinearLayout) findViewById(R.id.yuebao_record_bank);
		mFooterView = getLayoutInflater().inflate(R.layout.loadmore, null);
		mloadingLinear = (LinearLayout) mFooterView.findViewById(R.id.loading_linear);
		mLoadFinishTextView = (TextView) mFooterView.findViewById(R.id.load_finish_textview); // 使用该方法获取控件属性是查找布局文件来获取
		mListview = (ListView) findViewById(R.id.yuebao_record_listview);
		// The footer is added before onCreate calls setAdapter, which older Android versions
		// require. Its list position equals the adapter count, and onItemClick filters that
		// position out.
		mListview.addFooterView(mFooterView); // 该含数据加载终止提示语和显示加载提示条ProgressBar的布局

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_srl);
	}

	private void setListener() {
		mback.setOnClickListener(this);
		
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Runs the same task as scrolling does. Once yueBaoList is held, no new request is
				// made and the next page is cut from the kept list.
				loadData();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.yuebao_record_bank:
			finish();
			break;
		}
	}

	/**
	 * Written by the worker thread and read by the handler for message 2.
	 */
	private ResultEntity resultEntity = null;//返回结果对象
	private EncTool enc = null;

	/**
	 * 一次查询全部数据放到list集合里面，再分批显示
	 */
	Runnable networkTask = new Runnable() {

		@Override
		public void run() {

			try {
				boolean isGo = true;
				// Passed as arg2 so the handler can tell whether this page still starts at the
				// adapter's next row.
				int count = mAdapter.getCount();// 返回当前mAdapter中已经加载完的数据总数

				// 如果数据结果集合没有数据
				if (yueBaoList == null || yueBaoList.size() < 0) {
					if (enc == null) {
						try {
							enc = Sd.enc;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Map<String, String> map = new HashMap<String, String>();
					map.put(Sd.CODE_VERSION, Sd.OTA_REQUEST_NET_CODE_VERSION);
					map.put("userNo", userObj.getUserNo());
					map.put("userPass", enc.encode(userObj.getUserPass()));
					// The server returns a code and a message. On success the message is a JSON
					// array of records; on failure it is the text shown in the footer.
					resultEntity = OkHttpUtil.okhttpPostResult(OTAConfig.getInstance(MoneyRecord.this).getOtaHost()
							+ "user/aqueryUserDoMoneyList.serv", map);

					if (resultEntity != null) {
						if (Sd.HTTP_FAIL == resultEntity.getCode()) {
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
							isGo = false;
						} else if (Sd.HTTP_SUCCEED == resultEntity.getCode()) {
							try {
								// If parsing throws, yueBaoList stays null and a service error is
								// shown, so the next run sends the request again.
								yueBaoList = JSON.parseArray(resultEntity.getMsg(), DoMoneyEntity.class);
								MAX_COUNT = yueBaoList.size();
							} catch (Exception e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 3;
								handler.sendMessage(msg);
								isGo = false;
							}
						} else {
							Message msg = new Message();
							msg.what = 3;
							handler.sendMessage(msg);
							isGo = false;
						}
					} else {
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
						isGo = false;
					}
				}

				// When isGo is false, an error message has already been sent and no page is built.
				if (isGo) {

					int i = count;
					List<DoMoneyEntity> page = new ArrayList<DoMoneyEntity>();
					// Example with 23 rows: counts 0 and 10 copy indexes 0–9 and 10–19 and end
					// idle. Count 20 copies 20–22, and i stops at 23, which equals MAX_COUNT, so
					// the state is finished. An empty list gives MAX_COUNT 0, no rows and finished
					// at once.
					for (; i < Math.min(count + EACH_COUNT, MAX_COUNT); i++) {
						// The page is handed to the main thread through message 1, which adds
						// its rows to the adapter: a ListView's adapter may change only there.
						page.add(yueBaoList.get(i));
					}

					Message msg = new Message();
					// The state becomes finished only when the last index has been reached; the
					// main thread takes it on together with the page's rows.
					if (i == MAX_COUNT) {
						msg.arg1 = LOAD_STATE_FINISH;// 已显示全部数据
					} else {
						msg.arg1 = LOAD_STATE_IDLE;
					}
					msg.what = 1;
					msg.arg2 = count;
					msg.obj = page;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any other failure also shows the service error, for example a null userObj.
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			} finally {
				// Sent after every run, whichever branch was taken, to end any pull-to-refresh
				// spinner.
				Message msg = new Message();
				msg.what = 4;
				handler.sendMessage(msg);
			}

		}
	};

	/**
	 * 加载数据
	 */
	private void loadData() {
		new Thread(networkTask).start();

	}

	/**
	 * 刷新(加载更多)
	 */
	private void loadMore() {

		// Posted through the handler, so onDestroy's removeCallbacksAndMessages also cancels it if
		// the screen closes within the 500 ms.
		handler.postDelayed(new Runnable() { // 延迟500毫秒后加载
			@Override
			public void run() {
				loadData();
			}
		}, 500);
	}

	/*
	 * 定义listview的滑到边缘的监听事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Fires when the last visible position reaches the total, which includes the footer.
		// Switching to loading first stops the many following scroll callbacks from queuing more
		// loads.
		if ((firstVisibleItem + visibleItemCount == totalItemCount) && loadState == LOAD_STATE_IDLE) {
			loadState = LOAD_STATE_LOADING;
			loadMore();
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * 适配器
	 *
	 */
	class PaginationAdapter extends BaseAdapter {

		/**
		 * Holds only the rows shown so far. It is changed only by message 1 on the main thread.
		 */
		List<DoMoneyEntity> newsItems;

		public PaginationAdapter(List<DoMoneyEntity> newsitems) {
			newsItems = newsitems;
		}

		@Override
		public int getCount() {

			return newsItems == null ? 0 : newsItems.size();
		}

		@Override
		public Object getItem(int position) {

			return newsItems.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The position serves as the id because rows are only ever appended.
			return position;
		}

		public void addNewsItem(DoMoneyEntity newsitem) {

			newsItems.add(newsitem);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and all three fields are set again, so no text from an
			// earlier row remains.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.yuebao_all_record_list_item, null);
			}
			TextView tvTitle = (TextView) convertView.findViewById(R.id.do_name);
			TextView tvDate = (TextView) convertView.findViewById(R.id.do_date);
			TextView tvMoney = (TextView) convertView.findViewById(R.id.do_money);

			tvTitle.setText(newsItems.get(position).getTransactionName());
			tvDate.setText(newsItems.get(position).getTransactionDate() + "");
			
			MyTool.setTextValueNoBaiFenHao(tvMoney, newsItems.get(position).getDoMoney());
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The check drops the footer, whose position equals the adapter count. Lower positions
		// index yueBaoList directly because the adapter holds its first rows in the same order.
		if(yueBaoList != null && position <= mAdapter.getCount() -1){
			try {
				Intent it = new Intent(this, MoneyRecordInfo.class);
				Bundle bundle = new Bundle();
				bundle.putString("doInComeName", yueBaoList.get(position).getTransactionName());
				bundle.putString("doInComeDate", yueBaoList.get(position).getTransactionDate());
				bundle.putDouble("doInComeMoney", yueBaoList.get(position).getDoMoney());
				bundle.putString("orderNo", yueBaoList.get(position).getOrderNo());
				it.putExtras(bundle);
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
				MyTool.ToastTip(this, this.getString(R.string.program_exception_e2));
			}
			
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		try {
			// Clears pending page messages and delayed loads so none of them touch the views after
			// destroy.
			handler.removeCallbacksAndMessages(null);
			// releaseInstance exists only from API 21.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH){
				releaseInstance();  
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
