/*
 * Static wrapper around one shared AsyncHttpClient. Each method turns a relative path into a full
 * URL against BASE_URL and picks the headers. Most calls send a Bearer header built from the
 * current access token. getWithNoHeader and postWithEntity send no Authorization header, and
 * postWithBasicHeader sends client credentials to obtain a token. Responses go straight to the
 * caller's handler.
 */
package com.jalberia.lvxiaomi_user.util;

import android.content.Context;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * 网络请求：所有接口都经过这里，地址相对于BASE_URL
 */
public class MyHttpRestClient {

	/** 服务器地址，可由系统属性 lvxiaomi.api 指定 */
	private static String BASE_URL = System.getProperty("lvxiaomi.api", "http://127.0.0.1:8080/");
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static final String JSON_TYPE = "application/json";

	/**
	 * One client is shared by every request.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void setBaseUrl(String baseUrl) {
		// Affects only requests made after this call.
		BASE_URL = baseUrl;
	}

	public static void get(String url, ResponseHandlerInterface responseHandler) {
		get(url, null, responseHandler);
	}

	public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		// The Bearer header is built again on each call.
		client.get(null, getAbsoluteUrl(url), bearerHeader(), params, responseHandler);
	}

	public static void getWithNoHeader(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void delete(String url, ResponseHandlerInterface responseHandler) {
		client.delete(null, getAbsoluteUrl(url), bearerHeader(), responseHandler);
	}

	public static void postWithEntity(Context context, String url, HttpEntity entity, ResponseHandlerInterface responseHandler) {
		client.post(context, getAbsoluteUrl(url), entity, JSON_TYPE, responseHandler);
	}

	public static void postWithEntityHeader(Context context, String url, HttpEntity entity, ResponseHandlerInterface responseHandler) {
		client.post(context, getAbsoluteUrl(url), bearerHeader(), entity, JSON_TYPE, responseHandler);
	}

	/** 登录取token：客户端凭证放在Basic头里 */
	public static void postWithBasicHeader(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		// NO_WRAP keeps the Base64 text on one line, because a header value cannot contain line
		// breaks.
		String basic = Base64.encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(), Base64.NO_WRAP);
		client.post(null, getAbsoluteUrl(url), new Header[] { new BasicHeader("Authorization", "Basic " + basic) }, params, null, responseHandler);
	}

	private static Header[] bearerHeader() {
		// The token is read at request time, so a token stored after login or replaced later
		// applies to the next request; the application must already exist.
		return new Header[] { new BasicHeader("Authorization", "Bearer " + MyApplication.getInstance().getAccessToken().getToken()) };
	}

	/**
	 * Joins with exactly one slash. A base ending in / plus /routes drops one slash, a base
	 * without / plus routes adds one, and any other mix is concatenated as is.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		if (BASE_URL.endsWith("/") && relativeUrl.startsWith("/")) {
			return BASE_URL + relativeUrl.substring(1);
		}
		if (!BASE_URL.endsWith("/") && !relativeUrl.startsWith("/")) {
			return BASE_URL + "/" + relativeUrl;
		}
		return BASE_URL + relativeUrl;
	}
}
