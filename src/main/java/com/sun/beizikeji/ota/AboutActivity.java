/*
 * Shows an about screen with the installed version name and rows that open feedback pages, Weibo
 * or QQ contacts, or an app update check. onCreate routes every row to the one onClick handler and
 * hides the developer QQ and Weibo rows when Sd.developerQQ or Sd.developerWeiBo is null or empty.
 * Weibo and QQ links try the native app first, then fall back to an in-app page or to copying the
 * account to the clipboard. The static instance refers to this activity from onCreate until
 * onDestroy clears it.
 */
package com.sun.beizikeji.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.browser.MyWebPage;
import com.sun.ota.configs.OTAConfig;
import com.sun.ota.tasks.CheckAppUpdateTask;

public class AboutActivity extends Activity implements View.OnClickListener {
    public static AboutActivity instance = null;
private LinearLayout  qq_1, qq_2, weibo_2, weibo_3, weibo_4,  smart_kf,app_updata;

    private LinearLayout mback;
    private TextView currVerText;

    /**
     * Reads versionName from the package manager and falls back to "1.0" if the lookup throws.
     */
    public String getVersion(Context context) {
        String version = "1.0";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_sun);
        instance = this;

        mback = (LinearLayout) findViewById(R.id.auto_set_bank);
        currVerText = (TextView) findViewById(R.id.currVer);
        currVerText.setText(getVersion(this));
        weibo_2 = (LinearLayout) findViewById(R.id.weibo_2);

        qq_1 = (LinearLayout) findViewById(R.id.qq_1);
        qq_2 = (LinearLayout) findViewById(R.id.qq_2);

        weibo_3 = (LinearLayout) findViewById(R.id.weibo_3);
        weibo_4 = (LinearLayout) findViewById(R.id.weibo_4);

        smart_kf = (LinearLayout) findViewById(R.id.smart_kf);
        app_updata = (LinearLayout) findViewById(R.id.app_updata);
        mback.setOnClickListener(this);
        weibo_2.setOnClickListener(this);
        weibo_3.setOnClickListener(this);
        weibo_4.setOnClickListener(this);

        qq_1.setOnClickListener(this);
        qq_2.setOnClickListener(this);
        smart_kf.setOnClickListener(this);
        app_updata.setOnClickListener(this);
        // An empty developer QQ hides both the row and the qq2_line2 view; otherwise the row label
        // is filled from the qq_text_2 format with Sd.developerName, and the Weibo block below
        // follows the same rule.
        if(Sd.developerQQ == null || "".equals(Sd.developerQQ)){
            qq_2.setVisibility(View.GONE);
            findViewById(R.id.qq2_line2).setVisibility(View.GONE);
        }else{
            TextView developerQqText = (TextView)findViewById(R.id.developer_qq);
            developerQqText.setText(String.format(getString(R.string.qq_text_2), Sd.developerName));
        }
        if(Sd.developerWeiBo == null || "".equals(Sd.developerWeiBo)){
            weibo_4.setVisibility(View.GONE);
            findViewById(R.id.weibo_4_line).setVisibility(View.GONE);
        }else {
            TextView developerWeiboText = (TextView)findViewById(R.id.developer_weibo);
            developerWeiboText.setText(String.format(getString(R.string.sun_weibo_4_text), Sd.developerName));
        }
    }
    /**
     * Tries the sinaweibo user page for the numeric uid; if no app handles it, startActivity
     * throws and MyWebPage opens the weibo.com address instead; the id is copied to the clipboard
     * only when that also fails.
     */
    public void openWeiBo(String id){//id是数字型的
        try{
            Intent it=new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://userinfo?uid="+id));
            startActivity(it);
        }catch(Exception e){
            try {
                Intent it = new Intent(this, MyWebPage.class);
                Bundle bundle = new Bundle();
                bundle.putString("urlAddress","http://weibo.com/" + id);
                it.putExtras(bundle);
                startActivity(it);
            }catch (Exception e1){
                Toast.makeText(this, "微博账号已经复制到粘贴板啦~", Toast.LENGTH_LONG).show();
                copy(id, this); ///copy到剪贴板
            }
        }
    }
    /**
     * Trims surrounding whitespace before storing, using the text-only ClipboardManager.setText.
     */
    public static void copy(String content, Context context) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
    }
    /**
     * Opens a chat through the mqqwpa scheme; when nothing handles it, the number is copied to the
     * clipboard, with no web fallback in between.
     */
    public void openQQ(String qq){
        try{
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin="+qq+"&version=1"));
            startActivity(it);
        }catch(Exception e){
            Toast.makeText(this, "QQ号码已经复制到粘贴板，赶快打开QQ试试吧~",Toast.LENGTH_LONG).show();
            copy(qq, this); ///copy到剪贴板
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.auto_set_bank:
                finish();
                break;
            case R.id.app_updata :
                // The task is started only while its status is not RUNNING, so repeated taps
                // during a check start nothing more; the activity is passed as the task argument.
                CheckAppUpdateTask checkTask = CheckAppUpdateTask.getInstance(false);
                if (!checkTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,AboutActivity.this);
                }
                break;
            case R.id.smart_kf :
                // Both web rows build their address by appending a page name to the OTA host,
                // differing only in the page and the final flag passed to openSunWeb.
                MyTool.openSunWeb(this, OTAConfig.getInstance(this).getOtaHost() + "smartBots.html", true);
                break;
            case R.id.weibo_2 :
                MyTool.openSunWeb(this, OTAConfig.getInstance(this).getOtaHost() + "userFeedback.html", false);
                break;
            case R.id.qq_1 :
                openWeiBo("1000000001");
                break;
            case R.id.qq_2 :
               openQQ(Sd.developerQQ);
                break;
            case R.id.weibo_4:
                openWeiBo(Sd.developerWeiBo);
                break;
            case R.id.weibo_3 :
                openWeiBo("1000000002");
                break;
            default :

                break;

        }

    }

    @SuppressLint("NewApi")
    @Override
    @SuppressWarnings("deprecation")
    protected void onDestroy() {
        // Clears the static reference first so instance never points at a destroyed activity,
        // swaps in an empty layout, and above KITKAT_WATCH calls releaseInstance; any failure is
        // only printed, so super.onDestroy still runs.
        try {
            instance = null;
            setContentView(R.layout.empty_view);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                releaseInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
