package com.sun.beizikeji.ota;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanlera.liulei.login.LoginActivity;
import com.lanlera.liulei.login.ZCActivity;
import com.lanlera.liulei.util.MyTool;

/**
 * 接收其它应用调用本APP的服务
 */
public class ViewActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			Uri uri = this.getIntent().getData();
			String url=uri.toString();
			if("sunota://main".equals(url))
			{
				startActivity(new Intent(this, MainActivity.class));
			}
			else if("sunota://user".equals(url))
			{
				startActivity(new Intent(this, UserInfoSetActivity.class));
			}
			else if(url!=null && url.startsWith("sunota://login"))
			{
				String ref = uri.getQueryParameter("ref");    
				
				Intent intent=new Intent(this, LoginActivity.class);
				
				if(!MyTool.isEmpty(ref) && (ref.startsWith("http://") || ref.startsWith("https://")))
					intent.putExtra("ref", ref);
				
				startActivity(intent);
			}
			else if(url.startsWith("sunota://browser"))
			{
				String webUrl = uri.getQueryParameter("url");  
				if(!MyTool.isEmpty(webUrl) && (webUrl.startsWith("http://") || webUrl.startsWith("https://")))
					MyTool.openSunWeb(ViewActivity.this, webUrl, true);  
			}
			else if("sunota://zc".equals(url)){
				startActivity(new Intent(this, ZCActivity.class));
			}
			else
			{
				startActivity(new Intent(this, MainActivity.class));
			}
		}
		catch(Exception e)
		{
			// An intent with no data URI throws at uri.toString() and ends up here, showing the
			// error toast.
			e.printStackTrace();
			
			MyTool.ToastTip(ViewActivity.this, getString(R.string.program_exception));
		}
		
		finish();
	}
}
