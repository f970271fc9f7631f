/*
 * Hosts a WebView under a progress indicator and connects its page, progress, title and
 * file-chooser callbacks to the app. The constructors read progressStyle and barHeight, then
 * init() creates the WebView, adds the overlay and installs the two inner clients. The chrome
 * client drives the bar or circle from load progress and hands titles and file-chooser callbacks
 * to MyWebPage. On the first getWebView() call while no cookie manager is cached, it writes login
 * and device cookies for the service host through synCookies before returning the view. gc() tears
 * the WebView down and must come last.
 */
package com.lanlera.liulei.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.sun.beizikeji.ota.MainActivity;
import com.sun.beizikeji.ota.R;
import com.sun.beizikeji.ota.entity.UserEntity;
import com.sun.browser.MyWebPage;
import com.sun.ota.configs.OTAConfig;

import java.net.URLEncoder;

/**
 * Layout holding one WebView plus either a horizontal progress bar or a full-size circle overlay,
 * chosen by its progressStyle attribute.
 */
public class CommWebViewWithProgress extends RelativeLayout {
  private Context context;
  private WebView mWebView = null;
  private ProgressBar progressBar = null;
  private RelativeLayout progressBar_circle = null;
  /**
   * Stored as an int ordinal so it can be compared directly with the attribute value; it stays
   * Horizontal unless the progressStyle attribute says otherwise.
   */
  private int mProgressStyle = ProgressStyle.Horizontal.ordinal();
  /**
   * Used as a raw pixel count, because getDimensionPixelSize returns its default unchanged when
   * barHeight is absent.
   */
  private int DEFAULT_BAR_HEIGHT = 9;// 下载条默认高度
  private int mBarHeight = DEFAULT_BAR_HEIGHT;
  private WebViewClient webViewClient;
  private WebChromeClient webChromeClient;
  private CookieManager cookieManager;
  private String serviceUrl;
  public enum ProgressStyle {
    Horizontal, Circle
  }

  private MainActivity mainActivity;
  /**
   * Without an AttributeSet, the style attributes are resolved only from the context's theme.
   */
  public CommWebViewWithProgress(Context context) {
    super(context);
    this.context = context;
    TypedArray attributes = context.obtainStyledAttributes(R.styleable.WebViewWithProgress);
    // The progress style is an ordinal of ProgressStyle; the defaults apply when the attribute is
    // not set.
    mProgressStyle = attributes.getInt(R.styleable.WebViewWithProgress_progressStyle, mProgressStyle);
    mBarHeight = attributes.getDimensionPixelSize(R.styleable.WebViewWithProgress_barHeight, DEFAULT_BAR_HEIGHT);
    attributes.recycle();
    init();
  }

  public CommWebViewWithProgress(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WebViewWithProgress);
    mProgressStyle = attributes.getInt(R.styleable.WebViewWithProgress_progressStyle, mProgressStyle);
    mBarHeight = attributes.getDimensionPixelSize(R.styleable.WebViewWithProgress_barHeight, DEFAULT_BAR_HEIGHT);
    attributes.recycle();
    init();
  }
  
  /**
   * Only this constructor sets mainActivity, so only views built through it can send the login
   * cookies in getWebView.
   */
  public CommWebViewWithProgress(Context context, MainActivity mainActivity) {
	    super(context);
	    this.context = context;
	    this.mainActivity = mainActivity;
	    TypedArray attributes = context.obtainStyledAttributes(R.styleable.WebViewWithProgress);
	    mProgressStyle = attributes.getInt(R.styleable.WebViewWithProgress_progressStyle, mProgressStyle);
	    mBarHeight = attributes.getDimensionPixelSize(R.styleable.WebViewWithProgress_barHeight, DEFAULT_BAR_HEIGHT);
	    attributes.recycle();
	    init();
  }

  public void setContext(Context context){
    this.context = context;
  }
  
  
  /**
   * Reuses the cached cookie manager for mWebView or fetches it, stores the cookie for the URL,
   * then syncs on every API level; API 21 and later also flush first.
   */
  @SuppressLint("NewApi")
  public void synCookies(Context context, String url, String cookie) {
	  if(cookieManager==null){
		  cookieManager =	MyTool.getCookieManager(mWebView);
	  }
    cookieManager.setCookie(url, cookie);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().sync();
    } else {
      cookieManager.flush();//新版本的cookie立马生效
      CookieSyncManager.getInstance().sync();
    }
  }

  @SuppressLint({ "NewApi", "InflateParams" })
  private void init() {
    try {
      mWebView = new WebView(context);
      addView(mWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      if (mProgressStyle == ProgressStyle.Horizontal.ordinal()) { // 是否显示下载条
        progressBar = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.progress_horizontal, null);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        addView(progressBar, LayoutParams.MATCH_PARENT, mBarHeight);
      } else {
        progressBar_circle = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.progress_circle, null);
        addView(progressBar_circle, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      }

      CookieManager.getInstance().setAcceptCookie(true);
      // KITKAT_WATCH is API 20, so third-party cookies are turned on from API 21, where this
      // method exists.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
      }

      // Both clients are inner classes, so they read this instance's progress views and context.
      webViewClient = new getWebViewClient();
      mWebView.setWebViewClient(webViewClient);
      webChromeClient = new getWebChromeClient();
      mWebView.setWebChromeClient(webChromeClient);
    }  catch (AndroidRuntimeException e){
      try {
        if( e.getMessage().indexOf("No WebView installed")!=-1 ){
          MyTool.showAltDialog(context, 2, context.getString(R.string.no_webview));
        }else{
          MyTool.ToastTip(context, R.string.program_exception_e1);
        }
      }catch (Resources.NotFoundException e1) {
        e1.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
      try {
        if (e.getMessage().indexOf("No WebView installed") != -1) {
          MyTool.showAltDialog(context, 2, context.getString(R.string.no_webview));
        } else {
          MyTool.ToastTip(context, R.string.program_exception_e1);
        }
      } catch (Resources.NotFoundException e1) {
        e1.printStackTrace();
      }
    }
  }
  
  /**
   * Each file-chooser callback below first stores its ValueCallback in MyWebPage and then calls
   * this method, which posts a message with what = 0 to MyWebPage's handler.
   */
  public void openMyWebPageFileChooseProcess(){
    Message msg = new Message();
    msg.what = 0;
    MyWebPage.getInstance().handler.sendMessage(msg);
  }
  
  private class getWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean handled = false;
      // 如果不是 http 开头的URL就交给系统处理
      if (!url.startsWith("http")) {
        // This branch runs only for URLs that do not start with "http", which also excludes every
        // "https" URL, so isHttps is always false here.
        boolean isHttps = url.startsWith("https");
        try {
          if (isHttps || url.startsWith("file:///")) {
            return handled;
          }
          // Starts the payment app's login activity by component name. The intent carries no data
          // from the URL, and a failure to start it only shows a toast.
          if (url.startsWith("alipay://")) {// 支付宝协议
            try {
              Intent intent = new Intent();
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
              intent.setComponent(new ComponentName("com.eg.android.AlipayGphone","com.eg.android.AlipayGphone.AlipayLogin"));// 交给支付宝处理
              context.startActivity(intent);
            } catch (Exception e) {
              Toast.makeText(context, "您可能还没有安装支付宝客户端哦~", Toast.LENGTH_SHORT).show();
            }
            return true;
          }
          // Any other scheme, for example tel: or mailto:, goes to whichever app handles
          // ACTION_VIEW for it. FLAG_ACTIVITY_NEW_TASK is needed because context need not be an
          // Activity.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);// 调起外部的!!
          context.startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
        handled = true;
      }
      return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
      // Any load error replaces the page with the local 404 page and passes the failing URL,
      // encoded, as the sunurl query value.
      view.loadUrl(Sd.HTML_404_FILE_PATH + Uri.encode(failingUrl));
    }
  }

  private class getWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
      super.onProgressChanged(webView, newProgress);
      if (newProgress == 100) {
        if (progressBar != null) {
          progressBar.setVisibility(View.GONE);
        }
        if (progressBar_circle != null) {
          progressBar_circle.setVisibility(View.GONE);
        }
      } else {
        if (mProgressStyle == ProgressStyle.Horizontal.ordinal()) {
          progressBar.setVisibility(View.VISIBLE);
          progressBar.setProgress(newProgress);
        } else {
          progressBar_circle.setVisibility(View.VISIBLE);
        }
      }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {// 全屏切换
      super.onShowCustomView(view, callback);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);
      try {
        // The title goes to MyWebPage's title view; any failure there is only logged, so page
        // loading continues.
        MyWebPage.getInstance().thisTitle.setText(title);
      }catch (Exception e){
        e.printStackTrace();
      }
    }

    // 旧版 WebView 的文件选择回调
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
      Log.i("test", "openFileChooser 1");
      // Single-file callbacks are kept in uploadFile, while onShowFileChooser below stores its
      // array callback in uploadFiles.
      MyWebPage.getInstance().uploadFile = uploadMsg;
      openMyWebPageFileChooseProcess();
     
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
      Log.i("test", "openFileChooser 2");
      MyWebPage.getInstance().uploadFile = uploadMsg;
      openMyWebPageFileChooseProcess();
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
      Log.i("test", "openFileChooser 3");
      MyWebPage.getInstance().uploadFile = uploadMsg;
      openMyWebPageFileChooseProcess();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
      Log.i("test", "openFileChooser 4:filePathCallback.toString()");
      MyWebPage.getInstance().uploadFiles = filePathCallback;
      openMyWebPageFileChooseProcess();
      return true;
    }
   
  }

  public WebView getWebView() {
	 // The whole setup runs only while cookieManager is null, so a synCookies call before the
	 // first getWebView fills the field and skips this block. Any exception inside is logged and
	 // saved, and the WebView is still returned.
	 if(cookieManager==null){
	      try{
	          OTAConfig config = OTAConfig.getInstance(context);
	          if(serviceUrl==null) {
	            serviceUrl = config.getOtaHost();
	            serviceUrl = serviceUrl.substring(0, serviceUrl.indexOf("/sun-ota-web"));
	          }
	        cookieManager =	MyTool.getCookieManager(mWebView);
	        // A logged-in user gets user_id, nickname and img_url cookies, the last two
	        // URL-encoded as UTF-8; otherwise session cookies are removed.
	        if( mainActivity!=null && mainActivity.userLoginEntity!=null && mainActivity.isLogin == true ){
	          UserEntity userLoginEntity = mainActivity.userLoginEntity;
	          synCookies(context, serviceUrl, "user_id="+userLoginEntity.getUserNo());
	          synCookies(context, serviceUrl, "nickname="+URLEncoder.encode( userLoginEntity.getUserName(), "utf-8") );
              String imgurl = "img_url="+URLEncoder.encode( userLoginEntity.getUserPhoto() , "utf-8");
	          synCookies(context, serviceUrl, imgurl );
	        }else{
	          cookieManager.removeSessionCookie();
	        }
	        
	        /*
	         * 添加浏览器信息
	         * */
	        if(config!=null) {
	          // The device details go into one SUN_OTA_BROWSER_INFO cookie holding a JSON object
	          // whose four values are each URL-encoded.
	          JSONObject jsonObj = new JSONObject();
	          jsonObj.put("rom_developer", URLEncoder.encode( MyTool.getSunOTARomDeveloper(context), "utf-8"));
	          jsonObj.put("rom_series", URLEncoder.encode( MyTool.getSunOTARomSeries(context), "utf-8"));
              jsonObj.put("rom_version", URLEncoder.encode( MyTool.getSunOTACurrVersion(context), "utf-8"));
              jsonObj.put("device_name", URLEncoder.encode( MyTool.getSunOTAPhoneModel(context), "utf-8"));
	          synCookies(context, serviceUrl, "SUN_OTA_BROWSER_INFO=" + jsonObj.toString() );
	        }
	      }catch (Exception e){
	        e.printStackTrace();
	        MyTool.saveExceptionLog(context, "CommWebViewWithProgress-getWebView", e);
	      }
	 }
    return mWebView;
  }
  
  public void gc(){
    // Clears context, then detaches and destroys the WebView; after this call the view must not be
    // used again.
    context = null;
    this.removeView(mWebView);
    mWebView.destroy();
  }

}
