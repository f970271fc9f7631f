/*
 * Sends the app's form POST and GET requests through one shared OkHttp client and parses each
 * response body with fastjson into ResultEntity or Result. All requests pass through call, which
 * adds the referer header from Sd and runs the request synchronously. On any failure it logs and
 * returns null. Because execution blocks, callers must stay off the main thread, as Android
 * forbids network calls there. Separate helpers ask ConnectivityManager about the active network.
 */
package com.lanlera.liulei.data.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.entity.Result;
import com.sun.beizikeji.ota.entity.ResultEntity;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求工具：结果用 fastjson 解析，请求失败或非 2xx 时返回 null（调用方按网络超时处理）
 */
public class OkHttpUtil {
	/**
	 * Allows 10 s to connect and 30 s for each read or write; one client is shared by every call.
	 */
	private static final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.build();

	public static OkHttpClient getOkhttpclient() {
		return client;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which both checks treat as offline.
		return cm.getActiveNetworkInfo();
	}

	/** 是否有可用网络 */
	public static boolean checkNetworkState(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 当前是否为 WIFI 网络 */
	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static ResultEntity okhttpPostResult(String url, Map<String, String> form) {
		return call(url, form(form), ResultEntity.class);
	}

	public static Result okHttpPostNewResult(String url, Map<String, String> form) {
		return call(url, form(form), Result.class);
	}

	public static Result okHttpGetNewResult(String url) {
		return call(url, null, Result.class);
	}

	// 表单内容，值为 null 的字段不提交
	private static FormBody form(Map<String, String> form) {
		FormBody.Builder body = new FormBody.Builder();
		// A null map still yields an empty form body, so the request is a POST, not a GET.
		if (form != null) {
			for (Map.Entry<String, String> entry : form.entrySet()) {
				// A key mapped to null is left out of the request instead of being sent with an
				// empty value.
				if (entry.getValue() != null) {
					body.add(entry.getKey(), entry.getValue());
				}
			}
		}
		return body.build();
	}

	// body 为 null 时 GET，否则 POST
	private static <T> T call(String url, FormBody body, Class<T> type) {
		try {
			Request.Builder request = new Request.Builder().url(url)
					.addHeader(Sd.OTA_REQUEST_NET_REFERER_NAME, Sd.OTA_REQUEST_NET_REFERER);
			// Without a body the builder keeps its default method, GET.
			if (body != null) {
				request.post(body);
			}
			// try-with-resources closes the response, and so releases the connection, on every
			// return path.
			try (Response response = client.newCall(request.build()).execute()) {
				if (!response.isSuccessful()) {
					MyTool.printLog("OkHttpUtil", url + " -> HTTP " + response.code());
					return null;
				}
				// A 2xx reply whose body is not valid JSON throws here and ends in the catch, so
				// it also returns null.
				return JSON.parseObject(response.body().string(), type);
			}
		} catch (Exception e) {
			MyTool.printLog("OkHttpUtil", url + " -> " + e);
			return null;
		}
	}
}
