/*
 * Shows the introduction layout and finishes with RESULT_OK when the start button is clicked.
 * Leaving any other way, such as the back key, keeps the default RESULT_CANCELED that the caller's
 * onActivityResult receives.
 */
package com.pelronor.hybird.module.ybzhy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelronor.yjsb.R;

/**
 * 活体检测说明页：点“开始检测”返回 RESULT_OK，按返回键则为 RESULT_CANCELED。
 */
public class IntroduceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ybzhy_introduce);
		findViewById(R.id.ybzhy_introduce_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
