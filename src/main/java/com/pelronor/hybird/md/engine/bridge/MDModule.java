/*
 * Base class for native modules that MDWebview invokes by name. Each module keeps the context and
 * the webview it was built with. It answers the page by passing a callbackId back through the
 * webview's callback, either directly or, when the result is ready off the main thread, after a
 * post to the main looper.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 原生模块基类：页面通过 MDWebview 调用其公开方法 method(String params, String callback)，结果经回调交还页面。
 */
public class MDModule {
	protected Context mContext;
	protected MDWebview mWebView;

	public MDModule(Context context, MDWebview webView) {
		mContext = context;
		mWebView = webView;
	}

	/**
	 * Casts the context, so this works only when the module was built with an Activity. Results
	 * come back through onActivityResult only if that Activity forwards them, as MainActivity
	 * does.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		((Activity) mContext).startActivityForResult(intent, requestCode);
	}

	/**
	 * Does nothing here; a subclass overrides it to receive the results of its own requests.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void excuteCallback(String callbackId, String data, String error) {
		mWebView.callback(callbackId, data, error);
	}

	/**
	 * Posts to the main looper so the webview, which must be used on the UI thread, is called
	 * there even when the result was produced on a worker thread.
	 */
	public void excuteCallbackOnMainThread(final CallbackInfo callbackInfo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				excuteCallback(callbackInfo.callbackId, callbackInfo.data, callbackInfo.error);
			}
		});
	}
}
