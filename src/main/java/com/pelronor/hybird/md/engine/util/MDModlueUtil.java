package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 路径与日志工具：fs:// 指外部存储下以包名命名的目录，wgt:// 指 assets 中打包的 widget。
 */
public class MDModlueUtil {
	private static final String ASSET = "file:///android_asset/";

	public static void log(String msg) {
		Log.d("MDEngine", msg);
	}

	public static String getRealFsPath(String path, Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		return new File(dir, path.substring("fs://".length())).getPath();
	}

	public static String getRealWgtPath(String path) {
		return ASSET + "widget/" + path.substring("wgt://".length());
	}

	public static InputStream getPathStream(String path, Context context) {
		try {
			// Asset URLs are opened through AssetManager relative to the assets root, and any
			// other string is treated as a file path. An I/O failure gives null instead of an
			// exception.
			if (path.startsWith(ASSET)) {
				return context.getAssets().open(path.substring(ASSET.length()));
			}
			return new FileInputStream(path);
		} catch (IOException e) {
			return null;
		}
	}
}
