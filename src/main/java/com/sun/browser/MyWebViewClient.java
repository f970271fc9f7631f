/*
 * Keeps http(s) and local file URLs inside the WebView and hands every other scheme to the system
 * as a view intent. A page that fails to load is replaced by the local error page, with the
 * failing URL attached.
 */
package com.sun.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlera.liulei.util.Sd;

/**
 * 通用 WebViewClient：非 http 链接交给系统处理，加载出错时显示本地 404 页面
 */
public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself; the prefix check also matches
        // https.
        if (url.startsWith("http") || url.startsWith("file:///")) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // True is returned even when no app handled the link, so the WebView never tries to load
        // the non-http URL.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The failing URL is URI-encoded so it can be appended to the error-page path as a single
        // value.
        view.loadUrl(Sd.HTML_404_FILE_PATH + Uri.encode(failingUrl));
    }
}
