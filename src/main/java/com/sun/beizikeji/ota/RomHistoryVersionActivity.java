/*
 * Shows the ROM version history for this device. loadData starts a background thread that posts
 * device details to the OTA host and turns the reply into a list of RomEntity objects. That list
 * reaches the handler on the main thread through a numbered message, and the handler stores it in
 * romList, which the adapter reads. Tapping a row opens that ROM's update log page. The fields
 * rom, rom_ver and rom_update_time are written by both the adapter and the click listener, so they
 * only hold whatever row was touched last.
 */
package com.sun.beizikeji.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a520wcf.yllistview.YLListView;
import com.alibaba.fastjson.JSON;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.entity.ResultEntity;
import com.sun.beizikeji.ota.entity.RomEntity;
import com.sun.ota.configs.OTAConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RomHistoryVersionActivity extends Activity implements View.OnClickListener{
	private TextView rom_ver,rom_update_time;
	private LinearLayout mback;
	private YLListView romListView;
	private List<RomEntity> romList;
	private RomEntity rom;
	private RomListAdapter mAdapter;
	private ResultEntity resultEntity;
	/**
	 * Gives the anonymous classes a Context to pass on; onDestroy clears it.
	 */
	private RomHistoryVersionActivity instance;
	private View mFooterView;
	private LinearLayout mloadingLinear;  
    private TextView mLoadFinishTextView;  
	/**
	 * Stays null until the network task fills it. Item clicks rely on it, which works because rows
	 * only appear after that task has set it.
	 */
	private OTAConfig config;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rom_history_ver_list);
		instance=this;
		romListView=(YLListView) findViewById(R.id.rom_listView);
		mback=(LinearLayout) findViewById(R.id.rom_list_bank);
		
        // The loadmore layout is attached as a header, not a footer, so while it is shown every
        // list position is shifted by one.
        mFooterView=View.inflate(this, R.layout.loadmore,null);  
        mloadingLinear=(LinearLayout) mFooterView.findViewById(R.id.loading_linear);  
        mLoadFinishTextView=(TextView) mFooterView.findViewById(R.id.load_finish_textview);  
        
        romListView.addHeaderView(mFooterView);
        
        mAdapter=new RomListAdapter();
		romListView.setAdapter(mAdapter);
		
		loadData();
		setListener();
	}

	private void setListener() {
		mback.setOnClickListener(this);
		
		romListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Turns a list position into a romList index: with the loading header still
				// attached, position 1 maps to index 0; after a successful load removes the
				// header, position and index are equal.
				int romListHeaderViewCount=romListView.getHeaderViewsCount();
				
				try {
					rom=romList.get(position-romListHeaderViewCount);
					String url="";
					// A missing row or empty romNo still opens the log page, using the fixed romNo
					// in the else branch.
					if(rom!=null && !MyTool.isEmpty(rom.getRomNo()))
						url=config.getOtaHost().concat("ota/updateLog.serv").concat("?romNo=").concat(rom.getRomNo());
					else
						url=config.getOtaHost().concat("ota/updateLog.serv").concat("?romNo=").concat("1195855890");
					
					MyTool.openSunWeb(instance, url, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void loadData() {
		// Shown before the thread starts so the spinner is visible for the whole request.
		mloadingLinear.setVisibility(View.VISIBLE);
		new Thread(networkTask).start();
	}
	
	Runnable networkTask=new Runnable() {
		@Override
		public void run() {
			try{
				Map<String,String> map=new HashMap<String,String>();
				
				// Loaded lazily on the worker thread on first use.
				if(config==null)
					config=OTAConfig.getInstance(instance);
				
				map.put("phoneModel", MyTool.getSunOTAPhoneModel(RomHistoryVersionActivity.this));
				map.put("currVersion", MyTool.getSunOTACurrVersion(RomHistoryVersionActivity.this));
				map.put("romSeries", MyTool.getSunOTARomSeries(RomHistoryVersionActivity.this));
				map.put("userNo", MyTool.getSunOTARomDeveloper(RomHistoryVersionActivity.this));
				map.put("imei", MyTool.getIMEI(RomHistoryVersionActivity.this));
				map.put("romIntVersion", MyTool.getSunOTARomIntVersion(RomHistoryVersionActivity.this));
				
				// String.valueOf turns a null host into the text "null" instead of throwing.
				resultEntity=OkHttpUtil.okhttpPostResult(String.valueOf(config.getOtaHost()).concat("ota/queryRomHistoryList.serv"), map);
				if(resultEntity!=null)
				{
					// There are three outcomes: code 1 carries the parsed list; code 2 means the
					// server answered with a non-success code, and its msg text is shown; code 3
					// covers no response or any exception, including a JSON parse failure.
					if(Sd.HTTP_SUCCEED==resultEntity.getCode())
					{
						// 列表交给主线程替换并通知 ListView，后台改动会使布局时抛出异常
						Message msg=new Message();
						msg.what=1;
						msg.obj=JSON.parseArray(resultEntity.getMsg(), RomEntity.class);
						handler.sendMessage(msg);
					}
					else
					{
						Message msg=new Message();
						msg.what=2;
						handler.sendMessage(msg);
					}
				}
				else{
					Message msg=new Message();
					msg.what=3;
					handler.sendMessage(msg);
				}									
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Message msg=new Message();
				msg.what=3;
				handler.sendMessage(msg);
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				// romList is replaced only here, on the main thread, so getCount and getView never
				// see it change mid-layout.
				romList=(List<RomEntity>) msg.obj;
				mloadingLinear.setVisibility(View.GONE);
				mLoadFinishTextView.setVisibility(View.GONE);
				mFooterView.setVisibility(View.GONE);
				// Removing the header drops the header count to zero, so later click positions map
				// straight onto romList.
				romListView.removeHeaderView(mFooterView);
				
				mAdapter.notifyDataSetChanged();
			}
			else if(2 == msg.what){
				// A fresh adapter reports zero rows because romList is still null. resultEntity
				// here is the value the worker thread stored before sending code 2.
				romListView.setAdapter(new RomListAdapter());
				mLoadFinishTextView.setText(resultEntity.getMsg());
				mloadingLinear.setVisibility(View.GONE);
				mLoadFinishTextView.setVisibility(View.VISIBLE);
			}
			else if(3 == msg.what){
				mLoadFinishTextView.setText(R.string.service_error);
				mloadingLinear.setVisibility(View.GONE);
				mLoadFinishTextView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	class RomListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// romList is null before the first successful load, so the list shows no rows.
			return romList!=null?romList.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the RomEntity; code that needs the data must index
			// romList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			try{
				if(convertView==null){
					// Inflates only when no recycled view is offered; a recycled view keeps its
					// old text until the setText calls below overwrite it.
					convertView=getLayoutInflater().inflate(R.layout.rom_history_one, null);
				}
				
				rom=romList.get(position);
				
				rom_ver=(TextView) convertView.findViewById(R.id.rom_ver);
				rom_update_time=(TextView) convertView.findViewById(R.id.rom_update_time);
				
				String packType=null;
				// For example, romType "1" appends the full-pack label, "2" appends the OTA-pack
				// label, and any other value shows the version alone.
				if("1".equals(rom.getRomType())){
					packType=instance.getString(R.string.full_pack);
				}
				else if("2".equals(rom.getRomType())){
					packType=instance.getString(R.string.ota_pack);
				}
				
				if(packType!=null)
					rom_ver.setText(rom.getRomVersion()+packType);
				else
					rom_ver.setText(rom.getRomVersion());
				
				String time = rom.getRomDate();
				// Trims a trailing ".0" from the stored time, so 10:20:30.0 is shown as 10:20:30;
				// null is passed through unchanged.
				if(time!=null && time.endsWith(".0"))
					time=time.substring(0, time.length()-2);
				rom_update_time.setText(time);
			}
			catch(Exception e)
			{
				// A failure for one row is logged and a toast is shown; the view is still returned
				// and may show stale text.
				e.printStackTrace();
				try{
					MyTool.ToastTip(instance, instance.getString(R.string.program_exception_e2));
				}
				catch(Exception e1){e1.printStackTrace();}
			}
			
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rom_list_bank:
			finish();
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() { 
		try{
			// Drops any pending result message so nothing is delivered to the handler after the
			// screen is gone.
			handler.removeCallbacksAndMessages(null);
			instance=null;
			
			// releaseInstance exists only from API 21, which is exactly what "greater than
			// KITKAT_WATCH" selects.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				releaseInstance();
            }
		}
		catch(Exception e){e.printStackTrace();}
		
		super.onDestroy();
	}
}
