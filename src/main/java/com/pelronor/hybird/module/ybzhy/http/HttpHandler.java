/*
 * Receives HttpConnectionUtils messages on the main thread; its two hooks do nothing until a
 * subclass overrides succeed or connectError.
 */
package com.pelronor.hybird.module.ybzhy.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 在主线程接收 HttpConnectionUtils 的结果：成功交给 succeed，失败交给 connectError。
 */
public class HttpHandler extends Handler {
	public HttpHandler(Context context) {
		// Bound to the main looper whatever thread creates it; the context is not kept.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == HttpConnectionUtils.DID_SUCCEED) {
			succeed((String) msg.obj);
		} else {
			// Receives the whole Message, whose obj is the exception thrown on the worker thread.
			connectError(msg);
		}
	}

	protected void succeed(String data) {
	}

	protected void connectError(Message msg) {
	}
}
