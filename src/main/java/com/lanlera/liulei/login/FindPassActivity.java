/*
 * Runs a two-step password recovery. The user enters an account number, picks a security question,
 * types its answer and copies a captcha drawn by Code; once the captcha matches, a worker thread
 * posts these fields to the recovery endpoint. On success, the returned user fields join the same
 * sendUserMap, and a dialog asks for the new password twice. Confirming it posts the map again, to
 * the update endpoint, on another thread. The workers never touch views: they set loginTip,
 * alertTitle and isGoMain, then send a what code to handler, which does the UI work on the main
 * thread.
 */
package com.lanlera.liulei.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.lanlera.liulei.data.util.CustomDialog;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.R;
import com.sun.beizikeji.ota.entity.ResultEntity;
import com.sun.beizikeji.ota.entity.UserEntity;
import com.sun.ota.configs.OTAConfig;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale") public class FindPassActivity extends Activity implements OnClickListener 
{
	protected static final String TAG = "FindPassActivity";
	private Button mFindButton;
	private ImageView codeImage;
	private Animation mTranslate;
	private LinearLayout mFindLinearLayout;
	private EditText mUserNoEditText;
	private EditText mCodeEditText;
	private EditText mPassMBEditText;//密保回答
	
	private TextView goLoginButton;
	private TextView goZcButton;
	private Context con;
	/**
	 * Lowercased text of the captcha now shown, so the comparison in onClick ignores case.
	 */
	private String realCode;
	private String mUserNoString;
	private String mPhoneCodeString;
	private String mMBAnsString;
	private Spinner userPassMBSpi;//密保问题
	/**
	 * One-based question number sent as askNo: the spinner's selected item id plus one, so item id
	 * 0 becomes 1.
	 */
	private int userPassMBQusNo;//密保问题编号
	private ResultEntity resultEntity;
	/**
	 * Built fresh on each submit in onClick. findPassTask adds userNo, oldUserPass and userName
	 * from the reply, and the password dialog adds userPass, so both requests read this one map.
	 */
	private Map<String, String> sendUserMap=null;//存入需要更新用户密码的数据
	private SweetAlertDialog pDialog2;
	private UserEntity userEntity;
	private CustomDialog.Builder builder=null;
	private String alertTitle;//弹出框标题
	/**
	 * Message from the last worker run; it is written on a worker thread and read later by
	 * handler.
	 */
	private String loginTip="";
	/**
	 * Cleared at the start of each update run and set only when the update succeeds; case 4 checks
	 * it before offering to go to login.
	 */
	private boolean isGoMain=false;
	@SuppressLint("HandlerLeak")
	
	
	public Handler handler = new Handler() 
	{  
        // Code 0 closes the progress dialog, 1 shows a warning with loginTip, 2 toasts and opens
        // the new-password dialog, and 4 toasts and may offer a return to login.
        @Override
        public void handleMessage(Message msg) 
        {  
             switch (msg.what) 
             {
	             case 0:
	            	 // Both tasks send 0 as soon as the request returns, before judging the
	            	 // result, so the progress dialog closes before any tip appears.
	            	 pDialog2.dismiss();
	            	 break;
	             case 1:
	            	 showWarnAltDialog(loginTip);
	                 break;
	             case 2:
	            	 MyTool.ToastTip(con, loginTip);
	            	 if(!isFinishing())//已离开本界面时不再弹出对话框
	            	 {
	            		 showAlertDialog();
	            	 }
	            	 break;
	             case 4://提示并返回登录界面
	            	 MyTool.ToastTip(con, loginTip);
	            	 // The toast shows in every case; the dialog shows only after a successful
	            	 // update while the activity is still alive.
	            	 if(isGoMain && !isFinishing())
	            	 {
	            		 showTipDialog();
	            	 }
	                 break;
             }
       }
  };
  public void showWarnAltDialog(String text)
  {
	  MyTool.showAltDialog(con, 1, text);
  }
  
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
		initView();
		setListener();
		// Set after the listeners are attached; they read con only on later user events.
		con=this;
		mFindLinearLayout.startAnimation(mTranslate);
		// The first captcha is drawn here, and its text is read right after drawing, as at every
		// redraw in onClick.
		Bitmap bitmap = Code.getInstance().createBitmap();
		codeImage.setImageBitmap(bitmap);
		realCode = Code.getInstance().getCode().toLowerCase();
	}
	
	private void setListener() 
	{
		// The watchers cache each field's text for onClick. A field stays null until its first
		// edit, and onClick treats null the same as empty.
		mUserNoEditText.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				mUserNoString=s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
			}
		});
		
		mCodeEditText.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				mPhoneCodeString=s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
			}
		});
		//密保答案
		mPassMBEditText.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				mMBAnsString=s.toString();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
			}
		});
		userPassMBSpi.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3)
            {
            	// Reads the id from the spinner itself rather than from the callback arguments.
            	userPassMBQusNo=(int) userPassMBSpi.getSelectedItemId()+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
     });
		codeImage.setOnClickListener(this);
		mFindButton.setOnClickListener(this);
		goLoginButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent it = new Intent(FindPassActivity.this,LoginActivity.class);
				startActivity(it);
				finish();
			}
		});
		goZcButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent it = new Intent(FindPassActivity.this,ZCActivity.class);
				startActivity(it);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				finish();
			}
		});
	}

	private void initView() 
	{
		mPassMBEditText=(EditText) findViewById(R.id.zc_userpass_mb);
		mUserNoEditText = (EditText) findViewById(R.id.find_pass_myno_input);
		mCodeEditText = (EditText) findViewById(R.id.find_mypass_code_input);
		mFindButton = (Button) findViewById(R.id.find_mypass_btn);
		codeImage = (ImageView) findViewById(R.id.findpass_showCode);
		mFindLinearLayout = (LinearLayout) findViewById(R.id.find_mypass_linearLayout);
		goLoginButton = (TextView) findViewById(R.id.find_mypass_right_btn);
		goZcButton = (TextView) findViewById(R.id.find_mypass_left_btn);
		userPassMBSpi=(Spinner) findViewById(R.id.findpass_userpass_mb_qus_spi);
		mTranslate = AnimationUtils.loadAnimation(FindPassActivity.this,R.anim.my_translate);
	}
	
	/**
	 * Runs on a worker thread. A null result, a failure code or any exception, including a JSON
	 * parse error, ends with code 1 and a warning; only a success code leads to the password
	 * dialog.
	 */
	Runnable findPassTask=new Runnable()
	{
		@Override
		public void run() 
		{
			try 
			{
				 String url = OTAConfig.getInstance(FindPassActivity.this).getOtaHost() + Sd.userFindPass;
				 resultEntity=OkHttpUtil.okhttpPostResult(url, sendUserMap);
				 Message msg2 = new Message();
				 msg2.what = 0;
				 handler.sendMessage(msg2);
				if(resultEntity!=null)
				{
					if(Sd.HTTP_SUCCEED==resultEntity.getCode())
					{
						loginTip=getString(R.string.check_userinfo_sussess);
						// On success the reply's msg field holds the user as JSON; on failure the
						// same field is shown as plain text.
						userEntity=JSON.parseObject(resultEntity.getMsg(), UserEntity.class);
						// The title is formatted with the user's name; showAlertDialog falls back
						// to a generic title only when this stays null.
						alertTitle=String.format(getString(R.string.update_userPass_title),userEntity.getUserName());
						sendUserMap.put("userNo", userEntity.getUserNo());
						sendUserMap.put("oldUserPass", userEntity.getUserPass());
						sendUserMap.put("userName", userEntity.getUserName());
						Message msg3 = new Message();
						msg3.what = 2;
						handler.sendMessage(msg3);
					}
					else
					{
						loginTip=resultEntity.getMsg();
						Message msg3 = new Message();
						msg3.what = 1;
						handler.sendMessage(msg3);
					}
				}
				else
				{
					loginTip=getString(R.string.net_timeout);
					Message msg3 = new Message();
					msg3.what = 1;
					handler.sendMessage(msg3);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				loginTip=getString(R.string.net_timeout);
				Message msg3 = new Message();
				msg3.what = 1;
				handler.sendMessage(msg3);
			}
		}
	};
	
	Runnable setUserPassTask=new Runnable() 
	{
		@Override
		public void run() 
		{
			try 
			{
				// Cleared so that a failed request does not leave the previous reply in place.
				resultEntity=null;
				String url=OTAConfig.getInstance(FindPassActivity.this).getOtaHost()+Sd.updateUserPass;
				resultEntity=OkHttpUtil.okhttpPostResult(url, sendUserMap);
				Message msg2 = new Message();
				msg2.what = 0;
				handler.sendMessage(msg2);
				// Reset before the result is judged, so an earlier success cannot carry over into
				// this run.
				isGoMain=false;
				if(resultEntity!=null)
				{
					if(Sd.HTTP_SUCCEED==resultEntity.getCode())
					{
						isGoMain=true;
						loginTip=resultEntity.getMsg();
						Message msg3 = new Message();
						msg3.what = 4;
						handler.sendMessage(msg3);
					}
					else
					{
						loginTip=resultEntity.getMsg();
						Message msg3 = new Message();
						msg3.what = 1;
						handler.sendMessage(msg3);
					}
				}
				else
				{
					loginTip=getString(R.string.net_timeout);
					Message msg3 = new Message();
					msg3.what = 1;
					handler.sendMessage(msg3);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// Only this task also saves the exception through MyTool before warning.
				MyTool.saveExceptionLog(con, "FindPassActivityTask", e);
				loginTip=getString(R.string.net_timeout);
				Message msg3 = new Message();
				msg3.what = 1;
				handler.sendMessage(msg3);
			}
		}
	};
	
	@Override
	public void onClick(View v) 
	{
		
		switch (v.getId()) 
		{
		case R.id.findpass_showCode:
			Bitmap bitmap = Code.getInstance().createBitmap();
			codeImage.setImageBitmap(bitmap);
			realCode = Code.getInstance().getCode().toLowerCase();
			break;
			
		case R.id.find_mypass_btn:
			// The checks run in order (account, captcha, answer), and the first empty one shows a
			// toast and stops.
			if(mUserNoString==null||mUserNoString.equals(""))
			{
				Toast.makeText(FindPassActivity.this, getString(R.string.userName_null), Toast.LENGTH_SHORT).show();		
				return;
			}
			if(mPhoneCodeString==null||mPhoneCodeString.equals(""))
			{
				Toast.makeText(FindPassActivity.this, getString(R.string.idencode_null), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(mMBAnsString==null||"".equals(mMBAnsString))
			{
				Toast.makeText(FindPassActivity.this, getString(R.string.please_input_mb_ans), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Read again from the field and lowercased; for example, a typed "AbC7" matches a
			// realCode of "abc7".
			String phoneCode = mCodeEditText.getText().toString().toLowerCase();
			if ("".equals(phoneCode)) 
			{
				Toast.makeText(FindPassActivity.this, getString(R.string.idencode_null), Toast.LENGTH_LONG).show();
				return;
			} 
			else if (phoneCode.equals(realCode)) 
			{
				if (codeImage != null) 
				{
					// A match draws a new captcha at once, so each code is accepted only once and
					// a retry needs the new one.
					bitmap = Code.getInstance().createBitmap();
					codeImage.setImageBitmap(bitmap);
					realCode = Code.getInstance().getCode().toLowerCase();
				}
				
				// Without a network only a toast shows and nothing is sent.
				if(!OkHttpUtil.checkNetworkState(con))
				{
					Toast.makeText(FindPassActivity.this, getString(R.string.please_check_net), Toast.LENGTH_SHORT).show();
				}
				else
				{
				     pDialog2 = new SweetAlertDialog(FindPassActivity.this, SweetAlertDialog.PROGRESS_TYPE)
				        .setTitleText(getString(R.string.checking_userinfo));
				        pDialog2.show();
				        pDialog2.setCancelable(true);
				        // 800 * 66 = 52800 ms with a tick each 1000 ms, so the bar is recoloured
				        // about 52 times; nothing here stops the timer early.
				        new CountDownTimer(800 * 66, 1000) 
				        {
				            @Override
				            public void onTick(long millisUntilFinished) 
				            {
				                pDialog2.getProgressHelper().setBarColor(Sd.randomColor.randomColor());
				            }

				            @Override
				            public void onFinish() 
				            {
				                
				            }
				        }.start();
				        // A new map on each submit, so fields from an earlier attempt do not
				        // remain in the request.
				        sendUserMap=new HashMap<String, String>();
				        // keep the typed answer as is, so a retry does not encode it twice
				        String encodedAns;
				        try 
				        {
				        	// If encoding throws, a toast shows and no request is sent.
				        	encodedAns=Sd.enc.encode(mMBAnsString);
						} 
				        catch (Exception e) 
						{
							e.printStackTrace();
							Toast.makeText(FindPassActivity.this, getString(R.string.program_error), Toast.LENGTH_SHORT).show();
							return;
						}
				        sendUserMap.put(Sd.CODE_VERSION, Sd.OTA_REQUEST_NET_CODE_VERSION);
				        sendUserMap.put("userNo",mUserNoString);
						sendUserMap.put("askNo", userPassMBQusNo+"");
						sendUserMap.put("askAns", encodedAns);
				        // This local Handler hides the field of the same name; its only job is to
				        // start the worker thread after 500 ms.
				        Handler handler = new Handler();
				        handler.postDelayed(new Runnable() 
				        {
					         @Override
					         public void run() 
					         {
					        	 new Thread(findPassTask).start(); 
					         }
				       }, 500);
					
				}
			} 
			else 
			{
				Toast.makeText(FindPassActivity.this, getString(R.string.idencode_error), Toast.LENGTH_SHORT).show();
				return;
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Opens the new-password dialog after a successful check; a new builder is made on each call,
	 * and the click listener reads the passwords through it.
	 */
	public void showAlertDialog()
	{
        builder=new CustomDialog.Builder(this);
    	if(alertTitle==null)
    	{
    		alertTitle=getString(R.string.tip);
    	}
    	builder.setTitle(alertTitle);
		builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				// Both entries must be non-empty and equal. Otherwise both fields are passed to
				// the builder's two methods and a toast is shown, and dialog.dismiss is called
				// only on the matching branch.
				String inputPass=builder.getUserPass();
				String inputAnginPass=builder.getUserPassAngin();
				// This local hides the field, so these messages stay here and never reach handler.
				String loginTip;
				if(inputPass.length()>0&&inputAnginPass.length()>0)
				{
					if(!inputAnginPass.equals(inputPass))
					{
						builder.toPassEidtSport();
						builder.toPassEidtAnginSport();
						loginTip=getString(R.string.userPass_angin_error);
						Toast.makeText(con,loginTip,Toast.LENGTH_SHORT).show();
					}
					else
					{
						dialog.dismiss();
						// Added to the map that still holds the fields from findPassTask, so the
						// update request carries both the user's details and the new password.
						sendUserMap.put("userPass", inputAnginPass);
						pDialog2 = new SweetAlertDialog(FindPassActivity.this, SweetAlertDialog.PROGRESS_TYPE)
				         .setTitleText(getString(R.string.update_userPassing));
				         pDialog2.show();
					     pDialog2.setCancelable(true);
					        new CountDownTimer(800 * 66, 1000) 
					        {
					            @Override
					            public void onTick(long millisUntilFinished) 
					            {
					                pDialog2.getProgressHelper().setBarColor(Sd.randomColor.randomColor());
					            }

					            @Override
					            public void onFinish() 
					            {
					                
					            }
					        }.start();

					        Handler handler = new Handler();
					        handler.postDelayed(new Runnable() 
					        {
						         @Override
						         public void run() 
						         {
						        	 new Thread(setUserPassTask).start(); 
						         }
					       }, 500);
					}
				}
				else
				{
					builder.toPassEidtSport();
					builder.toPassEidtAnginSport();
					loginTip=getString(R.string.userPass_null);
					Toast.makeText(con,loginTip,Toast.LENGTH_SHORT).show();
				}
				
			}
		});

		// Cancelling only closes the dialog; the map and the title stay as they are.
		builder.setNegativeButton(getString(R.string.cacal),new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Shown after a successful update. Cancel only closes the dialog, while confirm opens
	 * LoginActivity and finishes this screen.
	 */
	public void showTipDialog()
  	{
  		builder=null;
  	    pDialog2 = new SweetAlertDialog(FindPassActivity.this, SweetAlertDialog.SUCCESS_TYPE);
  		pDialog2.setTitleText(getString(R.string.reset_userPass_success));
  		pDialog2.setCancelText(getString(R.string.cacal));
    	pDialog2.setConfirmText(getString(R.string.ok));
    	pDialog2.setContentText(getString(R.string.reset_userPass_success_is_login));
    	pDialog2.showCancelButton(true);
    	pDialog2.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() 
        {
            @Override
            public void onClick(SweetAlertDialog sDialog) 
            {
            	sDialog.dismiss();
           }
        })
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() 
           {
                @Override
                public void onClick(SweetAlertDialog sDialog)
                {
                	sDialog.dismiss();
                	Intent it = new Intent(FindPassActivity.this,LoginActivity.class);
        			startActivity(it);
        			finish();
                }
            })
        .show();
  	}
}
