// Stand-in for the aeye liveness SDK's listener interface (a device's camera SDK; not rebuilt here).
package com.aeye.face;

public interface AEFaceInterface {
	void onStart(int code, String msg);

	void onProcess(int code, String progress);

	void onFinish(int code, String snapData);

	void onPrompt(int code, String msg);
}
