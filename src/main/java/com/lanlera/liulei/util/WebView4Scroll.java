/*
 * Links a scrolling web view to a SwipeRefreshLayout, which can be given at construction or
 * replaced later, and updates it on every scroll change.
 */
package com.lanlera.liulei.util;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.sun.browser.WebViewScroll;

/**
 * 页面滚动到顶部时才允许下拉刷新
 */
public class WebView4Scroll extends WebViewScroll {
	private SwipeRefreshLayout swipeRefreshLayout;

	public WebView4Scroll(Context context, SwipeRefreshLayout swipeRefreshLayout) {
		super(context);
		this.swipeRefreshLayout = swipeRefreshLayout;
	}

	public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
		this.swipeRefreshLayout = swipeRefreshLayout;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (swipeRefreshLayout != null) {
			// t is the new vertical offset, so any value above 0 turns off the refresh gesture; a
			// null layout skips the update.
			swipeRefreshLayout.setEnabled(t == 0);
		}
	}
}
