/*
 * Hosts a full-screen MDWebview and registers the ybzhy module under the name pages pass to
 * md.exec. It then starts the module with Init and forwards every activity result to it, so the
 * module's startActivityForResult calls get answers.
 */
package com.pelronor.yjsb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.ybzhy.MDYBZHY;

/**
 * 启动页：以 MDWebview 为内容，注册人脸核验模块 ybzhy 并初始化。
 */
public class MainActivity extends Activity {
	private MDYBZHY ybzhy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MDWebview webView = new MDWebview(this);
		setContentView(webView);
		ybzhy = new MDYBZHY(this, webView);
		webView.addModule("ybzhy", ybzhy);
		ybzhy.Init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ybzhy.onActivityResult(requestCode, resultCode, data);
	}
}
