/*
 * Keeps one cookie store for the whole process and hands out HTTP contexts that point at it, so
 * cookies from a login response go out with later requests that use such a context. setCookie
 * swaps the store, leaving earlier contexts on the old one, while clearCookie empties the current
 * store in place.
 */
package com.belrimex.yznews.constant;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 共享登录Cookie，登录后的请求都带上它
 */
public class ShareCookie {

	private static CookieStore cookieStore = new BasicCookieStore();

	public static CookieStore getCookie() {
		return cookieStore;
	}

	public static void setCookie(CookieStore store) {
		cookieStore = store;
	}

	public static void clearCookie() {
		cookieStore.clear();
	}

	public static HttpContext getHttpContext() {
		// A fresh context on each call, but every context shares the current cookieStore object.
		HttpContext context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		return context;
	}
}
