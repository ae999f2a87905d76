// Stand-in for the aeye liveness camera SDK (a device; not rebuilt here). AEYE_BeginRecog takes the
// image file aeye/frame.jpg under external storage as what the camera saw and reports it to the
// listener's onFinish on the main thread; with no such file the capture fails with -1.
package com.aeye.face;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

public class AEFacePack {
	private static final AEFacePack INSTANCE = new AEFacePack();

	private AEFaceInterface listener;
	private Bundle parameter = new Bundle();

	public static AEFacePack getInstance() {
		return INSTANCE;
	}

	public void AEYE_Init(Context context) {
	}

	public boolean AEYE_EnvCheck(Context context, long bytes) {
		Runtime rt = Runtime.getRuntime();
		return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) >= bytes;
	}

	public void AEYE_SetListener(AEFaceInterface listener) {
		this.listener = listener;
	}

	public void AEYE_SetParameter(Bundle parameter) {
		this.parameter = parameter;
	}

	public boolean isAliveOff() {
		return parameter.getInt("AliveSwitch", 1) == 0;
	}

	public void AEYE_BeginRecog(Context context) {
		final AEFaceInterface target = listener;
		File frame = new File(Environment.getExternalStorageDirectory(), "aeye/frame.jpg");
		String snap;
		try {
			snap = "{\"images\":{\"0\":\"" + Base64.encodeToString(Files.readAllBytes(frame.toPath()), Base64.NO_WRAP) + "\"}}";
		} catch (Exception e) {
			snap = null;
		}
		final String snapData = snap;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (snapData == null) {
					target.onFinish(-1, "");
				} else {
					target.onFinish(0, snapData);
				}
			}
		});
	}
}
