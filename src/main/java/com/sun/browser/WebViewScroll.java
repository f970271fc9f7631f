/*
 * WebView subclass that adds only the single-context constructor.
 */
package com.sun.browser;

import android.content.Context;
import android.webkit.WebView;

public class WebViewScroll extends WebView {
    public WebViewScroll(Context context) {
        super(context);
    }
}
