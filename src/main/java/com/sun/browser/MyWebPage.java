/*
 * Hosts a web page in a progress-wrapped WebView inside an activity, set up from the launching
 * intent's extras or its data URI. onCreate builds the views, enables cookies and WebSettings,
 * registers a download listener and a script bridge named "Android", then loads the URL. The
 * toolbar drives sharing, an optional popup menu, reload and close. A handler message and
 * onActivityResult together complete file uploads through the public callback fields. The static
 * instance is set once the WebView exists and is cleared by destroyFun, which onDestroy calls
 * before the superclass.
 */
package com.sun.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.liulei.util.CommWebViewWithProgress;
import com.lanlera.liulei.util.MyTool;
import com.sun.beizikeji.ota.ChooseAutoCheck;
import com.sun.beizikeji.ota.MainActivity;
import com.sun.beizikeji.ota.R;
import com.sun.beizikeji.ota.RomHistoryVersionActivity;
import com.sun.ota.configs.AppConfig;

@SuppressLint({"HandlerLeak", "NewApi"})
public class MyWebPage extends Activity implements View.OnClickListener, DownloadListener, PopupMenu.OnMenuItemClickListener {

    // Set in onCreate only after the WebView is obtained, and cleared in destroyFun; the script
    // bridge, the file chooser and the download handler reach the activity through it.
    private static MyWebPage instance;

    private WebView webView;
    private CommWebViewWithProgress mWebViewWithProgress;
    private LinearLayout mback;
    private LinearLayout mshare_btn;
    private LinearLayout my_web_layout;

    public TextView thisTitle;

    private String url;
    // Turned off only by the extra isSupportShare = "0"; shareWebPage then shows a toast instead
    // of the chooser.
    private boolean isSupportShare = true;//是否支持分享
    private boolean isSet = false;
    // True when the intent passes isMoreMenu = "1"; the share button then opens the popup menu
    // instead of sharing directly.
    private boolean isMoreMenu = false;

    // Pending upload callbacks in single and multiple URI forms; onActivityResult gives whichever
    // is set the chosen file or null, then clears it so each is answered once.
    public ValueCallback<Uri> uploadFile;
    public ValueCallback<Uri[]> uploadFiles;
    // Message what 0 opens the system file chooser, and any other code is ignored; the result
    // arrives in onActivityResult with request code 0.
    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    openFileChooseProcess();
                    break;

                default:
                    break;
            }
        };
    };

    private ImageView sun_web_more_icon;
    // Built lazily on the first menu tap and then reused, so it stays anchored to the view passed
    // that first time.
    private PopupMenu popupMenu;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_page_activity);
        initView();
        webView = mWebViewWithProgress.getWebView();
        // Without a WebView nothing else can be set up, so the method stops after a toast, leaving
        // instance and the listeners unset.
        if(webView == null) {
            MyTool.ToastTip(this,R.string.sun_web_init_fail);
            return;
        }
        instance = this;
        setListener();
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Cookies are enabled on API levels above KITKAT; third-party cookies for this WebView
        // also need a level above KITKAT_WATCH, where that method exists.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }
        // isSet is cleared just before the check, so the settings block below runs on every
        // onCreate.
        isSet = false;
        if(isSet == false) {
            final WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);// 设置支持js
            ws.setAllowFileAccess(true);
            ws.setSupportZoom(true);
            ws.setBuiltInZoomControls(true);
            ws.setDisplayZoomControls(false);
            ws.setDomStorageEnabled(true);
            ws.setLoadsImagesAutomatically(true);
            ws.setDatabaseEnabled(true);
            ws.setGeolocationEnabled(true);
            ws.setJavaScriptCanOpenWindowsAutomatically(true);
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);
            ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            ws.setBlockNetworkImage(false);
            ws.setLoadWithOverviewMode(true);//把初始加载比例设置为全部尺寸
            ws.setPluginState(WebSettings.PluginState.ON);
            // On levels above JELLY_BEAN, file URLs are barred from reading other file URLs or
            // other origins.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                ws.setAllowFileAccessFromFileURLs(false);
                ws.setAllowUniversalAccessFromFileURLs(false);
            }
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            isSet = true;
            // Downloads go to onDownloadStart, and the JSInterface is visible to page scripts as
            // the global object Android.
            webView.setDownloadListener(this);
            webView.addJavascriptInterface(new JSInterface(), "Android");//添加支持SunOtaJs
        }

        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                try {
                    String isSupportShareStr = bundle.getString("isSupportShare");
                    // Only the exact string "0" turns sharing off; a missing or other value keeps
                    // the default true.
                    if (isSupportShareStr != null && "0".equals(isSupportShareStr)) {
                        isSupportShare = false;
                    }

                    String isMoreNemu = bundle.getString("isMoreMenu");
                    if (isMoreNemu != null && "1".equals(isMoreNemu)) {
                        isMoreMenu = true;
                        if (sun_web_more_icon == null) {
                            sun_web_more_icon = (ImageView) this.findViewById(R.id.sun_web_more_icon);
                        }
                        // The icon is resized to wrap its content and given the menu drawable, so
                        // it takes that drawable's own size.
                        ViewGroup.LayoutParams ly = sun_web_more_icon.getLayoutParams();
                        ly.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        ly.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        sun_web_more_icon.setImageResource(R.drawable.ic_actionbar_menu_white);
                    }

                    // An explicit urlAddress extra wins: once it is non-empty and loaded, the
                    // method returns and the intent's data URI is not used.
                    url = bundle.getString("urlAddress");
                    if (!MyTool.isEmpty(url)) {
                        loadHtml(url);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = getIntent();
            // Fallback for intents that carry a URI as data; with neither a URL extra nor data,
            // nothing is loaded.
            if (intent != null && intent.getDataString() != null) {
                url = intent.getDataString();
                loadHtml(url);
            }
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.program_exception_e1,Toast.LENGTH_SHORT).show();
            MyTool.saveExceptionLog(instance, "MyWebPage-loadHtml", e);
        }
    }

    private void showPopupMenu(View view) {
        if(popupMenu == null) {
            // View当前PopupMenu显示的相对View的位置
            popupMenu = new PopupMenu(this, view);
            // menu布局
            popupMenu.getMenuInflater().inflate(R.menu.curr_ver_more_menu, popupMenu.getMenu());
            // menu的item点击事件
            popupMenu.setOnMenuItemClickListener(this);
        }
        if(popupMenu != null) {
            popupMenu.show();
        }
    }

    private void initView() {
        // The progress wrapper owns the WebView and is added to my_web_layout at full width and
        // wrapped height.
        mWebViewWithProgress = new CommWebViewWithProgress(this,MainActivity.instance);
        my_web_layout = (LinearLayout) this.findViewById(R.id.my_web_layout);
        my_web_layout.addView(mWebViewWithProgress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mback = (LinearLayout)this.findViewById(R.id.web_con_bank);
        mshare_btn = (LinearLayout)this.findViewById(R.id.web_share_btn);
        thisTitle = (TextView)this.findViewById(R.id.web_con_title);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListener() {
        mback.setOnClickListener(this);
        mshare_btn.setOnClickListener(this);
        thisTitle.setOnClickListener(this);
    }

    // Failures from loadUrl are shown as a toast and written to the exception log rather than
    // thrown.
    public void loadHtml(String url) {
        try {
            webView.loadUrl(url);
        } catch(Exception e) {
            Toast.makeText(this, R.string.program_exception_e1,Toast.LENGTH_SHORT).show();
            MyTool.saveExceptionLog(instance, "MyWebPage-loadHtml", e);
        }
    }

    // Builds a plain-text send intent whose text is the share_web_msg_text format filled with the
    // page title and current URL, using the sunota_title string when the title is empty. A chooser
    // lets the user pick the target app, and if none can be started a tip is shown.
    public void shareWebPage() {
        if(isSupportShare) {
            try {
                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_web_msg_title));
                String webTitle = webView.getTitle();
                if(MyTool.isEmpty(webTitle)) {
                    webTitle = getString(R.string.sunota_title);
                }
                String shareText = String.format(getString(R.string.share_web_msg_text),webTitle,webView.getUrl());
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(
                        Intent.createChooser(intent, getText(R.string.share_web_title))
                );
            } catch (Exception e) {
                e.printStackTrace();
                MyTool.ToastTip(this,getString(R.string.no_open_program));
            }
        } else {
            Toast.makeText(this, getString(R.string.no_support_share), Toast.LENGTH_SHORT).show();
        }
    }

    public void onClick(View v) {
        try {
            // The share button either opens the popup menu or shares, the back button finishes the
            // activity, and tapping the title reloads the page when a URL is loaded.
            switch (v.getId()) {
                case R.id.web_share_btn:
                    try {
                        if(isMoreMenu) {
                            showPopupMenu(v);
                        } else {
                            shareWebPage();
                        }
                    } catch(Exception ex) {
                        Toast.makeText(this, getString(R.string.program_exception_e1), Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                    break;
                case R.id.web_con_bank:
                    this.finish();
                    break;
                case R.id.web_con_title:
                    if(!MyTool.isEmpty(webView.getUrl())) {
                        webView.reload();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyTool.ToastTip(this,R.string.program_error);
        }
    }
    //打开文件选择器
    public void openFileChooseProcess() {
        // Asks for any openable content type; request code 0 is the one onActivityResult matches
        // for uploads.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            instance.startActivityForResult(Intent.createChooser(intent,"选择文件"),0);
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(this,getString(R.string.no_open_program),Toast.LENGTH_SHORT).show();
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK and CANCELED results are handled; any other result code leaves the callbacks
        // pending.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case 0: {//自己定义返回代码
                    if(uploadFile != null) {
                        // The chosen URI is read from the result intent's data, or is null when no
                        // intent came back.
                        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                        uploadFile.onReceiveValue(result);
                        uploadFile = null;
                    }
                    if(uploadFiles!=null){
                        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                        // The multiple-file callback receives the single chosen URI wrapped in a
                        // one-element array.
                        uploadFiles.onReceiveValue(new Uri[]{result});
                        uploadFiles = null;
                    }
                    break;
                }
                default:
                    //do nothing
                    break;
            }
        } else if(resultCode == RESULT_CANCELED) {
            // Cancelling answers both callbacks with null, which finishes the page's pending
            // upload request.
            if(uploadFile != null) {
                uploadFile.onReceiveValue(null);
                uploadFile = null;
            }
            if(uploadFiles!=null){
                uploadFiles.onReceiveValue(null);
                uploadFiles = null;
            }
        }
    }

    //JS接口实现
    private class JSInterface {//API>=17 JS只能访问带@JavascriptInterface的方法
        @JavascriptInterface
        public void doSunOTAJs(final String arg) {
            // 页面脚本在 WebView 的后台线程调用此方法，提示和对话框须回到主线程
            runOnUiThread(new Runnable() {
                public void run() {
                    doSunOTAJsOnUi(arg);
                }
            });
        }

        /**
         * Dispatches on the argument. "openSunOTAAboutMenu" stores the about-menu flag once and
         * tells the user whether it was newly opened. "ShowTipDialog??text" shows everything after
         * the first "??" in a dialog: for "ShowTipDialog??Hello", "??" is at index 13 and the
         * substring from 15 is "Hello". Other strings are ignored.
         */
        private void doSunOTAJsOnUi(String arg) {
            try {
                if("openSunOTAAboutMenu".equals(arg)) {
                    if(!AppConfig.getIsOpenAboutMenu(MyWebPage.instance)) {
                        AppConfig.persistIsOpenAboutMenu(true,MyWebPage.instance);
                        MyTool.ToastTip(MyWebPage.instance,R.string.open_ycjn_ok);
                    } else {
                        MyTool.ToastTip(MyWebPage.instance,R.string.opened_ycjn);
                    }
                } else if(arg != null && arg.startsWith("ShowTipDialog") && arg.indexOf("??") != -1) {
                    //格式: ShowTipDialog??提示内容
                    MyTool.showAltDialog(MyWebPage.instance,3,arg.substring(arg.indexOf("??") + 2));
                }
            } catch(Exception e) {
                // Errors are only printed, and the script call returns normally.
                e.printStackTrace();
            }
        }
    }

    // Returns null once destroyFun has run.
    public static MyWebPage getInstance() {
        return instance;
    }

    // 释放WebView及其布局，避免内存泄漏
    public void destroyFun() {
        // Order matters here. Pending handler messages are dropped, and the WebView is detached
        // from its parent and emptied before destroy is called. The wrapper and the layout are
        // then stripped, so the destroyed WebView is no longer in the view tree.
        try {
            if (webView != null) {
                handler.removeCallbacksAndMessages(null);
                mWebViewWithProgress.setContext(null);

                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
                // Disabling scripts, loading an empty document and removing the Android bridge
                // stop page code from calling back into the activity during teardown.
                webView.getSettings().setJavaScriptEnabled(false);
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.removeJavascriptInterface("Android");
                webView.removeCallbacks(null);
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);
                ViewParent progressParent = mWebViewWithProgress.getParent();
                if(progressParent != null) {
                    ((ViewGroup) progressParent).removeView(mWebViewWithProgress);
                }
                mWebViewWithProgress.removeAllViews();
                mWebViewWithProgress.removeAllViewsInLayout();
                my_web_layout.removeView(mWebViewWithProgress);
                my_web_layout.removeAllViews();

                webView.destroy();
                webView.destroyDrawingCache();
                mWebViewWithProgress.destroyDrawingCache();
                my_web_layout.destroyDrawingCache();

                webView = null;
                // Replaces the layout with an empty view so the released views are not shown.
                setContentView(R.layout.empty_view);
            }
            // instance is cleared even when the WebView was never created; releaseInstance exists
            // only on levels above KITKAT_WATCH, hence the check.
            instance = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                releaseInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // WebView teardown runs first, then the normal activity destruction.
        destroyFun();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back first walks the WebView history. The default handling runs only when there is no
        // earlier page or another key was pressed, and for back that closes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();// goBack()表示返回webView的上一页面
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    // Last URL handed to a viewer, used to drop repeated starts for the same URL.
    private String download_url_one;
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            // Consecutive duplicates are skipped: downloads of A, A, B open a viewer for A and
            // then for B. Each URL goes to whatever app handles ACTION_VIEW for it.
            if(!url.equals(download_url_one)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri); //启动
                download_url_one = url;
                MyWebPage.getInstance().startActivity(intent);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // Share reuses shareWebPage, and the other two items open activities of this package by class
    // name; returning false leaves the click unconsumed.
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_share:
                shareWebPage();
                break;
            case R.id.action_set:
                MyTool.goApp(this,getPackageName(),ChooseAutoCheck.class.getName());
                break;
            case R.id.action_see_all_ver:
                MyTool.goApp(this,getPackageName(),RomHistoryVersionActivity.class.getName());
                break;
        }
        return false;
    }
}
