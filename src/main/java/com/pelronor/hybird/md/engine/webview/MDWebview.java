/*
 * A WebView that exposes one JavaScript object, md. Its exec looks up a module registered with
 * addModule and calls the named method by reflection. The module later answers through callback,
 * which runs the page's global mdCallback. A module must be registered before the page calls it,
 * and both the lookup and the module call run on the main thread.
 */
package com.pelronor.hybird.md.engine.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 页面与原生模块的桥：页面调用 md.exec(模块名, 方法, 参数, callbackId)，结果经 mdCallback(callbackId, data, error) 交还页面。
 */
public class MDWebview extends WebView {
	private final Map<String, MDModule> modules = new HashMap<String, MDModule>();

	public MDWebview(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Bridge(), "md");
	}

	public void addModule(String name, MDModule module) {
		// Registering a second module under the same name replaces the first.
		modules.put(name, module);
	}

	public void callback(String callbackId, String data, String error) {
		evaluateJavascript("mdCallback(" + literal(callbackId) + "," + literal(data) + ","
				+ literal(error) + ")", null);
	}

	private static String literal(String s) {
		// JSON quoting escapes quotes, backslashes and line breaks, so no value can end the string
		// literal early. A null argument becomes the bare JavaScript null.
		return s == null ? "null" : JSONObject.quote(s);
	}

	public class Bridge {
		@JavascriptInterface
		public void exec(final String moduleName, final String method, final String params, final String callbackId) {
			// JavaScript interface calls arrive on a WebView background thread, so the lookup and
			// the call are moved to the main looper, where modules may touch views.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					MDModule module = modules.get(moduleName);
					try {
						// Only a public method taking exactly (String, String) matches. An unknown
						// module name gives a NullPointerException, an unknown method gives
						// NoSuchMethodException, and an exception thrown by the method arrives
						// wrapped in InvocationTargetException. All of them are only logged, so
						// the page's callback never fires.
						module.getClass().getMethod(method, String.class, String.class).invoke(module, params, callbackId);
					} catch (Exception e) {
						MDModlueUtil.log("exec " + moduleName + "." + method + ": " + e);
					}
				}
			});
		}
	}
}
