/*
 * A RelativeLayout holding a WebView4Scroll plus either a horizontal progress bar or a circular
 * progress overlay, chosen by the progressStyle attribute. Each constructor reads its settings and
 * then calls init. init adds the web view first, so the progress view added after it sits on top.
 * It sets the cache mode from the network state, turns on cookies and JavaScript, and drives the
 * progress view from WebChromeClient progress events. onDestroy tears the web view down and must
 * be called by the owner.
 */
package com.sun.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.WebView4Scroll;
import com.sun.beizikeji.ota.R;
import com.sun.browser.MyWebViewClient;

public class CommWebViewWithProgressNoTitle extends RelativeLayout {

    private Context context;
    private WebView4Scroll webView = null;
    private ProgressBar progressBar = null;
    private RelativeLayout progressBar_circle = null;
    /**
     * Held as an int ordinal because the styleable attribute yields an int: 0 means Horizontal and
     * 1 means Circle.
     */
    private int progressStyle = ProgressStyle.Horizontal.ordinal();
    /**
     * Default bar height in pixels, used when the barHeight attribute is absent, since
     * getDimensionPixelSize returns its default unchanged.
     */
    private int DEFAULT_BAR_HEIGHT = 9;
    private int barHeight = DEFAULT_BAR_HEIGHT;
    private SwipeRefreshLayout swipeRefreshLayout;

    public enum ProgressStyle {
        Horizontal, Circle;
    }

    /**
     * Reads no attributes, so this form always gets a horizontal bar 9 pixels tall and no
     * SwipeRefreshLayout.
     */
    public CommWebViewWithProgressNoTitle(Context cntxt) {
        super(cntxt);
        context = cntxt;
        init();
    }

    public CommWebViewWithProgressNoTitle(Context cntxt, AttributeSet attrs) {
        super(cntxt, attrs);
        // A failure here shows a toast and logs the error; if it happens before init, webView
        // stays null and getWebView returns null.
        try {
            context = cntxt;
            TypedArray a = cntxt.obtainStyledAttributes(attrs, R.styleable.WebViewWithProgress);
            progressStyle = a.getInt(R.styleable.WebViewWithProgress_progressStyle, ProgressStyle.Horizontal.ordinal());
            barHeight =
                    a.getDimensionPixelSize(R.styleable.WebViewWithProgress_barHeight, DEFAULT_BAR_HEIGHT);
            a.recycle();
            init();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(cntxt.getApplicationContext(), R.string.program_exception_e1, Toast.LENGTH_SHORT).show();
            MyTool.saveExceptionLog(cntxt.getApplicationContext(), "CommWebViewWithProgressNoTitle-super(context, attrs)", e);
        }

    }

    public CommWebViewWithProgressNoTitle(Context cntxt, SwipeRefreshLayout swipeRefreshLayout) {
        super(cntxt);
        try {
            context = cntxt;
            this.swipeRefreshLayout = swipeRefreshLayout;
            // With no AttributeSet, the values come only from the theme or the defaults.
            TypedArray a = cntxt.obtainStyledAttributes(R.styleable.WebViewWithProgress);
            progressStyle = a.getInt(R.styleable.WebViewWithProgress_progressStyle, ProgressStyle.Horizontal.ordinal());
            barHeight = a.getDimensionPixelSize(R.styleable.WebViewWithProgress_barHeight, DEFAULT_BAR_HEIGHT);
            a.recycle();
            init();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(cntxt.getApplicationContext(), R.string.program_exception_e1, Toast.LENGTH_SHORT).show();
            MyTool.saveExceptionLog(cntxt.getApplicationContext(), "CommWebViewWithProgressNoTitle-super(context, swipeRefreshLayout)", e);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "InflateParams"})
    private void init() {
        // swipeRefreshLayout must be assigned before init, as the third constructor does, because
        // it is passed to the web view only here.
        webView = new WebView4Scroll(context, swipeRefreshLayout);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Any style value other than the Horizontal ordinal gives the circular overlay.
        if (progressStyle == ProgressStyle.Horizontal.ordinal()) {
            progressBar = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.progress_horizontal, null);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        } else {
            progressBar_circle = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.progress_circle, null);
            addView(progressBar_circle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        WebSettings webSettings = webView.getSettings();
        webView.setWebViewClient(new MyWebViewClient() {
        });

        // When offline, cached pages are used even if expired, and the network is tried only when
        // there is no cached copy.
        if (OkHttpUtil.checkNetworkState(context)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        CookieManager.getInstance().setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from API 21 on, which is the first level above
        // KITKAT_WATCH.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 both views are hidden with null checks. Below 100, only the view of the
                // chosen style is touched, because the other one was never created and is null.
                if (newProgress == 100) {
                    if (progressBar != null) {
                        progressBar.setVisibility(GONE);
                    }
                    if (progressBar_circle != null) {
                        progressBar_circle.setVisibility(GONE);
                    }
                } else {
                    if (progressStyle == ProgressStyle.Horizontal.ordinal()) {
                        progressBar.setVisibility(VISIBLE);
                        progressBar.setProgress(newProgress);
                    } else {
                        progressBar_circle.setVisibility(VISIBLE);
                    }
                }
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Loading is stopped and the swipe layout is detached before the view is removed from this
     * layout and destroyed, so nothing refers to a destroyed WebView.
     */
    public void onDestroy() {
        if (webView != null) {
            //销毁
            context = null;
            webView.stopLoading();
            webView.setSwipeRefreshLayout(null);
            webView.removeAllViews();
            this.removeView(webView);
            webView.destroy();
            webView.destroyDrawingCache();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is acted on; every event, including that one, then goes to the
        // RelativeLayout handler.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getScrollY() <= 0) {
                    // 当scroll回到顶部时，强制向下移动1
                    scrollTo(0, 1);
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
