// Stand-in for the aeye SDK's image tools: only the picture cut the module calls.
package com.aeye.sdk;

import android.graphics.Bitmap;

public class AEFaceTools {
	private static final AEFaceTools INSTANCE = new AEFaceTools();

	public static AEFaceTools getInstance() {
		return INSTANCE;
	}

	public Bitmap AEYE_CutPic(Bitmap bitmap, int width, int height) {
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
